/*
 * Holds the shared HTTP server settings unmarshalled from the root element
 * httpServerConfigurationUpdate, and only the annotated fields are mapped. Every field is a
 * wrapper or object type, so an element absent from the XML reads back as null. The Boolean
 * getters named is... return the wrapper and throw NullPointerException if unboxed while null.
 * Only the header settings have an accessor that avoids null.
 */
package com.elsatia.model.message.update;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Platform update of the shared HTTP server settings.
 */
@XmlRootElement(name = "httpServerConfigurationUpdate")
@XmlAccessorType(XmlAccessType.NONE)
public class HTTPServerConfigurationUpdate {

    @XmlElement(name = "authType")
    private HTTPServerAuthType _authType;
    /**
     * The internal and external sides share one type, and either may be null.
     */
    @XmlElement(name = "internal")
    private BasicHTTPConfiguration _internal;
    @XmlElement(name = "external")
    private BasicHTTPConfiguration _external;
    @XmlElement(name = "maxThreads")
    private Integer _maxThreads;
    @XmlElement(name = "sslCertificate")
    private String _sslCertificate;
    @XmlElement(name = "checkForwardedHeaders")
    private Boolean _checkForwardedHeaders;
    @XmlElement(name = "useDefaultProtectedHeaders")
    private Boolean _useDefaultProtectedHeaders;
    @XmlElement(name = "baseURL")
    private String _baseURL;
    @XmlElement(name = "clientCertificateHeaderName")
    private String _clientCertificateHeaderName;
    @XmlElement(name = "headerConfig")
    private HTTPHeaderConfiguration _headerConfig;

    /**
     * @return the single legacy auth type, or null
     */
    public HTTPServerAuthType getAuthType() {
        return _authType;
    }

    public BasicHTTPConfiguration getInternal() {
        return _internal;
    }

    public BasicHTTPConfiguration getExternal() {
        return _external;
    }

    public Integer getMaxThreads() {
        return _maxThreads;
    }

    public String getSslCertificate() {
        return _sslCertificate;
    }

    public Boolean isCheckForwardedHeaders() {
        return _checkForwardedHeaders;
    }

    public Boolean isUseDefaultProtectedHeaders() {
        return _useDefaultProtectedHeaders;
    }

    public String getBaseURL() {
        return _baseURL;
    }

    public String getClientCertificateHeaderName() {
        return _clientCertificateHeaderName;
    }

    /**
     * @return the header settings, created empty when the update has none
     */
    public HTTPHeaderConfiguration safeGetHeaderConfig() {
        // The first call creates and keeps an empty HTTPHeaderConfiguration, so later calls return
        // the same object and its protected-header list can be filled in place. From then on the
        // field is no longer null.
        if (_headerConfig == null) {
            _headerConfig = new HTTPHeaderConfiguration();
        }
        return _headerConfig;
    }
}
