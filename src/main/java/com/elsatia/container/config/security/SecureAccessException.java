package com.elsatia.container.config.security;

/**
 * Provides a secure exception for insecure access.
 *
 */
public class SecureAccessException extends RuntimeException {

    /**
     * Create a new SecureAccessException
     *
     * @param s The exception message text
     */
    public SecureAccessException(String s) {
        // Unchecked, so callers of secureAccess need no throws clause.
        super(s);
    }

}
