package com.ixnovex.image.metadata;

/**
 * An <code>IM_TagInfo</code> describes one tag of an {@link IM_Directory}: its
 * ID in the file, its name, the {@link IM_Type} of its values, whether users
 * may edit it, and the XMP property that holds it.
 */
public class IM_TagInfo {

    /**
     * Construct an <code>IM_TagInfo</code>.
     *
     * @param id The tag's ID in the file.
     * @param name The tag's name (the element name in the metadata XML).
     * @param type The type of the tag's values.
     * @param editable Whether users may edit the tag.
     * @param xmp The XMP property as <i>prefix</i>:<i>name</i>, followed by
     * "/Bag", "/Seq" or "/Alt" for a property that is an RDF container.
     */
    public IM_TagInfo( int id, String name, IM_Type type, boolean editable,
                       String xmp ) {
        m_id = id;
        m_name = name;
        m_type = type;
        m_editable = editable;
        final String[] p = xmp.split( "[:/]" );
        m_xmpPrefix = p[0];
        m_xmpName = p[1];
        m_xmpContainer = p.length > 2 ? p[2] : null;
    }

    public int getID() {
        return m_id;
    }

    public String getName() {
        return m_name;
    }

    public IM_Type getType() {
        return m_type;
    }

    /**
     * Get the RDF container of the XMP property ("Bag", "Seq" or "Alt"), or
     * <code>null</code> for a simple property.
     */
    public String getXMPContainer() {
        return m_xmpContainer;
    }

    public String getXMPName() {
        return m_xmpName;
    }

    public String getXMPPrefix() {
        return m_xmpPrefix;
    }

    public boolean isEditable() {
        return m_editable;
    }

    private final boolean m_editable;
    private final int m_id;
    private final String m_name;
    private final IM_Type m_type;
    private final String m_xmpContainer;
    private final String m_xmpName;
    private final String m_xmpPrefix;
}
/* vim:set et sw=4 ts=4: */
