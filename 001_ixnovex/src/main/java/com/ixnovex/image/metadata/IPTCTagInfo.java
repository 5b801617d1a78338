package com.ixnovex.image.metadata;

/**
 * An <code>IPTCTagInfo</code> is-an {@link IM_TagInfo} for an editable IPTC
 * string tag that also tells whether the tag is repeated for several values
 * and whether its value may span several lines.
 */
public final class IPTCTagInfo extends IM_TagInfo {

    /**
     * Construct an <code>IPTCTagInfo</code>.
     *
     * @param id The tag's ID: the record number times 256 plus the dataset
     * number.
     * @param name The tag's name.
     * @param multiValued Whether the tag holds several values.
     * @param multiLined Whether a value may span several lines.
     * @param xmp The XMP property; see {@link IM_TagInfo}.
     */
    public IPTCTagInfo( int id, String name, boolean multiValued,
                        boolean multiLined, String xmp ) {
        super( id, name, IM_Type.IM_STRING, true, xmp );
        m_multiValued = multiValued;
        m_multiLined = multiLined;
    }

    public boolean isMultiLined() {
        return m_multiLined;
    }

    public boolean isMultiValued() {
        return m_multiValued;
    }

    private final boolean m_multiLined;
    private final boolean m_multiValued;
}
/* vim:set et sw=4 ts=4: */
