/*
 * Local directory entity. Listing wraps each child File as a NativeFolder or NativeFile with this
 * folder as parent, find filters that listing in memory, and creation refuses an existing name
 * before making the file or directory.
 */
package com.ixnovex.fs.nativefs;

import com.ixnovex.fs.AbstractFile;
import com.ixnovex.fs.FilesystemEntity;
import com.ixnovex.fs.Folder;
import com.ixnovex.fs.expression.Expression;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class NativeFolder extends NativeFSEntity implements Folder {

	NativeFolder(NativeFilesystem fs, NativeFolder parent, File f) {
		super(fs, parent, f);
	}

	@Override
	public List<FilesystemEntity> find(Expression filter) {
		// The filter is joined with a constant true before use, and each result is cast to
		// Boolean, so the expression must evaluate to one.
		filter = filter.and(Expression.createConstant(true));
		List<FilesystemEntity> filtered = new ArrayList<FilesystemEntity>();
		for (FilesystemEntity e : getContents()) { 
			if ((Boolean)filter.evaluate(e)) {
				filtered.add(e);
			}
		}
		return filtered;
	}

	@Override
	public List<FilesystemEntity> getContents() {
		List<FilesystemEntity> contents= new ArrayList<FilesystemEntity>(); 
		// Children are wrapped anew on every call, with the kind chosen by isDirectory at listing
		// time; a folder that cannot be listed has no contents.
		File[] files = file.listFiles();
		if (files != null) for (File f : files) {
			contents.add(f.isDirectory() ? new NativeFolder(m_fs, this, f) : new NativeFile(m_fs, this, f));
		}
		return contents;
	}

	@Override
	public FSEntityType getType() {
		return FSEntityType.FOLDER;
	}

	@Override
	public AbstractFile createNewFile(String name) throws IOException {
		File f = new File(file, name);
		// The existence check runs before create, so a name already taken by either a file or a
		// folder is refused with IOException.
		if (f.exists())
			throw new IOException(name + " already exists in " + file);
		NativeFile nf = new NativeFile(m_fs, this, f);
		nf.create();
		return nf;
	}

	@Override
	public Folder createNewFolder(String name) throws IOException {
		File f = new File(file, name);
		if (f.exists())
			throw new IOException(name + " already exists in " + file);
		NativeFolder nf = new NativeFolder(m_fs, this, f);
		nf.create();
		return nf;
	}

	@Override
	protected void create() throws IOException {
		if (!file.mkdir())
			throw new IOException(file + " already exists");
	}

}
