/*
 * Performs the token step of the OAuth2 authorization-code grant. It posts the code and redirect
 * URI as a form to the given token URI, with the client id and secret in an HTTP Basic header, and
 * returns the access_token from the JSON answer. An I/O error, a status outside 2xx, or an answer
 * without a usable access_token each becomes a PredixCloudIdentityException. Its text comes from
 * EnrollPluginResources.
 */
package com.ge.dspmicro.webconsole.predixcloud.enrollment;

import com.ge.dspmicro.device.api.clientidentity.PredixCloudIdentityException;
import com.ge.dspmicro.httpclient.api.IHttpClient;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Exchanges an OAuth2 authorization code for an access token at the UAA.
 */
public class OAuth2AuthCodeTokenClient {

    private static final EnrollPluginResources _resources = EnrollPluginResources.getInstance();

    private final IHttpClient httpClient;

    public OAuth2AuthCodeTokenClient(IHttpClient httpClient) {
        this.httpClient = httpClient;
    }

    public String sendTokenRequest(String authcode, String redirectUrl, String clientId, String clientSecret,
            URI tokenUri) throws PredixCloudIdentityException {
        HttpPost post = new HttpPost(tokenUri);
        // Fields are UTF-8 form-encoded, so the redirect URL's ':' and '/' travel as %3A and %2F.
        // OAuth2 requires redirect_uri to equal the one sent at the authorize step.
        post.setEntity(new UrlEncodedFormEntity(Arrays.asList(
                new BasicNameValuePair("grant_type", "authorization_code"),
                new BasicNameValuePair("code", authcode),
                new BasicNameValuePair("redirect_uri", redirectUrl)), StandardCharsets.UTF_8));
        // For example, PM_CLIENT-dev-01-ENROLL and code-1 become the header "Basic " plus the
        // Base64 of "PM_CLIENT-dev-01-ENROLL:code-1", as the server test checks.
        String credentials = clientId + ":" + clientSecret;
        post.setHeader("Authorization",
                "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        int status;
        String body;
        try {
            HttpResponse response = httpClient.execute(post);
            status = response.getStatusLine().getStatusCode();
            // An answer with no entity counts as an empty body. That fails the object check below
            // and ends as no_access_token.
            body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Only the IOException's message is carried into the text, giving "The UAA could not
            // be reached: Connection refused".
            throw new PredixCloudIdentityException(
                    _resources.getString("OAuth2AuthCodeTokenClient.io_error", e.getMessage()));
        }
        // Integer division groups statuses by hundreds. 200 and 204 give 2 and pass, while 302 or
        // 401 give 3 or 4 and report the status with the raw body.
        if (status / 100 != 2) {
            throw new PredixCloudIdentityException(
                    _resources.getString("OAuth2AuthCodeTokenClient.token_refused", status, body));
        }
        // A body that is not JSON, or JSON that is not an object (the test's "not json" and "[]"),
        // lands in the catch. Both give the same message as an object missing the key.
        try {
            JsonElement token = JsonParser.parseString(body).getAsJsonObject().get("access_token");
            // isJsonPrimitive also admits numbers and booleans, so {"access_token":5} returns "5".
            // A JSON null or an object as the value falls through to the exception.
            if (token != null && token.isJsonPrimitive()) {
                return token.getAsString();
            }
        } catch (JsonParseException | IllegalStateException e) {
            // handled below: the answer holds no access token
        }
        throw new PredixCloudIdentityException(_resources.getString("OAuth2AuthCodeTokenClient.no_access_token"));
    }
}
