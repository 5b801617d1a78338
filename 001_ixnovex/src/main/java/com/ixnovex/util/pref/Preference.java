package com.ixnovex.util.pref;

import java.io.IOException;

/**
 * A <code>Preference</code> represents a single preference variable.
 */

public abstract class Preference<T> {

    /**
     * The <code>ChangeEffective</code> enum is used to specify when the value
     * of a preference changes.
     */
    public enum ChangeEffective {
        /**
         * Changing the preference's value takes effect immediately.
         */
        IMMEDIATELY,

        /**
         * Changing the preference's value takes effect only after the
         * application is restarted.
         */
        ON_RESTART,
    }

    ////////// public /////////////////////////////////////////////////////////

    /**
     * Check the new value of the preference.  Used by {@link #setValue} and
     * may be used independently, prior to calling {@link #setValue}, in case
     * some other conditional processing needs to be done if the new value is
     * valid.
     *
     * @param value The value to check.
     * @throws IllegalArgumentException if the value is invalid.
     */
    public abstract void checkValue( T value );

    /**
     * Get the effect a change in the preference's value has.
     */
    public final ChangeEffective getChangeEffective() {
        return m_changeEffective;
    }

    /**
     * Get the key for this preference.
     */
    public final String getKey() {
        return m_key;
    }

    /**
     * Get the default value of the preference.
     *
     * @return Return said default value.
     */
    public abstract T getDefault();

    /**
     * Get the type of the preference.
     *
     * @return Returns said type.
     */
    public final Class<T> getType() {
        return (Class<T>)( getDefault().getClass() );
    }

    /**
     * Get the current value of the preference.
     *
     * @return Return said value.
     */
    public abstract T getValue();

    /**
     * Parse the given string value, which must be in the same format as the
     * result of <code>toString</code> returned by the preference's {@link
     * #getValue} member, and {@link #setValue} the parsed result for this
     * preference.
     *
     * @param newValue The new value to parse and set.
     * @throws IllegalArgumentException if the new value is invalid.
     */
    public abstract void parseValue( String newValue ) throws IOException;

    /**
     * Change the value of the preference.  The preference's value is guaranteed
     * not to change unless <code>newValue</code> is valid.
     *
     * @param newValue The new value of the preference.
     * @throws IllegalArgumentException if <code>value</code> is invalid.
     */
    public final void setValue( T newValue ) throws IOException {
        checkValue( newValue );
        final T oldValue = getValue();
        LCPreferences.put( m_key, newValue.toString() );
        Preferences.notifyListenersAbout( m_key, oldValue, newValue );
    }

    public String toString() {
        return "[pref " + m_key + '=' + getValue() + " (" + getDefault() + ")]";
    }

    ////////// protected //////////////////////////////////////////////////////

    /**
     * Construct a <code>Preference</code>.
     *
     * @param key The key of the preference to construct.
     * @param changeEffective The {@link ChangeEffective} of the preference to
     * construct.
     */
    protected Preference( String key, ChangeEffective changeEffective ) {
        m_changeEffective = changeEffective;
        m_key = key;
        Preferences.add( key, this );
    }

    ////////// private ////////////////////////////////////////////////////////

    private final   ChangeEffective m_changeEffective;
    private final   String          m_key;
}
/* vim:set et sw=4 ts=4: */
