// Stand-in: the host's certificate enrollment parameters API.
package com.ge.dspmicro.device.api.enrollinfo;

public interface ICertificateEnrollParameters {

    String getSerialNumber();

    String getEdgeManagerURL();

    String getSharedSecret();
}
