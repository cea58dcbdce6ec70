/*
 * Publishes the names of the loaded configs and a name-to-string map of their values. Under MXBean
 * mapping, the set is sent as a string array and the map as TabularData.
 */
package com.elsatia.container.config.management;

import com.elsatia.util.management.DisplayInfo;

import java.util.Map;
import java.util.Set;

import javax.management.MXBean;

@MXBean
@DisplayInfo("A registry for configs")
public interface ConfigRegistryMXBean {

    @DisplayInfo("The names of the Configs currently loaded")
    Set<String> getConfigNames();

    @DisplayInfo("The stringified values of all the currently loaded configs")
    Map<String, String> getConfigStrings();
}
