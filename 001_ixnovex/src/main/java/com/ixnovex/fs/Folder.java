package com.ixnovex.fs;

import com.ixnovex.fs.expression.Expression;

import java.io.IOException;
import java.util.List;

/**
 * A folder of a {@link Filesystem}.
 */
public interface Folder extends FilesystemEntity {

	AbstractFile createNewFile(String name) throws IOException;

	Folder createNewFolder(String name) throws IOException;

	/**
	 * @return the entities in this folder for which the filter is true
	 */
	List<FilesystemEntity> find(Expression filter);

	List<FilesystemEntity> getContents();
}
