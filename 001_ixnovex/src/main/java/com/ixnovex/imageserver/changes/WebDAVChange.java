/*
 * Translates WebDAV operation events from WebDAVResource into change elements for ChangesService's
 * polled change list. The nested Listener registers with WebDAVResource when INSTANCE is
 * initialized and passes each event, wrapped, to addChange. addChange uses this class's
 * event-based equality to skip a change equal to one still queued. toElement chooses an element
 * for each event subtype and then stamps the event's set ID on it.
 */
package com.ixnovex.imageserver.changes;

import com.ixnovex.util.restlet.RestletUtil;
import com.ixnovex.util.restlet.WebDAVCopiedEvent;
import com.ixnovex.util.restlet.WebDAVCopyBeginEvent;
import com.ixnovex.util.restlet.WebDAVDeletedEvent;
import com.ixnovex.util.restlet.WebDAVErrorEvent;
import com.ixnovex.util.restlet.WebDAVEvent;
import com.ixnovex.util.restlet.WebDAVListener;
import com.ixnovex.util.restlet.WebDAVResource;
import com.ixnovex.util.xml.DOMUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

final class WebDAVChange implements ChangesService.Change {

    static final class Listener implements WebDAVListener {
        static final Listener INSTANCE = new Listener();

        /**
         * {@inheritDoc}
         */
        @Override
        public void gotWebDAVEvent( WebDAVEvent event ) {
            ChangesService.addChange( new WebDAVChange( event ) );
        }

        private Listener() {
            WebDAVResource.addListener( this );
        }
    } // class Listener

    private final WebDAVEvent m_event;

    private WebDAVChange( WebDAVEvent event ) {
        m_event = event;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object o ) {
        if ( !(o instanceof WebDAVChange) )
            return false;
        final WebDAVChange other = (WebDAVChange)o;
        return m_event.equals( other.m_event );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        return m_event.hashCode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Element toElement( Document doc ) {
        final Element element;

        // A copied event reports the source and destination server paths; its move flag comes from
        // the event's primary event, not from this event itself.
        if ( m_event instanceof WebDAVCopiedEvent ) {
            final WebDAVCopiedEvent cEvent = (WebDAVCopiedEvent)m_event;
            element = doc.createElement( "webdav-copied" );
            element.setAttribute( "path-from", RestletUtil.getServerPathOf( cEvent.getFrom() ) );
            element.setAttribute( "path-to", RestletUtil.getServerPathOf( cEvent.getTo() ) );
            element.setAttribute( "move", cEvent.getPrimaryEvent().isMove() ? "1" : "0" );
        }
        else if ( m_event instanceof WebDAVCopyBeginEvent ) {
            // The begin event supplies its own count and move flag, both written as attributes.
            final WebDAVCopyBeginEvent cEvent = (WebDAVCopyBeginEvent)m_event;
            element = doc.createElement( "webdav-copy" );
            element.setAttribute( "count", Integer.toString( cEvent.getCount() ) );
            element.setAttribute( "move", cEvent.isMove() ? "1" : "0" );
        }
        else if ( m_event instanceof WebDAVDeletedEvent ) {
            element = doc.createElement( "webdav-deleted" );
            element.setAttribute( "path", RestletUtil.getServerPathOf( ((WebDAVDeletedEvent)m_event).getFile() ) );
        }
        else if ( m_event instanceof WebDAVErrorEvent ) {
            final WebDAVErrorEvent eEvent = (WebDAVErrorEvent)m_event;
            element = doc.createElement( "webdav-error" );
            element.setAttribute( "message", eEvent.getMessage() );
            final Throwable t = eEvent.getThrown();
            // A child element for the exception is added only when one was recorded, so a
            // message-only error stays a single element.
            if ( t != null )
                DOMUtil.addThrowableElementTo( element, t );
        }
        else {
            // Any other WebDAVEvent subtype throws, so a new subtype needs its own branch here.
            throw new IllegalStateException(
                "Unaccounted-for m_event: " + m_event.getClass().getSimpleName()
            );
        }

        // This line is reached only after one of the four branches, so every WebDAV element
        // carries the event's set ID in addition to the seqID that ChangesService adds.
        element.setAttribute( "id", String.valueOf( m_event.getSetID() ) );
        return element;
    }
} // class WebDAVChange
