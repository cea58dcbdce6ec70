// Stand-in for Restlet 1.1 (org.restlet.data.Status), which is not served here; written from its callers.
package org.restlet.data;

/**
 * The status of a response: an HTTP status code, or a connector error (1000-1002) when no HTTP response was had.
 */
public final class Status {

    public static final Status CONNECTOR_ERROR_CONNECTION = new Status(1000, "Connection error", null);
    public static final Status CONNECTOR_ERROR_COMMUNICATION = new Status(1001, "Communication error", null);
    public static final Status CONNECTOR_ERROR_INTERNAL = new Status(1002, "Internal connector error", null);
    public static final Status SERVER_ERROR_SERVICE_UNAVAILABLE = new Status(503, "Service Unavailable", null);

    private final int _code;
    private final String _name;
    private final String _description;

    private Status(int code, String name, String description) {
        _code = code;
        _name = name;
        _description = description;
    }

    /**
     * A status with the given code and the reason phrase sent with it.
     */
    public Status(int code, String description) {
        this(code, null, description);
    }

    /**
     * A copy of a status described by the failure that caused it.
     */
    public Status(Status status, Throwable throwable) {
        this(status._code, status._name, (throwable == null) ? status._description : throwable.toString());
    }

    public int getCode() {
        return _code;
    }

    public String getDescription() {
        return (_description != null) ? _description : _name;
    }

    /**
     * @return whether the code is 2xx
     */
    public boolean isSuccess() {
        return (_code >= 200) && (_code < 300);
    }

    /**
     * @return whether no HTTP response was had
     */
    public boolean isConnectorError() {
        return (_code >= 1000) && (_code < 1100);
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof Status) && (((Status) obj)._code == _code);
    }

    @Override
    public int hashCode() {
        return _code;
    }

    @Override
    public String toString() {
        String description = getDescription();
        return (description == null) ? String.valueOf(_code) : (_code + " " + description);
    }
}
