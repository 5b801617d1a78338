package com.ixnovex.image.importing;

/**
 * An <code>II_AvailableEvent</code> tells how many images an import has
 * found.
 */
public final class II_AvailableEvent extends II_Event {

    public II_AvailableEvent( int imageCount ) {
        m_imageCount = imageCount;
    }

    public int getImageCount() {
        return m_imageCount;
    }

    @Override
    public boolean equals( Object o ) {
        return super.equals( o ) &&
               ((II_AvailableEvent)o).m_imageCount == m_imageCount;
    }

    @Override
    public int hashCode() {
        return m_imageCount;
    }

    private final int m_imageCount;
}
/* vim:set et sw=4 ts=4: */
