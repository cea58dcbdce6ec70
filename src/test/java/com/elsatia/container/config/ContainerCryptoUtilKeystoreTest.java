/*
 * Builds a throwaway installation on disk, points the container's base and lib system properties
 * at it, and creates a container config from it to test keystore crypto contexts. install writes
 * the id and property files, copies the example keystore and, on request, a start.properties
 * naming the keystore with its encrypted password. create then builds a config from those JVM-wide
 * properties, so each test installs into its own fresh folder first. The tests cover signing and
 * encryption on the container context, failure without start.properties, an imported per-account
 * keystore in a multi-tenant container, and secure-access refusal of decrypt from a script.
 */
package com.elsatia.container.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elsatia.container.config.ContainerCryptoUtil.CryptoContext;
import com.elsatia.container.config.security.SecureAccessException;
import com.elsatia.execution.ExecutionManager;
import com.elsatia.execution.ExecutionTask;
import com.elsatia.function.scripting.Scripting;
import com.elsatia.util.crypto.CryptoUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Keystore crypto contexts of installations made here, loaded the way the container loads them. */
public class ContainerCryptoUtilKeystoreTest {
    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    /**
     * Makes an installation of container c1 owned by account a1, with the example keystore and, if startProperties, a
     * start.properties naming it with its encrypted password, and makes it the one a config is created for.
     */
    public static void install(File base, String containerProperties, boolean startProperties) throws Exception {
        File conf = new File(base, "conf");
        Files.createDirectories(new File(base, "lib").toPath());
        Files.createDirectories(conf.toPath());
        // Container c1 owned by account a1; the account directory below gives a1 its conf folder.
        Files.write(new File(conf, "container.id").toPath(),
                "com.elsatia.container.id=c1\ncom.elsatia.container.account=a1\n".getBytes());
        Files.write(new File(conf, "container.properties").toPath(), containerProperties.getBytes());
        Files.createDirectories(new File(base, "accounts/a1/conf").toPath());
        File keystore = new File(conf, "keystore");
        // The example keystore is read relative to the working directory, so the tests need to run
        // from the project root.
        Files.copy(Paths.get("example/conf/keystore"), keystore.toPath());
        if (startProperties) {
            Properties start = new Properties();
            start.setProperty("com.elsatia.container.keyStoreLocation", keystore.getAbsolutePath());
            start.setProperty("com.elsatia.container.keyStorePassword",
                    CryptoUtil.encrypt("com.elsatia.container.id=c1", "changeit"));
            try (OutputStream out = Files.newOutputStream(new File(conf, "start.properties").toPath())) {
                start.store(out, null);
            }
        }
        // These properties make this installation the one the next config is created for; they are
        // JVM-wide, so a later install replaces them.
        System.setProperty(ContainerConfig.SYS_BASE_DIR, base.getAbsolutePath());
        System.setProperty(ContainerConfig.SYS_ELSATIA_LIB_DIR, new File(base, "lib").getAbsolutePath());
    }

    private static ContainerConfig create(File base, String containerProperties, boolean startProperties)
            throws Exception {
        install(base, containerProperties, startProperties);
        return ContainerConfig.create(null, null, false).getKey();
    }

    @Test
    public void testContainerKeystoreContextSignsAndEncrypts() throws Exception {
        CryptoContext context = create(_tmp.newFolder(), "", true).getCryptoContext();
        String signature = context.sign("GET /status");
        assertTrue(context.verify(signature, "GET /status"));
        // Verification is bound to the message: the same signature fails for different text.
        assertFalse(context.verify(signature, "GET /other"));
        String encrypted = context.encrypt("secret text");
        assertNotEquals("secret text", encrypted);
        assertEquals("secret text", context.decrypt(encrypted));
    }

    @Test
    public void testWithoutStartPropertiesKeyOperationsFail() throws Exception {
        // Without start.properties the context has no usable key and signing throws
        // IllegalStateException; fail() raises an AssertionError, which this catch does not
        // swallow.
        CryptoContext context = create(_tmp.newFolder(), "", false).getCryptoContext();
        try {
            context.sign("x");
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void testImportedAccountKeystoreGivesMultiTenantAccountItsContext() throws Exception {
        File base = _tmp.newFolder();
        ContainerConfig config = create(base, "com.elsatia.container.multiTenant=true\n", true);
        File accountDir = new File(base, "accounts/a1");
        File accountKeystore = new File(base, "account.p12");
        // Generates a fresh RSA key pair in a PKCS12 store with the JDK's keytool; its output is
        // merged and discarded, and an exit code of 0 is required.
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-storetype", "PKCS12", "-alias", "key", "-keyalg", "RSA", "-keysize", "1024",
                "-dname", "CN=a1", "-keystore", accountKeystore.getPath(), "-storepass", "account-pw")
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertEquals(0, keytool.waitFor());
        Properties start = new Properties();
        // saveAccountKeystore writes the keystore into the account's conf directory and fills
        // start with the matching settings, which the test then writes to the account's
        // start.properties itself.
        ContainerCryptoUtil.saveAccountKeystore(config, new FileInputStream(accountKeystore), "account-pw",
                accountDir, start);
        assertTrue(new File(accountDir, "conf/keystore").isFile());
        try (OutputStream out = Files.newOutputStream(new File(accountDir, "conf/start.properties").toPath())) {
            start.store(out, null);
        }

        CryptoContext context = config.getAccountConfig("a1").getCryptoContext();
        assertTrue(context.verify(context.sign("hello"), "hello"));
        // The account's signature differs from the container's, showing that it signs with its own
        // imported key.
        assertNotEquals(config.getCryptoContext().sign("hello"), context.sign("hello"));
        assertEquals("hello", context.decrypt(context.encrypt("hello")));
    }

    @Test
    public void testDecryptFromScriptRefusedUnlessSecureAccessDisabled() throws Exception {
        ContainerConfig config = create(_tmp.newFolder(), "", true);
        CryptoContext context = config.getCryptoContext();
        String encrypted = context.encrypt("secret");
        // Runs under account a1's execution task; inside Scripting.run, decrypt is refused with
        // SecureAccessException while secure access is on.
        ExecutionTask task = new ExecutionTask(config.getAccountConfig("a1"), ".");
        try {
            ExecutionManager.execute(task, () -> Scripting.run(() -> context.decrypt(encrypted)));
            fail();
        } catch (SecureAccessException expected) {
        }
        // Changing the container property at runtime turns the check off for the same context,
        // with no new config.
        config.setContainerProperty("com.elsatia.container.secureAccess.enabled", "false", null);
        assertEquals("secret", ExecutionManager.execute(task, () -> Scripting.run(() -> context.decrypt(encrypted))));
    }
}
