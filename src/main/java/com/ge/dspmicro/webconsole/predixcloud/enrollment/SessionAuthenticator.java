package com.ge.dspmicro.webconsole.predixcloud.enrollment;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.felix.webconsole.WebConsoleSecurityProvider2;

/**
 * Lets in the requests whose HTTP session holds the user that the web console's login put there.
 */
public class SessionAuthenticator {

    public boolean authenticate(HttpServletRequest request, HttpServletResponse response) {
        HttpSession session = request.getSession(false);
        return session != null && session.getAttribute(WebConsoleSecurityProvider2.USER_ATTRIBUTE) != null;
    }
}
