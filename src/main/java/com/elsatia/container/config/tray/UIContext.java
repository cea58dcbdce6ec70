package com.elsatia.container.config.tray;

import com.elsatia.container.config.ContainerConfig;

/**
 * Holds the container configuration shared by the tray UI classes.
 */
public class UIContext {
    private static volatile ContainerConfig _config;

    private UIContext() {
    }

    /**
     * Only the first non-null config is kept. Later calls, including null, are ignored.
     */
    public static void setConfig(ContainerConfig config) {
        // ensure only set once
        if (_config == null) {
            _config = config;
        }
    }

    public static ContainerConfig getConfig() {
        return _config;
    }
}
