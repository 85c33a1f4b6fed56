/*
 * Runs the web side of device enrollment as a JAX-RS resource and OSGi event handler. In the OAuth
 * flow, updateClientCredentials stores the client id, secret, endpoints and device id and returns
 * the authorize URL; the browser later comes back to handleAuthcode, which trades the code for an
 * access token and asks the identity service to enroll. In the certificate flow,
 * enrollCertFromConsole publishes enrollment parameters as a service and blocks until handleEvent
 * reports ENROLLED or ENROLLMENT_FAILED or five minutes pass. Both flows share the inProgress
 * flag, guarded by inProgressLock, so only one enrollment runs at a time, and enrollmentStatus
 * reads it.
 */
package com.ge.dspmicro.webconsole.predixcloud.enrollment;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;

import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.device.api.clientidentity.PredixCloudIdentityException;
import com.ge.dspmicro.device.api.enrollinfo.ICertificateEnrollParameters;
import com.ge.dspmicro.httpclient.api.IHttpClient;
import com.ge.dspmicro.webconsole.predixcloud.enrollment.cert.CertEnrollParameters;
import com.ge.dspmicro.webconsole.predixcloud.enrollment.cert.SimpleEnrollParams;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;

import org.apache.http.client.utils.URIBuilder;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subscribes through event.topics to every ClientIdentity topic; handleEvent acts only on ENROLLED
 * and ENROLLMENT_FAILED and ignores the rest.
 */
@Path("/")
@Component(immediate = true, properties = "event.topics=com/ge/dspmicro/device/ClientIdentity/*")
public class AuthCodeServer implements IAuthCodeServer, EventHandler {

    /**
     * Accepts 3 to 63 characters: a letter or digit first, then letters, digits, underscores or
     * hyphens. For example dev-01 matches, while ab (too short) and _dev (bad first character) do
     * not; updateClientCredentials applies it only to non-empty device ids.
     */
    private static final String DEVICE_ID_REGEX = "^[A-Za-z0-9][A-Za-z0-9_-]{2,62}$";
    private static final EnrollPluginResources _resources = EnrollPluginResources.getInstance();
    private static Logger _logger = LoggerFactory.getLogger(AuthCodeServer.class);

    private String redirectUrl;
    private IHttpClient httpClient;
    private IClientIdentity identityService;
    /**
     * True while an enrollment from either flow is running; every read and write happens under
     * inProgressLock, and handleEvent clears it to end the wait in enrollCertFromConsole.
     */
    private Boolean inProgress = false;
    private static final String DEVICE_ID_PARAM = "deviceId";
    private static final String PM_ENROLL_CLIENT_ID_SUFFIX = "-ENROLL";
    private static final String PM_ENROLL_CLIENT_ID_PREFIX = "PM_CLIENT-";
    /**
     * 5 * 60 * 1000 = 300000 ms, the longest enrollCertFromConsole waits for an enrollment event.
     */
    private static final long ENROLL_TIMEOUT_MS = 5 * 60 * 1000;

    /**
     * Used only as the monitor behind inProgressLock; its wait/notify pairs enrollCertFromConsole
     * with handleEvent.
     */
    class SyncLock {
        //Empty on purpose - just for synch purposes
    }

    private final SyncLock inProgressLock = new SyncLock();

    /**
     * Empty until updateClientCredentials or the setters fill them; handleAuthcode sends both to
     * the token endpoint.
     */
    private String clientId = "";
    private String clientSecret = "";

    private SessionAuthenticator authenticator;
    private BasicAuthenticator basicAuthenticator;
    private OAuth2AuthCodeTokenClient oauthClient;
    /**
     * Both set by updateClientCredentials; when handleAuthcode picks the enrolling device id, a
     * selected interface key that is present in networkInterfaces wins over deviceId.
     */
    private String deviceId;
    private String selectedMacAddress;
    /**
     * Maps a display key (interface name, MAC and one address) to its interface; built once in
     * activate and offered as the choices by handleAddresses.
     */
    private Map<String, NetworkInterface> networkInterfaces;
    private URI uaaEndpoint;
    private URL enrollmentEndpoint;
    private BundleContext bundleCtx;
    private ServiceRegistration<ICertificateEnrollParameters> paramsRegistration;
    /**
     * Set when an enrollment succeeds, either directly in handleAuthcode or through the ENROLLED
     * event; enrollCertFromConsole clears it before registering so that only a result from its own
     * attempt counts.
     */
    private boolean enrolledPending = false;
    

    /**
     * Builds the session authenticator and the token client and scans the interfaces once. The
     * token client is given httpClient, so that reference must already be bound, and interfaces
     * that appear later are not listed.
     */
    @Activate
    public void activate(ComponentContext ctx) {
        authenticator = new SessionAuthenticator();
        oauthClient = new OAuth2AuthCodeTokenClient(httpClient);
        bundleCtx = ctx.getBundleContext();
        createMacAddresses();
    }

    @Deactivate
    public void deactivate(ComponentContext ctx) {
        // Withdraws the certificate parameters service published by enrollCertFromConsole so it
        // does not outlive this component.
        if (paramsRegistration != null) {
            paramsRegistration.unregister();
            paramsRegistration = null;
        }
    }
    
    /**
     * Rebuilds networkInterfaces from the host's interfaces; an interface whose getHardwareAddress
     * returns null is left out.
     */
    private void createMacAddresses() {
        networkInterfaces = new HashMap<>();
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                InetAddress ipAddress = null;
                // Prefers the first IPv4 address. When there is none, the loop ends holding the
                // last address listed, and with no addresses ipAddress stays null.
                for (InetAddress addr : Collections.list(addresses)) {
                    if (addr instanceof Inet4Address) {
                        ipAddress = addr;
                        break;
                    }
                    ipAddress = addr;
                }
                // Key format: display name, a space, the MAC in dashed hex, then a slash and the
                // chosen address when there is one.
                StringBuilder builder = new StringBuilder();
                builder.append(networkInterface.getDisplayName());
                builder.append(' ');

                byte[] macBytes = networkInterface.getHardwareAddress();
                if (macBytes != null) {
                    builder.append(getHumanReadableMAC(macBytes));
                    if (ipAddress != null) {
                        builder.append('/');
                        builder.append(ipAddress.getHostAddress());
                    }
                    networkInterfaces.put(builder.toString(), networkInterface);
                }

            }
        } catch(SocketException e) {
            // A failure while listing leaves the map with whatever interfaces were added before
            // it, possibly none.
            _logger.error(_resources.getString("AuthCodeServer.error_listing_interfaces"), e);
        }
    }

    /**
     * Reports ENROLLED with the identity service's device id, otherwise IN_PROGRESS or NOT_STARTED
     * depending on inProgress. When the session check fails it answers null rather than throwing.
     */
    @GET
    @Path("/authcode/status")
    @Produces("application/json")
    public EnrollmentStatus enrollmentStatus(@Context HttpServletRequest request,
                                             @Context HttpServletResponse response) {
        if (!authenticator.authenticate(request, response)) {
            return null;
        }
        if (identityService.isEnrolled()) {
            return new EnrollmentStatus(EnrollmentStatus.Status.ENROLLED,
                    _resources.getString("AuthCodeServer.enrolled_status", identityService.getDeviceId()));
        } else {
            synchronized (inProgressLock) {
                if (!inProgress) {
                    return new EnrollmentStatus(EnrollmentStatus.Status.NOT_STARTED,
                            _resources.getString("AuthCodeServer.unenrolled_status"));
                }
            }
            return new EnrollmentStatus(EnrollmentStatus.Status.IN_PROGRESS,
                    _resources.getString("AuthCodeServer.inprogress_status"));
        }

    }

    /**
     * Target of the OAuth redirect; it needs updateClientCredentials to have set the endpoints and
     * client credentials first. On every handled outcome the browser is sent back to the enroll
     * console with success and message query parameters, which EnrollPlugin displays.
     */
    @Override
    @GET
    @Path("/authcode")
    @Produces("text/plain")
    public String handleAuthcode(@Context HttpServletRequest request,
            @Context HttpServletResponse response,
            @QueryParam("code") String authcode) {

        // The console URL keeps the scheme, host and port that the request came in on.
        String enrollConsoleUrl = request.getScheme() + "://" +
                request.getServerName() + ":" +
                request.getServerPort() +
        "/system/console/enroll";

        if (!authenticator.authenticate(request, response)) {
            throw new WebApplicationException(HttpServletResponse.SC_UNAUTHORIZED);
        }

        // The check and the set happen under one lock, so a second request from either flow is
        // turned away with an in-progress redirect instead of starting a second enrollment.
        synchronized(inProgressLock) {
            if (inProgress) {
                try {
                    response.sendRedirect(constructRedirectUrl(enrollConsoleUrl, false,
                            _resources.getString("AuthCodeServer.enrollment_in_progress")));
                    return _resources.getString("AuthCodeServer.enrollment_in_progress");
                } catch (IOException e) {
                    _logger.error(_resources.getString("AuthCodeServer.unable_to_redirect"));
                    return _resources.getString("AuthCodeServer.unable_to_redirect");
                }
            }
            inProgress = true;
        }

        try {
            // Exchanges the code at the UAA base plus /oauth/token, passing the same redirectUrl
            // that updateClientCredentials put into the authorize URL.
            String accessToken = oauthClient.sendTokenRequest(authcode, redirectUrl, clientId, clientSecret, 
                            new URI(uaaEndpoint.toString() + "/oauth/token"));

            Map<String, String> enrollParams = new HashMap<String, String>();
            // The selected interface's MAC overrides the typed device id, but only when that key
            // is in the map; otherwise deviceId is sent, which may be null or empty.
            if ((selectedMacAddress != null) && networkInterfaces.containsKey(selectedMacAddress)) {
                enrollParams.put(DEVICE_ID_PARAM, getMacAddress(networkInterfaces.get(selectedMacAddress)));
            } else {
                enrollParams.put(DEVICE_ID_PARAM, deviceId);
            }
            identityService.enroll(accessToken, enrollParams, uaaEndpoint, enrollmentEndpoint);
            enrolledPending = true;
        } catch(URISyntaxException|PredixCloudIdentityException exc) {
            try {
                // A bad token URI or an identity failure sends the browser back with success=false
                // and the exception's message; exceptions of other types are not caught here.
                response.sendRedirect(constructRedirectUrl(enrollConsoleUrl, false, exc.getMessage()));
                return _resources.getString("AuthCodeServer.error");
            } catch (IOException e) {
                _logger.error(_resources.getString("AuthCodeServer.unable_to_redirect"));
                return _resources.getString("AuthCodeServer.unable_to_redirect");
            }
        } finally {
            // Clears inProgress on every path out of the try, including the early returns in the
            // catch.
            synchronized(inProgressLock) {
                inProgress = false;
            }
        }
        // Reached only when enroll returned without throwing.
        try {
            response.sendRedirect(constructRedirectUrl(enrollConsoleUrl, true,
                    _resources.getString("AuthCodeServer.enrollment_complete")));
        } catch (IOException e) {
            _logger.error(_resources.getString("AuthCodeServer.unable_to_redirect"));
            return _resources.getString("AuthCodeServer.unable_to_redirect");
        }

        return _resources.getString("AuthCodeServer.config_changed");
    }

    @Override
    @GET
    @Path("/addresses")
    @Produces("application/json")
    public Set<String> handleAddresses(@Context HttpServletRequest request,
            @Context HttpServletResponse response) {

        if (!authenticator.authenticate(request, response)) {
            throw new WebApplicationException(HttpServletResponse.SC_UNAUTHORIZED);
        }
        // Returns the keys built at activation; the client sends one of them back as the network
        // interface in updateClientCredentials.
        return networkInterfaces.keySet();
    }

    /**
     * Dashed-hex MAC of one interface, or null if querying the interface throws.
     */
    static String getMacAddress(NetworkInterface networkIfc) {
        try {
            byte[] macAddrBytes = networkIfc.getHardwareAddress();
            return getHumanReadableMAC(macAddrBytes);
        } catch (SocketException ee) {
            _logger.error(_resources.getString("AuthCodeServer.error_getting_mac"), ee);
        }
        return null;

    }

    /**
     * Formats each byte as two lower-case hex digits joined by dashes. Java's %02x renders a
     * negative byte as unsigned, so the bytes 0x00, 0x1A, 0xFF give 00-1a-ff; an empty array gives
     * an empty string.
     */
    static String getHumanReadableMAC(byte [] byteMac){
        // Convert mac address to String
        StringBuilder builder = new StringBuilder();
        for (byte b : byteMac) {
            if (builder.length() > 0) {
                builder.append('-');
            }
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }

    /**
     * Certificate enrollment. It accepts HTTP Basic credentials, so it can be called without a
     * console session, and falls back to the session check only when the Basic login yields no
     * authorization.
     */
    @POST
    @Path("/enroll/enrollCert")
    @Consumes("application/json")
    @Produces("text/plain")
    public String enrollCertFromConsole(CertEnrollParameters paramsJson,
            @Context HttpServletRequest request,
            @Context HttpServletResponse response) throws InterruptedException {
        // allows for non-web console user to perform the enroll
        if (basicAuthenticator.authenticate(request, response) == null
                && !authenticator.authenticate(request, response)) {
            throw new WebApplicationException(HttpServletResponse.SC_UNAUTHORIZED);
        }
        try {
            String enrollConsoleUrl = request.getScheme() + "://" +
                    request.getServerName() + ":" +
                    request.getServerPort() +
                    "/system/console/enroll";

            // The lock is held for the whole attempt. The wait below releases it, so handleEvent,
            // enrollmentStatus and competing callers can still take it meanwhile.
            synchronized (inProgressLock) {
                if (inProgress) {
                    try {
                        response.sendRedirect(constructRedirectUrl(enrollConsoleUrl, false,
                                _resources.getString("AuthCodeServer.enrollment_in_progress")));
                        return _resources.getString("AuthCodeServer.enrollment_in_progress");
                    } catch (IOException e) {
                        _logger.error(_resources.getString("AuthCodeServer.unable_to_redirect"));
                        return _resources.getString("AuthCodeServer.unable_to_redirect");
                    }
                }
                inProgress = true;

                try {
                    // A missing body is answered with 400; the finally still resets inProgress.
                    if (paramsJson == null) {
                        response.sendError(HttpServletResponse.SC_BAD_REQUEST,
                                _resources.getString("AuthCodeServer.enrollment_failed"));
                        return "failure";
                    }
                    SimpleEnrollParams params = new SimpleEnrollParams(paramsJson.getDeviceId(),
                            new URL(paramsJson.getEdgeManagerUrl()),
                            paramsJson.getSharedSecret());
                    // Any earlier parameters service is withdrawn before the new one is
                    // registered, so this method keeps at most one published.
                    if (paramsRegistration != null) {
                        paramsRegistration.unregister();
                        paramsRegistration = null;
                    }
                    // Reset before registering so that a success from an earlier attempt is not
                    // taken for this one.
                    enrolledPending = false;
                    paramsRegistration = bundleCtx.registerService(ICertificateEnrollParameters.class, params, null);
                    // delay until notified that enrollment finished or failed, or until the time is up
                    long deadline = System.currentTimeMillis() + ENROLL_TIMEOUT_MS;
                    // Waits in a loop so that an early or spurious wake-up goes back to waiting
                    // for the remaining time. left is recomputed from the fixed deadline: for
                    // example, woken after 100000 ms, it waits about 200000 ms more. The left > 0
                    // test ends the loop at the deadline and keeps wait from receiving 0, which
                    // would mean no timeout.
                    for (long left = ENROLL_TIMEOUT_MS; inProgress && left > 0; left = deadline - System.currentTimeMillis()) {
                        inProgressLock.wait(left);
                    }
                    // A timeout leaves enrolledPending false and so ends in 500, the same as an
                    // ENROLLMENT_FAILED event.
                    if (enrolledPending) {
                        response.setStatus(HttpServletResponse.SC_OK);
                    } else {
                        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                                _resources.getString("AuthCodeServer.enrollment_failed"));
                        return "failure";
                    }
                } catch (MalformedURLException e) {
                    // An unparsable edge manager URL gets a 400 and nothing is registered, because
                    // the URL is built before any registration.
                    response.sendError(HttpServletResponse.SC_BAD_REQUEST,
                            _resources.getString("AuthCodeServer.invalid_em_url"));
                    return "failure";
                } finally {
                    inProgress = false;
                }
            }
        } catch (IOException e1) {
            // IOExceptions from writing the response are only logged.
            _logger.error(_resources.getString("AuthCodeServer.unable_to_redirect"), e1);
        }
        return "success";
    }

    /**
     * Validates and stores the OAuth settings, then returns the UAA authorize URL with client_id,
     * response_type=code and redirect_uri for the browser to open. Each rejection sends an error
     * status and returns the matching message text.
     */
    @POST
    @Path("/enroll/updateClientCredentials")
    @Consumes("application/json")
    @Produces("text/plain")
    public String updateClientCredentials(ClientCredentials creds,
                                          @Context HttpServletRequest request,
                                          @Context HttpServletResponse response) {
        try{
            if (!authenticator.authenticate(request, response)) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST,
                        _resources.getString("AuthCodeServer.unauthorized"));
                return _resources.getString("AuthCodeServer.unauthorized");
            }
            // The secret is stored before any of the checks below, so a request that is rejected
            // later still replaces it.
            clientSecret = creds.getActivationCode().trim();

            String deviceIdPrecheck = creds.getDeviceId();
            // An absent or empty device id skips the format check; the id then has to come from
            // the selected interface.
            if ((deviceIdPrecheck != null) && !deviceIdPrecheck.isEmpty() && !Pattern.matches(DEVICE_ID_REGEX, deviceIdPrecheck)) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST,
                        _resources.getString("AuthCodeServer.invalid_device_id_format"));
                return _resources.getString("AuthCodeServer.invalid_device_id_format");
            }
            // Checked as given, then lower-cased and trimmed.
            deviceId = (deviceIdPrecheck != null) ? deviceIdPrecheck.toLowerCase().trim() : null;
            selectedMacAddress = creds.getNetworkInterface();

            String enrollClientId = deviceId;
            // Without a device id, the MAC of the chosen interface supplies the client id part; a
            // key not in the map leaves it empty and the request is rejected.
            if (((enrollClientId == null)||(enrollClientId.isEmpty())) && networkInterfaces.containsKey(selectedMacAddress)){
                enrollClientId = getMacAddress(networkInterfaces.get(selectedMacAddress));
            }
            if ((enrollClientId == null)||(enrollClientId.isEmpty())){
                response.sendError(HttpServletResponse.SC_BAD_REQUEST,
                        _resources.getString("AuthCodeServer.invalid_credential_update"));
                return _resources.getString("AuthCodeServer.invalid_credential_update");
            }
            // For example, device id Dev-01 becomes dev-01, giving the client id
            // PM_CLIENT-dev-01-ENROLL.
            clientId = PM_ENROLL_CLIENT_ID_PREFIX + enrollClientId + PM_ENROLL_CLIENT_ID_SUFFIX;
            try {
                enrollmentEndpoint = new URL(creds.getEnrollmentEndpoint().trim());
            } catch (MalformedURLException e) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST,
                        _resources.getString("AuthCodeServer.invalid_enrollment_url"));
                return _resources.getString("AuthCodeServer.invalid_enrollment_url");
            }

            try {
                uaaEndpoint = new URI(creds.getUaaEndpoint().trim());
            } catch (URISyntaxException e) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST,
                        _resources.getString("AuthCodeServer.invalid_uaa_url"));
                return _resources.getString("AuthCodeServer.invalid_uaa_url");
            }

            try {
                // The builder encodes the parameter values; redirect_uri is whatever
                // setRedirectUrl last received.
                URIBuilder builder = new URIBuilder(
                        uaaEndpoint.toString() + "/oauth/authorize"
                ).addParameter("client_id",
                                clientId)
                        .addParameter("response_type",
                                "code")
                        .addParameter("redirect_uri",
                                redirectUrl);
                return builder.build().toString();
            } catch (URISyntaxException e) {
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                return _resources.getString("AuthCodeServer.invalid_uaa_url");
            }
        } catch (IOException e1) {
            _logger.error(_resources.getString("AuthCodeServer.unable_to_redirect"), e1);
            return _resources.getString("AuthCodeServer.unable_to_redirect");
        }

    }

    /**
     * EnrollPlugin calls this on each page render with https, the request's host and port, and
     * /authcode; both the authorize URL and the token request read it.
     */
    @Override
    public void setRedirectUrl(String url) {
        redirectUrl = url;
    }

    @Reference
    public void setHttpClient(IHttpClient client) {
        httpClient = client;
    }


    public void unsetHttpClient(IHttpClient client) {
        httpClient = null;
    }

    @Reference
    public void setIdentityService(IClientIdentity service) {
        identityService = service;
    }

    public void unsetIdentityService(IClientIdentity service) {
        identityService = null;
    }

    @Reference
    public void setBasicAuthenticator(BasicAuthenticator basicAuth) {
        basicAuthenticator = basicAuth;
    }

    public void unsetBasicAuthenticator(BasicAuthenticator basicAuth) {
        basicAuthenticator = null;
    }

    public void setClientId(String id) {
        clientId = id;
    }

    public void setClientSecret(String secret) {
        clientSecret = secret;
    }

    /**
     * activate creates a new SessionAuthenticator, so a value set here before activation is
     * replaced.
     */
    public void setSessionAuthenticator(SessionAuthenticator auth) {
        authenticator = auth;
    }

    /**
     * String.valueOf turns a null message into the text null. The message is URL-encoded as UTF-8,
     * so success true with the message Done ok gives ?success=true&message=Done+ok.
     */
    private String constructRedirectUrl(String baseUrl, boolean success, String message) {
        return baseUrl +
                "?success=" + success +
                "&message=" + URLEncoder.encode(String.valueOf(message), StandardCharsets.UTF_8);
    }

    /**
     * Runs the update inside doPrivileged. ENROLLED sets enrolledPending and clears inProgress.
     * ENROLLMENT_FAILED only clears inProgress, so the waiter in enrollCertFromConsole wakes
     * through notify and reports failure.
     */
    @Override
    public void handleEvent(Event event) {
        AccessController.doPrivileged(new PrivilegedAction<Void>() {
            @Override
            public Void run() {
                if ("com/ge/dspmicro/device/ClientIdentity/ENROLLED".equals(event.getTopic())) {
                    enrolledPending = true;
                    synchronized(inProgressLock) {
                        inProgress = false;
                        inProgressLock.notify();
                    }

                } else if ("com/ge/dspmicro/device/ClientIdentity/ENROLLMENT_FAILED".equals(event.getTopic())) {
                    synchronized (inProgressLock) {
                        inProgress = false;
                        inProgressLock.notify();
                    }
                }
                return null;
            }

        });
    }
}
