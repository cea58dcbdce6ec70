/*
 * Binds the root element httpServerAuthUpdate to these fields through JAXB. With the accessor type
 * NONE only the annotated fields are mapped, and the methods are plain field access. Custom
 * authentication, token and the regenerate flag have setters but no getters here. Each list starts
 * empty, so its getter returns an empty list when the XML has no such element.
 */
package com.elsatia.model.message.update;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The HTTP authentication policy of one account, stored as http-policy.xml.
 */
@XmlRootElement(name = "httpServerAuthUpdate")
@XmlAccessorType(XmlAccessType.NONE)
public class HTTPServerAuthUpdate {

    @XmlElement(name = "type")
    private HTTPServerAuthType _type;
    /**
     * Each repeated configuredAuthType element adds one entry, in document order, beside the
     * single type above.
     */
    @XmlElement(name = "configuredAuthType")
    private List<HTTPServerAuthType> _configuredAuthTypes = new ArrayList<>();
    @XmlElement(name = "webserviceType")
    private HTTPServerWebserviceType _webserviceType;
    @XmlElement(name = "customAuthentication")
    private HTTPServerCustomAuthentication _customAuthentication;
    @XmlElement(name = "token")
    private String _token;
    /**
     * A Boolean wrapper, so a missing element stays null rather than false.
     */
    @XmlElement(name = "regenerateToken")
    private Boolean _regenerateToken;
    /**
     * Repeated userConfiguration elements, one per user.
     */
    @XmlElement(name = "userConfiguration")
    private List<HTTPServerUserAuthentication> _userConfigurations = new ArrayList<>();

    public HTTPServerAuthType getType() {
        return _type;
    }

    public void setType(HTTPServerAuthType type) {
        _type = type;
    }

    /**
     * @return the live list of explicitly configured auth types, never null
     */
    public List<HTTPServerAuthType> getConfiguredAuthTypes() {
        return _configuredAuthTypes;
    }

    public HTTPServerWebserviceType getWebserviceType() {
        return _webserviceType;
    }

    public void setWebserviceType(HTTPServerWebserviceType webserviceType) {
        _webserviceType = webserviceType;
    }

    public void setCustomAuthentication(HTTPServerCustomAuthentication customAuthentication) {
        _customAuthentication = customAuthentication;
    }

    public void setToken(String token) {
        _token = token;
    }

    public void setRegenerateToken(Boolean regenerateToken) {
        _regenerateToken = regenerateToken;
    }

    /**
     * @return the live list of per-user settings, never null
     */
    public List<HTTPServerUserAuthentication> getUserConfigurations() {
        return _userConfigurations;
    }
}
