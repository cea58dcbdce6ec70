package com.elsatia.model.message.update;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Platform update of the MLLP server settings: either one legacy port or a port configuration.
 */
@XmlRootElement(name = "mllpServerConfigurationUpdate")
@XmlAccessorType(XmlAccessType.NONE)
public class MLLPServerConfigurationUpdate {

    @XmlElement(name = "sslCertificate")
    private String _sslCertificate;
    @XmlElement(name = "port")
    private Integer _port;
    @XmlElement(name = "useSsl")
    private Boolean _useSsl;
    @XmlElement(name = "useClientSsl")
    private Boolean _useClientSsl;
    @XmlElement(name = "portConfiguration")
    private MLLPPortConfiguration _portConfiguration;

    public String getSslCertificate() {
        return _sslCertificate;
    }

    public Integer getPort() {
        return _port;
    }

    public Boolean isUseSsl() {
        return _useSsl;
    }

    public Boolean isUseClientSsl() {
        return _useClientSsl;
    }

    /**
     * @return the listeners, or null when the legacy single port applies
     */
    public MLLPPortConfiguration getPortConfiguration() {
        return _portConfiguration;
    }
}
