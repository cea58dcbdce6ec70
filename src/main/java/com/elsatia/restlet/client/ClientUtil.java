package com.elsatia.restlet.client;

import com.elsatia.util.LogUtil;
import com.elsatia.util.retry.RetryStrategy;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.restlet.Client;
import org.restlet.data.Response;
import org.restlet.data.Status;

/**
 * Sends requests under a retry strategy.
 */
public final class ClientUtil {

    private static final Logger LOG = LogUtil.getLogger(ClientUtil.class);

    private ClientUtil() {
    }

    /**
     * Sends a request from the factory, and again with a new one while the response is a retryable failure (no HTTP
     * response at all, or a 5xx status) and the strategy allows it. An interruption while waiting ends the retries,
     * with the thread's interrupt status set.
     *
     * @param client  the client to send with
     * @param factory the factory of the requests
     * @param retry   the strategy, or null for the factory's
     * @return the last response, successful or not
     * @throws IOException              not thrown here: a failed exchange gives a connector error status
     * @throws GeneralSecurityException if a request cannot be authorized
     */
    public static Response handle(Client client, RequestFactory factory, RetryStrategy retry)
            throws IOException, GeneralSecurityException {
        RetryStrategy strategy = (retry != null) ? retry : factory.getRetryStrategy();
        for (int retryNumber = 1;; retryNumber++) {
            Response response = client.handle(factory.createRequest());
            Status status = response.getStatus();
            if (!isRetryable(status) || (strategy == null) || !strategy.shouldRetry(retryNumber, status)) {
                return response;
            }
            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("Retry " + retryNumber + " of " + factory + " after " + status);
            }
            try {
                strategy.waitBeforeRetry(retryNumber);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return response;
            }
            if (response.getEntity() != null) {
                response.getEntity().release();
            }
        }
    }

    private static boolean isRetryable(Status status) {
        return status.isConnectorError() || ((status.getCode() >= 500) && (status.getCode() < 600));
    }
}
