/*
 * Carries image-import progress from ImageImporter to ChangesService as XML change elements. The
 * nested Listener registers with ImageImporter when INSTANCE is initialized, which
 * ChangesService's static initializer triggers. Each of its four callbacks builds the matching
 * II_Event subtype and passes a wrapping change to ChangesService.addChange. Because equals and
 * hashCode defer to the wrapped event, addChange ignores a change equal to one already queued and
 * not yet polled. toElement later maps the event type back to an element name and attributes.
 */
package com.ixnovex.imageserver.changes;

import com.ixnovex.image.importing.II_AvailableEvent;
import com.ixnovex.image.importing.II_CompletedEvent;
import com.ixnovex.image.importing.II_ErrorEvent;
import com.ixnovex.image.importing.II_Event;
import com.ixnovex.image.importing.II_ImportedEvent;
import com.ixnovex.image.importing.II_Listener;
import com.ixnovex.image.importing.ImageImporter;
import com.ixnovex.util.restlet.RestletUtil;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class ImageImporterChange implements ChangesService.Change {

    static final class Listener implements II_Listener {
        static final Listener INSTANCE = new Listener();

        /**
         * {@inheritDoc}
         */
        @Override
        public void importAvailable( int imageCount ) {
            // The count travels in the event and is written as the count attribute, so 12 becomes
            // count="12".
            final II_Event event = new II_AvailableEvent( imageCount );
            ChangesService.addChange( new ImageImporterChange( event ) );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void importCompleted() {
            final II_Event event = new II_CompletedEvent();
            ChangesService.addChange( new ImageImporterChange( event ) );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void importError( String message ) {
            II_Event event = new II_ErrorEvent( message );
            ChangesService.addChange( new ImageImporterChange( event ) );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void importedImage( File imageFile ) {
            II_Event event = new II_ImportedEvent( imageFile );
            ChangesService.addChange( new ImageImporterChange( event ) );
        }

        /**
         * Registration happens once, as a side effect of building INSTANCE; the private
         * constructor keeps any other instance from registering.
         */
        private Listener() {
            ImageImporter.addListener( this );
        }
    } // class Listener

    private final II_Event m_event;

    private ImageImporterChange( II_Event event ) {
        m_event = event;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object o ) {
        if ( !(o instanceof ImageImporterChange) )
            return false;
        final ImageImporterChange other = (ImageImporterChange)o;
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

        // The instanceof chain picks the tag: import-available with a count, import-completed with
        // no attributes, import-error with a message, and imported with the image file's server
        // path.
        if ( m_event instanceof II_AvailableEvent ) {
            final II_AvailableEvent aEvent = (II_AvailableEvent)m_event;
            element = doc.createElement( "import-available" );
            element.setAttribute( "count", String.valueOf( aEvent.getImageCount() ) );
        }
        else if ( m_event instanceof II_CompletedEvent ) {
            element = doc.createElement( "import-completed" );
        }
        else if ( m_event instanceof II_ErrorEvent ) {
            final II_ErrorEvent eEvent = (II_ErrorEvent)m_event;
            element = doc.createElement( "import-error" );
            element.setAttribute( "message", eEvent.getError() );
        }
        else if ( m_event instanceof II_ImportedEvent ) {
            final II_ImportedEvent iEvent = (II_ImportedEvent)m_event;
            element = doc.createElement( "imported" );
            final String serverPath = RestletUtil.getServerPathOf( iEvent.getFile() );
            element.setAttribute( "path", serverPath );
        }
        else {
            // An II_Event subtype not handled above throws here, so a new event type needs its own
            // branch before the listener may emit it.
            throw new IllegalStateException(
                "Unaccounted-for m_event: " + m_event.getClass().getSimpleName()
            );
        }

        return element;
    }
} // class ImageImporterChange
