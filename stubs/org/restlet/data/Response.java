// Stand-in for Restlet 1.1 (org.restlet.data.Response), which is not served here; written from its callers.
package org.restlet.data;

import org.restlet.resource.Representation;

/**
 * The response to a request.
 */
public class Response {

    private volatile Status _status;
    private volatile Representation _entity;

    /**
     * @return the status, or null before the request was handled
     */
    public Status getStatus() {
        return _status;
    }

    public void setStatus(Status status) {
        _status = status;
    }

    /**
     * @return the body, or null if there is none
     */
    public Representation getEntity() {
        return _entity;
    }

    public void setEntity(Representation entity) {
        _entity = entity;
    }
}
