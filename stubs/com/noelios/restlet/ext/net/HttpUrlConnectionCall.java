// Stand-in for Restlet 1.1 (com.noelios.restlet.ext.net.HttpUrlConnectionCall), which is not served here; written
// from its callers.
package com.noelios.restlet.ext.net;

import com.noelios.restlet.http.HttpClientCall;
import com.noelios.restlet.http.HttpConstants;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.logging.Level;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.restlet.data.ChallengeResponse;
import org.restlet.data.Parameter;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Representation;
import org.restlet.util.Series;

/**
 * One exchange over an HttpURLConnection. Disconnecting the connection from another thread ends an exchange in
 * progress with a connector error.
 */
public class HttpUrlConnectionCall extends HttpClientCall {

    private final HttpClientHelper _helper;
    private final HttpURLConnection _connection;

    /**
     * Opens (but does not connect) the connection for the request.
     *
     * @throws IOException if the URI is not HTTP(S) or the method is not valid
     */
    public HttpUrlConnectionCall(HttpClientHelper helper, Request request) throws IOException {
        _helper = helper;
        URLConnection connection = new URL(request.getResourceRef()).openConnection();
        if (!(connection instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP URI: " + request.getResourceRef());
        }
        _connection = (HttpURLConnection) connection;
        _connection.setRequestMethod(request.getMethod().getName());
        _connection.setConnectTimeout(helper.getConnectTimeout());
        _connection.setReadTimeout(helper.getReadTimeout());
        _connection.setInstanceFollowRedirects(helper.isFollowRedirects());
        _connection.setUseCaches(false);
        SSLSocketFactory sslSocketFactory = helper.getSslSocketFactory();
        if ((sslSocketFactory != null) && (_connection instanceof HttpsURLConnection)) {
            ((HttpsURLConnection) _connection).setSSLSocketFactory(sslSocketFactory);
        }
    }

    /**
     * @return the connection of this call
     */
    public HttpURLConnection getConnection() {
        return _connection;
    }

    @Override
    public void sendRequest(Request request, Response response) {
        try {
            ChallengeResponse challenge = request.getChallengeResponse();
            if (challenge != null) {
                _connection.setRequestProperty("Authorization",
                        challenge.getScheme().getTechnicalName() + ' ' + challenge.getCredentials());
            }
            Object headers = request.getAttributes().get(HttpConstants.ATTRIBUTE_HEADERS);
            if (headers instanceof Series) {
                for (Object header : (Series<?>) headers) {
                    Parameter parameter = (Parameter) header;
                    _connection.addRequestProperty(parameter.getName(), parameter.getValue());
                }
            }
            // The request's entity is never written to the connection, so a POST or PUT goes out
            // without a body in this stub, unlike Restlet, whose client call sends the request
            // entity.
            int code = _connection.getResponseCode();
            if (code < 0) {
                throw new IOException("Not a valid HTTP response from " + request.getResourceRef());
            }
            // Only the status and the body with its content type reach the response here; the
            // response headers are not copied into the response's attributes, unlike Restlet,
            // which does copy them.
            response.setStatus(new Status(code, _connection.getResponseMessage()));
            InputStream in = (code >= 400) ? _connection.getErrorStream() : _connection.getInputStream();
            if (in != null) {
                response.setEntity(new ResponseEntity(in, _connection.getContentType()));
            }
        } catch (IOException | RuntimeException e) {
            _connection.disconnect();
            _helper.getHelped().getContext().getLogger().log(Level.FINE,
                    "Exchange failed with " + request.getResourceRef(), e);
            boolean noConnection = (e instanceof ConnectException) || (e instanceof UnknownHostException);
            response.setStatus(new Status(noConnection ? Status.CONNECTOR_ERROR_CONNECTION
                    : Status.CONNECTOR_ERROR_COMMUNICATION, e));
        }
    }

    /**
     * A response body read from the connection.
     */
    private static final class ResponseEntity extends Representation {

        private final InputStream _stream;

        ResponseEntity(InputStream stream, String contentType) {
            super(characterSet(contentType));
            _stream = stream;
        }

        @Override
        public InputStream getStream() {
            return _stream;
        }

        @Override
        public void release() {
            try {
                _stream.close();
            } catch (IOException e) {
                // nothing left to release
            }
        }

        private static Charset characterSet(String contentType) {
            if (contentType != null) {
                for (String param : contentType.split(";")) {
                    String[] pair = param.trim().split("=", 2);
                    if ((pair.length == 2) && pair[0].trim().equalsIgnoreCase("charset")) {
                        try {
                            return Charset.forName(pair[1].trim().replace("\"", ""));
                        } catch (IllegalArgumentException e) {
                            return null;
                        }
                    }
                }
            }
            return null;
        }
    }
}
