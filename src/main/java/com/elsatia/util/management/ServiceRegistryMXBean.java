/*
 * Publishes over JMX, as an MXBean, the set of names of the services currently registered.
 */
package com.elsatia.util.management;

import java.util.Set;

import javax.management.MXBean;

@MXBean
@DisplayInfo("A registry for services")
public interface ServiceRegistryMXBean {

    @DisplayInfo("The names of the Services currently registered")
    Set<String> getServiceNames();
}
