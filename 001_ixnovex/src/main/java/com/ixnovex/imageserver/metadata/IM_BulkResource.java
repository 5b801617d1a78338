package com.ixnovex.imageserver.metadata;

import java.io.IOException;

import org.restlet.Context;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.DomRepresentation;
import org.restlet.resource.Representation;
import org.restlet.resource.Resource;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;

/**
 * An IM_BulkResource handles <code>bulkedit</code> requests from clients.
 */
public final class IM_BulkResource extends Resource {

    ////////// public ////////////////////////////////////////////////////////

    /**
     * Construct and initialize an {@link IM_BulkResource} to handle
     * <code>bulkedit</code> requests.
     */
    public IM_BulkResource(Context context, Request request, Response response) {
        super(context, request, response);
    }

    /**
     * Processes the bulk edit of files via POST using {@link IM_BulkDOMParser}.
     */
    public void acceptRepresentation( Representation rep )
        throws ResourceException {

        if ( !MediaType.APPLICATION_XML.equals( rep.getMediaType() ) )
            throw new ResourceException( Status.CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE );

        try {
            DomRepresentation domRep = new DomRepresentation( rep );
            Document doc = domRep.getDocument();
            IM_BulkChanges changes =
                IM_BulkDOMParser.INSTANCE.toObject(
                    doc.getDocumentElement()
                );
            changes.apply();
            getResponse().setStatus( Status.SUCCESS_NO_CONTENT );
        }
        catch ( IllegalArgumentException e ) {
            throw new ResourceException( Status.CLIENT_ERROR_BAD_REQUEST, e );
        }
        catch ( IOException e ) {
            throw new ResourceException( Status.CLIENT_ERROR_BAD_REQUEST, e );
        }
    }

    /**
     * Indicates GET requests are <i>not</i> allowed.
     *
     * @return Returns <code>false</code>.
     */
    public boolean allowGet() {
        return false;
    }

    /**
     * Indicates POST requests <i>are</i> allowed.
     */
    public boolean allowPost() {
        return true;
    }
}
/* vim:set et sw=4 ts=4: */
