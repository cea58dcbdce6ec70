/*
 * Tests saving, loading and deleting the KMS and custom KMS property files in a conf directory,
 * and how a container config picks them up. The config reports useKMS only after it has loaded the
 * saved file. A multi-tenant container ignores a saved file.
 */
package com.elsatia.container.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elsatia.util.PropertyUtil;

import java.io.File;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VaultUtilKmsPropertiesTest {
    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    /**
     * Builds a one-entry set of properties, so each file can be identified by its url value.
     */
    private static Properties kms(String url) {
        Properties props = new Properties();
        props.setProperty("url", url);
        return props;
    }

    @Test
    public void testSavedKmsPropertiesReachTheConfig() throws Exception {
        File base = _tmp.newFolder();
        File conf = new File(base, "conf");
        ContainerConfig config = ContainerConfig.createTest(null, new Properties(), base);
        // With no file saved yet, the config does not use KMS and loading returns null.
        assertFalse(config.useKMS());
        assertNull(VaultUtil.loadKmsProperties(conf));

        VaultUtil.saveKMSProperties(conf, kms("https://kms"));
        VaultUtil.saveKMSCustomProperties(conf, kms("https://custom"));
        // The config sees the saved files only after these explicit load calls.
        config.loadKmsProperties();
        config.loadKMSCustomProperties();
        assertTrue(config.useKMS());
        assertEquals("https://kms", PropertyUtil.load(config.getKmsPropertiesAsInputStream()).getProperty("url"));
        assertEquals("https://custom",
                PropertyUtil.load(config.getCustomVaultPropertiesAsInputStream()).getProperty("url"));
        assertEquals("https://kms", VaultUtil.loadKmsProperties(conf).getProperty("url"));

        assertTrue(VaultUtil.kmsCustomPropertiesExist(conf));
        assertTrue(VaultUtil.deleteKMSCustomProperties(conf));
        assertFalse(VaultUtil.kmsCustomPropertiesExist(conf));
        // Deleting custom properties that are already gone still returns true.
        assertTrue(VaultUtil.deleteKMSCustomProperties(conf));
    }

    @Test
    public void testMultiTenantContainerLoadsNoKmsProperties() throws Exception {
        File base = _tmp.newFolder();
        VaultUtil.saveKMSProperties(new File(base, "conf"), kms("https://kms"));
        Properties props = new Properties();
        props.setProperty(ContainerConfig.KEY_CONTAINER_MULTI_TENANT, "true");
        // The KMS file is saved before the config is built, yet the multi-tenant setting keeps
        // useKMS false.
        assertFalse(ContainerConfig.createTest(null, props, base).useKMS());
    }
}
