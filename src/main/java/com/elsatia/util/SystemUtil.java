package com.elsatia.util;

import java.util.Locale;

/**
 * Facts about the running system.
 */
public final class SystemUtil {

    /** A Java feature release. */
    public static final class JavaVersion {

        public static final JavaVersion JAVA_11 = new JavaVersion(11);

        private final int _feature;

        private JavaVersion(int feature) {
            _feature = feature;
        }

        public boolean isAtLeast(JavaVersion other) {
            return _feature >= other._feature;
        }
    }

    /** The running Java version, or null if it cannot be determined. */
    public static final JavaVersion JAVA_VERSION = parseJavaVersion(System.getProperty("java.specification.version"));

    private static final boolean WINDOWS =
            System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");

    private SystemUtil() {
    }

    /** @return true on any Windows OS */
    public static boolean isWindowsVariant() {
        return WINDOWS;
    }

    private static JavaVersion parseJavaVersion(String spec) {
        // "1.8" for Java 8 and older, "11" from Java 9 on
        String s = StringUtil.trimToNull(spec);
        if ((s != null) && s.startsWith("1.")) {
            s = s.substring(2);
        }
        Integer feature = NumberUtil.toInteger(s);
        return (feature != null) ? new JavaVersion(feature) : null;
    }
}
