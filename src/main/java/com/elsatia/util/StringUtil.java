package com.elsatia.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Null-safe string helpers.
 */
public final class StringUtil {

    /** The platform line separator. */
    public static final String LINE_SEPARATOR = System.lineSeparator();

    /** The UTF-8 charset. */
    public static final Charset UTF8_CHARSET = StandardCharsets.UTF_8;

    /** Accepts strings which are not blank. */
    public static final CollectionUtil.Filter<String> NON_BLANK_FILTER = new CollectionUtil.Filter<String>() {
        @Override
        public boolean accept(String s) {
            return isNotBlank(s);
        }
    };

    private StringUtil() {
    }

    /** @return true if the string is null or "" */
    public static boolean isEmpty(String s) {
        return (s == null) || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /** @return true if the string is null, empty or only whitespace */
    public static boolean isBlank(String s) {
        return (s == null) || s.trim().isEmpty();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    /** @return the trimmed string, or null for null */
    public static String trim(String s) {
        return (s != null) ? s.trim() : null;
    }

    /** @return the trimmed string, or null if that is empty */
    public static String trimToNull(String s) {
        String t = trim(s);
        return isEmpty(t) ? null : t;
    }

    /** @return the trimmed string, or "" for null */
    public static String trimToEmpty(String s) {
        return (s != null) ? s.trim() : "";
    }

    /** @return the length of the string, 0 for null */
    public static int length(String s) {
        return (s != null) ? s.length() : 0;
    }

    /** @return {@code o.toString()}, or ifNull when o is null */
    public static String toString(Object o, String ifNull) {
        return (o != null) ? o.toString() : ifNull;
    }

    public static boolean equalsIgnoreCase(String s1, String s2) {
        return (s1 == null) ? (s2 == null) : s1.equalsIgnoreCase(s2);
    }

    /** @return true if s is not null and starts with prefix */
    public static boolean startsWith(String s, String prefix) {
        return (s != null) && (prefix != null) && s.startsWith(prefix);
    }

    /** @return true if s is not null and contains search, ignoring case */
    public static boolean containsIgnoreCase(String s, String search) {
        if ((s == null) || (search == null)) {
            return false;
        }
        int len = search.length();
        for (int i = 0; i + len <= s.length(); i++) {
            if (s.regionMatches(true, i, search, 0, len)) {
                return true;
            }
        }
        return false;
    }

    /** Joins the values with the separator between them. */
    public static String join(String separator, Collection<String> values) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String value : values) {
            if (!first) {
                sb.append(separator);
            }
            sb.append(value);
            first = false;
        }
        return sb.toString();
    }

    /** Replaces every occurrence of the literal target (no regex). */
    public static String fastReplace(String source, String target, String replacement) {
        if ((source == null) || isEmpty(target)) {
            return source;
        }
        int idx = source.indexOf(target);
        if (idx < 0) {
            return source;
        }
        StringBuilder sb = new StringBuilder(source.length());
        int start = 0;
        while (idx >= 0) {
            sb.append(source, start, idx).append(replacement);
            start = idx + target.length();
            idx = source.indexOf(target, start);
        }
        return sb.append(source, start, source.length()).toString();
    }

    /** Splits on the literal character, keeping empty tokens. Null gives an empty array. */
    public static String[] fastSplit(char sep, String s) {
        return fastSplit(String.valueOf(sep), s, Integer.MAX_VALUE);
    }

    /**
     * Splits on the literal character into at most maxParts parts; the last part keeps the
     * remainder.
     */
    public static String[] fastSplit(char sep, String s, int maxParts) {
        return fastSplit(String.valueOf(sep), s, maxParts);
    }

    /** Splits on the literal separator string (no regex), keeping empty tokens. */
    public static String[] fastSplit(String sep, String s) {
        return fastSplit(sep, s, Integer.MAX_VALUE);
    }

    private static String[] fastSplit(String sep, String s, int maxParts) {
        if (s == null) {
            return new String[0];
        }
        List<String> parts = new ArrayList<String>();
        int start = 0;
        int idx = s.indexOf(sep);
        while ((idx >= 0) && (parts.size() < maxParts - 1)) {
            parts.add(s.substring(start, idx));
            start = idx + sep.length();
            idx = s.indexOf(sep, start);
        }
        parts.add(s.substring(start));
        return parts.toArray(new String[parts.size()]);
    }
}
