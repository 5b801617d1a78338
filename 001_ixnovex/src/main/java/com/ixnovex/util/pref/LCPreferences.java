/*
 * Keeps the server's key/value preferences as one in-memory XML document. The root element is
 * "server-prefs" and each key is a child element whose text is the value. The document is loaded
 * from, or created for, "ServerPrefs.xml" in the platform's preferences directory when the class
 * initializes. Readers share a read lock. Each change takes the write lock and rewrites the whole
 * file before releasing it. The typed getters parse the stored string and fall back to the
 * caller's default, and the encrypted pair passes values through DESUtil.
 */
package com.ixnovex.util.pref;

import com.ixnovex.platform.Platform;
import com.ixnovex.util.DESUtil;
import com.ixnovex.util.xml.DOMElementFilter;
import com.ixnovex.util.xml.DOMUtil;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class LCPreferences {

    /**
     * Only the key elements are removed; the root and its version attribute stay, so a later put
     * still works.
     */
    public static void clear() throws IOException {
        m_lock.writeLock().lock();
        try {
            DOMUtil.removeChildrenFrom( m_prefsDoc.getDocumentElement() );
            writePrefs();
        }
        finally {
            m_lock.writeLock().unlock();
        }
    }

    /**
     * Returns the text of the first element named key. Because put reuses an existing element,
     * each key normally has only one.
     */
    public static String get( String key, String defaultValue ) {
        m_lock.readLock().lock();
        try {
            final Element keyElement =
                (Element)DOMUtil.getFirstChildOf(
                    m_prefsDoc.getDocumentElement(),
                    new DOMElementFilter( key )
                );
            if ( keyElement == null )
                return defaultValue;
            return DOMUtil.getTextOfFirstTextChildOf( keyElement );
        }
        finally {
            m_lock.readLock().unlock();
        }
    }

    /**
     * Any stored text other than "true", ignoring case, reads as false rather than as the default:
     * "yes" gives false.
     */
    public static boolean getBoolean( String key, boolean defaultValue ) {
        final String prefValue = get( key, null );
        if ( prefValue != null )
            return Boolean.valueOf( prefValue );
        return defaultValue;
    }

    /**
     * Text that is not a valid double, such as "abc", gives the default, just as a missing key
     * does.
     */
    public static double getDouble( String key, double defaultValue ) {
        final String prefValue = get( key, null );
        if ( prefValue != null ) {
            try {
                return Double.parseDouble( prefValue );
            }
            catch ( NumberFormatException e ) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * The stored text is ciphertext and is decrypted only when present. The default is returned as
     * given, without decryption.
     */
    public static String getEncrypted( String key, String defaultValue ) {
        final String value = get( key, null );
        return value != null ? DESUtil.decrypt( value ) : defaultValue;
    }

    public static float getFloat( String key, float defaultValue ) {
        final String prefValue = get( key, null );
        if ( prefValue != null ) {
            try {
                return Float.parseFloat( prefValue );
            }
            catch ( NumberFormatException e ) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * A value that is not a valid int, such as "12.5" or one beyond the int range, gives the
     * default.
     */
    public static int getInt( String key, int defaultValue ) {
        final String prefValue = get( key, null );
        if ( prefValue != null ) {
            try {
                return Integer.parseInt( prefValue );
            }
            catch ( NumberFormatException e ) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    public static long getLong( String key, long defaultValue ) {
        final String prefValue = get( key, null );
        if ( prefValue != null ) {
            try {
                return Long.parseLong( prefValue );
            }
            catch ( NumberFormatException ignored ) {
            }
        }
        return defaultValue;
    }

    /**
     * Null arguments are rejected before the lock is taken, so nothing is changed or written for
     * them.
     */
    public static void put( String key, String value ) throws IOException {
        if ( key == null || value == null )
            throw new NullPointerException();
        m_lock.writeLock().lock();
        try {
            final Element docElement = m_prefsDoc.getDocumentElement();
            Node node =
                DOMUtil.getFirstChildOf( docElement,
                    new DOMElementFilter( key )
                );
            // Reuses the first element for the key if it exists, so repeated puts overwrite it
            // instead of adding duplicates.
            if ( node == null )
                node = DOMUtil.addElementChildTo( docElement, key );
            DOMUtil.setTextContentOf( (Element)node, value );
            // The file is written while the write lock is still held, so the file and the document
            // change together and writes never overlap.
            writePrefs();
        }
        finally {
            m_lock.writeLock().unlock();
        }
    }

    public static void putBoolean( String key, boolean value )
        throws IOException
    {
        put( key, Boolean.toString( value ) );
    }

    public static void putDouble( String key, double value ) throws IOException {
        put( key, Double.toString( value ) );
    }

    public static void putEncrypted( String key, String value )
        throws IOException
    {
        // Encrypts before storing, so only ciphertext is kept in the document and the file.
        put( key, DESUtil.encrypt( value ) );
    }

    public static void putFloat( String key, float value ) throws IOException {
        put( key, Float.toString( value ) );
    }

    public static void putInt( String key, int value ) throws IOException {
        put( key, Integer.toString( value ) );
    }

    public static void putLong( String key, long value ) throws IOException {
        put( key, Long.toString( value ) );
    }

    public static void remove( String key ) throws IOException {
        m_lock.writeLock().lock();
        try {
            // Removes every element named key. An absent key removes nothing, but the file is
            // still rewritten.
            DOMUtil.removeChildrenFrom(
                m_prefsDoc.getDocumentElement(),
                new DOMElementFilter( key )
            );
            writePrefs();
        }
        finally {
            m_lock.writeLock().unlock();
        }
    }

    ////////// private ////////////////////////////////////////////////////////

    /**
     * Create a new, empty <code>Document</code> for our preferences.
     *
     * @return Returns said <code>Document</code>.
     */
    private static Document newPrefsDocument() {
        final Document doc = DOMUtil.createDocument();

        final Element spElement = DOMUtil.addElementChildTo( doc, PREFS_TAG );
        // The version attribute is set only on documents made here. A document read from disk
        // keeps whatever it already had.
        spElement.setAttribute( VERSION_ATTR, Integer.toString( VERSION ) );

        return doc;
    }

    /**
     * Write the preferences document to its file as XML.
     */
    private static void writePrefs() throws IOException {
        // Every caller holds the write lock, which keeps this write from overlapping another
        // change.
        DOMUtil.writeDocumentTo( m_prefsDoc, m_prefsFile );
    }

    ////////// private class data /////////////////////////////////////////////

    private static final ReadWriteLock  m_lock;
    /**
     * Holds the shared document that every method reads or changes, always under m_lock.
     */
    private static Document             m_prefsDoc;
    private static final File           m_prefsFile;

    private static final String PREFS_TAG       = "server-prefs";
    private static final String VERSION_ATTR    = "version";
    private static final int    VERSION         = 1;

    ////////// class initializer //////////////////////////////////////////////

    static {
        // The lock is created before any file I/O, so it exists even if loading fails.
        m_lock = new ReentrantReadWriteLock();
        try {
            m_prefsFile = new File(
                Platform.getPlatform().getApplicationPrefsDirectory(),
                "ServerPrefs.xml"
            );
            // With no file yet, a fresh document is kept only in memory until the first change
            // writes it out.
            if ( m_prefsFile.exists() )
                m_prefsDoc = DOMUtil.readDocumentFrom( m_prefsFile );
            else
                m_prefsDoc = newPrefsDocument();
        }
        catch ( IOException e ) {
            // An Error thrown here makes class initialization fail, so any later use of
            // LCPreferences fails as well.
            throw new Error( e );
        }
    }

    /**
     * Writes "foo"="bar" to the real preferences file, then reads it back and prints "bar".
     */
    public static void main( String[] args ) throws Exception {
        put( "foo", "bar" );
        final String s = get( "foo", "WHOOPS" );
        System.out.println( s );
    }
}
/* vim:set et sw=4 ts=4: */
