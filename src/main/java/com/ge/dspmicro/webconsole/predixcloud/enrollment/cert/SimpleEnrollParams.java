/*
 * Carries a device serial number, edge manager address and shared secret for certificate
 * enrollment, set once in the constructor and read back through the interface getters; the address
 * is stored as a URL and returned as text.
 */
package com.ge.dspmicro.webconsole.predixcloud.enrollment.cert;

import com.ge.dspmicro.device.api.enrollinfo.ICertificateEnrollParameters;

import java.net.URL;

/**
 * Simple implementation of ICertificateEnrollParameters holding the serial number, the edge manager URL and the
 * shared secret.
 */
public class SimpleEnrollParams implements ICertificateEnrollParameters {

    private String serialNo;
    private URL edgeManagerUrl;
    private String sharedSecret;
    
    
    /**
     * Stores the arguments without checks, and no setters exist to change them later.
     */
    public SimpleEnrollParams( String serialNo, URL edgeManagerUrl, String sharedSecret ) {
        this.serialNo = serialNo;
        this.edgeManagerUrl = edgeManagerUrl;
        this.sharedSecret = sharedSecret;
    }
    
    @Override
    public String getSerialNumber() {
        return serialNo;
    }

    @Override
    public String getEdgeManagerURL() {
        // A null URL given to the constructor only fails here, with a NullPointerException.
        return edgeManagerUrl.toString();
    }

    @Override
    public String getSharedSecret() {
        return sharedSecret;
    }
}
