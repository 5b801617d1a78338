package com.ixnovex.util.xml;

import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;

/**
 * A <code>DOMNodeTypeFilter</code> accepts only nodes of a given type.
 */
public class DOMNodeTypeFilter implements NodeFilter {

    /**
     * @param nodeType The type of node to accept, e.g.
     * {@link Node#ELEMENT_NODE}.
     */
    public DOMNodeTypeFilter( short nodeType ) {
        m_nodeType = nodeType;
    }

    public short acceptNode( Node node ) {
        return node.getNodeType() == m_nodeType ? FILTER_ACCEPT : FILTER_SKIP;
    }

    private final short m_nodeType;
}
/* vim:set et sw=4 ts=4: */
