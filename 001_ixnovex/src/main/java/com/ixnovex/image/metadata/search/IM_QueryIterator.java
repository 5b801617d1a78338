package com.ixnovex.image.metadata.search;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import org.apache.lucene.analysis.KeywordAnalyzer;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;

/**
 * An <code>IM_QueryIterator</code> iterates over the image files that match
 * a query of the index in the order asked for.  A query is in Lucene's
 * syntax over the index's field names (for example
 * <code>IPTC-Keywords:beach</code>); values are matched whole, as they are
 * in the metadata.  Terms without a field name are keywords.
 */
public final class IM_QueryIterator implements Iterator<File> {

    /**
     * Run a query.
     *
     * @param searcher The {@link IndexSearcher} to search with; it is closed
     * by {@link #dispose()}.
     * @param query The query.
     * @param order The name of the field to order the results by, or
     * <code>null</code> for the order of relevance.
     * @param desc If <code>true</code>, the order is reversed.
     * @throws IllegalArgumentException if there is no query or the results
     * can not be ordered by the field.
     */
    public IM_QueryIterator( IndexSearcher searcher, String query,
                             String order, boolean desc )
        throws IOException, ParseException
    {
        if ( query == null )
            throw new IllegalArgumentException( "no query" );
        m_searcher = searcher;
        final QueryParser parser = new QueryParser(
            IM_IndexUtil.KEYWORDS_FIELD, new KeywordAnalyzer()
        );
        parser.setLowercaseExpandedTerms( false );
        final Sort sort = new Sort( order == null ?
            new SortField( null, SortField.SCORE, desc ) :
            new SortField( order, SortField.STRING, desc ) );
        try {
            m_hits = searcher.search(
                parser.parse( query ), null, Math.max( 1, searcher.maxDoc() ),
                sort
            ).scoreDocs;
        }
        catch ( RuntimeException e ) {
            // Lucene can't order by a field with many values in a document.
            if ( order == null )
                throw e;
            throw new IllegalArgumentException( '"' + order + "\": can't order by", e );
        }
    }

    /**
     * Close the {@link IndexSearcher}.
     */
    public void dispose() throws IOException {
        m_searcher.close();
    }

    public boolean hasNext() {
        return m_next < m_hits.length;
    }

    /**
     * Get the next file.
     *
     * @return Returns the next file or <code>null</code> if it no longer
     * exists.
     */
    public File next() {
        try {
            final File file = new File(
                m_searcher.doc( m_hits[ m_next++ ].doc ).get( IM_IndexUtil.PATH_FIELD )
            );
            return file.exists() ? file : null;
        }
        catch ( IOException e ) {
            return null;
        }
    }

    /**
     * Get the number of results.
     */
    public int results() {
        return m_hits.length;
    }

    private final IndexSearcher m_searcher;
    private final ScoreDoc[] m_hits;
    private int m_next;
}
/* vim:set et sw=4 ts=4: */
