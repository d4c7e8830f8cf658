/*
 * Holds a folder's own entry, its parent entry and its contents; both constructors start fileList
 * empty so callers can append without null checks.
 */
package net.minolin.aziz.cloud;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Class which stores information about a cloud folder
 */
public class CloudFolder implements Serializable {
	public CloudFile self;
	public List<CloudFile> fileList;
	public CloudFile parent;
	public CloudFolder() {
		fileList=new ArrayList<CloudFile>();
	}
	public CloudFolder(CloudFile self) {
		this.self=self;
		fileList=new ArrayList<CloudFile>();
	}
	
	
}
