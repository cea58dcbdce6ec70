/*
 * Carries the custom login module settings as XML elements, built through with methods that each
 * set one field and return this for chaining. Login module options nest as a static member class,
 * so JAXB can create them without an outer instance. Each option is chained the same way. No
 * getters are defined here.
 */
package com.elsatia.model.message.update;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * The custom JAAS login module settings of the shared HTTP server.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class HTTPServerCustomAuthentication {

    @XmlElement(name = "loginModuleClassName")
    private String _loginModuleClassName;
    @XmlElement(name = "httpAuthenticationScheme")
    private HTTPServerAuthScheme _httpAuthenticationScheme;
    @XmlElement(name = "cacheEnabled")
    private Boolean _cacheEnabled;
    /**
     * A Long wrapper, so an unset timeout stays null, as with cacheEnabled.
     */
    @XmlElement(name = "cacheTimeout")
    private Long _cacheTimeout;
    @XmlElement(name = "loginModuleOption")
    private List<LoginModuleOption> _loginModuleOptions = new ArrayList<>();

    public HTTPServerCustomAuthentication withLoginModuleClassName(String loginModuleClassName) {
        _loginModuleClassName = loginModuleClassName;
        return this;
    }

    public HTTPServerCustomAuthentication withHttpAuthenticationScheme(HTTPServerAuthScheme scheme) {
        _httpAuthenticationScheme = scheme;
        return this;
    }

    public HTTPServerCustomAuthentication withCacheEnabled(Boolean cacheEnabled) {
        _cacheEnabled = cacheEnabled;
        return this;
    }

    public HTTPServerCustomAuthentication withCacheTimeout(Long cacheTimeout) {
        _cacheTimeout = cacheTimeout;
        return this;
    }

    public HTTPServerCustomAuthentication withLoginModuleOptions(List<LoginModuleOption> options) {
        // Stores the caller's list itself, not a copy, so later changes to that list show up here.
        // Passing null replaces the empty initial list with null.
        _loginModuleOptions = options;
        return this;
    }

    /**
     * One option passed to the login module. An encrypted value is stored encrypted.
     */
    @XmlAccessorType(XmlAccessType.NONE)
    public static class LoginModuleOption {

        @XmlElement(name = "name")
        private String _name;
        @XmlElement(name = "value")
        private String _value;
        /**
         * A Boolean wrapper, so an option without the encrypted element has null here, not false.
         */
        @XmlElement(name = "encrypted")
        private Boolean _encrypted;

        public LoginModuleOption withName(String name) {
            _name = name;
            return this;
        }

        public LoginModuleOption withValue(String value) {
            _value = value;
            return this;
        }

        public LoginModuleOption withEncrypted(Boolean encrypted) {
            _encrypted = encrypted;
            return this;
        }
    }
}
