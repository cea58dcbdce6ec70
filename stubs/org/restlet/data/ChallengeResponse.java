// Stand-in for Restlet 1.1 (org.restlet.data.ChallengeResponse), which is not served here; written from its callers.
package org.restlet.data;

/**
 * Authentication data of a request: a scheme and its credentials, sent as "Authorization: &lt;scheme&gt; &lt;credentials&gt;".
 */
public final class ChallengeResponse {

    private final ChallengeScheme _scheme;
    private final String _credentials;

    public ChallengeResponse(ChallengeScheme scheme, String credentials) {
        _scheme = scheme;
        _credentials = credentials;
    }

    public ChallengeScheme getScheme() {
        return _scheme;
    }

    public String getCredentials() {
        return _credentials;
    }
}
