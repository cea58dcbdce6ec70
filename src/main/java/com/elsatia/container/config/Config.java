package com.elsatia.container.config;

/**
 * A typed configuration object derived from container or account properties and cached in a
 * {@link ConfigRegistry}. Its {@code toString()} is shown by the registry's management view.
 */
public interface Config {
}
