package com.ixnovex.imageserver.metadata;

import com.ixnovex.util.file.FileUtil;
import com.ixnovex.util.restlet.RestletUtil;
import com.ixnovex.util.xml.DOMElementFilter;
import com.ixnovex.util.xml.DOMParser;
import com.ixnovex.util.xml.DOMUtil;
import com.ixnovex.util.xml.XMLException;

import java.io.File;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Parse the XML in a <code>bulkedit</code> POST document representation to
 * get the list of metadata {@link IM_BulkChanges.Change Changes} to apply to
 * all image files.
 */
public class IM_BulkDOMParser implements DOMParser<IM_BulkChanges> {

    ////////// public static data /////////////////////////////////////////////

    /**
     * A shared instance of {@link IM_BulkDOMParser}.
     */
    public static final IM_BulkDOMParser INSTANCE = new IM_BulkDOMParser();

    ////////// public methods /////////////////////////////////////////////////

    /**
     * {@inheritDoc}
     * <p>
     * Parse the XML in a <code>bulkedit</code> POST document representation to
     * get the list of metadata {@link IM_BulkChanges.Change Changes} to apply to
     * all image files.
     *
     * @see #INSTANCE
     */
    public IM_BulkChanges toObject( Element bulkEditEl ) throws XMLException {
        Element changesEl = (Element)DOMUtil.getFirstChildOf(
            bulkEditEl,
            new DOMElementFilter( "changes" )
        );
        if ( changesEl == null )
            throw new XMLException( "<changes> element required" );
        Node[] changeEls = DOMUtil.getChildrenOf(
            changesEl, new DOMElementFilter( "change" )
        );
        if ( changeEls == null || changeEls.length == 0 )
            throw new XMLException( "at least one <change> element required" );

        Element filesEl = (Element)DOMUtil.getFirstChildOf(
            bulkEditEl,
            new DOMElementFilter( "files" )
        );
        if ( filesEl == null )
            throw new XMLException( "<files> element required" );
        Node[] fileEls = DOMUtil.getChildrenOf(
            filesEl, new DOMElementFilter( "file" )
        );
        if ( fileEls == null || fileEls.length == 0 )
            throw new XMLException( "at least one < file> element required" );

        try {
            IM_BulkChanges bulkChanges = new IM_BulkChanges();
            for ( Node node : changeEls ) {
                String field    = DOMUtil.getRequiredAttribute( (Element)node, "field" );
                String value    = DOMUtil.getRequiredAttribute( (Element)node, "value" );
                String action   = DOMUtil.getRequiredAttribute( (Element)node, "action" );

                IM_BulkChanges.Change.Type type =
                    Enum.valueOf( IM_BulkChanges.Change.Type.class, action );
                IM_BulkChanges.Change change =
                    new IM_BulkChanges.Change( field, value, type );
                bulkChanges.addChange( change );
            }

            File serverRoot = RestletUtil.getServerRootDirectory();
            for ( Node node : fileEls ) {
                String path = DOMUtil.getRequiredAttribute( (Element)node, "path" );
                File file = getFileUnder( serverRoot, path );
                file = FileUtil.resolveAliasFile( file );
                bulkChanges.addFile( file );
            }

            return bulkChanges;
        }
        catch ( IllegalArgumentException e ) {
            throw new XMLException( e );
        }
    }

    ////////// private ////////////////////////////////////////////////////////

    /**
     * Gets the file for the given path relative to the server root, which
     * must lie within the server root.
     *
     * @param serverRoot The server root directory.
     * @param path The path relative to the server root.
     * @return Returns the corresponding {@link File}.
     * @throws IllegalArgumentException if the path leads outside the server
     * root.
     */
    private static File getFileUnder( File serverRoot, String path ) {
        File file = new File( serverRoot, path );
        if ( serverRoot == null )
            return file;
        String root =
            serverRoot.getAbsoluteFile().toURI().normalize().getPath();
        if ( !root.endsWith( "/" ) )
            root += "/";
        String target = file.getAbsoluteFile().toURI().normalize().getPath();
        if ( !target.startsWith( root ) && !root.equals( target + '/' ) )
            throw new IllegalArgumentException(
                '"' + path + "\": invalid path"
            );
        return file;
    }
}
/* vim:set et sw=4 ts=4: */
