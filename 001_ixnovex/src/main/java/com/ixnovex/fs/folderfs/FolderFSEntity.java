/*
 * Base wrapper that re-parents entities of another filesystem under a FolderFSFilesystem. Name,
 * attributes, existence and hidden state are read from the wrapped entity, while owner and parent
 * come from the wrapper's own fields. Subclasses build a parallel tree of wrappers as folders are
 * browsed.
 */
package com.ixnovex.fs.folderfs;

import com.ixnovex.fs.AbstractFile;
import com.ixnovex.fs.Filesystem;
import com.ixnovex.fs.FilesystemEntity;
import com.ixnovex.fs.Folder;

/**
 * A wrapper filesystem entity
 */
public abstract class FolderFSEntity implements FilesystemEntity {
	protected FolderFSFilesystem fs;
	/**
	 * exists and isHidden cast this to AbstractFile, so the wrapped object must implement that
	 * interface even when it is a folder.
	 */
	protected FilesystemEntity entity;
	protected FolderFSFolder parent;
	/**
	 * Kept only in this wrapper; it is never passed to or read from the wrapped entity.
	 */
	protected SyncLevel syncLevel;
	
	/**
	 * Create a new FolderFSEntity
	 * @param fs the filesystem that owns this entity
	 * @param parent the parent folder
	 * @param entity the "real" entity
	 */
	public FolderFSEntity(FolderFSFilesystem fs, FolderFSFolder parent, FilesystemEntity entity) {
		this.fs = fs; 
		this.parent = parent;
		this.entity = entity;
	}

	/**
	 * {@inheritDoc}
	 */
	public Object getAttributeValue(String attributeName) {
		return entity.getAttributeValue(attributeName);
	}

	/**
	 * {@inheritDoc}
	 */
	public String getName() {
		return entity.getName();
	}

	/**
	 * {@inheritDoc}
	 */
	public Filesystem getOwner() {
		return fs;
	}

	/**
	 * {@inheritDoc}
	 */
	public Folder getParent() {
		return parent;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean exists() {
		return ((AbstractFile)entity).exists();
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isHidden() {
		return ((AbstractFile)entity).isHidden();
	}

	public long getLastSync() {
		return 0;
	}

	public void setLastSync(Long sync) {
	}

	public SyncLevel getSyncLevel() {
		return syncLevel;
	}

	public void setSyncLevel(SyncLevel syncLevel) {
		this.syncLevel = syncLevel;
	}
}
