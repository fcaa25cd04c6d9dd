/*
 * Wraps a java.io.File so a file or folder can be listed by its name, folder flag, local-time
 * modification string and formatted size, each read live from the file system on every call; the
 * File is also carried through custom serialization hooks.
 */
package com.quasavo.mtestm.model;

import com.quasavo.mtestm.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

public class SDFile implements Serializable {
	File mFile;
		
	public SDFile(File file) {
		mFile = file;
	}
	
	public SDFile(String fileName) {
		mFile = new File(fileName);
	}
	
	public File
	file() {
		return mFile;
	}
	
	public boolean
	isFolder() {
		return mFile.isDirectory();
	}
	
	public String
	name() {
		return mFile.getName();
	}
	
	public String
	modified() {
		// File.lastModified gives 0 for a missing file, which becomes the epoch date here.
		Date lastModDate = new Date(mFile.lastModified());
		return lastModDate.toLocaleString();
	}
	
	public String
	size() {
		return FileUtil.getFileSizeString(mFile.length());
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
	    out.defaultWriteObject();
	    out.writeObject(mFile);
	}
	
	/**
	 * Reads values back in the same order writeObject writes them.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
	    in.defaultReadObject();
	    mFile = (File)in.readObject();
	}
}
