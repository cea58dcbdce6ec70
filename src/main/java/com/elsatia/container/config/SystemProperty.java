package com.elsatia.container.config;

/**
 * JVM options that may be edited in the launcher's {@code *.vmoptions} file. The identifier is the option text
 * after its marker ({@code -}, {@code -X}, {@code -XX:} or {@code -D}); for {@code -D} options it is the system
 * property name.
 */
public enum SystemProperty {

    JAVA_TMPDIR(OptionType.SYSTEM_PROP_KEY_VALUE, "java.io.tmpdir"),
    JAVA_FILE_ENCODING(OptionType.SYSTEM_PROP_KEY_VALUE, "file.encoding"),
    /** Local directory for jars; replaces the legacy local work dir and runner work dir properties. */
    ELSATIA_LOCAL_JAR_DIR(OptionType.SYSTEM_PROP_KEY_VALUE, "com.elsatia.container.localJarDir"),
    /** Value of {@link SecurityProperty#JDK_TLS_LEGACY_ALGORITHMS}. */
    JDK_TLS_LEGACY_ALGORITHMS(OptionType.SYSTEM_PROP_KEY_VALUE, "jdk.tls.legacyAlgorithms"),
    /** Value of {@link SecurityProperty#JDK_TLS_KEY_LIMITS}. */
    JDK_TLS_KEY_LIMITS(OptionType.SYSTEM_PROP_KEY_VALUE, "jdk.tls.keyLimits"),
    /** {@code -server} */
    SERVER_VM(OptionType.STANDARD_JRE_FLAG, "server"),
    /** {@code -javaagent:<jar>[=<options>]} */
    JAVA_AGENT(OptionType.STANDARD_JRE_KEY_VALUE, "javaagent"),
    /** {@code -Xmx<size>} */
    MAX_HEAP_SIZE(OptionType.NON_STANDARD_JRE_SETTING, "mx"),
    /** {@code -Xrs}: keeps the JVM running as a service when the user logs off. */
    REDUCE_SIGNAL_USAGE(OptionType.NON_STANDARD_JRE_FLAG, "rs");

    /**
     * The syntax of a JVM option.
     */
    public enum OptionType {
        /** {@code -name} */
        STANDARD_JRE_FLAG,
        /** {@code -name value} */
        STANDARD_JRE_VALUE,
        /** {@code -name:value} or {@code -name:key=value} */
        STANDARD_JRE_KEY_VALUE,
        /** {@code -Xname} */
        NON_STANDARD_JRE_FLAG,
        /** {@code -Xnamevalue} */
        NON_STANDARD_JRE_SETTING,
        /** {@code -Xname:value} */
        NON_STANDARD_JRE_VALUE,
        /** {@code -Dname=value} */
        SYSTEM_PROP_KEY_VALUE,
        /** {@code -XX:+name} or {@code -XX:-name} */
        ADVANCED_RUNTIME_BOOLEAN_POLARITY,
        /** {@code -XX:name=value} */
        ADVANCED_RUNTIME_KEY_VALUE
    }

    private final OptionType _optionType;
    private final String _identifier;

    SystemProperty(OptionType optionType, String identifier) {
        _optionType = optionType;
        _identifier = identifier;
    }

    public OptionType getOptionType() {
        return _optionType;
    }

    /**
     * @return the option text after its marker; the system property name for {@code -D} options
     */
    public String getIdentifier() {
        return _identifier;
    }

    /**
     * @return the option as written on the command line without its value, e.g. {@code -Djava.io.tmpdir}
     */
    public String getKey() {
        switch (_optionType) {
            case SYSTEM_PROP_KEY_VALUE:
                return "-D" + _identifier;
            case NON_STANDARD_JRE_FLAG:
            case NON_STANDARD_JRE_SETTING:
            case NON_STANDARD_JRE_VALUE:
                return "-X" + _identifier;
            case ADVANCED_RUNTIME_BOOLEAN_POLARITY:
            case ADVANCED_RUNTIME_KEY_VALUE:
                return "-XX:" + _identifier;
            default:
                return "-" + _identifier;
        }
    }
}
