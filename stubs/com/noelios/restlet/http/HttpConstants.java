// Stand-in for Restlet 1.1 (com.noelios.restlet.http.HttpConstants), which is not served here; written from its callers.
package com.noelios.restlet.http;

/**
 * HTTP names shared by connectors and their users.
 */
public final class HttpConstants {

    /**
     * Request attribute holding a Series&lt;Parameter&gt; of extra headers to send.
     */
    public static final String ATTRIBUTE_HEADERS = "org.restlet.http.headers";

    private HttpConstants() {
    }
}
