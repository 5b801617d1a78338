/*
 * Folder wrapper that asks the wrapped folder to create, list or search, then wraps each result
 * with this folder as parent, so everything reached from it stays inside the FolderFSFilesystem
 * tree.
 */
package com.ixnovex.fs.folderfs;

import com.ixnovex.fs.AbstractFile;
import com.ixnovex.fs.FilesystemEntity;
import com.ixnovex.fs.Folder;
import com.ixnovex.fs.expression.Expression;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper folder
 *
 */
public class FolderFSFolder extends FolderFSEntity implements Folder {

	public FolderFSFolder(FolderFSFilesystem fs, FolderFSFolder parent, Folder delegate) {
		super(fs, parent, delegate);
	}

	/**
	 * {@inheritDoc}
	 */
	public AbstractFile createNewFile(String name) throws IOException {
		return new FolderFSFile(fs, this, ((Folder)entity).createNewFile(name));
	}

	/**
	 * {@inheritDoc}
	 */
	public Folder createNewFolder(String name) throws IOException {
		return new FolderFSFolder(fs, this, ((Folder)entity).createNewFolder(name));
	}

	/**
	 * {@inheritDoc}
	 */
	public List<FilesystemEntity> find(Expression filter) {
		// Filtering is done by the wrapped folder, so the filter sees the underlying entities, not
		// the wrappers returned here.
		List<FilesystemEntity> result = new ArrayList<FilesystemEntity>();
		for(FilesystemEntity e : ((Folder)entity).find(filter)) {
			result.add(createEntity(e));
		}
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	public List<FilesystemEntity> getContents() {
		// Fresh wrappers are built on each call, so two calls give distinct objects for the same
		// underlying entity.
		List<FilesystemEntity> result = new ArrayList<FilesystemEntity>();
		for(FilesystemEntity e : ((Folder)entity).getContents()) {
			result.add(createEntity(e));
		}
		return result;
	}

	private FolderFSEntity createEntity(FilesystemEntity e) {
		// Anything whose type is not FOLDER is treated as a file and must be castable to
		// AbstractFile.
		return e.getType() == FSEntityType.FOLDER ? new FolderFSFolder(fs, this, (Folder)e) : new FolderFSFile(fs, this, (AbstractFile)e);
	}

	/**
	 * {@inheritDoc}
	 */
	public FSEntityType getType() {
		return FSEntityType.FOLDER;
	}

}
