package com.ixnovex.util.io;

import java.io.ByteArrayOutputStream;

/**
 * A <code>FastByteArrayOutputStream</code> is a {@link ByteArrayOutputStream}
 * that can hand out its buffer without copying it.
 */
public final class FastByteArrayOutputStream extends ByteArrayOutputStream {

    public FastByteArrayOutputStream( int size ) {
        super( size );
    }

    /**
     * Get the bytes written.
     *
     * @param copy If <code>false</code>, the buffer itself is returned; only
     * its first {@link #size()} bytes are the ones written.
     */
    public synchronized byte[] getByteArray( boolean copy ) {
        return copy ? toByteArray() : buf;
    }
}
/* vim:set et sw=4 ts=4: */
