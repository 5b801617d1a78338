package com.ixnovex.imageserver.changes;

import com.ixnovex.util.restlet.RestletUtil;
import com.ixnovex.util.xml.DOMUtil;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.restlet.Restlet;
import org.restlet.data.Method;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The ChangesService class is a Restlet that services "Ajax polls."
 * When the client requests a change list and there are no changes to report,
 * we don't return a response and let the client time out.
 * This is to save the network traffic that would be occasioned by returning
 * an identical, empty change list.
 */
public final class ChangesService extends Restlet {

    /**
     * A Change is one of the many events that may occur in the application.
     */
    public interface Change {

        /**
         * Encode this Change into an XML-DOM element.
         *
         * @param document The DOM document from which to create the Element.
         * @return Returns that Element.
         */
        Element toElement( Document document );
    } // interface Change

    /**
     * Add a Change to the ChangesService.
     *
     * @param change The Change to add.
     */
    public static void addChange( final Change change ) {
        // The set and the queue change together under this lock, so an equal Change already
        // waiting is dropped rather than queued twice.
        synchronized ( m_changeSet ) {
            if ( m_changeSet.add( change ) )
                try {
                    // The queue is unbounded, so put never blocks; if interrupted anyway, the
                    // change stays in the set but not in the queue.
                    m_changeQ.put( change );
                }
                catch ( InterruptedException ignored ) {
                }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handle( final Request request, final Response response ) {
        // The method check and the blocking take follow the base handling.
        super.handle( request, response );
        try {
            if ( !request.getMethod().equals( Method.GET ) )
                throw new ResourceException( Status.CLIENT_ERROR_METHOD_NOT_ALLOWED );

            // Blocks this request's thread until some Change arrives; with nothing to report, no
            // response is sent and the client times out.
            final Change change = m_changeQ.take();
            final Document doc = getChangeList( change );

            response.setEntity( RestletUtil.getRepresentationOf( doc ) );
        }
        catch ( InterruptedException ie ) {
            // Ignore.  The client will time out.
        }
        catch ( ResourceException e ) {
            response.setStatus( e.getStatus(), e );
        }
    }

    /**
     * Poll the change queue for everything contained therein, put all the
     * changes in the returned Document, and return it.
     *
     * @param change The first change, in case the caller had to block until
     * the queue was non-empty.
     * @return Returns a Document containing all the queued Changes encoded
     * as XML-DOM elements.
     */
    private static Document getChangeList( Change change ) {
        assert change != null;
        final Document doc = DOMUtil.createDocument();
        final Element changesElement = DOMUtil.addElementChildTo( doc, "changes" );

        // Taking the same lock as addChange keeps a Change from being added to the set after
        // draining but before clear, which would leave it unqueued and blocking later duplicates.
        synchronized ( m_changeSet ) {
            do {
                final Element changeElement = change.toElement( doc );
                // Sequence IDs rise by one for each Change sent, across all responses; with three
                // queued changes and a counter at 4, they get 5, 6 and 7.
                changeElement.setAttribute( "seqID", String.valueOf( ++m_sequenceID ) );
                changesElement.appendChild( changeElement );

                change = m_changeQ.poll();
            } while ( change != null );

            // Clearing lets Changes equal to ones just sent be queued again.
            m_changeSet.clear();
        }

        return doc;
    }

    private static final Set<Change> m_changeSet = new HashSet<Change>();
    private static final BlockingQueue<Change> m_changeQ = new LinkedBlockingQueue<Change>();

    /**
     * Only read and written while holding the m_changeSet lock.
     */
    private static int m_sequenceID;

    /**
     * Static class initializer to turn on the Listeners that we want to
     * report.
     */
    static {
        // Referring to each INSTANCE loads its Listener class, whose constructor registers it; the
        // array itself is never used.
        final Object[] changeListenersToLoad = new Object[] {
                DirectoryTreeChange.Listener.INSTANCE,
                ImageImporterChange.Listener.INSTANCE,
                IndexChange.Listener.INSTANCE,
                RemoteStatusChange.Listener.INSTANCE,
                WebDAVChange.Listener.INSTANCE
        };
    }
} // class ChangesService
