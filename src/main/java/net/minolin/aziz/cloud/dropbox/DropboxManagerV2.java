/*
 * Connects the app's cloud layer to a Dropbox account through the Dropbox v2 Java SDK and turns
 * Dropbox metadata into the app's CloudFile, CloudFolder and CloudChanges types. A token kept in
 * the activity settings under CLOUD_AUTH_TOKEN, or returned by the SDK's OAuth flow, is used to
 * build the shared dbxClient. signIn starts that OAuth flow when no client exists, and
 * authenticationCallBack later picks up the token and reports success or failure to the activity.
 * The listing, search, revision, download and browsing methods all call dbxClient and pass each
 * entry through entryToCloudFile, so they need a built client first.
 */
package net.minolin.aziz.cloud.dropbox;

import android.content.Intent;
import android.util.Log;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.ListRevisionsResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.SearchMatch;
import com.dropbox.core.v2.files.SearchResult;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.minolin.aziz.MainActivity;
import net.minolin.aziz.R;
import net.minolin.aziz.cloud.CloudChanges;
import net.minolin.aziz.cloud.CloudFile;
import net.minolin.aziz.cloud.CloudFileChange;
import net.minolin.aziz.cloud.CloudFolder;
import net.minolin.aziz.cloud.CloudManager;
import net.minolin.util.Util;
import net.minolin.util.net.CountDownAsyncTask;

public class DropboxManagerV2 extends CloudManager {
    /**
     * Passed to Auth.startOAuth2Authentication in signIn to identify the app when pairing starts.
     */
    private static final String APP_KEY = "YOUR_DROPBOX_APP_KEY";
    private static final String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";

    boolean isPaired = false;

    /**
     * OAuth access token, kept in step with the CLOUD_AUTH_TOKEN setting; it can be null when no
     * pairing has finished.
     */
    String db_token;
    /**
     * Stands in for the account root, which has no Dropbox metadata; getParent and getRootFolder
     * hand it out.
     */
    CloudFile root = new CloudFile();
    /**
     * Null until a token is found, and set back to null once signOut's background task ends;
     * signIn uses the null check to decide whether pairing is needed.
     */
    DbxClientV2 dbxClient;
    //region Connectivity and single purpose methods

    public DropboxManagerV2(MainActivity activity) {
        super(activity);
        type = CloudManager.Type.DROPBOX;
        // A stored token wins; the SDK's OAuth result is only consulted when nothing was saved.
        db_token = activity.settings.getString("CLOUD_AUTH_TOKEN", null);
        print("db_token is : "+(db_token == null ? "null" : "set"));
        if (db_token == null) {
            print("No Token!");
            db_token = Auth.getOAuth2Token();
            if (db_token != null) {
                // Saving the token means later launches take the else branch and never call Auth
                // again.
                activity.settings.edit().putString("CLOUD_AUTH_TOKEN", db_token).apply();
                DbxRequestConfig config = DbxRequestConfig.newBuilder("net.minolin.mendez/2018.0.1-b71").withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient())).build();
                dbxClient = new DbxClientV2(config, db_token);
            }else{print("db_token is still null");}
        }
        else{
            DbxRequestConfig config = DbxRequestConfig.newBuilder("net.minolin.mendez/2018.0.1-b71").withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient())).build();
            dbxClient = new DbxClientV2(config, db_token);
        }
        // The empty path is the Dropbox API's name for the account root.
        root.isDirectory=true;
        root.path="";
        root.parentPath= "/";
        root.filename="Root";
    }

    @Override
    public CloudChanges retrieveAllChanges(String cursor) throws Exception {
        CloudChanges result = new CloudChanges();
        // The cursor argument is used as the folder path, so this is always a fresh recursive
        // listing from that path; callers continue with the returned cursor while hasMore is true.
        ListFolderResult info  = dbxClient.files().listFolderBuilder(cursor).withRecursive(true).start();
        result.hasMore = info.getHasMore();
        result.cursor = info.getCursor();
        print("creating new entries from Delta");
        result.entries = new ArrayList<>();
        CloudFileChange cc;
        Metadata entry;
        for (int i=0; i<info.getEntries().size(); i++){
            entry = info.getEntries().get(i);
            // Null entries are skipped. lcPath takes the lowercase path, which getSlashedFolder
            // also produces, so the two can be compared.
            if (entry!=null) {
                cc = new CloudFileChange();
                cc.lcPath = entry.getPathLower();
                cc.metadata = entryToCloudFile(entry);
                result.entries.add(cc);
            }
        }
        return result;
    }

    @Override
    public CloudChanges retrieveChangesFromFolder(String folder, String cursor) throws Exception {
        CloudChanges result = new CloudChanges();
        ListFolderResult info;
        // With no cursor, a new recursive listing of folder starts; with a cursor, folder is
        // ignored and the listing resumes from where that cursor left off.
        if(cursor==null){   info  = dbxClient.files().listFolderBuilder(folder).withRecursive(true).start();
        } else {            info  = dbxClient.files().listFolderContinue(cursor);
        }
        result.hasMore = info.getHasMore();
        result.cursor = info.getCursor();
        print("creating new entries from Delta");
        result.entries = new ArrayList<CloudFileChange>();
        CloudFileChange cc;
        Metadata entry;
        for (int i=0; i<info.getEntries().size(); i++){
            entry = info.getEntries().get(i);
            if (entry!=null) {
                cc = new CloudFileChange();
                cc.lcPath = entry.getPathLower();
                cc.metadata = entryToCloudFile(entry);
                result.entries.add(cc);
            }
        }
        return result;
    }

    @Override
    public List<CloudFile> searchFileInPath(String filename, String path) throws Exception {
        // The path is ignored, so the search covers the whole account.
        return searchFile(filename);
    }

    public CloudFile entryToCloudFile(Metadata entry){
        FileMetadata realFile;
        FolderMetadata folder;
        // Entries that are neither files nor folders, such as deleted ones, come back as a blank
        // CloudFile with no path and the directory flags left unset.
        CloudFile cf = new CloudFile();
        if (entry instanceof FileMetadata) {
            realFile = (FileMetadata) entry;
            cf.modifiedString = realFile.getServerModified().toString();
            // Epoch milliseconds of the server modification time, next to its string form.
            cf.modified = realFile.getServerModified().getTime();
            cf.path = realFile.getPathDisplay();
            cf.filename = realFile.getName();
            // The parent keeps its trailing slash: "/a/b.txt" gives "/a/", and a top-level
            // "/b.txt" gives "/".
            cf.parentPath = cf.path.substring(0, cf.path.lastIndexOf("/") + 1);
            cf.isDirectoryBoolDefined = true;
            cf.isDirectory = false;

        } else if (entry instanceof FolderMetadata){
            folder = (FolderMetadata) entry;
            cf.isDirectory = true;
            cf.isDirectoryBoolDefined = true;
            cf.path = folder.getPathDisplay();
            cf.filename = folder.getName();
            cf.parentPath = cf.path.substring(0, cf.path.lastIndexOf("/") + 1);
        }
        return cf;
    }
    public Date folderLastModified(String filename) {
        Date date;
        try {
            print("ListFolderResult: " + filename);
            // Not recursive, and only the entries in this one response are compared.
            ListFolderResult result = dbxClient.files().listFolder("/" + filename);
            // Epoch zero is the floor, so a folder with no files, or a failed call, returns the
            // epoch date.
            date = new Date(0);
            for (Metadata meta : result.getEntries()) {
                if (meta instanceof FileMetadata)
                    if ((((FileMetadata) meta).getServerModified()).after(date))
                        date = ((FileMetadata) meta).getServerModified();
            }
        } catch (DbxException e) {
            e.printStackTrace();
            date = new Date(0);
        }
        return date;
    }

    @Override
    public List<CloudFile> revisions(String path, int limit) throws Exception {
        ArrayList<CloudFile> result = new ArrayList<>();
        // limit caps how many earlier versions of the file Dropbox returns.
        ListRevisionsResult info = dbxClient.files().listRevisions(path, limit);
        for (FileMetadata entry : info.getEntries()) {
            result.add(entryToCloudFile(entry));
        }
        return result;
    }

    @Override
    public String getLastCursor(String cursor) {
        return cursor;
    }

    @Override
    public String getSlashedFolder(String folder) {
        // Lowercased so it matches lcPath values; "Docs" and "/Docs" both become "/docs/", and ""
        // becomes "/".
        String result = folder.toLowerCase() + "/";
        if (!result.startsWith("/")) result = "/" + result;
        return result;
    }

    @Override
    public String getDBFilePath(String path, String filename, String filePath) {
        // The path argument is unused; filePath "/a" with filename "x.db" gives "/a/x.db".
        return filePath+"/"+filename;
    }

    @Override
    public String getDBPathForRevisions(String filename, String path, String parentPath) {
        return path;
    }

    @Override
    public void signIn() {
        // The wait popup shows at once; the OAuth result comes back later through
        // authenticationCallBack.
        linkingStarted = true;
        signInStatus = CloudManager.SignInStatus.SIGNING_IN;

        activity.setUpWait(R.layout.popup_waitgif_white);

        try {
            if (!Util.isConnectedToInternet(activity)) {
                activity.alertOnUIThread(activity.getString(R.string.alert_verifyconnection));
            } else {
                if (dbxClient == null) {
                    print("Starting Pairing Activity for DropboxV2");
                    // Opens the Dropbox OAuth flow; the token is read afterwards with
                    // Auth.getOAuth2Token.
                    Auth.startOAuth2Authentication(activity, APP_KEY);
                } else {
                    print("Mais si, pourtant, on est bien connecté!!!" + signInStatus.toString());
                    // A client already exists, so the account counts as signed in without another
                    // OAuth round.
                    signInStatus = CloudManager.SignInStatus.SIGNED_IN;
                    // For a first-time user, sign out and sign in again, run on the UI thread.
                    if (activity.firstTimer) { activity.runOnUiThread(()->{ signOut(); signIn();} ); }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            activity.alertOnUIThread(activity.getString(R.string.alert_verifyconnection));
        }
    }

    @Override
    public void signOut() {
        // The status changes at once, while token revocation and clearing happen later on a
        // background task.
        signInStatus = CloudManager.SignInStatus.SIGNED_OUT;
        print("Signing out of Dropbox");
        new CountDownAsyncTask( ()->{
            try {
                // Revocation is a network call, so it runs off the caller's thread; if it fails,
                // the stored token and client are still cleared below.
                dbxClient.auth().tokenRevoke();
            } catch (DbxException e) {
                e.printStackTrace();
            }
            activity.settings.edit().remove("CLOUD_AUTH_TOKEN").apply();
            dbxClient = null;
        }).start();
    }


    //endregion
    //region Sub Retrieve Methods
    @Override
    public List<CloudFile> searchFile(String filename) throws Exception {
        ArrayList<CloudFile> result = new ArrayList<>();
        // An empty path searches the whole account; only the matches in this first response are
        // converted.
        SearchResult searchResult = dbxClient.files().search("", filename);
        for (SearchMatch entry : searchResult.getMatches()) {
            result.add(entryToCloudFile(entry.getMetadata()));
        }
        return result;
    }
    @Override
    public long downloadFile(String filepath, FileOutputStream outputStream)throws Exception {
        print("Starting download: "+filepath);
        DbxDownloader<FileMetadata> dl = dbxClient.files().download(filepath);
        // The size comes from the response metadata before any bytes are written, so progress has
        // a fixed total.
        long totalSize = dl.getResult().getSize();
        dl.download( new DbxProgressOutputStream(totalSize, outputStream, (completed, total)-> {
            if (currentTask.isCancelled()) {
                Log.v("yoyo", "Dropbox download of database cancelled");
            }
            else {
                if (showProgress){
                    // The 100L makes the product a long so large files don't overflow int; 512 of
                    // 2048 bytes gives 100*512/2048 = 25.
                    currentPB.setProgress((int) ((100L * completed) / total));
                }
            }
        }));
        return totalSize;
    }
    @Override
    public CloudFolder getFolderInfo(String filename) throws Exception {
        // Normalises to the SDK's form with a leading slash and no trailing one: "docs/" becomes
        // "/docs".
        if (!filename.startsWith("/"))filename = "/"+filename;
        print(filename);
        if(filename.endsWith("/"))filename = filename.substring(0, filename.length() - 1);
        print(filename);
        ListFolderResult folder = dbxClient.files().listFolderBuilder(filename).withIncludeDeleted(false).start();
        // A second call fetches the folder's own metadata; a path that names a file makes this
        // cast throw ClassCastException.
        FolderMetadata folderMetadata = (FolderMetadata) dbxClient.files().getMetadataBuilder(filename).withIncludeDeleted(false).start();
        CloudFolder result = new CloudFolder();
        result.self = entryToCloudFile(folderMetadata);
        for (Metadata file : folder.getEntries()) {
            result.fileList.add(entryToCloudFile(file));
        }
        return result;
    }
    @Override
    public CloudFolder getFolderInfo2(String filename) throws Exception {
        Log.v("DropboxV2",filename);
        return getFolderInfo(filename);
    }
    //endregion Sub Retrieve Methods
    //region Sub Retrieve Browsing Methods

    @Override
    public String getRootPath(CloudFile file) {
        String tmp_folder = file.path;
        String result;
        if (tmp_folder.startsWith("/")) tmp_folder = tmp_folder.substring(1);
        if (tmp_folder.endsWith("/")) tmp_folder = tmp_folder.substring(0, tmp_folder.length()-1);

        // With no parentPath, a top-level name gives "/", and a deeper path gives its first
        // folder: "/a/b/" strips to "a/b" and returns "/a/".
        if (file.parentPath == null && tmp_folder.indexOf("/") <= 0){result = "/";}
        else if (file.parentPath == null) {result = "/" + tmp_folder.split("/")[0] + "/";}
        else{
            result = file.parentPath;
        }
        print("GetRootPath result: " + result);
        return result;
    }
    @Override
    public String transformForBrowser(CloudFile file) {
        return file.filename;
    }
    @Override
    public ArrayList<CloudFile> getParent(CloudFile childFile) {
        ArrayList<CloudFile> result = new ArrayList<>();
        try {
            String parentPath = getRootPath(childFile);
            // The trailing slash is dropped for the metadata call ("/a/" becomes "/a"), but a lone
            // "/" is kept.
            if(parentPath.length()!=1){parentPath=parentPath.substring(0,parentPath.lastIndexOf("/"));}
            print("DbxV2.getParent: "+parentPath);
            Metadata folder = dbxClient.files().getMetadata(parentPath);
            result.add(entryToCloudFile(folder));
        } catch (DbxException e) {
            e.printStackTrace();
            // On a DbxException the synthetic root takes the parent's place, so the list holds
            // exactly one element whenever the method returns.
            result.add(root);
        }
        return result;
    }

    @Override
    public ArrayList<CloudFile> getChildren(CloudFile parentFile) {
        ArrayList<CloudFile> result = new ArrayList<>();
        try {
            print("DbxV2.getChildren: "+parentFile.path);
            ListFolderResult listFolder = dbxClient.files().listFolder(parentFile.path);
            for(Metadata md : listFolder.getEntries()){
                result.add(entryToCloudFile(md));
            }
        } catch (DbxException e) {
            e.printStackTrace();
            // On failure the parent itself is returned as its only child, so callers never get an
            // empty list after an error.
            result.add(parentFile);
        }
        return result;
    }

    @Override
    public boolean isDirectory(CloudFile file) throws Exception {
        print("DbxV2.isDirectory: "+file.path);
        // Makes a network call each time; any metadata that isn't a folder, including a file,
        // gives false.
        Metadata md = dbxClient.files().getMetadata(file.path);
        return (md instanceof FolderMetadata);
    }
    //endregion Sub Retrieve Browsing Methods
    //region SignIn Methods

    @Override
    public void authenticationCallBack() {
        // Same token lookup as the constructor, but here each outcome is reported through
        // authenticationSuccessFul or authenticationFailure.
        db_token = activity.settings.getString("CLOUD_AUTH_TOKEN", null);
        print("db_token is : "+(db_token == null ? "null" : "set"));
        if (db_token == null) {
            print("No Token!");
            db_token = Auth.getOAuth2Token();
            if (db_token != null) {
                activity.settings.edit().putString("CLOUD_AUTH_TOKEN", db_token).apply();
                DbxRequestConfig config = DbxRequestConfig.newBuilder("net.minolin.mendez/2018.0.1-b71").withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient())).build();
                dbxClient = new DbxClientV2(config, db_token);
                authenticationSuccessFul();
            }else {print("db_token was empty");
                authenticationFailure();}
        }
        else{
            DbxRequestConfig config = DbxRequestConfig.newBuilder("net.minolin.mendez/2018.0.1-b71").withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient())).build();
            dbxClient = new DbxClientV2(config, db_token);
            authenticationSuccessFul();
        }
    }

    @Override
    public void authenticationSuccessFul() {
        try {
            print("Authentication Successful");
            // The account name is fetched in the background only to be logged; sign-in is reported
            // without waiting for it.
            new CountDownAsyncTask(()-> {
                try {
                    print(dbxClient.users().getCurrentAccount().getName().getDisplayName());
                } catch (DbxException e) {
                    e.printStackTrace();
                }
            }).start();
            signInStatus = CloudManager.SignInStatus.SIGNED_IN;
            // The status is set before the activity is told, so code run by
            // onSuccessfulCloudSignIn sees SIGNED_IN.
            activity.onSuccessfulCloudSignIn();
        } catch (IllegalStateException ise) {
            // An IllegalStateException from the steps above rolls the status back and alerts the
            // user.
            signInStatus = CloudManager.SignInStatus.SIGNED_OUT;
            activity.alert(activity.getString(R.string.alert_error));
            Log.i("DbAuthLog", "Error authenticating", ise);
        }
    }

    @Override
    public void authenticationFailure() {
        signInStatus = CloudManager.SignInStatus.SIGNED_OUT;
        activity.alert("Authentication failed");
    }
    //endregion SignIn Methods
    //region Misc Methods
    @Override
    public CloudFolder getRootFolder() {
        CloudFolder result = new CloudFolder();
        try {
            // The empty path lists the account root's direct children.
            ListFolderResult folder = dbxClient.files().listFolder("");
            // self is set after the listing call, so if listing fails, self is never assigned and
            // fileList is left empty.
            result.self = root;
            for (Metadata file : folder.getEntries()) {
                result.fileList.add(entryToCloudFile(file));
            }
        } catch (DbxException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only logs the result; the Dropbox token is picked up in authenticationCallBack instead.
        print("requestCode:"+requestCode);
        print("resultCode:"+resultCode);
        print("data: "+(data != null ? data.getDataString() : null));
    }
    @Override
    public String getAuthToken(){
        // Null until a token is loaded or obtained.
        return db_token;
    }
    //endregion Misc Methods
}
