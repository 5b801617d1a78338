/*
 * Returns directory contents as XML documents built by a DOMGenerator. GET lists the direct
 * entries of one directory, filtered by the listing filter and sorted by the comparator when one
 * is given. POST takes a text/uri-list of paths and returns a tree rooted at the request's
 * directory. In that tree, a directory is expanded only when its server path is one of the listed
 * paths or one of their ancestors. Both documents are wrapped by RestletUtil.getRepresentationOf
 * and set as the response entity.
 */
package com.ixnovex.util.restlet;

import com.ixnovex.platform.Platform;
import com.ixnovex.util.file.FileUtil;
import com.ixnovex.util.file.filter.DirectoryOnlyFilter;
import com.ixnovex.util.xml.DOMGenerator;
import com.ixnovex.util.xml.DOMUtil;
import com.noelios.restlet.local.DirectoryResource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;

import org.restlet.Directory;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Representation;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XMLDirectoryResource extends DirectoryResource {

    //////////////////////////////////////////////////////////////////////////
    ////  public constructors                                              ////

    /**
     * Construct an <code>XMLDirectoryResource</code>.
     *
     * @param directory The parent {@link Directory}.
     * @param request The current {@link Request}.
     * @param response The current {@link Response}.
     * @param listingFilter A {@link FileFilter} for
     * filtering directory listings.
     * @param treeFilter A {@link FileFilter} for
     * filtering directories for filesystem trees.
     * @param orderComparator A {@link Comparator} for
     * ordering files.
     * @param domGenerator A {@link DOMGenerator} for
     * converting {@link File}s to XML {@link Element}s.
     * @throws IOException if an error occurs.
     */
    public XMLDirectoryResource(
        Directory directory, Request request, Response response,
        FileFilter listingFilter, FileFilter treeFilter,
        Comparator<File> orderComparator,
        DOMGenerator<File> domGenerator
    ) throws IOException
    {
        super( directory, request, response );
        m_domGenerator = domGenerator;
        m_listingFilter = listingFilter;
        m_orderComparator = orderComparator;
        // A null tree filter falls back to DirectoryOnlyFilter. A null listing filter is passed to
        // FileUtil.listFiles unchanged, and a null comparator leaves the listing unsorted.
        m_treeFilter = treeFilter != null ? treeFilter : DirectoryOnlyFilter.INSTANCE;
    }

    //
    //////////////////////////////////////////////////////////////////////////
    ////  public methods overridden                                       ////

    public void acceptRepresentation( Representation entity ) throws ResourceException {
        Response response = getResponse();
        try {
            // Any other content type gives 415. This ResourceException, like the one for a missing
            // directory on the next line, is thrown out of the method rather than caught below.
            if ( !MediaType.TEXT_URI_LIST.equals( entity.getMediaType() ) ) {
                throw new ResourceException(
                    Status.CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE, "Content-Type must be text/uri-list"
                );
            }
            File dir = RestletUtil.getExistingFileOf( getRequest(), DirectoryOnlyFilter.INSTANCE );
            // Holds the paths to expand; a shared ancestor of several listed paths is stored only
            // once.
            Collection<String> descend = new HashSet<String>();
            InputStream is = entity.getStream();
            InputStreamReader isr = new InputStreamReader( is );
            BufferedReader br = new BufferedReader( isr );
            try {
                String line;
                while ( (line = br.readLine()) != null ) {
                    line = line.trim();
                    // Blank lines and lines starting with # are skipped.
                    if ( line.length() == 0 || line.startsWith( "#" ) )
                        continue;
                    // Only the URI's path is kept; a line that is not a valid URI gives 400.
                    String path = new URI( line ).getPath();
                    // Each path and all of its ancestors are added, so every directory on the way
                    // to a listed path is expanded too. For example, /a/b/c adds /a/b/c, /a/b, /a
                    // and /.
                    for ( File file = new File( path ); file != null; file = file.getParentFile() ) {
                        path = file.getPath();
                        // On Windows, backslashes become forward slashes, so stored entries use /
                        // on every platform.
                        if ( Platform.getType() == Platform.Type.Windows )
                            path = path.replace( '\\', '/' );
                        descend.add( path );
                    }
                }
            }
            finally {
                // Closing the reader also closes the entity stream, even when reading fails.
                br.close();
            }
            Document doc = generateTree( dir, descend );
            response.setEntity( RestletUtil.getRepresentationOf( doc ) );
        }
        catch ( IOException e ) {
            response.setStatus( Status.SERVER_ERROR_INTERNAL, e );
        }
        catch ( URISyntaxException e ) {
            response.setStatus( Status.CLIENT_ERROR_BAD_REQUEST, e );
        }
    }

    public boolean allowPost() {
        return true;
    }

    @Override
    public void handleGet() {
        Response response = getResponse();
        try {
            // Only an existing directory is accepted; otherwise the thrown status is set on the
            // response.
            File dir = RestletUtil.getExistingFileOf( getRequest(), DirectoryOnlyFilter.INSTANCE );
            Document doc = generateListing( dir );
            response.setEntity( RestletUtil.getRepresentationOf( doc ) );
        }
        catch ( ResourceException e ) {
            response.setStatus( e.getStatus(), e );
        }
    }

    //
    //////////////////////////////////////////////////////////////////////////
    // private:

    private final Comparator<File> m_orderComparator;
    private final DOMGenerator<File> m_domGenerator;
    private final FileFilter m_listingFilter;
    private final FileFilter m_treeFilter;

    private Document generateListing( File dir ) {
        final Document doc = DOMUtil.createDocument();
        final Element dirElement = m_domGenerator.toElement( dir, doc );
        doc.appendChild( dirElement );
        // When listFiles returns null, the document holds only the directory's own element.
        File[] files = FileUtil.listFiles( dir, m_listingFilter, false, false );
        if ( files != null ) {
            if ( m_orderComparator != null )
                Arrays.sort( files, m_orderComparator );
            for ( File file : files )
                dirElement.appendChild( m_domGenerator.toElement( file, doc ) );
        }
        return doc;
    }

    private Document generateTree( File dir, Collection<String> descend ) {
        final Document doc = DOMUtil.createDocument();
        final Element dirElement = m_domGenerator.toElement( dir, doc );
        doc.appendChild( dirElement );
        generateTreeRecursively( dir, descend, dirElement );
        return doc;
    }

    private void generateTreeRecursively(
        File dir, Collection<String> descend, Element dirElement
    )
    {
        Document doc = dirElement.getOwnerDocument();
        // Children pass through the tree filter, which by default allows directories only. Each
        // child is appended before the code decides whether to descend into it.
        File[] files = FileUtil.listFiles( dir, m_treeFilter, false, false );
        if ( files != null ) {
            Platform platform = Platform.getPlatform();
            for ( File file : files ) {
                Element elem = m_domGenerator.toElement( file, doc );
                dirElement.appendChild( elem );

                // The resolved file decides whether the entry is a directory, but the unresolved
                // file supplies the server path and is passed to the recursion.
                File special = platform.resolveSpecialFile( file );
                if ( special.isDirectory() ) {
                    String path = RestletUtil.getServerPathOf( file );
                    // Recursion happens only for paths collected in descend, so the tree's depth
                    // is bounded by the requested paths. If no listed path matches, only the first
                    // level is returned.
                    if ( descend.contains( path ) )
                        generateTreeRecursively( file, descend, elem );
                }
            }
        }
    }

}
