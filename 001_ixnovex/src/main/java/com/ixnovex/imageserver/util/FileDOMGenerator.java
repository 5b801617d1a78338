/*
 * Builds a DOM element that describes one file or directory for a client listing. The file is
 * first resolved through the platform, and that resolved file decides whether the element is a
 * "directory" or a "file". A file also gets its size and its modification time in seconds. Both
 * kinds then get a name, a display name, a read-only flag, parent information unless the file is
 * the server root, and an optional web service name. The shared INSTANCE keeps no state, so one
 * instance serves every call.
 */
package com.ixnovex.imageserver.util;

import com.ixnovex.platform.Platform;
import com.ixnovex.services.remote.WebService;
import com.ixnovex.util.file.ResolvedAliasFile;
import com.ixnovex.util.restlet.RestletUtil;
import com.ixnovex.util.xml.DOMGenerator;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Generates a DOM {@link Element} corresponding to a {@link File}.
 */
public class FileDOMGenerator implements DOMGenerator<File> {

    public static final FileDOMGenerator INSTANCE = new FileDOMGenerator();

    /**
     * @inheritDoc
     */
    @Override
    public Element toElement(File file, Document doc) {
        final Platform platform = Platform.getPlatform();
        final File pfile = platform.resolveSpecialFile(file);
        final boolean isDir = pfile.isDirectory();
        final long size;
        final long modified;
        final Element elem;
        if ( isDir ) {
            elem = doc.createElement( "directory" );
        } else {
            size = file.length();
            // Converts milliseconds to whole seconds, so 1500 ms becomes 1.
            modified = file.lastModified() / 1000L;
            elem = doc.createElement( "file" );
            elem.setAttribute( "size", String.valueOf(size) );
            elem.setAttribute( "modified", String.valueOf(modified) );
        }

        // fixName turns a null or empty name into "/" and, on Windows, turns backslashes into
        // forward slashes.
        elem.setAttribute( "name", fixName( pfile.getName() ) );

        final File fileForDisplayName;
        // A resolved alias is displayed under the alias's own name rather than under the name of
        // its target.
        if ( file instanceof ResolvedAliasFile )
            fileForDisplayName = ((ResolvedAliasFile)file).getAliasFile();
        else
            fileForDisplayName = file;

        elem.setAttribute(
            "displayname", platform.getDisplayNameOf( fileForDisplayName )
        );

        final boolean isReadOnly = !pfile.canWrite();
        elem.setAttribute( "read-only", isReadOnly ? "1" : "0" );

        //
        // The server root directory gets no "parent" attribute.
        //
        if ( !RestletUtil.getServerRootDirectory().equals( file ) ) {
            final File parentFile = pfile.getParentFile();
            final String parentServerPath;
            // fixName maps a null server path to "/" before the null check below.
            parentServerPath = fixName( RestletUtil.getServerPathOf( parentFile ) );
            if ( parentServerPath != null )
                elem.setAttribute( "parent", parentServerPath );

            final boolean isAbsoluteParent;
            // A parent outside the server root is flagged with "1" so the client can tell the
            // parent path is absolute.
            isAbsoluteParent = !RestletUtil.isUnderServerRoot( parentFile );
            elem.setAttribute( "parentisabsolute", isAbsoluteParent ? "1" : "0" );
        }

        final String serviceName = WebService.getWebServiceName( file );
        if ( serviceName != null )
            elem.setAttribute( "service", serviceName );

        return elem;
    }

    ////////// private /////////////////////////////////////////////////////////

    /**
     * Normalizes a name for the client: on Windows, backslashes are replaced
     * by forward slashes.
     *
     * @param name The name to fix.
     * @return Returns a possibly fixed name, or "/" if the name was null or
     * empty.
     */
    private static String fixName( String name ) {
        if ( name == null || name.length() == 0 )
            return "/";
        if ( Platform.getType() == Platform.Type.Windows )
            return name.replace( '\\', '/' );
        return name;
    }
}
