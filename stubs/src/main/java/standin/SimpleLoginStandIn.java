// Stand-in for the host's login service: one user, whose name and password the container's
// configuration sets (enroll.login.user, enroll.login.password).
package standin;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;

import com.prosyst.mbs.services.useradmin.SimpleLogin;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.useradmin.Authorization;

@Component(provide = SimpleLogin.class)
public class SimpleLoginStandIn implements SimpleLogin {

    private String user;
    private String password;

    @Activate
    public void activate(ComponentContext ctx) {
        BundleContext context = ctx.getBundleContext();
        user = context.getProperty("enroll.login.user");
        password = context.getProperty("enroll.login.password");
    }

    @Override
    public Authorization login(String name, String pw) {
        if (user == null || !user.equals(name) || password == null || !password.equals(pw)) {
            return null;
        }
        return new Authorization() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public boolean hasRole(String role) {
                // Any role name answers true here, while an OSGi User Admin Authorization answers
                // true only for roles the user holds.
                return true;
            }

            @Override
            public String[] getRoles() {
                return new String[0];
            }
        };
    }
}
