package com.elsatia.util.retry;

import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An operation that is run again, according to a {@link RetryStrategy}, while it throws. Subclasses implement
 * {@link #execute()} and should describe the operation in {@code toString()}, which the retry messages use.
 *
 * @param <T> the result of the operation
 */
public abstract class Retryable<T> implements Callable<T> {

    private static final Logger LOG = Logger.getLogger(Retryable.class.getPackage().getName());

    private final RetryStrategy _strategy;
    // number of the current attempt's retry, 0 for the first attempt
    private int _retryNumber;

    /**
     * Creates an operation retried according to the strategy.
     *
     * @param strategy the retry strategy
     */
    protected Retryable(RetryStrategy strategy) {
        _strategy = strategy;
    }

    /**
     * Runs one attempt of the operation.
     *
     * @return the result
     * @throws Exception if the attempt fails
     */
    protected abstract T execute() throws Exception;

    /**
     * Returns whether the current attempt is a retry rather than the first attempt.
     *
     * @return whether this is a retry
     */
    protected boolean isRetry() {
        return _retryNumber > 0;
    }

    /**
     * Runs the operation, retrying while it throws an exception and the strategy allows it. An interruption ends
     * the retries.
     *
     * @return the result of the first successful attempt
     * @throws RetryException if no attempt succeeded; its cause is the last failure
     */
    @Override
    public T call() throws RetryException {
        _retryNumber = 0;
        while (true) {
            Exception failure;
            try {
                return execute();
            } catch (Exception e) {
                failure = e;
            }
            int nextRetry = _retryNumber + 1;
            if ((failure instanceof InterruptedException) || !_strategy.shouldRetry(nextRetry, failure)) {
                if (failure instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                throw new RetryException("Failed after " + nextRetry + " attempt(s): " + this, failure);
            }
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "Retry " + nextRetry + " of: " + this, failure);
            }
            try {
                _strategy.waitBeforeRetry(nextRetry);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RetryException("Interrupted before retry " + nextRetry + ": " + this, failure);
            }
            _retryNumber = nextRetry;
        }
    }
}
