/*
 * Checks the failure messages of sendTokenRequest against a mocked HTTP client: a 200 answer
 * without a usable access_token, and an I/O error.
 */
package com.ge.dspmicro.webconsole.predixcloud.enrollment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.ge.dspmicro.device.api.clientidentity.PredixCloudIdentityException;
import com.ge.dspmicro.httpclient.api.IHttpClient;

import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;

public class OAuth2AuthCodeTokenClientTest {

    private final IHttpClient httpClient = mock(IHttpClient.class);

    /**
     * Runs one token request that must throw and returns the exception's message. fail() throws
     * AssertionError, so the last return is never reached, but Java requires it.
     */
    private String failure() {
        try {
            new OAuth2AuthCodeTokenClient(httpClient).sendTokenRequest("code", "https://device/authcode",
                    "client", "secret", URI.create("http://uaa/oauth/token"));
            fail();
        } catch (PredixCloudIdentityException e) {
            return e.getMessage();
        }
        return null;
    }

    @Test
    public void answersWithoutTokenFail() throws Exception {
        // An object without the key, a JSON array and text that is not JSON must all give the same
        // message.
        for (String body : new String[] {"{\"token_type\":\"bearer\"}", "[]", "not json"}) {
            BasicHttpResponse answer = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "");
            answer.setEntity(new StringEntity(body));
            when(httpClient.execute(any())).thenReturn(answer);
            // The body serves as the assertion message, naming the case that failed.
            assertEquals(body, "The UAA answer holds no access token.", failure());
        }
    }

    @Test
    public void unreachableUaaFails() throws Exception {
        when(httpClient.execute(any())).thenThrow(new IOException("Connection refused"));
        // The IOException's message follows the resource text's colon.
        assertEquals("The UAA could not be reached: Connection refused", failure());
    }
}
