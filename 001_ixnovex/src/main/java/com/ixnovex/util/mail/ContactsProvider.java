package com.ixnovex.util.mail;

import java.io.IOException;

import javax.mail.AuthenticationFailedException;

/** Implemented by classes that expose a way to get "contacts" as strings. */

public
interface ContactsProvider {

    /**
     * Get an array of contacts for the given user name and application
     * password.
     */
    public String[]
    getContactsFor( String userName, String applicationPassword )
        throws AuthenticationFailedException, IOException;
}
