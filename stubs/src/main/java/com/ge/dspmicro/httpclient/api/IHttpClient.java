// Stand-in: the host's HTTP client service API.
package com.ge.dspmicro.httpclient.api;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

public interface IHttpClient {

    HttpResponse execute(HttpUriRequest request) throws IOException;
}
