/*
 * Implements the app's CloudManager contract on top of the OneDrive SDK: signing in and out,
 * resolving names, paths and item ids, listing folders, reporting delta changes and downloading a
 * file into a caller's stream. signIn either reuses the client held in mClient or runs the
 * interactive login, and authenticationSuccessFul then copies it into oneDriveClient, which every
 * drive request reads, so sign-in has to finish before any lookup. Throughout, CloudFile.path
 * carries an item id while parentPath carries the parent's drive path with a trailing "/", and
 * lookups translate between the two by name search or by root-relative path.
 */
package net.minolin.aziz.cloud.onedrive;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.util.LruCache;

import com.onedrive.sdk.authentication.MSAAuthenticator;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.DefaultClientConfig;
import com.onedrive.sdk.core.IClientConfig;
import com.onedrive.sdk.extensions.IDeltaCollectionPage;
import com.onedrive.sdk.extensions.IOneDriveClient;
import com.onedrive.sdk.extensions.Item;
import com.onedrive.sdk.extensions.OneDriveClient;
import com.onedrive.sdk.logger.LoggerLevel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import net.minolin.aziz.MainActivity;
import net.minolin.aziz.R;
import net.minolin.aziz.cloud.CloudChanges;
import net.minolin.aziz.cloud.CloudFile;
import net.minolin.aziz.cloud.CloudFileChange;
import net.minolin.aziz.cloud.CloudFolder;
import net.minolin.aziz.cloud.CloudManager;
import net.minolin.aziz.cloud.CloudManagerException;
import net.minolin.util.Util;

public class OneDriveManager extends CloudManager {

    private Item mItem;
    private static final String TAG            = "OneDriveManager";
    /**
     * LruCache counts one unit per entry unless sizeOf is overridden, so this caps the image cache
     * at 300 bitmaps, not 300 bytes.
     */
    public static final int MAX_IMAGE_CACHE_SIZE = 300;

    private static final int REQUEST_CODE_SIMPLE_UPLOAD = 6767;

    private static final String ACCEPTED_UPLOAD_MIME_TYPES = "*/*";

    // Sign-in scopes for OneDrive
    private static final List<String> SCOPES =
            Arrays.asList("wl.signin", "onedrive.readwrite", "wl.offline_access");
    /**
     * Client used by every drive request in this class. It is only assigned in signIn, when a
     * client already exists, or in authenticationSuccessFul, so it stays null until sign-in
     * completes.
     */
    private IOneDriveClient oneDriveClient;

    private static final String ARG_ITEM_ID = "itemId";

    // Name of the copy destination preference
    private static final String COPY_DESTINATION_PREF_KEY = "copy_destination";

    private static final String SCHEME_CONTENT = "content";

    // Prefix stripped from drive paths
    private static final String DRIVE_PREFIX = "/drive/";

    private static final String EXPAND_OPTIONS_FOR_CHILDREN_AND_THUMBNAILS =
            "children(expand=thumbnails),thumbnails";

    private static final String EXPAND_OPTIONS_FOR_CHILDREN_AND_THUMBNAILS_LIMITED =
            "children,thumbnails";

      // The authenticated client
    private final AtomicReference<IOneDriveClient> mClient = new AtomicReference<>();

    private final AtomicBoolean mEmpty = new AtomicBoolean(false);

    // variable for LRU cache
    private LruCache<String, Bitmap> mImageCache;

    /**
     * Last delta page read by retrieveChangesFromFolder, replaced on each call.
     */
    IDeltaCollectionPage changeResults;

    /**
     * Scratch field for the last single-item response. getNameFromId, getFileInfo, getFolderInfo,
     * getParent and isDirectory all overwrite it, so concurrent calls on one instance would
     * overwrite each other's results.
     */
    Item itemResult;
    /**
     * Last page of search hits, overwritten by both searchFile and getFolderInfo.
     */
    List<Item> searchResults;
    Map<String,String> mQueryOptions = new HashMap<>();
    /**
     * Passed to getItems as an item id, which the service resolves to the drive root;
     * retrieveAllChanges starts from it.
     */
    String rootFolder = "root"; // default name for root folder
    private ConnectivityManager mConnectivityManager;

    private String mItemId;

    /**
     * Only records the manager type and the connectivity service here. No client exists until
     * signIn runs.
     */
    public OneDriveManager(MainActivity activity) {
        super(activity);
        type = Type.ONEDRIVE;
        mConnectivityManager = (ConnectivityManager)
                activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    }


    /**
     * Throws UnsupportedOperationException while no login has stored a client; signIn relies on
     * that exception as its cue to start the login flow.
     */
    public IOneDriveClient getOneDriveClient() {
        if (mClient.get() == null) {
            throw new UnsupportedOperationException("Unable to generate a new service object");
        }
        return mClient.get();
    }

    /**
     * Runs the SDK's interactive login with the configuration from createConfig. On success the
     * client is stored in mClient before serviceCreated is told, so a getOneDriveClient call
     * inside that callback finds it. On failure only serviceCreated.failure runs and mClient is
     * left as it was.
     */
    public void createOneDriveClient(final Activity activity, final ICallback<Void> serviceCreated){
        final ICallback<IOneDriveClient> callback = new DefaultCallback<IOneDriveClient>(activity) {
            @Override
            public void success(final IOneDriveClient result) {
                mClient.set(result);
                signInStatus = SignInStatus.SIGNED_IN;
                serviceCreated.success(null);
            }

            @Override
            public void failure(final ClientException error) {
               serviceCreated.failure(error);
            }
        };
        new OneDriveClient.Builder()
                .fromConfig(createConfig())
                .loginAndBuildClient(activity, callback);

    }

    /**
     * Returns a reference to the image cache with lazy initialization
     *
     * @return the image cache
     */
    public LruCache<String, Bitmap> getImageCache() {
        if (mImageCache == null) {
            mImageCache = new LruCache<String, Bitmap>(MAX_IMAGE_CACHE_SIZE);
        }

        return mImageCache;
    }



    @Override
    public CloudChanges retrieveChangesFromFolder(String folderName, String cursor) throws Exception {
        // A drive path such as "/drive/root:/Docs" becomes "root:/Docs" here, and plain ids such
        // as "root" pass through unchanged.
        if(folderName.startsWith(DRIVE_PREFIX)){
            folderName = folderName.replace(DRIVE_PREFIX,"");
        }

        // Splits at the last "/". For example, "Docs/Aziz" gives parent "Docs" and folder name
        // "Aziz", which are then resolved to an item id by name search. A name with no "/", such
        // as "root", is an item id itself.
        String folderparent = folderName.substring(0, Math.max(0, folderName.lastIndexOf("/")));
        print("folderparent " + folderparent);
        String name = folderName.substring(folderName.lastIndexOf("/") + 1);

        print("folderName " + name);
        print("Changes from folder " + folderName);
        // With a "/", the folder id comes from a drive-wide name search that ignores the parent,
        // so two folders with the same name anywhere on the drive resolve to whichever the search
        // lists first.
        String folderId = folderName.contains("/") ? getIdFromNameInPath(name,folderparent) : folderName;
        print("Which has id " + folderId);
        // cursor is the delta token from the previous call. Only the current page of changes is
        // read, and hasMore reports whether the server has further pages.
        changeResults = oneDriveClient.getDrive().getItems(folderId).getDelta(cursor).buildRequest().get();

        CloudChanges result = new CloudChanges();
        result.hasMore = (changeResults.getNextPage() != null);
        // The delta token from the raw response is returned as the new cursor; passing it back on
        // the next call asks only for changes made since then.
        result.cursor = changeResults.getRawObject().get("@delta.token").getAsString();
        result.entries = new ArrayList<>();
        print("changes " + result.cursor);
        for(int i =  0;i < changeResults.getCurrentPage().size();i++){
            Item entry = changeResults.getCurrentPage().get(i);
            if (entry == null) {
                print("entry is null");
            } else {
                CloudFileChange cc = new CloudFileChange();
                // An entry named "root" is not reported. Any other entry, file or folder, becomes
                // a change.
                if(!entry.name.equals("root")){


                    // lcPath receives only the parent's name, not its full path, and costs one
                    // extra request for each entry.
                    cc.lcPath = getNameFromId(entry.parentReference.id);// based on the entry id => find folder name,path.

                    print("lcPath " + cc.lcPath);

                    // Only file entries get metadata; folders are still added as changes, but
                    // their metadata is not set here.
                    if (entry.file != null) {
                        cc.metadata = entryToCloudFile(entry);
                    }

                    if(cc.metadata != null) {
                        print("filename " + cc.metadata.filename);
                    }

                    result.entries.add(cc);
                }

            }
        }

        return result;

    }

    /**
     * Retrieves the changes starting from the root folder.
     */
    @Override
    public CloudChanges retrieveAllChanges(String cursor) throws Exception {
        return retrieveChangesFromFolder(rootFolder,cursor);
    }

    @Override
    public String getLastCursor(String actualCursor) {
        // OneDrive delta tokens are used as they are, so the cursor needs no translation.
        return actualCursor;
    }

        /**
         * get the revision for filename
         */
    @Override
    public List<CloudFile> revisions(String filename, int maxEntries) throws CloudManagerException{
        // No version history is requested. The method searches the drive for the last path segment
        // and keeps the hits that sit in the same folder as filename.
        print(filename);
        String[] pathParts = filename.split("/");
        List<CloudFile> matches = null;

        try {
            matches = searchFile(pathParts[pathParts.length-1]);
        } catch (Exception e) {
            e.printStackTrace();
        }

        List<CloudFile> result = new ArrayList<>();
        for(CloudFile cf:matches){
            print(cf.path);
            print(cf.filename);
            print(cf.parentPath);
            print(cf.parentPath.replace("%20", " "));
            print(filename.replace(pathParts[pathParts.length-1],""));
            print("---");
            // For "/drive/root:/Docs/db.sqlite", the search term is "db.sqlite" and the folder
            // part is "/drive/root:/Docs/". That matches a hit whose parentPath is
            // "/drive/root:/Docs" plus the "/" added by entryToCloudFile. Both sides are
            // URI-decoded so encoded spaces compare equal.
            if(Util.uriDecode(cf.parentPath).equals(Util.uriDecode(filename.replace(pathParts[pathParts.length-1],"")))){
                result.add(cf);
            }

        }
        print("result for revisions search " + result.size());

        return result;

    }

    /**
     * Fetches the item and returns its name. If the response is null, the id itself is returned;
     * request errors propagate to the caller.
     */
    public String getNameFromId(String entryId){
        itemResult = oneDriveClient.getDrive().getItems(entryId).buildRequest().get();
        String result = entryId;

        if(itemResult != null){
            print("itemResult "+ itemResult.name);
            result = itemResult.name;
        }
        return result;

    }

    @Override
    public String getSlashedFolder(String folderToPost) {
        // Keeps the text after the last "/": "root:/Docs/Aziz" gives "Aziz". A string with no "/"
        // is returned whole, because lastIndexOf gives -1 and the substring starts at 0.
        return folderToPost.substring(folderToPost.lastIndexOf("/")+1);
    }

    @Override
    public String getDBFilePath(String path, String filename, String filePath) {
        print("d " + path);
        print("e " + filename);
        print("f " + filePath);
        // Path and filename are encoded separately so the "/" between them stays a separator. An
        // empty path yields "/name", which is why a leading "/" is stripped before the
        // root-relative lookup. A folder at the top of the drive is stored as "/drive/root:".
        String newPath = Util.uriEncode(path.replaceFirst("^/drive/root:/?",""))+ "/" + Util.uriEncode(filename);
        print("newPath "+ newPath);
        if(newPath.startsWith("/")){
            newPath = newPath.substring(1);
        }
        // Returns the resolved item id, so callers store an id rather than a path. A path that
        // does not exist makes the SDK request fail and the error propagates.
        return oneDriveClient.getDrive().getRoot().getItemWithPath(newPath).buildRequest().get().id;
    }

    @Override
    public String getDBPathForRevisions(String filename, String path, String parentPath) {
        // A filename already containing "drive/root" is taken as a full path and returned
        // unchanged. Otherwise parentPath is prefixed: "/drive/root:/Docs/" and "db.sqlite" give
        // "/drive/root:/Docs/db.sqlite".
        return !filename.contains("drive/root")? parentPath+filename : filename;
    }


    /**
     * Creates an IClientConfig to pass to the new builder API
     * @return the IClientConfig to use
     */
    private IClientConfig createConfig() {

        // The authenticator supplies the app's client id and the scopes requested at login.
        // Logging is limited to errors.
        final IClientConfig config;
        final MSAAuthenticator msaAuthenticator = new MSAAuthenticator() {

            @Override
            public String getClientId() {
                return "YOUR_ONEDRIVE_CLIENT_ID";
            }

            @Override
            public String[] getScopes() {
                // These scopes, not the SCOPES field, are what the login asks for.
                // wl.offline_access lets the SDK keep a refresh token so a session outlasts one
                // access token.
                return new String[]{
                        "onedrive.readwrite",
                        "wl.offline_access"
                };
            }
        };
        config = DefaultClientConfig.createWithAuthenticator(msaAuthenticator);
        config.getLogger().setLoggingLevel(LoggerLevel.Error);

        return config;


    }

    @Override
    public void signIn() {
        // Shows a wait popup, then either reuses an existing client at once or starts the login
        // flow. On the reuse path the callback never runs, so authenticationSuccessFul and
        // onSuccessfulCloudSignIn are not called from there.
        this.linkingStarted = true;
        this.signInStatus = SignInStatus.SIGNING_IN;
        activity.setUpWait(R.layout.popup_waitgif_white);
        ICallback<Void> callback = new DefaultCallback<Void>(activity) {
            @Override
            public void success(final Void result) {
                authenticationSuccessFul();
            }

            @Override
            public void failure(final ClientException error) {
                super.failure(error);
                authenticationFailure();
            }


        };

        try {
            oneDriveClient = getOneDriveClient();
            signInStatus = SignInStatus.SIGNED_IN;
        } catch (final UnsupportedOperationException e) {
            // The status becomes SIGNED_IN when the login succeeds.
            createOneDriveClient(activity, callback);
        }

    }

    @Override
    public void signOut() {
        // With no client, the state is only marked signed out. Otherwise the SDK logout runs
        // asynchronously, and the client and status are cleared only when it succeeds; on failure
        // the client stays set and an alert shows the error.
        if (mClient.get() == null) {
            signInStatus = SignInStatus.SIGNED_OUT;
        } else {
            mClient.get().getAuthenticator().logout(new ICallback<Void>() {
                @Override
                public void success(final Void result) {
                    mClient.set(null);
                    signInStatus = SignInStatus.SIGNED_OUT;
                }

                @Override
                public void failure(final ClientException ex) {
                    ex.printStackTrace();
                    activity.alert("Logout error " + ex.toString());
                }
            });
        }
    }


    /**
     * Maps an SDK item to a CloudFile. path holds the item id, not a path. parentPath is the
     * parent's drive path with "/" appended, such as "/drive/root:/Docs/", or "/" when the item
     * has no parent reference.
     */
    public CloudFile entryToCloudFile(Item entry){

        CloudFile cf = new CloudFile();
        // lastModifiedDateTime is a Calendar, so getTime().getTime() yields milliseconds since the
        // epoch, stored both as a number and as text.
        cf.modifiedString = Long.toString(entry.lastModifiedDateTime.getTime().getTime());
        cf.modified = entry.lastModifiedDateTime.getTime().getTime();
        cf.path = entry.id;
        cf.filename = entry.name;
        cf.parentPath =  (entry.parentReference!=null)? entry.parentReference.path + "/" : "/";
        cf.fileSize = entry.size;

        try{
            // The direct download link is only present in some responses. When the raw field is
            // absent, get returns null and getAsString throws NullPointerException, which switches
            // to the browser webUrl instead.
            cf.downloadURL = entry.getRawObject().get("@content.downloadUrl").getAsString();
        }catch(NullPointerException e){
            cf.downloadURL = entry.webUrl;
            print("webURL "+ entry.webUrl);
        }

        return  cf;


    }

    /*
    * search files with name = filename; path is not used to filter the results
    * */
    @Override
    public List<CloudFile> searchFileInPath(String filename,String path) throws Exception {
        List<CloudFile> finalResult = null;

        finalResult = searchFile(filename);

        for(CloudFile file : finalResult){
            print(file.parentPath);
        }


        return finalResult;
    }

    /**
     * Depth-first walk from the folder with the given id, or from the root when id is null. It
     * adds every child named exactly filename and recurses into child folders that report
     * children. The same list is passed down and returned, so hits accumulate across the
     * recursion. Only the first page of each folder's children is read, path is not used, and each
     * visited folder costs one request.
     */
    public List<CloudFile> mSearchFile(String filename,String path,String id,List<CloudFile> finalResult)throws Exception{
        List<CloudFile> result;
        if(finalResult != null){
            result = finalResult;
        }else{
            result = new ArrayList<>();
        }
        String id2 = (id == null)? "root" : id;
        Item folder = oneDriveClient.getDrive().getItems(id2).buildRequest().expand("children").get();

        if (folder != null) {
            String currentFolderId = folder.id;
            print("looking at folder : " + folder.name);
            if(folder.children.getCurrentPage().size() > 0) {
                for ( Item file : folder.children.getCurrentPage()) {
                    if(file.name.equals(filename)){
                        if(file.deleted != null) {
                            print("deleted? " + file.deleted.state);
                        }
                        result.add(entryToCloudFile(file));
                    }

                    if(file.folder != null) {
                        if (file.folder.childCount > 0) {
                            result =  mSearchFile(filename, path, file.id, result);
                        }

                    }


                }
            }

        }
        return result;

    }
    /**
     * search for files with filename "filename" under the root
     */
     @Override
    public List<CloudFile> searchFile(String filename) throws Exception {

        // Runs the server search from the root, then keeps only items whose name equals filename
        // exactly, because the search can return items with other names. Only the first page of
        // hits is examined. The comparison is case-sensitive, so searching "db.sqlite" drops a hit
        // named "DB.sqlite".
        print("starting search " + filename);

        // search starting from the root folder
         searchResults = oneDriveClient.getDrive().getRoot().getSearch(filename)
                .buildRequest().get().getCurrentPage();

        ArrayList<CloudFile> result = new ArrayList<>();
        if (searchResults != null) {
            // search results
            for(Item item : searchResults){
                print("item real filename " + item.name);
                print(item.cTag);
                print(item.eTag);
                print("item Filename " + item.name);
                print("searched Filename " + filename);

                if(item.name.equals(filename)){
                    print("file result: ..." + item.name);
                    result.add(entryToCloudFile(item));
                }

            }
            return result;



        }


        return result;
    }





    /**
     * Downloads the remote file through the DownloadManager and copies it into outputStream.
     * @param filename id or path of the remote file to download
     */
    @Override
    public long downloadFile(String filename,FileOutputStream outputStream) throws Exception {
        print("downloadFile: " + filename);
        // "/drive/root:/Docs/db.sqlite" becomes "Docs/db.sqlite". getFileInfo then tries it as an
        // id and, when that request fails, as a root-relative path.
        if(filename.contains("/drive/root")){
            filename = filename.replace("/drive/root:/","");
        }

        if (filename == null) {
            throw new NullPointerException();
        }
        CloudFile fileList = getFileInfo(filename);


        final DownloadManager downloadManager = (DownloadManager)activity.getSystemService(Context.DOWNLOAD_SERVICE);

        // The download goes through the system DownloadManager using the item's download link, or
        // its webUrl when entryToCloudFile found no direct link.
        final DownloadManager.Request request = new DownloadManager.Request(Uri.parse(fileList.downloadURL));
        request.setTitle("Aziz Lite Download Tool");
        request.setDescription("Downloading database...");
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(2);

        // The destination is a fixed file under the app's Temp folder, so every download reuses
        // the same temporary path.
        File f = new File(activity.getAppFilesDir(),activity.getString(R.string.folder_name)+ "/Temp/"+ Util.getString(activity,R.string.database_localname,R.string.folder_name));

        request.setDestinationUri(Uri.fromFile(f));

        // The id returned by enqueue is the only handle used to query this download's status
        // below.
        final long downloadId = downloadManager.enqueue(request);

        // poll until the download has finished
        boolean downloading = true;
        // Polls the DownloadManager in a busy loop until the status is STATUS_SUCCESSFUL (or throws
        // on STATUS_FAILED), blocking
        // the calling thread. Progress is posted through runOnUiThread, so this method is expected
        // to run off the UI thread.
        while (downloading) {

            DownloadManager.Query q = new DownloadManager.Query();
            q.setFilterById(downloadId);

            Cursor cursor = downloadManager.query(q);
            cursor.moveToFirst();
            int bytes_downloaded = cursor.getInt(cursor
                    .getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            int bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

            if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                downloading = false;
            }
            if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_FAILED) {
                cursor.close();
                throw new Exception("Download failed: " + filename);
            }

            // Percentage of bytes received: 512 of 2048 gives 25. Widening to long keeps
            // bytes_downloaded * 100 from overflowing int on files larger than about 21 MB.
            final int dl_progress = (int) ((long) bytes_downloaded * 100 / (long) bytes_total);

            if (showProgress) {
                activity.runOnUiThread(
                        () -> currentPB.setProgress(dl_progress)
                );
            }

            cursor.close();
        }





        // Runs only after the success status ends the loop; it copies the temporary file into the
        // caller's stream.
        onDownloadFinished(outputStream,f);


        // The returned value is always 0. The downloaded data reaches the caller only through
        // outputStream.
        return 0;
    }




    /**
     * Called by downloadFile with f as the DownloadManager destination file.
     */
    public void onDownloadFinished(FileOutputStream outputStream, File f) throws Exception {

        try {
            FileInputStream inputStream = new FileInputStream(f);
            Util.copyFile(inputStream, outputStream);
            // The temporary file is deleted only after a successful copy. On failure it is left in
            // place and the error is passed on.
            f.delete();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }


    }

    @Override
    public  String getIdFromName(String filename){

        List<CloudFile> result = new ArrayList<>();
        try {
            result = searchFile(filename);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(result != null && result.size() > 0) {
            print("filename " + result.get(0).filename);
        }else{
            print("searching " + filename + " return nothing");
            return null;
        }
        String id = null;
        for(CloudFile file : result){
            if(file.filename.equals(filename)){
                id = file.path;
                break;
            }
        }

        return id;

    }

    public  String getIdFromPath(String path){

        CloudFile result = null;
        try {
            // Resolves the path relative to the drive root. The result is null on any
            // failure.
            Item ided = oneDriveClient.getDrive().getRoot().getItemWithPath(path).buildRequest().get();
            result = entryToCloudFile(ided);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The id comes from CloudFile.path, which entryToCloudFile fills with the item id.
        return (result!=null)?result.path:null;

    }


        /**
         * Resolves a name to an id by drive-wide search. path is handed to searchFileInPath, which
         * does not filter on it. retrieveChangesFromFolder uses this to turn a folder name into an
         * id.
         */
        public  String getIdFromNameInPath(String filename,String path){

            List<CloudFile> result = new ArrayList<>();
            try {
                result = searchFileInPath(filename,path);
            } catch (Exception e) {
                e.printStackTrace();
            }

            print("filename " + result.get(0).filename);

            String id = null;
            for(CloudFile file : result){
                if(file.filename.equals(filename)){
                    id = file.path;
                    break;
                }
            }

            return id;
    }


    /**
     * Tries idOrPath as an item id first. If that request throws, it treats the value as a
     * root-relative path, resolves the id with getIdFromPath and fetches again; for example,
     * "Docs/db.sqlite" fails as an id and succeeds as a path. A second failure propagates.
     */
    public  CloudFile getFileInfo(String idOrPath) throws Exception {

            try {
                itemResult = oneDriveClient.getDrive().getItems(idOrPath).buildRequest().get();

            }catch (Exception e){
                e.printStackTrace();
                try {
                    itemResult = oneDriveClient.getDrive().getItems(getIdFromPath(idOrPath)).buildRequest().get();
                }catch (Exception e2){
                    e2.printStackTrace();
                    throw e2;
                }
            }

            CloudFile result = entryToCloudFile(itemResult);
            if(itemResult.deleted != null) {
                print(itemResult.deleted.state);
            }
            print(itemResult.name);
            print(itemResult.id);
            print(itemResult.parentReference.path);



            return result;
    }


    @Override
    public CloudFolder getFolderInfo(String filename)throws Exception {

        int ix;
        String firstFolder,lastFolder;


        if(filename.contains("root:/")) {
            ix = filename.indexOf("root:/");
            // Skips past "root:/" (6 characters). lastFolder is the folder entered, the last
            // segment. For example, "/drive/root:/Docs/Sub/Deep" gives filename "Docs/Sub/Deep",
            // firstFolder "Docs" and lastFolder "Deep". Input without "root:/", such as "/root",
            // keeps firstFolder and lastFolder equal to the whole string.
            filename = filename.substring(ix + 6);

            if(filename.contains("/")) {
                firstFolder = filename.split("/")[0];
            }else{firstFolder=filename;}
            if(filename.contains("/")) {
                 lastFolder = filename.split("/")[filename.split("/").length - 1];
            }else{lastFolder=filename;}

        }else{
            firstFolder=filename;
            lastFolder=filename;
        }

        CloudFolder result = null;
        print("folder request " + filename);
        print(firstFolder + " " + lastFolder);
        // Only the exact string "/root", as passed by getRootFolder, takes this branch. It lists
        // the first page of the drive root's children.
        if(firstFolder.equals("/root") || lastFolder.equals("/root")){
            print("Searching for Root");
            result = new CloudFolder();
            itemResult = oneDriveClient.getDrive().getRoot()
                    .buildRequest().expand("children").get();
            if(itemResult != null){
                result.self = entryToCloudFile(itemResult);
                for(Item item : itemResult.children.getCurrentPage()){
                    result.fileList.add(entryToCloudFile(item));
                }
            }else{
                throw new NullPointerException();
            }

        }else{


            // Runs a server search for lastFolder inside the item at filename. Only the first page
            // of hits is examined.
            searchResults = oneDriveClient.getDrive().getRoot().getItemWithPath(filename)
                    .getSearch(lastFolder).buildRequest().get().getCurrentPage();

            result = new CloudFolder();

            if (searchResults != null && searchResults.size() > 0) {


                // we get the exact folder we searched for.
                for(Item item : searchResults){
                    print("looking for " + filename +"found: " + item.name);
                    print("with parent " + item.parentReference.path);
                    // Each hit is fetched again with its children expanded, which costs one
                    // request per hit until a folder matches.
                    itemResult = oneDriveClient.getDrive().getItems(item.id)
                            .buildRequest().expand("children").get();

                    // A hit is used only if it is named lastFolder and is a folder, empty or not.
                    // A matching name that fails the folder test still sets self, and the loop
                    // continues to the next hit.
                    if((!itemResult.name.equals(lastFolder) && !lastFolder.equals("/root")) || itemResult.folder == null){

                        if(itemResult.name.equals(lastFolder) || lastFolder.equals("/root") ){
                            result.self = entryToCloudFile(itemResult);
                            print("Item is not a folder");
                        }else{
                            print("PROBLEM!!!!");
                        }

                        continue;

                    }
                    // The first matching folder wins. Its first page of children is returned at
                    // once, and later hits are not examined.
                    result.self = entryToCloudFile(itemResult);

                    for(Item child: itemResult.children.getCurrentPage()){
                        print(child.id);
                        print(child.name);
                        print("item.folder?"+(child.folder==null));
                        print("item.file?"+(child.file==null));
                        result.fileList.add(entryToCloudFile(child));
                    }

                    print("Found: " + result.fileList.size() + " children");

                    return result;


                }




            }

            // no folder of that name was found
            throw new NullPointerException();

            }

        return result;
    }

    @Override
    public CloudFolder getFolderInfo2(String fullPath) throws Exception {
        // Delegates with the same argument, so it accepts the same path forms as getFolderInfo.
        return getFolderInfo(fullPath);
    }

    @Override
    public String transformForBrowser(CloudFile file){
        // The browser shows the plain item name.
        return file.filename;
    }

    @Override
    public ArrayList<CloudFile> getParent(CloudFile childFile) throws Exception {
        ArrayList<CloudFile> result = new ArrayList<>();
        print("getParentOneDrive: " + childFile.parentPath +"," + childFile.filename +"," + childFile.path) ;
        // A parentPath of "/" means the item had no parent reference, so the child itself is
        // returned. Otherwise the text after "root:/" is resolved as a root-relative path
        // ("/drive/root:/Docs/" gives "Docs/"), and the drive root is used when that lookup yields
        // null.
        if(!childFile.parentPath.equals("/")) {
            String itemID = getIdFromPath(childFile.parentPath.substring(childFile.parentPath.indexOf("root:/") + 6));
            print("getParentOneDrive: "+ itemID);
            if(itemID != null) {
                itemResult = oneDriveClient.getDrive().getItems(itemID).buildRequest().get();
            }else {
                itemResult = oneDriveClient.getDrive().getRoot().buildRequest().get();
            }
            CloudFile cf = entryToCloudFile(itemResult);
            // The flag is set here because a parent returned by this lookup is always treated as a
            // folder.
            cf.isDirectory = true;
            result.add(cf);
        }else{
            result.add(childFile);
        }
        return result;
    }

    @Override
    public ArrayList<CloudFile> getChildren(CloudFile parentFile) throws Exception {
        print("getChildrenOneDrive: " + parentFile.path +"," + parentFile.filename +"," + parentFile.parentPath);
        // Rebuilds the folder's drive path from parentPath and filename, so "/drive/root:/Docs/"
        // and "Sub" give "/drive/root:/Docs/Sub". It then lists that path through getFolderInfo
        // and returns a copy of the child list.
        CloudFolder fc = getFolderInfo(parentFile.parentPath+parentFile.filename);
        return new ArrayList<>(fc.fileList);



    }

    @Override
    public boolean isDirectory(CloudFile childFile) throws Exception {
        print("isDirectoryOneDrive: " + childFile.path);
        itemResult = oneDriveClient.getDrive().getItems(childFile.path).buildRequest().get();
        // childFile.path holds the item id. The result is true only for items with a folder facet
        // and no file facet.
        return  (itemResult.file == null && itemResult.folder != null);
    }

    @Override
    public void authenticationCallBack() {

    }


    @Override
    public void authenticationSuccessFul() {
        // Reached from signIn's login callback. It copies the client just stored in mClient into
        // oneDriveClient before notifying the activity, so drive calls made from
        // onSuccessfulCloudSignIn find it set.
        signInStatus = SignInStatus.SIGNED_IN;
        oneDriveClient = getOneDriveClient();
        activity.onSuccessfulCloudSignIn();

    }

    @Override
    public void authenticationFailure() {
        signInStatus = SignInStatus.SIGNED_OUT;
    }

    @Override
    public CloudFolder getRootFolder() {
        CloudFolder result = null;
        try {
            // Errors are printed and null is returned, so callers have to handle a null folder.
            result = getFolderInfo("/root");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only checks that a client exists and throws UnsupportedOperationException when none
        // does; requestCode, resultCode and data are not read.
        getOneDriveClient();

    }

    @Override
    public String getAuthToken(){
        // Returns a fixed marker string instead of a token; requests authenticate through the SDK
        // client.
        return "no_token_retrieved";
    }
    @Override
    public String getRootPath(CloudFile file){
        // Falls back to "/" when the file has no parentPath.
        return (file.parentPath == null)? "/":file.parentPath;

    }
}
