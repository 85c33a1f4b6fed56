// Stand-in: the host's identity service API, with only the members the plug-in calls.
package com.ge.dspmicro.device.api.clientidentity;

import java.net.URI;
import java.net.URL;
import java.util.Map;

public interface IClientIdentity {

    boolean isEnrolled();

    String getDeviceId();

    URI getAuthorizeUrl();

    URL getEnrollUrl();

    void enroll(String accessToken, Map<String, String> params, URI uaaEndpoint, URL enrollmentEndpoint)
            throws PredixCloudIdentityException;
}
