package com.elsatia.restlet.retry;

import com.elsatia.util.retry.RetryStrategy;

import java.util.Arrays;
import java.util.List;

import org.restlet.data.Status;

/**
 * Retries only a failed attempt whose response status is one of a given list, with the count and delays of a
 * delegate strategy. Any other failure ends the retries.
 */
public class StatusRetry implements RetryStrategy {

    private final RetryStrategy _delegate;
    private final List<Status> _retryStatuses;

    /**
     * @param delegate      the strategy giving the count and delays
     * @param retryStatuses the statuses that are retried
     */
    public StatusRetry(RetryStrategy delegate, Status[] retryStatuses) {
        _delegate = delegate;
        _retryStatuses = Arrays.asList(retryStatuses);
    }

    @Override
    public boolean shouldRetry(int retryNumber, Object status) {
        return _retryStatuses.contains(status) && _delegate.shouldRetry(retryNumber, status);
    }

    @Override
    public void waitBeforeRetry(int retryNumber) throws InterruptedException {
        _delegate.waitBeforeRetry(retryNumber);
    }
}
