/*
 * Describes one HTTP listener as three nullable fields bound to the port, sslEnabled and authType
 * elements. Each with method sets its field and returns this, so a connector builds in one chain.
 * For example, new HTTPServerConnector().withPort(8443).withSslEnabled(true) leaves authType null.
 */
package com.elsatia.model.message.update;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * One listener of the shared HTTP server: port, SSL flag and authentication type.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class HTTPServerConnector {

    @XmlElement(name = "port")
    private Integer _port;
    @XmlElement(name = "sslEnabled")
    private Boolean _sslEnabled;
    @XmlElement(name = "authType")
    private HTTPServerAuthType _authType;

    public Integer getPort() {
        return _port;
    }

    public HTTPServerConnector withPort(Integer port) {
        _port = port;
        return this;
    }

    /**
     * Returns the wrapper, which is null when sslEnabled was never set.
     */
    public Boolean isSslEnabled() {
        return _sslEnabled;
    }

    public HTTPServerConnector withSslEnabled(Boolean sslEnabled) {
        _sslEnabled = sslEnabled;
        return this;
    }

    public HTTPServerAuthType getAuthType() {
        return _authType;
    }

    public HTTPServerConnector withAuthType(HTTPServerAuthType authType) {
        _authType = authType;
        return this;
    }
}
