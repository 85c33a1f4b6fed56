// Stand-in for the host's HTTP client service, handing the work to Apache HttpClient.
package standin;

import aQute.bnd.annotation.component.Component;

import com.ge.dspmicro.httpclient.api.IHttpClient;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * Forwards each request to one Apache HttpClient built from JVM system properties.
 */
@Component(provide = IHttpClient.class)
public class HttpClientStandIn implements IHttpClient {

    private final CloseableHttpClient client = HttpClients.createSystem();

    @Override
    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return client.execute(request);
    }
}
