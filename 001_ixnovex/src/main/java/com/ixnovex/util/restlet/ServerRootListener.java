package com.ixnovex.util.restlet;

import java.io.File;

/**
 * A <code>ServerRootListener</code> is told when the server root directory
 * changes.
 *
 * @see RestletUtil#addServerRootListener(ServerRootListener)
 */
public interface ServerRootListener {

    /**
     * Called when the server root directory changes.
     *
     * @param newRootDir The new server root directory.
     */
    void serverRootChanged( File newRootDir );
}
/* vim:set et sw=4 ts=4: */
