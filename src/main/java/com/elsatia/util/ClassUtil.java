package com.elsatia.util;

/**
 * Class loading helpers.
 */
public final class ClassUtil {

    private ClassUtil() {
    }

    /**
     * @return the current thread's context class loader, else the class's own loader, else the
     *         system class loader
     */
    public static ClassLoader getContextClassLoader(Class<?> clazz) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = clazz.getClassLoader();
        }
        return (loader != null) ? loader : ClassLoader.getSystemClassLoader();
    }
}
