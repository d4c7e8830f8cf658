package net.minolin.aziz.cloud;

import android.content.Intent;
import android.widget.ProgressBar;

import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.minolin.aziz.MainActivity;

/**
 * Abstract class to adapt the app to various cloud services, including Dropbox and OwnCloud
 */
public abstract class CloudManager implements Serializable{
	/**
	 * Used for alerts, logging and string resources, so it must be non-null before any of those
	 * helpers run.
	 */
	public MainActivity activity;
	public boolean linkingStarted=false;
	public Type type;
	/**
	 * currentTask and currentPB are read by the download progress callback, so set them before
	 * calling downloadFile.
	 */
	public CloudPdfDownloader currentTask;
	public ProgressBar currentPB;
	/**
	 * When false, downloads run without touching currentPB.
	 */
	public boolean showProgress=true;
	
	public enum Type {
		DROPBOX ("Dropbox"),
		GOOGLEDRIVE ("Google Drive"),
		ONEDRIVE ("OneDrive"),
		MENDELEY ("MendeleyCloud"),
		ZOTERO ("ZoteroCloud"),
		OWNCLOUD ("OwnCloud"),
		LOCAL ("Local"),
		UNSET ("Unset");
		public final String value;
		
		Type(String value) {
			this.value=value;
		}
		
		/**
		 * Maps a display string back to its Type. Any unknown string gives UNSET. A null value
		 * throws NullPointerException because value.equals is called on it.
		 */
		public static Type getType(String value) {
			return (value.equals(DROPBOX.value) ? DROPBOX :
				(value.equals(GOOGLEDRIVE.value) ? GOOGLEDRIVE :
					(value.equals(ONEDRIVE.value) ? ONEDRIVE :
						(value.equals(ZOTERO.value) ? ZOTERO :
							(value.equals(MENDELEY.value) ? MENDELEY :
								(value.equals(UNSET.value) ? UNSET :
									(value.equals(LOCAL.value) ? LOCAL : 
										(value.equals(OWNCLOUD.value) ? OWNCLOUD : UNSET)))))))
					);
		}
		
	}
	
	public enum SignInStatus {
		SIGNED_OUT,
		SIGNING_IN,
		SIGNED_IN
	}
	
	/**
	 * Starts SIGNED_OUT. Subclasses move it through SIGNING_IN to SIGNED_IN during sign-in and
	 * back to SIGNED_OUT on sign-out or failure.
	 */
	public SignInStatus signInStatus=SignInStatus.SIGNED_OUT;
	
	public CloudManager(MainActivity activity) {
		this.activity=activity;
	}
	
	abstract public CloudFolder getRootFolder();
	
	abstract public void signIn();
	
	abstract public void signOut();
	
	abstract public void onActivityResult(int requestCode, int resultCode, Intent data);
	
	abstract public List<CloudFile> searchFile(String filename) throws Exception;
	
	/**
	 * Searches for a file
	 * @param filename	name of file to be searched
	 * @param path		starting folder to search from
	 * @return	list of CloudFiles which match search
	 * @throws Exception
	 */
	abstract public List<CloudFile> searchFileInPath(String filename, String path) throws Exception;
	
	/**
	 * Writes the remote file at filepath into outputStream and returns its size in bytes.
	 */
	abstract public long downloadFile(final String filepath, FileOutputStream outputStream) throws Exception;
	
	/**Retrieves information about the folder
	 * @param filename	file represented as a String
	 * @return	CloudFolder object containing information about the folder
	 * @throws Exception
	 */
	abstract public CloudFolder getFolderInfo(String filename) throws Exception;
	abstract public CloudFolder getFolderInfo2(String filename) throws Exception;
	
	/**
	 * Retrieves most recent version of all files in the cloud folder
	 * @param cursor	See Dropbox documentation
	 * @return	A CloudChanges object holding the list of CloudFileChange objects
	 * @throws Exception
	 */
	abstract public CloudChanges retrieveAllChanges(String cursor) throws Exception;
	
	/**Obtain changes from the most recent snapshot from the folder indicated by the cursor
	 * @param folder	path to the folder being queried 
	 * @param cursor	Cursor corresponding to the folder
	 * @return	A CloudChanges object holding the list of CloudFileChange objects
	 * @throws Exception
	 */
	abstract public CloudChanges retrieveChangesFromFolder(String folder, String cursor) throws Exception;
	
	abstract public List<CloudFile> revisions(String path, int limit) throws Exception;

	/**
	 * Gets a cursor which can be used for future queries
	 * @param cursor	The previous cursor used
	 * @return	The cursor to be used for future queries
	 */
	abstract public String getLastCursor(String cursor);
	
	/**
	 * Formats a folder into a well-formed String
	 * @param folder	folder to be formatted
	 * @return	well-formed String corresponding to folder
	 */
	public abstract String getSlashedFolder(String folder);
	
	/**
	 * Obtain the relative path to the database file stored in the cloud
	 * @param path	Path to the folder which stores the database file
	 * @param filename	name of the database file
	 * @param filePath	path to the origin file
	 * @return	relative path for the database to be stored in the cloud
	 */
	public abstract String getDBFilePath(String path, String filename, String filePath);

	public abstract String getDBPathForRevisions(String filePath, String path, String filename);
	
	public abstract String getRootPath(CloudFile cloudFile);

	public abstract String transformForBrowser(CloudFile file);

	public abstract ArrayList<CloudFile> getParent(CloudFile childFile) throws Exception;
	
	public abstract ArrayList<CloudFile> getChildren(CloudFile parentFile) throws Exception;

	public abstract boolean isDirectory(CloudFile file) throws Exception;
	
	public void alert(String s) {
		activity.alert(s);
	}
	
	/**
	 * By default the file name serves as its own id. Subclasses whose services address files by id
	 * can override this.
	 */
	public String getIdFromName(String filename) {
		return filename;
	}
	
	public void print(String s) {
		activity.print(s);
	}
	
	public abstract void authenticationCallBack();
	
	public abstract void authenticationSuccessFul();
	public abstract void authenticationFailure();
	public abstract String getAuthToken();
	
	/**
	 * Resolves through the activity, so it fails if activity is null.
	 */
	public String getString(int id) {
		return activity.getString(id);
	}
	
	public String getString(int id, Object... formatArgs) {
		return activity.getString(id, formatArgs);
	}

}
