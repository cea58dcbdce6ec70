/*
 * Holds one flag from the platform's XML; because access is NONE, JAXB binds only the enabled
 * element. A Boolean rather than a boolean lets an absent element read as null.
 */
package com.elsatia.model.message.update;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Platform update turning this container's proxy bridge on or off.
 */
@XmlRootElement(name = "proxyBridgeConfigurationUpdate")
@XmlAccessorType(XmlAccessType.NONE)
public class ProxyBridgeConfigurationUpdate {

    @XmlElement(name = "enabled")
    private Boolean _enabled;

    public Boolean isEnabled() {
        return _enabled;
    }
}
