/*
 * Local file entity: streams and copies operate directly on the wrapped java.io.File, and create
 * makes an empty file on disk.
 */
package com.ixnovex.fs.nativefs;

import com.ixnovex.fs.AbstractFile;
import com.ixnovex.fs.FilesystemEntity;
import com.ixnovex.fs.FilesystemOperations;
import com.ixnovex.util.file.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class NativeFile extends NativeFSEntity implements AbstractFile {

	NativeFile(NativeFilesystem fs, NativeFolder parent, File f) {
		super(fs, parent, f);
	}

	@Override
	public FSEntityType getType() {
		return FSEntityType.FILE;
	}
	
	@Override
	protected void create() throws IOException {
		file.createNewFile();
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return new FileInputStream(file);
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		// Opening the output stream truncates any existing content, as FileOutputStream does by
		// default.
		return new FileOutputStream(file);
	}

	@Override
	public File getNativeJavaFile()
			throws UnsupportedOperationException {
		return file;
	}

	@Override
	public void setContents(AbstractFile in) throws IOException {
		// A null result and an UnsupportedOperationException both mean the source has no local
		// File, so the generic stream copy is used instead of a direct file copy.
		File inFile = null;
		try {
			inFile = in.getNativeJavaFile();
		} catch (UnsupportedOperationException e) {
			// ignore
		}
		if (inFile == null)
			FilesystemOperations.basicCopy(in, this);
		else 
			FileUtil.copyFile(inFile, this.file);
	}

}
