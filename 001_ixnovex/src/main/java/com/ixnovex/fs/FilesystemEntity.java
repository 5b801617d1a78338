package com.ixnovex.fs;

/**
 * An entity, file or folder, of a {@link Filesystem}.  Attributes are named
 * "com.ixnovex.fs.NAME", "com.ixnovex.fs.TYPE", "com.ixnovex.fs.MTIME" and
 * "com.ixnovex.fs.SYNCTIME".
 */
public interface FilesystemEntity {

	/**
	 * The kinds of entity.
	 */
	enum FSEntityType { FILE, FOLDER }

	/**
	 * How far an entity is synchronized.
	 */
	enum SyncLevel { NONE, NEW, THUMBNAIL, FULL }

	boolean exists();

	Object getAttributeValue(String attributeName);

	String getName();

	Filesystem getOwner();

	/**
	 * @return the parent folder, or null for a root
	 */
	Folder getParent();

	SyncLevel getSyncLevel();

	FSEntityType getType();

	boolean isHidden();

	void setLastSync(Long time);

	void setSyncLevel(SyncLevel level);
}
