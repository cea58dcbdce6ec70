package com.elsatia.container.config;

/**
 * Told after container or account properties have been reloaded. Anything it throws is logged and
 * ignored.
 */
public interface ConfigListener {

    public void containerConfigUpdated(ContainerConfig containerConfig);

    public void accountConfigUpdated(AccountConfig accountConfig);
}
