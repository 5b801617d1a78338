package com.ixnovex.util.restlet;

import java.io.File;

import org.restlet.Context;
import org.restlet.Directory;
import org.restlet.data.LocalReference;

/**
 * A <code>RootSettableDirectory</code> is a {@link Directory} whose root
 * follows the server root directory.
 */
public class RootSettableDirectory extends Directory
    implements ServerRootListener
{
    /**
     * @see Directory#Directory(Context,String)
     */
    public RootSettableDirectory( Context context, String rootURI ) {
        super( context, rootURI );
    }

    /**
     * @see Directory#Directory(Context,LocalReference)
     */
    public RootSettableDirectory( Context context, LocalReference rootLocalRef ) {
        super( context, rootLocalRef );
    }

    /**
     * Set the root to the new server root directory.
     */
    public void serverRootChanged( File newRootDir ) {
        setRootRef( LocalReference.createFileReference( newRootDir ) );
    }
}
/* vim:set et sw=4 ts=4: */
