/*
 * Wraps a SystemProperties object so it is marshalled as the systemProperties element. Only a
 * setter exists, so the object is built to be written out, not read.
 */
package com.elsatia.model.platform;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Response to the platform carrying the container's system properties.
 */
@XmlRootElement(name = "uploadPropertiesResponse")
@XmlAccessorType(XmlAccessType.NONE)
public class UploadPropertiesResponse {

    @XmlElement(name = "systemProperties")
    private SystemProperties _systemProperties;

    /**
     * Until this is called the field is null, and JAXB then writes no systemProperties element.
     */
    public void setSystemProperties(SystemProperties systemProperties) {
        _systemProperties = systemProperties;
    }
}
