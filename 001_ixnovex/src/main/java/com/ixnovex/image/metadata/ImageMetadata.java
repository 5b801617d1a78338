package com.ixnovex.image.metadata;

import com.ixnovex.image.metadata.values.IM_Integer;
import com.ixnovex.image.metadata.values.IM_Value;
import com.ixnovex.image.types.ImageType;
import com.ixnovex.mediax.jai.operator.TransposeDescriptor;
import com.ixnovex.mediax.jai.operator.TransposeType;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import static com.ixnovex.image.metadata.XMPConstants.*;

/**
 * An <code>ImageMetadata</code> is the metadata of one image: its {@link
 * IM_Directory}s by class, and the image's width and height.
 */
public final class ImageMetadata {

    ////////// public classes /////////////////////////////////////////////////

    /**
     * The EXIF orientations: where the stored image's first row and first
     * column are on the image as it is to be seen.
     */
    public enum Orientation {
        TOP_LEFT( null ),
        TOP_RIGHT( TransposeDescriptor.FLIP_HORIZONTAL ),
        BOTTOM_RIGHT( TransposeDescriptor.ROTATE_180 ),
        BOTTOM_LEFT( TransposeDescriptor.FLIP_VERTICAL ),
        LEFT_TOP( TransposeDescriptor.FLIP_DIAGONAL ),
        RIGHT_TOP( TransposeDescriptor.ROTATE_90 ),
        RIGHT_BOTTOM( TransposeDescriptor.FLIP_ANTIDIAGONAL ),
        LEFT_BOTTOM( TransposeDescriptor.ROTATE_270 );

        /**
         * Get the transpose that turns the stored image into the image to be
         * seen, or <code>null</code> if it is already that.
         */
        public TransposeType getCorrection() {
            return m_correction;
        }

        private Orientation( TransposeType correction ) {
            m_correction = correction;
        }

        private final TransposeType m_correction;
    }

    ////////// public /////////////////////////////////////////////////////////

    /**
     * Get all the directories.
     */
    public Collection<IM_Directory> getDirectories() {
        return m_dirs.values();
    }

    /**
     * Get the directory of the given class.
     *
     * @return Returns the directory or <code>null</code> if none.
     */
    public IM_Directory getDirectoryFor( Class<? extends IM_Directory> dirClass ) {
        return getDirectoryFor( dirClass, false );
    }

    /**
     * Get the directory of the given class.
     *
     * @param create Whether to create the directory if there is none.
     * @return Returns the directory or <code>null</code> if none and not
     * created.
     */
    public IM_Directory getDirectoryFor( Class<? extends IM_Directory> dirClass,
                                         boolean create ) {
        IM_Directory dir = m_dirs.get( dirClass );
        if ( dir == null && create ) {
            try {
                dir = dirClass.getDeclaredConstructor().newInstance();
            }
            catch ( ReflectiveOperationException e ) {
                throw new IllegalStateException( e );
            }
            putDirectory( dir );
        }
        return dir;
    }

    public int getImageHeight() {
        return m_height;
    }

    public int getImageWidth() {
        return m_width;
    }

    /**
     * Get the orientation from the EXIF orientation tag;
     * {@link Orientation#TOP_LEFT} if there is none.
     */
    public Orientation getOrientation() {
        final IM_Value v = getValue( EXIFDirectory.class, EXIFDirectory.ORIENTATION );
        final int o = v != null && !v.isEmpty() ? v.getInt() : 1;
        return o >= 1 && o <= 8 ?
            Orientation.values()[ o - 1 ] : Orientation.TOP_LEFT;
    }

    /**
     * Get the value of a tag in the directory of the given class.
     *
     * @return Returns the value or <code>null</code> if none.
     */
    public IM_Value getValue( Class<? extends IM_Directory> dirClass, int tagID ) {
        final IM_Directory dir = getDirectoryFor( dirClass );
        return dir != null ? dir.getValue( tagID ) : null;
    }

    /**
     * Merge the values of another metadata into this one: each value there
     * replaces the value of the same tag here.
     */
    public void mergeFrom( ImageMetadata other ) {
        for ( IM_Directory otherDir : other.getDirectories() ) {
            final IM_Directory dir = getDirectoryFor( otherDir.getClass(), true );
            for ( Map.Entry<Integer,IM_Value> me : otherDir )
                dir.putValue( me.getKey(), me.getValue() );
        }
    }

    /**
     * Prepare this metadata to go into an image file of the given type: drop
     * empty values and directories.
     *
     * @param imageType The type of the file (JPEG holds every directory).
     * @param rendered Whether the image goes into the file as rendered, with
     * its orientation already applied; the orientation is then set to
     * {@link Orientation#TOP_LEFT}.
     */
    public void prepForExport( ImageType imageType, boolean rendered ) {
        if ( rendered && getValue( EXIFDirectory.class, EXIFDirectory.ORIENTATION ) != null ) {
            final IM_Value v = new IM_Integer();
            v.setIsEditable( true );
            v.setValues( "1" );
            putValue( EXIFDirectory.class, EXIFDirectory.ORIENTATION, v );
        }
        for ( Iterator<IM_Directory> i = m_dirs.values().iterator(); i.hasNext(); ) {
            final IM_Directory dir = i.next();
            for ( Iterator<Map.Entry<Integer,IM_Value>> j = dir.iterator(); j.hasNext(); )
                if ( j.next().getValue().isEmpty() )
                    j.remove();
            if ( !dir.iterator().hasNext() )
                i.remove();
        }
    }

    /**
     * Put a directory, replacing any of its class.
     */
    public void putDirectory( IM_Directory dir ) {
        m_dirs.put( dir.getClass(), dir );
    }

    /**
     * Put the value of a tag in the directory of the given class, creating
     * the directory if need be.
     */
    public void putValue( Class<? extends IM_Directory> dirClass, int tagID,
                          IM_Value value ) {
        getDirectoryFor( dirClass, true ).putValue( tagID, value );
    }

    /**
     * Set the image's width and height.
     */
    public void setImageSize( int width, int height ) {
        m_width = width;
        m_height = height;
    }

    /**
     * Get the metadata as an XMP document: one <code>rdf:Description</code>
     * with the XMP property of each tag that has a value.
     *
     * @param includeXMPPacket Whether to wrap the document in the
     * <code>xpacket</code> processing instructions, as in an image file.
     * @param onlyEditable Whether to leave out the tags that aren't editable.
     */
    public Document toXMP( boolean includeXMPPacket, boolean onlyEditable ) {
        final Document doc;
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        }
        catch ( ParserConfigurationException e ) {
            throw new IllegalStateException( e );
        }
        if ( includeXMPPacket )
            doc.appendChild( doc.createProcessingInstruction(
                "xpacket", "begin=\"\uFEFF\" id=\"W5M0MpCehiHzreSzNTczkc9d\""
            ) );
        final Element xmpMeta = doc.createElementNS( XMP_META_NS, "x:xmpmeta" );
        xmpMeta.setAttributeNS( XMLNS_NS, "xmlns:x", XMP_META_NS );
        doc.appendChild( xmpMeta );
        final Element rdf = doc.createElementNS( RDF_NS, "rdf:RDF" );
        rdf.setAttributeNS( XMLNS_NS, "xmlns:rdf", RDF_NS );
        xmpMeta.appendChild( rdf );
        final Element desc = doc.createElementNS( RDF_NS, "rdf:Description" );
        desc.setAttributeNS( RDF_NS, "rdf:about", "" );
        rdf.appendChild( desc );

        for ( IM_Directory dir : getDirectories() )
            for ( Map.Entry<Integer,IM_Value> me : dir ) {
                final IM_Value value = me.getValue();
                final IM_TagInfo t = dir.getTagInfoFor( me.getKey() );
                if ( value.isEmpty() || onlyEditable && !t.isEditable() )
                    continue;
                final String prefix = t.getXMPPrefix();
                final String ns = getNamespaceFor( prefix );
                desc.setAttributeNS( XMLNS_NS, "xmlns:" + prefix, ns );
                final Element p = doc.createElementNS( ns, prefix + ':' + t.getXMPName() );
                desc.appendChild( p );
                final String container = t.getXMPContainer();
                if ( container == null ) {
                    p.setTextContent( value.getValues()[0] );
                    continue;
                }
                final Element c = doc.createElementNS( RDF_NS, "rdf:" + container );
                p.appendChild( c );
                for ( String s : value.getValues() ) {
                    final Element li = doc.createElementNS( RDF_NS, "rdf:li" );
                    if ( container.equals( "Alt" ) )
                        li.setAttributeNS( XML_NS, "xml:lang", "x-default" );
                    li.setTextContent( s );
                    c.appendChild( li );
                }
            }
        if ( includeXMPPacket )
            doc.appendChild( doc.createProcessingInstruction( "xpacket", "end=\"w\"" ) );
        return doc;
    }

    ////////// private ////////////////////////////////////////////////////////

    private final Map<Class<? extends IM_Directory>,IM_Directory> m_dirs =
        new LinkedHashMap<Class<? extends IM_Directory>,IM_Directory>();

    private int m_width, m_height;
}
/* vim:set et sw=4 ts=4: */
