/*
 * Serves the server's preferences as XML and accepts XML updates to them. A GET walks every key
 * from Preferences and emits one pref element per key, carrying its name, when a change takes
 * effect, the value's type and the value's string form as text. A PUT parses the request body into
 * a DOM through PrefsDTO, checks each pref element, and hands its text to Preferences.parseValue.
 * Client errors surface as a ResourceException with a 4xx status, and I/O failures become a 500.
 */
package com.ixnovex.imageserver;

import com.ixnovex.util.pref.Preference;
import com.ixnovex.util.pref.Preferences;
import com.ixnovex.util.restlet.DOMEntityParser;
import com.ixnovex.util.restlet.DTOEntity;
import com.ixnovex.util.restlet.RestletUtil;
import com.ixnovex.util.xml.DOMElementFilter;
import com.ixnovex.util.xml.DOMUtil;

import java.io.IOException;
import java.util.Collection;

import org.restlet.Context;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Representation;
import org.restlet.resource.Resource;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class ServerPreferenceResource extends Resource {

    ////////// Public /////////////////////////////////////////////////////////

    /**
     * {@inheritDoc}
     */
    public boolean allowPut() {
        // Enabling PUT is what lets update requests reach storeRepresentation.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public void handleGet() {
        try {
            Document doc = DOMUtil.createDocument();
            Element serverPrefs = DOMUtil.addElementChildTo( doc, "ServerPrefs" );
            for ( final String prefKey : Preferences.getKeys() ) {
                final Element pref = DOMUtil.addElementChildTo( serverPrefs, "pref" );
                final Preference<?> preference = Preferences.getPreference( prefKey );
                pref.setAttribute( "name", prefKey );
                pref.setAttribute( "changeEffective", preference.getChangeEffective().toString() );
                // getSimpleName drops the package, so a preference holding an Integer reports type
                // Integer.
                pref.setAttribute( "type", preference.getType().getSimpleName() );
                pref.setTextContent( preference.getValue().toString() );
            }
            getResponse().setEntity( RestletUtil.getRepresentationOf( doc ) );
        }
        catch ( Throwable t ) {
            // Any failure, including a null value or change-effective from some preference,
            // replaces the body with a 500 carrying the throwable.
            getResponse().setStatus( Status.SERVER_ERROR_INTERNAL, t );
        }
    }

    /**
     * {@inheritDoc}
     */
    public void storeRepresentation( final Representation rep ) throws ResourceException {
        final Response response = getResponse();
        try {
            // Only an application/xml body is accepted; anything else gets 415 before the body is
            // parsed.
            if ( !MediaType.APPLICATION_XML.equals( rep.getMediaType() ) )
                throw new ResourceException( Status.CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE );
            // The body is parsed here, and only the pref children of its root element are read
            // afterwards.
            final PrefsDTO dto = new PrefsDTO( getRequest() );
            final Element prefsElement = dto.entity.getDocumentElement();
            final Node[] children = DOMUtil.getChildrenOf( prefsElement, new DOMElementFilter( "pref" ) );
            // A body with no pref children is a 400 rather than a silent no-op.
            if ( children.length == 0 )
                throw new ResourceException( Status.CLIENT_ERROR_BAD_REQUEST, "No \"pref\" element(s) found" );
            // The keys are read once and used for every membership check below.
            Collection<String> prefKeys = Preferences.getKeys();
            for ( final Node child : children ) {
                Element prefElement = (Element)child;
                String prefKey = DOMUtil.getAttribute( prefElement, "name" );
                if ( prefKey == null )
                    throw new ResourceException( Status.CLIENT_ERROR_BAD_REQUEST, "\"name\" attribute required" );
                // Names must match an existing key exactly, so this cannot create a new
                // preference.
                if ( !prefKeys.contains( prefKey ) )
                    throw new ResourceException( Status.CLIENT_ERROR_BAD_REQUEST, '"' + prefKey + "\": unknown preference" );
                String prefValue = DOMUtil.getTextOfFirstTextChildOf( prefElement );
                if ( prefValue == null )
                    throw new ResourceException( Status.CLIENT_ERROR_BAD_REQUEST, '"' + prefKey + "\": value required" );
                try {
                    // Elements are handled in document order, so when a later element fails,
                    // earlier ones have already been passed to parseValue.
                    Preferences.parseValue( prefKey, prefValue );
                } catch ( IllegalArgumentException e ) {
                    // A value that parseValue rejects becomes a 400, with that exception as the
                    // cause.
                    throw new ResourceException( Status.CLIENT_ERROR_BAD_REQUEST, e );
                }
            }
            response.setStatus( Status.SUCCESS_NO_CONTENT );
        }
        catch ( IOException e ) {
            response.setStatus( Status.SERVER_ERROR_INTERNAL, e );
        }
    }

    public ServerPreferenceResource( Context context, Request request, Response response ) {
        super( context, request, response );
    }

    /**
     * Holds the request body parsed into a Document by DOMEntityParser; a ResourceException from
     * its constructor propagates out of storeRepresentation.
     */
    public static final class PrefsDTO extends DTOEntity<Document> {
        PrefsDTO( Request request ) throws ResourceException {
            super( request, true, new DOMEntityParser() );
        }
    }
}
