// Stand-in for Restlet 1.1 (com.noelios.restlet.ext.net.HttpClientHelper), which is not served here; written from
// its callers.
package com.noelios.restlet.ext.net;

import com.noelios.restlet.http.HttpClientCall;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

import javax.net.ssl.SSLSocketFactory;

import org.restlet.Client;
import org.restlet.data.Parameter;
import org.restlet.data.Protocol;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.util.Series;

/**
 * Sends a client's requests over java.net.HttpURLConnection. Reads the client context's parameters connectTimeout and
 * readTimeout (milliseconds, 0 = none) and followRedirects (default false), and its attribute sslSocketFactory.
 */
public class HttpClientHelper {

    private final Client _client;

    public HttpClientHelper(Client client) {
        _client = client;
    }

    /**
     * @return the client helped
     */
    public Client getHelped() {
        return _client;
    }

    /**
     * @return HTTP and HTTPS
     */
    public List<Protocol> getProtocols() {
        return Arrays.asList(Protocol.HTTP, Protocol.HTTPS);
    }

    /**
     * Nothing to set up: each call opens its own connection.
     */
    public void start() throws Exception {
    }

    /**
     * Nothing to release: each call's connection is released with its response.
     */
    public void stop() throws Exception {
    }

    /**
     * @return a new call for the request, or null if no connection could be opened (logged)
     */
    public HttpClientCall create(Request request) {
        try {
            return new HttpUrlConnectionCall(this, request);
        } catch (IOException e) {
            _client.getContext().getLogger().log(Level.WARNING,
                    "Unable to create a call for " + request.getResourceRef(), e);
            return null;
        }
    }

    /**
     * Sends the request and fills the response.
     */
    public void handle(Request request, Response response) {
        HttpClientCall call = create(request);
        if (call == null) {
            response.setStatus(Status.CONNECTOR_ERROR_INTERNAL);
        } else {
            call.sendRequest(request, response);
        }
    }

    int getConnectTimeout() {
        return getIntParameter("connectTimeout");
    }

    int getReadTimeout() {
        return getIntParameter("readTimeout");
    }

    boolean isFollowRedirects() {
        return Boolean.parseBoolean(getParameters().getFirstValue("followRedirects"));
    }

    SSLSocketFactory getSslSocketFactory() {
        return (SSLSocketFactory) _client.getContext().getAttributes().get("sslSocketFactory");
    }

    private Series<Parameter> getParameters() {
        return _client.getContext().getParameters();
    }

    private int getIntParameter(String name) {
        String value = getParameters().getFirstValue(name);
        return (value == null) ? 0 : Math.max(0, Integer.parseInt(value.trim()));
    }
}
