package com.ixnovex.license;

/**
 * A <code>LicenseException</code> is thrown when the licence server can't
 * be asked, or when it refuses a trial.
 */
public final class LicenseException extends Exception {

    public LicenseException( String message ) {
        super( message );
    }

    public LicenseException( String message, Throwable cause ) {
        super( message, cause );
    }
}
/* vim:set et sw=4 ts=4: */
