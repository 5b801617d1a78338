package com.ixnovex.util.restlet;

import java.io.IOException;

import org.restlet.resource.Representation;
import org.restlet.resource.ResourceException;

/**
 * An <code>EntityParser</code> converts a request's entity to an object.
 *
 * @see DTOEntity
 */
public interface EntityParser<EntityType> {

    /**
     * Parse an entity.
     *
     * @param entity The entity to parse.
     * @return Returns the object the entity represents.
     * @throws IOException if the entity can not be read.
     * @throws ResourceException if the entity is not acceptable.
     */
    EntityType parseEntity( Representation entity )
        throws IOException, ResourceException;
}
/* vim:set et sw=4 ts=4: */
