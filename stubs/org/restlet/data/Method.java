// Stand-in for Restlet 1.1 (org.restlet.data.Method), which is not served here; written from its callers.
package org.restlet.data;

/**
 * An HTTP method.
 */
public final class Method {

    public static final Method GET = new Method("GET");

    private final String _name;

    private Method(String name) {
        _name = name;
    }

    /**
     * @return the method name as sent on the request line
     */
    public String getName() {
        return _name;
    }

    @Override
    public String toString() {
        return _name;
    }
}
