// Stand-in for Restlet 1.1 (com.noelios.restlet.http.HttpClientCall), which is not served here; written from its callers.
package com.noelios.restlet.http;

import org.restlet.data.Request;
import org.restlet.data.Response;

/**
 * One HTTP exchange made by a client helper.
 */
public abstract class HttpClientCall {

    /**
     * Sends the request and fills the response's status and entity. A failure gives a connector error status.
     */
    public abstract void sendRequest(Request request, Response response);
}
