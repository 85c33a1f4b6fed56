/*
 * Checks an HTTP Basic Authorization header against the user admin login service and returns the
 * resulting Authorization, or null when the header is missing or unusable or the login throws.
 */
package com.ge.dspmicro.webconsole.predixcloud.enrollment;

import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Reference;

import com.prosyst.mbs.services.useradmin.SimpleLogin;
import com.prosyst.util.encode.Base64;

import java.security.AccessController;
import java.security.PrivilegedExceptionAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.service.useradmin.Authorization;

/**
 * Registered under its concrete class, which is the type AuthCodeServer's reference asks for;
 * configuration is ignored.
 */
@Component(provide = BasicAuthenticator.class,
           name = BasicAuthenticator.SERVICE_PID,
           configurationPolicy = ConfigurationPolicy.ignore)
public class BasicAuthenticator {

    public static final String SERVICE_PID = "com.ge.dspmicro.webconsole.devicestatus.auth";
    private SimpleLogin loginService;

    public Authorization authenticate(HttpServletRequest request, HttpServletResponse response) {

        String authHeader = request.getHeader("Authorization");

        if (authHeader == null) {
            return null;
        }

        if (!authHeader.startsWith("Basic ")) {
            return null;
        }

        // Six characters skip the word Basic and its space; what remains is the Base64 text.
        String creds = authHeader.substring(6);

        try {
            byte[] decodedCreds = Base64.decode(creds.getBytes());
            // Decoded with the platform default charset and split at the first colon, so the user
            // name cannot contain a colon but the password can.
            String strCreds = new String(decodedCreds);
            int colonInd = strCreds.indexOf(":");
            if (colonInd == -1) {
                return null;
            }
            final String username = strCreds.substring(0, colonInd);
            final String pw = strCreds.substring(colonInd+1);
            // Runs the login with this code's own permissions. Any exception, including bad
            // Base64, reaches the catch and yields null.
            return AccessController.doPrivileged(new PrivilegedExceptionAction<Authorization>() {
                @Override
                public Authorization run() throws Exception {
                    return loginService.login(username, pw);
                }
            });
        } catch (Exception e) {
            return null;
        }

    }

    @Reference
    public void setLoginService(SimpleLogin login) {
        loginService = login;
    }

    public void unsetLoginService(SimpleLogin login) {
        loginService = null;
    }
}
