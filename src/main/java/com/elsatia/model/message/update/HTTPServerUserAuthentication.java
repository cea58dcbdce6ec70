/*
 * Holds one user's settings as XML elements set through plain setters. The IP and component
 * filters are repeated elements kept in lists that start empty. Each filter list has a separate
 * usingIPFilters or usingComponentFilters flag. No setter ties a list to its flag, so filling a
 * list leaves the flag as it was.
 */
package com.elsatia.model.message.update;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * One user of the shared HTTP server: credentials and optional IP and component filters.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class HTTPServerUserAuthentication {

    @XmlElement(name = "username")
    private String _username;
    @XmlElement(name = "token")
    private String _token;
    @XmlElement(name = "clientCertificate")
    private String _clientCertificate;
    @XmlElement(name = "externalUsername")
    private String _externalUsername;
    /**
     * The list element and the filter's own field are both named ipFilter, so each filter is
     * written as an ipFilter element nested inside another.
     */
    @XmlElement(name = "ipFilter")
    private List<HTTPServerUserIPFilter> _ipFilters = new ArrayList<>();
    @XmlElement(name = "usingIPFilters")
    private Boolean _usingIPFilters;
    @XmlElement(name = "componentFilter")
    private List<HTTPServerUserComponentFilter> _componentFilters = new ArrayList<>();
    /**
     * Like usingIPFilters, a Boolean wrapper that stays null, not false, until it is set.
     */
    @XmlElement(name = "usingComponentFilters")
    private Boolean _usingComponentFilters;

    public void setUsername(String username) {
        _username = username;
    }

    public void setToken(String token) {
        _token = token;
    }

    public void setClientCertificate(String clientCertificate) {
        _clientCertificate = clientCertificate;
    }

    public void setExternalUsername(String externalUsername) {
        _externalUsername = externalUsername;
    }

    /**
     * @return the live list of IP filters, never null
     */
    public List<HTTPServerUserIPFilter> getIpFilters() {
        return _ipFilters;
    }

    public void setUsingIPFilters(Boolean usingIPFilters) {
        _usingIPFilters = usingIPFilters;
    }

    /**
     * @return the live list of component filters, never null
     */
    public List<HTTPServerUserComponentFilter> getComponentFilters() {
        return _componentFilters;
    }

    public void setUsingComponentFilters(Boolean usingComponentFilters) {
        _usingComponentFilters = usingComponentFilters;
    }
}
