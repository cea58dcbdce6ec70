// Stand-in for Restlet 1.1 (org.restlet.data.Protocol), which is not served here; written from its callers.
package org.restlet.data;

/**
 * A protocol a connector handles.
 */
public final class Protocol {

    public static final Protocol HTTP = new Protocol();
    public static final Protocol HTTPS = new Protocol();

    private Protocol() {
    }
}
