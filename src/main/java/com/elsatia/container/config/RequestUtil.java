/*
 * Builds Restlet clients, one-shot requests and retryable request factories by delegating to the
 * shared com.elsatia.restlet.client.RequestUtil, adding container-specific behaviour on top. Each
 * client is passed through TLSHttpClientConverter.setConverter before it is returned. Each
 * authenticated request or factory gets a fresh authorization provider built from the given
 * ContainerConfig. That provider uses the ATOM challenge scheme, the X-Atom-Date header, and a
 * signature made by the config's crypto context.
 */
package com.elsatia.container.config;

import com.elsatia.restlet.auth.AuthorizationProvider;
import com.elsatia.restlet.auth.RestEncodingAuthorizationProvider;
import com.elsatia.restlet.client.RequestFactory;
import com.elsatia.restlet.client.TLSHttpClientConverter;
import com.elsatia.util.retry.RetryStrategy;

import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.logging.Logger;

import org.restlet.Client;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.Method;
import org.restlet.data.Request;
import org.restlet.resource.Representation;

public class RequestUtil {
    /**
     * Challenge scheme returned by every authorization provider built in this class.
     */
    public static final ChallengeScheme ATOM_SCHEME = new ChallengeScheme("Atom Auth", "ATOM");
    /**
     * Header name the authorization provider reports as its date key.
     */
    public static final String HEADER_ATOM_DATE = "X-Atom-Date";

    /**
     * Same client the library would build, except that the TLS converter has been set on it.
     */
    public static Client newClient() {
        return convertToTLSv1_2(com.elsatia.restlet.client.RequestUtil.newClient());
    }
    
    public static Client newClient(final Long timeout) {
        return convertToTLSv1_2(com.elsatia.restlet.client.RequestUtil.newClient(timeout));
    }
    
    public static Client newClient(final Long timeout, final Logger log) {
        return convertToTLSv1_2(com.elsatia.restlet.client.RequestUtil.newClient(timeout, log));
    }
    
    /**
     * Shorthand for a request with no representation, which suits body-less methods.
     */
    public static Request formatRequest(Method method, String url, ContainerConfig config) {
        return formatRequest(method, url, null, config);
    }

    public static Request formatRequest(Method method, String url, Representation representation,
            ContainerConfig config) {
        // The checked GeneralSecurityException from the library call is rethrown unchecked, so
        // callers need no throws clause.
        try {
            return com.elsatia.restlet.client.RequestUtil.formatRequest(method, url, representation,
                    createAtomAuthProvider(config));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("should never happen",e);
        }
    }

    public static RequestFactory formatRetryableRequest(Method method, String url,
            RetryStrategy retry, ContainerConfig config) {
        return formatRetryableRequest(method, url, null, retry, config);
    }

    /**
     * A new provider is created on every call, so a factory signs with whatever crypto context the
     * captured config returns each time encode runs.
     */
    public static RequestFactory formatRetryableRequest(Method method, String url,
            Representation representation, RetryStrategy retry, ContainerConfig config) {
        return com.elsatia.restlet.client.RequestUtil.buildStandardRequestFactory(method, url, 
                representation, retry, createAtomAuthProvider(config));
    }

    /**
     * Same as the standard factory, but the library also receives the caller's header map.
     */
    public static RequestFactory formatRetryableRequestWithHeaders(Method method, String url,
            Representation representation, RetryStrategy retry, ContainerConfig config, Map<String, Object> customHeaders) {
        return com.elsatia.restlet.client.RequestUtil.buildRequestFactoryWithCustomHeaders(method, url, representation, retry, 
                createAtomAuthProvider(config), customHeaders);
    }

    /**
     * No ContainerConfig is taken, so download factories carry no Atom authorization provider.
     */
    public static RequestFactory formatRetryableDownloadRequest(Method method, String url) {
        return com.elsatia.restlet.client.RequestUtil.buildDownloadRequestFactory(method, url);
    }
    
    /**
     * The anonymous subclass supplies only the scheme, the date key and the encoding. The rest of
     * the authorization work stays in RestEncodingAuthorizationProvider.
     */
    private static AuthorizationProvider createAtomAuthProvider(final ContainerConfig config) {
        return new RestEncodingAuthorizationProvider() {
            @Override
            protected ChallengeScheme getChallengeScheme() {
                return ATOM_SCHEME;
            }
            @Override
            protected String getDateKey() {
                return HEADER_ATOM_DATE;
            }
            @Override
            protected String encode(String rest) {
                // The credential is the container identifier, a colon, then the crypto context's
                // signature of the rest string.
                return config.getContainerIdentifier() + ':' + config.getCryptoContext().sign(rest);
            }
        };
    }
    
    /**
     * Changes the given client in place and returns that same instance, so the public factories
     * can wrap the call inline.
     */
    private static Client convertToTLSv1_2(Client client) {
    	TLSHttpClientConverter.setConverter(client);
    	return client;
    }
}
