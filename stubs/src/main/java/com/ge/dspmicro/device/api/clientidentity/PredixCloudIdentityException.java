// Stand-in: the host's identity error type.
package com.ge.dspmicro.device.api.clientidentity;

public class PredixCloudIdentityException extends Exception {

    private static final long serialVersionUID = 1L;

    public PredixCloudIdentityException(String message) {
        super(message);
    }
}
