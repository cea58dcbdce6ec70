/*
 * Picks a security compatibility level once, when the class loads, from a system property.
 * SecurityCompatibilityLevelBuilder builds the matching SecurityCompatibilityLevel, and set then
 * writes that level's security and system properties. Callers run init to force loading, then read
 * the chosen id through getCompatibility and the builder's properties through the two getters.
 */
package com.elsatia.container.config.jvmcompatibility;

import com.elsatia.util.LogUtil;
import com.elsatia.util.StringUtil;

import java.util.Properties;
import java.util.logging.Logger;

/**
 * The <code>SecurityCompatibility</code> class applies the configured security compatibility level
 * when the class is loaded.
 */
public final class SecurityCompatibility {

	private static final Logger LOG = LogUtil.getLogger(SecurityCompatibility.class);
	private static final String ATOM_PROPERTY_SECURITY_COMPATIBILITY = "com.elsatia.container.securityCompatibility";
	/**
	 * Assigned only in the static initializer; stays null if building the level fails before the
	 * id is recorded.
	 */
	private static String DERIVED_COMPATIBILITY_LEVEL_ID;

	/**
	 * These are compile-time constants, which lets the switch below use them as case labels.
	 */
	final static String SECURITY_COMPATIBILITY_JVM = "JVM_DEFINED";
	final static String SECURITY_COMPATIBILITY_2016 = "2016.01";
	final static String SECURITY_COMPATIBILITY_2017 = "2017.06";
	final static String SECURITY_COMPATIBILITY_2019 = "2019.01";
	final static String SECURITY_COMPATIBILITY_2021 = "2021.01";
    private static final String DEFAULT_COMPATIBILITY = SECURITY_COMPATIBILITY_2016;

	static {
		final String chosenCompatibility = StringUtil.trimToEmpty(System.getProperty(ATOM_PROPERTY_SECURITY_COMPATIBILITY));

        final SecurityCompatibilityLevel derivedCompatibilityLevel;
        switch(chosenCompatibility) {
            case "": {
                // The default is written back into the property, so later readers of it see
                // 2016.01 rather than nothing.
                System.setProperty(ATOM_PROPERTY_SECURITY_COMPATIBILITY, DEFAULT_COMPATIBILITY);
                derivedCompatibilityLevel = SecurityCompatibilityLevelBuilder.build(DEFAULT_COMPATIBILITY);
                break;
            }
            case SECURITY_COMPATIBILITY_JVM:
            case SECURITY_COMPATIBILITY_2016:
            case SECURITY_COMPATIBILITY_2017:
            case SECURITY_COMPATIBILITY_2019:
            case SECURITY_COMPATIBILITY_2021: {
                derivedCompatibilityLevel = SecurityCompatibilityLevelBuilder.build(chosenCompatibility);
                SecurityCompatibilityLevelBuilder.addDynamicSecurityProperties(derivedCompatibilityLevel);

                break;
            }
            // Any other value, such as 2018.01, is logged with an exception for its stack trace,
            // and the JVM_DEFINED level is built instead.
            default: {
                LogUtil.warning(
                        LOG,
                        new IllegalStateException("refusing to override security compatibility"),
                        "unknown JVM security compatibility \'%s\' using JVM defaults",
                        chosenCompatibility
                );

                derivedCompatibilityLevel = SecurityCompatibilityLevelBuilder.build(SECURITY_COMPATIBILITY_JVM);
                break;
            }
        }

		try {
            // The id is recorded before set runs, so getCompatibility still reports it when set
            // throws SecurityException.
            DERIVED_COMPATIBILITY_LEVEL_ID = derivedCompatibilityLevel.toString();
            // set receives the raw chosen value rather than the level's id, so only an explicit
            // JVM_DEFINED value skips writing properties; the empty and unknown cases write
            // whatever their built level holds.
            derivedCompatibilityLevel.set(chosenCompatibility);
		}
		catch (SecurityException e) {
			LogUtil.severe(LOG, e, "cannot set security compatibility");
		}
	}



	/**
	 * Prevents instantiation; the compatibility level is applied by the static initializer.
	 */
	private SecurityCompatibility() {
	}

    /**
     * Does nothing itself; calling it forces the class (and its static initializer) to load.
     */
    public static void init() {

    }

    /**
     * For example, returns 2017.06 when that value was chosen and JVM_DEFINED after an unknown
     * one.
     */
    public static String getCompatibility() {
		return DERIVED_COMPATIBILITY_LEVEL_ID;
	}

    public static Properties getSecurityProperties() {
        return SecurityCompatibilityLevelBuilder.getSecurityProperties();
    }

    public static Properties getSystemProperties() {
        return SecurityCompatibilityLevelBuilder.getSystemProperties();
    }
}
