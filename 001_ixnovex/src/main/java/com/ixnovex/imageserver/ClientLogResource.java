/*
 * Accepts a PUT whose required info string is written at INFO level to this resource's logger with
 * a "Client: " prefix. It replies 204 with no body. GET is refused.
 */
package com.ixnovex.imageserver;

import com.ixnovex.util.restlet.DTO;
import com.ixnovex.util.restlet.annotation.Required;

import java.util.logging.Level;

import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Representation;
import org.restlet.resource.Resource;
import org.restlet.resource.ResourceException;

public final class ClientLogResource extends Resource {

    public static final class ClientLogDTO extends DTO {

        /** A String suitable for printing to the log. */
        @Required
        public String info;

        ClientLogDTO(Request request) throws ResourceException {
            super(request);
        }
    }

    public ClientLogResource(Context context, Request request, Response response) {
        super(context, request, response);
    }

    @Override
    public boolean allowGet() {
        return false;
    }

    @Override
    public boolean allowPut() {
        return true;
    }

    @Override
    public void storeRepresentation(Representation entity) throws ResourceException {
        // A ResourceException thrown while building the DTO from the request propagates before
        // anything is logged.
        ClientLogDTO dto = new ClientLogDTO(getRequest());
        getLogger().log(Level.INFO, "Client: " + dto.info);
        getResponse().setStatus(Status.SUCCESS_NO_CONTENT);
    }
}
