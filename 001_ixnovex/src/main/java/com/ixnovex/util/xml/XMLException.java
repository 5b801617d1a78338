package com.ixnovex.util.xml;

import java.io.IOException;

/**
 * An <code>XMLException</code> is thrown when XML can not be parsed or does
 * not have the expected content.
 */
public class XMLException extends IOException {

    public XMLException( String message ) {
        super( message );
    }

    public XMLException( Throwable cause ) {
        super( cause );
    }

    public XMLException( String message, Throwable cause ) {
        super( message, cause );
    }
}
/* vim:set et sw=4 ts=4: */
