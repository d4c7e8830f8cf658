/*
 * Adapts the Dropbox client API to CloudManager. The constructor builds a session from a saved
 * token when there is one; otherwise signIn starts OAuth2, and authenticationCallBack finishes it
 * through authenticationSuccessFul or authenticationFailure, each setting signInStatus. Delta,
 * search, revision and metadata results are turned into CloudFile objects by entryToCloudFile.
 * downloadFile drives the shared currentPB bar, so currentTask must be set first.
 */
package net.minolin.aziz.cloud.dropbox;

import android.content.Intent;
import android.util.Log;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.DropboxAPI.DeltaEntry;
import com.dropbox.client2.DropboxAPI.DeltaPage;
import com.dropbox.client2.DropboxAPI.DropboxFileInfo;
import com.dropbox.client2.DropboxAPI.Entry;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.RESTUtility;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import net.minolin.aziz.MainActivity;
import net.minolin.aziz.R;
import net.minolin.aziz.cloud.CloudChanges;
import net.minolin.aziz.cloud.CloudFile;
import net.minolin.aziz.cloud.CloudFileChange;
import net.minolin.aziz.cloud.CloudFolder;
import net.minolin.aziz.cloud.CloudManager;
import net.minolin.util.Util;

public class DropboxManager extends CloudManager {
	
	DropboxAPI<AndroidAuthSession> dropboxAPI;
	AndroidAuthSession session;

	public DropboxManager(MainActivity activity) {
		super(activity);
		
		this.type=Type.DROPBOX;
		final String APP_KEY = "YOUR_APP_KEY";
		final String APP_SECRET = "YOUR_APP_SECRET";
		
		AppKeyPair appKeys = new AppKeyPair(APP_KEY, APP_SECRET);
		session = new AndroidAuthSession(appKeys);
		
		dropboxAPI = new DropboxAPI<AndroidAuthSession>(session);
        // A non-empty saved token gives a session that already carries the OAuth2 access token, so
        // isLinked can be true without a new sign-in; dropboxAPI is then rebuilt on whichever
        // session was chosen, replacing the one made above.
        String db_token=activity.settings.getString("CLOUD_AUTH_TOKEN","");
        if (!db_token.equals("")) {
        	session = new AndroidAuthSession(appKeys, new AccessTokenPair("oauth2:", db_token));
        	session.setOAuth2AccessToken(db_token);
        }
        else session = new AndroidAuthSession(appKeys);
        
        dropboxAPI = new DropboxAPI<AndroidAuthSession>(session);
	}
	
	/**
	 * Fetches one delta page from cursor and keeps hasMore and the new cursor, so a caller can
	 * keep paging with result.cursor while hasMore is true; largestChangeId stays 0.
	 */
	public CloudChanges retrieveAllChanges(String cursor) throws Exception {
		CloudChanges result = new CloudChanges();
		DeltaPage<Entry> info = dropboxAPI.delta(cursor);
		result.hasMore=info.hasMore;
		result.cursor=info.cursor;
		print("creating new entries from Delta");
		result.entries = new ArrayList<CloudFileChange>();
		for (int i=0; i<info.entries.size(); i++) {
			DeltaEntry entry = info.entries.get(i);
			// Entries with null metadata are skipped, so removed paths never reach the result
			// list.
			if (entry.metadata!=null) {
				CloudFileChange cc = new CloudFileChange();
				cc.lcPath=entry.lcPath;
				cc.metadata=entryToCloudFile((Entry) entry.metadata);
				result.entries.add(cc);
			}
		}
		
		return result;
	}

	@Override
	public CloudChanges retrieveChangesFromFolder(String folder, String cursor) throws Exception {
		// TODO limit to folder
		return retrieveAllChanges(cursor);
	}

	/**
	 * The path is ignored, and the search always starts at the root through searchFile.
	 */
	@Override
	public List<CloudFile> searchFileInPath(String filename, String path) throws Exception {
		return searchFile(filename);
	}
	
	/**
	 * Copies only the timestamp, path, name and parent path; isDirectory, fileSize, downloadURL
	 * and children keep their defaults of false, 0 and null.
	 */
	public CloudFile entryToCloudFile (Entry e) {
		CloudFile cf = new CloudFile();
		cf.modifiedString=e.modified;
		cf.modified=RESTUtility.parseDate(e.modified).getTime();
		cf.path=e.path;
		cf.filename=e.fileName();
		cf.parentPath=e.parentPath();
		//TODO convert the rest
		
		return cf;
	}

	@Override
	public List<CloudFile> revisions(String path, int limit) throws Exception {
		ArrayList<CloudFile> result = new ArrayList<>();
		List<Entry> info = dropboxAPI.revisions(path, limit);
		for (Entry e : info) {
			result.add(entryToCloudFile(e));
		}
		return result;
	}

	@Override
	public String getLastCursor(String cursor) {
		return cursor;
	}

	/**
	 * Lowercases the name, appends a slash and adds a leading one if it is missing: "Docs" gives
	 * "/docs/", "/A" gives "/a/", and an empty string gives "/".
	 */
	@Override
	public String getSlashedFolder(String folder) {
		String result = folder.toLowerCase()+"/";
		if (!result.startsWith("/")) result="/"+result;
		return result;
	}

	/**
	 * filePath is not used; "/papers" and "lib.db" give "/papers/lib.db".
	 */
	@Override
	public String getDBFilePath(String path, String filename, String filePath) {
		return path+"/"+filename;
	}

	@Override
	public String getDBPathForRevisions(String filename, String path, String parentPath) {
		return null;
	}

	/**
	 * Marks sign-in as started and shows the wait popup. When online and unlinked it launches
	 * Dropbox OAuth2, whose result arrives later through authenticationCallBack; when offline it
	 * alerts, and signInStatus stays SIGNING_IN.
	 */
	@Override
	public void signIn() {

        linkingStarted=true;
        signInStatus=SignInStatus.SIGNING_IN;

        activity.setUpWait(R.layout.popup_waitgif_white);
        if (!dropboxAPI.getSession().isLinked() && Util.isConnectedToInternet(activity)) {
            dropboxAPI.getSession().startOAuth2Authentication(activity);
        }
        else {
        	if (!Util.isConnectedToInternet(activity)) activity.alertOnUIThread(activity.getString(R.string.alert_verifyconnection));
        	else {
        		print("Mais si, pourtant, on est bien connecté!!!"+signInStatus.toString());
                signInStatus= SignInStatus.SIGNED_IN;

                if (activity.firstTimer) {
                    activity.runOnUiThread(() -> {
                        signOut();
                        signIn();
                    });
                }
            }
        }

	}

	/**
	 * Unlinking makes isLinked false for the next signIn.
	 */
	@Override
	public void signOut() {
		signInStatus=SignInStatus.SIGNED_OUT;
		print("Signing out of Dropbox");
		dropboxAPI.getSession().unlink();
	}

	/**
	 * Searches the whole account from the root path, excluding deleted files, and converts each
	 * hit.
	 */
	@Override
	public List<CloudFile> searchFile(String filename) throws Exception {
		ArrayList<CloudFile> result = new ArrayList<CloudFile>();
		List<Entry> fileList = dropboxAPI.search("", filename, 0, false);
		for (Entry entry : fileList) {
			result.add(entryToCloudFile(entry));
		}
		return result;
	}
	
	/**
	 * Fetches the latest revision (rev null) into outputStream. Every 200 ms the listener sets
	 * currentPB to the percent done, so 512 of 2048 bytes gives 25. It reads currentTask on every
	 * call, and for a cancelled task it only logs instead of updating the bar.
	 */
	@Override
	public long downloadFile(final String filepath, FileOutputStream outputStream) throws Exception {
		DropboxFileInfo info = dropboxAPI.getFile(filepath, null, outputStream,
				new ProgressListener() {
					@Override
					public long progressInterval() {
						// Update the progress bar every 200 ms
						return 200;
					}

					@Override
					public void onProgress(long bytes, long total) {
						if (currentTask.isCancelled()) {
							Log.v("yoyo", "Dropbox download of database cancelled");
						}
						else if (showProgress) {
							currentPB.setProgress((int) (100 * bytes / total));
						}

					}
				});
		return info.getFileSize();	
	}

	/**
	 * Requests metadata with listing enabled, so folder.contents holds the children; the folder's
	 * own entry becomes self, and each child is appended to fileList.
	 */
	@Override
	public CloudFolder getFolderInfo(String filename) throws Exception {
		print(filename);
		Entry folder = dropboxAPI.metadata(filename, 0, null, true, null);
		CloudFolder result = new CloudFolder();
		result.self=entryToCloudFile(folder);
		for (Entry file : folder.contents) {
			result.fileList.add(entryToCloudFile(file));
		}
		
		return result;
	}

	/**
	 * The search result is discarded, but an exception from it stops the call before the metadata
	 * request.
	 */
	@Override
	public CloudFolder getFolderInfo2(String filename) throws Exception {
		searchFile(filename);
		return getFolderInfo(filename);
	}

	@Override
	public String getRootPath(CloudFile file) {
		return file.parentPath==null ? "/" : file.parentPath;
	}

	@Override
	public String transformForBrowser(CloudFile file) {
		return file.filename;
	}

	@Override
	public ArrayList<CloudFile> getParent(CloudFile childFile) throws Exception {
		return null;
	}

	@Override
	public ArrayList<CloudFile> getChildren(CloudFile parentFile) throws Exception {
		return null;
	}

	@Override
	public boolean isDirectory(CloudFile file) {
		return false;
	}
	
	@Override
	public void authenticationCallBack() {
		if (dropboxAPI.getSession().authenticationSuccessful()) authenticationSuccessFul();
		else authenticationFailure();
		
	}
	@Override
	public void authenticationSuccessFul() {
		// finishAuthentication throws IllegalStateException when no completed flow exists; the
		// catch then resets the status to signed out and alerts instead of notifying the activity.
		try {
		    // Required to complete auth, sets the access token on the session
		    dropboxAPI.getSession().finishAuthentication();
		    
		    signInStatus= CloudManager.SignInStatus.SIGNED_IN;
		    activity.onSuccessfulCloudSignIn();
		} catch (IllegalStateException ise) {
			signInStatus=CloudManager.SignInStatus.SIGNED_OUT;
		    activity.alert(activity.getString(R.string.alert_error));
		    Log.i("DbAuthLog", "Error authenticating", ise);
		}	
	}
	@Override
	public void authenticationFailure() {
		signInStatus=SignInStatus.SIGNED_OUT;
		activity.alert("Authentication failed");
	}

	@Override
	public CloudFolder getRootFolder() {
		return null;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * Returns the session's current OAuth2 token, the same kind of value the constructor accepts
	 * from the CLOUD_AUTH_TOKEN setting.
	 */
	@Override
	public String getAuthToken() {
		return dropboxAPI.getSession().getOAuth2AccessToken();
	}

}
