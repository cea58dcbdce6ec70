/*
 * Is an unchecked IllegalStateException signalling a suspended account, with an optional cause.
 */
package com.elsatia.container.config;

public class SuspendedAccountException extends IllegalStateException {

    private static final long serialVersionUID = 20120117L;

    public SuspendedAccountException(String msg) {
        super(msg);
    }

    public SuspendedAccountException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
