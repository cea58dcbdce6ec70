package com.elsatia.container.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elsatia.util.management.ServiceRegistry;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ContainerConfigPropertiesTest {
    static final String P = "com.elsatia.container.";
    private static final String Q = ContainerConfig.KEY_CONTAINER_QUOTA_PREFIX;

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    /** Creates the config the way the launcher does, over an installation in base. */
    static Map.Entry<ContainerConfig, ContainerConfig.Controller> create(File base, String hostId, String props,
                                                                         ServiceRegistry.Factory... overrides)
        throws Exception {
        write(base, "conf/container.id", P + "id=cid\n" + P + "account=owner\n");
        write(base, "conf/start.properties", P + "keyStoreLocation=conf/keystore\n");
        if (props != null) {
            write(base, "conf/container.properties", props);
        }
        new File(base, "lib").mkdirs();
        System.setProperty(P + "baseDir", base.getPath());
        System.setProperty(P + "libDir", new File(base, "lib").getPath());
        return ContainerConfig.create(hostId, null, false, overrides);
    }

    static void write(File base, String path, String text) throws Exception {
        File file = new File(base, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
    }

    static Properties load(File base, String path) throws Exception {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(new File(base, path))) {
            props.load(in);
        }
        return props;
    }

    private static Map<String, String> map(String... keyValues) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    @Test
    public void propertiesReadNodeOverridesAndWriteTheBaseFile() throws Exception {
        File base = _tmp.getRoot();
        write(base, "conf/container.node_1.properties", "a=node\n");
        ContainerConfig config = create(base, "node-1", "a=base\nb=1\ni=7\nl=9000000000\nd=1.5\nt=true\ne=HIGH\n"
            + "ls.size=2\nls.0=x\nls.1=y\n" + Q + "maxA=5\nfoo.dbPassword=pw\n").getKey();
        assertEquals("node", config.getContainerProperty("a"));
        assertEquals(7, config.getIntContainerProperty("i", 0));
        assertEquals(3, config.getIntContainerProperty("b.missing", 3));
        assertEquals(9000000000L, config.getLongContainerProperty("l", 0));
        assertEquals(1.5, config.getDoubleContainerProperty("d", 0), 0);
        assertTrue(config.getBooleanContainerProperty("t", false));
        assertEquals(SecurityLevel.HIGH, config.getEnumContainerProperty("e", SecurityLevel.class, SecurityLevel.LOW));
        assertEquals(Arrays.asList("x", "y"), config.getListContainerProperty("ls"));
        List<ContainerConfig> updates = new ArrayList<>();
        config.addListener(new ConfigListener() {
            public void containerConfigUpdated(ContainerConfig containerConfig) {
                updates.add(containerConfig);
            }
            public void accountConfigUpdated(AccountConfig accountConfig) {
            }
        });

        config.setContainerProperties(map("b", "2", Q + "maxA", "9"), "set", Collections.singleton("i"));
        Properties file = load(base, "conf/container.properties");
        assertEquals("2", file.getProperty("b"));
        assertNull(file.getProperty("i"));
        assertEquals("5", file.getProperty(Q + "maxA"));
        assertEquals("2", config.getContainerProperty("b"));
        assertEquals("node", config.getContainerProperty("a"));
        assertEquals(Collections.singleton("a"), load(base, "conf/container.node_1.properties").keySet());
        assertEquals(Collections.singletonList(config), updates);
        assertFalse(config.getContainerProperties(true).containsKey("foo.dbPassword"));
        assertFalse(config.getContainerProperties(false).containsKey(Q + "maxA"));
        assertEquals("pw", config.getContainerProperties(false).get("foo.dbPassword"));

        config.replaceContainerProperties(map("c", "3"), "replace");
        assertEquals(new HashSet<>(Arrays.asList("c", Q + "maxA")), load(base, "conf/container.properties").keySet());
        assertNull(config.getContainerProperty("b"));
        assertEquals(2, updates.size());

        Properties quotas = new Properties();
        quotas.setProperty("maxB", "7");
        config.setDefaultQuotaProperties(quotas, "quotas");
        assertEquals(quotas, config.getDefaultQuotaProperties());
        file = load(base, "conf/container.properties");
        assertEquals("7", file.getProperty(Q + "maxB"));
        assertNull(file.getProperty(Q + "maxA"));
        assertEquals("3", file.getProperty("c"));
    }

    @Test
    public void replaceContainerPropertiesStoresAtomically() throws Exception {
        File base = _tmp.getRoot();
        ContainerConfig config = create(base, null, "a=1\n").getKey();
        File file = new File(base, "conf/container.properties");
        Object fileKey = Files.readAttributes(file.toPath(), BasicFileAttributes.class).fileKey();
        config.setContainerProperty("b", "2", "in place");
        assertEquals(fileKey, Files.readAttributes(file.toPath(), BasicFileAttributes.class).fileKey());
        config.replaceContainerProperties(map("c", "3"), "atomic");
        assertNotEquals(fileKey, Files.readAttributes(file.toPath(), BasicFileAttributes.class).fileKey());
        assertEquals("3", config.getContainerProperty("c"));
    }

    @Test
    public void plaintextProxyPasswordIsMovedToItsEncryptedKey() throws Exception {
        File base = _tmp.getRoot();
        Map.Entry<ContainerConfig, ContainerConfig.Controller> entry = create(base, null, P + "proxyHost=proxy.test\n"
            + P + "proxyPort=3128\n" + P + "proxyUser=u\n" + P + "proxyPassword=s3cret\n");
        assertEquals("true", System.getProperty("proxySet"));
        assertEquals("proxy.test", System.getProperty("https.proxyHost"));
        assertEquals("3128", System.getProperty("http.proxyPort"));
        Properties file = load(base, "conf/container.properties");
        assertEquals("", file.getProperty(P + "proxyPassword"));
        String encrypted = file.getProperty(P + "proxyPassword.encrypted");
        assertFalse(encrypted.isEmpty() || encrypted.contains("s3cret"));
        assertEquals("s3cret", entry.getKey().getProxyConfig().getProxyPassword());
        assertEquals("s3cret", new String(entry.getValue().getProxyAuthentication().getPassword()));
        // a restart reads the encrypted password
        assertEquals("s3cret", create(base, null, null).getKey().getProxyConfig().getProxyPassword());
    }

    @Test
    public void newBuildNumberIsWrittenToTheBuildFile() throws Exception {
        File base = _tmp.getRoot();
        write(base, "bin/build.number", "build.number=42\n");
        ContainerConfig.Controller controller = create(base, null, "").getValue();
        controller.setNewBuildNumber("43", "43.1");
        Properties file = load(base, "bin/build.number");
        assertEquals("43", file.getProperty("build.number"));
        assertEquals("43.1", file.getProperty("effective.build.number"));
        try {
            controller.setNewBuildNumber(" ", "1");
            fail("blank build number accepted");
        } catch (IllegalArgumentException expected) {
        }
        assertEquals("43", create(base, null, null).getKey().getBuildNumber());
    }
}
