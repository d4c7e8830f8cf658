/*
 * Adapts Google Drive to the app's CloudManager contract by turning Drive files, change pages and
 * revisions into CloudFile, CloudFolder and CloudChanges objects. Each CloudFile carries the Drive
 * ID in filename, the title in path and the comma-joined non-root parent IDs in parentPath, so
 * callers key files by ID rather than by path. Sign-in builds an OAuth2 account credential from
 * the account name stored under "CLOUD_AUTH_TOKEN", launches the account picker when none is set,
 * and finishes in onActivityResult, which rebuilds the Drive client. Listing methods keep
 * requesting pages until the page token comes back empty, while retrieveAllChanges fetches a
 * single page and records largestChangeId for getLastCursor. After signOut both credential and
 * service are null, and signIn and every Drive call dereference them.
 */
package net.minolin.aziz.cloud.googledrive;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.Change;
import com.google.api.services.drive.model.ChangeList;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentList;
import com.google.api.services.drive.model.ParentReference;
import com.google.api.services.drive.model.Revision;
import com.google.api.services.drive.model.RevisionList;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minolin.aziz.MainActivity;
import net.minolin.aziz.R;
import net.minolin.aziz.cloud.CloudChanges;
import net.minolin.aziz.cloud.CloudFile;
import net.minolin.aziz.cloud.CloudFileChange;
import net.minolin.aziz.cloud.CloudFolder;
import net.minolin.aziz.cloud.CloudManager;
import net.minolin.util.Util;

public class GoogleDriveManager extends CloudManager {

    /**
     * Request codes for startActivityForResult, matched in onActivityResult; only the account
     * picker code is started here, and the other two are handled as plain success or failure
     * results.
     */
    public static final int REQUEST_ACCOUNT_PICKER = 1;
    public static final int REQUEST_AUTHORIZATION = 2;
    public static final int CAPTURE_IMAGE = 3;
    /**
     * Rebuilt by onActivityResult once an account is picked, so it always wraps the current
     * credential; signOut sets it to null.
     */
    public Drive service;
    private GoogleAccountCredential credential;
    /**
     * Written by both retrieve methods and read by getLastCursor, which returns it plus one;
     * retrieveChangesFromFolder resets it to 0.
     */
    private long largestChangeId = 0;
    /**
     * Filled lazily by isRoot; if the fetch fails it stays null and is fetched again on the next
     * call.
     */
    private String rootTitle;
    private String rootID;

    public GoogleDriveManager(final MainActivity activity) {
        super(activity);
        type = Type.GOOGLEDRIVE;

        // The stored value is an account name; an empty string means no account yet, so the
        // credential gets no selected account and signIn opens the picker.
        String accountName = activity.settings.getString("CLOUD_AUTH_TOKEN", "");

        // Google Accounts
        if (!accountName.equals("")) {
            credential = GoogleAccountCredential.usingOAuth2(activity, Arrays.asList(DriveScopes.DRIVE)).setSelectedAccountName(accountName);
        } else {
            credential = GoogleAccountCredential.usingOAuth2(activity, Arrays.asList(DriveScopes.DRIVE));
        }

        // Built even without an account; onActivityResult replaces it after the user picks one.
        service = getDriveService(credential);
    }

    // Escapes a value for use inside a single-quoted Drive query literal
    private static String escapeQueryValue(String value) {
        // Backslashes are doubled before quotes are escaped, otherwise the backslash added before
        // each quote would be doubled too; O'Ne\il becomes O\'Ne\\il. Null passes through, and
        // concatenation then writes the text "null" into the query.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
    }

    @Override
    public CloudChanges retrieveAllChanges(String cursor) throws Exception {
        List<Change> driveChangeList = new ArrayList<Change>();

        // The cursor serves both as the page token and, when it parses to a number above zero, as
        // the start change ID; a non-empty, non-numeric cursor makes parseLong throw
        // NumberFormatException.
        Drive.Changes.List request = service.changes().list().setPageToken(cursor);
        request.setIncludeDeleted(false);
        if (cursor != null && !cursor.equals("") && Long.parseLong(cursor) > 0) {
            request.setStartChangeId(Long.parseLong(cursor));
        }
        long largestChangedId = 0;

        // Only one page is fetched per call. An IOException is passed on to the caller, so the
        // stored largestChangeId stays as it was.
        try {
            ChangeList changes = request.execute();
            largestChangedId = changes.getLargestChangeId();
            driveChangeList.addAll(changes.getItems());
            request.setPageToken(changes.getNextPageToken());
        } catch (IOException e) {
            System.out.println("An error occurred: " + e);
            request.setPageToken(null);
            throw e;
        }

        CloudChanges result = new CloudChanges();
        // hasMore is true only when Drive returned a non-empty next page token, which also becomes
        // the returned cursor.
        result.hasMore = request.getPageToken() != null && request.getPageToken().length() > 0;
        result.cursor = request.getPageToken();
        result.entries = new ArrayList<>();
        result.largestChangeId = largestChangedId;
        this.largestChangeId = largestChangedId;

        for (int i = 0; i < driveChangeList.size(); i++) {
            Change entry = driveChangeList.get(i);

            CloudFileChange cc = new CloudFileChange();
            // Deleted entries are excluded by setIncludeDeleted(false); a change without a file
            // gets a null lcPath and no metadata.
            cc.lcPath = entry.getFile() != null ? parentsToPath(entry.getFile().getParents()) : null;

            if (entry.getFile() != null) {
                cc.metadata = entryToCloudFile(entry.getFile());
            }

            result.entries.add(cc);
        }
        return result;
    }

    @Override
    public CloudChanges retrieveChangesFromFolder(String folder, String cursor) throws Exception {
        // Only the last path segment is used as the parent ID, so "root/abc123" queries children
        // of "abc123", while each entry keeps the full folder string as lcPath.
        String realName = folder.substring(folder.lastIndexOf("/") + 1);

        ArrayList<File> driveList = new ArrayList<>();

        print("looking for files in " + realName);

        Drive.Files.List request = service.files().list().setQ("'" + escapeQueryValue(realName) + "' in parents and trashed = false");
        long largestChangedId = 0;

        // Every page is read before returning, so hasMore is always false and the cursor is null
        // or empty; largestChangeId is set to 0, which makes getLastCursor return "1".
        do {
            FileList files = request.execute();

            driveList.addAll(files.getItems());
            request.setPageToken(files.getNextPageToken());
        } while (request.getPageToken() != null && request.getPageToken().length() > 0);

        CloudChanges result = new CloudChanges();
        result.hasMore = request.getPageToken() != null && request.getPageToken().length() > 0;
        result.cursor = request.getPageToken();
        result.entries = new ArrayList<>();
        result.largestChangeId = largestChangedId;
        this.largestChangeId = largestChangedId;

        for (File file : driveList) {
            CloudFileChange cc = new CloudFileChange();
            cc.lcPath = folder;

            cc.metadata = entryToCloudFile(file);

            print(file.getTitle());
            print(file.getId());

            result.entries.add(cc);
        }


        print("----------------------------");
        print("Finished here");
        print("----------------------------");

        return result;
    }

    @Override
    public List<CloudFile> searchFileInPath(String filename, String path) throws Exception{
        // The path is ignored, so the lookup matches titles anywhere in the drive.
        return searchFile(filename);
    }

    /**
     * The modified date must be present; getValue gives milliseconds since the epoch. A missing
     * file size becomes 0.
     */
    public CloudFile entryToCloudFile(File entry) {
        CloudFile cf = new CloudFile();
        cf.modifiedString = Long.toString(entry.getModifiedDate().getValue());
        cf.modified = entry.getModifiedDate().getValue();
        cf.path = entry.getTitle();
        cf.filename = entry.getId();
        cf.parentPath = parentsToPath(entry.getParents());
        cf.fileSize = entry.getFileSize()!=null?entry.getFileSize():0;
        return cf;
    }

    /**
     * Root parents are skipped and the trailing comma is removed, so parents [root, A, B] give
     * "A,B" and a file whose only parent is root gives "". The list must not be null.
     */
    public String parentsToPath(List<ParentReference> parents) {
        String result = "";

        for (ParentReference parent : parents) {
            if (!parent.getIsRoot()) {
                result += parent.getId()+",";
            }
        }

        if (result.length() > 0)
            result = result.substring(0,result.lastIndexOf(","));

        return result;
    }

    @Override
    public String getLastCursor(String cursor) {
        // Ignores its argument: after a page whose largest change ID was 42 it returns "43", the
        // next start ID for retrieveAllChanges.
        return Long.toString(largestChangeId+1);
    }

    @Override
    public String getSlashedFolder(String folder) {
        return folder;
    }

    @Override
    public String getDBFilePath(String path, String filename, String filePath) {
        // Local records are keyed by the Drive ID, which callers pass as filename.
        return filename;
    }

    @Override
    public void signIn() {
        // Three outcomes: with no account and a connection, the picker opens and the result
        // arrives in onActivityResult; offline, an alert is shown and the status stays SIGNING_IN;
        // with an account already selected, sign-in is immediate and the success callback runs on
        // the UI thread only when firstTimer is set.
        linkingStarted = true;
        signInStatus = SignInStatus.SIGNING_IN;

        activity.setUpWait(R.layout.popup_waitgif_white);
        if (credential.getSelectedAccountName()==null && Util.isConnectedToInternet(activity)) {
            activity.startActivityForResult(credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
        } else if (!Util.isConnectedToInternet(activity)) {
            activity.alertOnUIThread(activity.getString(R.string.alert_verifyconnection));
        } else {
            print("Ah bon? " + credential.getSelectedAccountName());
            signInStatus = SignInStatus.SIGNED_IN;
            if (activity.firstTimer) {
                activity.runOnUiThread(() -> {
                    authenticationSuccessFul();
                });
            }
        }
    }

    @Override
    public void signOut() {
        print("signing out");
        // getAuthToken returns the account name. Clearing the stored key makes the next
        // construction start with no account.
        credential.getGoogleAccountManager().invalidateAuthToken(getAuthToken());
        credential.setSelectedAccountName(null);
        activity.settings.edit().remove("CLOUD_AUTH_TOKEN").apply();
        credential = null;
        service = null;
        signInStatus = SignInStatus.SIGNED_OUT;
    }

    @Override
    public List<CloudFile> searchFile(String filename) throws Exception {
        ArrayList<File> driveList = new ArrayList<>();
        ArrayList<CloudFile> result = new ArrayList<>();

        print("looking for file " + filename);

        // When no title matches, the name is retried as a Drive ID through files().get, so callers
        // may pass either a title or an ID. Every file with a matching title is returned, in
        // Drive's order.
        Drive.Files.List request = service.files().list().setQ("title='"+escapeQueryValue(filename)+"' and trashed = false");

        do {
            FileList files = request.execute();
            driveList.addAll(files.getItems());
            request.setPageToken(files.getNextPageToken());
        } while(request.getPageToken()!=null && request.getPageToken().length()>0);

        if (driveList.size()==0) {
            File resultFile = service.files().get(filename).execute();

            if (resultFile == null) {
                throw new FileNotFoundException();
            }
            result.add(entryToCloudFile(resultFile));
        } else {
            for (File file: driveList) {
                print(file.getTitle());
                print(file.getId());
                result.add(entryToCloudFile(file));
            }
        }

        // An empty result is reported as FileNotFoundException rather than as an empty list.
        if (result.size()<=0)
            throw new FileNotFoundException();
        else
            return result;
    }

    public List<CloudFile> searchFileWithParent(String filename, String parentID) throws Exception {
        ArrayList<File> driveList = new ArrayList<>();

        print("looking for file " + filename);

        // Like searchFile but restricted to one parent ID, and without the fallback of treating
        // the name as an ID.
        Drive.Files.List request = service.files().list().setQ("title='"+escapeQueryValue(filename)+"' and '"+escapeQueryValue(parentID)+"' in parents and trashed = false");

        do {
            FileList files = request.execute();

            driveList.addAll(files.getItems());
            request.setPageToken(files.getNextPageToken());
        } while(request.getPageToken()!=null && request.getPageToken().length()>0);

        ArrayList<CloudFile> result = new ArrayList<>();

        for (File file: driveList) {
            print(file.getTitle());
            print(file.getId());
            result.add(entryToCloudFile(file));
        }

        if (result.size()<=0)
            throw new FileNotFoundException();
        else
            return result;
    }

    @Override
    public long downloadFile(String filename, FileOutputStream outputStream) throws Exception {
        // Only the first match is downloaded. When its title is empty, nothing is read and 0 is
        // returned.
        List<CloudFile> files = searchFile(filename);
        InputStream inputStream = null;
        CloudFile cf = files.get(0);
        long result = 0;

        print("Looking for file: " + cf.filename + " with path: " + cf.path);
        if ((cf.path != null) && (cf.path.length() > 0)) {
            try {
                inputStream = service.files().get(cf.filename).executeMediaAsInputStream();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Copies the stream into the output, using the sizes and progress fields inherited
            // from CloudManager; the return value is writeFile's result.
            result = Util.writeFile(inputStream, outputStream, cf.fileSize, currentTask, currentPB, showProgress, activity);
        }

        return result;
    }

    @Override
    public CloudFolder getFolderInfo2(String filename) throws Exception {
        // Takes the first non-trashed file with this title anywhere in the drive as the folder;
        // when there is none, get(0) throws IndexOutOfBoundsException.
        Drive.Files.List folderRequest = service.files().list().setMaxResults(1).setQ("title='"+escapeQueryValue(filename)+"' and trashed=false");
        FileList folderResult = folderRequest.execute();

        print("size: " + folderResult.size());
        Drive.Files.List folderContents = service.files().list().setQ("'"+folderResult.getItems().get(0).getId()+"' in parents and trashed=false");
        ArrayList<File> contents = new ArrayList<>();

        do {
            FileList files = folderContents.execute();
            print("size: " + files.size());
            contents.addAll(files.getItems());
            folderContents.setPageToken(files.getNextPageToken());
        } while(folderContents.getPageToken()!=null && folderContents.getPageToken().length()>0);

        CloudFolder result = new CloudFolder();
        result.self = entryToCloudFile(folderResult.getItems().get(0));

        print("Adding files " + contents.size());
        for (File file : contents) {
            result.fileList.add(entryToCloudFile(file));
        }
        return result;
    }

    @Override
    public String transformForBrowser(CloudFile file) {
        // The browser is shown the title, not the ID.
        return file.path;
    }

    @Override
    public ArrayList<CloudFile> getChildren(CloudFile folderFile) throws Exception {
        // Children are looked up by the Drive ID held in filename, across all pages.
        Drive.Files.List folderContents = service.files().list().setQ("'"+escapeQueryValue(folderFile.filename)+"' in parents and trashed=false");
        ArrayList<File> contents = new ArrayList<>();

        do {
            FileList files = folderContents.execute();
            contents.addAll(files.getItems());
            folderContents.setPageToken(files.getNextPageToken());
        } while(folderContents.getPageToken()!=null && folderContents.getPageToken().length()>0);

        ArrayList<CloudFile> results = new ArrayList<>();
        print("children size: " + contents.size());
        for (File file : contents) {
            results.add(entryToCloudFile(file));
        }

        return results;
    }

    @Override
    public boolean isDirectory(CloudFile file) throws Exception {
        // A file counts as a directory only if it has at least one non-trashed child, so an empty
        // folder reports false. One page is enough for that test.
        Drive.Files.List folderContents = service.files().list().setQ("'"+escapeQueryValue(file.filename)+"' in parents and trashed=false");

        FileList files = folderContents.execute();

        return files != null && files.getItems().size() > 0;
    }

    /**
     * Compares titles, so any folder whose title equals the root's title is treated as root.
     */
    boolean isRoot(CloudFile folder) {
        if (rootTitle == null) {
            try {
                rootTitle = service.files().get("root").execute().getTitle();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // If the root title could not be fetched, rootTitle is null and the result is false; a
        // null folder.path throws here.
        return folder.path.equals(rootTitle);
    }

    @Override
    public ArrayList<CloudFile> getParent(CloudFile folderFile) throws Exception {
        print("GoogleDriveGetParent: " + folderFile.filename + "," + folderFile.path +"," + folderFile.parentPath);

        ArrayList<CloudFile> results = new ArrayList<>();

        // Each parent costs one extra files().get to fetch its title. Parents come back marked as
        // directories with size 0 and no modified date, while root returns itself as its only
        // parent.
        if (!isRoot(folderFile)) {
            ParentList folderContents = service.parents().list(folderFile.filename).execute();

            for (ParentReference parent : folderContents.getItems()) {
                CloudFile cf = new CloudFile();

                File file = service.files().get(parent.getId()).execute();

                cf.path = file.getTitle();
                cf.filename = parent.getId();
                cf.fileSize = 0;
                cf.isDirectory = true;
                results.add(cf);
            }
        } else {
            results.add(folderFile);
        }

        return results;
    }

    @Override
    public CloudFolder getFolderInfo(String filename) throws Exception {
        // Parses paths such as "root/Docs/x.txt". folderPath is "root/Docs", parentId is "root"
        // (the parent ID) and realName is "Docs". The path needs at least two slashes, or
        // substring gets an index of -1.
        String folderPath = filename.substring(0,filename.lastIndexOf("/"));
        String parentPath = folderPath.substring(0,folderPath.lastIndexOf("/"));
        String parentId = parentPath.substring(parentPath.lastIndexOf("/")+1);
        String realName = folderPath.substring(folderPath.lastIndexOf("/")+1,folderPath.length());

        print("getFolderInfo: " + parentId + "," + realName);

        // Finds the folder by title within the parent ID taken from the path, using only the first
        // match; with no match, get(0) below throws IndexOutOfBoundsException.
        Drive.Files.List folderRequest = service.files().list().setMaxResults(1).setQ("'"+escapeQueryValue(parentId)+"' in parents and title='"+escapeQueryValue(realName)+"' and trashed=false");
        FileList folderResult = folderRequest.execute();

        // The folder's ID from the first request drives a second, fully paged listing of its
        // children.
        Drive.Files.List folderContents = service.files().list().setQ("'"+folderResult.getItems().get(0).getId()+"' in parents and trashed=false");
        ArrayList<File> contents = new ArrayList<>();

        do {
            FileList files = folderContents.execute();
            contents.addAll(files.getItems());
            folderContents.setPageToken(files.getNextPageToken());
        } while(folderContents.getPageToken()!=null && folderContents.getPageToken().length()>0);

        CloudFolder result = new CloudFolder();
        result.self = entryToCloudFile(folderResult.getItems().get(0));

        for (File file : contents) {
            result.fileList.add(entryToCloudFile(file));
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The picker result needs RESULT_OK, non-null extras and an account name. The service is
        // rebuilt before the success callback so that later calls use the new account.
        switch (requestCode) {
            case REQUEST_ACCOUNT_PICKER:
                if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
                    String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);

                    if (accountName != null) {
                        credential.setSelectedAccountName(accountName);
                        service = getDriveService(credential);
                        authenticationSuccessFul();
                    } else {
                        authenticationFailure();
                    }
                } else {
                    authenticationFailure();
                }
                break;
            case REQUEST_AUTHORIZATION:
                if (resultCode == Activity.RESULT_OK) {
                    authenticationSuccessFul();
                } else {
                    authenticationFailure();
                }
                break;
            case CAPTURE_IMAGE:
                if (resultCode == Activity.RESULT_OK) {
                    authenticationSuccessFul();
                } else {
                    authenticationFailure();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Each call creates a new client with Gson parsing and the app name from resources.
     */
    private Drive getDriveService(GoogleAccountCredential credential) {
        return new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential).setApplicationName(activity.getString(R.string.app_name)).build();
    }

    @Override
    public void authenticationCallBack() {

    }

    @Override
    public void authenticationSuccessFul() {
        // Marks the manager as signed in, then notifies the activity.
        signInStatus = SignInStatus.SIGNED_IN;
        activity.onSuccessfulCloudSignIn();
    }

    @Override
    public void authenticationFailure() {
        // Only the status changes; no message is shown here.
        signInStatus = SignInStatus.SIGNED_OUT;
    }

    @Override
    public CloudFolder getRootFolder() {
        Drive.Files.List folderContents;
        CloudFolder result = new CloudFolder();
        try {
            // "root" is Drive's alias for the top folder. Any exception is printed and swallowed,
            // so on failure the folder comes back with an empty list and no self entry.
            folderContents = service.files().list().setQ("'"+"root"+"' in parents and trashed=false");

            ArrayList<File> contents = new ArrayList<>();

            do {
                FileList files = folderContents.execute();
                print("size: " + files.size());
                contents.addAll(files.getItems());
                folderContents.setPageToken(files.getNextPageToken());
            } while(folderContents.getPageToken()!=null && folderContents.getPageToken().length()>0);

            result.self = entryToCloudFile(service.files().get("root").execute());
            print("Adding files " + contents.size());
            for (File file : contents) {
                result.fileList.add(entryToCloudFile(file));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public String getAuthToken() {
        // The account name acts as this manager's auth token, matching the value stored under
        // "CLOUD_AUTH_TOKEN".
        return credential.getSelectedAccountName();
    }

    @Override
    public String getRootPath(CloudFile file) {
        // A null parentPath maps to "/"; a file directly under root has an empty parentPath, which
        // is returned as is.
        return file.parentPath == null ? "/" : file.parentPath;
    }

    @Override
    public String getDBPathForRevisions(String filename, String path, String parentPath) {
        print("GDriveDBPathRevision: /" + parentPath + "/" + path);
        // "/P1/notes.txt" becomes ["P1","notes.txt"] and the ID of "notes.txt" is looked up; since
        // searchFileInPath ignores the path, the first title match anywhere wins. A name without a
        // slash is returned unchanged as an ID, and "/x" alone throws
        // ArrayIndexOutOfBoundsException.
        return filename.contains("/") ? getIdFromNameWithParent(filename.substring(1).split("/")[1],filename.substring(1).split("/")[0]) : filename;
    }

    public String getIdFromNameWithParent(String filename, String parentID) {
        String result = null;

        try {
            List<CloudFile> list = searchFileInPath(filename,parentID);
            Log.v(" getIdFromNamePar", list.get(0).filename+","+list.get(0).path);
            result = list.get(0).filename;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Null when the lookup throws, since the exception is only printed.
        return result;
    }

    @Override
    public List<CloudFile> revisions(String s, int i) throws Exception {
        ArrayList<Revision> driveRevisionList = new ArrayList<>();
        String realId = s;

        print("Sarting revisions search for " + realId);

        Drive.Revisions.List request = service.revisions().list(realId);

        // Only the first page of revisions is read.
        RevisionList revisions = request.execute();

        driveRevisionList.addAll(revisions.getItems());

        ArrayList<CloudFile> result = new ArrayList<>();

        // Revisions are returned in reverse of Drive's order. Each uses its revision ID as both
        // path and filename, and its self link as parentPath.
        for (int j = driveRevisionList.size()-1; j >= 0; j--) {
            Revision revision = driveRevisionList.get(j);

            CloudFile cc = new CloudFile();

            cc.modifiedString = Long.toString(revision.getModifiedDate().getValue());
            cc.modified = revision.getModifiedDate().getValue();
            cc.path = revision.getId();
            cc.filename = revision.getId();
            cc.parentPath = revision.getSelfLink();
            // Native document types report no size.
            cc.fileSize = revision.getFileSize() != null ? revision.getFileSize() : 0;
            print("test modified string: " + cc.modifiedString + " " + cc.parentPath);
            result.add(cc);
        }

        return result;
    }

}
