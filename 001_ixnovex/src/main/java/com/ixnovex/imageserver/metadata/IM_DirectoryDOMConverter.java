package com.ixnovex.imageserver.metadata;

import com.ixnovex.image.metadata.IM_Directory;
import com.ixnovex.image.metadata.IM_TagInfo;
import com.ixnovex.image.metadata.IM_Type;
import com.ixnovex.image.metadata.values.IM_Value;
import com.ixnovex.util.xml.DOMConverter;
import com.ixnovex.util.xml.DOMNodeTypeFilter;
import com.ixnovex.util.xml.DOMUtil;
import com.ixnovex.util.xml.XMLException;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An <code>IM_DirectoryDOMConverter</code> converts an {@link IM_Directory}
 * to an XML DOM {@link Element} by calling {@link IM_ValueDOMConverter} on
 * all the individual {@link IM_Value} objects.  Conversely, it converts an
 * XML DOM {@link Element} to an {@link IM_Directory} object by calling
 * <code>IM_ValueDOMConverter</code> on all the &lt;<i>tag</i>&gt; elements.
 */
public class IM_DirectoryDOMConverter implements DOMConverter<IM_Directory> {

    ////////// public /////////////////////////////////////////////////////////

    /**
     * The {@link IM_DirectoryDOMConverter} is intended to be a singleton, so
     * this is its only instantiation.
     */
    public static final IM_DirectoryDOMConverter INSTANCE = new IM_DirectoryDOMConverter();

    /**
     * {@inheritDoc}
     * <p>
     * Convert an {@link IM_Directory} to an XML {@link Element}.
     */
    public Element toElement( IM_Directory dir, Document doc ) {
        Element dirElement = null;

        for ( Map.Entry<Integer,IM_Value> me : dir ) {
            int tagID = me.getKey();
            if ( !dir.shouldDisplayTag( tagID ) )
                continue;
            IM_Value value = me.getValue();
            Element valueElement = m_valueConverter.toElement( value, doc );
            if ( valueElement != null ) {
                if ( dirElement == null )
                    dirElement = doc.createElement( dir.getName() );
                dirElement.appendChild( valueElement );
            }
        }

        return dirElement;
    }

    /**
     * {@inheritDoc}
     * <p>
     * Convert an XML {@link Element} to an {@link IM_Directory}.
     *
     * @throws XMLException if any tag is unknown, not editable, or the types
     * don't match.
     */
    public IM_Directory toObject( Element dirElement ) throws XMLException {
        String dirName = dirElement.getNodeName();
        IM_Directory dir = IM_Directory.create( dirName );
        if ( dir == null )
            throw new XMLException( dirName + ": unknown directory" );

        Node[] childEls = DOMUtil.getChildrenOf(
            dirElement, new DOMNodeTypeFilter( Node.ELEMENT_NODE )
        );
        for ( Node child : childEls ) {
            Element valueElement = (Element)child;
            IM_Value value = m_valueConverter.toObject( valueElement );
            if ( value != null ) {
                String nodeName = valueElement.getNodeName();
                IM_TagInfo tagInfo = dir.getTagInfoFor( nodeName );
                if ( tagInfo == null )
                    throw new XMLException( '<' + nodeName + "> unknown tag" );
                if ( !tagInfo.isEditable() )
                    throw new XMLException( '<' + nodeName + "> not editable" );
                IM_Type t = tagInfo.getType();
                if ( t != value.getType() )
                    throw new XMLException( '<' + nodeName + "> must have a \"type\" attribute of \"" + t + '"' );
                dir.putValue( tagInfo.getID(), value );
            }
        }

        return dir;
    }

    ////////// private ////////////////////////////////////////////////////////

    /**
     * Only access this class via {@link #INSTANCE}.
     */
    private IM_DirectoryDOMConverter() {
        // do nothing
    }

    private static final DOMConverter<IM_Value> m_valueConverter =
        IM_ValueDOMConverter.INSTANCE;
}
/* vim:set et sw=4 ts=4: */
