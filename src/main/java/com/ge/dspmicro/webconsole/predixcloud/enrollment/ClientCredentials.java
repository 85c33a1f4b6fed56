/*
 * Carries the five strings of the client-credentials request body as they arrive. There are no
 * setters or constructor, so reflective deserialization such as Gson's in the tests fills the
 * fields. Values stay untrimmed, and a key left out stays null.
 */
package com.ge.dspmicro.webconsole.predixcloud.enrollment;

/**
 * Holds the JSON body of POST /enroll/updateClientCredentials.
 */
public class ClientCredentials {

    private String activationCode;
    private String deviceId;
    private String networkInterface;
    private String enrollmentEndpoint;
    private String uaaEndpoint;

    public String getActivationCode() {
        return activationCode;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getNetworkInterface() {
        return networkInterface;
    }

    public String getEnrollmentEndpoint() {
        return enrollmentEndpoint;
    }

    public String getUaaEndpoint() {
        return uaaEndpoint;
    }
}
