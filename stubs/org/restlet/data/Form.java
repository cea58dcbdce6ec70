// Stand-in for Restlet 1.1 (org.restlet.data.Form), which is not served here; written from its callers.
package org.restlet.data;

import org.restlet.util.Series;

/**
 * A series of parameters.
 */
public class Form extends Series<Parameter> {

    private static final long serialVersionUID = 1L;

    @Override
    protected Parameter createEntry(String name, String value) {
        return new Parameter(name, value);
    }
}
