package com.elsatia.util.retry;

import java.util.concurrent.TimeUnit;

/**
 * Retries up to a maximum number of times, waiting a growing number of seconds before each retry: the n-th retry
 * waits the n-th delay, and once the delays run out the last one is used again.
 */
public class PhasedRetry implements RetryStrategy {

    /** The default delays before the successive retries, in seconds. */
    public static final int[] DEFAULT_DELAYS = {1, 2, 4, 8, 15, 30, 60};

    private final int _maxRetries;
    private final int[] _delays;

    /**
     * Creates a strategy with the default delays.
     *
     * @param maxRetries the maximum number of retries
     */
    public PhasedRetry(int maxRetries) {
        this(maxRetries, DEFAULT_DELAYS);
    }

    /**
     * Creates a strategy with the given delays.
     *
     * @param maxRetries the maximum number of retries
     * @param delays the delays before the successive retries, in seconds; none means no waiting
     */
    public PhasedRetry(int maxRetries, int... delays) {
        _maxRetries = maxRetries;
        _delays = delays.clone();
    }

    @Override
    public boolean shouldRetry(int retryNumber, Object status) {
        return shouldRetryImpl(retryNumber, status);
    }

    /**
     * Returns whether to make the given retry; this class allows any retry up to the maximum. Subclasses may add
     * conditions.
     *
     * @param retryNumber the number of the retry to make, 1 for the first retry
     * @param status what the failed attempt gave: an exception, a response status, or null
     * @return whether to retry
     */
    protected boolean shouldRetryImpl(int retryNumber, Object status) {
        return retryNumber <= _maxRetries;
    }

    @Override
    public void waitBeforeRetry(int retryNumber) throws InterruptedException {
        if (_delays.length > 0) {
            int delay = _delays[Math.max(0, Math.min(retryNumber, _delays.length) - 1)];
            TimeUnit.SECONDS.sleep(delay);
        }
    }
}
