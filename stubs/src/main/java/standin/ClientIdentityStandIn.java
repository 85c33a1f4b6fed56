// Stand-in for the device's identity and enrollment service: it enrolls the device here and does
// not call the cloud's enrollment server.
package standin;

import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Reference;

import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.device.api.clientidentity.PredixCloudIdentityException;
import com.ge.dspmicro.device.api.enrollinfo.ICertificateEnrollParameters;

import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.Map;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * Holds enrollment state in volatile fields: isEnrolled is true once deviceId is set, either by
 * enroll, given a token and a deviceId parameter, or by injected parameters carrying serial number
 * and shared secret, which also post an ENROLLED or ENROLLMENT_FAILED event.
 */
@Component(provide = IClientIdentity.class)
public class ClientIdentityStandIn implements IClientIdentity {

    private static final String TOPIC = "com/ge/dspmicro/device/ClientIdentity/";

    private volatile String deviceId;
    private volatile URI authorizeUrl;
    private volatile URL enrollUrl;
    private EventAdmin eventAdmin;

    @Override
    public boolean isEnrolled() {
        return deviceId != null;
    }

    @Override
    public String getDeviceId() {
        return deviceId;
    }

    @Override
    public URI getAuthorizeUrl() {
        return authorizeUrl;
    }

    @Override
    public URL getEnrollUrl() {
        return enrollUrl;
    }

    @Override
    public void enroll(String accessToken, Map<String, String> params, URI uaaEndpoint, URL enrollmentEndpoint)
            throws PredixCloudIdentityException {
        if (isEmpty(accessToken)) {
            throw new PredixCloudIdentityException("Enrollment refused: no access token");
        }
        String id = params == null ? null : params.get("deviceId");
        if (isEmpty(id)) {
            throw new PredixCloudIdentityException("Enrollment refused: no device id");
        }
        authorizeUrl = URI.create(uaaEndpoint + "/oauth/authorize");
        enrollUrl = enrollmentEndpoint;
        deviceId = id;
    }

    @Reference(type = '*')
    public void setEnrollParameters(ICertificateEnrollParameters params) {
        boolean valid = !isEmpty(params.getSerialNumber()) && !isEmpty(params.getSharedSecret());
        if (valid) {
            deviceId = params.getSerialNumber();
        }
        eventAdmin.postEvent(new Event(TOPIC + (valid ? "ENROLLED" : "ENROLLMENT_FAILED"),
                Collections.<String, Object>emptyMap()));
    }

    public void unsetEnrollParameters(ICertificateEnrollParameters params) {
    }

    @Reference
    public void setEventAdmin(EventAdmin admin) {
        eventAdmin = admin;
    }

    public void unsetEventAdmin(EventAdmin admin) {
        eventAdmin = null;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
