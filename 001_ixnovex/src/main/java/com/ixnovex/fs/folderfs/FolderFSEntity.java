/*
 * Base wrapper that re-parents entities of another filesystem under a FolderFSFilesystem. Name,
 * attributes, existence and hidden state are read from the wrapped entity, while owner and parent
 * come from the wrapper's own fields. Subclasses build a parallel tree of wrappers as folders are
 * browsed.
 */
package com.ixnovex.fs.folderfs;

import com.ixnovex.fs.Filesystem;
import com.ixnovex.fs.FilesystemEntity;
import com.ixnovex.fs.Folder;

/**
 * A wrapper filesystem entity
 */
public abstract class FolderFSEntity implements FilesystemEntity {
	protected FolderFSFilesystem fs;
	protected FilesystemEntity entity;
	protected FolderFSFolder parent;
	/**
	 * The level last set through this wrapper; the wrapped entity stores it and is read back.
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
		return entity.exists();
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isHidden() {
		return entity.isHidden();
	}

	public long getLastSync() {
		return 0;
	}

	public void setLastSync(Long sync) {
	}

	public SyncLevel getSyncLevel() {
		return entity.getSyncLevel();
	}

	public void setSyncLevel(SyncLevel syncLevel) {
		this.syncLevel = syncLevel;
		entity.setSyncLevel(syncLevel);
	}
}
