/*
 * Resolves the token endpoint URL once, from the container account's URL. Each getToken call then
 * builds a new GET request for that URL. Its convert step returns the response body text as the
 * token.
 */
package com.elsatia.container.util;

import com.elsatia.container.config.ContainerConfig;
import com.elsatia.util.URLUtil;

import java.io.IOException;
import java.util.concurrent.Future;

import org.restlet.data.Method;
import org.restlet.data.Response;

/**
 * Utility class for retrieving JWT token from the platform.
 */
public class TokenManager {
    private static final String TOKEN_ENDPOINT = "jwt/generatetoken";
    /**
     * Handed to the request superclass together with Integer.MAX_VALUE.
     */
    private static final int[] DELAYS = new int[] { 1,2,4,8,16,32,64 };

    private final ContainerConfig _containerConfig;
    private final String _tokenUrl;


    public TokenManager(ContainerConfig containerConfig) {
        _containerConfig = containerConfig;

        // location of JWT generator end-point
        _tokenUrl = URLUtil.makeUrlString(containerConfig.getAccountConfig(containerConfig.getContainerAccountId())
                .getContainerAccountUrl(), TOKEN_ENDPOINT);
    }

    public Future<String> getToken() {
        // No token is cached, so every call issues a fresh request.
        return new TokenFuture(_containerConfig, Method.GET, _tokenUrl);
    }

    private static class TokenFuture
            extends InterruptibleRetryingRequest<String> {

        TokenFuture(ContainerConfig config, Method method, String url) {
            super(config, method, url, Integer.MAX_VALUE, DELAYS);
        }

        @Override
        protected String convert(Response response) throws IOException {
            // The whole entity body is taken as the token string.
            return response.getEntity().getText();
        }
    }
}
