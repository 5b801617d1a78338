package com.ixnovex.util.file;

import java.io.File;

/**
 * A <code>ResolvedAliasFile</code> is the file an alias stands for, which
 * still knows the alias.
 */
public final class ResolvedAliasFile extends File {

    /**
     * Construct a <code>ResolvedAliasFile</code>.
     *
     * @param aliasFile The alias.
     * @param target The file the alias stands for.
     */
    public ResolvedAliasFile( File aliasFile, File target ) {
        super( target.getPath() );
        m_aliasFile = aliasFile;
    }

    /**
     * Get the alias that was resolved to this file.
     */
    public File getAliasFile() {
        return m_aliasFile;
    }

    private final File m_aliasFile;
}
/* vim:set et sw=4 ts=4: */
