/*
 * Wraps one IP filter string in an ipFilter element. withIpFilter sets it and returns this, so a
 * filter can be built and added to a user's list in one expression.
 */
package com.elsatia.model.message.update;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * One IP address filter of an HTTP server user.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class HTTPServerUserIPFilter {

    @XmlElement(name = "ipFilter")
    private String _ipFilter;

    public HTTPServerUserIPFilter withIpFilter(String ipFilter) {
        _ipFilter = ipFilter;
        return this;
    }
}
