package com.elsatia.util;

/**
 * Lenient conversion of strings to numbers, booleans and enums. Values are trimmed first.
 */
public final class NumberUtil {

    private NumberUtil() {
    }

    /** @return the integer value, or null when absent or not a number */
    public static Integer toInteger(String s) {
        try {
            return StringUtil.isBlank(s) ? null : Integer.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** @return the integer value, or def when absent or not a number */
    public static int toInteger(String s, int def) {
        Integer i = toInteger(s);
        return (i != null) ? i : def;
    }

    /** @return the long value, or null when absent or not a number */
    public static Long toLong(String s) {
        try {
            return StringUtil.isBlank(s) ? null : Long.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** @return the long value, or def when absent or not a number */
    public static long toLong(String s, long def) {
        Long l = toLong(s);
        return (l != null) ? l : def;
    }

    /** @return the double value, or def when absent or not a number */
    public static double toDouble(String s, double def) {
        try {
            return StringUtil.isBlank(s) ? def : Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** @return true only for "true" (any case) */
    public static boolean toBoolean(String s) {
        return toBoolean(s, false);
    }

    /** @return true for "true", false for "false" (any case), otherwise def */
    public static boolean toBoolean(String s, boolean def) {
        String t = StringUtil.trimToNull(s);
        if ("true".equalsIgnoreCase(t)) {
            return true;
        }
        if ("false".equalsIgnoreCase(t)) {
            return false;
        }
        return def;
    }

    /**
     * @return the constant with the given name (exact, else ignoring case), or null for a blank name
     * @throws IllegalArgumentException for an unknown name
     */
    public static <E extends Enum<E>> E toEnum(Class<E> enumClass, String name) {
        String t = StringUtil.trimToNull(name);
        if (t == null) {
            return null;
        }
        for (E e : enumClass.getEnumConstants()) {
            if (e.name().equals(t)) {
                return e;
            }
        }
        for (E e : enumClass.getEnumConstants()) {
            if (e.name().equalsIgnoreCase(t)) {
                return e;
            }
        }
        throw new IllegalArgumentException("No constant " + enumClass.getName() + "." + t);
    }

    /** @return the constant with the given name, or def when absent or unknown */
    public static <E extends Enum<E>> E toEnum(Class<E> enumClass, String name, E def) {
        try {
            E e = toEnum(enumClass, name);
            return (e != null) ? e : def;
        } catch (IllegalArgumentException e) {
            return def;
        }
    }
}
