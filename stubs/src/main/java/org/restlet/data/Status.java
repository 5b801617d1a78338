// Stands in for the Restlet 1.1 API class org.restlet.data.Status.
package org.restlet.data;

/**
 * A response status: an HTTP code, its name, a description and the error that caused it, if any.
 */
public final class Status {

    public static final Status SUCCESS_OK = new Status(200, "OK");
    public static final Status SUCCESS_CREATED = new Status(201, "Created");
    public static final Status SUCCESS_ACCEPTED = new Status(202, "Accepted");
    public static final Status SUCCESS_NO_CONTENT = new Status(204, "No Content");
    public static final Status CLIENT_ERROR_BAD_REQUEST = new Status(400, "Bad Request");
    public static final Status CLIENT_ERROR_FORBIDDEN = new Status(403, "Forbidden");
    public static final Status CLIENT_ERROR_NOT_FOUND = new Status(404, "Not Found");
    public static final Status CLIENT_ERROR_METHOD_NOT_ALLOWED = new Status(405, "Method Not Allowed");
    public static final Status CLIENT_ERROR_CONFLICT = new Status(409, "Conflict");
    public static final Status CLIENT_ERROR_PRECONDITION_FAILED = new Status(412, "Precondition Failed");
    public static final Status CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE = new Status(415, "Unsupported Media Type");
    public static final Status CLIENT_ERROR_LOCKED = new Status(423, "Locked");
    public static final Status SERVER_ERROR_INTERNAL = new Status(500, "Internal Server Error");
    public static final Status SERVER_ERROR_NOT_IMPLEMENTED = new Status(501, "Not Implemented");
    public static final Status SERVER_ERROR_SERVICE_UNAVAILABLE = new Status(503, "Service Unavailable");

    private static final Status[] KNOWN = {
        SUCCESS_OK, SUCCESS_CREATED, SUCCESS_ACCEPTED, SUCCESS_NO_CONTENT, CLIENT_ERROR_BAD_REQUEST,
        CLIENT_ERROR_FORBIDDEN, CLIENT_ERROR_NOT_FOUND, CLIENT_ERROR_METHOD_NOT_ALLOWED,
        CLIENT_ERROR_CONFLICT, CLIENT_ERROR_PRECONDITION_FAILED, CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE,
        CLIENT_ERROR_LOCKED, SERVER_ERROR_INTERNAL, SERVER_ERROR_NOT_IMPLEMENTED,
        SERVER_ERROR_SERVICE_UNAVAILABLE
    };

    private final int code;
    private final String name;
    private final String description;
    private final Throwable throwable;

    private Status(int code, String name) {
        this(code, name, name, null);
    }

    private Status(int code, String name, String description, Throwable throwable) {
        this.code = code;
        this.name = name;
        this.description = description;
        this.throwable = throwable;
    }

    private Status(int code) {
        this(code, "Status " + code);
    }

    /**
     * A status like the given one, with a description of its own.
     */
    public Status(Status status, String description) {
        this(status.code, status.name, description != null ? description : status.description, null);
    }

    /**
     * A status like the given one, caused by the given error; its message is the description.
     */
    public Status(Status status, Throwable throwable) {
        this(status.code, status.name,
             throwable != null && throwable.getMessage() != null ? throwable.getMessage() : status.description,
             throwable);
    }

    /**
     * Only the 15 statuses in KNOWN come back as shared constants; any other code, even a standard
     * one such as 401, gets a new status named "Status 401", whereas Restlet returns its constant
     * for every standard code.
     */
    public static Status valueOf(int code) {
        for (Status s : KNOWN)
            if (s.code == code)
                return s;
        return new Status(code);
    }

    public int getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public boolean isSuccess() {
        return code >= 200 && code < 300;
    }

    public boolean isError() {
        // Any code of 400 or more counts as an error here, with no upper bound, whereas Restlet
        // counts only the client and server error ranges, 400 to 599.
        return code >= 400;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Status && ((Status) o).code == code;
    }

    @Override
    public int hashCode() {
        return code;
    }

    @Override
    public String toString() {
        return code + " " + name + (description.equals(name) ? "" : " (" + description + ')');
    }
}
