/*
 * Downloads Dropbox files on a background thread into a folder under the fragment's app files
 * directory, mirroring each passed relative path, and opens each completed file with an
 * ACTION_VIEW intent. onPreExecute hands the latch cdl to MainActivity.checkPermission, and
 * doInBackground waits on that latch before calling download for each parameter. Progress reaches
 * the ProgressBar through publishProgress. Any failure stores a message in errorMsg and calls
 * cancel(true), which sends the returned file to onCancelled for deletion and an alert. Otherwise
 * onPostExecute compares the file length with totalBytes and calls the empty onSuccess hook.
 */
package net.minolin.aziz.cloud.dropbox;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.v2.files.FileMetadata;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import net.minolin.aziz.MainActivity;
import net.minolin.aziz.R;
import net.minolin.aziz.cloud.CloudManager;
import net.minolin.aziz.ui.fragments.ExtendedFragment;
import net.minolin.util.Util;

/**
 * Child of {@link AsyncTask} that downloads a file from Dropbox into the app folder, opens it and returns a reference to the local file.
 */

public class DropboxPdfDownloaderV2 extends AsyncTask<String, Integer,  File> {
	private static final String TAG = "DbxPDF2";
	String dbPath;
	String appFolder;
	/**
	 * Size reported by Dropbox for the latest download, overwritten for each file; the
	 * completeness checks in download and onPostExecute compare file lengths against it.
	 */
	long totalBytes = 0;
	ExtendedFragment parent;
	CloudManager cloudManager;
	ProgressBar pb;
	Context context;
	String errorMsg = "";
	ImageView img;
	/**
	 * When this is 2, download adds a "../" prefix to the requested Dropbox path.
	 */
	int PAPERS_VERSION;

	/**
	 * A null or empty dbPath falls back to the listener's getDBPath.
	 */
	public DropboxPdfDownloaderV2(ExtendedFragment fragment, Context context, ProgressBar pb, ImageView img, String dbPath ) {
		this.pb = pb;
		this.context = context;
		this.img = img;
		this.parent = fragment;
		this.cloudManager = parent.getCloudManager();
		this.dbPath = dbPath;
		if (this.dbPath == null || this.dbPath.equals("")) {
			Log.v("DbxPdf2","dbPath was null");
			this.dbPath = fragment.getListener().getDBPath();
		}
		Log.v("DbxPdf2","now dbPath is : "+this.dbPath);
		PAPERS_VERSION = fragment.getListener().getPapersVersion().value;
	}

	/**
	 * doInBackground blocks on this latch until its count reaches zero.
	 */
	CountDownLatch cdl = new CountDownLatch(1);
	@Override
	protected void onPreExecute() {
		((MainActivity)parent.getActivity()).checkPermission(cdl);
		parent.getListener().increaseDownloadingCount();
		parent.print("IL repassera par là");
	}

	@Override
	protected File doInBackground(String... params) {
		try {
			// An interruption is only printed, and the downloads go ahead anyway.
			cdl.await();
		} catch (Exception e){
			e.printStackTrace();
		}
		File result = null;
		// Files are fetched in order and only the last one is returned; the loop stops after the
		// file during which the task was cancelled.
		for (String s : params) {
			result = download(s);
			if (isCancelled()) break;
		}

		return result;
	}
	public File download(String passedFpath) {
		File file =null;
		// When not signed in, this only starts sign-in and returns null, which onPostExecute
		// reports as a failed download.
		if (cloudManager.signInStatus != CloudManager.SignInStatus.SIGNED_IN){
			cloudManager.signIn();
		} else {
			Log.v(TAG,passedFpath);
			// For "a/b/paper.pdf" the filename is "paper.pdf", and the target folder becomes
			// "<files>/<appFolder>/a/b/".
			String filename = passedFpath.substring(passedFpath.lastIndexOf("/") + 1);
			FileOutputStream fos = null;
			appFolder =  context.getString(R.string.folder_name);
			String pathToPaperFolder = parent.getAppFilesDir();
			try {

				File dir = new File(pathToPaperFolder + "/"+appFolder);
				if (!dir.exists()) dir.mkdirs();
				File tmpdir = new File(pathToPaperFolder + "/"+appFolder+"/Temp");
				if (!tmpdir.exists()) tmpdir.mkdirs();
				Log.v(TAG, filename);
				File targetFolder = new File(pathToPaperFolder + "/"+appFolder+"/"+passedFpath.substring(0,passedFpath.lastIndexOf(filename)));
				file = new File(pathToPaperFolder + "/"+appFolder+"/"+passedFpath);

				if (!targetFolder.exists()) targetFolder.mkdirs();
				// Opening the stream creates or truncates the local file before any bytes arrive,
				// so a failed download leaves a partial file that onCancelled removes.
				fos = new FileOutputStream(file);
				String dropboxFilePath = "";
				if (PAPERS_VERSION == 2){
					dropboxFilePath = "../"+passedFpath;
				} else {
					dropboxFilePath = passedFpath;
				}
				// A path relative to the library folder is asked for under it, as the v1
				// downloader did.
				if (!passedFpath.startsWith(dbPath + "/"))
					dropboxFilePath = dbPath + "/" + dropboxFilePath;


				Log.v(TAG,"dropboxFilePath: "+dropboxFilePath);
				// A stored name may be URL-encoded (Mendeley's localUrl); Dropbox knows the real one.
				DbxDownloader<FileMetadata> dl = ((DropboxManagerV2) cloudManager).dbxClient.files().download(Util.uriDecode(dropboxFilePath));
				// The size comes from the metadata before streaming; with 250 of 1000 bytes read
				// the progress is 100L*250/1000 = 25, and the long factor keeps the multiplication
				// from overflowing an int.
				totalBytes =  dl.getResult().getSize();
				dl.download( new DbxProgressOutputStream(totalBytes, fos,
						(totalBytesRead, totalBytesSize) -> {
							// Cancellation is checked on each progress callback, where it records
							// the cancelled-operation message.
							if (isCancelled()){
								Log.v(TAG,"Dropbox download cancelled");
								errorMsg = parent.getString(R.string.alert_dropbox_cancelled_operation);
								cancel(true);
							} else {
								publishProgress((int) (100L * totalBytesRead / totalBytesSize));
							}
						})
				);
			} catch (Exception e) {
				Log.v(TAG,"problem: "+e.toString());
				errorMsg = e.toString();
				cancel(true);
			}

			finally {
				//TODO check what happens if there is lose of connection
				if (fos != null) {
					try {
						fos.close();
						Log.v("DbxPdf2","file closed");


						// The file is opened only when its length matches the reported size and
						// the task is still running; a mismatch without a prior cancel becomes
						// "error unknown".
						if (file.exists() && file.length() == totalBytes && !isCancelled()) {

							File file2 = new File(pathToPaperFolder + "/"+appFolder+"/"+passedFpath);

							MimeTypeMap map = MimeTypeMap.getSingleton();
							// The name is URI-encoded before the extension lookup so that
							// characters such as spaces do not hide the extension.
							String ext = MimeTypeMap.getFileExtensionFromUrl(Util.uriEncode(file2.getName()));

							String type = map.getMimeTypeFromExtension(ext);

							if (type == null)
								type = "*/*";

							if (file2.exists()) {
								Log.v("DbxPDF2","file2 exists: "+file2.getAbsolutePath());

								try {
									// Creating Implicit Intent
									Intent intent = new Intent(Intent.ACTION_VIEW);
									intent.setDataAndType(Util.UriForFile(context, file2), type);
									// The read grant lets the viewer open the content URI from
									// Util.UriForFile.
									intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_GRANT_READ_URI_PERMISSION);
									context.startActivity(intent);

								} catch( ActivityNotFoundException anfe ) {
									// "nopdf" is a marker that onCancelled turns into the
									// no-reader alert.
									errorMsg = "nopdf";
									cancel(true);
								}
							} else {
								errorMsg = context.getString(R.string.alert_no_file_found);
								cancel(true);
							}
						} else if (!isCancelled()) {
							errorMsg ="error unknown";
							cancel(true);
						}

					} catch (IOException e) {
						errorMsg = e.toString();
						Log.v(TAG,"other problem"+ e.toString());
						cancel(true);
					}
				}
			}

		}
		return file;
	}

	@Override
	protected void onProgressUpdate(Integer ... progress) {
		pb.setProgress(progress[0]);
        Log.v(TAG,progress[0].toString());
	}


	@Override
	protected void onCancelled(File result) {
		Log.v(TAG,"onCancelled");
		if (result != null && result.exists())
			result.delete();
		try {
			switch (errorMsg) {
				case "nopdf":
					parent.alert(context.getString(R.string.error_nopdfreader));
					break;
				case "error unknown":
					parent.alert(context.getString(R.string.alert_oncancel) + " " + context.getString(R.string.alert_error));
					break;
				default:
					// Messages other than the two markers, such as exception text, are appended to
					// the alert as they are.
					parent.alert(context.getString(R.string.alert_oncancel) + " " + errorMsg);
					break;
			}
			this.pb.setProgress(0);
			this.pb.setVisibility(View.INVISIBLE);
			this.img.setImageResource(R.drawable.download_white);

		} catch (NullPointerException e) {
			parent.alert(context.getString(R.string.alert_error) + e.toString());
		}
		// This balances the increase in onPreExecute on the cancelled path.
		parent.getListener().decreaseDownloadingCount();
		Util.dismissWaitPopup(parent,context);
	}



	@Override
	protected void onPostExecute(File result) {
		try {
			pb.setVisibility(View.INVISIBLE);
			pb.setProgress(0);
		} catch (NullPointerException e) {
			parent.alert(context.getString(R.string.alert_error) + e.toString());
		}
		parent.getListener().decreaseDownloadingCount();
		// This catches the not-signed-in case (null) as well as truncated files.
		if (result == null || !result.exists() || result.length() != totalBytes) {
			try {
				parent.alert(context.getString(R.string.alert_downloadfailed) + " " + context.getString(R.string.alert_verifyconnection));
				img.setImageResource(R.drawable.download_white);
			} catch (NullPointerException e) {
				parent.alert(context.getString(R.string.alert_error) + e.toString());
			}
		} else {
			this.onSuccess();
		}
		Util.dismissWaitPopup(parent,context);
	}
	/**
	 * Called only after a complete, uncancelled download and meant to be overridden; the base
	 * version does nothing.
	 */
	protected void onSuccess() {
	}
}
