/*
 * Looks up a user's contacts in the Google contacts feed and turns them into address strings.
 * getContactsFor logs in with the given user name and application password, fetches the whole feed
 * in one query, and writes one "Name <address>" string for each e-mail address of each contact.
 * Failures are remapped to the exceptions that ContactsProvider declares: a failed login becomes
 * AuthenticationFailedException and other service errors become IOException.
 */
package com.ixnovex.util.mail;

import com.google.gdata.client.Query;
import com.google.gdata.client.contacts.ContactsService;
import com.google.gdata.data.TextConstruct;
import com.google.gdata.data.contacts.ContactEntry;
import com.google.gdata.data.contacts.ContactFeed;
import com.google.gdata.data.extensions.Email;
import com.google.gdata.util.AuthenticationException;
import com.google.gdata.util.ServiceException;
import com.ixnovex.util.ApplicationInfo;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.LinkedList;

import javax.mail.AuthenticationFailedException;

/** Reads the contact list from the Google contacts feed. */

public final class GmailContacts implements ContactsProvider {

    public String[]
    getContactsFor( String userName, String applicationPassword )
        throws AuthenticationFailedException, IOException
    {
        try {
            // A new service and login are made on every call; nothing is kept between calls.
            final ContactsService service =
                new ContactsService( ApplicationInfo.getAppName() );
            // Logs in here, so bad credentials throw AuthenticationException before any query is
            // sent.
            service.setUserCredentials( userName, applicationPassword );

            //Getting all contact, no matter what are requested maxresults
            final URL feedURL =
                new URL( "http://www.google.com/m8/feeds/contacts/" +
                         userName + "/full" );
            final Query query = new Query( feedURL );
            // The limit is set as high as an int allows, so this one query should return every
            // entry in one feed with no paging.
            query.setMaxResults( Integer.MAX_VALUE );

            final ContactFeed feed = service.query( query, ContactFeed.class );
            final Collection<ContactEntry> entries = feed.getEntries();

            final Collection<String> result = new LinkedList<String>();
            for ( ContactEntry entry : entries ) {
                final Collection<Email> addresses = entry.getEmailAddresses();
                // Contacts with no e-mail address produce no output at all.
                if ( !addresses.isEmpty() ) {
                    String name = null;
                    final TextConstruct title = entry.getTitle();
                    if ( title != null )
                        name = title.getPlainText();
                    // The name is trimmed and given one trailing space only if something is left.
                    // A title of " Ann Lee " with two addresses gives "Ann Lee <a>" and "Ann Lee
                    // <b>", while a missing or blank title gives just "<a>".
                    if ( name == null )
                        name = "";
                    else {
                        name = name.trim();
                        if ( name.length() > 0 )
                            name += ' ';
                    }
                    for ( Email email : addresses ) {
                        result.add( name + '<' + email.getAddress() + '>' );
                    }
                }
            }
            // An empty feed, or one where no contact has an address, returns an empty array, not
            // null.
            return result.toArray( new String[ result.size() ] );
        }
        catch ( AuthenticationException e ) {
            throw new AuthenticationFailedException();
        }
        catch ( MalformedURLException e ) {
            // The URL always starts with the fixed "http" scheme, so this case is treated as an
            // unrecoverable Error rather than passed to callers.
            throw new Error( e );
        }
        catch ( ServiceException e ) {
            // The ServiceException is kept as the cause, so callers that only handle IOException
            // can still see the underlying service failure.
            final IOException ioe = new IOException();
            ioe.initCause( e );
            throw ioe;
        }
    }
}
/* vim:set et sw=4 ts=4: */
