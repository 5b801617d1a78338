// Stands in for the Restlet 1.1 API class org.restlet.service.StatusService.
package org.restlet.service;

import org.restlet.data.Reference;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Representation;

/**
 * How an application turns errors into statuses and error statuses into entities.
 */
public class StatusService {

    private boolean enabled;
    private String contactEmail;
    private Reference homeRef;

    public StatusService() {
        this(true);
    }

    /**
     * @param enabled Whether error responses without an entity get one from
     * {@link #getRepresentation(Status, Request, Response)}.
     */
    public StatusService(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getContactEmail() {
        return contactEmail;
    }

    public void setContactEmail(String contactEmail) {
        this.contactEmail = contactEmail;
    }

    public Reference getHomeRef() {
        return homeRef;
    }

    public void setHomeRef(Reference homeRef) {
        this.homeRef = homeRef;
    }

    /**
     * @return The status of a request whose handling threw: 500 with the error.
     */
    public Status getStatus(Throwable throwable, Request request, Response response) {
        return new Status(Status.SERVER_ERROR_INTERNAL, throwable);
    }

    /**
     * @return The entity of an error response; this default gives none.
     */
    public Representation getRepresentation(Status status, Request request, Response response) {
        return null;
    }
}
