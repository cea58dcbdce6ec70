/*
 * Tests the security compatibility level 2019.01, applied once for the class. The checks cover the
 * system and security properties it sets, the properties SecurityCompatibility reports back, and
 * the level shown on the container's Config MBean. A second test checks that the Debug and
 * SslDebug attributes of that MBean have their own descriptions.
 */
package com.elsatia.container.config.jvmcompatibility;

import static org.junit.Assert.assertEquals;

import com.elsatia.container.config.ContainerConfig;
import com.elsatia.container.config.management.ManagementUtil;

import java.security.Security;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.management.MBeanAttributeInfo;
import javax.management.ObjectName;

import org.junit.BeforeClass;
import org.junit.Test;

public class SecurityCompatibilityTest {
    /**
     * A security property given as a system property, which the chosen level is expected to carry
     * into its security properties.
     */
    private static final String KEY_LIMITS = "AES/GCM/NoPadding KeyUpdate 2^30";
    private static ObjectName _config;

    /**
     * Applies level 2019.01 the way the launcher does, once per JVM. The levels are defined for Java 8 and 11, so
     * the JVM presents itself as 1.8 while the class loads; the container keeps its real version.
     */
    @BeforeClass
    public static void applyLevel() throws Exception {
        ContainerConfig config = ContainerConfig.createTest();
        System.setProperty("com.elsatia.container.securityCompatibility", "2019.01");
        System.setProperty("jdk.tls.keyLimits", KEY_LIMITS);
        String version = System.getProperty("java.specification.version");
        System.setProperty("java.specification.version", "1.8");
        try {
            SecurityCompatibility.init();
        } finally {
            // Restored in finally so later code sees the real version even if init throws.
            System.setProperty("java.specification.version", version);
        }
        // Registering the config under the "Config" service name is what makes its attributes
        // readable over JMX in both tests.
        String name = config.getManagementServiceName("Config");
        ManagementUtil.registerContainerService(name, config);
        _config = new ObjectName(name);
    }

    @Test
    public void testLevelAppliedAndReadBack() throws Exception {
        assertEquals("2019.01", SecurityCompatibility.getCompatibility());
        assertEquals("true", System.getProperty("jdk.security.allowNonCaAnchor"));
        // The level sets jdk.disabled.namedCurves to an empty value.
        assertEquals("", Security.getProperty("jdk.disabled.namedCurves"));
        Properties sys = SecurityCompatibility.getSystemProperties();
        assertEquals("true", sys.getProperty("jdk.security.allowNonCaAnchor"));
        // The reported system properties match the live ones; the level's named group list starts
        // with secp256r1.
        assertEquals(System.getProperty("jdk.tls.namedGroups"), sys.getProperty("jdk.tls.namedGroups"));
        assertEquals("secp256r1", sys.getProperty("jdk.tls.namedGroups").split(",")[0]);
        Properties sec = SecurityCompatibility.getSecurityProperties();
        assertEquals("", sec.getProperty("jdk.security.caDistrustPolicies"));
        // an explicitly chosen level also takes the security properties given as system properties
        assertEquals(KEY_LIMITS, sec.getProperty("jdk.tls.keyLimits"));
        assertEquals("2019.01", ManagementUtil.getMBeanServer().getAttribute(_config, "SecurityCompatibility"));
    }

    @Test
    public void testSslDebugAttributeHasItsOwnDescription() throws Exception {
        MBeanAttributeInfo[] infos = ManagementUtil.getMBeanServer().getMBeanInfo(_config).getAttributes();
        Map<String, String> descriptions = new HashMap<>();
        for (MBeanAttributeInfo info : infos) {
            descriptions.put(info.getName(), info.getDescription());
        }
        assertEquals("Whether or not debugging is enabled for this container", descriptions.get("Debug"));
        assertEquals("Whether or not SSL debugging is enabled for this container", descriptions.get("SslDebug"));
    }
}
