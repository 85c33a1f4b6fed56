/*
 * Drives AuthCodeServer through its REST handlers with a mocked HTTP client, identity service,
 * bundle context and response. The tests cover enrollment status, the session and Basic-login
 * checks, the authorize URL built from posted credentials, the token exchange and certificate
 * enrollment. Each test starts from the same wiring: a BasicAuthenticator whose mocked login
 * accepts only tech/pw, activation with the bundle-context mock, then the fixed redirect URL.
 * Failures surface either as a WebApplicationException with 401, or as sendError and sendRedirect
 * calls on the shared response mock. The token tests need updateClientCredentials to have stored
 * credentials before handleAuthcode.
 */
package com.ge.dspmicro.webconsole.predixcloud.enrollment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.contains;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.ArgumentMatchers.startsWith;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.device.api.enrollinfo.ICertificateEnrollParameters;
import com.ge.dspmicro.httpclient.api.IHttpClient;
import com.ge.dspmicro.webconsole.predixcloud.enrollment.cert.CertEnrollParameters;
import com.google.gson.Gson;
import com.prosyst.mbs.services.useradmin.SimpleLogin;

import java.net.URI;
import java.net.URL;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.ws.rs.WebApplicationException;

import org.apache.felix.webconsole.WebConsoleSecurityProvider2;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.useradmin.Authorization;

public class AuthCodeServerTest {

    /**
     * It reappears URL-encoded as redirect_uri in the expected authorize URL.
     */
    private static final String REDIRECT = "https://device:8443/authcode";
    /**
     * handleEvent reads events under this prefix. The suffix ENROLLED or ENROLLMENT_FAILED decides
     * whether certificate enrollment answers 200 or 500.
     */
    private static final String TOPIC = "com/ge/dspmicro/device/ClientIdentity/";

    private final IHttpClient httpClient = mock(IHttpClient.class);
    private final IClientIdentity identity = mock(IClientIdentity.class);
    private final BundleContext bundleCtx = mock(BundleContext.class);
    private final HttpServletResponse response = mock(HttpServletResponse.class);
    private final AuthCodeServer server = new AuthCodeServer();

    @Before
    public void activate() {
        SimpleLogin login = mock(SimpleLogin.class);
        // Only tech/pw yields an Authorization. Any other pair gets Mockito's default null, which
        // the tests use as a wrong login.
        when(login.login("tech", "pw")).thenReturn(mock(Authorization.class));
        BasicAuthenticator basic = new BasicAuthenticator();
        basic.setLoginService(login);
        server.setHttpClient(httpClient);
        server.setIdentityService(identity);
        server.setBasicAuthenticator(basic);
        ComponentContext ctx = mock(ComponentContext.class);
        when(ctx.getBundleContext()).thenReturn(bundleCtx);
        server.activate(ctx);
        server.setRedirectUrl(REDIRECT);
    }

    private static HttpServletRequest request(Object consoleUser) {
        HttpServletRequest request = mock(HttpServletRequest.class);
        HttpSession session = mock(HttpSession.class);
        when(session.getAttribute(WebConsoleSecurityProvider2.USER_ATTRIBUTE)).thenReturn(consoleUser);
        when(request.getSession(false)).thenReturn(session);
        when(request.getScheme()).thenReturn("https");
        when(request.getServerName()).thenReturn("device");
        when(request.getServerPort()).thenReturn(8443);
        return request;
    }

    /**
     * The session holds no console user here, so only the Basic header, the Base64 of
     * "user:password", can authenticate the request.
     */
    private static HttpServletRequest basicLogin(String userAndPassword) {
        HttpServletRequest request = request(null);
        when(request.getHeader("Authorization"))
                .thenReturn("Basic " + Base64.getEncoder().encodeToString(userAndPassword.getBytes()));
        return request;
    }

    private String updateCredentials(String deviceId, String networkInterface, String enrollUrl, String uaaUrl) {
        // Map.of refuses null values, so callers pass "" for an absent device id or interface. The
        // activation code is padded with spaces to show it is trimmed before use as the client
        // secret.
        String json = new Gson().toJson(Map.of("activationCode", " code-1 ", "deviceId", deviceId,
                "networkInterface", networkInterface, "enrollmentEndpoint", enrollUrl, "uaaEndpoint", uaaUrl));
        // Round-trips through JSON because ClientCredentials has no setters. request("admin")
        // makes the call a logged-in one.
        return server.updateClientCredentials(new Gson().fromJson(json, ClientCredentials.class),
                request("admin"), response);
    }

    private void tokenAnswer(int status, String body) throws Exception {
        BasicHttpResponse answer = new BasicHttpResponse(HttpVersion.HTTP_1_1, status, "");
        answer.setEntity(new StringEntity(body));
        // Every execute call from now on answers with this status and body.
        when(httpClient.execute(any())).thenReturn(answer);
    }

    @Test
    public void statusTellsNotStartedThenEnrolledWithTheDeviceId() {
        // Before any stubbing, the identity mock answers isEnrolled with false, so the status is
        // NOT_STARTED.
        assertTrue(new Gson().toJson(server.enrollmentStatus(request("admin"), response)).contains("NOT_STARTED"));
        when(identity.isEnrolled()).thenReturn(true);
        when(identity.getDeviceId()).thenReturn("dev-01");
        // Gson reads EnrollmentStatus's private fields, so the enum appears quoted and the message
        // must carry the device id.
        String json = new Gson().toJson(server.enrollmentStatus(request("admin"), response));
        assertTrue(json, json.contains("\"ENROLLED\"") && json.contains("dev-01"));
    }

    @Test
    public void sessionWithoutConsoleUserIsRefused() {
        // A session without a console user makes enrollmentStatus answer null. A request with no
        // session at all makes handleAddresses throw 401.
        assertNull(server.enrollmentStatus(request(null), response));
        HttpServletRequest noSession = request("admin");
        when(noSession.getSession(false)).thenReturn(null);
        try {
            server.handleAddresses(noSession, response);
            fail();
        } catch (WebApplicationException e) {
            assertEquals(401, e.getResponse().getStatus());
        }
    }

    @Test
    public void credentialsAnswerTheAuthorizeUrl() {
        // Dev-01 comes out lowercased as PM_CLIENT-dev-01-ENROLL, and the padded UAA URL is
        // trimmed and gets /oauth/authorize. REDIRECT is encoded with ':' as %3A and '/' as %2F.
        // The enrollment endpoint does not appear in this URL.
        assertEquals("http://uaa:8080/oauth/authorize?client_id=PM_CLIENT-dev-01-ENROLL&response_type=code"
                + "&redirect_uri=https%3A%2F%2Fdevice%3A8443%2Fauthcode",
                updateCredentials("Dev-01", "", "https://enroll/", " http://uaa:8080 "));
    }

    @Test
    public void credentialsFallBackToTheMacAddress() {
        // Skips rather than fails on a host that lists no network interfaces.
        Assume.assumeFalse(server.handleAddresses(request("admin"), response).isEmpty());
        String iface = server.handleAddresses(request("admin"), response).iterator().next();
        // Takes the text after the last space and before the first '/' as the MAC address that the
        // client id must then carry.
        String mac = iface.substring(iface.lastIndexOf(' ') + 1).split("/")[0];
        assertTrue(updateCredentials("", iface, "https://enroll/", "http://uaa")
                .contains("client_id=PM_CLIENT-" + mac + "-ENROLL"));
    }

    @Test
    public void badCredentialsAnswer400() throws Exception {
        // All four calls share one response mock, so each verify checks one more sendError. The
        // cases are a device id starting with '-', a malformed enrollment URL, a UAA host
        // containing a space, and neither a device id nor a known interface.
        updateCredentials("-bad", "", "https://enroll/", "http://uaa");
        verify(response).sendError(eq(400), startsWith("The device id takes"));
        updateCredentials("dev-01", "", "not a url", "http://uaa");
        verify(response).sendError(400, "Invalid enrollment URL.");
        updateCredentials("dev-01", "", "https://enroll/", "http://bad host");
        verify(response).sendError(400, "Invalid UAA URL.");
        updateCredentials("", "no-such-interface", "https://enroll/", "http://uaa");
        verify(response).sendError(400, "Give a device id or a network interface.");
    }

    @Test
    public void authcodeEnrollsWithTheToken() throws Exception {
        // handleAuthcode takes the client id, the secret, the token URI and the enrollment
        // endpoint from these stored credentials.
        updateCredentials("dev-01", "", "https://enroll/", "http://uaa");
        tokenAnswer(200, "{\"access_token\":\"tok-1\",\"token_type\":\"bearer\"}");
        server.handleAuthcode(request("admin"), response, "code-9");

        ArgumentCaptor<HttpUriRequest> post = ArgumentCaptor.forClass(HttpUriRequest.class);
        verify(httpClient).execute(post.capture());
        // The token URI is the UAA endpoint plus /oauth/token.
        assertEquals(URI.create("http://uaa/oauth/token"), post.getValue().getURI());
        // The secret is the activation code trimmed from " code-1 " to code-1.
        assertEquals("Basic " + Base64.getEncoder().encodeToString("PM_CLIENT-dev-01-ENROLL:code-1".getBytes()),
                post.getValue().getFirstHeader("Authorization").getValue());
        // enroll gets the token from the answer, the device id as its only parameter, and both
        // endpoints.
        verify(identity).enroll("tok-1", Map.of("deviceId", "dev-01"), URI.create("http://uaa"),
                new URL("https://enroll/"));
        // The outcome returns to the console page as a redirect with success and a form-encoded
        // message, where spaces become +.
        verify(response).sendRedirect("https://device:8443/system/console/enroll?success=true&message=Enrollment+complete.");
    }

    @Test
    public void refusedTokenRedirectsWithTheError() throws Exception {
        updateCredentials("dev-01", "", "https://enroll/", "http://uaa");
        tokenAnswer(401, "{\"error\":\"invalid_client\"}");
        server.handleAuthcode(request("admin"), response, "code-9");
        verify(identity, never()).enroll(any(), any(), any(), any());
        // The refusal text embeds the status and the body, encoded with ':' as %3A, '{' as %7B and
        // '"' as %22. No enrollment is attempted.
        verify(response).sendRedirect(contains("success=false&message=The+UAA+refused+the+token+request%3A+HTTP+401+%7B%22error"));
    }

    /**
     * When the server registers the enrollment parameters service, a separate thread delivers the
     * outcome event. enrollCertFromConsole must therefore wait for the event after registering,
     * since the status is verified as soon as it returns.
     */
    private void enrollCertAnswering(String topic, HttpServletRequest request) throws Exception {
        doAnswer(inv -> {
            new Thread(() -> server.handleEvent(new Event(TOPIC + topic, Collections.<String, Object>emptyMap()))).start();
            return null;
        }).when(bundleCtx).registerService(eq(ICertificateEnrollParameters.class), any(ICertificateEnrollParameters.class), isNull());
        String json = "{\"deviceId\":\"dev-01\",\"edgeManagerUrl\":\"https://em/\",\"sharedSecret\":\"s\"}";
        server.enrollCertFromConsole(new Gson().fromJson(json, CertEnrollParameters.class), request, response);
    }

    @Test
    public void enrollCertWaitsForTheOutcome() throws Exception {
        // Basic login tech:pw authenticates without any session user.
        enrollCertAnswering("ENROLLED", basicLogin("tech:pw"));
        ArgumentCaptor<ICertificateEnrollParameters> params = ArgumentCaptor.forClass(ICertificateEnrollParameters.class);
        verify(bundleCtx).registerService(eq(ICertificateEnrollParameters.class), params.capture(), isNull());
        // The console's deviceId becomes the serial number, while the edge manager URL and shared
        // secret pass through unchanged.
        assertEquals("dev-01 https://em/ s", params.getValue().getSerialNumber() + " "
                + params.getValue().getEdgeManagerURL() + " " + params.getValue().getSharedSecret());
        verify(response).setStatus(200);

        // A second run on the same mocks, logged in by session. The failure topic turns into a
        // 500.
        enrollCertAnswering("ENROLLMENT_FAILED", request("admin"));
        verify(response).sendError(500, "Enrollment failed.");
    }

    @Test
    public void enrollCertRefusesWrongLoginAndBadUrl() throws Exception {
        try {
            // With a wrong password, the mocked login returns null and the call throws 401 before
            // the empty parameters are checked.
            server.enrollCertFromConsole(new CertEnrollParameters(), basicLogin("tech:no"), response);
            fail();
        } catch (WebApplicationException e) {
            assertEquals(401, e.getResponse().getStatus());
        }
        CertEnrollParameters params = new CertEnrollParameters();
        // A URL without a scheme is refused with 400, and no service is registered.
        params.setEdgeManagerUrl("em");
        server.enrollCertFromConsole(params, request("admin"), response);
        verify(response).sendError(400, "Invalid edge manager URL.");
        verify(bundleCtx, never()).registerService(eq(ICertificateEnrollParameters.class), any(ICertificateEnrollParameters.class), any());
    }
}
