package com.elsatia.util.retry;

/**
 * Decides whether a failed attempt is retried and how long to wait first. Implementations hold no state of a
 * particular run: the retry number and the failure come in as arguments, so one instance can be shared.
 */
public interface RetryStrategy {

    /**
     * Returns whether to make the given retry after a failed attempt.
     *
     * @param retryNumber the number of the retry to make, 1 for the first retry
     * @param status what the failed attempt gave: an exception, a response status, or null
     * @return whether to retry
     */
    boolean shouldRetry(int retryNumber, Object status);

    /**
     * Waits before the given retry.
     *
     * @param retryNumber the number of the retry to make, 1 for the first retry
     * @throws InterruptedException if the thread is interrupted while waiting
     */
    void waitBeforeRetry(int retryNumber) throws InterruptedException;
}
