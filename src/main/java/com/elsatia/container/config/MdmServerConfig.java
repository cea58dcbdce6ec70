/*
 * Defines the MDM server property keys and locates its mdm.properties file. The file name is the
 * same at both levels, so the account file and the container file differ only by the configuration
 * directory the given config object supplies.
 */
package com.elsatia.container.config;

import java.io.File;

/**
 * Provides constants and settings for MDM server.
 */
public class MdmServerConfig {

    private static final String MDM_PROPERTIES_FILE = "mdm.properties";

    public static final String KEY_MDM_ADMIN = "com.elsatia.container.mdm.admin";
    public static final String KEY_MDM_DEBUG = "com.elsatia.container.mdm.debug";
    public static final String KEY_MDM_ENABLED = "com.elsatia.container.mdm.enabled";
    public static final String KEY_MDM_CONNECTION_NAME = "com.elsatia.container.mdm.connectionName";

    private MdmServerConfig() {
    }

    public static FileProperties getAccountConfigProperties(AccountConfig accountConfig) {
        // Only builds the path and wraps it in FileProperties. Nothing here checks that the file
        // or the directory exists.
        return new FileProperties(new File(accountConfig.getConfDirectory(), MDM_PROPERTIES_FILE));
    }

    public static FileProperties getContainerConfigProperties(ContainerConfig containerConfig) {
        return new FileProperties(new File(containerConfig.getConfDirectory(), MDM_PROPERTIES_FILE));
    }
}
