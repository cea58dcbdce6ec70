package com.elsatia.util.management;

/**
 * A named service held in a {@link ServiceRegistry}. The name is the registry key.
 */
public interface Service {

    String getName();
}
