package com.ixnovex.image.importing;

import java.util.Objects;

/**
 * An <code>II_ErrorEvent</code> tells that an import has stopped on an
 * error.
 */
public final class II_ErrorEvent extends II_Event {

    public II_ErrorEvent( String error ) {
        m_error = error;
    }

    public String getError() {
        return m_error;
    }

    @Override
    public boolean equals( Object o ) {
        return super.equals( o ) &&
               Objects.equals( ((II_ErrorEvent)o).m_error, m_error );
    }

    @Override
    public int hashCode() {
        return Objects.hashCode( m_error );
    }

    private final String m_error;
}
/* vim:set et sw=4 ts=4: */
