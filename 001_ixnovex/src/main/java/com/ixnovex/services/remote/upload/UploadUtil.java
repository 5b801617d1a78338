package com.ixnovex.services.remote.upload;

import com.ixnovex.services.remote.RemoteServiceEvent;
import com.ixnovex.services.remote.RemoteStatusListener;
import com.ixnovex.services.remote.WebService;
import com.ixnovex.util.file.FileUtil;
import com.ixnovex.util.restlet.RestletUtil;

import java.io.File;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * What the {@link RemoteUpload}s of the services share: the files an upload
 * document names and the paths of a service's folder.
 */
public final class UploadUtil {

    /**
     * The files of an upload document's <code>file</code> elements: relative
     * to the server root (aliases resolved) unless marked absolute.
     *
     * @throws ResourceException (404) if a file is not there.
     */
    public static ArrayList<File> getFiles( Document xml )
        throws ResourceException
    {
        final NodeList files = xml.getElementsByTagName( "file" );
        final ArrayList<File> fileList = new ArrayList<File>();
        for ( int i = 0; i < files.getLength(); i++ ) {
            final String file = decode( files.item( i ).getTextContent() );
            final File realone;
            if ( "".equals( ((Element)files.item( i )).getAttribute( "absolute" ) ) )
                realone = FileUtil.resolveAliasFile(
                    new File( RestletUtil.getServerRootDirectory(), file )
                );
            else
                realone = new File( file );
            if ( !realone.exists() )
                throw new ResourceException(
                    Status.CLIENT_ERROR_NOT_FOUND, "\"" + file + "\": not found"
                );
            fileList.add( realone );
        }
        return fileList;
    }

    /**
     * A URL-encoded path, decoded.
     */
    public static String decode( String file ) {
        try {
            return URLDecoder.decode( file, "UTF-8" );
        }
        catch ( UnsupportedEncodingException e ) {
            return file;
        }
    }

    /**
     * The part of a path after the service's folder.
     */
    public static String relative( String service, String path ) {
        final String file = path.replaceAll( "\\\\", "/" );
        return file.substring(
            file.lastIndexOf( "/" + service + "/" ) + service.length() + 2
        );
    }

    /**
     * A folder of the service's folder in the server root.
     */
    public static File serviceDir( String service, String dir ) {
        return FileUtil.resolveAliasFile(
            new File( new File( RestletUtil.getServerRootDirectory(), service ), dir )
        );
    }

    /**
     * Parse an XML document from a string.
     */
    public static Document parse( String xml ) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
            new InputSource( new StringReader( xml ) )
        );
    }

    /**
     * Tell the listeners that a file's upload to a folder of the service
     * starts.
     */
    public static void uploadStarting( String service, String directory, File file ) {
        final RemoteServiceEvent evt = new RemoteServiceEvent(
            service + (directory.equals( "" ) ? "" : "/" + directory),
            RemoteServiceEvent.SyncEvent.upload, RemoteServiceEvent.SyncAction.start
        );
        evt.data = file.getAbsolutePath();
        for ( RemoteStatusListener listener : WebService.listeners )
            listener.statusChanged( evt );
    }

    private UploadUtil() {
    }
}
/* vim:set et sw=4 ts=4: */
