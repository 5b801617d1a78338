package com.ixnovex.util.pref;

public interface PreferenceListener {
    /**
     * A preference has changed.
     *
     * @param key The key of the preference that changed.
     * @param oldValue The old value of the preference.
     * @param newValue The new value of the preference.
     */
    public void preferenceChanged( String key, Object oldValue, Object newValue );
}
/* vim:set et sw=4 ts=4: */
