package com.elsatia.container.config;

/**
 * Keys of container properties that apply to clustered containers.
 */
public enum MoleculeProperty {

    /** Whether the cluster communication (JGroups) logging is kept. */
    JGROUPS_LOGGING("jgroups.logging");

    private static final String PREFIX = "com.elsatia.container.";

    private final String _key;

    MoleculeProperty(String name) {
        _key = PREFIX + name;
    }

    /**
     * @return the full property key
     */
    public String getKey() {
        return _key;
    }
}
