package com.elsatia.restlet.client;

import com.elsatia.restlet.auth.AuthorizationProvider;
import com.elsatia.util.LogUtil;
import com.elsatia.util.retry.RetryStrategy;
import com.noelios.restlet.http.HttpConstants;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Map;
import java.util.logging.Logger;

import org.restlet.Client;
import org.restlet.Context;
import org.restlet.data.Form;
import org.restlet.data.Method;
import org.restlet.data.Parameter;
import org.restlet.data.Protocol;
import org.restlet.data.Request;
import org.restlet.resource.Representation;
import org.restlet.util.Series;

/**
 * Makes HTTP(S) clients, requests, and factories of requests to send with {@link ClientUtil}.
 */
public final class RequestUtil {

    private static final Logger LOG = LogUtil.getLogger(RequestUtil.class);

    private RequestUtil() {
    }

    /**
     * @return an HTTP(S) client without timeouts
     */
    public static Client newClient() {
        return newClient(null);
    }

    /**
     * @param timeout the connect and read timeout in milliseconds; null or not positive for none
     * @return an HTTP(S) client
     */
    public static Client newClient(Long timeout) {
        return newClient(timeout, LOG);
    }

    /**
     * @param timeout the connect and read timeout in milliseconds; null or not positive for none
     * @param log     the logger of the client, or null for this package's
     * @return an HTTP(S) client
     */
    public static Client newClient(Long timeout, Logger log) {
        Client client = new Client(new Context((log != null) ? log : LOG),
                Arrays.asList(Protocol.HTTP, Protocol.HTTPS));
        if ((timeout != null) && (timeout > 0)) {
            Series<Parameter> params = client.getContext().getParameters();
            params.add("connectTimeout", String.valueOf(timeout));
            params.add("readTimeout", String.valueOf(timeout));
        }
        return client;
    }

    /**
     * @param representation the body, or null
     * @param auth           the authorization provider, or null for none
     * @return a request authorized by the provider
     * @throws GeneralSecurityException if the provider fails
     */
    public static Request formatRequest(Method method, String url, Representation representation,
            AuthorizationProvider auth) throws GeneralSecurityException {
        Request request = new Request(method, url, representation);
        if (auth != null) {
            auth.authorize(request);
        }
        return request;
    }

    /**
     * @param representation the body, or null
     * @param retry          the strategy for senders that give none, or null
     * @param auth           the authorization provider, or null for none
     * @return a factory of requests, each authorized anew
     */
    public static RequestFactory buildStandardRequestFactory(Method method, String url, Representation representation,
            RetryStrategy retry, AuthorizationProvider auth) {
        return new StandardRequestFactory(method, url, representation, retry, auth, null);
    }

    /**
     * As {@link #buildStandardRequestFactory}, each request also carrying the given headers (values as strings).
     */
    public static RequestFactory buildRequestFactoryWithCustomHeaders(Method method, String url,
            Representation representation, RetryStrategy retry, AuthorizationProvider auth,
            Map<String, Object> customHeaders) {
        return new StandardRequestFactory(method, url, representation, retry, auth, customHeaders);
    }

    /**
     * @return a factory of requests without body, authorization or retry strategy
     */
    public static RequestFactory buildDownloadRequestFactory(Method method, String url) {
        return new StandardRequestFactory(method, url, null, null, null, null);
    }

    /**
     * @return the live extra headers of the request, made if it has none
     */
    public static Series<Parameter> getHeaders(Request request) {
        @SuppressWarnings("unchecked")
        Series<Parameter> headers = (Series<Parameter>) request.getAttributes()
                .computeIfAbsent(HttpConstants.ATTRIBUTE_HEADERS, key -> new Form());
        return headers;
    }

    private static final class StandardRequestFactory implements RequestFactory {

        private final Method _method;
        private final String _url;
        private final Representation _representation;
        private final RetryStrategy _retry;
        private final AuthorizationProvider _auth;
        private final Map<String, Object> _customHeaders;

        StandardRequestFactory(Method method, String url, Representation representation, RetryStrategy retry,
                AuthorizationProvider auth, Map<String, Object> customHeaders) {
            _method = method;
            _url = url;
            _representation = representation;
            _retry = retry;
            _auth = auth;
            _customHeaders = customHeaders;
        }

        @Override
        public Request createRequest() throws GeneralSecurityException {
            Request request = new Request(_method, _url, _representation);
            if (_customHeaders != null) {
                Series<Parameter> headers = getHeaders(request);
                for (Map.Entry<String, Object> header : _customHeaders.entrySet()) {
                    headers.add(header.getKey(), String.valueOf(header.getValue()));
                }
            }
            // Authorized last, so that the provider sees the complete request.
            if (_auth != null) {
                _auth.authorize(request);
            }
            return request;
        }

        @Override
        public RetryStrategy getRetryStrategy() {
            return _retry;
        }

        @Override
        public String toString() {
            return _method + " " + _url;
        }
    }
}
