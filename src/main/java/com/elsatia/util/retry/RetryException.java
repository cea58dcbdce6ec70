package com.elsatia.util.retry;

/**
 * Thrown when an operation still fails after its retries; the cause is the failure of the last attempt.
 */
public class RetryException extends Exception {

    private static final long serialVersionUID = 20240101L;

    /**
     * Creates an exception.
     *
     * @param message the description
     * @param cause the failure of the last attempt
     */
    public RetryException(String message, Throwable cause) {
        super(message, cause);
    }
}
