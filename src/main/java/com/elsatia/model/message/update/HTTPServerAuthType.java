package com.elsatia.model.message.update;

/**
 * How callers of the shared HTTP server are authenticated.
 */
public enum HTTPServerAuthType {
    NONE,
    BASIC,
    CUSTOM
}
