package com.elsatia.restlet.client;

import com.elsatia.util.retry.RetryStrategy;

import java.security.GeneralSecurityException;

import org.restlet.data.Request;

/**
 * Makes the request of each attempt, so that every attempt is authorized anew.
 */
public interface RequestFactory {

    /**
     * @return a new request
     * @throws GeneralSecurityException if the request cannot be authorized
     */
    Request createRequest() throws GeneralSecurityException;

    /**
     * @return the strategy to send the requests with when the sender gives none, or null for a single attempt
     */
    RetryStrategy getRetryStrategy();
}
