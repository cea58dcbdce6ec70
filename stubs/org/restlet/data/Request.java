// Stand-in for Restlet 1.1 (org.restlet.data.Request), which is not served here; written from its callers.
package org.restlet.data;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.restlet.resource.Representation;

/**
 * A request to send through a client.
 */
public class Request {

    private final Method _method;
    private final String _resourceRef;
    private final Map<String, Object> _attributes = new ConcurrentHashMap<>();
    private volatile ChallengeResponse _challengeResponse;

    /**
     * @param method      the method
     * @param resourceRef the target URI
     * @param entity      the body, or null; the stand-in sends none, since only GET requests are built
     */
    public Request(Method method, String resourceRef, Representation entity) {
        _method = method;
        _resourceRef = resourceRef;
    }

    public Method getMethod() {
        return _method;
    }

    /**
     * @return the target URI
     */
    public String getResourceRef() {
        return _resourceRef;
    }

    /**
     * @return the live attributes; extra headers go under "org.restlet.http.headers" as a Series
     */
    public Map<String, Object> getAttributes() {
        return _attributes;
    }

    public ChallengeResponse getChallengeResponse() {
        return _challengeResponse;
    }

    public void setChallengeResponse(ChallengeResponse challengeResponse) {
        _challengeResponse = challengeResponse;
    }
}
