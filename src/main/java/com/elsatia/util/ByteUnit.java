package com.elsatia.util;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Units of byte counts (powers of 1024).
 */
public enum ByteUnit {
    B(1L),
    KB(1L << 10),
    MB(1L << 20),
    GB(1L << 30),
    TB(1L << 40);

    private static final Pattern SIZE_PATTERN =
            Pattern.compile("\\s*(\\d+(?:\\.\\d+)?)\\s*([a-zA-Z]*)\\s*");

    private final long _bytes;

    private ByteUnit(long bytes) {
        _bytes = bytes;
    }

    /** @return the byte count of n kilobytes */
    public static long KB(long n) {
        return n * KB._bytes;
    }

    /** @return the byte count of n megabytes */
    public static long MB(long n) {
        return n * MB._bytes;
    }

    /** @return the byte count of n gigabytes */
    public static long GB(long n) {
        return n * GB._bytes;
    }

    /** Formats the byte count in the largest unit it reaches, e.g. "1.5 GB". */
    public static String format(long bytes) {
        ByteUnit unit = B;
        for (ByteUnit u : values()) {
            if (Math.abs(bytes) >= u._bytes) {
                unit = u;
            }
        }
        return format(bytes, unit);
    }

    /** Formats the byte count in the given unit, e.g. "512 MB". */
    public static String format(long bytes, ByteUnit unit) {
        DecimalFormat fmt = new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.ROOT));
        return fmt.format((double) bytes / unit._bytes) + " " + unit.name();
    }

    /**
     * Parses a size such as "30 tb", "1.5 GB" or "1024" (bytes) into a byte count.
     * @throws IllegalArgumentException for anything else
     */
    public static long parseByteUnit(String value) {
        Matcher m = SIZE_PATTERN.matcher((value != null) ? value : "");
        if (!m.matches()) {
            throw new IllegalArgumentException("Invalid byte size: " + value);
        }
        ByteUnit unit = m.group(2).isEmpty() ? B : valueOf(m.group(2).toUpperCase(Locale.ROOT));
        return new BigDecimal(m.group(1)).multiply(BigDecimal.valueOf(unit._bytes)).longValue();
    }
}
