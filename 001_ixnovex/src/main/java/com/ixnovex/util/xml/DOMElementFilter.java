package com.ixnovex.util.xml;

import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;

/**
 * A <code>DOMElementFilter</code> accepts only elements of a given name.
 */
public class DOMElementFilter implements NodeFilter {

    /**
     * @param tagName The name of the elements to accept.
     */
    public DOMElementFilter( String tagName ) {
        m_tagName = tagName;
    }

    public short acceptNode( Node node ) {
        return node.getNodeType() == Node.ELEMENT_NODE &&
               node.getNodeName().equals( m_tagName ) ?
               FILTER_ACCEPT : FILTER_SKIP;
    }

    private final String m_tagName;
}
/* vim:set et sw=4 ts=4: */
