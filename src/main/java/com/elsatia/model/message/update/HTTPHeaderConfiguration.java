package com.elsatia.model.message.update;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * The header settings of a shared HTTP server update.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class HTTPHeaderConfiguration {

    @XmlElement(name = "protectedHeader")
    private List<HTTPProtectedHeader> _protectedHeaders = new ArrayList<>();

    /**
     * @return the live list of protected headers, never null
     */
    public List<HTTPProtectedHeader> getProtectedHeaders() {
        return _protectedHeaders;
    }
}
