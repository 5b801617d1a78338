/*
 * Converts a single metadata value to an XML element named after its tag and back. toElement
 * writes type, editable, multilined and multivalued attributes and one value child per non-empty
 * string, or returns null when there would be no content. toObject reads only the type attribute
 * and the value children, so the other attributes and the tag name are not recovered. One shared
 * instance is used through INSTANCE.
 */
package com.ixnovex.imageserver.metadata;

import com.ixnovex.image.metadata.IM_TagInfo;
import com.ixnovex.image.metadata.IM_Type;
import com.ixnovex.image.metadata.IPTCTagInfo;
import com.ixnovex.image.metadata.XMPConstants;
import com.ixnovex.image.metadata.values.IM_Value;
import com.ixnovex.util.TextUtil;
import com.ixnovex.util.xml.DOMConverter;
import com.ixnovex.util.xml.DOMUtil;
import com.ixnovex.util.xml.XMLException;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Convert {@link IM_Value} objects to and from XML.  Binary objects are
 * ignored entirely.  Only the raw string form of the value is written, not
 * other binary forms; i.e., {@link java.util.Date Date} objects are written
 * out as strings, not as <code>long</code>.
 */
public class IM_ValueDOMConverter implements DOMConverter<IM_Value> {

    ////////// Public constants ///////////////////////////////////////////////

    public static final IM_ValueDOMConverter INSTANCE = new IM_ValueDOMConverter();

    ////////// Public methods /////////////////////////////////////////////////

    /**
     * {@inheritDoc}
     */
    public Element toElement( IM_Value value, Document document ) {
        String tagName = value.getTagName();
        // Null is returned for a value without a tag name, for an undefined type, and for a
        // non-date value whose strings are all empty or absent; callers must skip it.
        if ( tagName == null )
            return null;

        String dateString = null;
        IM_Type valueType = value.getType();

        switch ( valueType ) {
            case IM_DATE:
                Date date = value.getDate();
                // A date is written only as its formatted ISO 8601 string, as one value child
                // whatever the count.
                dateString =
                    TextUtil.dateFormat( XMPConstants.ISO_8601_DATE_FORMAT_Z, date );
                break;
            case IM_UNDEFINED:
                return null;
            default:
                boolean empty = true;
                // A value counts as empty unless at least one string has length above zero; ["",
                // ""] and a value with no strings both give null.
                for ( String valueString : value.getValues() ) {
                    if ( valueString.length() > 0 ) {
                        empty = false;
                        break;
                    }
                }
                if ( empty )
                    return null;
        }

        Element element = document.createElement( value.getTagName() );
        // The type attribute is omitted for strings, matching the "string" default toObject
        // assumes when it is missing.
        if ( valueType != IM_Type.IM_STRING )
            element.setAttribute( "type", valueType.toString() );
        if ( value.isEditable() )
            element.setAttribute( "editable", "1" );

        IM_TagInfo tagInfo = value.getTagInfo();
        boolean multivalued;
        // IPTC tag info decides from the tag's definition, so a multi-valued IPTC tag holding one
        // entry still gets multivalued="1"; other values are multivalued only when they hold more
        // than one string.
        if ( (tagInfo instanceof IPTCTagInfo) ) {
            IPTCTagInfo iptcTagInfo = (IPTCTagInfo)tagInfo;
            if ( iptcTagInfo.isMultiLined() )
                element.setAttribute( "multilined", "1" );
            multivalued = iptcTagInfo.isMultiValued();
        } else {
            multivalued = value.getCount() > 1;
        }

        if ( multivalued )
            element.setAttribute( "multivalued", "1" );

        if ( dateString != null ) {
            Element e = DOMUtil.addElementChildTo( element, "value" );
            DOMUtil.setTextContentOf( e, dateString );
        } else if ( value.getCount() == 1 ) {
            addValueElement( value, value.toString(), element );
        } else {
            for ( String valueString : value.getValues() )
                addValueElement( value, valueString, element );
        }
        return element;
    }

    /**
     * {@inheritDoc}
     */
    public IM_Value toObject( Element element ) throws XMLException {
        // getElementsByTagName matches value elements at any depth below the element, in document
        // order, so string order is kept.
        NodeList valueNodes = element.getElementsByTagName( "value" );
        Collection<String> values = new LinkedList<String>();

        for ( int i = 0; i < valueNodes.getLength(); ++i ) {
            Element e = (Element)valueNodes.item( i );
            // A raw attribute takes precedence over the displayed text.
            String valueString = DOMUtil.getAttribute( e, "raw" );
            if ( valueString == null )
                valueString = e.getTextContent();
            values.add( valueString );
        }

        String typeString = DOMUtil.getAttribute( element, "type", "string" );
        IM_Value metadataValue;
        try {
            metadataValue = IM_Type.getTypeFor( typeString ).newValue();
        }
        catch ( IllegalArgumentException e ) {
            throw new XMLException(
                element.getNodeName() + ": illegal type given", e
            );
        }

        if ( !values.isEmpty() ) {
            // The new value is made editable for setValues and the flag returned by that first
            // call is passed back afterwards; with no value children the fresh value is returned
            // as is.
            boolean wasEditable = metadataValue.setIsEditable( true );
            try {
                metadataValue.setValues( values );
            }
            catch ( IllegalArgumentException e ) {
                throw new XMLException(
                    element.getNodeName() + ": illegal value given", e
                );
            }
            metadataValue.setIsEditable( wasEditable );
        }
        return metadataValue;
    }

    ////////// Private constructors ///////////////////////////////////////////

    private
    IM_ValueDOMConverter() {
    }

    ////////// Private methods ////////////////////////////////////////////////

    private static void addValueElement( IM_Value value, String valueString, Element tagElement ) {
        if ( valueString.length() == 0 )
            return;
        Element valueElement = DOMUtil.addElementChildTo( tagElement, "value" );
        // Integer values also carry their getInt result as a raw attribute, which toObject prefers
        // when reading back.
        if ( value.isInteger() ) {
            valueElement.setAttribute(
                "raw", Integer.toString( value.getInt() )
            );
        }
        DOMUtil.setTextContentOf( valueElement, valueString );
    }
}
/* vim:set et sw=4 ts=4: */
