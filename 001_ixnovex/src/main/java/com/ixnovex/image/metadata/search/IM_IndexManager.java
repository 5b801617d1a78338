package com.ixnovex.image.metadata.search;

import com.ixnovex.image.ImageFileFilter;
import com.ixnovex.image.ImageInfo;
import com.ixnovex.image.metadata.EXIFDirectory;
import com.ixnovex.image.metadata.IM_Directory;
import com.ixnovex.image.metadata.ImageMetadata;
import com.ixnovex.image.metadata.values.IM_Value;
import com.ixnovex.platform.Platform;
import com.ixnovex.util.directory.DirectoryTreeMonitor;
import com.ixnovex.util.restlet.RestletUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.analysis.KeywordAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermDocs;
import org.apache.lucene.index.TermEnum;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.NativeFSLockFactory;

/**
 * The <code>IM_IndexManager</code> keeps the index of the metadata of the
 * images under the server root.  Once {@linkplain #start() started} it
 * indexes them in the background, one folder at a time, and indexes a folder
 * anew whenever it changes.  The index is in the application data folder.
 */
public final class IM_IndexManager {

    ////////// public /////////////////////////////////////////////////////////

    /**
     * A <code>Listener</code> is told of the indexing status.
     */
    public interface Listener {
        /**
         * Indexing a folder (the server root for all the images) began, or it
         * is done.
         */
        void indexStatus( File dir, boolean indexing, boolean done );
    }

    public static void addListener( Listener l ) {
        m_listeners.add( l );
    }

    /**
     * Get the index.
     *
     * @return Returns the index or <code>null</code> if it isn't ready.
     */
    public static Directory getIndex() {
        return m_ready ? m_index : null;
    }

    /**
     * Get a new {@link IndexSearcher} of the index; the caller closes it.
     *
     * @return Returns the searcher or <code>null</code> if the index isn't
     * ready.
     */
    public static IndexSearcher getSearcher() throws IOException {
        final Directory index = getIndex();
        return index != null ? new IndexSearcher( index ) : null;
    }

    /**
     * Throw the index away and index all the images anew in the background;
     * the index isn't ready till then.
     */
    public static synchronized void reindex() {
        if ( m_executor == null )
            return;
        m_ready = false;
        m_executor.execute( () -> indexAll( true ) );
    }

    /**
     * Start indexing the images under the server root in the background and
     * keeping the index current; the index follows the server root when it
     * changes.
     */
    public static synchronized void start() throws IOException {
        if ( m_executor != null )
            return;
        final File indexDir =
            new File( Platform.getPlatform().getApplicationDataDirectory( null ), "Index" );
        // A native lock is let go of by a server that ended abruptly.
        m_index = FSDirectory.getDirectory( indexDir, new NativeFSLockFactory( indexDir ) );
        m_executor = Executors.newSingleThreadExecutor( r -> {
            final Thread t = new Thread( r, "IM_IndexManager" );
            t.setDaemon( true );
            return t;
        } );
        RestletUtil.addServerRootListener( IM_IndexManager::serverRootChanged );
        serverRootChanged( RestletUtil.getServerRootDirectory() );
    }

    ////////// private ////////////////////////////////////////////////////////

    private IM_IndexManager() {
    }

    /**
     * Index the images under a new server root and keep the index current;
     * those of folders no longer under it are forgotten.
     */
    private static synchronized void serverRootChanged( File root ) {
        if ( m_monitor != null )
            m_monitor.dispose();
        m_root = root.getAbsoluteFile();
        m_monitor = Platform.getPlatform()
            .getDirectoryTreeMonitor( m_root, IM_IndexableFolderFilter.INSTANCE );
        m_monitor.addListener( ( dir, added ) -> m_executor.execute( () -> {
            if ( m_writer == null )
                return;
            notifyListeners( dir, true, false );
            try {
                final IndexReader reader = IndexReader.open( m_index );
                try {
                    indexFolder( dir, reader );
                }
                finally {
                    reader.close();
                }
            }
            catch ( IOException e ) {
                m_logger.log( Level.WARNING, "Could not index " + dir, e );
            }
            notifyListeners( dir, false, true );
        } ) );
        m_monitor.start();
        m_executor.execute( () -> indexAll( false ) );
    }

    /**
     * Commit the changes to the index.
     *
     * @param deleted Whether images were deleted; their terms would still be
     * listed, so they are merged away.
     */
    private static void commit( boolean deleted ) throws IOException {
        m_writer.commit();
        if ( deleted ) {
            m_writer.expungeDeletes();
            m_writer.commit();
        }
    }

    /**
     * Get the {@link Document} of an image: its path, folder, modification
     * time, the day it was taken on and its metadata.
     */
    private static Document getDocumentFor( File file ) {
        final Document doc = new Document();
        doc.add( new Field( IM_IndexUtil.PATH_FIELD, file.getPath(),
                            Field.Store.YES, Field.Index.NOT_ANALYZED ) );
        doc.add( new Field( IM_IndexUtil.DIR_FIELD, file.getParent(),
                            Field.Store.NO, Field.Index.NOT_ANALYZED ) );
        doc.add( new Field( IM_IndexUtil.MODTIME_FIELD, String.valueOf( file.lastModified() ),
                            Field.Store.YES, Field.Index.NO ) );
        Date date = new Date( file.lastModified() );
        try {
            final ImageMetadata metadata = ImageInfo.getInstanceFor( file ).getMetadata();
            for ( IM_Directory dir : metadata.getDirectories() )
                for ( Map.Entry<Integer,IM_Value> me : dir ) {
                    final String field = IM_IndexUtil.getFieldNameOf(
                        dir, dir.getTagInfoFor( me.getKey() )
                    );
                    for ( String value : me.getValue().getValues() )
                        doc.add( new Field( field, value, Field.Store.NO,
                                            Field.Index.NOT_ANALYZED ) );
                }
            final IM_Value taken = metadata.getValue(
                EXIFDirectory.class, EXIFDirectory.DATE_TIME_ORIGINAL
            );
            if ( taken != null && !taken.isEmpty() )
                date = taken.getDate();
        }
        catch ( Exception e ) {
            // indexed without metadata
        }
        doc.add( new Field( IM_IndexUtil.CALENDAR_FIELD,
            RestletUtil.getServerPathOf( file ) + '|' +
                new SimpleDateFormat( "yyyyMMdd" ).format( date ),
            Field.Store.NO, Field.Index.NOT_ANALYZED ) );
        return doc;
    }

    /**
     * Index all the images: those not indexed or changed since; forget those
     * in folders no longer there.
     *
     * @param create If <code>true</code>, the index is made anew.
     */
    private static void indexAll( boolean create ) {
        try {
            final IndexWriter old = m_writer;
            m_writer = null;
            if ( old != null )
                old.close();
            create |= !IndexReader.indexExists( m_index );
            m_writer = new IndexWriter( m_index, new KeywordAnalyzer(), create,
                                        IndexWriter.MaxFieldLength.UNLIMITED );
            if ( create )
                m_writer.commit();
            m_ready = !create;
            final IndexReader reader = IndexReader.open( m_index );
            try {
                final TermEnum dirs = reader.terms( new Term( IM_IndexUtil.DIR_FIELD, "" ) );
                boolean deleted = false;
                for ( Term t = dirs.term();
                      t != null && t.field().equals( IM_IndexUtil.DIR_FIELD );
                      t = dirs.next() ? dirs.term() : null )
                    if ( !isIndexable( new File( t.text() ) ) ) {
                        m_writer.deleteDocuments( t );
                        deleted = true;
                    }
                dirs.close();
                commit( deleted );
                indexTree( m_root, reader );
            }
            finally {
                reader.close();
            }
            m_ready = true;
        }
        catch ( IOException e ) {
            m_logger.log( Level.SEVERE, "Could not index " + m_root, e );
            // An index that can't be opened is made anew.
            if ( !create )
                m_executor.execute( () -> indexAll( true ) );
        }
        notifyListeners( m_root, false, true );
    }

    /**
     * Index the images of one folder anew: add those not indexed or changed
     * since, forget those no longer there; then commit.
     *
     * @param reader An {@link IndexReader} of the index as it was before.
     */
    private static void indexFolder( File dir, IndexReader reader )
        throws IOException
    {
        final Map<String,String> indexed = new HashMap<String,String>();
        final TermDocs docs =
            reader.termDocs( new Term( IM_IndexUtil.DIR_FIELD, dir.getPath() ) );
        while ( docs.next() ) {
            final Document doc = reader.document( docs.doc() );
            indexed.put( doc.get( IM_IndexUtil.PATH_FIELD ),
                         doc.get( IM_IndexUtil.MODTIME_FIELD ) );
        }
        docs.close();
        final File[] files =
            isIndexable( dir ) ? dir.listFiles( ImageFileFilter.INSTANCE ) : null;
        boolean deleted = false;
        if ( files != null )
            for ( File file : files ) {
                final String was = indexed.remove( file.getPath() );
                if ( String.valueOf( file.lastModified() ).equals( was ) )
                    continue;
                deleted |= was != null;
                m_writer.deleteDocuments(
                    new Term( IM_IndexUtil.PATH_FIELD, file.getPath() )
                );
                m_writer.addDocument( getDocumentFor( file ) );
            }
        for ( String path : indexed.keySet() )
            m_writer.deleteDocuments( new Term( IM_IndexUtil.PATH_FIELD, path ) );
        commit( deleted || !indexed.isEmpty() );
    }

    /**
     * Index the images of a folder and, recursively, of its indexable
     * sub-folders; symbolic links are not followed.
     */
    private static void indexTree( File dir, IndexReader reader )
        throws IOException
    {
        notifyListeners( dir, true, false );
        indexFolder( dir, reader );
        final File[] subdirs = dir.listFiles( IM_IndexableFolderFilter.INSTANCE );
        if ( subdirs != null )
            for ( File subdir : subdirs )
                if ( !Files.isSymbolicLink( subdir.toPath() ) )
                    indexTree( subdir, reader );
    }

    /**
     * Tells whether a folder is under the server root and indexable.
     */
    private static boolean isIndexable( File dir ) {
        return ( dir.getPath() + File.separator ).startsWith(
                   m_root.getPath() + File.separator
               ) && IM_IndexableFolderFilter.INSTANCE.accept( dir );
    }

    private static void notifyListeners( File dir, boolean indexing, boolean done ) {
        for ( Listener l : m_listeners )
            l.indexStatus( dir, indexing, done );
    }

    private static final CopyOnWriteArrayList<Listener> m_listeners =
        new CopyOnWriteArrayList<Listener>();

    private static final Logger m_logger =
        Logger.getLogger( IM_IndexManager.class.getName() );

    private static ExecutorService m_executor;
    private static Directory m_index;
    private static DirectoryTreeMonitor m_monitor;
    private static volatile boolean m_ready;
    private static volatile File m_root;
    private static IndexWriter m_writer;
}
/* vim:set et sw=4 ts=4: */
