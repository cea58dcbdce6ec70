package com.elsatia.model.message.update;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * One side (internal or external) of the shared HTTP server: port, SSL port, host and connectors.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class BasicHTTPConfiguration {

    @XmlElement(name = "port")
    private Integer _port;
    @XmlElement(name = "sslPort")
    private Integer _sslPort;
    @XmlElement(name = "host")
    private String _host;
    @XmlElement(name = "connector")
    private List<HTTPServerConnector> _connectors = new ArrayList<>();

    public Integer getPort() {
        return _port;
    }

    public Integer getSslPort() {
        return _sslPort;
    }

    public String getHost() {
        return _host;
    }

    /**
     * @return the live list of connectors, never null
     */
    public List<HTTPServerConnector> getConnectors() {
        return _connectors;
    }
}
