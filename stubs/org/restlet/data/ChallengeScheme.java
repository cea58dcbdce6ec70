// Stand-in for Restlet 1.1 (org.restlet.data.ChallengeScheme), which is not served here; written from its callers.
package org.restlet.data;

/**
 * An authentication scheme.
 */
public final class ChallengeScheme {

    private final String _technicalName;

    /**
     * @param name          the display name
     * @param technicalName the name sent in the Authorization header
     */
    public ChallengeScheme(String name, String technicalName) {
        _technicalName = technicalName;
    }

    public String getTechnicalName() {
        return _technicalName;
    }
}
