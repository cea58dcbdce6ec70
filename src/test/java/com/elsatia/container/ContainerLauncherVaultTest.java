/*
 * Starts real launchers over installations built in a temporary folder and checks which vault
 * client makes and unwraps the data keys of the container and of its accounts. In the
 * single-tenant test the KMS property files sit in the container's conf directory, and whether the
 * custom file is present decides which master key wraps a newly generated key. In the multi-tenant
 * test the account's own conf directory holds its keystore, start properties and KMS files. Each
 * test stops its launcher in finally so that a failed assertion does not leave it running.
 */
package com.elsatia.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elsatia.container.config.AccountConfig;
import com.elsatia.container.config.ContainerCryptoUtil;
import com.elsatia.container.config.ContainerCryptoUtilKeystoreTest;
import com.elsatia.container.config.VaultUtil;
import com.elsatia.vault.VaultClient;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.Properties;
import java.util.SortedMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The launcher hands vault clients made from the KMS properties to the container or to its accounts. */
public class ContainerLauncherVaultTest {
    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    /**
     * The properties have the master key as their only entry, so clients made from kms("main") and
     * kms("custom") differ only in that key.
     */
    private static Properties kms(String masterKey) {
        Properties props = new Properties();
        props.setProperty(VaultClient.KEY_MASTER_KEY, masterKey);
        return props;
    }

    @Test
    public void testSingleTenantContainerDataKeysDecryptOverrides() throws Exception {
        File base = _tmp.newFolder();
        File conf = new File(base, "conf");
        ContainerCryptoUtilKeystoreTest.install(base, "", true);
        VaultUtil.saveKMSProperties(conf, kms("main"));
        VaultUtil.saveKMSCustomProperties(conf, kms("custom"));
        ContainerLauncher launcher = ContainerLauncher.start(null);
        try {
            AccountConfig account = launcher.getConfig().getAccountConfig("a1");
            // No data key exists for the account until generateDataKey is called.
            assertNull(account.getDataKeysMap());
            // With the custom file deleted, the next key has to come from the main client.
            assertTrue(VaultUtil.deleteKMSCustomProperties(conf));
            VaultUtil.generateDataKey(account);
            SortedMap<Long, String> keys = account.getDataKeysMap();
            assertEquals(1, keys.size());
            // Encrypting with a fresh main client works only if the stored key was wrapped under
            // the main master key.
            String encrypted = new VaultClient(kms("main")).encryptDataWithDataKey(keys.get(keys.firstKey()), "<o/>");
            File overrides = new File(base, "overrides");
            // Here the overrides file holds the bare encrypted text, the plain form
            // decryptOverridesFile also accepts.
            Files.write(overrides.toPath(), encrypted.getBytes());
            assertEquals("<o/>", VaultUtil.decryptOverridesFile(account, overrides));

            // with kms_custom.properties the custom client makes the key: only its master key unwraps it
            VaultUtil.saveKMSCustomProperties(conf, kms("custom"));
            Thread.sleep(2);
            VaultUtil.generateDataKey(account);
            keys = account.getDataKeysMap();
            // The account's in-memory map has to match what loadDataKeys returns for it.
            assertEquals(VaultUtil.loadDataKeys(account), keys);
            assertEquals(2, keys.size());
            // Encrypting with a custom client checks that the newest key, the last in the sorted
            // map, was made by the custom client.
            new VaultClient(kms("custom")).encryptDataWithDataKey(keys.get(keys.lastKey()), "x");
            // The wrapped form names the first key's version, so text encrypted under the older
            // main-made key still decrypts after a newer key was added.
            Files.write(overrides.toPath(), ("<vaultEncryption><encryptedString>" + encrypted + "</encryptedString>"
                    + "<keyVersion>" + keys.firstKey() + "</keyVersion></vaultEncryption>").getBytes());
            assertEquals("<o/>", VaultUtil.decryptOverridesFile(account, overrides));
            try {
                VaultUtil.decryptOverridesFile(account, new File(base, "missing"));
                fail();
            } catch (NoSuchFileException e) {
                // the text fallback reports the missing file as the IOException it declares
            }
        } finally {
            // Stopping in finally keeps a failed assertion from leaving the launcher running for
            // the next test.
            launcher.stop("test");
        }
    }

    @Test
    public void testMultiTenantAccountGetsItsVaultClients() throws Exception {
        File base = _tmp.newFolder();
        // The extra property makes the installation multi-tenant, so account a1 gets its
        // configuration from its own directory.
        ContainerCryptoUtilKeystoreTest.install(base, "com.elsatia.container.multiTenant=true\n", true);
        File conf = new File(base, "accounts/a1/conf");
        // The account's conf directory gets copies of the container's keystore and start
        // properties, next to its KMS files.
        Files.copy(new File(base, "conf/keystore").toPath(), new File(conf, "keystore").toPath());
        Files.copy(new File(base, "conf/start.properties").toPath(), new File(conf, "start.properties").toPath());
        VaultUtil.saveKMSProperties(conf, kms("main"));
        VaultUtil.saveKMSCustomProperties(conf, kms("custom"));
        ContainerLauncher launcher = ContainerLauncher.start(null);
        try {
            ContainerCryptoUtil.CryptoContext context = launcher.getConfig().getAccountConfig("a1").getCryptoContext();
            String key = new VaultClient(kms("main")).createDataKey("a1", "c1");
            // A key made by the main client round-trips through the context, so the context
            // unwraps keys with the main master key.
            assertEquals("y", context.decryptWithDataKey(key, context.encryptWithDataKey(key, "y")));
            // A key generated by the context is usable by a custom client, so the context makes
            // new keys with the custom master key.
            new VaultClient(kms("custom")).encryptDataWithDataKey(context.generateDataKey(), "x");
        } finally {
            launcher.stop("test");
        }
    }
}
