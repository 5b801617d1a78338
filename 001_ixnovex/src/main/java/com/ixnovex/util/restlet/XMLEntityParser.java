/*
 * Parses a request entity into an object with XStream. Only application/xml entities are accepted,
 * and any other type gives 415. XStream failures become 400, while IOExceptions from reading the
 * stream propagate unchanged.
 */
package com.ixnovex.util.restlet;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.core.BaseException;

import java.io.IOException;

import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.resource.Representation;
import org.restlet.resource.ResourceException;

public class XMLEntityParser<EntityType> implements EntityParser<EntityType> {

    //////////////////////////////////////////////////////////////////////////
    ////  public constructors                                              ////

    /**
     * Constructor.
     *
     * @param xmlIO The {@link XStream} to use.
     */
    public XMLEntityParser( XStream xmlIO ) {
        m_xmlIO = xmlIO;
    }

    //
    //////////////////////////////////////////////////////////////////////////
    ////  public methods                                                  ////

    @Override
    @SuppressWarnings("unchecked")
    public EntityType parseEntity( Representation entity )
        throws IOException, ResourceException
    {
        if ( !MediaType.APPLICATION_XML.equals( entity.getMediaType() ) )
            throw new ResourceException(
                Status.CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE
            );
        try {
            // The cast is unchecked, so a document that decodes to some other type is not caught
            // here and fails only where the result is used as EntityType.
            return (EntityType)m_xmlIO.fromXML( entity.getStream() );
        }
        catch ( BaseException e ) {
            throw new ResourceException(
                Status.CLIENT_ERROR_BAD_REQUEST, e
            );
        }
    }

    //
    //////////////////////////////////////////////////////////////////////////
    // private:

    private final XStream m_xmlIO;

}
