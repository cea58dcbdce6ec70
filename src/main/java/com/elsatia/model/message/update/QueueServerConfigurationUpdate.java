/*
 * Holds the queue server settings unmarshalled from a platform update. JAXB fills the six
 * annotated fields, and the getters hand them out unchanged.
 */
package com.elsatia.model.message.update;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Platform update of the shared queue server settings.
 */
@XmlRootElement(name = "queueServerConfigurationUpdate")
@XmlAccessorType(XmlAccessType.NONE)
public class QueueServerConfigurationUpdate {

    @XmlElement(name = "port")
    private Integer _port;
    @XmlElement(name = "maxTaskThreads")
    private Integer _maxTaskThreads;
    /**
     * The two percentages are Float and the disk limit is Long, so each field keeps the type of
     * its XML value. Each is null when its element is missing.
     */
    @XmlElement(name = "memoryUsagePercent")
    private Float _memoryUsagePercent;
    @XmlElement(name = "queueMemoryUsagePercent")
    private Float _queueMemoryUsagePercent;
    @XmlElement(name = "diskUsage")
    private Long _diskUsage;
    @XmlElement(name = "waitForSpace")
    private Boolean _waitForSpace;

    public Integer getPort() {
        return _port;
    }

    public Integer getMaxTaskThreads() {
        return _maxTaskThreads;
    }

    public Float getMemoryUsagePercent() {
        return _memoryUsagePercent;
    }

    public Float getQueueMemoryUsagePercent() {
        return _queueMemoryUsagePercent;
    }

    /**
     * @return the disk usage limit in bytes
     */
    public Long getDiskUsage() {
        return _diskUsage;
    }

    /**
     * Named get rather than is, unlike the Boolean getters of the other update types. Like them,
     * it may return null when the element is absent.
     */
    public Boolean getWaitForSpace() {
        return _waitForSpace;
    }
}
