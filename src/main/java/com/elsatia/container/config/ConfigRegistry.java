package com.elsatia.container.config;

import com.elsatia.container.config.management.ConfigRegistryMXBean;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Builds and caches one {@link Config} per factory name for a container or an account. {@link #clear()} drops
 * them all, so the next {@link #get} builds them again from the current properties.
 */
public class ConfigRegistry implements ConfigRegistryMXBean {

    /**
     * Creates the config that a registry caches under {@link #getConfigName()}.
     */
    public interface Factory {

        public String getConfigName();

        /**
         * @param context the ContainerConfig or AccountConfig that owns the registry
         */
        public Config create(Object context);
    }

    private final ConcurrentMap<String, Config> _configs = new ConcurrentHashMap<>();
    private final Object _lock = new Object();

    public ConfigRegistry(String name) {
    }

    /**
     * Returns the cached config of the factory, creating it with the context if absent. A factory may ask the
     * registry for other configs while it creates its own.
     */
    public Config get(Factory factory, Object context) {
        String configName = factory.getConfigName();
        Config config = _configs.get(configName);
        if (config == null) {
            synchronized (_lock) {
                config = _configs.get(configName);
                if (config == null) {
                    config = factory.create(context);
                    if (config != null) {
                        _configs.put(configName, config);
                    }
                }
            }
        }
        return config;
    }

    public void clear() {
        synchronized (_lock) {
            _configs.clear();
        }
    }

    @Override
    public Set<String> getConfigNames() {
        return new TreeSet<>(_configs.keySet());
    }

    @Override
    public Map<String, String> getConfigStrings() {
        Map<String, String> strings = new TreeMap<>();
        for (Map.Entry<String, Config> entry : _configs.entrySet()) {
            strings.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return strings;
    }
}
