// Stand-in for Restlet 1.1 (org.restlet.data.Parameter), which is not served here; written from its callers.
package org.restlet.data;

/**
 * A named value.
 */
public class Parameter {

    private final String _name;
    private final String _value;

    public Parameter(String name, String value) {
        _name = name;
        _value = value;
    }

    public String getName() {
        return _name;
    }

    public String getValue() {
        return _value;
    }
}
