package com.ixnovex.image.importing;

/**
 * An <code>II_Event</code> is one report of an import's progress, as an
 * {@link II_Listener} is told of it.  Two events are equal when they are of
 * the same class and carry equal values.
 */
public abstract class II_Event {

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object o ) {
        return o != null && o.getClass() == getClass();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        return getClass().hashCode();
    }
}
/* vim:set et sw=4 ts=4: */
