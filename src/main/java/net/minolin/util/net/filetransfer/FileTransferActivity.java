/*
 * Moves every file under a source folder into a target folder, keeping relative paths, while
 * showing per-file and overall progress. onCreate reads both paths from the intent and starts a
 * background scan; countFiles walks the tree, filling input_output_table with source-to-target
 * paths and adding up the file count and byte size. The copy starts only from the scan's
 * onPostExecute, so the table and totals are complete by then. startCopy copies each entry with
 * writeFile on a second background task, then deletes each source whose length matches its copy,
 * removes empty source folders and returns the target path under "Download Folder". The table,
 * counters and totals are shared by both tasks and the UI thread.
 */
package net.minolin.util.net.filetransfer;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Hashtable;

import net.minolin.aziz.R;

public class FileTransferActivity extends Activity {

    public static final String TAG ="FileTransferActivity" ;
    public static final int CHANGE_STORAGE = 3_007_870;

    File output_dir, input_dir;
    /**
     * Maps each source file's absolute path to its target path; filled by countFiles and read by
     * the copy task.
     */
    Hashtable<String, String> input_output_table;
    int total_num_files = 0;
    ProgressBar current_progress, overall_progress;
    TextView num_files_processed_value, textview_current_file;
    /**
     * total_file_size comes from the scan and transferred_size grows with each chunk written;
     * overall progress is their ratio in percent.
     */
    long total_file_size = 0, transferred_size = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_transfer);
        current_progress = findViewById(R.id.progressbar_current_file);
        overall_progress = findViewById(R.id.progressbar_overall_progress);
        num_files_processed_value = findViewById(R.id.textView_num_files_transferred_value);
        textview_current_file = findViewById(R.id.textview_current_file_value);
        final Bundle extras = getIntent().getExtras();
        String source_dir = extras.getString("SOURCE_FILEPATH");
        String target_dir = extras.getString("TARGET_FILEPATH");
        output_dir = new File(target_dir);
        input_dir = new File(source_dir);

        input_output_table = new Hashtable<>();
        // Scanning runs off the UI thread; onPostExecute runs on it, so views can be set and
        // startCopy launched there.
        new AsyncTask<File, Integer, Integer>(){
            @Override
            protected Integer doInBackground(File... params) {
                return countFiles(params[0], 0);
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                total_num_files=result;

                // Shows the counter starting at zero, e.g. 0/12 after a scan that found 12 files.
                num_files_processed_value.setText(0+"/"+total_num_files);
                overall_progress.setMax(100);
                overall_progress.setProgress(0);
                Log.v(TAG, "Total file size: "+total_file_size);
                startCopy();
            }
        }.execute(input_dir);
    }

    /**
     * This function reads in the files in the source directory, counts and logs them for transferring,
     * and recursively iterates over the folders stored in this source directory.
     * @param folder the directory to scan.
     * @param current_count the number of files that have been counted so far.
     * @return the number of files in the directory, inclusive of subdirectories.
     */
    int countFiles(File folder, int current_count) {
        for (final File child : folder.listFiles()) {
            if (child.isFile()) {
                current_count++;
                total_file_size+=child.length();
                String new_file_string = child.getAbsolutePath().replace(input_dir.getAbsolutePath(), output_dir.getAbsolutePath());

                input_output_table.put(child.getAbsolutePath(), new_file_string);
                Log.v(TAG, "input: " + child.getAbsolutePath());
                Log.v(TAG, "output: " + new_file_string);
            }
            else {
                // Anything that is not a file is scanned as a folder, passing the running count
                // through each recursive call.
                current_count = countFiles(child , current_count);
            }
        }
        return current_count;
    }

    /**
     * This function takes a hashtable with source and target file paths, and tries to copy the files
     * in the hashtable from source to target. Updates the progressbars and File transfer text displays.
     */
    void startCopy() {
        new AsyncTask<Hashtable, String, Boolean>(){
            // Kept so onPostExecute can visit the same entries again.
            Hashtable table;
            // Number of copies whose target existed afterwards; it is only incremented on the UI
            // thread in onProgressUpdate.
            int count=0;

            @Override
            protected Boolean doInBackground(Hashtable ... params) {
                table=params[0];
                for (Object key : table.keySet()) {
                    // Two kinds of progress messages share one channel: a plain source path names
                    // the current file, and a message starting with "Aziz size is" marks a
                    // finished copy.
                    publishProgress((String)key);
                    writeFile((String)key, (String)table.get(key), this);
                    File copied = new File((String)table.get(key));
                    if(copied.exists()){
                        publishProgress("Aziz size is"+Long.toString(copied.length()));
                    }

                }
                return count==total_num_files;
            }

            @Override
            protected void onProgressUpdate(String... values) {
                super.onProgressUpdate(values);
                if(values[0].startsWith("Aziz size is")){
                    count++;
                    num_files_processed_value.setText(count+"/"+total_num_files);
                }
                else textview_current_file.setText(values[0].substring(values[0].lastIndexOf("/")+1));

            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                Log.v(TAG, "Finished Task");
                // A source is deleted only when its length equals its copy's, so a copy that ends
                // up shorter keeps its source and is logged instead.
                for (Object key: table.keySet()) {
                    File target = new File((String)table.get(key));
                    File source = new File((String)key);
                    if(source.length() == target.length())
                        source.delete();
                    else
                        Log.v(TAG,source.getName()+"-"+target.getName()+": transfer failed");
                }
                // Runs after the file deletions so folders they emptied can go. A folder is
                // deleted only if it is empty when visited; e.g. src/a holding only an empty b
                // loses b but a stays, and input_dir itself is never deleted.
                deleteDirectories(input_dir);
                Intent result = new Intent();
                result.putExtra("Download Folder", output_dir.getAbsolutePath());
                setResult(RESULT_OK, result);
                finish();

            }
        }.execute(input_output_table);
    }

    public void deleteDirectories(File folder) {
        for (final File child : folder.listFiles()) {
            if (child.isDirectory() && (child.listFiles()==null||child.listFiles().length==0)) {
                child.delete();
            }
            else if (child.isDirectory()) {
                deleteDirectories(child);
            }
        }
    }


    public long writeFile (final String source, final String dest, AsyncTask<Hashtable, String, Boolean> task) {
        long size = 0;
        String source_path, source_file, dest_path, dest_file;
        // Splits each path at its last slash into folder and name, e.g. /b/dst/x/f.txt gives
        // /b/dst/x and f.txt.
        source_path = source.substring(0, source.lastIndexOf("/"));
        source_file = source.replace(source_path+"/", "");
        dest_path = dest.substring(0, dest.lastIndexOf("/"));
        dest_file = dest.replace(dest_path+"/", "");
        final File first = new File(source_path, source_file);
        final File second = new File(dest_path, dest_file);
        Log.v("yoyo:copy", dest_path);
        File dir = new File(dest_path);

        // create the required directories and files, if any
        try {
            // Creates the whole target folder chain; mkdirs reports failure by returning false, so
            // this catch only covers thrown errors.
            dir.mkdirs();
        }
        catch (Exception e) {
            Log.v("yoyo:copy", "error creating folder and files "+e.toString());
        }

        if (!second.exists())
            try {
                second.createNewFile();
            }
            catch (Exception e) {
                Log.v("yoyo:copy", "error creating folder and files 2 "+e.toString());
            }

        // An exception while opening or copying is printed and leaves size at 0.
        try (FileInputStream in = new FileInputStream(first);
             FileOutputStream out = new FileOutputStream(second)) {

            long currentSize = 0;

            byte[] buf = new byte[1024];
            if (in != null) {

                int len;

                // Copies in chunks of up to 1024 bytes until read returns -1; after the task is
                // cancelled the remaining chunks are still read but not written.
                while ((len = in.read(buf))>0) {
                    if(!task.isCancelled()){

                        out.write(buf, 0, len);
                        currentSize+=1024;
                        final long curSize=currentSize;
                        // Progress views are touched only on the UI thread; curSize is copied into
                        // a final local so each posted update shows the size at the moment it was
                        // posted.
                        runOnUiThread(new Runnable(){
                            @Override
                            public void run() {
                                current_progress.setProgress((int)(curSize*100/first.length()));
                                transferred_size+=1024;
                                // Overall percentage, e.g. 3072 transferred of 10240 total bytes
                                // gives 30.
                                overall_progress.setProgress((int)(100*transferred_size/total_file_size));
                            }
                        });

                    }
                }
                out.close();
                in.close();
            }
            // Returns the source length on success, or 0 if an exception was caught.
            size = first.length();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

}
