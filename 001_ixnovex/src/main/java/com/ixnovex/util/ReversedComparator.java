package com.ixnovex.util;

import java.util.Comparator;

/**
 * A <code>ReversedComparator</code> orders the other way from the {@link
 * Comparator} it wraps.
 */
public final class ReversedComparator<T> implements Comparator<T> {

    public ReversedComparator( Comparator<T> comparator ) {
        m_comparator = comparator;
    }

    public int compare( T o1, T o2 ) {
        return m_comparator.compare( o2, o1 );
    }

    private final Comparator<T> m_comparator;
}
/* vim:set et sw=4 ts=4: */
