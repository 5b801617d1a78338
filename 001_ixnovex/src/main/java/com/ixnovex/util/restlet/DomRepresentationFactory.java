package com.ixnovex.util.restlet;

import org.restlet.data.MediaType;
import org.restlet.resource.DomRepresentation;
import org.w3c.dom.Document;

/**
 * A <code>DomRepresentationFactory</code> makes the XML representations of
 * DOM documents.
 */
public final class DomRepresentationFactory {

    /**
     * Make an "application/xml" {@link DomRepresentation} of a
     * {@link Document}.
     */
    public static DomRepresentation newInstance( Document doc ) {
        return new DomRepresentation( MediaType.APPLICATION_XML, doc );
    }

    private DomRepresentationFactory() {
    }
}
/* vim:set et sw=4 ts=4: */
