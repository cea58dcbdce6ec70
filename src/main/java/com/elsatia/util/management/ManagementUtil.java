package com.elsatia.util.management;

import java.lang.management.ManagementFactory;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.InstanceNotFoundException;
import javax.management.JMX;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Publishes objects as MBeans on the platform MBeanServer.
 */
public class ManagementUtil {

    private static final Logger logger = Logger.getLogger(ManagementUtil.class.getPackage().getName());

    protected ManagementUtil() {
        // static helpers only; subclassed by other util classes
    }

    /**
     * @return the platform MBeanServer.
     */
    public static MBeanServer getMBeanServer() {
        return ManagementFactory.getPlatformMBeanServer();
    }

    /**
     * Registers impl under the given object name, published under its MXBean interface through the
     * MBean the factory makes. An earlier registration under the name is replaced. A failure is
     * thrown as an IllegalStateException if the service is required, and only logged otherwise.
     */
    public static void registerService(String objectName, Object impl, boolean isRequired,
                                       CustomMBean.Factory factory) {
        try {
            ObjectName name = new ObjectName(objectName);
            Class<?> iface = findManagementInterface(impl.getClass());
            if (iface == null) {
                throw new IllegalArgumentException("No MXBean interface on " + impl.getClass().getName());
            }
            CustomMBean mbean = factory.newMBean(impl, iface);
            MBeanServer server = getMBeanServer();
            if (server.isRegistered(name)) {
                try {
                    server.unregisterMBean(name);
                } catch (InstanceNotFoundException e) {
                    // gone meanwhile
                }
            }
            server.registerMBean(mbean, name);
        } catch (Exception e) {
            if (isRequired) {
                throw new IllegalStateException("Failed registering management service " + objectName, e);
            }
            logger.log(Level.WARNING, "Failed registering management service " + objectName, e);
        }
    }

    /**
     * Unregisters every MBean whose name matches the pattern. Failures are logged.
     */
    public static void unregisterServices(String objectNamePattern) {
        try {
            MBeanServer server = getMBeanServer();
            for (ObjectName name : server.queryNames(new ObjectName(objectNamePattern), null)) {
                try {
                    server.unregisterMBean(name);
                } catch (InstanceNotFoundException e) {
                    // gone meanwhile
                } catch (Exception e) {
                    logger.log(Level.WARNING, "Failed unregistering management service " + name, e);
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Failed unregistering management services " + objectNamePattern, e);
        }
    }

    /**
     * The nearest MXBean interface of the class: its own interfaces first, then those of its
     * superclasses, then their super-interfaces.
     */
    private static Class<?> findManagementInterface(Class<?> cls) {
        Deque<Class<?>> todo = new ArrayDeque<Class<?>>();
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            todo.addAll(Arrays.asList(c.getInterfaces()));
        }
        while (!todo.isEmpty()) {
            Class<?> iface = todo.poll();
            if (JMX.isMXBeanInterface(iface)) {
                return iface;
            }
            todo.addAll(Arrays.asList(iface.getInterfaces()));
        }
        return null;
    }
}
