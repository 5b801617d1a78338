package com.ixnovex.fs;

import java.io.IOException;

/**
 * Base of the {@link Filesystem}s: a copy goes through the destination's
 * {@link AbstractFile#setContents}.
 */
public abstract class AbstractFilesystem implements Filesystem {

	public void copy(AbstractFile src, AbstractFile dest) throws IOException {
		dest.setContents(src);
	}
}
