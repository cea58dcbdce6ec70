package com.elsatia.container.config;

/**
 * Keys of container properties (container.properties).
 */
public enum ContainerProperty {

    /** Lowest level that the std handler writes to stderr instead of stdout. */
    LOGGING_STD_STDERR_LEVEL("logging.std.stderrLevel"),
    /** Whether log records are also written to stdout/stderr. */
    LOGGING_STD_ENABLED("logging.std.enabled"),
    /** Whether referenced data is taken from the object tag. */
    USE_REFERENCES_FROM_OBJECT_TAG_ENABLED("useReferencesFromObjectTag.enabled");

    private static final String PREFIX = "com.elsatia.container.";

    private final String _key;

    ContainerProperty(String name) {
        _key = PREFIX + name;
    }

    /**
     * @return the full property key
     */
    public String getKey() {
        return _key;
    }
}
