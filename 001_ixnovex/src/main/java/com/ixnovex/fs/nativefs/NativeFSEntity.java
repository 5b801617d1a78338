/*
 * Common base for entities backed by a java.io.File on the local disk. Name, existence, hidden
 * state and modification time come straight from the File. Sync level and last sync time are
 * stored through FileMetadata as properties keyed by the entity's name plus a suffix: a file's
 * properties live on its parent directory and a folder's on the folder itself.
 */
package com.ixnovex.fs.nativefs;

import com.ixnovex.fs.Filesystem;
import com.ixnovex.fs.FilesystemEntity;
import com.ixnovex.fs.Folder;
import com.ixnovex.util.file.FileMetadata;

import java.io.File;
import java.io.IOException;

abstract class NativeFSEntity implements FilesystemEntity {
	/**
	 * Suffixes appended to the entity name to form metadata keys; for a file named a.jpg the sync
	 * level key is a.jpg.syncLevel.
	 */
	public static String SYNC_LEVEL = "syncLevel";
	public static String LAST_SYNC = "lastSync";

	protected NativeFilesystem m_fs;
	protected NativeFolder m_parent;
	protected File file;
	
	NativeFSEntity(NativeFilesystem fs, NativeFolder parent, File f) {
		m_fs = fs;
		m_parent = parent;
		file = f;
	}
	
	/**
	 * Makes the entity exist on disk; subclasses create an empty file or a directory.
	 */
	abstract protected void create() throws IOException;

	File getFileObject() {
		return file;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ixnovex.fs.FilesystemEntity#getOwner()
	 */
	@Override
	public Filesystem getOwner() {
		return m_fs;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ixnovex.fs.FilesystemEntity#getParent()
	 */
	@Override
	public Folder getParent() {
		return m_parent;
	}

	/**
	 * Attribute names are matched exactly, and any other name throws. MTIME is the File's
	 * lastModified in milliseconds, which is 0 when the file is missing.
	 */
	public Object getAttributeValue(String attributeName) {		
		if ("com.ixnovex.fs.NAME".equals(attributeName)) {
			return file.getName();
		} else if ("com.ixnovex.fs.TYPE".equals(attributeName)) {
			return getType();
		} else if ("com.ixnovex.fs.MTIME".equals(attributeName)) {
			return file.lastModified();
		} else if ("com.ixnovex.fs.SYNCTIME".equals(attributeName)) {
			// Sync time of a file is kept in its parent folder's metadata
			return getType() == FSEntityType.FOLDER ? 
					new Long(FileMetadata.getProperty(file.getName() + "." + LAST_SYNC, file, "0")) :
						new Long(FileMetadata.getProperty(file.getName() + "." + LAST_SYNC, file.getParentFile(), "0"));
		} else {
			throw new IllegalArgumentException("Unknown attribute: " + attributeName);
		}
	}

	@Override
	public String getName() {
		return file.getName();
	}

	@Override
	public boolean exists() {
		return file.exists();
	}

	@Override
	public boolean isHidden() {
		return file.isHidden();
	}

	@Override
	public void setLastSync(Long time) {
		// Files keep sync data in their parent directory's metadata and folders in their own,
		// matching the lookup in getAttributeValue.
		File dir = file;
		if (getType() == FSEntityType.FILE)
			dir = file.getParentFile();
		FileMetadata.setProperty(file.getName() + "." + LAST_SYNC, dir, time.toString());
	}

	@Override
	public SyncLevel getSyncLevel() {
		File dir = file;
		if (getType() == FSEntityType.FILE)
			dir = file.getParentFile();
		// The stored text is parsed back with valueOf, so it must be a SyncLevel constant name as
		// written by setSyncLevel; a level never set reads as NONE.
		return SyncLevel.valueOf(FileMetadata.getProperty(file.getName() + "." + SYNC_LEVEL, dir, SyncLevel.NONE.toString()));
	}

	@Override
	public void setSyncLevel(SyncLevel level) {
		File dir = file;
		if (getType() == FSEntityType.FILE)
			dir = file.getParentFile();
		FileMetadata.setProperty(file.getName() + "." + SYNC_LEVEL, dir, level.toString());
	}

}
