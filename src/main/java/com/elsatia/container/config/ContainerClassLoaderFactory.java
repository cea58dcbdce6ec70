package com.elsatia.container.config;

import java.util.function.Function;

/**
 * Source of the class loaders for container and user code. It reads container settings through the
 * property lookup and parents its loaders on the container class loader.
 */
public class ContainerClassLoaderFactory {

    private final Function<String, String> _propertyLookup;
    private final ClassLoader _containerLoader;

    /**
     * @param propertyLookup gives the container property of a key, or null
     * @param containerLoader the loader of the container classes, may be null
     */
    public ContainerClassLoaderFactory(Function<String, String> propertyLookup, ClassLoader containerLoader) {
        _propertyLookup = propertyLookup;
        _containerLoader = containerLoader;
    }
}
