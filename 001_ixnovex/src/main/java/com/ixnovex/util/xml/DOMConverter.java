package com.ixnovex.util.xml;

/**
 * A <code>DOMConverter</code> converts objects to and from XML elements.
 */
public interface DOMConverter<T> extends DOMGenerator<T>, DOMParser<T> {
}
/* vim:set et sw=4 ts=4: */
