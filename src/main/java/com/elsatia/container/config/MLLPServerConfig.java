/*
 * Converts an MLLP server configuration update into flat container properties and defines the keys
 * involved. When the update carries no port configuration, it is stored as a single port with
 * flags. Otherwise each connector detail becomes its own Properties object under the connector
 * prefix, keyed by short sub-keys that are derived from the full keys.
 */
package com.elsatia.container.config;

import com.elsatia.model.message.update.MLLPServerConfigurationUpdate;
import com.elsatia.model.message.update.MLLPServerDetail;
import com.elsatia.util.PropertyUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

/**
 * Provides constants and settings for MLLP server.
 */
public class MLLPServerConfig {

    public static final String KEY_PORT = "com.elsatia.container.mllpServer.port";
    public static final String KEY_USE_TLS = "com.elsatia.container.mllpServer.usessl";
    public static final String KEY_USE_CLIENT_SSL = "com.elsatia.container.mllpServer.useclientSsl";
    public static final String KEY_SSL_CERTIFICATE = "com.elsatia.container.mllpServer.sslCertificate";
    public static final String KEY_CONNECTOR_PREFIX = "com.elsatia.container.mllpServer.connector";
    /**
     * Each connector key is the matching full key with the shared
     * "com.elsatia.container.mllpServer." prefix removed. For example, KEY_PORT becomes "port" and
     * KEY_USE_TLS becomes "usessl", so connector entries use short names under
     * KEY_CONNECTOR_PREFIX.
     */
    public static final String KEY_CONNECTOR_PORT = asSubKey(KEY_PORT);
    public static final String KEY_CONNECTOR_SSL_ENABLED = asSubKey(KEY_USE_TLS);
    public static final String KEY_CONNECTOR_CLIENT_SSL_ENABLED = asSubKey(KEY_USE_CLIENT_SSL);
    /**
     * Groups the three per-connector sub-keys for callers that need to handle every connector
     * entry.
     */
    public static final String[] KEY_CONNECTOR_KEYS = new String[]{KEY_CONNECTOR_PORT, KEY_CONNECTOR_SSL_ENABLED, KEY_CONNECTOR_CLIENT_SSL_ENABLED};

    private MLLPServerConfig() {
    }

    /**
     * Writes into the caller's props and returns that same object. A null update leaves props
     * untouched.
     */
    public static Properties toProperties(MLLPServerConfigurationUpdate update, Properties props) {
        if (update == null) {
            return props;
        }
        // The certificate is written in both branches. A null certificate is stored as an empty
        // string, not left unset.
        props.setProperty(KEY_SSL_CERTIFICATE, toValue(update.getSslCertificate()));
        if (update.getPortConfiguration() == null) {
            props.setProperty(KEY_PORT, toValue(update.getPort()));
            props.setProperty(KEY_USE_TLS, toValue(update.isUseSsl()));
            props.setProperty(KEY_USE_CLIENT_SSL, toValue(update.isUseClientSsl()));
        } else {
            // In connector mode the single-port keys are not written, so any earlier values for
            // them stay in props as they were.
            PropertyUtil.setListProperties(props, KEY_CONNECTOR_PREFIX, portsToProperties(update.getPortConfiguration().getConnectors()));
        }
        return props;
    }

    private static List<Properties> portsToProperties(Collection<MLLPServerDetail> details) {
        List<Properties> propList = new ArrayList<>();
        for (MLLPServerDetail detail : details) {
            propList.add(toProperties(detail));
        }
        return propList;
    }

    private static Properties toProperties(MLLPServerDetail detail) {
        Properties props = new Properties();
        props.setProperty(KEY_CONNECTOR_PORT, toValue(detail.getPort()));
        props.setProperty(KEY_CONNECTOR_SSL_ENABLED, toValue(detail.isUseSsl()));
        props.setProperty(KEY_CONNECTOR_CLIENT_SSL_ENABLED, toValue(detail.isUseClientSsl()));
        return props;
    }

    /**
     * Turns null into "" and anything else into its toString form. For example, a port of 8080
     * becomes "8080" and true becomes "true".
     */
    static String toValue(Object obj) {
        return (obj != null) ? obj.toString() : "";
    }

    /**
     * Assumes the key begins with the MLLP prefix. The prefix length is subtracted without
     * checking the key.
     */
    private static String asSubKey(String key) {
        return key.substring("com.elsatia.container.mllpServer.".length());
    }
}
