package com.ge.dspmicro.webconsole.predixcloud.enrollment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.webconsole.DefaultVariableResolver;
import org.apache.felix.webconsole.WebConsoleUtil;
import org.junit.Test;

public class EnrollPluginTest {

    @Test
    public void pageCarriesTheRequestsAndIdentityValues() throws Exception {
        IAuthCodeServer server = mock(IAuthCodeServer.class);
        IClientIdentity identity = mock(IClientIdentity.class);
        when(identity.getAuthorizeUrl()).thenReturn(URI.create("http://uaa:8080/oauth/authorize"));
        when(identity.getEnrollUrl()).thenReturn(new URL("https://enroll/"));
        EnrollPlugin plugin = new EnrollPlugin();
        plugin.setAuthCodeServer(server);
        plugin.setIdentityService(identity);

        HttpServletRequest req = mock(HttpServletRequest.class);
        DefaultVariableResolver resolver = new DefaultVariableResolver();
        // WebConsoleUtil finds the resolver under this attribute, so the plug-in writes into this
        // same object.
        when(req.getAttribute("felix.webconsole.variable.resolver")).thenReturn(resolver);
        when(req.getServerName()).thenReturn("device");
        when(req.getServerPort()).thenReturn(8443);
        when(req.getParameter("success")).thenReturn("false");
        // The markup must come out escaped as &lt;b&gt;.
        when(req.getParameter("message")).thenReturn("<b>refused</b>");
        HttpServletResponse response = mock(HttpServletResponse.class);
        StringWriter page = new StringWriter();
        when(response.getWriter()).thenReturn(new PrintWriter(page));

        plugin.renderContent(req, response);

        verify(server).setRedirectUrl("https://device:8443/authcode");
        assertEquals(resolver, WebConsoleUtil.getVariableResolver(req));
        assertEquals("https://device:8443/authcode http://uaa:8080 https://enroll/ "
                + "<p class=\"statline ui-state-error\">&lt;b&gt;refused&lt;/b&gt;</p>",
                resolver.get("redirectUri") + " " + resolver.get("uaaUri") + " " + resolver.get("enrollUri") + " "
                + resolver.get("statusMessage"));
        assertTrue(page.toString().contains("value=\"${enrollUri}\""));

        // With both services unbound, the page still renders and uaaUri falls back to an empty
        // string.
        plugin.unsetAuthCodeServer(server);
        plugin.unsetIdentityService(identity);
        plugin.renderContent(req, response);
        assertEquals("", resolver.get("uaaUri"));
    }
}
