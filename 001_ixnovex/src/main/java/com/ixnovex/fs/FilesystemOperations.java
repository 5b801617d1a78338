package com.ixnovex.fs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Operations on the entities of {@link Filesystem}s.
 */
public final class FilesystemOperations {

	/**
	 * Copy the contents of one file to another through their streams.
	 */
	public static void basicCopy(AbstractFile src, AbstractFile dest) throws IOException {
		InputStream in = src.getInputStream();
		try {
			OutputStream out = dest.getOutputStream();
			try {
				in.transferTo(out);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Copy the contents of one file to another: by their filesystem when
	 * both have the same, else by the destination.
	 */
	public static void copy(AbstractFile src, AbstractFile dest) throws IOException {
		if (src.getOwner().equals(dest.getOwner()))
			src.getOwner().copy(src, dest);
		else
			dest.setContents(src);
	}

	private FilesystemOperations() {
	}
}
