package com.ixnovex.util.restlet;

import org.restlet.Context;
import org.restlet.Restlet;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.ResourceException;

/**
 * A <code>DTORestlet</code> is a {@link Restlet} that makes a {@link DTO} of
 * every request and hands both to {@link #handle(Request,DTO,Response)}.  A
 * {@link ResourceException} thrown while doing so becomes the response's
 * status.
 */
public abstract class DTORestlet extends Restlet {

    ////////// public /////////////////////////////////////////////////////////

    public DTORestlet() {
    }

    public DTORestlet( Context context ) {
        super( context );
    }

    @Override
    public void handle( Request request, Response response ) {
        super.handle( request, response );
        try {
            handle( request, newDTO( request ), response );
        }
        catch ( ResourceException e ) {
            response.setStatus( e.getStatus(), e );
        }
    }

    ////////// protected //////////////////////////////////////////////////////

    /**
     * Handle a request.
     *
     * @param request The {@link Request}.
     * @param dto The {@link DTO} made by {@link #newDTO(Request)}.
     * @param response The {@link Response}.
     */
    protected abstract void handle( Request request, DTO dto,
                                    Response response )
        throws ResourceException;

    /**
     * Make the {@link DTO} of a request.
     */
    protected abstract DTO newDTO( Request request ) throws ResourceException;
}
/* vim:set et sw=4 ts=4: */
