/*
 * Publishes the container's status events as a map from a string key to an event view. Under
 * MXBean mapping, the map is sent as TabularData.
 */
package com.elsatia.container.config.management;

import com.elsatia.util.management.DisplayInfo;

import java.util.Map;

import javax.management.MXBean;

@MXBean
@DisplayInfo("The manager of status events for the container")
public interface StatusEventManagerMXBean {

    /**
     * Used only for management.
     */
    public Map<String, StatusQueueEventBean> getEvents();
}
