/*
 * Builds real container configs over a temporary installation and checks how container properties
 * are read, typed, layered with a per-host file, written back, replaced and reloaded, and also the
 * handling of the proxy password and the build number file. The create helper writes the id, start
 * and optional container properties files, sets the base and lib system properties and calls
 * ContainerConfig.create, returning the config with its controller. Other test classes in the
 * package use create, write and load and the prefix P as well.
 */
package com.elsatia.container.config;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import com.elsatia.util.management.ServiceRegistry;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ContainerConfigPropertiesTest {
    static final String P = "com.elsatia.container.";
    /**
     * The prefix that marks quota entries inside container.properties.
     */
    private static final String Q = ContainerConfig.KEY_CONTAINER_QUOTA_PREFIX;

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    /** Creates the config as the launcher does, over an installation in base. */
    static Map.Entry<ContainerConfig, ContainerConfig.Controller> create(File base, String hostId, String props,
                                                                         ServiceRegistry.Factory... overrides)
        throws Exception {
        // container.id gives the container id and names owner as its account.
        write(base, "conf/container.id", P + "id=cid\n" + P + "account=owner\n");
        write(base, "conf/start.properties", P + "keyStoreLocation=conf/keystore\n");
        // A null props leaves container.properties as it is, so a second create over the same
        // folder acts as a restart.
        if (props != null) {
            write(base, "conf/container.properties", props);
        }
        new File(base, "lib").mkdirs();
        // ContainerConfig.create reads the base and lib directories from these system properties.
        System.setProperty(P + "baseDir", base.getPath());
        System.setProperty(P + "libDir", new File(base, "lib").getPath());
        return ContainerConfig.create(hostId, null, false, overrides);
    }

    static void write(File base, String path, String text) throws Exception {
        File file = new File(base, path);
        file.getParentFile().mkdirs();
        // ISO-8859-1 matches the encoding Properties.load uses, so the written text reads back
        // unchanged.
        Files.write(file.toPath(), text.getBytes("ISO-8859-1"));
    }

    static Properties load(File file) throws Exception {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            // Properties.load on a stream reads ISO-8859-1, matching write.
            props.load(in);
        }
        return props;
    }

    private Properties file(String path) throws Exception {
        return load(new File(_tmp.getRoot(), path));
    }

    @Test
    public void propertiesReadNodeOverridesAndWriteTheBaseFile() throws Exception {
        // For host id node-1 the config also reads container.node_1.properties, whose a=node wins
        // over the base file's a=base.
        write(_tmp.getRoot(), "conf/container.node_1.properties", "a=node\n");
        ContainerConfig config = create(_tmp.getRoot(), "node-1", "a=base\nb=1\ni=7\nl=9000000000\nd=1.5\nt=true\n"
            + "e=HIGH\nls.size=2\nls.0=x\nls.1=y\n" + Q + "maxA=5\nfoo.dbPassword=pw\n").getKey();
        // Each typed getter parses its value; l is larger than an int and needs the long getter,
        // and ls is read as a list from ls.size and its numbered entries.
        assertEquals(asList("node", 7, 9000000000L, 1.5, true, SecurityLevel.HIGH, asList("x", "y")), asList(
            config.getContainerProperty("a"), config.getIntContainerProperty("i", 0),
            config.getLongContainerProperty("l", 0), config.getDoubleContainerProperty("d", 0),
            config.getBooleanContainerProperty("t", false),
            config.getEnumContainerProperty("e", SecurityLevel.class, SecurityLevel.LOW),
            config.getListContainerProperty("ls")));
        List<ContainerConfig> updates = new ArrayList<>();
        config.addListener(new ConfigListener() {
            public void containerConfigUpdated(ContainerConfig containerConfig) {
                updates.add(containerConfig);
            }
            public void accountConfigUpdated(AccountConfig accountConfig) {
            }
        });

        Map<String, String> set = new HashMap<>();
        set.put("b", "2");
        set.put(Q + "maxA", "9");
        // Sets b and the quota entry and removes i; the quota entry is expected to stay 5 in the
        // base file, so this call leaves quota entries unchanged.
        config.setContainerProperties(set, "set", Collections.singleton("i"));
        Properties base = file("conf/container.properties");
        assertEquals(asList("2", null, "5"), asList(base.get("b"), base.get("i"), base.get(Q + "maxA")));
        assertEquals(asList("2", "node"), asList(config.getContainerProperty("b"), config.getContainerProperty("a")));
        // The per-host file keeps only a; the set and the removal go to the base file.
        assertEquals(Collections.singleton("a"), file("conf/container.node_1.properties").keySet());
        // One call notifies the listener once, however many keys it changes.
        assertEquals(Collections.singletonList(config), updates);
        // With false the password entry is returned, with true it is left out, and quota entries
        // are never among the container properties.
        assertEquals("pw", config.getContainerProperties(false).get("foo.dbPassword"));
        assertFalse(config.getContainerProperties(true).containsKey("foo.dbPassword"));
        assertFalse(config.getContainerProperties(false).containsKey(Q + "maxA"));

        config.replaceContainerProperties(Collections.singletonMap("c", "3"), "replace");
        // Replacing swaps all ordinary entries for c but keeps the quota entries in the file.
        assertEquals(new HashSet<>(asList("c", Q + "maxA")), file("conf/container.properties").keySet());
        assertNull(config.getContainerProperty("b"));
        assertEquals(2, updates.size());

        Properties quotas = new Properties();
        quotas.setProperty("maxB", "7");
        // The default quotas are written under the quota prefix and replace the old ones: maxB
        // becomes 7, maxA is removed and c stays.
        config.setDefaultQuotaProperties(quotas, "quotas");
        assertEquals(quotas, config.getDefaultQuotaProperties());
        base = file("conf/container.properties");
        assertEquals(asList("7", null, "3"), asList(base.get(Q + "maxB"), base.get(Q + "maxA"), base.get("c")));
    }

    @Test
    public void replaceContainerPropertiesStoresAtomically() throws Exception {
        ContainerConfig config = create(_tmp.getRoot(), null, "a=1\n").getKey();
        java.nio.file.Path path = new File(_tmp.getRoot(), "conf/container.properties").toPath();
        // The file key identifies the underlying file, so it shows whether a write kept the file
        // or put a new one in its place.
        Object before = Files.readAttributes(path, BasicFileAttributes.class).fileKey();
        config.setContainerProperty("b", "2", "in place");
        // Setting a property rewrites the same file, so the key is unchanged.
        assertEquals(before, Files.readAttributes(path, BasicFileAttributes.class).fileKey());
        config.replaceContainerProperties(Collections.singletonMap("c", "3"), "atomic");
        // Replacing gives the path a new file, so the key differs.
        assertNotEquals(before, Files.readAttributes(path, BasicFileAttributes.class).fileKey());
        assertEquals("3", config.getContainerProperty("c"));
    }

    @Test
    public void plaintextProxyPasswordIsMovedToItsEncryptedKey() throws Exception {
        Map.Entry<ContainerConfig, ContainerConfig.Controller> entry = create(_tmp.getRoot(), null,
            P + "proxyHost=proxy.test\n" + P + "proxyPort=3128\n" + P + "proxyUser=u\n" + P + "proxyPassword=s3cret\n");
        // The proxy settings are also published as the JVM proxy system properties.
        assertEquals(asList("true", "proxy.test", "3128"), asList(System.getProperty("proxySet"),
            System.getProperty("https.proxyHost"), System.getProperty("http.proxyPort")));
        Properties base = file("conf/container.properties");
        String encrypted = base.getProperty(P + "proxyPassword.encrypted");
        // The plain entry is blanked and an encrypted entry that does not contain the password is
        // stored beside it.
        assertEquals("", base.getProperty(P + "proxyPassword"));
        assertFalse(encrypted.isEmpty() || encrypted.contains("s3cret"));
        // Both the proxy config and the controller's proxy authentication return the decrypted
        // password.
        assertEquals("s3cret", entry.getKey().getProxyConfig().getProxyPassword());
        assertEquals("s3cret", new String(entry.getValue().getProxyAuthentication().getPassword()));
        // a restart decrypts the stored password
        assertEquals("s3cret", create(_tmp.getRoot(), null, null).getKey().getProxyConfig().getProxyPassword());
    }

    @Test
    public void newBuildNumberIsWrittenToTheBuildFile() throws Exception {
        write(_tmp.getRoot(), "bin/build.number", "build.number=42\n");
        ContainerConfig.Controller controller = create(_tmp.getRoot(), null, "").getValue();
        // The new build number and effective build number are written to bin/build.number.
        controller.setNewBuildNumber("43", "43.1");
        Properties build = file("bin/build.number");
        assertEquals(asList("43", "43.1"), asList(build.get("build.number"), build.get("effective.build.number")));
        // A blank build number is rejected.
        assertThrows(IllegalArgumentException.class, () -> controller.setNewBuildNumber(" ", "1"));
        // A restart reads the written build number back.
        assertEquals("43", create(_tmp.getRoot(), null, null).getKey().getBuildNumber());
    }
}
