/*
 * Serves the library from files already on the device. downloadFile copies a local path into the
 * caller's stream and returns the source size, which downloaders compare against the written file.
 * revisions wraps the current file as a single CloudFile built by entryToCloudFile. The database
 * paths come from the given root or from the "Library_fullpath" setting.
 */
package net.minolin.aziz.cloud.local;

import android.content.Intent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import net.minolin.aziz.MainActivity;
import net.minolin.aziz.cloud.CloudChanges;
import net.minolin.aziz.cloud.CloudFile;
import net.minolin.aziz.cloud.CloudFolder;
import net.minolin.aziz.cloud.CloudManager;
import net.minolin.util.Util;

/**
 * Local-filesystem backend. Most queries return null or do nothing. Only file copying, revisions
 * and the database paths do real work.
 */
public class LocalManager extends CloudManager {


    public LocalManager(MainActivity activity) {
        super(activity);
        // Sets the type that identifies this backend.
        type = Type.LOCAL;
    }

    @Override
    public CloudChanges retrieveAllChanges(String previousCursor) throws Exception {
        return null;
    }

    @Override
    public CloudChanges retrieveChangesFromFolder(String path, String previousCursor) throws Exception {
        return null;
    }

    @Override
    public List<CloudFile> searchFileInPath(String filename, String path) throws Exception {
        return null;
    }

    @Override
    public void signIn() {

    }

    @Override
    public void signOut() {

    }
    /**
     * Copies File metadata into a CloudFile, with modifiedString holding the same millisecond
     * timestamp as text. The entry needs a parent directory, because getParentFile returns null
     * for a root path.
     */
    public CloudFile entryToCloudFile(File entry){
        CloudFile cf = new CloudFile();
        cf.modifiedString = String.valueOf(entry.lastModified());
        cf.modified = entry.lastModified();
        cf.parentPath = entry.getParentFile().getAbsolutePath();
        cf.path = entry.getAbsolutePath();
        cf.filename = entry.getName();
        cf.fileSize = entry.length();
        return cf;
    }

    @Override
    public List<CloudFile> searchFile(String path) throws Exception {
        return null;
    }

    @Override
    public long downloadFile(String path, FileOutputStream outputStream) throws Exception {
        // Here path is a local file path; a missing file throws FileNotFoundException to the
        // caller.
        FileInputStream inputStream = new FileInputStream(path);
        Util.copyFile(inputStream, outputStream);
        // Returns the source length, so a downloader's check of written length against this value
        // passes only after a full copy.
        return new File(path).length();
    }

    @Override
    public CloudFolder getFolderInfo(String path) throws Exception {
        return null;
    }

    @Override
    public CloudFolder getFolderInfo2(String path) throws Exception {
        return null;
    }

    @Override
    public CloudFolder getRootFolder() {
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public String getAuthToken() {
        return null;
    }

    @Override
    public String getRootPath(CloudFile file) {
        return null;
    }

    @Override
    public String getDBFilePath(String rootPath, String minolinFolderName, String DBName) {
        // DBName is not used: rootPath "/sdcard" with folder "Lib" gives "/sdcard/Lib".
        return rootPath + "/" + minolinFolderName;
    }

    @Override
    public String getDBPathForRevisions(String minolinFolderName, String dBFolderName, String DBName) {
        // Reads the full database path stored under "Library_fullpath", the key that
        // LocalPdfDownloader writes during setup.
        return activity.settings.getString("Library_fullpath", "");
    }

    @Override
    public String transformForBrowser(CloudFile entry) {
        return null;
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
    public boolean isDirectory(CloudFile entry) throws Exception {
        // Returns false for every entry in this backend.
        return false;
    }

    @Override
    public List<CloudFile> revisions(String file, int maxRevision) throws Exception {
        print("LocalManager:revision(): "+file);
        File localFile = new File(file);
        List<CloudFile> revisions = new ArrayList<>();
        CloudFile cloudFile = entryToCloudFile(localFile);
        revisions.add(cloudFile);
        return revisions;
    }

    @Override
    public void authenticationCallBack() {

    }

    @Override
    public void authenticationSuccessFul() {

    }

    @Override
    public void authenticationFailure() {

    }

    @Override
    public String getLastCursor(String dropboxPath) {
        return null;
    }

    @Override
    public String getSlashedFolder(String file) {
        return null;
    }


}
