/*
 * Writes a proxy client update and a proxy bridge update into one Properties object and reads the
 * proxy URL and the enabled and debug flags back through test ContainerConfigs.
 */
package com.elsatia.container.config;

import static com.elsatia.container.config.HTTPServerConfigSettingsTest.bean;
import static com.elsatia.container.config.ProxyServerConfig.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elsatia.model.message.update.ProxyBridgeConfigurationUpdate;
import com.elsatia.model.message.update.ProxyClientConfigurationUpdate;

import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProxyServerConfigSettingsTest {
    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    @Test
    public void testClientAndBridgeSettingsReadBack() throws Exception {
        Properties props = ProxyServerConfig.toProperties(bean(ProxyClientConfigurationUpdate.class,
                "<proxyClientConfigurationUpdate><proxyUrl> http://bridge:9090 </proxyUrl><enabled>true</enabled>"
                + "</proxyClientConfigurationUpdate>"), new Properties());
        // The second toProperties adds to the same props, the overload chosen by the bridge
        // update's type.
        toProperties(bean(ProxyBridgeConfigurationUpdate.class,
                "<proxyBridgeConfigurationUpdate><enabled>false</enabled></proxyBridgeConfigurationUpdate>"), props);
        // The bridge enabled flag is written as the text "false".
        assertEquals("false", props.getProperty(KEY_BRIDGE_ENABLED));
        ContainerConfig config = ContainerConfig.createTest(null, props, _tmp.newFolder());
        // The spaces around the proxy URL in the update are gone when it is read back.
        assertEquals("http://bridge:9090", getProxyUrl(config));
        assertTrue(config.getBooleanContainerProperty(KEY_ENABLED, false));
        // With no bridge debug key set, debug reads as false.
        assertFalse(isBridgeDebug(config));
        props.setProperty(KEY_BRIDGE_DEBUG, "true");
        props.setProperty(KEY_PROXY_URL, " ");
        // A new config is built from the changed props for the new debug and URL values.
        config = ContainerConfig.createTest(null, props, _tmp.newFolder());
        assertTrue(isBridgeDebug(config));
        // A proxy URL of only a space reads back as null.
        assertNull(getProxyUrl(config));
    }
}
