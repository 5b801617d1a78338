package com.ixnovex.imageserver.metadata;

import com.ixnovex.image.metadata.IM_Directory;
import com.ixnovex.image.metadata.ImageMetadata;
import com.ixnovex.util.xml.DOMConverter;
import com.ixnovex.util.xml.DOMNodeTypeFilter;
import com.ixnovex.util.xml.DOMUtil;
import com.ixnovex.util.xml.XMLException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An <code>IM_DOMConverter</code> converts the
 * {@link ImageMetadata} of a single image file to an XML DOM
 * {@link Element} by calling {@link IM_DirectoryDOMConverter} on all
 * the individual {@link IM_Directory} objects.
 * Conversely, it converts an XML DOM {@link Element} to an
 * {@link ImageMetadata} object by calling <code>IM_DirectoryDOMConverter</code>
 * on all the &lt;<i>directory</i>&gt; elements.
 */
public class IM_DOMConverter implements DOMConverter<ImageMetadata> {

    ////////// public /////////////////////////////////////////////////////////

    /**
     * The {@link IM_DOMConverter} is intended to be a singleton, so this is
     * its only instantiation.
     */
    public static final IM_DOMConverter INSTANCE = new IM_DOMConverter();

    /**
     * {@inheritDoc}
     * <p>
     * Convert file {@link ImageMetadata} to an XML {@link Element}.
     */
    public Element toElement( ImageMetadata metadata, Document doc ) {
        Element mdElement = doc.createElement( "metadata" );

        for ( IM_Directory dir : metadata.getDirectories() ) {
            Element dirElement = m_dirConverter.toElement( dir, doc );
            if ( dirElement != null )
                mdElement.appendChild( dirElement );
        }

        return mdElement;
    }

    /**
     * {@inheritDoc}
     * <p>
     * Convert an XML {@link Element} to file-based {@link ImageMetadata}.
     */
    public ImageMetadata toObject( Element mdElement ) throws XMLException {
        ImageMetadata metadata = new ImageMetadata();

        Node[] childEls = DOMUtil.getChildrenOf(
            mdElement, new DOMNodeTypeFilter( Node.ELEMENT_NODE )
        );
        for ( Node child : childEls ) {
            Element dirElement = (Element)child;
            IM_Directory dir = m_dirConverter.toObject( dirElement );
            metadata.putDirectory( dir );
        }

        return metadata;
    }

    ////////// private ////////////////////////////////////////////////////////

    /**
     * Only access this class via {@link #INSTANCE}.
     */
    private IM_DOMConverter() {
        // do nothing
    }

    private static final DOMConverter<IM_Directory> m_dirConverter =
        IM_DirectoryDOMConverter.INSTANCE;
}
/* vim:set et sw=4 ts=4: */
