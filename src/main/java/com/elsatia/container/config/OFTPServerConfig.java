/*
 * Defines the OFTP server property keys and copies an OFTP configuration update into a Properties
 * object. Every setting in the update is written as a string, with empty strings used as the
 * fallback for missing values. The cipher setting is stored as the enum's ordinal number.
 */
package com.elsatia.container.config;

import com.elsatia.model.message.update.OFTPServerConfigurationUpdate;
import com.elsatia.util.StringUtil;

import java.util.Properties;

/**
 * Provides constants and settings for OFTP server.
 */
public class OFTPServerConfig {
    
    public static final String KEY_PORT = "com.elsatia.container.oftpServer.port";
    public static final String KEY_CIPHER = "com.elsatia.container.oftpServer.sfidciph";
    public static final String KEY_USE_TLS = "com.elsatia.container.oftpServer.usetls";
    public static final String KEY_SSL_CERTIFICATE = "com.elsatia.container.oftpServer.sslCertificate";
    public static final String KEY_USE_SSIDAUTH = "com.elsatia.container.oftpServer.useSsidauth";
    public static final String KEY_USE_CLIENT_SSL = "com.elsatia.container.oftpServer.useClientSSL";

    private OFTPServerConfig() {
    }

    /**
     * Returns the caller's props with the six keys written. A null update returns props unchanged.
     */
    public static Properties toProperties(OFTPServerConfigurationUpdate update, Properties props) {
        if (update == null) {
            return props;
        }
        props.setProperty(KEY_PORT, toValue(update.getPort()));
        // The cipher is stored by its ordinal position, not its name, so reordering the cipher
        // enum's constants would change what stored numbers mean.
        props.setProperty(KEY_CIPHER, String.valueOf(update.getSfidciph().ordinal()));
        props.setProperty(KEY_USE_TLS, toValue(update.isUseTls()));
        props.setProperty(KEY_SSL_CERTIFICATE, toValue(update.getSslCertificate()));
        props.setProperty(KEY_USE_SSIDAUTH, toValue(update.isUseSsidauth()));
        props.setProperty(KEY_USE_CLIENT_SSL, toValue(update.isUseClientSsl()));
        return props;
    }
    
    /**
     * Uses StringUtil.toString with an empty-string fallback, so other classes in this package can
     * share the same conversion.
     */
    static String toValue(Object obj) {
        return StringUtil.toString(obj, "");
    }    
}
