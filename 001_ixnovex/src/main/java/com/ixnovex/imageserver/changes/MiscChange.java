/*
 * Wraps a free-form message as a change that any caller can create and pass to
 * ChangesService.addChange; it is encoded as a misc element with a message attribute.
 */
package com.ixnovex.imageserver.changes;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class MiscChange implements ChangesService.Change {

    private final String m_message;

    /**
     * The message must not be null: equals and hashCode call methods on it, and addChange's
     * HashSet calls hashCode.
     */
    public MiscChange( String message ) {
        m_message = message;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object o ) {
        if ( !(o instanceof MiscChange) )
            return false;
        final MiscChange other = (MiscChange)o;
        return m_message.equals( other.m_message );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        return m_message.hashCode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Element toElement( Document doc ) {
        final Element miscElement = doc.createElement( "misc" );
        miscElement.setAttribute( "message", m_message );
        return miscElement;
    }
} // class MiscChange
