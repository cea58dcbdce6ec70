package com.elsatia.container.config;

/**
 * JDK security properties whose value may be given as a JVM system property. Each one is paired with the
 * {@link SystemProperty} constant of the same name.
 */
public enum SecurityProperty {

    JDK_TLS_LEGACY_ALGORITHMS("jdk.tls.legacyAlgorithms"),
    JDK_TLS_KEY_LIMITS("jdk.tls.keyLimits");

    private final String _key;

    SecurityProperty(String key) {
        _key = key;
    }

    /**
     * @return the name of the java.security property
     */
    public String getKey() {
        return _key;
    }

    /**
     * @return the name of the {@link SystemProperty} constant that supplies the value
     */
    public String getSystemProperty() {
        return name();
    }
}
