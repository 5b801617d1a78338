/*
 * Handles WebDAV-style requests on files under the server root: GET on plain files, delete by
 * moving to the platform trash, MKCOL to create a directory, and COPY or MOVE to the path in the
 * Destination header. copyOrMove checks the destination, picks the success status, then renames,
 * moves or copies. A directory copy, or a cross-directory move that failed, runs on a low-priority
 * CopyThread and is answered with 202 at once. That thread reports to listeners as one
 * WebDAVCopyBeginEvent followed by copied, deleted and error events that share its set ID. The
 * listener list is static, shared by all instances and guarded by a read-write lock.
 */
package com.ixnovex.util.restlet;

import com.ixnovex.platform.Platform;
import com.ixnovex.util.TextUtil;
import com.ixnovex.util.file.FileCopyMonitor;
import com.ixnovex.util.file.FileDeleteMonitor;
import com.ixnovex.util.file.FileUtil;
import com.ixnovex.util.file.filter.FileOnlyFilter;
import com.ixnovex.util.file.filter.VisibleFileFilter;
import com.noelios.restlet.local.DirectoryResource;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;

/**
 * A <code>WebDAVResource</code> represents a resource on a WebDAV server.
 */
public final class WebDAVResource extends DirectoryResource {

    //////////////////////////////////////////////////////////////////////////
    ////  public constructors                                             ////

    /**
     * @see com.noelios.restlet.local.DirectoryResource#DirectoryResource(
     * org.restlet.Directory,Request,Response )
     */
    public WebDAVResource( WebDAVDirectory directory, Request request, Response response )
        throws IOException
    {
        // An IOException from the superclass propagates; WebDAVDirectory.findTarget turns it into
        // a logged null.
        super( directory, request, response );
    }

    //
    //////////////////////////////////////////////////////////////////////////
    ////  public methods                                                  ////

    /**
     * Add a {@link WebDAVListener} to be notified when WebDAV events occur.
     *
     * @param l The {@link WebDAVListener} to add.
     */
    public static void addListener( WebDAVListener l ) {
        // The write lock excludes the read lock held in notifyListenersAbout, so the LinkedList is
        // never changed while it is being iterated. Adding the same listener twice makes it
        // receive every event twice.
        m_lock.writeLock().lock();
        try {
            m_listeners.add( l );
        }
        finally {
            m_lock.writeLock().unlock();
        }
    }

    /**
     * These flags report that COPY, MKCOL and MOVE are accepted; handleCopy, handleMkcol and
     * handleMove do the work.
     */
    public boolean allowCopy() {
        return true;
    }

    public boolean allowMkcol() {
        return true;
    }

    public boolean allowMove() {
        return true;
    }

    public void handleCopy() {
        try {
            // A failed check comes back as a ResourceException, and its status is set on the
            // response instead of being thrown further.
            copyOrMove( false );
        }
        catch ( ResourceException e ) {
            getResponse().setStatus( e.getStatus(), e );
        }
    }

    public void removeRepresentations() throws ResourceException {
        // The file named by the request path is resolved under the server root.
        File serverRoot = RestletUtil.getRootDirectoryOf( this );
        String filePath = RestletUtil.getPathOf( getRequest() );
        File file = new File( serverRoot, filePath );
        // A missing file gives 404 and a refused trash move gives 500; both are thrown to the
        // caller. Success is 204, with no body.
        if ( !file.exists() ) {
            throw new ResourceException(
                Status.CLIENT_ERROR_NOT_FOUND, '"' + file.getAbsolutePath() + "\": not found"
            );
        }
        // The file or directory is moved to the platform trash, not removed outright.
        if ( !Platform.getPlatform().moveFilesToTrash( file ) )
            throw new ResourceException(
                Status.SERVER_ERROR_INTERNAL, '"' + file.getAbsolutePath() + "\": could not delete"
            );
        getResponse().setStatus( Status.SUCCESS_NO_CONTENT );
    }

    @Override
    public void handleGet() {
        try {
            // Called only for its check: it throws when the path is missing or rejected by
            // FileOnlyFilter, so nothing is served by super.handleGet in that case.
            RestletUtil.getExistingFileOf( getRequest(), FileOnlyFilter.INSTANCE );
            super.handleGet();
        }
        catch ( ResourceException e ) {
            getResponse().setStatus( e.getStatus(), e );
        }
    }

    public void handleMkcol() {
        Response response = getResponse();
        try {
            File colDir = RestletUtil.getRequiredFileOf( getRequest() );
            // An existing target gives 409. mkdir creates only the last path element, so a missing
            // parent makes it fail and yields 500.
            if ( colDir.exists() ) {
                throw new ResourceException(
                    Status.CLIENT_ERROR_CONFLICT, '"' + colDir.getAbsolutePath() + "\": already exists"
                );
            }
            if ( !colDir.mkdir() )
                throw new ResourceException(
                    Status.SERVER_ERROR_INTERNAL, '"' + colDir.getAbsolutePath() + "\": could not create"
                );
            response.setStatus( Status.SUCCESS_CREATED );
        }
        catch ( ResourceException e ) {
            response.setStatus( e.getStatus(), e );
        }
        catch ( Throwable t ) {
            // Any other failure is printed and reported as 500, so the request still gets a
            // status.
            t.printStackTrace();
            response.setStatus( Status.SERVER_ERROR_INTERNAL, t );
        }
    }

    public void handleMove() {
        try {
            // Same as handleCopy, but the source is removed once it has been moved.
            copyOrMove( true );
        }
        catch ( ResourceException e ) {
            getResponse().setStatus( e.getStatus(), e );
        }
    }

    //
    //////////////////////////////////////////////////////////////////////////
    ////  private inner classes                                            ////

    /**
     * A temporary instance of a <code>CopyThread</code> is used to accomplish
     * a multi-file copy (or "move").
     */
    private static final class CopyThread extends Thread {

        //////////////////////////////////////////////////////////////////////
        ////  public methods                                              ////

        @Override
        public void run() {
            // A move passes no filter, so every file is copied before the source is deleted; a
            // copy passes VisibleFileFilter.
            final FileFilter filter = m_isMove ? null : VisibleFileFilter.INSTANCE;
            // Counted with the same filter that the copy below uses.
            final int fileCount = FileUtil.countFiles( m_from, filter );
            final WebDAVCopyBeginEvent cbEvent =
                new WebDAVCopyBeginEvent( fileCount, m_isMove );
            // Sent before any copying starts; its ID becomes the set ID of every later event from
            // this thread.
            notifyListenersAbout( cbEvent );
            try {
                FileUtil.copy(
                    m_from, m_to,
                    filter, true,
                    new FileCopyMonitor() {
                        @Override
                        public void fileCopied( File from, File to ) {
                            notifyListenersAbout(
                                new WebDAVCopiedEvent( from, to, cbEvent )
                            );
                        }
                    }
                );
                // Source deletion starts only after FileUtil.copy returns without throwing; a copy
                // failure jumps to the catch and leaves the source in place.
                if ( m_isMove ) {
                    FileUtil.delete(
                        m_from, null, true,
                        new FileDeleteMonitor() {
                            @Override
                            public void fileDeleted( File file, boolean success ) {
                                // Each deletion is reported on its own: success as a deleted
                                // event, failure as an error event naming the file.
                                notifyListenersAbout(
                                    success ?
                                    new WebDAVDeletedEvent( file, cbEvent ) :
                                    new WebDAVErrorEvent(
                                        '"' + file.getAbsolutePath() + "\": could not delete", cbEvent
                                    )
                                );
                            }
                        }
                    );
                }
            }
            catch ( Throwable t ) {
                // Any failure ends the thread with a single error event tied to the begin event;
                // the client already has its 202 and learns nothing of it.
                t.printStackTrace();
                notifyListenersAbout( new WebDAVErrorEvent( t, cbEvent ) );
            }
        }

        //
        //////////////////////////////////////////////////////////////////////
        // package:

        CopyThread( File from, File to, boolean isMove ) {
            super( CopyThread.class.getSimpleName() );
            m_from = from;
            m_to = to;
            m_isMove = isMove;
        }

        //////////////////////////////////////////////////////////////////////
        // private:

        private final File m_from;
        private final File m_to;
        private final boolean m_isMove;

    } // class CopyThread

    //
    //////////////////////////////////////////////////////////////////////////
    // private:

    private void copyOrMove( boolean isMove ) throws ResourceException {
        // Shared by COPY and MOVE. Every validation failure is thrown as a ResourceException, and
        // the calling handle method turns it into the response status.
        final Request request = getRequest();
        final Response response = getResponse();

        final String destHeader =
            RestletUtil.getRequiredHeaderValue( request, "Destination" );
        // When the Overwrite header is absent it defaults to T, so an existing destination may be
        // replaced unless the client sends another value.
        final String overwrite =
            RestletUtil.getHeaderValue( request, "Overwrite", "T" );

        // When true, the destination below is used as a filesystem path rather than being resolved
        // under the server root.
        final boolean destinationIsAbsolute =
            RestletUtil.isAbsolutePath( request, "X-DestinationIsAbsolutePath" );

        try {
            // The URI is built only to reject a malformed Destination with 400; the parsed value
            // is discarded.
            new URI( destHeader );
        }
        catch ( URISyntaxException e ) {
            throw new ResourceException( Status.CLIENT_ERROR_BAD_REQUEST, e );
        }
        String destPath;
        destPath = TextUtil.decodeURL( destHeader );

        final File fromFile = RestletUtil.getExistingFileOf( request );
        final String id = request.getResourceRef().getBaseRef().getIdentifier();
        String destFilePath = destPath.substring( id.length() ); // strip server path
        final File destFile =
            destinationIsAbsolute ?
                new File( destFilePath ) :
                new File( RestletUtil.getRootDirectoryOf( this ), destFilePath );
        // A destination outside the server root is refused with 403.
        if ( !RestletUtil.isUnderServerRoot( destFile ) )
            throw new ResourceException(
                Status.CLIENT_ERROR_FORBIDDEN, '"' + destFilePath + "\": outside the server root"
            );
        // All later checks and file operations use the file returned by the platform's
        // resolveSpecialFile, not destFile.
        final File toFile = Platform.getPlatform().resolveSpecialFile( destFile );

        final File toParentDir = toFile.getParentFile();
        // Copying or moving a file onto itself is refused with 403.
        if ( fromFile.equals( toFile ) ) {
            throw new ResourceException(
                Status.CLIENT_ERROR_FORBIDDEN, "Source and Destination are the same"
            );
        }
        // A shared parent directory lets a move be done as a plain rename.
        final boolean inSameDirectory = fromFile.getParentFile().equals( toParentDir );

        Status successStatus;
        // For an existing destination, Overwrite must be T and the file writable, and success is
        // 204. A new destination needs an existing parent, otherwise 409, and success is 201.
        if ( toFile.exists() ) {
            if ( !"T".equals( overwrite ) ) {
                throw new ResourceException(
                    Status.CLIENT_ERROR_PRECONDITION_FAILED, "Destination already exists and Overwrite is not 'T'"
                );
            }
            if ( !toFile.canWrite() )
                throw new ResourceException( Status.CLIENT_ERROR_LOCKED, "Destination can not be overwritten" );
            successStatus = Status.SUCCESS_NO_CONTENT;
        }
        else {
            if ( !toParentDir.exists() ) {
                throw new ResourceException(
                    Status.CLIENT_ERROR_CONFLICT, '"' + RestletUtil.getServerPathOf( toParentDir ) + "\": not found"
                );
            }
            successStatus = Status.SUCCESS_CREATED;
        }

        try {
            // done starts true only for a move, so a copy always takes the copy branch below. A
            // failed cross-directory move resets it so the code falls back to copying. A rename
            // failure is not caught here and ends as 500.
            boolean done = isMove;
            if ( isMove ) {
                if ( inSameDirectory )
                    FileUtil.rename( fromFile, toFile );
                else
                try {
                    FileUtil.move( fromFile, toFile );
                }
                catch ( IOException e ) {
                    done = false;                                       // fall back to copying
                }
            }
            if ( !done ) {
                if ( fromFile.isDirectory() ) {
                    // A directory is copied on a background thread at minimum priority. The
                    // response is 202 before the copy finishes, and its outcome reaches only
                    // listeners.
                    Thread t = new CopyThread( fromFile, toFile, isMove );
                    t.setPriority( Thread.MIN_PRIORITY );
                    t.start();
                    successStatus = Status.SUCCESS_ACCEPTED;
                }
                else {
                    // Single files are copied synchronously. For a move, the source is then
                    // deleted; if that fails, the new copy is removed so the source stays the only
                    // copy, and the request ends with 500.
                    FileUtil.copyFile( fromFile, toFile );
                    if ( isMove ) {
                        if ( !fromFile.delete() ) {
                            toFile.delete();                            // rollback
                            throw new IOException( '"' + fromFile.getAbsolutePath() + "\": could not delete" );
                        }
                    }
                }
            }

            response.setStatus( successStatus );
        }
        catch ( IOException e ) {
            // IOExceptions from rename, copy or the failed delete are printed and turned into 500.
            e.printStackTrace();
            throw new ResourceException( Status.SERVER_ERROR_INTERNAL, e );
        }
    }

    /**
     * Runs listeners on the calling thread, which for copy events is the CopyThread, while holding
     * the read lock, so addListener waits until delivery ends. A listener must not call
     * addListener, because the read lock cannot be upgraded to the write lock. A listener that
     * throws ends delivery of that event to the rest.
     */
    private static void notifyListenersAbout( WebDAVEvent event ) {
        m_lock.readLock().lock();
        try {
            for ( WebDAVListener l : m_listeners )
                l.gotWebDAVEvent( event );
        }
        finally {
            m_lock.readLock().unlock();
        }
    }

    //
    //////////////////////////////////////////////////////////////////////////
    // private:

    private static final Collection<WebDAVListener> m_listeners =
        new LinkedList<WebDAVListener>();

    /**
     * Many notifications may read the list at once, while additions are exclusive.
     */
    private static final ReadWriteLock m_lock = new ReentrantReadWriteLock();

}
