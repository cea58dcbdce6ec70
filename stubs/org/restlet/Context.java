// Stand-in for Restlet 1.1 (org.restlet.Context), which is not served here; written from its callers.
package org.restlet;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.restlet.data.Form;
import org.restlet.data.Parameter;
import org.restlet.util.Series;

/**
 * Settings shared by a connector and its helper: a logger, string parameters and object attributes.
 */
public class Context {

    private final Logger _logger;
    private final Series<Parameter> _parameters = new Form();
    private final Map<String, Object> _attributes = new ConcurrentHashMap<>();

    public Context(Logger logger) {
        _logger = logger;
    }

    public Logger getLogger() {
        return _logger;
    }

    /**
     * @return the live parameters (for an HTTP client: connectTimeout, readTimeout, followRedirects)
     */
    public Series<Parameter> getParameters() {
        return _parameters;
    }

    /**
     * @return the live attributes (for an HTTP client: sslSocketFactory)
     */
    public Map<String, Object> getAttributes() {
        return _attributes;
    }
}
