package com.elsatia.container.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.elsatia.platform.PlatformStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VaultUtilKmsDownloadTest {
    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();
    private File _folder;
    private PlatformStandIn _platform;
    private ContainerConfig _config;

    @Before
    public void startPlatform() throws Exception {
        _folder = _tmp.newFolder("platform");
        _platform = new PlatformStandIn(0, _folder);
        _config = SignedTestConfig.create(_tmp.newFolder("atom"), _platform.getUrl());
    }

    @After
    public void stopPlatform() {
        _platform.close();
    }

    private void serveKmsProperties(String accountId, String text) throws Exception {
        File file = new File(_folder, "container/" + _config.getContainerIdentifier() + "/account/" + accountId
                + "/kms-properties");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void testDownloadsStoreKmsProperties() throws Exception {
        serveKmsProperties("acct-1", "com.elsatia.vault.masterKey=first\n");
        File confDir = _tmp.newFolder("conf");
        VaultUtil.downloadKmsProperties(_config, "acct-1", confDir);
        assertEquals("first", VaultUtil.loadKmsProperties(confDir).getProperty("com.elsatia.vault.masterKey"));

        // The attachment download takes the account from its AccountConfig and stores the file in
        // that account's conf directory.
        AccountConfig account = _config.getAccountConfig(_config.getContainerAccountId());
        serveKmsProperties(account.getAccountId(), "com.elsatia.vault.masterKey=second\n");
        VaultUtil.downloadAttachmentKmsProperties(account);
        assertEquals("second", VaultUtil.loadKmsProperties(account.getConfDirectory())
                .getProperty("com.elsatia.vault.masterKey"));
    }

    @Test
    public void testFailedDownloadThrowsAndKeepsFile() throws Exception {
        File confDir = _tmp.newFolder("conf");
        File kms = new File(confDir, VaultUtil.KMS_PROPERTIES_FILENAME);
        byte[] old = "com.elsatia.vault.masterKey=old\n".getBytes(StandardCharsets.UTF_8);
        Files.write(kms.toPath(), old);
        try {
            // Nothing is served for acct-1 in this test, so the download fails.
            VaultUtil.downloadKmsProperties(_config, "acct-1", confDir);
            fail();
        } catch (VaultUtil.KMSException expected) {
            // A failed download must leave the existing file byte for byte as it was.
            assertArrayEquals(old, Files.readAllBytes(kms.toPath()));
        }
    }
}
