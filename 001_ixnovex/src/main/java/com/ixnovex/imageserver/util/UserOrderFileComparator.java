package com.ixnovex.imageserver.util;

import com.ixnovex.util.file.comparators.FileNameComparator;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A <code>UserOrderFileComparator</code> orders the files of a folder as the
 * user has: by the folder's order file, which names the files one a line.
 * Files it does not name come after, by name.
 */
public final class UserOrderFileComparator implements Comparator<File> {

    /**
     * The name of the order file in a folder; the leading '.' hides it.
     */
    public static final String ORDER_FILENAME = ".userorder";

    /**
     * Construct a <code>UserOrderFileComparator</code>.
     *
     * @param orderFile The order file to read.
     */
    public UserOrderFileComparator( File orderFile ) throws IOException {
        final List<String> names =
            Files.readAllLines( orderFile.toPath(), StandardCharsets.UTF_8 );
        for ( String name : names )
            if ( name.length() > 0 )
                m_positions.putIfAbsent( name, m_positions.size() );
    }

    public int compare( File f1, File f2 ) {
        final Integer p1 = m_positions.get( f1.getName() );
        final Integer p2 = m_positions.get( f2.getName() );
        if ( p1 != null && p2 != null )
            return p1.compareTo( p2 );
        if ( p1 != null || p2 != null )
            return p1 != null ? -1 : 1;
        return m_byName.compare( f1, f2 );
    }

    private final Map<String,Integer> m_positions = new HashMap<String,Integer>();
    private final FileNameComparator m_byName = new FileNameComparator();
}
/* vim:set et sw=4 ts=4: */
