/*
 * Describes one status event's identity, ownership, status, level and timestamps as read-only
 * properties. Because it extends CompositeDataView, an implementation supplies its own
 * toCompositeData when the event is sent through an MXBean.
 */
package com.elsatia.container.config.management;

import com.elsatia.model.event.StatusEvent;

import java.util.Date;

import javax.management.openmbean.CompositeDataView;

public interface StatusQueueEventBean extends CompositeDataView {

    public String getId();

    public String getType();

    public String getAccount();

    public String getContainer();

    public String getEffectiveContainer();

    public String getContainerName();

    public String getStatus();

    public StatusEvent.Level getLevel();

    public Date getRecordedDate();

    public Date getUpdatedDate();

}
