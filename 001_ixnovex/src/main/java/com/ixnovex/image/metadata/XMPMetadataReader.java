package com.ixnovex.image.metadata;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import static com.ixnovex.image.metadata.XMPConstants.*;

/**
 * An <code>XMPMetadataReader</code> reads {@link ImageMetadata} from an XMP
 * document: each property of an <code>rdf:Description</code> (element or
 * attribute) that is the XMP property of a known tag becomes that tag's value.
 */
public final class XMPMetadataReader {

    /**
     * Read metadata from an XMP document parsed with namespaces.
     *
     * @param xmpDoc The XMP document.
     * @return Returns the metadata or <code>null</code> if the document has
     * no <code>rdf:Description</code>.
     */
    public static ImageMetadata readFrom( Document xmpDoc ) {
        final NodeList descs = xmpDoc.getElementsByTagNameNS( RDF_NS, "Description" );
        if ( descs.getLength() == 0 )
            return null;
        final ImageMetadata metadata = new ImageMetadata();
        for ( int i = 0; i < descs.getLength(); ++i ) {
            final Element desc = (Element)descs.item( i );
            final NamedNodeMap attrs = desc.getAttributes();
            for ( int j = 0; j < attrs.getLength(); ++j ) {
                final Attr a = (Attr)attrs.item( j );
                final List<String> values = new ArrayList<String>();
                values.add( a.getValue() );
                put( metadata, a.getNamespaceURI(), a.getLocalName(), values );
            }
            for ( Node n = desc.getFirstChild(); n != null; n = n.getNextSibling() ) {
                if ( n.getNodeType() != Node.ELEMENT_NODE )
                    continue;
                final Element e = (Element)n;
                final NodeList lis = e.getElementsByTagNameNS( RDF_NS, "li" );
                final List<String> values = new ArrayList<String>();
                for ( int j = 0; j < lis.getLength(); ++j )
                    values.add( lis.item( j ).getTextContent() );
                if ( lis.getLength() == 0 )
                    values.add( e.getTextContent().trim() );
                put( metadata, e.getNamespaceURI(), e.getLocalName(), values );
            }
        }
        return metadata;
    }

    private static void put( ImageMetadata metadata, String ns, String name,
                             List<String> values ) {
        if ( ns == null )
            return;
        for ( String dirName : IM_Directory.m_classes.keySet() ) {
            final IM_Directory proto = IM_Directory.create( dirName );
            for ( IM_TagInfo t : proto.getTagInfos() )
                if ( t.getXMPName().equals( name ) &&
                     ns.equals( getNamespaceFor( t.getXMPPrefix() ) ) ) {
                    metadata.getDirectoryFor( proto.getClass(), true ).putValues(
                        t.getID(), values.toArray( new String[ values.size() ] )
                    );
                    return;
                }
        }
    }

    private XMPMetadataReader() {
    }
}
/* vim:set et sw=4 ts=4: */
