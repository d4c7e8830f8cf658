package net.minolin.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.util.TypedValue;
import android.widget.ProgressBar;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.minolin.aziz.MainActivity;
import net.minolin.aziz.R;
import net.minolin.aziz.cloud.CloudPdfDownloader;
import net.minolin.aziz.ui.fragments.ExtendedFragment;
import net.minolin.aziz.ui.fragments.data.PaperData;

import org.json.JSONObject;

/**
 *         This class contains all independent functions that don't necessarily need to exist within an object (wrapping them into an object
 *         is less modular, therefore less practical to reuse), but don't fit anywhere else in the app.
 */
public class Util
{
    /**
     * Checks if the device is connected to any type of Internet connection (wifi, tethering, LTE, ...)
     *
     * @param activity - The current activity
     * @return true or false - whether the device is connected or not.
     */


    public static boolean isConnectedToInternet(Activity activity) {
        // check if the device is connected to the Internet
        ConnectivityManager conMgr = (ConnectivityManager) activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMgr != null) {
            // Any network in the CONNECTED state counts. Whether a remote host is actually
            // reachable is not checked.
            NetworkInfo[] netInfo = conMgr.getAllNetworkInfo();
            if (netInfo != null)
                for (int i = 0; i < netInfo.length; i++)
                    if (netInfo[i].getState() == NetworkInfo.State.CONNECTED)
                        return true;
        }
        return false;
    }


    /**
     * Get the index of a column for a given cursor that was created by inner joining more than one table
     *
     * @param   c  The cursor
     * @param   column_name  The name of the column
     *
     * @return index of the column or -1 if not found
     */
    public static int getColumnIndex(Cursor c, String column_name)
    {
        int i = 0;
        for (i = 0; i < c.getColumnNames().length; i++) {
            String column_full_name = c.getColumnName(i);
            // Drops everything up to the first dot, so "papers.title" becomes "title". With no
            // dot, indexOf gives -1 and the whole name is kept. When joined tables share a column
            // name, the lowest index wins.
            String actual_col_name = column_full_name.substring(
                    column_full_name.indexOf(".") + 1);
            if (actual_col_name.equals(column_name))
                return i;
        }
        return -1;
    }


    /**
     * Joins an iterable of strings to a string delimited by the given string
     *
     * @param    strings     The iterable collection of strings u want to join
     * @param    delimiter     The delimiter
     *
     * @return the joined string
     */
    public static String join(Collection<String> strings, String delimiter)
    {
        String string = "";
        for (String s : strings)
            string += s + delimiter;
        // Each element gets a trailing delimiter, and the last one is cut off: ["a","b"] with ","
        // becomes "a,b," and then "a,b". Needs at least one element, otherwise the end index is
        // negative and substring throws.
        return string.substring(0, string.length() - delimiter.length());
    }


    /**
     * Use to get the action bar dimensions programmatically in order to adjust content in accordance with the action bar size
     */
    public static int getActionBarDimensions(Context context) {
        //calculate ActionBar height
        int mActionBarSize = 0;
        TypedValue tv = new TypedValue();
        // Stays 0 when the theme defines no action bar size. The value is converted from its unit,
        // such as dp, to pixels for this display.
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
        {
            mActionBarSize = TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
        }
        return mActionBarSize;
    }

    /**
     * Gets a list of recursive items in the parent_dir
     *
     * @param parentDir    The directory to begin search from
     */
    static public List<File> getListFiles(File parentDir) {
        ArrayList<File> inFiles = new ArrayList<File>();
        File[] files = parentDir.listFiles();
        // listFiles returns null for a path that is not a readable directory, so parentDir must be
        // one. Only plain files are returned, with subfolders expanded depth first.
        for (File file : files) {
            if (file.isDirectory())
                inFiles.addAll(getListFiles(file));
            else
                inFiles.add(file);
        }
        return inFiles;
    }


    /**
     * Creates a folder
     *
     * @param filepath    The path & name of the folder (e.g. /file/to/path/foldername)
     */
    static public void mkdir(String filepath)
    {
        File backupFolder = new File(filepath);
        // Creates only the last level, so the parent must already exist.
        if (!backupFolder.exists())
            backupFolder.mkdir();
    }
    /**
     * Copies a file, creating the destination folder if needed
     *
     * @param source    The name of the source file
     * @param destination The name of the destination file
     */
    public static void copy(String source, String destination) {
        Log.v("yoyo:copy","source: "+source);
        Log.v("yoyo:copy", "destination: "+destination);
        // Splits at the last "/", e.g. "/a/b/c.pdf" gives "/a/b" and "c.pdf". Both paths must
        // contain a "/", or substring throws.
        String source_path = source.substring(0, source.lastIndexOf("/"));
        String source_file = source.replace(source_path + "/", "");
        String dest_path   = destination.substring(0, destination.lastIndexOf("/"));
        String dest_file   = destination.replace(dest_path + "/", "");

        File backupDB = new File(source_path, source_file);
        File currentDB = new File(dest_path, dest_file);
        Log.v("yoyo:copy", dest_path);
        File pathFile = new File(dest_path);
        // mkdirs creates every missing level of the destination folder, unlike mkdir.
        try {pathFile.mkdirs();}
        catch(Exception e){Log.v("yoyo:copy","error creating folder and files "+e.toString());}
        if (!currentDB.exists()) {
            try{currentDB.createNewFile();}
            catch (Exception e){Log.v("yoyo:copy","error creating folder and files 2 "+e.toString());}
        }

        FileChannel source_channel = null;
        FileChannel destination_channel = null;
        try {
            source_channel = new FileInputStream(backupDB).getChannel();
            destination_channel = new FileOutputStream(currentDB).getChannel();
            // FileOutputStream truncates an existing destination, so the copy starts from an empty
            // file at position 0.
            destination_channel.transferFrom(source_channel, 0, source_channel.size());
        } catch (FileNotFoundException e) {
            Log.v("yoyo:copy","Backing up problem: File not found");
        } catch (IOException e) {
            Log.v("yoyo:copy","Backing up problem: IO Exception");
        } finally {
            try {
                // If opening failed, a channel is still null here. The resulting exception is
                // caught below, so copy never throws, and failures show up only in the log.
                source_channel.close();
                destination_channel.close();
            } catch (Exception e) {
                Log.v("yoyo:copy","Problem closing channels for backing up");
                e.printStackTrace();
            }
        }
    }

    /**
     * Gets the timestamp to the second
     *
     * @return the timestamp text in numbers and without the hyphens, etc.
     */
    public static String getTimeStamp()
    {
        // Whole seconds since the epoch, e.g. 12345678 ms gives "12345".
        Long tsLong = System.currentTimeMillis()/1000L;
        return tsLong.toString();
    }

    public static boolean unpackZip(String path, String zipname)
    {
        InputStream is1; 
        ZipInputStream zis; 
        boolean result=false;
        try 
        { 
            is1 = new FileInputStream(path+zipname); 
            zis = new ZipInputStream(new BufferedInputStream(is1)); 
            ZipEntry ze; 
            byte[] buffer = new byte[1024]; int count; 

            while ((ze = zis.getNextEntry()) != null) { 

                ze.getName();
                if (ze.isDirectory()) { 
                    File fmd = new File(path+zipname);
                    fmd.mkdirs(); 
                    continue; 
                } 

                // Every non-directory entry is written to the same file, path + zipname +
                // "_unzipped", opened anew each time, so with several entries only the last one's
                // bytes remain. path is concatenated as is, so it must end with a separator, e.g.
                // "/data/x/" + "p.zip".
                FileOutputStream fout = new FileOutputStream(path + zipname + "_unzipped");
                Log.v("NEW PAPERS", "unzipping to "+path+zipname + "_unzipped");
                while ((count = zis.read(buffer)) != -1) { 
                    fout.write(buffer, 0, count); 
                } 

                fout.close(); 
                zis.closeEntry(); 
            } 

            zis.close(); 
            result=true;
        } 

        catch (Exception e) { 
           e.printStackTrace(); 
           return result;
        } 
        return result;

    }

    public static void copyAsset(Activity activity, String filename, String dirFull)
    {
        AssetManager assetManager = activity.getAssets();

        InputStream in = null;
        OutputStream out = null;
        try {
            in = assetManager.open(filename);
            // The asset keeps its name under dirFull, which must already exist.
            File outFile = new File(dirFull, filename);
            out = new FileOutputStream(outFile);
            copyFile(in, out);
            in.close();
            out.flush();
            out.close();
        } catch(IOException e) {
            Log.e("tag", "Failed to copy asset file: " + filename, e);
        }
    }

    public static boolean copyAsset(Activity activity, String filename, String dirFull, String filenameNew)
    {
        copyAsset(activity, filename, dirFull);
        File outFile = new File(dirFull, filename);
        File outFile2 = new File(dirFull, filenameNew);
        // Returns false if the copy above failed, since there is then nothing to rename.
        return outFile.renameTo(outFile2);
    }

    public static void copyAssets(Activity activity) {
        AssetManager assetManager = activity.getAssets();
        String[] files = null;
        try {
            files = assetManager.list("");
        } catch (IOException e) {
            Log.e("tag", "Failed to get asset file list.", e);
        }
        for(String filename : files) {
            InputStream in = null;
            OutputStream out = null;
            try {

                  in = assetManager.open(filename);

                  File outFile = new File(activity.getExternalFilesDir(null), filename);
                  out = new FileOutputStream(outFile);
                  copyFile(in, out);
                  in.close();
                  out.flush();
                  out.close();
            } catch(IOException e) {
                 Log.e("tag", "Failed to copy asset file: " + filename, e);
            }       
        }
    }

    public static long copyFile(InputStream in, OutputStream out) throws IOException {
        long currentSize = 0;
        byte[] buffer = new byte[1024];
        int read;
        // Streams are left open and remain the caller's to close. The return value is the number
        // of bytes copied.
        while((read = in.read(buffer)) != -1){
          out.write(buffer, 0, read);
          currentSize += read;
        }
        return currentSize;
    }

    public static long writeFile(InputStream in, OutputStream out, long length, CloudPdfDownloader task, ProgressBar pb, boolean showProgress, MainActivity activity) {
        long currentSize = 0;
        try{

            byte[] buf = new byte[1024];
            int len;

            if(in!=null) {
                while ((len = in.read(buf)) > 0) {
                    // Once the task is cancelled, reading goes on until end of stream, but nothing
                    // more is written or reported.
                    if (!task.isCancelled()) {
                        out.write(buf, 0, len);
                        currentSize += len;
                        // The anonymous Runnable runs later on the UI thread and can capture only
                        // final locals, hence these snapshots of the current counters.
                        final long curSize = currentSize; final long totalSize = length;
                        // Percentage of the expected length, e.g. 512 of 2048 bytes gives 25. The
                        // product is taken in long so large files don't overflow int. A length of
                        // 0 throws ArithmeticException, which the outer catch turns into a return
                        // value of 0.
                        task.remotePublishProgress((int) ((currentSize * 100) / length));

                        if (showProgress)
                        {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    pb.setProgress((int) ((curSize * 100) / totalSize));
                                }
                            });
                        }
                    }
                }


                out.close();
                in.close();
                // Returns the expected length, not the number of bytes actually written. A null
                // stream also returns length, and any exception returns 0.
                return length;
            }
        }
        catch(Exception e){
            e.printStackTrace();
            length = 0;
        }
        return length;
    }

    public static void dismissWaitPopup(ExtendedFragment parent, Context context)
    {
        Log.v("Util", "Number of downloading tasks: "+parent.getListener().getDownloadingCount());
        // Closes the popup only once no download is still running.
        if (parent.getListener().getDownloadingCount() == 0) {
            try {parent.getListener().dismissWaitPopup();}
            catch(NullPointerException e){parent.alert(context.getString(R.string.alert_error)+e.toString());}
        }
    }


    /**
     * Allows to delete a folder but also its content
     *
     * @param selected_folder    The folder
     */
    public static void deleteFolder(String selected_folder)
    {
        Log.v("Util.deleteFolder", selected_folder);
        File dir = new File(selected_folder);
        Log.v("Util.deleteFolder(): ", selected_folder);
        if (dir.isDirectory()) {
            String[] children = dir.list();
            if (children != null)
            {
                for (int i = 0; i < children.length; i++) {
                    File f = new File(dir, children[i]);
                    if (f.isFile())
                        f.delete();
                    else
                        deleteFolder(selected_folder + "/" + children[i]);
                }
            }
            // File.delete only removes an empty directory, so the children must be deleted first.
            // A path that is not a directory is left untouched.
            dir.delete();
        }
    }
    
    public static JSONObject getJSONAsync(String filepath, final PaperData pd)
    {

            new AsyncTask<String, Void, Void>()
            {
                @Override
                protected Void doInBackground(String ... params)
                {
                    pd.altmetric_json = Util.getJSON(params[0]);
                    return null;
                }
            }.execute(filepath);

        // This returns as soon as the task is scheduled, so the value is whatever pd held before.
        // The downloaded JSON lands in pd.altmetric_json later, on the background thread.
        return pd.altmetric_json;

    }

    public static JSONObject getJSONAsync2(String filepath)
    {
        final PaperData pd = new PaperData();
        final CountDownLatch cdl = new CountDownLatch(1);
            new AsyncTask<String, Void, Void>()
            {
                @Override
                protected Void doInBackground(String ... params)
                {
                    pd.altmetric_json = Util.getJSON(params[0]);
                    Log.v("TEST","Coucou1");
                    cdl.countDown();
                    return null;
                }
            }.execute(filepath);

        try {
            // Blocks the caller until the background task has stored its result. getJSON catches
            // its own errors, so countDown is always reached. If the wait is interrupted, the
            // returned value may still be null.
            cdl.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return pd.altmetric_json;

    }

    /**
     * Downloads the content at the given URL and parses it as JSON
     *
     * @return the parsed JSON, or null if it could not be downloaded or parsed
     */
    public static JSONObject getJSON(String filepath) {

        Log.v("TEST", "HELLO");
        Log.v("TEST", filepath);
        HttpURLConnection connection = null;
        InputStream input = null;
        OutputStream output = null;
        String result = null;
        try {
            // download the file
            URL url = new URL(filepath);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.v("Util:getJson", "Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage());

                connection.disconnect();
            }

            input = connection.getInputStream();
            BufferedReader bReader = new BufferedReader(new InputStreamReader(input, "utf-8"), 8);
            StringBuilder sBuilder = new StringBuilder();
            String line;
            while ((line = bReader.readLine()) != null) {
                sBuilder.append(line + "\n");
            }
            input.close();
            result = sBuilder.toString();

        } catch (Exception e) {
           Log.v("Util:getJSON", e.toString(), e);
           if (connection != null) {
               connection.disconnect();
            }
        } finally {
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        JSONObject jsonResult = null;
        try {
            // When the download failed, result is still null, the constructor throws, and the
            // catch below makes this method return null.
            jsonResult = new JSONObject(result);
        } catch(Exception e){Log.v("Util.getJSON","Could not convert to JSON"+result, e);}

        return jsonResult;
    }


    /**
     * Converts all the illegal characters to their encoded value, only in the FILE NAME
     *
     * @param   filename     Filename to be encoded
     *
     * @return  encoded filename
     */
    public static String uriEncode(String filename)
    {
        if (filename.lastIndexOf("/") < 0)
            return Uri.encode(filename);
        else
        {
            // The path keeps its trailing "/" and only the name is encoded. "dir/a b.pdf" becomes
            // "dir/" + "a%20b.pdf".
            String path = filename.substring(0, filename.lastIndexOf("/") + 1);
            String name = filename.replace(path, "");
            return path + Uri.encode(name);
        }
    }


    /**
     * Gets back the original filename by converting the encoded chars to their normal form
     *
     * @param   filename     Filename to be decoded
     *
     * @return  decoded filename
     */

    public static String uriDecode(String filename)
    {
        if (filename.lastIndexOf("/") < 0)
            return Uri.decode(filename);
        else
        {
            // The path keeps no trailing "/", so the name starts with "/", which decoding leaves
            // as is. "dir/a%20b.pdf" becomes "dir" + "/a b.pdf".
            String path = filename.substring(0, filename.lastIndexOf("/"));
            String name = filename.substring(path.length());
            return path + Uri.decode(name);
        }
    }
    
    /**
     * Gets a content URI for the file through the app's FileProvider
     */ 
    public static Uri UriForFile(Context context, File file)
    {
        if (context == null)
            Log.v("Util", "Context is null");
        if (file == null)
            Log.v("Util", "File is null");
        if (context.getApplicationInfo() == null)
            Log.v("Util", "getApplicationInfo is null");
        
        Log.v("Util URI",FileProvider.getUriForFile(context, context.getApplicationInfo().packageName + ".provider", file).toString());
        // The authority, package name + ".provider", must match the FileProvider declared for this
        // app, and the file must lie under one of its configured paths.
        Uri result = FileProvider.getUriForFile(context, context.getApplicationInfo().packageName + ".provider", file);
        
        Log.v("Result URI", result.toString());
        return result;
    }


    /**
     * Convert a R.string + variable number of attributes into an actual String with the attributes.
     * Each attribute is itself a string resource id whose text is inserted into the format string.
     *
     * @return String with attributes replaced & positioned correctly
     */

    public static String getString(Context context, int string_ref, Integer ... attrs )
    {
        ArrayList<String> strings = new ArrayList<String>();
        for (int i : attrs )
            strings.add(context.getString(i));
        // The list becomes an Object[] that fills the format arguments in order, e.g. "%1$s of
        // %2$s" takes the texts of the first and second ids.
        return context.getString(string_ref, strings.toArray());
    }

    public static void listPermissions(Activity activity)
    {

        try {
            // Lists the permissions declared by the system package "android", not the ones this
            // app requests.
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo("android",
                    PackageManager.GET_PERMISSIONS);
            PermissionInfo[] permissions = pInfo.permissions;
            if (permissions != null) {
                for (PermissionInfo permission : permissions) {
                    String permName = permission.name;
                    String protectionLevel;
                    // The switch matches the raw value, so a level carrying extra flag bits falls
                    // through to "<unknown>".
                    switch (permission.protectionLevel) {
                        case PermissionInfo.PROTECTION_DANGEROUS:
                            protectionLevel = "dangerous";
                            break;
                        case PermissionInfo.PROTECTION_NORMAL:
                            protectionLevel = "normal";
                            break;
                        case PermissionInfo.PROTECTION_SIGNATURE:
                            protectionLevel = "signature";
                            break;
                        case PermissionInfo.PROTECTION_SIGNATURE_OR_SYSTEM:
                            protectionLevel = "signatureOrSystem";
                            break;
                        default:
                            protectionLevel = "<unknown>";
                            break;
                    }
                    Log.i("PermissionCheck", permName + " " + protectionLevel);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Gets the database path
     *      
     * @return    Database path
     */
    public static String getDatabasePath(ExtendedFragment fr)
    {
        // Asks for the path of the name "a.db" only to strip it off and get the database
        // directory. The file does not need to exist.
        return fr.getListener().getDatabasePath("a.db").getAbsolutePath().replace("/a.db", "");
    }

    /**
     * Gets the database path
     *      
     * @return    Database path
     */
    public static String getDatabasePath(Activity activity)
    {
        return activity.getDatabasePath("a.db").getAbsolutePath().replace("/a.db", "");
    }

    /**
     * Capitalizes the first letter of a string
     *      
     * @return    Capitalized string
     */
    public static String capitalizeFirst(String s)
    {
        // s needs at least one character, or substring(0, 1) throws.
        return ((s.substring(0, 1).toUpperCase() + s.substring(1)));
    }

}
