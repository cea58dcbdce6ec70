package com.elsatia.container.config;

/**
 * Indicates that the account is in an invalid state.
 */
public class InvalidAccountException extends IllegalStateException {

    private static final long serialVersionUID = 20091209L;

    public InvalidAccountException(String msg) {
        super(msg);
    }
}
