package com.ixnovex.util.restlet;

import com.ixnovex.util.xml.DOMUtil;
import com.ixnovex.util.xml.XMLException;

import java.io.IOException;

import org.restlet.data.Status;
import org.restlet.resource.Representation;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;

/**
 * A <code>DOMEntityParser</code> parses an XML entity to a DOM
 * {@link Document}.
 */
public class DOMEntityParser implements EntityParser<Document> {

    /**
     * {@inheritDoc}
     *
     * @throws ResourceException with the status 400 (Bad Request) if the
     * entity is not well-formed XML.
     */
    public Document parseEntity( Representation entity )
        throws IOException, ResourceException
    {
        try {
            return DOMUtil.readDocumentFrom( entity.getStream() );
        }
        catch ( XMLException e ) {
            throw new ResourceException( Status.CLIENT_ERROR_BAD_REQUEST, e );
        }
    }
}
/* vim:set et sw=4 ts=4: */
