/*
 * Checks MLLPServerConfig.toProperties for both forms an update can take, a single port with an
 * SSL flag or a connector list under portConfiguration, and reads the list form back through a
 * test ContainerConfig.
 */
package com.elsatia.container.config;

import static com.elsatia.container.config.HTTPServerConfigSettingsTest.bean;
import static com.elsatia.container.config.HTTPServerConfigSettingsTest.vals;
import static com.elsatia.container.config.MLLPServerConfig.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.elsatia.model.message.update.MLLPServerConfigurationUpdate;

import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MLLPServerConfigSettingsTest {
    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    @Test
    public void testSinglePortOrConnectorList() throws Exception {
        Properties props = MLLPServerConfig.toProperties(bean(MLLPServerConfigurationUpdate.class,
                "<mllpServerConfigurationUpdate><port>2575</port><useSsl>true</useSsl></mllpServerConfigurationUpdate>"),
                new Properties());
        // In the single-port form, port and the useSsl flag fill the port and TLS keys, while
        // client SSL and the certificate are written empty.
        assertEquals("2575|true||", vals(props, KEY_PORT, KEY_USE_TLS, KEY_USE_CLIENT_SSL, KEY_SSL_CERTIFICATE));
        props = MLLPServerConfig.toProperties(bean(MLLPServerConfigurationUpdate.class,
                "<mllpServerConfigurationUpdate><sslCertificate>c1</sslCertificate><portConfiguration>"
                + "<connector><port>2576</port><useSsl>true</useSsl><useClientSsl>false</useClientSsl></connector>"
                + "<connector><port>2577</port></connector></portConfiguration></mllpServerConfigurationUpdate>"),
                new Properties());
        // When the update carries a connector list, the single port key is left unset.
        assertNull(props.getProperty(KEY_PORT));
        ContainerConfig config = ContainerConfig.createTest(null, props, _tmp.getRoot());
        assertEquals("c1", config.getContainerProperty(KEY_SSL_CERTIFICATE));
        StringBuilder conns = new StringBuilder();
        // getListContainerProperties yields one Properties per connector, holding the keys named
        // in KEY_CONNECTOR_KEYS.
        for (Properties conn : config.getListContainerProperties(KEY_CONNECTOR_PREFIX, KEY_CONNECTOR_KEYS)) {
            for (String key : KEY_CONNECTOR_KEYS) {
                conns.append(conn.getProperty(key)).append(',');
            }
        }
        // Each connector adds one comma-terminated value per key, so the second connector, which
        // gives only a port, leaves empty fields after 2577.
        assertEquals("2576,true,false,2577,,,", conns.toString());
    }
}
