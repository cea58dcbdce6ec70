package com.elsatia.util;

/**
 * URL helpers.
 */
public final class URLUtil {

    private URLUtil() {
    }

    /**
     * Joins the segments with exactly one '/' between them. Segments are used as given (no
     * encoding); null segments are skipped.
     */
    public static String makeUrlString(Object... segments) {
        StringBuilder sb = new StringBuilder();
        for (Object segment : segments) {
            if (segment == null) {
                continue;
            }
            String s = segment.toString();
            if (sb.length() > 0) {
                while (sb.length() > 0 && sb.charAt(sb.length() - 1) == '/') {
                    sb.setLength(sb.length() - 1);
                }
                int start = 0;
                while (start < s.length() && s.charAt(start) == '/') {
                    start++;
                }
                sb.append('/').append(s, start, s.length());
            } else {
                sb.append(s);
            }
        }
        return sb.toString();
    }
}
