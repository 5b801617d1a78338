package com.ixnovex.fs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file of a {@link Filesystem}.
 */
public interface AbstractFile extends FilesystemEntity {

	InputStream getInputStream() throws IOException;

	/**
	 * @return the local file that holds the contents
	 * @throws UnsupportedOperationException if there is none
	 */
	File getNativeJavaFile() throws UnsupportedOperationException;

	OutputStream getOutputStream() throws IOException;

	/**
	 * Replace the contents with those of another file.
	 */
	void setContents(AbstractFile in) throws IOException;
}
