// Stand-in for the container's console login: HTTP Basic, checked through SimpleLogin; the user
// is kept in the HTTP session, where the plug-in's SessionAuthenticator finds it.
package standin;

import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Reference;

import com.prosyst.mbs.services.useradmin.SimpleLogin;
import com.prosyst.util.encode.Base64;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.webconsole.WebConsoleSecurityProvider;
import org.apache.felix.webconsole.WebConsoleSecurityProvider2;
import org.osgi.service.useradmin.Authorization;

@Component(provide = {WebConsoleSecurityProvider2.class, WebConsoleSecurityProvider.class})
public class ConsoleLoginStandIn implements WebConsoleSecurityProvider2 {

    private SimpleLogin loginService;

    static String[] basicCredentials(String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return new String[0];
        }
        return new String(Base64.decode(header.substring(6).getBytes())).split(":", 2);
    }

    @Override
    public boolean authenticate(HttpServletRequest request, HttpServletResponse response) {
        String[] creds = basicCredentials(request.getHeader("Authorization"));
        Object user = creds.length == 2 ? authenticate(creds[0], creds[1]) : null;
        if (user != null) {
            request.getSession().setAttribute(USER_ATTRIBUTE, user);
            return true;
        }
        response.setHeader("WWW-Authenticate", "Basic realm=\"Console\"");
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        return false;
    }

    @Override
    public Object authenticate(String user, String password) {
        Authorization auth = loginService.login(user, password);
        return auth == null ? null : auth.getName();
    }

    @Override
    public boolean authorize(Object user, String role) {
        // Grants every role to every user, whereas authorize in a web console security provider is
        // where a role is checked.
        return true;
    }

    @Reference
    public void setLoginService(SimpleLogin login) {
        loginService = login;
    }

    public void unsetLoginService(SimpleLogin login) {
        loginService = null;
    }
}
