/*
 * Wraps one component id as a componentId element. withComponentId sets it and returns this, so a
 * filter can be built inside a single list add.
 */
package com.elsatia.model.message.update;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * One component an HTTP server user may call.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class HTTPServerUserComponentFilter {

    @XmlElement(name = "componentId")
    private String _componentId;

    public HTTPServerUserComponentFilter withComponentId(String componentId) {
        _componentId = componentId;
        return this;
    }
}
