package com.ixnovex.imageserver.util;

import com.ixnovex.util.xml.DOMGenerator;
import com.ixnovex.util.xml.DOMUtil;

import org.restlet.data.Reference;
import org.restlet.data.Status;
import org.restlet.service.StatusService;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Generates DOM {@link Element}s corresponding to {@link Status} objects.
 */
public final class StatusDOMGenerator implements DOMGenerator<Status> {

    ////////// public //////////////////////////////////////////////////////////

    /**
     * Construct a new {@link StatusDOMGenerator}.
     */
    public StatusDOMGenerator() {
        // With no status service, no contact element is ever generated.
        this( null );
    }

    /**
     * Construct a new {@link StatusDOMGenerator}.
     *
     * @param statusService Optionally, an {@link StatusService} to get
     * contact information from.  A <code>null</code> value means that contact
     * information won't be generated.
     */
    public StatusDOMGenerator( StatusService statusService ) {
        m_service = statusService;
    }

    /**
     * @param statusService An {@link StatusService} to get contact
     * information from.  A <code>null</code> value means that contact
     * information won't be generated.
     */
    public void setStatusService( StatusService statusService ) {
        m_service = statusService;
    }

    /**
     * @inheritDoc
     */
    @Override
    public Element toElement( Status status, Document doc ) {
        // The status element is added to the document as a child element before any of its
        // attributes are set.
        final Element statusElem =
            DOMUtil.addElementChildTo( doc, "status" );

        statusElem.setAttribute(
            "code", Integer.toString( status.getCode() )
        );
        statusElem.setAttribute( "name", status.getName() );

        final Element msgElem =
            DOMUtil.addElementChildTo( statusElem, "message" );
        // The message element is always created, even when the status has no description.
        DOMUtil.setTextContentOf( msgElem, status.getDescription() );

        final Throwable t = status.getThrowable();
        if ( t != null ) {
            // Error details are added only when the status carries a throwable.
            DOMUtil.addThrowableElementTo( statusElem, t );
        }

        if ( m_service != null ) {
            final String email = m_service.getContactEmail();
            final Reference url = m_service.getHomeRef();
            // The contact element appears only if at least one of e-mail or URL is known, so an
            // empty contact is never produced.
            if ( email != null || url != null ) {
                final Element contactElem = DOMUtil.addElementChildTo(
                    statusElem, "contact"
                );
                if ( email != null ) {
                    final Element emailElem =
                        DOMUtil.addElementChildTo( contactElem, "e-mail" );
                    DOMUtil.setTextContentOf( emailElem, email );
                }
                if ( url != null ) {
                    final Element urlElem =
                        DOMUtil.addElementChildTo( contactElem, "url" );
                    DOMUtil.setTextContentOf( urlElem, url.toString() );
                }
            }
        }

        return statusElem;
    }

    ////////// private /////////////////////////////////////////////////////////

    private StatusService m_service;
}
/* vim:set et sw=4 ts=4: */
