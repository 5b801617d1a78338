// Stands in for the Restlet 1.1 API class org.restlet.resource.ResourceException.
package org.restlet.resource;

import org.restlet.data.Status;

/**
 * A failure of a resource, carrying the status to answer with.
 */
public class ResourceException extends Exception {

    private final Status status;

    public ResourceException(Status status) {
        super(status.getDescription());
        this.status = status;
    }

    public ResourceException(Status status, String message) {
        super(message);
        this.status = new Status(status, message);
    }

    public ResourceException(Status status, Throwable cause) {
        super(cause);
        this.status = new Status(status, cause);
    }

    public Status getStatus() {
        return status;
    }
}
