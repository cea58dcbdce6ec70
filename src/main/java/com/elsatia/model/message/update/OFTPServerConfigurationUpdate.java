/*
 * Carries the OFTP server settings sent by the platform. JAXB binds only the annotated fields, and
 * the getters read them back. No setters exist, so every value comes from unmarshalling.
 */
package com.elsatia.model.message.update;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Platform update of the OFTP server settings.
 */
@XmlRootElement(name = "oftpServerConfigurationUpdate")
@XmlAccessorType(XmlAccessType.NONE)
public class OFTPServerConfigurationUpdate {

    @XmlElement(name = "port")
    private Integer _port;
    /**
     * Starts as NONE, so an update without a sfidciph element still yields a cipher suite rather
     * than null.
     */
    @XmlElement(name = "sfidciph")
    private OFTPCipherSuite _sfidciph = OFTPCipherSuite.NONE;
    @XmlElement(name = "useTls")
    private Boolean _useTls;
    @XmlElement(name = "sslCertificate")
    private String _sslCertificate;
    @XmlElement(name = "useSsidauth")
    private Boolean _useSsidauth;
    @XmlElement(name = "useClientSsl")
    private Boolean _useClientSsl;

    /**
     * Returns null when the update has no port element. The same holds for every other boxed field
     * here: an absent element is not the same as false or an empty string.
     */
    public Integer getPort() {
        return _port;
    }

    public OFTPCipherSuite getSfidciph() {
        return _sfidciph;
    }

    public Boolean isUseTls() {
        return _useTls;
    }

    public String getSslCertificate() {
        return _sslCertificate;
    }

    public Boolean isUseSsidauth() {
        return _useSsidauth;
    }

    public Boolean isUseClientSsl() {
        return _useClientSsl;
    }
}
