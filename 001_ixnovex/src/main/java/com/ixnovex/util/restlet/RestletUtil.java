package com.ixnovex.util.restlet;

import com.noelios.restlet.local.DirectoryResource;

import java.io.File;
import java.io.FileFilter;
import java.nio.file.Path;
import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

import org.restlet.data.Form;
import org.restlet.data.LocalReference;
import org.restlet.data.MediaType;
import org.restlet.data.Reference;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.DomRepresentation;
import org.restlet.resource.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.StringRepresentation;
import org.w3c.dom.Document;

/**
 * Utility functions for the server: the server root directory (the folder
 * that request paths are relative to), the files that requests name,
 * headers and representations.
 * <p>
 * A request's path is the rest of its URI after the route it matched,
 * decoded, e.g. "/2008/a.jpg"; a server path is a file's path relative to
 * the server root in the same form ("/" for the root itself).
 */
public final class RestletUtil {

    ////////// public /////////////////////////////////////////////////////////

    /**
     * Add a {@link ServerRootListener} to be told when the server root
     * directory changes.
     */
    public static void addServerRootListener( ServerRootListener l ) {
        m_listeners.add( l );
    }

    /**
     * Get the file a request's path names, which must exist.
     *
     * @throws ResourceException 403 if the path leads outside the server
     * root; 404 if the file does not exist.
     */
    public static File getExistingFileOf( Request request )
        throws ResourceException
    {
        return getExistingFileOf( request, null );
    }

    /**
     * Get the file a request's path names, which must exist and be accepted
     * by the filter.
     *
     * @param filter The {@link FileFilter} or <code>null</code> for any.
     * @throws ResourceException 403 if the path leads outside the server
     * root; 404 if the file does not exist or the filter rejects it.
     */
    public static File getExistingFileOf( Request request, FileFilter filter )
        throws ResourceException
    {
        final File file = getFileOf( request );
        if ( !file.exists() || filter != null && !filter.accept( file ) )
            throw new ResourceException(
                Status.CLIENT_ERROR_NOT_FOUND,
                '"' + getPathOf( request ) + "\": not found"
            );
        return file;
    }

    /**
     * Get the file a request's path names; it need not exist.
     *
     * @throws ResourceException 403 if the path leads outside the server
     * root.
     */
    public static File getFileOf( Request request ) throws ResourceException {
        final String path = getPathOf( request );
        final File file = new File( getServerRootDirectory(), path );
        if ( !isUnderServerRoot( file ) )
            throw new ResourceException(
                Status.CLIENT_ERROR_FORBIDDEN,
                '"' + path + "\": outside the server root"
            );
        return file;
    }

    /**
     * Get the value of a request's header.
     *
     * @return Returns the value or <code>defaultValue</code> if the request
     * has no such header.
     */
    public static String getHeaderValue( Request request, String name,
                                         String defaultValue ) {
        final Form headers =
            (Form)request.getAttributes().get( HEADERS_ATTRIBUTE );
        final String value =
            headers != null ? headers.getFirstValue( name, true ) : null;
        return value != null ? value : defaultValue;
    }

    /**
     * Get a request's path: the decoded rest of its URI after the route.
     */
    public static String getPathOf( Request request ) {
        String path = request.getResourceRef().getRemainingPart();
        if ( path == null )
            return null;
        final int query = path.indexOf( '?' );
        if ( query >= 0 )
            path = path.substring( 0, query );
        return Reference.decode( path );
    }

    /**
     * Get an XML representation of a DOM {@link Document}.
     */
    public static DomRepresentation getRepresentationOf( Document doc ) {
        return DomRepresentationFactory.newInstance( doc );
    }

    /**
     * Get a "text/plain" representation of strings, one a line.
     */
    public static Representation getRepresentationOf( String[] strings ) {
        final StringBuilder sb = new StringBuilder();
        for ( String s : strings )
            sb.append( s ).append( '\n' );
        return new StringRepresentation( sb.toString(), MediaType.TEXT_PLAIN );
    }

    /**
     * Get the file a request's path names, which the request must give; the
     * file need not exist.
     *
     * @throws ResourceException 400 if the request gives no path; 403 if the
     * path leads outside the server root.
     */
    public static File getRequiredFileOf( Request request )
        throws ResourceException
    {
        final String path = getPathOf( request );
        if ( path == null || path.length() == 0 )
            throw new ResourceException(
                Status.CLIENT_ERROR_BAD_REQUEST, "path required"
            );
        return getFileOf( request );
    }

    /**
     * Get the value of a request's header, which must be given.
     *
     * @throws ResourceException 400 if the request has no such header.
     */
    public static String getRequiredHeaderValue( Request request, String name )
        throws ResourceException
    {
        final String value = getHeaderValue( request, name, null );
        if ( value == null )
            throw new ResourceException(
                Status.CLIENT_ERROR_BAD_REQUEST, '"' + name + "\" header required"
            );
        return value;
    }

    /**
     * Get the root directory of the {@link org.restlet.Directory} of a
     * {@link DirectoryResource}.
     */
    public static File getRootDirectoryOf( DirectoryResource resource ) {
        return new LocalReference(
            resource.getDirectory().getRootRef().toString()
        ).getFile();
    }

    /**
     * Get the server path of a file: its path relative to the server root,
     * e.g. "/2008/a.jpg", or its absolute path if it is not under the server
     * root.
     *
     * @return Returns said path or <code>null</code> for a <code>null</code>
     * file.
     */
    public static String getServerPathOf( File file ) {
        if ( file == null )
            return null;
        final Path path = normalized( file );
        final Path root = normalized( getServerRootDirectory() );
        if ( !path.startsWith( root ) )
            return path.toString();
        return '/' + root.relativize( path ).toString().replace( File.separatorChar, '/' );
    }

    /**
     * Get the server path of a file given by its absolute path.
     *
     * @see #getServerPathOf(File)
     */
    public static String getServerPathOf( String absolutePath ) {
        return getServerPathOf( new File( absolutePath ) );
    }

    /**
     * Get the server root directory.
     */
    public static File getServerRootDirectory() {
        return m_serverRoot;
    }

    /**
     * Is a header of the request "T" (or "true"), as with a header saying
     * that a path is absolute?
     */
    public static boolean isAbsolutePath( Request request, String headerName ) {
        final String value = getHeaderValue( request, headerName, "F" );
        return value.equalsIgnoreCase( "T" ) || value.equalsIgnoreCase( "true" );
    }

    /**
     * Is the file the server root directory or under it?
     */
    public static boolean isUnderServerRoot( File file ) {
        return normalized( file ).startsWith(
            normalized( getServerRootDirectory() )
        );
    }

    /**
     * Set a header to send with a response.
     */
    public static void setHeaderValue( Response response, String name,
                                       String value ) {
        Form headers = (Form)response.getAttributes().get( HEADERS_ATTRIBUTE );
        if ( headers == null ) {
            headers = new Form();
            response.getAttributes().put( HEADERS_ATTRIBUTE, headers );
        }
        headers.set( name, value, true );
    }

    /**
     * Set the server root directory and tell the
     * {@link ServerRootListener}s.
     */
    public static void setServerRootDirectory( File dir ) {
        m_serverRoot = dir;
        for ( ServerRootListener l : m_listeners )
            l.serverRootChanged( dir );
    }

    ////////// private ////////////////////////////////////////////////////////

    private RestletUtil() {
    }

    private static Path normalized( File file ) {
        return file.toPath().toAbsolutePath().normalize();
    }

    /**
     * The attribute of a request or response that holds its HTTP headers.
     */
    private static final String HEADERS_ATTRIBUTE = "org.restlet.http.headers";

    private static final Collection<ServerRootListener> m_listeners =
        new CopyOnWriteArrayList<ServerRootListener>();

    private static volatile File m_serverRoot;
}
/* vim:set et sw=4 ts=4: */
