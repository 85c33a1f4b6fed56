// Stand-in for the cloud UAA: the OAuth2 authorization-code grant for the clients listed, one
// "client id = secret" a line, in the properties file that the container's configuration names (uaa.clients).
package standin;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.osgi.service.component.ComponentContext;

@Path("/oauth")
@Component(provide = UaaStandIn.class)
public class UaaStandIn {

    private final Properties clients = new Properties();
    private final Map<String, String> codes = new ConcurrentHashMap<>();

    @Activate
    public void activate(ComponentContext ctx) throws IOException {
        try (InputStream in = new FileInputStream(ctx.getBundleContext().getProperty("uaa.clients"))) {
            clients.load(in);
        }
    }

    @GET
    @Path("/authorize")
    public Response authorize(@QueryParam("client_id") String clientId,
            @QueryParam("response_type") String responseType,
            @QueryParam("redirect_uri") String redirectUri) {
        if (clientId == null || !clients.containsKey(clientId) || !"code".equals(responseType) || redirectUri == null) {
            return error(400, "invalid_request");
        }
        // Issues a code at once, with no user sign-in and no check of redirect_uri against
        // registered ones. The UAA instead authenticates the user first and accepts only a
        // client's registered redirect URIs.
        String code = UUID.randomUUID().toString();
        codes.put(code, clientId + ' ' + redirectUri);
        return Response.seeOther(UriBuilder.fromUri(redirectUri).queryParam("code", code).build()).build();
    }

    @POST
    @Path("/token")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public Response token(@HeaderParam("Authorization") String authorization,
            @FormParam("grant_type") String grantType,
            @FormParam("code") String code,
            @FormParam("redirect_uri") String redirectUri) {
        String[] client = ConsoleLoginStandIn.basicCredentials(authorization);
        if (client.length != 2 || !client[1].equals(clients.getProperty(client[0]))) {
            return error(401, "invalid_client");
        }
        if (!"authorization_code".equals(grantType) || code == null
                || !(client[0] + ' ' + redirectUri).equals(codes.remove(code))) {
            return error(400, "invalid_grant");
        }
        Map<String, String> token = new HashMap<>();
        token.put("access_token", UUID.randomUUID().toString());
        token.put("token_type", "bearer");
        return Response.ok(token, MediaType.APPLICATION_JSON_TYPE).build();
    }

    private static Response error(int status, String error) {
        return Response.status(status).entity(Collections.singletonMap("error", error))
                .type(MediaType.APPLICATION_JSON_TYPE).build();
    }
}
