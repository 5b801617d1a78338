package com.ixnovex.image.importing;

/**
 * An <code>II_CompletedEvent</code> tells that an import has ended; all such
 * events are equal.
 */
public final class II_CompletedEvent extends II_Event {
}
/* vim:set et sw=4 ts=4: */
