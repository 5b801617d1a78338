/*
 * File wrapper whose stream, native-file and content operations all pass straight to the wrapped
 * AbstractFile. Reads and writes therefore reach the underlying filesystem, while owner and parent
 * stay those of the FolderFSFilesystem.
 */
package com.ixnovex.fs.folderfs;

import com.ixnovex.fs.AbstractFile;
import com.ixnovex.fs.FilesystemEntity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Wrapper AbstractFile 
 */
public class FolderFSFile extends FolderFSEntity implements AbstractFile {

	public FolderFSFile(FolderFSFilesystem fs, FolderFSFolder parent, AbstractFile entity) {
		super(fs, parent, entity);
	}

	/**
	 * {@inheritDoc}
	 */
	public InputStream getInputStream() throws IOException {
		return ((AbstractFile)entity).getInputStream();
	}

	/**
	 * {@inheritDoc}
	 */
	public OutputStream getOutputStream() throws IOException {
		return ((AbstractFile)entity).getOutputStream(); 
	}

	/**
	 * {@inheritDoc}
	 */
	public FSEntityType getType() {
		return FSEntityType.FILE;
	}

	public File getNativeJavaFile() throws UnsupportedOperationException {
		return ((AbstractFile)entity).getNativeJavaFile();
	}

	/**
	 * The source is handed on unchanged; if it is itself a FolderFSFile, the wrapped file receives
	 * the wrapper rather than the underlying file.
	 */
	public void setContents(AbstractFile in) throws IOException {
		((AbstractFile)entity).setContents(in);
	}

}
