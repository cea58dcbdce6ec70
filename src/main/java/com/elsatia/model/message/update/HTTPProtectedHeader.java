package com.elsatia.model.message.update;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * One request header name that the shared HTTP server protects from callers.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class HTTPProtectedHeader {

    @XmlElement(name = "header")
    private String _header;

    public String getHeader() {
        return _header;
    }
}
