package com.elsatia.model.message.update;

/**
 * The HTTP challenge scheme used with a custom JAAS login module.
 */
public enum HTTPServerAuthScheme {
    BASIC
}
