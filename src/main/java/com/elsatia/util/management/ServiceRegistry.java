package com.elsatia.util.management;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the services of one context (a container or an account) by name. A service is created at
 * most once per name, under {@link #getLock()}, and every created or registered service is handed
 * to {@link #registerManagementService(String, Service)} so the owner can publish it.
 */
public abstract class ServiceRegistry implements ServiceRegistryMXBean {

    /**
     * Creates the service of one name for a context.
     */
    public interface Factory {

        String getServiceName();

        Service create(Object context);
    }

    private final Map<String, Service> _services = new ConcurrentHashMap<String, Service>();

    public ServiceRegistry(String name) {
    }

    /**
     * @return the registered service of that name, or null.
     */
    public Service get(String serviceName) {
        return _services.get(serviceName);
    }

    /**
     * Returns the service named by the factory, creating and publishing it first if it is not
     * registered yet. Returns null if the creation gave no service.
     */
    public Service get(Factory factory, Object context) {
        String serviceName = factory.getServiceName();
        Service service = _services.get(serviceName);
        if (service == null) {
            synchronized (getLock()) {
                service = _services.get(serviceName);
                if (service == null) {
                    service = create(serviceName, factory, context);
                    if (service != null) {
                        _services.put(serviceName, service);
                        registerManagementService(serviceName, service);
                    }
                }
            }
        }
        return service;
    }

    /**
     * Registers the service under its name, replacing any earlier one, and publishes it.
     */
    public void register(Service service) {
        String serviceName = service.getName();
        synchronized (getLock()) {
            _services.put(serviceName, service);
            registerManagementService(serviceName, service);
        }
    }

    @Override
    public Set<String> getServiceNames() {
        return new TreeSet<String>(_services.keySet());
    }

    /** The monitor under which services are created and registered. */
    protected Object getLock() {
        return this;
    }

    /** Creates the named service; by default through the factory. */
    protected Service create(String serviceName, Factory factory, Object context) {
        return factory.create(context);
    }

    /** Publishes a created or registered service (e.g. as an MBean). */
    protected abstract void registerManagementService(String serviceName, Service service);
}
