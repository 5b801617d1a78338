package com.ixnovex.util.restlet;

import java.io.IOException;

import org.restlet.data.Request;
import org.restlet.data.Status;
import org.restlet.resource.Representation;
import org.restlet.resource.ResourceException;

/**
 * A <code>DTOEntity</code> is a {@link DTO} that also holds the request's
 * entity, parsed by an {@link EntityParser}.
 */
public abstract class DTOEntity<EntityType> extends DTO {

    ////////// public /////////////////////////////////////////////////////////

    /**
     * The parsed entity, or <code>null</code> if the request has none.
     */
    public EntityType entity;

    ////////// protected //////////////////////////////////////////////////////

    /**
     * Construct a <code>DTOEntity</code>.
     *
     * @param request The {@link Request} to get the parameters and entity
     * from.
     * @param required Whether the request must have an entity.
     * @param parser The {@link EntityParser} to parse the entity with.
     * @throws ResourceException with the status 400 (Bad Request) if the
     * entity is required but missing or can not be read, or as thrown by
     * {@link DTO#DTO(Request)} or the parser.
     */
    protected DTOEntity( Request request, boolean required,
                         EntityParser<EntityType> parser )
        throws ResourceException
    {
        super( request );
        final Representation rep = request.getEntity();
        if ( rep == null ) {
            if ( required )
                throw new ResourceException(
                    Status.CLIENT_ERROR_BAD_REQUEST, "entity required"
                );
            return;
        }
        try {
            entity = parser.parseEntity( rep );
        }
        catch ( IOException e ) {
            throw new ResourceException( Status.CLIENT_ERROR_BAD_REQUEST, e );
        }
    }
}
/* vim:set et sw=4 ts=4: */
