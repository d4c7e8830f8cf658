/*
 * A serializable node of a cloud file tree holding path, name, parent path, size, download URL and
 * modification time, plus children for folders; the accessors return the public fields directly.
 */
package net.minolin.aziz.cloud;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CloudFile implements Serializable{
	
	public boolean isDirectory=false;
	public boolean isDirectoryBoolDefined=false;
	public String parentPath;
	public String filename;
	public String path;
	public String downloadURL;
	public long fileSize;
	public String modifiedString;
	/**
	 * Epoch milliseconds as DropboxManager fills it; modifiedString keeps the provider's raw text.
	 */
	public long modified; //Using timestamp, not String
	public ArrayList<CloudFile> children;
	
	public String parentPath() {
		return parentPath;
	}
	
	public String fileName() {
		return filename;
	}

	public List<CloudFile> list() {
		return children;
	}
	
	
}
