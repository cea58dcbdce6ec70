package com.elsatia.restlet.auth;

import java.security.GeneralSecurityException;

import org.restlet.data.Request;

/**
 * Adds the authorization data to an outgoing request.
 */
public interface AuthorizationProvider {

    /**
     * Sets the request's authorization, for this request only.
     *
     * @param request the request, complete except for its authorization
     * @throws GeneralSecurityException if the authorization cannot be made
     */
    void authorize(Request request) throws GeneralSecurityException;
}
