package com.ixnovex.util.pref;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class Preferences {

    public static void addListener( String key, PreferenceListener listener ) {
        List<PreferenceListener> listeners = m_listenerMap.get( key );
        if ( listeners == null ) {
            listeners = new LinkedList<PreferenceListener>();
            m_listenerMap.put( key, listeners );
        }
        listeners.add( listener );
    }

    /**
     * Get an unmodifiable collection of all the keys of all the {@link
     * Preference}s.
     *
     * @return Returns said collection.
     */
    public static Collection<String> getKeys() {
        return Collections.unmodifiableSet( m_prefMap.keySet() );
    }

    /**
     * Get the default of a {@link Preference}.
     *
     * @param key The key of the {@link Preference} to get.
     * @return Return the default value.
     */
    public static <T> T getDefault( String key ) {
        return (T)getPreference( key ).getDefault();
    }

    /**
     * Get the value of a {@link Preference}.
     *
     * @param key The key of the {@link Preference} to get.
     * @return Return the value.
     */
    public static <T> T getValue( String key ) {
        return (T)getPreference( key ).getValue();
    }

    /**
     * Get a given {@link Preference}.
     *
     * @param key The key of the {@link Preference} to get.
     * @return Returns the {@link Preference}, or <code>null</code> if no
     * {@link Preference} is defined for the key.
     */
    public static <T> Preference<T> getPreference( String key ) {
        return (Preference<T>)m_prefMap.get( key );
    }

    /**
     * Create (initialize) all the preferences.
     */
    public static void initialize() {
        final Preference<?>[] preferences = {
            PicturesFolderPreference.INSTANCE,
            TileCacheDirectoryPreference.INSTANCE,
            UseLocalFileCachePreference.INSTANCE
        };
    }

    /**
     * Parse the given string value, which must be in the same format as the
     * result of <code>toString</code> returned by the preference's {@link
     * Preference#getValue} member, and {@link Preference#setValue} the parsed
     * result for the given {@link Preference}.
     *
     * @param key The key of the {@link Preference} to parse and set.
     * @param newValue The new value to parse and set.
     * @throws IllegalArgumentException if the new value is invalid.
     */
    public static void parseValue( String key, String newValue )
        throws IOException
    {
        getPreference( key ).parseValue( newValue );
    }

    public static boolean removeListener( String key, PreferenceListener l ) {
        boolean removed = false;
        final List<PreferenceListener> listeners = m_listenerMap.get( key );
        if ( listeners != null )
            removed = listeners.remove( l );
        return removed;
    }

    public static <T> void setValue( String key, T newValue )
        throws IOException
    {
        getPreference( key ).setValue( newValue );
    }

    static void add( String key, Preference<?> pref ) {
        if ( key == null || pref == null )
            throw new NullPointerException();
        final Object prev = m_prefMap.put( key, pref );
        assert prev == null;
    }

    static void
    notifyListenersAbout( String key, Object oldValue, Object newValue ) {
        final List<PreferenceListener> listeners = m_listenerMap.get( key );
        if ( listeners != null ) {
            for ( PreferenceListener l : listeners )
                l.preferenceChanged( key, oldValue, newValue );
        }
    }

    ////////// private ////////////////////////////////////////////////////////

    private Preferences() {
        // do nothing
    }

    ////////// private class data /////////////////////////////////////////////

    private static Map<String,List<PreferenceListener>> m_listenerMap =
        new HashMap<String,List<PreferenceListener>>();

    private static Map<String,Preference<?> > m_prefMap =
        new HashMap<String,Preference<?> >();
}
/* vim:set et sw=4 ts=4: */
