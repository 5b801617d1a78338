package com.ixnovex.util.file;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * File utilities.
 */
public final class FileUtil {

    ////////// public /////////////////////////////////////////////////////////

    /**
     * Tell whether a file can be written; for a directory, whether a file
     * can really be made in it.
     */
    public static boolean canWrite( File file ) {
        if ( !file.isDirectory() )
            return file.canWrite();
        try {
            File.createTempFile( "probe", null, file ).delete();
            return true;
        }
        catch ( IOException e ) {
            return false;
        }
    }

    /**
     * Copy a file, or a directory with the files in it that pass a filter.
     *
     * @param from The file or directory to copy.
     * @param to The copy to make; a directory copy goes into it.
     * @param filter The filter files and sub-directories must pass, or
     * <code>null</code>.
     * @param recursive If <code>true</code>, sub-directories are copied too.
     * @param monitor The {@link FileCopyMonitor} to tell of each file
     * copied, or <code>null</code>.
     */
    public static void copy( File from, File to, FileFilter filter,
                             boolean recursive, FileCopyMonitor monitor )
        throws IOException
    {
        if ( from.isDirectory() ) {
            mkdirs( to );
            final File[] files = listFiles( from, filter, false, false );
            if ( files == null )
                throw new IOException( '"' + from.getAbsolutePath() + "\": could not list" );
            for ( File f : files )
                if ( recursive || !f.isDirectory() )
                    copy( f, new File( to, f.getName() ), filter, recursive, monitor );
        } else {
            copyFile( from, to );
            if ( monitor != null )
                monitor.fileCopied( from, to );
        }
    }

    /**
     * Copy a file's contents and modification time, replacing any file
     * already at the destination.
     */
    public static void copyFile( File from, File to ) throws IOException {
        Files.copy( from.toPath(), to.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.COPY_ATTRIBUTES );
    }

    /**
     * Count the files, in a directory and its sub-directories, that pass a
     * filter: those {@link #copy} would copy.
     */
    public static int countFiles( File file, FileFilter filter ) {
        if ( !file.isDirectory() )
            return 1;
        int count = 0;
        final File[] files = listFiles( file, filter, false, false );
        if ( files != null )
            for ( File f : files )
                count += countFiles( f, filter );
        return count;
    }

    /**
     * Delete files.
     *
     * @see #delete(File,FileFilter,boolean,FileDeleteMonitor)
     */
    public static boolean delete( File[] files, FileFilter filter,
                                  boolean recursive, FileDeleteMonitor monitor )
    {
        boolean deleted = true;
        for ( File file : files )
            deleted &= delete( file, filter, recursive, monitor );
        return deleted;
    }

    /**
     * Delete a file or a directory.  A symbolic link is deleted, not what it
     * links to.
     *
     * @param file The file or directory to delete.
     * @param filter The filter the files in a directory must pass to be
     * deleted, or <code>null</code>.
     * @param recursive If <code>true</code>, a directory's contents are
     * deleted first.
     * @param monitor The {@link FileDeleteMonitor} to tell of each file and
     * directory deleted or not, or <code>null</code>.
     * @return Returns <code>true</code> only if all were deleted.
     */
    public static boolean delete( File file, FileFilter filter,
                                  boolean recursive, FileDeleteMonitor monitor )
    {
        final File[] files = recursive && !Files.isSymbolicLink( file.toPath() ) ?
            listFiles( file, filter, false, false ) : null;
        if ( files != null )
            delete( files, filter, true, monitor );
        final boolean deleted = file.delete();
        if ( monitor != null )
            monitor.fileDeleted( file, deleted );
        return deleted;
    }

    /**
     * Get the directory for temporary files.
     */
    public static File getTempDir() {
        return new File( System.getProperty( "java.io.tmpdir" ) );
    }

    /**
     * Tell whether a file's name, less its extension, ends with a suffix.
     */
    public static boolean hasSuffix( File file, String suffix ) {
        return hasSuffix( file.getName(), suffix );
    }

    /**
     * Tell whether a file name, less its extension, ends with a suffix; for
     * example "a_x.jpg" has the suffix "_x".
     */
    public static boolean hasSuffix( String name, String suffix ) {
        final int dot = name.lastIndexOf( '.' );
        return (dot < 0 ? name : name.substring( 0, dot )).endsWith( suffix );
    }

    /**
     * Insert a suffix before a file's extension.
     *
     * @return Returns the path of the file with the suffix; for example
     * "/p/a.jpg" with the suffix "_x" gives "/p/a_x.jpg".
     */
    public static String insertSuffix( File file, String suffix ) {
        final String path = file.getPath();
        final int dot = file.getName().lastIndexOf( '.' );
        if ( dot < 0 )
            return path + suffix;
        final int at = path.length() - file.getName().length() + dot;
        return path.substring( 0, at ) + suffix + path.substring( at );
    }

    /**
     * List the files in a directory.
     *
     * @return Returns the files, or <code>null</code> if the directory can
     * not be listed.
     */
    public static File[] listFiles( File dir ) {
        return listFiles( dir, null, false, false );
    }

    /**
     * List the files in a directory that pass a filter.
     *
     * @param dir The directory.
     * @param filter The filter, or <code>null</code>.
     * @param recursive If <code>true</code>, the files that pass in
     * sub-directories, whether these pass or not, are listed too.
     * @param resolveAliases If <code>true</code>, aliases are listed as the
     * files they stand for.
     * @return Returns the files, or <code>null</code> if the directory can
     * not be listed.
     */
    public static File[] listFiles( File dir, FileFilter filter,
                                    boolean recursive, boolean resolveAliases )
    {
        final File[] files = dir.listFiles();
        if ( files == null )
            return null;
        final List<File> list = new ArrayList<File>();
        for ( File f : files ) {
            if ( filter == null || filter.accept( f ) )
                list.add( resolveAliases ? resolveAliasFile( f ) : f );
            if ( recursive && f.isDirectory() ) {
                final File[] sub = listFiles( f, filter, true, resolveAliases );
                if ( sub != null )
                    list.addAll( Arrays.asList( sub ) );
            }
        }
        return list.toArray( new File[ list.size() ] );
    }

    /**
     * Make a directory and any missing parents.
     *
     * @throws IOException if the directory does not exist afterwards.
     */
    public static void mkdirs( File dir ) throws IOException {
        if ( !dir.mkdirs() && !dir.isDirectory() )
            throw new IOException( '"' + dir.getAbsolutePath() + "\": could not create" );
    }

    /**
     * Move a file or directory to another place, replacing a file there.
     *
     * @throws IOException if it can not be moved as a whole, as when a
     * non-empty directory would have to go to another device or replace a
     * non-empty directory.
     */
    public static void move( File from, File to ) throws IOException {
        rename( from, to );
    }

    /**
     * Read a whole stream as UTF-8 text.
     */
    public static String readEntireStream( InputStream is ) throws IOException {
        return new String( is.readAllBytes(), StandardCharsets.UTF_8 );
    }

    /**
     * Replace the characters that can not be in a file name.
     */
    public static String removeBadFileCharsFrom( String name, String replacement ) {
        return name.replaceAll( "[/\\\\:*?\"<>|\\x00-\\x1f]", replacement );
    }

    /**
     * Rename a file or directory, replacing a file that has the new name.
     */
    public static void rename( File from, File to ) throws IOException {
        Files.move( from.toPath(), to.toPath(),
                    StandardCopyOption.REPLACE_EXISTING );
    }

    /**
     * Resolve an alias, here a symbolic link, to the file it stands for.
     *
     * @return Returns a {@link ResolvedAliasFile}, or the file itself if it
     * is no alias.
     */
    public static File resolveAliasFile( File file ) {
        Path path = file.toPath();
        try {
            for ( int hops = 0; Files.isSymbolicLink( path ) && hops < 40; ++hops )
                path = path.resolveSibling( Files.readSymbolicLink( path ) ).normalize();
        }
        catch ( IOException e ) {
            return file;
        }
        return path.equals( file.toPath() ) ?
            file : new ResolvedAliasFile( file, path.toFile() );
    }

    /**
     * Set a file's modification time.
     */
    public static void setLastModified( File file, long time )
        throws IOException
    {
        if ( !file.setLastModified( time ) )
            throw new IOException( '"' + file.getAbsolutePath() + "\": could not set time" );
    }

    /**
     * Make a symbolic link.
     *
     * @param target The file to link to.
     * @param link The link to make.
     */
    public static void symlink( File target, File link ) throws IOException {
        Files.createSymbolicLink( link.toPath(), target.getAbsoluteFile().toPath() );
    }

    /**
     * Set a file's modification time to now.
     */
    public static void touch( File file ) throws IOException {
        setLastModified( file, System.currentTimeMillis() );
    }

    ////////// private ////////////////////////////////////////////////////////

    private FileUtil() {
        // no instances
    }
}
/* vim:set et sw=4 ts=4: */
