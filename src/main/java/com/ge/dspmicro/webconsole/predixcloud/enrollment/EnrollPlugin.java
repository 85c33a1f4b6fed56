/*
 * Adds an enroll page to the Felix web console under the Technician Console category. Each render
 * fills the page variables (redirect URI, UAA base, enrollment URL and status message) from the
 * request and the optional identity service, pushes the redirect URI to the auth code server, and
 * writes the body template loaded at construction. The status message comes from the success and
 * message parameters that AuthCodeServer attaches when it redirects back here.
 */
package com.ge.dspmicro.webconsole.predixcloud.enrollment;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Reference;

import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.felix.webconsole.DefaultVariableResolver;
import org.apache.felix.webconsole.SimpleWebConsolePlugin;
import org.osgi.service.component.ComponentContext;

/**
 * Enrollment plugin for the management console
 *
 */
@Component(name = EnrollPlugin.SERVICE_PID)
public class EnrollPlugin extends SimpleWebConsolePlugin {

    public static final String  SERVICE_PID    = "com.ge.dspmicro.webconsole.predixcloud.enrollment";

    private static final String SUCCESS_CLASS = "highlight";
    private static final String MESSAGE_PARAM = "message";
    private static final String ERROR_CLASS = "error";
    private static final String STATUS_MESSAGE_KEY = "statusMessage";
    private static final String SUCCESS_PARAM = "success";
    private static final String ENROLL_URI_KEY = "enrollUri";
    private static final String CERT_ENROLL_URI_KEY = "certEnrollUri";
    private static final String UAA_URI_KEY = "uaaUri";

    private static final long serialVersionUID = 1L;
    private static final String CATEGORY = "Technician Console";
    private static final String LABEL =  "enroll";
    private static final String[] CSS_REFS =
        { "/enroll/res/css/bootstrap.min.css",
                "/enroll/res/css/bootstrap-theme.min.css",
                "/enroll/res/css/app.css"
        };

    /**
     * Read once per instance from /res/body.html; renderContent prints it unchanged, and the
     * values reach the page through the variable resolver.
     */
    private final String TEMPLATE = readTemplateFile("/res/body.html");
    private IAuthCodeServer server;
    private IClientIdentity identityService;
    private WebConsoleUtilWrapper utilWrapper = new WebConsoleUtilWrapper();

    private static final EnrollPluginResources _resources = EnrollPluginResources.getInstance();

    public EnrollPlugin() {
        super(LABEL, _resources.getString("plugin.title"), CSS_REFS);
    }

    @Activate
    public void activate(ComponentContext ctx) {
        // Registers itself with the web console using this bundle's context.
        register(ctx.getBundleContext());
    }

    protected void renderContent(HttpServletRequest req, HttpServletResponse response)
            throws ServletException, IOException {

        DefaultVariableResolver resolver = utilWrapper.getVariableResolver(req);

        // Always https, whatever scheme the page was requested with. Pushing the URI to the server
        // gives the authorize URL and the token request the same redirect URI.
        String redirectUrl = "https://" + req.getServerName() + ":" + req.getServerPort() + "/authcode";
        resolver.put("redirectUri", redirectUrl);
        if (server != null) {
            server.setRedirectUrl(redirectUrl);
        }

        // Removing /oauth/authorize gives the UAA base, which AuthCodeServer extends again with
        // /oauth/authorize and /oauth/token; replace removes every occurrence, not only a trailing
        // one. A missing service or URL gives an empty value.
        if ((identityService != null) && (identityService.getAuthorizeUrl() != null) && (!identityService.getAuthorizeUrl().toString().isEmpty())) {
            resolver.put(UAA_URI_KEY, identityService.getAuthorizeUrl().toString().replace("/oauth/authorize", ""));
        } else {
            resolver.put(UAA_URI_KEY, "");
        }

        if ((identityService != null) && (identityService.getEnrollUrl() != null) && (!identityService.getEnrollUrl().toString().isEmpty())) {
            resolver.put(ENROLL_URI_KEY, identityService.getEnrollUrl().toString());
        } else {
            resolver.put(ENROLL_URI_KEY, "");
        }
        // Always left empty by this method.
        resolver.put(CERT_ENROLL_URI_KEY, "");

        resolver.put(STATUS_MESSAGE_KEY, "");
        // Only the exact strings true and false choose a style; anything else leaves the status
        // message empty. The message is HTML-escaped before it is placed in the paragraph.
        String success = req.getParameter(SUCCESS_PARAM);
        String messageTemplate = "<p class=\"statline ui-state-%s\">%s</p>";
        if (success != null && success.equals("false")) {
            resolver.put(STATUS_MESSAGE_KEY, String.format(messageTemplate,
                    ERROR_CLASS, StringEscapeUtils.escapeHtml4(req.getParameter(MESSAGE_PARAM))));
        } else if (success != null && success.equals("true")) {
            resolver.put(STATUS_MESSAGE_KEY, String.format(messageTemplate,
                    SUCCESS_CLASS, StringEscapeUtils.escapeHtml4(req.getParameter(MESSAGE_PARAM))));
        }

        response.getWriter().println(TEMPLATE);

    }


    public String getCategory() {
        return CATEGORY;
    }

    /**
     * Optional reference, so server and identityService may be null; renderContent checks both
     * before use.
     */
    @Reference(type = '?')
    public void setAuthCodeServer(IAuthCodeServer server) {
        this.server = server;
    }

    public void unsetAuthCodeServer(IAuthCodeServer authCodeServer) {
        this.server = null;
    }

    @Reference(type = '?')
    public void setIdentityService(IClientIdentity service) {
        identityService = service;
    }

    public void unsetIdentityService(IClientIdentity service) {
        identityService = null;
    }
}
