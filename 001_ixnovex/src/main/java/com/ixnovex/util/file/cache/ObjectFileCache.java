package com.ixnovex.util.file.cache;

import java.io.File;
import java.io.IOException;

/**
 * An <code>ObjectFileCache</code> keeps an object made from a file (a
 * thumbnail of an image, say) in a file of the global {@link FileCache},
 * under the key its {@link FileCacheKeyProvider} gives for the file.  What
 * is cached for a file is good until the file is modified.
 */
public final class ObjectFileCache<T> {

    ////////// public /////////////////////////////////////////////////////////

    /**
     * Reads a cached object from its file.
     */
    public interface Reader<T> {
        T read( File file ) throws IOException;
    }

    /**
     * Writes an object to be cached into a file.
     */
    public interface Writer<T> {
        void write( File file, T object ) throws IOException;
    }

    public ObjectFileCache( FileCacheKeyProvider keyProvider,
                            Reader<T> reader, Writer<T> writer ) {
        m_keyProvider = keyProvider;
        m_reader = reader;
        m_writer = writer;
    }

    /**
     * Get the cache's file for the given file.
     *
     * @return Returns the cache file or <code>null</code> if nothing is
     * cached for the file or it was modified since.
     */
    public File getFileFor( File file ) {
        final File cacheFile =
            FileCacheFactory.getGlobalCache().getFileFor( m_keyProvider.getKeyFor( file ) );
        return cacheFile != null && cacheFile.isFile() &&
               cacheFile.lastModified() >= file.lastModified() ? cacheFile : null;
    }

    /**
     * Read the object cached for the given file.
     *
     * @return Returns the object or <code>null</code> if none is cached or
     * it can't be read.
     */
    public T readForFile( File file ) {
        final File cacheFile = getFileFor( file );
        try {
            return cacheFile != null ? m_reader.read( cacheFile ) : null;
        }
        catch ( IOException e ) {
            return null;
        }
    }

    /**
     * Cache an object for the given file.  Nothing is cached if the cache
     * isn't used or the object can't be written.
     */
    public void writeForFile( File file, T object ) {
        final File cacheFile =
            FileCacheFactory.getGlobalCache().getFileFor( m_keyProvider.getKeyFor( file ) );
        if ( cacheFile == null )
            return;
        final File tmpFile = new File( cacheFile.getPath() + ".tmp" + Thread.currentThread().getId() );
        try {
            m_writer.write( tmpFile, object );
            if ( !tmpFile.renameTo( cacheFile ) )
                throw new IOException( "can't rename " + tmpFile );
        }
        catch ( IOException e ) {
            tmpFile.delete();
        }
    }

    ////////// private ////////////////////////////////////////////////////////

    private final FileCacheKeyProvider m_keyProvider;
    private final Reader<T> m_reader;
    private final Writer<T> m_writer;
}
/* vim:set et sw=4 ts=4: */
