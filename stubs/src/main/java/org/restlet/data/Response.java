// Stands in for the Restlet 1.1 API class org.restlet.data.Response.
package org.restlet.data;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The response to a {@link Request}: status (200 unless set), entity, attributes and the
 * methods allowed on the resource (sent as "Allow").
 */
public class Response extends Message {

    private final Request request;
    private Status status = Status.SUCCESS_OK;
    private final Set<Method> allowedMethods = new LinkedHashSet<Method>();

    public Response(Request request) {
        this.request = request;
    }

    public Request getRequest() {
        return request;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public void setStatus(Status status, String description) {
        this.status = new Status(status, description);
    }

    public void setStatus(Status status, Throwable throwable) {
        this.status = new Status(status, throwable);
    }

    public Set<Method> getAllowedMethods() {
        return allowedMethods;
    }
}
