/*
 * Builds SecurityCompatibilityLevel objects, each a named set of JDK security properties and
 * system properties to pass to the JVM, picked by a level id and the running Java version. build
 * is the entry point. It reads java.specification.version, maps the id to one of the fixed level
 * factories, and falls back to the JVM_DEFINED level, which carries no properties. The factories
 * share two helper methods that add the common property values. getSecurityProperties and
 * getSystemProperties take a snapshot of the current values of the keys listed in the two key
 * arrays. addDynamicSecurityProperties copies system-property values into an existing level.
 */
package com.elsatia.container.config.jvmcompatibility;

import com.elsatia.container.config.ContainerConfig;
import com.elsatia.container.config.SecurityProperty;
import com.elsatia.container.config.SystemProperty;
import com.elsatia.util.LogUtil;
import com.elsatia.util.StringUtil;

import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds only static members. The private constructor below keeps it from being instantiated.
 */
final class SecurityCompatibilityLevelBuilder {

    private static final Logger LOG = LogUtil.getLogger(SecurityCompatibilityLevelBuilder.class);

    /**
     * Key names for security properties, which are read and written through
     * java.security.Security. Factories set them through addSecurityProperty.
     */
    private static final String SEC_PROP_CERTPATH_DISABLED_ALG = "jdk.certpath.disabledAlgorithms";
    private static final String SEC_PROP_TLS_DISABLED_ALG = "jdk.tls.disabledAlgorithms";
    private static final String SEC_PROP_JAR_DISABLED_ALG = "jdk.jar.disabledAlgorithms";
    private static final String SEC_PROP_CA_DISTRUST_POLICIES = "jdk.security.caDistrustPolicies";
    private static final String SEC_PROP_DISABLED_CURVES = "jdk.disabled.namedCurves";

    /**
     * Keys whose current values getSecurityProperties records. A key that is not listed here is
     * not recorded, even if a level sets it.
     */
    private static final String[] SECURITY_PROPS = new String[]{
            SEC_PROP_CERTPATH_DISABLED_ALG,
            SEC_PROP_TLS_DISABLED_ALG,
            SEC_PROP_JAR_DISABLED_ALG,
            SEC_PROP_CA_DISTRUST_POLICIES,
            SEC_PROP_DISABLED_CURVES
    };

    /**
     * Key names for JVM system properties, which factories set through addSystemProperty.
     */
    private static final String SYS_PROP_TUNNELING_DISABLED_SCHEMES = "jdk.http.auth.tunneling.disabledSchemes";
    private static final String SYS_PROP_RMI_CORBA_ALLOW_CUSTOM_VALUE_HANDLER = "jdk.rmi.CORBA.allowCustomValueHandler";
    private static final String SYS_PROP_SUN_JNDI_RMI_TRUST_URL_CODEBASE = "com.sun.jndi.rmi.object.trustURLCodebase";
    private static final String SYS_PROP_SUN_JNDI_COSNAMING_TRUST_URL_CODEBASE = "com.sun.jndi.cosnaming.object.trustURLCodebase";
    private static final String SYS_PROP_NET_URL_CLASSPATH_DISABLE_RESTRICTED_PERMISSIONS = "jdk.net.URLClassPath.disableRestrictedPermissions";
    private static final String SYS_PROP_ZIP_ENSURE_TRAILING_SLASH = "jdk.util.zip.ensureTrailingSlash";
    private static final String SYS_PROP_RMI_SERVER_DISABLE_INCOMING_HTTP = "sun.rmi.server.disableIncomingHttp";
    private static final String SYS_PROP_LDAP_DISABLE_ENDPOINT_IDENTIFICATION = "com.sun.jndi.ldap.object.disableEndpointIdentification";
    private static final String SYS_PROP_TLS_NAMED_GROUP = "jdk.tls.namedGroups";
    private static final String SYS_PROP_ALLOW_NON_CA_ANCHOR = "jdk.security.allowNonCaAnchor";

    /**
     * Keys whose current values getSystemProperties records. It includes the allowNonCaAnchor key,
     * which only the Java 8 level built by getLevel_Java8_2019_01 sets.
     */
    private static final String[] SYSTEM_PROPS = new String[]{
            SYS_PROP_TUNNELING_DISABLED_SCHEMES,
            SYS_PROP_RMI_CORBA_ALLOW_CUSTOM_VALUE_HANDLER,
            SYS_PROP_SUN_JNDI_RMI_TRUST_URL_CODEBASE,
            SYS_PROP_SUN_JNDI_COSNAMING_TRUST_URL_CODEBASE,
            SYS_PROP_NET_URL_CLASSPATH_DISABLE_RESTRICTED_PERMISSIONS,
            SYS_PROP_ZIP_ENSURE_TRAILING_SLASH,
            SYS_PROP_RMI_SERVER_DISABLE_INCOMING_HTTP,
            SYS_PROP_LDAP_DISABLE_ENDPOINT_IDENTIFICATION,
            SYS_PROP_TLS_NAMED_GROUP,
            SYS_PROP_ALLOW_NON_CA_ANCHOR
    };

    /**
     * Boolean.toString yields "true" and "false" in lower case, which are the forms these
     * properties are given.
     */
    private static final String LOWER_CASE_TRUE = Boolean.TRUE.toString();
    private static final String LOWER_CASE_FALSE = Boolean.FALSE.toString();
    private static final String CERTPATH_DISABLED_ALG_7U55_AND_8U66 = "MD2, RSA keySize < 1024";
    private static final String CERTPATH_DISABLED_ALG_8U71 = "MD2, MD5, RSA keySize < 1024";
    private static final String CERTPATH_DISABLED_ALG_11U17 = "SHA1 usage SignedJAR & denyAfter 2019-01-01";
    private static final String JAR_DISABLED_ALG_11U17 = "SHA1 denyAfter 2019-01-01";
    private static final String TLS_DISABLED_ALG_8U66 = "SSLv3, RC4, DH keySize < 768";
    private static final String TLS_DISABLED_ALG_8U71 = "SSLv3, RC4, MD5withRSA, DH keySize < 768";
    /**
     * Curve list that every level built through addSharedPropertiesFor2019AndEarlier assigns to
     * jdk.tls.namedGroups.
     */
    private static final String TLS_DISABLED_NAMED_GROUP = "secp256r1, secp384r1, secp521r1, sect283k1, sect283r1, sect409k1, sect409r1, sect571k1, sect571r1, secp256k1";
    /**
     * These empty strings set the property to an empty value on purpose, rather than leaving it at
     * the JVM's value.
     */
    private static final String JAR_ALG_DISABLED_7U55_8U66 = "";
    private static final String CA_POLICIES_TRUST_ALL = "";
    private static final String ENABLE_ALL_CURVES = "";
    private static final String HTTP_TUNNELING_SCHEMAS_DISABLED_7U55_8U66 = "";
    private static final String RMI_CORBA_ALLOW_CUSTOM_VALUE_HANDLER_7U55_8U66 = LOWER_CASE_TRUE;
    private static final String TRUST_URL_CODEBASE_7U55_8U66 = LOWER_CASE_TRUE;
    private static final String NET_URL_CLASSPATH_DISABLE_RESTRICTED_PERMISSIONS_7U55_8U66 = LOWER_CASE_TRUE;
    private static final String ZIP_ENSURE_TRAILING_SLASH_7U55_8U66 = LOWER_CASE_FALSE;
    private static final String RMI_SERVER_DISABLE_INCOMING_HTTP_7U55_8U66 = LOWER_CASE_FALSE;
    private static final String ENDPOINT_VERIFICATION_DISABLED = LOWER_CASE_TRUE;
    private static final String SYS_PROP_ALLOW_NON_CA_ANCHOR_ENABLED = LOWER_CASE_TRUE;

    /**
     * getJavaMajorVersion compares the version strings exactly. Java 8 reports "1.8" and Java 11
     * reports "11".
     */
    private static final String PROPERTY_JAVA_SPECIFICATION_VERSION = "java.specification.version";
    private static final String JAVA_VERSION_1_8 = "1.8";
    private static final int JAVA_MAJOR_VERSION_8 = 8;
    private static final String JAVA_VERSION_11 = "11";
    private static final int JAVA_MAJOR_VERSION_11 = 11;

    private static final String UNRECOGNIZED_JAVA_VERSION = "unrecognized java version.  defaulting security compatibility to JVM_DEFINED";

    /**
     * Private, so the class is used only through its static methods.
     */
    private SecurityCompatibilityLevelBuilder() {
        // NOP
    }

    /**
     * Returns a {@link SecurityCompatibilityLevel} for the given id. If id is unrecognized,
     * then the JVM_DEFINED level is returned.
     */
    static SecurityCompatibilityLevel build(final String id) {

        // The JVM_DEFINED id is checked before the Java version is read, so this path never
        // consults java.specification.version.
        if (SecurityCompatibility.SECURITY_COMPATIBILITY_JVM.equals(id)) {
            return getJvmDefinedLevel();
        }

        // An unrecognized version yields -1, so neither branch below matches and control reaches
        // the JVM_DEFINED fallback.
        final int javaMajorVersion = getJavaMajorVersion();

        // Java 8 accepts four ids. Each maps to its own factory, except the last, which is shared
        // with Java 11.
        if (javaMajorVersion == JAVA_MAJOR_VERSION_8) {
            if ("2016.01".equals(id)) {
                return getLevel_Java8_2016_01(id);
            }
            if ("2017.06".equals(id)) {
                return getLevel_Java8_2017_06(id);
            }
            if ("2019.01".equals(id)) {
                return getLevel_Java8_2019_01(id);
            }
            if ("2021.01".equals(id)) {
                return getLevel_2021_01(id);
            }
        } else if (javaMajorVersion == JAVA_MAJOR_VERSION_11) {
            // Java 11 accepts only this id. An id that is valid only on Java 8, requested on Java
            // 11, falls through to JVM_DEFINED instead of failing.
            if ("2021.01".equals(id)) {
                return getLevel_2021_01(id);
            }
        }

        // Unknown ids, null ids and ids that are not valid for the running version all end here.
        return getJvmDefinedLevel();
    }

    /**
     * Records the current set of security properties
     */
    static Properties getSecurityProperties() {

        // A fresh Properties object is made on each call, so the caller gets a snapshot that later
        // changes to Security do not affect.
        final Properties props = new Properties();

        for (final String secProp : SECURITY_PROPS) {
            try {
                final String value = Security.getProperty(secProp);
                // Properties rejects null values, so a key with no value throws here. The catch
                // logs it at FINE only, and the key is left out of the result.
                props.put(secProp, value);
            } catch (Exception e) {
                if (LOG.isLoggable(Level.FINE)) {
                    LogUtil.fine(LOG, e, "Unable to get security property %s from SECURITY_PROPS", secProp);
                }
            }
        }

        // Unlike the loop above, keys from the SecurityProperty enum are recorded only when they
        // are non-blank. An empty value is skipped here, but the fixed keys keep it.
        for (final SecurityProperty secProp : SecurityProperty.values()) {
            try {
                final String value = Security.getProperty(secProp.getKey());

                if (StringUtil.isNotBlank(value)) {
                    props.put(secProp.getKey(), value);
                }
            } catch (Exception e) {
                if (LOG.isLoggable(Level.FINE)) {
                    LogUtil.fine(LOG, e, "Unable to get security property %s from SecurityProperty", secProp);
                }
            }
        }
        return props;
    }

    /**
     * Records the current set of system properties
     */
    static Properties getSystemProperties() {

        final Properties props = new Properties();

        for (final String sysProp : SYSTEM_PROPS) {
            try {
                final String value = System.getProperty(sysProp);
                // As with security properties, an unset system property gives a null value. The
                // put then throws, the exception is logged at FINE, and the key is absent from the
                // result.
                props.put(sysProp, value);
            } catch (Exception e) {
                if (LOG.isLoggable(Level.FINE)) {
                    LogUtil.fine(LOG, e, "Unable to get system property %s", sysProp);
                }
            }
        }
        return props;
    }

    /**
     * Returns the minimum {@link SecurityCompatibilityLevel}. No security properties and
     * no system properties are passed in with this level.
     */
    private static SecurityCompatibilityLevel getJvmDefinedLevel() {
        // Only the id is set. Callers rely on this level adding no properties, so the JVM keeps
        // its own defaults.
        return new SecurityCompatibilityLevel(SecurityCompatibility.SECURITY_COMPATIBILITY_JVM);
    }

    /**
     * Returns a {@link SecurityCompatibilityLevel} which will have these properties passed to the JVM.
     * <p>
     * System.properties:
     * -Djdk.tls.namedGroups="secp256r1, secp384r1, secp521r1, sect283k1, sect283r1, sect409k1, sect409r1, sect571k1, sect571r1, secp256k1"
     * -Djdk.http.auth.tunneling.disabledSchemes=""
     * -Djdk.rmi.CORBA.allowCustomValueHandler=true
     * -Dcom.sun.jndi.rmi.object.trustURLCodebase=true
     * -Dcom.sun.jndi.cosnaming.object.trustURLCodebase=true
     * -Djdk.net.URLClassPath.disableRestrictedPermissions=true
     * -Djdk.util.zip.ensureTrailingSlash=false
     * -Dsun.rmi.server.disableIncomingHttp=false
     * -Dcom.sun.jndi.ldap.object.disableEndpointIdentification=true
     * <p>
     * Security properties:
     * jdk.certpath.disabledAlgorithms=MD2, RSA keySize < 1024
     * jdk.tls.disabledAlgorithms=SSLv3, RC4, DH keySize < 768
     * jdk.jar.disabledAlgorithms=""
     * jdk.security.caDistrustPolicies=""
     * jdk.disabled.namedCurves=""
     */
    private static SecurityCompatibilityLevel getLevel_Java8_2016_01(final String level) {
        // Every call builds a new level object, and the id passed in becomes its name.
        final SecurityCompatibilityLevel scl = new SecurityCompatibilityLevel(level);

        // These two values are what set this level apart from getLevel_Java8_2017_06. The shared
        // helper touches neither key, so the order of these calls has no effect.
        scl.addSecurityProperty(SEC_PROP_CERTPATH_DISABLED_ALG, CERTPATH_DISABLED_ALG_7U55_AND_8U66);
        scl.addSecurityProperty(SEC_PROP_TLS_DISABLED_ALG, TLS_DISABLED_ALG_8U66);
        addSharedPropertiesFor2016And2017Java7And8(scl);

        return scl;
    }

    /**
     * Returns a {@link SecurityCompatibilityLevel} which will have these properties passed to the JVM.
     * <p>
     * System.properties:
     * -Djdk.tls.namedGroups="secp256r1, secp384r1, secp521r1, sect283k1, sect283r1, sect409k1, sect409r1, sect571k1, sect571r1, secp256k1"
     * -Djdk.http.auth.tunneling.disabledSchemes=""
     * -Djdk.rmi.CORBA.allowCustomValueHandler=true
     * -Dcom.sun.jndi.rmi.object.trustURLCodebase=true
     * -Dcom.sun.jndi.cosnaming.object.trustURLCodebase=true
     * -Djdk.net.URLClassPath.disableRestrictedPermissions=true
     * -Djdk.util.zip.ensureTrailingSlash=false
     * -Dsun.rmi.server.disableIncomingHttp=false
     * -Dcom.sun.jndi.ldap.object.disableEndpointIdentification=true
     * <p>
     * Security properties:
     * jdk.certpath.disabledAlgorithms=MD2, MD5, RSA keySize < 1024
     * jdk.tls.disabledAlgorithms=SSLv3, RC4, MD5withRSA, DH keySize < 768
     * jdk.jar.disabledAlgorithms=""
     * jdk.security.caDistrustPolicies=""
     * jdk.disabled.namedCurves=""
     */
    private static SecurityCompatibilityLevel getLevel_Java8_2017_06(final String level) {
        final SecurityCompatibilityLevel scl = new SecurityCompatibilityLevel(level);

        // Compared with getLevel_Java8_2016_01, MD5 is added to the certpath list and MD5withRSA
        // to the TLS list. All other values come from the same shared helper.
        scl.addSecurityProperty(SEC_PROP_CERTPATH_DISABLED_ALG, CERTPATH_DISABLED_ALG_8U71);
        scl.addSecurityProperty(SEC_PROP_TLS_DISABLED_ALG, TLS_DISABLED_ALG_8U71);
        addSharedPropertiesFor2016And2017Java7And8(scl);

        return scl;
    }

    /**
     * Returns a {@link SecurityCompatibilityLevel} which will have these properties passed to the JVM.
     * <p>
     * System.properties:
     * -Djdk.security.allowNonCaAnchor=true
     * -Djdk.tls.namedGroups="secp256r1, secp384r1, secp521r1, sect283k1, sect283r1, sect409k1, sect409r1, sect571k1, sect571r1, secp256k1"
     * <p>
     * Security properties:
     * jdk.security.caDistrustPolicies=""
     * jdk.disabled.namedCurves=""
     */
    private static SecurityCompatibilityLevel getLevel_Java8_2019_01(final String level) {

        final SecurityCompatibilityLevel scl = new SecurityCompatibilityLevel(level);

        // Unlike the two older Java 8 levels, this one leaves the certpath, TLS and jar algorithm
        // lists, and the RMI, JNDI, zip and tunneling system properties, at the JVM's values. It
        // adds only allowNonCaAnchor and the shared curve and CA settings.
        scl.addSystemProperty(SYS_PROP_ALLOW_NON_CA_ANCHOR, SYS_PROP_ALLOW_NON_CA_ANCHOR_ENABLED);
        addSharedPropertiesFor2019AndEarlier(scl);

        return scl;
    }

    /**
     * Returns a {@link SecurityCompatibilityLevel} for Java 8 and 11 whose security properties
     * jdk.certpath.disabledAlgorithms and jdk.jar.disabledAlgorithms are the JVM's current values
     * with the SHA1 denyAfter 2019-01-01 entries removed.
     */
    private static SecurityCompatibilityLevel getLevel_2021_01(final String level) {
        // Rather than using fixed strings, this level starts from the JVM's current values and
        // removes only one entry. Any other entries the JVM lists are therefore kept.
        final SecurityCompatibilityLevel scl = new SecurityCompatibilityLevel(level);

        try {
            final String jdkCertPathDisabledAlgorithms = Security.getProperty(SEC_PROP_CERTPATH_DISABLED_ALG);
            // If the JVM value is blank or missing, the level does not set this key at all, so the
            // JVM value stays as it is.
            if (StringUtil.isNotBlank(jdkCertPathDisabledAlgorithms)) {
                scl.addSecurityProperty(
                        SEC_PROP_CERTPATH_DISABLED_ALG, removeSecurityProperty(jdkCertPathDisabledAlgorithms, CERTPATH_DISABLED_ALG_11U17));
            }
        } catch (Exception ex) {
            // A failure here is logged as a warning and does not stop the jar property below from
            // being processed.
            LogUtil.warning(LOG, ex, "Unable to get security property %s", SEC_PROP_CERTPATH_DISABLED_ALG);
        }

        try {
            final String jdkJarDisabledAlgorithms = Security.getProperty(SEC_PROP_JAR_DISABLED_ALG);
            // The same handling applies to jdk.jar.disabledAlgorithms: the key is skipped when
            // blank, and one entry is removed otherwise.
            if (StringUtil.isNotBlank(jdkJarDisabledAlgorithms)) {
                scl.addSecurityProperty(
                        SEC_PROP_JAR_DISABLED_ALG, removeSecurityProperty(jdkJarDisabledAlgorithms, JAR_DISABLED_ALG_11U17));
            }
        } catch (Exception ex) {
            LogUtil.warning(LOG, ex, "Unable to get security property %s", SEC_PROP_JAR_DISABLED_ALG);
        }

        return scl;
    }

    /**
     * Splits the list on commas, trims each entry, drops each entry equal to property, and joins
     * the rest with ", ". The comparison is a case-insensitive StringUtil.equalsIgnoreCase on
     * trimmed entries. Example: "MD2,  md5 , RSA keySize < 1024" with property "MD5" gives "MD2,
     * RSA keySize < 1024". Only whole entries are removed. String.split drops trailing empty
     * pieces, so "A," gives "A", while "A,,B" keeps the empty piece and gives "A, , B".
     */
    private static String removeSecurityProperty(String completeSecurityProperty, String property) {

        final List<String> updatedSecurityProperty = new ArrayList<>();
        for (String securityProperty : completeSecurityProperty.split(",")) {
            if (!StringUtil.equalsIgnoreCase(securityProperty.trim(), property)) {
                updatedSecurityProperty.add(securityProperty.trim());
            }
        }
        return StringUtil.join(", ", updatedSecurityProperty);
    }

    /**
     * Public, and applied to an existing level. It has an effect only on Java 11 or later. For
     * each SecurityProperty, it finds the linked SystemProperty constant by name, reads that
     * system property, and copies any non-blank value into the level under the security key. Enum
     * valueOf throws IllegalArgumentException when the name matches no constant.
     */
    public static void addDynamicSecurityProperties(SecurityCompatibilityLevel scl) {
        if (ContainerConfig.isJava11OrAbove()) {
            for (SecurityProperty sp : SecurityProperty.values()) {
                SystemProperty systemProperty = SystemProperty.valueOf(sp.getSystemProperty());
                String value = System.getProperty(systemProperty.getIdentifier());
                if (StringUtil.isNotBlank(value)) {
                    scl.addSecurityProperty(sp.getKey(), value);
                }
            }
        }
    }

    /**
     * Shared by getLevel_Java8_2019_01 directly, and by the two older levels through the helper
     * below. It sets the named-group list, and empty values for disabled curves and CA distrust
     * policies.
     */
    private static void addSharedPropertiesFor2019AndEarlier(final SecurityCompatibilityLevel scl) {
        scl.addSystemProperty(SYS_PROP_TLS_NAMED_GROUP, TLS_DISABLED_NAMED_GROUP);
        scl.addSecurityProperty(SEC_PROP_DISABLED_CURVES, ENABLE_ALL_CURVES);
        scl.addSecurityProperty(SEC_PROP_CA_DISTRUST_POLICIES, CA_POLICIES_TRUST_ALL);
    }

    /**
     * Calls the helper above first. It then sets an empty jar algorithm list and eight fixed
     * system properties, which relax the tunneling, RMI, JNDI codebase, URLClassPath, zip and LDAP
     * endpoint-identification settings.
     */
    private static void addSharedPropertiesFor2016And2017Java7And8(final SecurityCompatibilityLevel scl) {
        addSharedPropertiesFor2019AndEarlier(scl);
        scl.addSecurityProperty(SEC_PROP_JAR_DISABLED_ALG, JAR_ALG_DISABLED_7U55_8U66);
        scl.addSystemProperty(SYS_PROP_TUNNELING_DISABLED_SCHEMES, HTTP_TUNNELING_SCHEMAS_DISABLED_7U55_8U66);
        scl.addSystemProperty(SYS_PROP_RMI_CORBA_ALLOW_CUSTOM_VALUE_HANDLER, RMI_CORBA_ALLOW_CUSTOM_VALUE_HANDLER_7U55_8U66);
        scl.addSystemProperty(SYS_PROP_SUN_JNDI_RMI_TRUST_URL_CODEBASE, TRUST_URL_CODEBASE_7U55_8U66);
        scl.addSystemProperty(SYS_PROP_SUN_JNDI_COSNAMING_TRUST_URL_CODEBASE, TRUST_URL_CODEBASE_7U55_8U66);
        scl.addSystemProperty(SYS_PROP_NET_URL_CLASSPATH_DISABLE_RESTRICTED_PERMISSIONS, NET_URL_CLASSPATH_DISABLE_RESTRICTED_PERMISSIONS_7U55_8U66);
        scl.addSystemProperty(SYS_PROP_ZIP_ENSURE_TRAILING_SLASH, ZIP_ENSURE_TRAILING_SLASH_7U55_8U66);
        scl.addSystemProperty(SYS_PROP_RMI_SERVER_DISABLE_INCOMING_HTTP, RMI_SERVER_DISABLE_INCOMING_HTTP_7U55_8U66);
        scl.addSystemProperty(SYS_PROP_LDAP_DISABLE_ENDPOINT_IDENTIFICATION, ENDPOINT_VERIFICATION_DISABLED);
    }

    /**
     * Maps only the exact strings "1.8" and "11". Any other value, for example "17", is logged as
     * a warning with an IllegalArgumentException that carries the version, and gives -1.
     */
    private static int getJavaMajorVersion() {
        String version = System.getProperty(PROPERTY_JAVA_SPECIFICATION_VERSION);
        if (version.equals(JAVA_VERSION_1_8)) {
            return JAVA_MAJOR_VERSION_8;
        }
        if (version.equals(JAVA_VERSION_11)) {
            return JAVA_MAJOR_VERSION_11;
        }
        LogUtil.warning(LOG, new IllegalArgumentException(version), UNRECOGNIZED_JAVA_VERSION);
        return -1;
    }

}
