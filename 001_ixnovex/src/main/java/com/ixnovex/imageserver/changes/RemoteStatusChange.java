/*
 * Relays status events from the remote WebService to ChangesService. The nested Listener registers
 * with WebService when INSTANCE is initialized and wraps each RemoteServiceEvent unchanged.
 * Equality and hashing follow that event, so addChange skips an equal event that is still queued.
 */
package com.ixnovex.imageserver.changes;

import com.ixnovex.services.remote.RemoteServiceEvent;
import com.ixnovex.services.remote.RemoteStatusListener;
import com.ixnovex.services.remote.WebService;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An Encapsulation of a ChangesService Change for a remote status change.
 */
public final class RemoteStatusChange implements ChangesService.Change {

    static final class Listener implements RemoteStatusListener {
        static final Listener INSTANCE = new Listener();

        /**
         * {@inheritDoc}
         */
        @Override
        public void statusChanged( RemoteServiceEvent event ) {
            // No filtering happens here: every status change is queued, subject only to
            // addChange's duplicate check.
            ChangesService.addChange( new RemoteStatusChange( event ) );
        }

        private Listener() {
            WebService.addListener( this );
        }
    }

    private final RemoteServiceEvent m_event;

    private RemoteStatusChange( RemoteServiceEvent event ) {
        m_event = event;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object o ) {
        if ( !(o instanceof RemoteStatusChange) )
            return false;
        final RemoteStatusChange other = (RemoteStatusChange)o;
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
        // The event's four public fields become attributes of one element; event and action are
        // written through toString, while service and data are set as they are.
        final Element element = doc.createElement( "remote-status-change" );
        element.setAttribute( "service", m_event.service );
        element.setAttribute( "event", m_event.event.toString() );
        element.setAttribute( "action", m_event.action.toString() );
        element.setAttribute( "data", m_event.data );
        return element;
    }
} // class RemoteStatusChange
