/*
 * Exposes one existing folder as the only root of its own filesystem by wrapping it in a
 * FolderFSFolder with no parent; every entity reached from that root is wrapped in turn.
 */
package com.ixnovex.fs.folderfs;

import com.ixnovex.fs.AbstractFilesystem;
import com.ixnovex.fs.Folder;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 *	Wrapper filesystem around a single root folder
 */
public class FolderFSFilesystem extends AbstractFilesystem {

	private FolderFSFolder root;
	
	public FolderFSFilesystem(Folder root) {
		this.root = new FolderFSFolder(this, null, root);
	}

	@Override
	public List<Folder> getRoots() {
		return Collections.singletonList(root) ;
	}

	@Override
	public Folder createTempFolder(String prefix, String suffix) throws IOException {
		throw new UnsupportedOperationException();
	}

}
