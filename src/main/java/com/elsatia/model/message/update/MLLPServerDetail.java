/*
 * Binds one MLLP listener's settings from XML. With access type NONE, JAXB reads and writes only
 * the three annotated fields. The values are boxed, so an element missing from the XML leaves its
 * getter returning null.
 */
package com.elsatia.model.message.update;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * One listener of the MLLP server: port and SSL flags.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class MLLPServerDetail {

    @XmlElement(name = "port")
    private Integer _port;
    @XmlElement(name = "useSsl")
    private Boolean _useSsl;
    @XmlElement(name = "useClientSsl")
    private Boolean _useClientSsl;

    public Integer getPort() {
        return _port;
    }

    public Boolean isUseSsl() {
        return _useSsl;
    }

    public Boolean isUseClientSsl() {
        return _useClientSsl;
    }
}
