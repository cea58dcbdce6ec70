/*
 * Checks that OFTPServerConfig.toProperties writes each field of an OFTP server update to its
 * property key, storing the file cipher as a number.
 */
package com.elsatia.container.config;

import static com.elsatia.container.config.HTTPServerConfigSettingsTest.bean;
import static com.elsatia.container.config.HTTPServerConfigSettingsTest.vals;
import static com.elsatia.container.config.OFTPServerConfig.*;
import static org.junit.Assert.assertEquals;

import com.elsatia.model.message.update.OFTPServerConfigurationUpdate;

import java.util.Properties;

import org.junit.Test;

public class OFTPServerConfigSettingsTest {
    /**
     * Wraps the fragment in the update's root element, converts it and returns the six values
     * joined by bars in the order of the keys given to vals.
     */
    private static String write(String xml) throws Exception {
        Properties props = OFTPServerConfig.toProperties(bean(OFTPServerConfigurationUpdate.class,
                "<oftpServerConfigurationUpdate>" + xml + "</oftpServerConfigurationUpdate>"), new Properties());
        return vals(props, KEY_PORT, KEY_CIPHER, KEY_USE_TLS, KEY_SSL_CERTIFICATE, KEY_USE_SSIDAUTH, KEY_USE_CLIENT_SSL);
    }

    @Test
    public void testUpdateWrittenWithCipherOrdinal() throws Exception {
        // The cipher given as AES_RSA_SHA1 is stored as "2" rather than by name; the flags and
        // certificate are copied as text.
        assertEquals("6619|2|true|c1|false|true", write("<port>6619</port><sfidciph>AES_RSA_SHA1</sfidciph><useTls>true</useTls>"
                + "<sslCertificate>c1</sslCertificate><useSsidauth>false</useSsidauth><useClientSsl>true</useClientSsl>"));
        // an update without a file cipher means none (0)
        assertEquals("3305|0||||", write("<port>3305</port>"));
    }
}
