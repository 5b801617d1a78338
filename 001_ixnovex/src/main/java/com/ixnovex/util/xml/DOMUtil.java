package com.ixnovex.util.xml;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;
import org.xml.sax.SAXException;

/**
 * Utility functions for XML DOM documents.
 */
public final class DOMUtil {

    ////////// public /////////////////////////////////////////////////////////

    /**
     * Create a new element and append it to the given parent.
     *
     * @param parent The {@link Document} or {@link Element} to add to.
     * @param tagName The name of the new element.
     * @return Returns the new {@link Element}.
     */
    public static Element addElementChildTo( Node parent, String tagName ) {
        final Document doc = parent instanceof Document ?
            (Document)parent : parent.getOwnerDocument();
        final Element child = doc.createElement( tagName );
        parent.appendChild( child );
        return child;
    }

    /**
     * Append an element describing a {@link Throwable} (its class and
     * message) to the given parent.
     *
     * @param parent The {@link Element} to add to.
     * @param t The {@link Throwable} to describe.
     */
    public static void addThrowableElementTo( Element parent, Throwable t ) {
        final Element tElement = addElementChildTo( parent, "throwable" );
        tElement.setAttribute( "class", t.getClass().getName() );
        if ( t.getMessage() != null )
            tElement.setAttribute( "message", t.getMessage() );
    }

    /**
     * Create a new, empty {@link Document}.
     */
    public static Document createDocument() {
        try {
            return DocumentBuilderFactory.newInstance()
                .newDocumentBuilder().newDocument();
        }
        catch ( ParserConfigurationException e ) {
            throw new IllegalStateException( e );
        }
    }

    /**
     * Get the value of an attribute.
     *
     * @return Returns the value or <code>null</code> if there is no such
     * attribute.
     */
    public static String getAttribute( Element element, String name ) {
        return getAttribute( element, name, null );
    }

    /**
     * Get the value of an attribute.
     *
     * @return Returns the value or <code>defaultValue</code> if there is no
     * such attribute.
     */
    public static String getAttribute( Element element, String name,
                                       String defaultValue ) {
        return element.hasAttribute( name ) ?
            element.getAttribute( name ) : defaultValue;
    }

    /**
     * Get the children of a node that the filter accepts.
     *
     * @return Returns said children (never <code>null</code>).
     */
    public static Node[] getChildrenOf( Node parent, NodeFilter filter ) {
        final List<Node> children = new ArrayList<Node>();
        for ( Node n = parent.getFirstChild(); n != null; n = n.getNextSibling() )
            if ( filter.acceptNode( n ) == NodeFilter.FILTER_ACCEPT )
                children.add( n );
        return children.toArray( new Node[ children.size() ] );
    }

    /**
     * Get the first child of a node that the filter accepts.
     *
     * @return Returns said child or <code>null</code> if there is none.
     */
    public static Node getFirstChildOf( Node parent, NodeFilter filter ) {
        for ( Node n = parent.getFirstChild(); n != null; n = n.getNextSibling() )
            if ( filter.acceptNode( n ) == NodeFilter.FILTER_ACCEPT )
                return n;
        return null;
    }

    /**
     * Get the value of an attribute that must be present.
     *
     * @throws XMLException if there is no such attribute.
     */
    public static String getRequiredAttribute( Element element, String name )
        throws XMLException
    {
        final String value = getAttribute( element, name );
        if ( value == null )
            throw new XMLException(
                '<' + element.getNodeName() + ">: \"" + name + "\" attribute required"
            );
        return value;
    }

    /**
     * Get the text of the first text child of an element.
     *
     * @return Returns said text or <code>null</code> if there is none.
     */
    public static String getTextOfFirstTextChildOf( Element element ) {
        final Node text =
            getFirstChildOf( element, new DOMNodeTypeFilter( Node.TEXT_NODE ) );
        return text != null ? text.getNodeValue() : null;
    }

    /**
     * Parse an XML document from a file.
     */
    public static Document readDocumentFrom( File file ) throws IOException {
        final InputStream is = new FileInputStream( file );
        try {
            return readDocumentFrom( is );
        }
        finally {
            is.close();
        }
    }

    /**
     * Parse an XML document from a stream.
     *
     * @throws XMLException if the XML can not be parsed.
     */
    public static Document readDocumentFrom( InputStream is ) throws IOException {
        try {
            final DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true );
            return f.newDocumentBuilder().parse( is );
        }
        catch ( ParserConfigurationException e ) {
            throw new IllegalStateException( e );
        }
        catch ( SAXException e ) {
            throw new XMLException( e );
        }
    }

    /**
     * Parse an XML document from a string of XML text.
     */
    public static Document readDocumentFrom( String xml ) throws IOException {
        return readDocumentFrom(
            new ByteArrayInputStream( xml.getBytes( StandardCharsets.UTF_8 ) )
        );
    }

    /**
     * Remove all children of a node.
     */
    public static void removeChildrenFrom( Node parent ) {
        while ( parent.getFirstChild() != null )
            parent.removeChild( parent.getFirstChild() );
    }

    /**
     * Remove the children of a node that the filter accepts.
     */
    public static void removeChildrenFrom( Node parent, NodeFilter filter ) {
        for ( Node child : getChildrenOf( parent, filter ) )
            parent.removeChild( child );
    }

    /**
     * Replace the content of an element by a single text node.
     *
     * @param text The text; <code>null</code> leaves the element empty.
     */
    public static void setTextContentOf( Element element, String text ) {
        removeChildrenFrom( element );
        if ( text != null )
            element.appendChild( element.getOwnerDocument().createTextNode( text ) );
    }

    /**
     * Write a document to a file as UTF-8 XML.
     */
    public static void writeDocumentTo( Document doc, File file )
        throws IOException
    {
        try {
            final Transformer t =
                TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty( OutputKeys.ENCODING, "UTF-8" );
            final OutputStream os = new FileOutputStream( file );
            try {
                t.transform( new DOMSource( doc ), new StreamResult( os ) );
            }
            finally {
                os.close();
            }
        }
        catch ( TransformerException e ) {
            throw new XMLException( e );
        }
    }

    ////////// private ////////////////////////////////////////////////////////

    private DOMUtil() {
    }
}
/* vim:set et sw=4 ts=4: */
