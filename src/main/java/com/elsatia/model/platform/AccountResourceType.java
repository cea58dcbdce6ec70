package com.elsatia.model.platform;

/**
 * The kinds of resource an account deploys to the container.
 */
public enum AccountResourceType {
    COMPONENT,
    CERTIFICATE,
    PROCESS_ROUTE,
    CUSTOM_LIBRARY
}
