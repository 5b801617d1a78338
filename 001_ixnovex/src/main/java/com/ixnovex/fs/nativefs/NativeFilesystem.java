/*
 * Filesystem over the local disk. Its roots are the File.listRoots entries, copies between native
 * files go through FileUtil, and temporary folders are made under java.io.tmpdir with their full
 * ancestor chain wrapped as NativeFolders.
 */
package com.ixnovex.fs.nativefs;

import com.ixnovex.fs.AbstractFile;
import com.ixnovex.fs.AbstractFilesystem;
import com.ixnovex.fs.Folder;
import com.ixnovex.util.file.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class NativeFilesystem extends AbstractFilesystem {

	@Override
	public List<Folder> getRoots() {
		List<Folder> roots = new ArrayList<Folder>(); 
		for (File f : File.listRoots()) {
			roots.add(new NativeFolder(this, null, f));
		}
		return roots;
	}

	@Override
	public void copy(AbstractFile src, AbstractFile dest) throws IOException {
		// Only a copy within one NativeFilesystem is done here; any other pair throws
		// IllegalArgumentException.
		if (src.getOwner().equals(dest.getOwner()) &&
				src.getOwner() instanceof NativeFilesystem) {
			FileUtil.copyFile(((NativeFile)src).getFileObject(), ((NativeFile)dest).getFileObject());
		} else
			throw new IllegalArgumentException("Wrong filesystem");
	}

	@Override
	public Folder createTempFolder(String prefix, String suffix)
			throws IOException {
		File tmpDir = new File(System.getProperty("java.io.tmpdir"));
        // The counter starts at a random value masked to 0..65535 and is incremented until mkdir
        // succeeds. With prefix lz, suffix .tmp and counter 42, the first try is lz42.tmp, then
        // lz43.tmp.
        int counter = new Random().nextInt() & 0xffff;
        File result = null;
        for (;;) {
        	String tmpFileName = prefix + counter + suffix;
        	result = new File(tmpDir, tmpFileName);
            if (result.mkdir())
                break;
            counter++;
        }
        return createFolder(result);
	}
	
	private NativeFolder createFolder(File file) {
		// Recurses up to the root so the folder's getParent chain mirrors the real path; the root
		// gets a null parent.
		File parentFile = file.getParentFile();
		if (parentFile == null) 
			return new NativeFolder(this, null, file);
		else			
			return new NativeFolder(this, createFolder(parentFile), file);
	}

}
