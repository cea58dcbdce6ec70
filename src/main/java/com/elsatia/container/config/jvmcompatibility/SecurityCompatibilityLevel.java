/*
 * Holds a named set of security and system property values and writes them into
 * java.security.Security and the system properties when set is called; toString returns the
 * identifier it was built with.
 */
package com.elsatia.container.config.jvmcompatibility;

import java.security.Security;
import java.util.HashMap;
import java.util.Map;

class SecurityCompatibilityLevel {
    private final String _identifier;
    private final Map<String, String> _securityValuesByPropertyName = new HashMap<>();
    private final Map<String, String> _systemValuesByPropertyName = new HashMap<>();

    SecurityCompatibilityLevel(final String id) {
        _identifier = id;
    }

    /**
     * Security properties are written before system properties, and the order within each map is
     * unspecified.
     */
    void set(final String levelId) {
        // The check uses the argument, not this level's own identifier, so a JVM_DEFINED argument
        // leaves every property as the JVM set it.
        if(SecurityCompatibility.SECURITY_COMPATIBILITY_JVM.equals(levelId)) { return; }

        for(Map.Entry<String, String> e : _securityValuesByPropertyName.entrySet()) {
            Security.setProperty(e.getKey(), e.getValue());
        }
        for(Map.Entry<String, String> e : _systemValuesByPropertyName.entrySet()) {
            System.setProperty(e.getKey(), e.getValue());
        }
    }

    /**
     * Adding a key again replaces the earlier value, so the last value added wins.
     */
    void addSecurityProperty(final String key, final String value) {
        _securityValuesByPropertyName.put(key, value);
    }

    void addSystemProperty(final String key, final String value) {
        _systemValuesByPropertyName.put(key, value);
    }

    @Override
    public String toString() { return _identifier; }
}
