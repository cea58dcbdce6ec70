/*
 * Checks where MdmServerConfig keeps mdm.properties: in the account's conf directory for the
 * account settings and in the container's conf directory for the container settings.
 */
package com.elsatia.container.config;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MdmServerConfigSettingsTest {
    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    @Test
    public void testPropertiesFilesOfContainerAndAccount() throws Exception {
        ContainerConfig config = ContainerConfig.createTest(null, new Properties(), _tmp.getRoot());
        // The account config obtained with a null id is the one whose conf directory is checked.
        AccountConfig account = config.getAccountConfig(null);
        assertEquals(new File(account.getConfDirectory(), "mdm.properties"),
                MdmServerConfig.getAccountConfigProperties(account).getFile());
        assertEquals(new File(config.getConfDirectory(), "mdm.properties"),
                MdmServerConfig.getContainerConfigProperties(config).getFile());
    }
}
