package com.elsatia.model.message.update;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Platform update adding a client container to this container's proxy bridge, or removing it.
 */
@XmlRootElement(name = "proxyBridgeClientUpdate")
@XmlAccessorType(XmlAccessType.NONE)
public class ProxyBridgeClientUpdate {

    @XmlElement(name = "clientContainerId")
    private String _clientContainerId;
    @XmlElement(name = "add")
    private boolean _add;

    public String getClientContainerId() {
        return _clientContainerId;
    }

    /**
     * @return true to add the client container, false to remove it
     */
    public boolean isAdd() {
        return _add;
    }
}
