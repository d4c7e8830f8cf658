/*
 * Connects the app's cloud layer to an ownCloud server through the ownCloud Android library,
 * keeping the server URL, login and password in an encrypted SQLCipher table. signIn reads that
 * row and opens a server or password dialog when data is missing. Otherwise it builds ocClient and
 * starts an asynchronous root listing; onRemoteOperationFinish routes that result to
 * onSuccessfulRefresh, which marks the session signed in. Searches and folder reads run
 * synchronously on ocClient, while downloads run asynchronously and the calling thread waits on
 * the shared latch cdl until a callback releases it. Callers and callbacks share currentProtocol,
 * cdl and signInStatus, and remote calls use the ocClient that only signIn assigns.
 */
package net.minolin.aziz.cloud.owncloud;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.owncloud.android.lib.common.OwnCloudClient;
import com.owncloud.android.lib.common.OwnCloudClientFactory;
import com.owncloud.android.lib.common.OwnCloudCredentialsFactory;
import com.owncloud.android.lib.common.network.OnDatatransferProgressListener;
import com.owncloud.android.lib.common.operations.OnRemoteOperationListener;
import com.owncloud.android.lib.common.operations.RemoteOperation;
import com.owncloud.android.lib.common.operations.RemoteOperationResult;
import com.owncloud.android.lib.resources.files.DownloadRemoteFileOperation;
import com.owncloud.android.lib.resources.files.ReadRemoteFolderOperation;
import com.owncloud.android.lib.resources.files.RemoteFile;
import com.owncloud.android.lib.resources.files.RemoveRemoteFileOperation;
import com.owncloud.android.lib.resources.files.UploadRemoteFileOperation;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import net.minolin.aziz.MainActivity;
import net.minolin.aziz.R;
import net.minolin.aziz.cloud.CloudChanges;
import net.minolin.aziz.cloud.CloudFile;
import net.minolin.aziz.cloud.CloudFolder;
import net.minolin.aziz.cloud.CloudManager;
import net.minolin.aziz.ui.dialogs.OwnCloudDialog;
import net.minolin.aziz.ui.dialogs.OwnCloudPasswordDialog;
import net.minolin.util.Util;
import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class OwnCloudManager extends CloudManager implements OnRemoteOperationListener, OnDatatransferProgressListener {

	/**
	 * Latch that downloadFile creates with a count of one and awaits; it is counted down by the
	 * download callback, by a failed download, and by a SearchFile listing that finishes
	 * asynchronously.
	 */
	CountDownLatch cdl;

	/**
	 * Tags what an asynchronous folder listing was started for, so onSuccessfulRefresh knows how
	 * to handle it once sign-in is over.
	 */
	enum Protocol { SearchFile, ListFolders };

	private static final String LOG_TAG = "OwnCloudManager";

	/**
	 * Filled by onSuccessfulRefresh in SearchFile mode with every entry of the finished listing.
	 */
	List<CloudFile> currentResult;
	Protocol currentProtocol;

	private OwnCloudClient ocClient;
	/**
	 * Created on the constructing thread; asynchronous operations deliver their callbacks through
	 * it, and progress and latch updates are posted to it.
	 */
	Handler mHandler;

	/**
	 * Starts empty, so signIn takes the password path until a token is set; the token path then
	 * replaces it with the token held by the client's credentials.
	 */
	private String authToken;

	private Uri serverUri; 
	private String login; 
	private String password;

	public OwnCloudManager(MainActivity activity) {
		super(activity);
		type = CloudManager.Type.OWNCLOUD;
		mHandler = new Handler();
		authToken = "";
		// The SQLCipher native libraries must be loaded before the encrypted database below can be
		// opened.
		SQLiteDatabase.loadLibs(activity);

		ocDB = SQLiteDatabase.openOrCreateDatabase(activity.getDatabasePath("ownCloud.db"), "ownCloud_database", null);
		// The columns are untyped; signIn uses the table only when it holds exactly one row.
		ocDB.execSQL("CREATE TABLE IF NOT EXISTS credentials(url, login, password)");
	}

	// Encrypted store for the saved server credentials
	public SQLiteDatabase ocDB;

	/**
	 * Kept in memory only; signIn uses it when the stored row has no password, and shows the
	 * password dialog while it is empty.
	 */
	public void setPassword(String password){
		this.password = password;
	}

	/**
	 *  Not yet implemented or completed for ownCloud
	 */


	@Override
	public CloudChanges retrieveAllChanges(String cursor) throws Exception {
		return null;
	}

	@Override
	public CloudChanges retrieveChangesFromFolder(String folder, String cursor) throws Exception {
		return null;
	}

	/**
	 * The path is ignored: the whole tree is searched from the root.
	 */
	@Override
	public List<CloudFile> searchFileInPath(String filename, String path) throws Exception {
		return searchFile(filename);
	}

	@Override
	public List<CloudFile> revisions(String fullPath, int maxRevisions) throws Exception {
		// Searches the whole tree for the last path segment (for example, "/docs/a.txt" gives
		// "a.txt") and returns every match in any folder; maxRevisions is not applied, and the
		// prints are diagnostics only.
		print(fullPath);
		String[] pathParts = fullPath.split("/");
		List<CloudFile> list = null;
		try{
			list = searchFile(pathParts[pathParts.length - 1]);
		}catch(Exception e){
			e.printStackTrace();
		}

		ArrayList<CloudFile> result = new ArrayList<CloudFile>();
		for(CloudFile cf : list){
			print(cf.path);
			print(cf.filename);
			print(cf.parentPath);
			print(cf.parentPath.replace("%20", " "));
			print(fullPath.replace(pathParts[pathParts.length -1], ""));
			print("---");
			result.add(cf);
		}
		print("result for revisions search " + result.size());
		return result;
	}

	@Override
	public String getLastCursor(String cursor) {
		// Cursors are passed through unchanged.
		return cursor;
	}

	@Override
	public String getSlashedFolder(String folder) {
		return folder;
	}

	@Override
	public String getDBFilePath(String path, String filename, String filePath) {
		// Joins path and filename with a slash and ignores filePath; for example, "/docs" and
		// "a.txt" give "/docs/a.txt".
		return path + "/" + filename;
	}

	@Override
	public String getDBPathForRevisions(String filename, String path, String parentPath) {
		return null;
	}

	@Override
	public void signIn() {
		// Either opens a dialog and leaves the state SIGNED_OUT, or builds ocClient and starts the
		// root listing whose callback completes sign-in as SIGNED_IN or fails it.
		linkingStarted = true;
		signInStatus = SignInStatus.SIGNING_IN;
		Cursor c = ocDB.rawQuery("SELECT url, login, password FROM credentials", null);
		// Only a single stored row is used; when there are zero or several rows, all of them are
		// deleted and the file is vacuumed, so the dialog starts from an empty table.
		if(c.getCount() == 1){
			c.moveToNext();
			serverUri = Uri.parse(c.getString(0));
			Log.v(LOG_TAG, "Server URI: " + serverUri);
			login = c.getString(1);
			// A stored password wins; an empty one keeps the password given through setPassword.
			if (c.getString(2) != null && !c.getString(2).equals(""))
				password = c.getString(2);
		}else{
			ocDB.execSQL("DELETE FROM credentials");
			ocDB.execSQL("VACUUM");
		}
		c.close();

		// Without a server or login, sign-in stops and the server dialog is opened on the UI
		// thread, since dialogs must be created there.
		if(serverUri == null || serverUri.equals("") || login == null || login.equals("")){

			linkingStarted = false;
			signInStatus = SignInStatus.SIGNED_OUT;
			try{
				OwnCloudManager manager = this ;
				activity.runOnUiThread(new Runnable() {
					public void run() {
						OwnCloudDialog ocd = new OwnCloudDialog(activity, manager);						
						ocd.show();
					}
				});
			}catch(Exception e){e.printStackTrace();}
		}

		else{
			// With no token a password is needed; if it is empty, the password dialog is opened
			// instead of contacting the server.
			if(authToken == null || authToken.equals("") || login == null){
				if(password == null || password.equals("")){
					linkingStarted = false;
					signInStatus = SignInStatus.SIGNED_OUT;
					try{
						final OwnCloudManager manager = this ;
						activity.runOnUiThread(new Runnable() {
							public void run() {
								OwnCloudPasswordDialog ocpd = new OwnCloudPasswordDialog(activity, manager);
								ocpd.show();
							}
						});
					}catch(Exception e){ e.printStackTrace();}
				}else{
					// Builds basic credentials from login and password; authenticationSuccessFul
					// only starts the root listing, and sign-in is finished when that listing
					// succeeds.
					ocClient = OwnCloudClientFactory.createOwnCloudClient(this.serverUri, this.activity, true);
					ocClient.setCredentials(OwnCloudCredentialsFactory.newBasicCredentials(login, password, true));
					print("Current token is : " + authToken);
					authenticationSuccessFul();
				}
			}else{ /* If the authToken has been retrieved */
				print("AUthToken present");
				// The token is passed as the password of basic credentials and then read back from
				// the client's credentials.
				ocClient = OwnCloudClientFactory.createOwnCloudClient(this.serverUri, this.activity, true);
				ocClient.setCredentials(OwnCloudCredentialsFactory.newBasicCredentials(login, authToken, true));
				authToken = ocClient.getCredentials().getAuthToken();
				authenticationSuccessFul();
			}
		}
	}
	
	@Override
	public void signOut() {
		// Clears the client's credentials but keeps ocClient and the stored row, so a later signIn
		// can reuse the saved server and login.
		if(ocClient != null)
			ocClient.clearCredentials();
		signInStatus = SignInStatus.SIGNED_OUT;
	}

	@Override
	public List<CloudFile> searchFile(String filename) throws Exception {
		// Walks the tree depth-first from the root, collecting matches into one shared list.
		List<CloudFile> result = new ArrayList<CloudFile>();
		print("filename: " + filename);
		searchFile(filename, "/", result);
		print("Size of final result: " + result.size());
		return result; 
	}

	public void searchFile(String filename, String filePath, List<CloudFile> partialResult) throws Exception {
		// Reads filePath synchronously and adds every entry whose name equals filename. It then
		// recurses into each other subfolder with the same list, so results arrive folder by
		// folder. Setting SearchFile here also changes how any asynchronous listing that finishes
		// later is handled in onSuccessfulRefresh.
		currentProtocol = Protocol.SearchFile;

		print("Searching file: " + filename + " in path: " + filePath);
		print("Current Result size: " + partialResult.size());
		ReadRemoteFolderOperation readFolderOperation = new ReadRemoteFolderOperation(filePath);
		RemoteOperationResult operationResult = 
				readFolderOperation.execute(ocClient); 
		for(Object obj : operationResult.getData()){
			CloudFile file = this.entryToCloudFile((RemoteFile)obj);
			print(file.filename + " vs. " + filename);
			if(file.filename.equals(filename))
				partialResult.add(file);
		}
		for(Object obj : operationResult.getData()){
			CloudFile file = this.entryToCloudFile((RemoteFile)obj);
			// The listing contains the folder being read, and its path plus filename equals
			// filePath ("/" for the root). Skipping it keeps the recursion from reading the same
			// folder again. Entries whose name matches are never descended into, even when they are folders.
			if(!file.filename.equals(filename) && file.isDirectory && !(file.path + file.filename).equals(filePath) && !file.filename.equals("/")){
				print("Considering folder: " + file.path+ file.filename);
				searchFile(filename, file.path + file.filename, partialResult);
			}
		}
	}

	/**
	 * It downloads to the application's private space. No external storage access is needed.
	 * 
	 */


	@Override
	public long downloadFile(String filename, FileOutputStream outputStream) throws Exception {
		// Download to a local file first, then copy it into the output stream
		cdl = new CountDownLatch(1);
		// Downloads into the app files folder with this object as result and progress listener;
		// await then blocks the caller until onRemoteOperationFinish counts the latch down, after
		// success or failure.
		DownloadRemoteFileOperation downloadOperation = new DownloadRemoteFileOperation(filename, 
				activity.getAppFilesDir());
		downloadOperation.addDatatransferProgressListener(this);
		downloadOperation.execute(ocClient, this, mHandler);
		cdl.await();
		print("Coucou");
		// The local copy lies under the app files folder at the remote path, and the value
		// returned by Util.copyFile becomes the method result.
		FileInputStream fis = new FileInputStream(activity.getAppFilesDir() + "/" + filename);
		return Util.copyFile(fis, outputStream);

	}

	/**
	 * Usable for flesh out a folder information
	 * i.e. initialization ... 
	 */
	@Override
	public CloudFolder getFolderInfo(String filename) throws Exception {
		// Lists the folder synchronously; every entry, including the folder itself, goes into
		// fileList, and self stays null.
		currentProtocol = Protocol.ListFolders;
		ReadRemoteFolderOperation readFolderOperation = new ReadRemoteFolderOperation(filename);
		RemoteOperationResult operationResult = 
				readFolderOperation.execute(ocClient); 
		CloudFolder result = new CloudFolder();
		result.self = null;
		for(Object data : operationResult.getData()){
			RemoteFile fileData = (RemoteFile)data;
			result.fileList.add(entryToCloudFile(fileData));
		}
		return result; 
	}

	/**
	 * Usable for getfolderInfo operations ...
	 * @return CloudFolder, without self.
	 * @throws Exception
	 */
	@Override
	public CloudFolder getFolderInfo2(String filename) throws Exception {
		// Returns the same listing as getFolderInfo.
		return this.getFolderInfo(filename);
	}

	@Override
	public String transformForBrowser(CloudFile file) {
		// Browsers show the bare name, not the path.
		return file.filename;
	}

	@Override
	public ArrayList<CloudFile> getParent(CloudFile childFile)
			throws Exception {
		return null;
	}

	@Override
	public ArrayList<CloudFile> getChildren(CloudFile parentFile)
			throws Exception {
		return null;
	}

	@Override
	public boolean isDirectory(CloudFile file) throws Exception {
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// nothing to be done here
	}

	/**
	 * @return the authToken
	 */
	@Override
	public String getAuthToken() {
		return authToken;
	}

	@Override
	public CloudFolder getRootFolder() {
		return null;
	}

	private void startRefresh() {
		// Starts an asynchronous root listing; tagging it ListFolders makes onSuccessfulRefresh
		// ignore it once sign-in is over.
		currentProtocol = Protocol.ListFolders;
		ReadRemoteFolderOperation refreshOperation = new ReadRemoteFolderOperation("/");
		refreshOperation.execute(ocClient, this, mHandler);
	}

	@Override
	public void onRemoteOperationFinish(RemoteOperation operation,
			RemoteOperationResult result) {
		// Single callback for every asynchronous operation: failures raise an alert and are
		// logged, and successes are routed by operation type.
		Log.v(LOG_TAG, "RemoteOperationFinish called: " + ocClient.getCookiesString());
		if (!result.isSuccess()) {
			activity.alertOnUIThread(activity.getString(R.string.alert_error));
			Log.e(LOG_TAG, result.getLogMessage(), result.getException());
			// A failed download releases its waiting caller; a failed sign-in listing signs out.
			if (operation instanceof DownloadRemoteFileOperation) cdl.countDown();
			else if (signInStatus == SignInStatus.SIGNING_IN) { linkingStarted = false; authenticationFailure(); }
        } else {
            if (operation instanceof ReadRemoteFolderOperation) {
            	onSuccessfulRefresh((ReadRemoteFolderOperation) operation, result);
            } else if (operation instanceof UploadRemoteFileOperation) {
            	//does nothing for now
            } else if (operation instanceof RemoveRemoteFileOperation) {
            	//does nothing for now
            } else if (operation instanceof DownloadRemoteFileOperation) {
                onSuccessfulDownload((DownloadRemoteFileOperation) operation, result);
            }
		}
	}

	private void onSuccessfulRefresh(ReadRemoteFolderOperation operation, RemoteOperationResult result) {
		// During sign-in, a successful listing confirms the credentials; the status is set on the
		// UI thread just before the activity is told.
		if(signInStatus == SignInStatus.SIGNING_IN){
			print("On est passé par là en signant");
			for(Object obj : result.getData()){
				Log.v("OwnCloudManager", ((RemoteFile)obj).getRemoteId() + "," + 
						((RemoteFile)obj).getRemotePath());
			}
			activity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					signInStatus = SignInStatus.SIGNED_IN;
					activity.onSuccessfulCloudSignIn();
				}
			});
		}else {
			print("Il repassera par là" + currentProtocol.name());

			// Outside sign-in the protocol decides: ListFolders is ignored, while SearchFile
			// copies the listing into currentResult and posts the latch release through mHandler.
			switch(currentProtocol){
			case ListFolders:
				break;
			case SearchFile:
				print("Coucou");
				currentResult = new ArrayList<CloudFile>();
				for(Object obj : result.getData())
					currentResult.add(entryToCloudFile((RemoteFile)obj));
				mHandler.post(new Runnable(){
					@Override
					public void run() {
						cdl.countDown();
					}
				});

			}
		}
	}

	private void onSuccessfulUpload(UploadRemoteFileOperation operation, RemoteOperationResult result) {
		startRefresh();
	}

	private void onSuccessfulDownload(DownloadRemoteFileOperation operation, RemoteOperationResult result) {
		print("Finished downloading");
		cdl.countDown();
	}

	/**
	 * convert remote file to cloudFile
	 */
	public CloudFile entryToCloudFile(RemoteFile file){
		// Derives the name and paths from the remote path. For example, "/docs/a.txt" gives
		// filename "a.txt", path "/docs" and parentPath "/". "/docs/sub/" is a directory with
		// filename "sub", path "/docs/" and parentPath "/docs".
		CloudFile cf = new CloudFile();
		cf.modifiedString = Long.toString(file.getModifiedTimestamp());
		cf.modified = file.getModifiedTimestamp(); 
		cf.isDirectory = file.getRemotePath().endsWith("/");
		String[] splits = file.getRemotePath().split("/");
		// "/" splits into an empty array, so the root gets "/" as its name and, since the cut is
		// not found, also as its path.
		cf.filename = splits.length > 0 ? splits[splits.length - 1] : "/"; 
		// Only the last occurrence of the name is cut, so a folder of the same name stays.
		int cut = file.getRemotePath().lastIndexOf("/" + cf.filename);
		cf.path = cut < 0 ? file.getRemotePath() : file.getRemotePath().substring(0, cut) + file.getRemotePath().substring(cut + cf.filename.length() + 1);
		cf.parentPath = cf.path.lastIndexOf("/") > 0 ? cf.path.substring(0, cf.path.lastIndexOf("/")) : "/";
		cf.fileSize = file.getSize();
		return cf;
	}

	@Override
	public void onTransferProgress(long progressRate, long totalTransferredSoFar,
			long totalToTransfer, String fileName) {
		// Integer percentage: for example, 512 of 2048 bytes gives 25, and an unknown or zero
		// total gives 0 instead of dividing by zero.
		final long percentage;
		if(totalToTransfer > 0)
			percentage = 100 * totalTransferredSoFar / totalToTransfer; 
		else
			percentage = 0;
		// The bar is updated through mHandler, and the update is skipped when no bar is set.
		mHandler.post(new Runnable(){
			@Override
			public void run() {
				if(currentPB != null)
					currentPB.setProgress((int) percentage);
			}
		});
	}

	@Override
	public void authenticationCallBack() {

	}

	@Override
	public void authenticationSuccessFul() {
		// Sign-in is not finished here; the root listing's callback completes or fails it.
		startRefresh();
	}

	@Override
	public void authenticationFailure() {
		// onRemoteOperationFinish resets linkingStarted before calling this.
		signInStatus  = SignInStatus.SIGNED_OUT;
	}

	@Override
	public String getRootPath(CloudFile file) {
		// A file with no parentPath falls back to the root.
		return file.parentPath == null ? "/" : file.parentPath;
	}

}
