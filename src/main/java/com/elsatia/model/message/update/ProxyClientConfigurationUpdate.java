/*
 * Binds the proxy client update from XML through its two annotated fields. There are no setters,
 * so the values come only from unmarshalling.
 */
package com.elsatia.model.message.update;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Platform update of this container's proxy client: proxy URL and on/off.
 */
@XmlRootElement(name = "proxyClientConfigurationUpdate")
@XmlAccessorType(XmlAccessType.NONE)
public class ProxyClientConfigurationUpdate {

    /**
     * Either value is null when its element is absent, which differs from an explicit false or an
     * empty URL.
     */
    @XmlElement(name = "proxyUrl")
    private String _proxyUrl;
    @XmlElement(name = "enabled")
    private Boolean _enabled;

    public String getProxyUrl() {
        return _proxyUrl;
    }

    public Boolean isEnabled() {
        return _enabled;
    }
}
