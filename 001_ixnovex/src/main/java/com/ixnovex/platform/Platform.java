package com.ixnovex.platform;

import com.ixnovex.image.ImagePrinter;
import com.ixnovex.image.importing.ImageImporter;
import com.ixnovex.util.directory.DirectoryTreeMonitor;
import com.ixnovex.util.xml.DOMGenerator;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Collection;
import java.util.List;

/**
 * A <code>Platform</code> is what the server needs of the operating system it
 * runs on: its folders, its trash, its aliases, its desktop.
 */
public abstract class Platform {

    /**
     * The operating systems the server knows of.
     */
    public enum Type {
        Linux,
        Windows
    }

    ////////// public /////////////////////////////////////////////////////////

    /**
     * Get the platform the server runs on.
     */
    public static Platform getPlatform() {
        return m_platform;
    }

    /**
     * Get the {@link Type} of the platform the server runs on.
     */
    public static Type getType() {
        return m_platform.getPlatformType();
    }

    /**
     * Make an alias of a file.
     *
     * @param target The file the alias stands for.
     * @param alias The alias to make.
     */
    public abstract void createAlias( File target, File alias ) throws IOException;

    /**
     * Get the folder an application keeps its data in, making it if need be.
     *
     * @param appName The application's name, or <code>null</code> for this
     * application.
     */
    public abstract File getApplicationDataDirectory( String appName )
        throws IOException;

    /**
     * Get the folder this application keeps its preferences in, making it if
     * need be.
     */
    public abstract File getApplicationPrefsDirectory() throws IOException;

    /**
     * Get the {@link DirectoryTreeMonitor} this platform uses to watch a tree
     * of folders.
     *
     * @param rootDir The root of the tree.
     * @param filter The filter the folders to watch must pass.
     */
    public abstract DirectoryTreeMonitor getDirectoryTreeMonitor(
        File rootDir, FileFilter filter
    );

    /**
     * Get the name the desktop shows for a file.
     */
    public abstract String getDisplayNameOf( File file );

    /**
     * Get the globs of the files the platform keeps for itself and that are
     * not to be synchronized; "**|name" stands for a file of that name in
     * any folder.
     */
    public abstract Collection<String> getExcludeGlobs();

    /**
     * Get the {@link DOMGenerator} that turns files into XML elements.
     */
    public abstract DOMGenerator<File> getFileDOMGenerator();

    /**
     * Get the {@link ImageImporter} that imports from the removable media.
     *
     * @return Returns the importer, or <code>null</code> if the platform has
     * none.
     */
    public abstract ImageImporter getImageImporter();

    /**
     * Get the {@link ImagePrinter} that prints on the local printer.
     *
     * @return Returns the printer, or <code>null</code> if the platform has
     * none.
     */
    public abstract ImagePrinter getImagePrinter();

    /**
     * Get the file the server log is written to.
     */
    public abstract File getLogFile() throws IOException;

    /**
     * Get the user's pictures folder.
     */
    public abstract File getPicturesFolder();

    /**
     * Hide a file from the desktop.
     *
     * @return Returns <code>true</code> only if the file is now hidden.
     */
    public abstract boolean hideFile( File file );

    /**
     * Do what the platform needs once the server has started.
     */
    public abstract void initialize() throws IOException;

    /**
     * Resolve a file that the platform treats specially (an alias) to the
     * file it stands for.
     *
     * @return Returns the resolved file, or the file itself.
     */
    public abstract File resolveSpecialFile( File file );

    /**
     * Hand files to the desktop's mail client as the attachments of a new
     * message.
     */
    public abstract void mailAsAttachments( List<File> files )
        throws IOException;

    /**
     * Move files to the desktop's trash.
     *
     * @return Returns <code>true</code> only if every file was moved.
     */
    public abstract boolean moveFilesToTrash( File... files );

    /**
     * Show a file, highlighted, in the desktop's file browser.
     *
     * @param path The absolute path of the file.
     * @return Returns <code>true</code> only if the file browser was asked
     * to show it.
     */
    public abstract boolean showFileInFolder( String path );

    ////////// protected //////////////////////////////////////////////////////

    /**
     * Get the {@link Type} of this platform.
     */
    protected abstract Type getPlatformType();

    ////////// private ////////////////////////////////////////////////////////

    private static final Platform m_platform = new LinuxPlatform();
}
/* vim:set et sw=4 ts=4: */
