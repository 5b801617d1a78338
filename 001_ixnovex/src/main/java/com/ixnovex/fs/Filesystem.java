package com.ixnovex.fs;

import java.io.IOException;
import java.util.List;

/**
 * A tree of files and folders.
 */
public interface Filesystem {

	/**
	 * Copy the contents of a file to another, both of this filesystem.
	 */
	void copy(AbstractFile src, AbstractFile dest) throws IOException;

	Folder createTempFolder(String prefix, String suffix) throws IOException;

	List<Folder> getRoots();
}
