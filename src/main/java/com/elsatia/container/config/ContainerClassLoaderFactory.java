package com.elsatia.container.config;

import java.util.function.Function;

/**
 * The class loader factory a container config holds and hands out through
 * {@link ContainerConfig#getClassLoaderFactory()}.
 */
public class ContainerClassLoaderFactory {

    /**
     * @param propertyLookup gives the container property of a key, or null
     * @param containerLoader the loader of the container classes, may be null
     */
    public ContainerClassLoaderFactory(Function<String, String> propertyLookup, ClassLoader containerLoader) {
    }
}
