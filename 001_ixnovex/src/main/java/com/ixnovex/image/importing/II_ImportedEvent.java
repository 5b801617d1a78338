package com.ixnovex.image.importing;

import java.io.File;

/**
 * An <code>II_ImportedEvent</code> tells that an image has been imported.
 */
public final class II_ImportedEvent extends II_Event {

    /**
     * @param file The imported image in the folder imported to.
     */
    public II_ImportedEvent( File file ) {
        m_file = file;
    }

    public File getFile() {
        return m_file;
    }

    @Override
    public boolean equals( Object o ) {
        return super.equals( o ) && ((II_ImportedEvent)o).m_file.equals( m_file );
    }

    @Override
    public int hashCode() {
        return m_file.hashCode();
    }

    private final File m_file;
}
/* vim:set et sw=4 ts=4: */
