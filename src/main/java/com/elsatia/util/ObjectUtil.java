package com.elsatia.util;

/**
 * Null-safe object helpers.
 */
public final class ObjectUtil {

    private ObjectUtil() {
    }

    /** Null-safe equality. */
    public static boolean equals(Object o1, Object o2) {
        return (o1 == null) ? (o2 == null) : o1.equals(o2);
    }

    /** @return value, or def when value is null */
    public static <T> T defaultIfNull(T value, T def) {
        return (value != null) ? value : def;
    }
}
