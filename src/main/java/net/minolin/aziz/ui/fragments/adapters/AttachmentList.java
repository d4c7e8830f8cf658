/*
 * Shows each attachment of a paper as a list row and acts on taps: notes open in a dialog, links
 * in a browser, and PDFs are either opened from disk or downloaded first. getView builds each row
 * from the AttachmentData flags pdfDownloaded, pdfAvailable, pdfDownloading and progress, and its
 * click handlers call openPdf or sendPdf. openPdf finds the local file from the CLOUD_TYPE,
 * REF_MANAGER_TYPE and folder preferences, or starts one of the nested download tasks picked by
 * those preferences. The tasks report back through pdfDownloadProgressUpdate and
 * pdfDownloadSuccess, which change the same AttachmentData objects and refresh the adapter, so
 * each row is redrawn from the new flags.
 */
package net.minolin.aziz.ui.fragments.adapters;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.minolin.aziz.R;
import net.minolin.aziz.cloud.CloudManager;
import net.minolin.aziz.cloud.dropbox.DropboxPdfDownloaderV2;
import net.minolin.aziz.cloud.googledrive.GoogleDrivePdfDownloader;
import net.minolin.aziz.cloud.onedrive.OneDrivePdfDownloader;
import net.minolin.aziz.cloud.owncloud.OwnCloudPdfDownloader;
import net.minolin.aziz.ui.dialogs.NoteReaderDialog;
import net.minolin.aziz.ui.fragments.ExtendedFragment;
import net.minolin.aziz.ui.fragments.PapersFragment;
import net.minolin.aziz.ui.fragments.data.AttachmentData;
import net.minolin.aziz.util.net.HTTPPdfDownloader;
import net.minolin.util.Util;
import net.minolin.util.net.Connectivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Adapter for a paper's attachment rows. getItem() and getCount() read the attachments field,
 * which update() can point at another list.
 */
public class AttachmentList extends ArrayAdapter<AttachmentData> {
    /**
     * Activity used to inflate rows, read colors, strings and dimensions, and start the viewer and
     * share chooser intents.
     */
    private final Activity context;
    /**
     * Download callbacks index into this list by the position captured when the download started,
     * so the list should keep its order while a download runs.
     */
    public List<AttachmentData> attachments;
    public CloudManager cloudManager;
    /**
     * Fragment that supplies the listener (preferences, tag colors, wait popup, title), the app
     * files directory and the print and alert helpers used throughout.
     */
    public ExtendedFragment parent;

    String dbPath;


    public AttachmentList(Activity context, List<AttachmentData> attachments, ExtendedFragment parent, CloudManager cloudManager) {
        super(context, R.layout.fragment_papers_attachments_list_items, attachments);
        this.context = context;
        this.attachments = attachments;
        this.cloudManager = cloudManager;
        this.parent = parent;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        // A new row is inflated on every call and the recycled view argument is not reused, so
        // every state below is set from scratch from the item's flags.
        LayoutInflater inflater = context.getLayoutInflater();
        //Should check the tags and fill in the colored boxes
        View rowView = inflater.inflate(R.layout.fragment_papers_attachments_list_items, null, true);

        // With an empty list the bare inflated layout is returned unfilled.
        if(attachments.size() > 0) {

            TextView txtTitle = (TextView) rowView.findViewById(R.id.attachmentTitle);
            ImageView imageView = (ImageView) rowView.findViewById(R.id.pdfOn);
            int labelRes = ContextCompat.getColor(context, R.color.white);
            ImageView imageLabel = (ImageView) rowView.findViewById(R.id.attachmentLabel);
//Technically this should make it so that the tag boxes color is properly filled
            if (attachments.get(position).tags != null) {
                //Sets up array list of images to go through later
                ArrayList<ImageView> tagImages = new ArrayList<>();
                // Nine tag boxes in layout order; matched tags fill them from the left.
                tagImages.add( (ImageView) rowView.findViewById(R.id.img_tag10));
                tagImages.add( (ImageView) rowView.findViewById(R.id.img_tag11));
                tagImages.add( (ImageView) rowView.findViewById(R.id.img_tag12));
                tagImages.add( (ImageView) rowView.findViewById(R.id.img_tag13));
                tagImages.add( (ImageView) rowView.findViewById(R.id.img_tag14));
                tagImages.add( (ImageView) rowView.findViewById(R.id.img_tag15));
                tagImages.add( (ImageView) rowView.findViewById(R.id.img_tag16));
                tagImages.add( (ImageView) rowView.findViewById(R.id.img_tag17));
                tagImages.add( (ImageView) rowView.findViewById(R.id.img_tag18));

                // Each entry of this array is a JSON object with a name and a color string; a tag
                // is drawn only if its text equals an entry's name.
                JSONArray tagColors = this.parent.getListener().getTagColors();
                int count = 0;
                // count advances only on a match, so tags without a color entry leave no gap: for
                // tags [a, b, c] where only a and c have entries, a fills box 1 and c fills box 2.
                for(int j = 0; j < attachments.get(position).tags.size(); j++){

                    //Error handling
                    try{

                        for(int i = 0; i < tagColors.length(); i++) {
                            if ((((JSONObject) tagColors.get(i)).getString("name")).equals(attachments.get(position).tags.get(j))) {
                                // Color.parseColor throws on a malformed color string; the catch
                                // below logs it and moves on to the next tag, which then gets no
                                // box.
                                int curColor = Color.parseColor(((JSONObject) tagColors.get(i)).getString("color"));
                                tagImages.get(count).setVisibility(View.VISIBLE);
                                tagImages.get(count).setColorFilter(curColor, PorterDuff.Mode.SRC_ATOP);
                                count++;
                                break;
                            }
                        }
                    } catch (Exception e){
                        Log.v("PapersList", "Problem: " + e.toString());
                    }


                }
            }



            // White stands for no label: the bookmark icon is hidden; any other color shows it
            // tinted with that color.
            if (labelRes == ContextCompat.getColor(context, R.color.white)) {
                imageLabel.setVisibility(View.INVISIBLE);
            } else {
                imageLabel.setVisibility(View.VISIBLE);
                imageLabel.setImageResource(R.drawable.bookmarks_white);
                imageLabel.setColorFilter(labelRes, PorterDuff.Mode.SRC_ATOP);
            }


            final RelativeLayout frame = (RelativeLayout) rowView.findViewById(R.id.frame);

            if (attachments.get(position).title != null) {
                txtTitle.setText(attachments.get(position).title);
            }

            ImageView img_share = (ImageView) rowView.findViewById(R.id.img_share);


            // The trailing icon depends on the attachment type; for PDFs it reflects three
            // download states.
            switch (attachments.get(position).type) {
                case ATTACHMENT:
                    // Downloaded: tapping opens the local file, and the share button appears.
                    if (attachments.get(position).pdfDownloaded) {
                        imageView.setClickable(true);
                        imageView.setEnabled(true);
                        imageView.setImageResource(R.drawable.pdf100);
                        imageView.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary));
                        imageView.setOnClickListener(v -> {
                            openPdf(rowView, position);
                        });
                        img_share.setVisibility(View.VISIBLE);
                        img_share.setOnClickListener(v -> {
                            sendPdf(rowView, position);
                        });
                    }
                    else if (attachments.get(position).pdfAvailable && !attachments.get(position).pdfDownloading) {
                        // Available and not yet downloading: the same openPdf call starts the
                        // download instead, because openPdf branches on pdfDownloaded.
                        imageView.setClickable(true);
                        imageView.setEnabled(true);
                        imageView.setImageResource(R.drawable.download_white);
                        imageView.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary));
                        imageView.setOnClickListener(v -> {
                            openPdf(rowView, position);
                        });
                    } else {
                        // Unavailable or already downloading: greyed out and not clickable, so a
                        // second download of the same item can't be started from this row.
                        imageView.setImageResource(R.drawable.download_white);
                        imageView.setColorFilter(ContextCompat.getColor(context, R.color.darkgrey));
                        imageView.setEnabled(false);
                        imageView.setClickable(false);
                    }
                    break;
                case NOTE:
                    imageView.setImageResource(R.drawable.postits100);
                    imageView.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary));
                    imageView.setOnClickListener(v -> {
                        // Opens a dialog showing the note's text.
                        new NoteReaderDialog(context, this.parent, attachments.get(position).noteContent);
                    });
                    break;
                case URL:
                    imageView.setImageResource(R.drawable.link100);
                    imageView.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary));
                    imageView.setOnClickListener(v -> {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(attachments.get(position).url));
                        // Started from the fragment; the URL string is parsed as stored, without
                        // checks.
                        this.parent.startActivity(browserIntent);
                    });
                    break;
                default:
                    imageView.setImageResource(R.drawable.download_white);
                    imageView.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary));
            }

            // A row titled with the search-completed string is drawn as a taller, bold closing
            // row; this runs after the switch, so its icon replaces the one set there.
            if (attachments.get(position).title != null && attachments.get(position).title.equals(context.getString(R.string.search_result_completed))) {
                frame.getLayoutParams().height = (int) context.getResources().getDimension(R.dimen.gridheight_search);
                imageView.setImageResource(R.drawable.img_closing);
                txtTitle.setTypeface(null, Typeface.BOLD);
                imageView.setEnabled(true);
                imageView.setClickable(true);
            }

            // Progress comes from pdfDownloadProgressUpdate, whose notifyDataSetChanged rebuilds
            // this row with the new value.
            if (attachments.get(position).pdfDownloading) {
                ProgressBar pb = (ProgressBar) rowView.findViewById(R.id.pdfProgressBar);
                if (pb.getVisibility() != View.VISIBLE) pb.setVisibility(View.VISIBLE);
                pb.setProgress(attachments.get(position).progress);
            }

        }
        return rowView;
    }


    /**
     * Shares the item's PDF through a chooser. The file is located as in openPdf, but without the
     * CLOUD_PDF_FOLDER_PATH case and without stripping a folder prefix from the stored path.
     */
    public void sendPdf(View view, int i) {
        SharedPreferences prefs = parent.getListener().getSharedPreferences();
        String cloud = prefs.getString("CLOUD_TYPE", "Dropbox");
        String refManagerType = prefs.getString("REF_MANAGER_TYPE", "Papers");
        File file;

        if (cloud.equals("Local")) {
            String patchFolder = prefs.getString("PatchesFolder",
                    "Unknown");
            if (refManagerType.equals("Papers") && patchFolder.contains("/")){
                // For Papers, the last segment of PatchesFolder is dropped, so
                // "/sdcard/lib/Patches" becomes "/sdcard/lib". A value without "/" is kept
                // as it is.
                patchFolder= patchFolder.substring(0,patchFolder.lastIndexOf("/"));
            }
            // The stored path is URI-decoded only in Local mode; the cloud branch below uses it as
            // stored.
            file = new File(patchFolder + "/" + Util.uriDecode(attachments.get(i).filepath));

        } else {
            // Downloaded cloud files sit under the app files directory, in the folder named by
            // R.string.folder_name, at the item's relative filepath.
            file = new File(parent.getAppFilesDir() + "/"+context.getString(R.string.folder_name)+"/" +attachments.get(i).filepath);

        }

        // SEND_MULTIPLE with a one-element list, so EXTRA_STREAM carries an ArrayList of Uri.
        Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.share_subject));
        shareIntent.setType("application/pdf");

        ArrayList<Uri> myFileList = new ArrayList<>();
        // A content address with a read grant, as the viewer gets; a file address can't be read by
        // another app.
        myFileList.add(Util.UriForFile(context, file));
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, myFileList);

        context.startActivity(Intent.createChooser(shareIntent,context.getString(R.string.share_chooser_title)));

    }


    /**
     * Each nested task downloads one PDF and keeps the list position it was started for; progress
     * and success are forwarded to the adapter for that position.
     */
    private class DropboxDownloadTask extends DropboxPdfDownloaderV2 {
        int position;
        public DropboxDownloadTask(ExtendedFragment parent, Context ctx, ProgressBar pb, ImageView img, String dbPath, int position) {
            super(parent, ctx, pb, img, dbPath);
            this.position = position;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Only the first progress value is forwarded; the position is added so
            // pdfDownloadProgressUpdate knows which item to mark.
            pdfDownloadProgressUpdate(values[0], position);
        }

        @Override
        protected void onSuccess() {
            // The downloader's own success handling runs first, then the item is marked downloaded
            // and the list refreshed.
            super.onSuccess();
            pdfDownloadSuccess(position);
        }
    }

    private class GoogleDriveDownloadTask extends GoogleDrivePdfDownloader {
        /**
         * This task keeps no position field of its own; the position goes through setPosition, and
         * the callbacks below read the inherited position.
         */
        public GoogleDriveDownloadTask(ExtendedFragment parent, Context ctx, ProgressBar pb, ImageView img, String dbPath, int pos) {
            super(parent, ctx, pb, img, dbPath);
            setPosition(pos);
            parent.print("Position: " + pos);
        }
        @Override
        protected void onProgressUpdate(Integer... values) {
            pdfDownloadProgressUpdate(values[0], position);
        }

        @Override
        protected void onSuccess() {
            AttachmentList.this.parent.print("GDriveDownload: onSuccess");
            super.onSuccess();
            pdfDownloadSuccess(position);
        }
    }

    private class OneDriveDownloadTask extends OneDrivePdfDownloader {
        int position;
        public OneDriveDownloadTask(ExtendedFragment parent, Context ctx, ProgressBar pb, ImageView img, String dbPath, int position) {
            super(parent, ctx, pb, img, dbPath);
            this.position = position;
        }
        @Override
        protected void onProgressUpdate(Integer... values) {
            pdfDownloadProgressUpdate(values[0], position);
        }

        @Override
        protected void onSuccess() {
            super.onSuccess();
            pdfDownloadSuccess(position);
        }
    }

    private class OwnCloudDownloadTask extends OwnCloudPdfDownloader {
        int position;
        public OwnCloudDownloadTask(ExtendedFragment parent, Context ctx, ProgressBar pb, ImageView img, String dbPath, int position) {
            super(parent, ctx, pb, img, dbPath);
            this.position = position;
        }
        @Override
        protected void onProgressUpdate(Integer... values) {
            pdfDownloadProgressUpdate(values[0], position);
        }

        @Override
        protected void onSuccess() {
            super.onSuccess();
            pdfDownloadSuccess(position);
        }
    }

    /**
     * Used when sync was skipped; its constructor takes the context before the fragment, the
     * reverse of the cloud tasks, and has no path argument.
     */
    private class InternetDownloadTask extends HTTPPdfDownloader {
        int position;
        public InternetDownloadTask(Context ctx, ExtendedFragment parent, ProgressBar pb, ImageView img, int position) {
            super(ctx, parent, pb, img);
            this.position = position;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            pdfDownloadProgressUpdate(values[0], position);
        }

        @Override
        protected void onSuccess() {
            super.onSuccess();
            pdfDownloadSuccess(position);
        }
    }

    /*
        Opens the attached pdf if it is already downloaded,
        otherwise starts downloading it from the configured source
     */
    public void openPdf(View view, int i) {
        // Every branch depends on CLOUD_TYPE (default Dropbox) and REF_MANAGER_TYPE (default
        // Papers) from the listener's preferences.
        SharedPreferences prefs = parent.getListener().getSharedPreferences();
        String cloud = prefs.getString("CLOUD_TYPE", "Dropbox");
        String refManagerType = prefs.getString("REF_MANAGER_TYPE", "Papers");
        if (attachments.get(i).pdfDownloaded) {
            File file;

            if (cloud.equals("Local")) {
                String patchFolder = prefs.getString("PatchesFolder",
                        "Unknown");
                // Optional separate PDF folder; an empty value means it is not set.
                String pdfFolder = prefs.getString("CLOUD_PDF_FOLDER_PATH", "");
                if (refManagerType.equals("Papers") && patchFolder.contains("/")){
                    // Same trimming as in sendPdf: for Papers the last segment of PatchesFolder is
                    // dropped.
                    patchFolder = patchFolder.substring(0,patchFolder.lastIndexOf("/"));
                }
                parent.print("patch folder: "+patchFolder);


                String filename = Util.uriDecode(attachments.get(i).filepath);
                parent.print("file name: "+filename);
                // If the decoded path contains the PDF folder, that prefix is stripped and added
                // back; otherwise the patch folder is. With patch folder /sdcard/lib,
                // /sdcard/lib/x.pdf becomes x.pdf and then /sdcard/lib/x.pdf, while files/x.pdf
                // becomes /sdcard/lib/files/x.pdf. String.replace removes every occurrence, not
                // just a leading one.
                if (!pdfFolder.isEmpty() && filename.contains(pdfFolder)) {
                    filename = filename.replace(pdfFolder+"/","");
                    file = new File(pdfFolder + "/" + filename);
                } else {
                    if (filename.contains(patchFolder)) {
                        filename = filename.replace(patchFolder+"/","");
                    }
                    file = new File(patchFolder + "/" + filename);
                }
                parent.print("new file name: "+filename);


            } else {
                file = new File(parent.getAppFilesDir() +
                        "/"+context.getString(R.string.folder_name)+"/" +attachments.get(i).filepath);

            }

            parent.print("File path is " +file.getAbsolutePath());
            if(file.exists()) {
                // try to open the file in PDF mode
                MimeTypeMap map = MimeTypeMap.getSingleton();
                // The extension found here is only printed; the intent below always uses
                // application/pdf.
                String nospaceName = Util.uriEncode(file.getName());
                String ext = MimeTypeMap.getFileExtensionFromUrl(nospaceName);
                map.getMimeTypeFromExtension(ext);
                parent.print("Extension is " + ext, true);
                parent.print("Filename is " + file.getName(), true);
                parent.print("Path is " + file.getAbsolutePath(), true);
                parent.print(context.getExternalFilesDir(null).toString(), true);

                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Log.v("Authority", context.getApplicationContext().getPackageName());
                    Log.v("URI", Util.UriForFile(context, file).toString());
                    // The file is handed over as a content URI with a read grant because the
                    // viewer runs in another app; NO_HISTORY keeps the viewer off the back stack
                    // once it is left.
                    intent.setDataAndType(Util.UriForFile(context, file), "application/pdf");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    context.startActivity(intent);
                }
                catch (ActivityNotFoundException e) {
                    // No installed app handles PDFs.
                    parent.alert(context.getString(R.string.error_nopdfreader));
                }
            }
            else {
                // The item is flagged downloaded but nothing exists at the resolved path; the path
                // is printed to help find the mismatch.
                parent.alert(parent.getString(R.string.alert_no_file_found));
                parent.print(file.getAbsolutePath(),true);
            }
        }
        else if (attachments.get(i).pdfAvailable) {
            // Downloads start only on a fast connection; otherwise the user is asked to check the
            // connection.
            if (Connectivity.isConnectedFast(parent.getActivity())) {

                // The tapped row's icon is greyed and its progress bar shown at once, before the
                // first progress callback redraws the row.
                ImageView img = (ImageView) view.findViewById(R.id.pdfOn);
                img.setImageResource(R.drawable.download_white);
                img.setColorFilter(ContextCompat.getColor(context,R.color.darkgrey), PorterDuff.Mode.SRC_ATOP);


                ProgressBar pb = (ProgressBar) view.findViewById(R.id.pdfProgressBar);
                pb.setVisibility(View.VISIBLE);

                parent.getListener().showWaitPopup(parent.getView(), 80);

                // Set before the task starts, so a redraw in the meantime shows the row as
                // downloading, with a disabled icon.
                attachments.get(i).pdfDownloading = true;

                // With sync skipped, the file is fetched over HTTP whatever CLOUD_TYPE says.
                if (parent.getListener().syncSkipped()){
                    // Every é in the stored path is replaced with a plain e before the request.
                    String originalPath = attachments.get(i).filepath.replaceAll("é","e");
                    switch (parent.refManager.getType()){
                        case ZOTERO:
                            // For Zotero the parent folder name becomes the key and the path is
                            // rebuilt as storage/key/file: a/K1/p.pdf gives key K1 and then
                            // storage/K1/p.pdf.
                            String key = originalPath.substring(0,originalPath.lastIndexOf("/"));
                            key = key.substring(key.lastIndexOf("/")+1);
                            originalPath = "storage/" + key  + "/" +
                                    originalPath.substring(originalPath.lastIndexOf("/")+1);
                            break;
                    }
                    try {
                        // Exceptions thrown while creating or starting the task are only printed.
                        new InternetDownloadTask(context, parent, pb, img, i).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{originalPath});
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }

                else if (cloud.equals("Dropbox")) {
                    // Dropbox is the only source whose path is first mapped by the reference
                    // manager against the listener's DB path; the other sources receive the stored
                    // filepath.
                    new DropboxDownloadTask(parent, context, pb, img, dbPath, i).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            parent.getListener().getRefManager().pdfLocation(parent.getListener().getDBPath(),attachments.get(i).filepath));
                }else if(cloud.equals("Google Drive")){
                    new GoogleDriveDownloadTask(parent, context, pb, img, dbPath, i).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            attachments.get(i).filepath);
                }
                else if(cloud.equals("OneDrive")){
                    new OneDriveDownloadTask(parent, context, pb, img, dbPath, i).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            attachments.get(i).filepath);
                }
                else if (cloud.equals("OwnCloud")) {
                    new OwnCloudDownloadTask(parent, context, pb, img, dbPath, i).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            attachments.get(i).filepath);
                }
            }

            else {
                parent.alert(context.getString(R.string.alert_verifyconnection));
            }
        }
    }


    public void update(List<AttachmentData> data) {
        // Points the adapter at a new list, then adds its size to the listener's title and
        // redraws.
        attachments = data;
        try {
            // The title becomes the real title plus the count in brackets, e.g. "Papers (3)" for
            // three items. An exception here or in the redraw is printed, not rethrown; the list
            // reference has already been swapped by then.
            parent.getListener().setTitle(parent.getListener().getRealTitle() + " (" + data.size() + ")");

            notifyDataSetChanged();
            parent.print("Size of update: " + attachments.size());
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getCount() {
        return attachments.size();
    }

    @Override
    public AttachmentData getItem(int position) {
        return attachments.get(position);
    }

    /**
     * Replace the current parent fragment of this AttachmentList instance.
     * @param newParent the new parent fragment
     */
    public void setParent(PapersFragment newParent) {

        // Accepts only a PapersFragment, though the field holds any ExtendedFragment.
        this.parent = newParent;
    }
    /*
        Marks the item at position values[1] as downloading and sets its progress to values[0]
    */
    public void pdfDownloadProgressUpdate(Integer... values) {
        ((AttachmentData) getItem(values[1])).pdfAvailable = true;
        ((AttachmentData) getItem(values[1])).pdfDownloading = true;
        getItem(values[1]).setProgress(values[0]);
        // Called on each progress tick; the redraw rebuilds every row, so this item's bar shows
        // values[0].
        notifyDataSetChanged();

    }

    /*
      Updates the appropriate AttachmentData object and updates the AttachmentList accordingly
     */
    public void pdfDownloadSuccess(int position) {
        // Clearing pdfDownloading and setting pdfDownloaded makes getView show the PDF icon and
        // share button on the next redraw; update() with the same list refreshes the title count
        // and triggers that redraw.
        attachments.get(position).pdfDownloading = false;
        attachments.get(position).setProgress(100);
        attachments.get(position).pdfDownloaded = true;

        update(attachments);

    }


}
