package com.ixnovex.image.metadata.search;

import com.ixnovex.image.metadata.IM_Directory;
import com.ixnovex.image.metadata.IM_TagInfo;
import com.ixnovex.image.metadata.ImageMetadata;
import com.ixnovex.image.metadata.values.IM_Value;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermDocs;
import org.apache.lucene.index.TermEnum;
import org.apache.lucene.store.Directory;

/**
 * <code>IM_IndexUtil</code> has the utilities for the metadata index.  The
 * index has a field for each metadata tag, named
 * "<i>dir</i><code>-</code><i>tag</i>" (for example
 * <code>IPTC-Keywords</code>), with each of the tag's values as one term.
 */
public final class IM_IndexUtil {

    ////////// public /////////////////////////////////////////////////////////

    /**
     * Get the values of a tag of all the indexed images.
     *
     * @param indexDir The index.
     * @param field The tag's field name.
     * @param unique If <code>true</code>, each value is given once, else once
     * for each image that has it.
     * @return Returns the values in index order.
     */
    public static String[] getAllTagValuesOf( Directory indexDir, String field,
                                              boolean unique )
        throws IOException
    {
        final List<String> values = new ArrayList<String>();
        final IndexReader reader = IndexReader.open( indexDir );
        try {
            final TermEnum terms = reader.terms( new Term( field, "" ) );
            final TermDocs docs = reader.termDocs();
            try {
                for ( Term t = terms.term(); t != null && t.field().equals( field );
                      t = terms.next() ? terms.term() : null ) {
                    docs.seek( t );
                    while ( docs.next() ) {
                        values.add( t.text() );
                        if ( unique )
                            break;
                    }
                }
            }
            finally {
                docs.close();
                terms.close();
            }
        }
        finally {
            reader.close();
        }
        return values.toArray( new String[ values.size() ] );
    }

    /**
     * Get a new, empty {@link IM_Directory} of the directory a field name
     * names.
     *
     * @return Returns the directory or <code>null</code> if none.
     */
    public static IM_Directory getDirectoryFrom( String field ) {
        final String dirName = getDirectoryNameFrom( field );
        return dirName != null ? IM_Directory.create( dirName ) : null;
    }

    /**
     * Get the directory name of a field name.
     *
     * @return Returns the name or <code>null</code> if the field name isn't
     * "<i>dir</i><code>-</code><i>tag</i>".
     */
    public static String getDirectoryNameFrom( String field ) {
        final int sep = field.indexOf( SEPARATOR );
        return sep > 0 ? field.substring( 0, sep ) : null;
    }

    /**
     * Get a fingerprint of metadata: a digest of its directories' values.
     */
    public static String getFingerprintOf( ImageMetadata metadata ) {
        final StringBuilder sb = new StringBuilder();
        for ( IM_Directory dir : metadata.getDirectories() )
            for ( Map.Entry<Integer,IM_Value> me : dir )
                sb.append( getFieldNameOf( dir, dir.getTagInfoFor( me.getKey() ) ) )
                  .append( '=' ).append( me.getValue() ).append( '\n' );
        try {
            final byte[] md5 = MessageDigest.getInstance( "MD5" ).digest(
                sb.toString().getBytes( StandardCharsets.UTF_8 )
            );
            final StringBuilder hex = new StringBuilder();
            for ( byte b : md5 )
                hex.append( String.format( "%02x", b ) );
            return hex.toString();
        }
        catch ( NoSuchAlgorithmException e ) {
            throw new IllegalStateException( e );
        }
    }

    /**
     * Get the tag name of a field name.
     *
     * @return Returns the name or <code>null</code> if the field name isn't
     * "<i>dir</i><code>-</code><i>tag</i>".
     */
    public static String getTagNameFrom( String field ) {
        final int sep = field.indexOf( SEPARATOR );
        return sep > 0 && sep < field.length() - 1 ?
            field.substring( sep + 1 ) : null;
    }

    ////////// package ////////////////////////////////////////////////////////

    /** The field of the images' paths. */
    static final String PATH_FIELD = "PATH";

    /** The field of the paths of the images' folders. */
    static final String DIR_FIELD = "DIR";

    /** The field of the images' modification times. */
    static final String MODTIME_FIELD = "MODTIME";

    /**
     * The field of "<i>server path</i>|<i>yyyyMMdd</i>", the day an image was
     * taken on.
     */
    static final String CALENDAR_FIELD = "CALENDAR-DATA";

    /** The field of the keywords. */
    static final String KEYWORDS_FIELD = "IPTC-Keywords";

    /**
     * Get the field name of a tag.
     */
    static String getFieldNameOf( IM_Directory dir, IM_TagInfo tagInfo ) {
        return dir.getName() + SEPARATOR + tagInfo.getName();
    }

    ////////// private ////////////////////////////////////////////////////////

    private IM_IndexUtil() {
    }

    private static final char SEPARATOR = '-';
}
/* vim:set et sw=4 ts=4: */
