/*
 * Backs an expandable list of papers grouped under header strings, where each group's rows are
 * looked up in a map keyed by that header. getChildView fills a row's text fields, then picks the
 * icon, tint and click action of the row's file button from the paper's type and its download and
 * attachment state. A tap on the button opens a note dialog, shows a popup of attachments, or
 * calls openPdf. openPdf either opens a downloaded file through an ACTION_VIEW intent or starts a
 * download task chosen from shared preferences. Each task's onSuccess marks that same paper as
 * downloaded and redraws the list through updateAll.
 */
package net.minolin.aziz.ui.fragments.adapters;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.minolin.aziz.R;
import net.minolin.aziz.cloud.CloudManager;
import net.minolin.aziz.cloud.dropbox.DropboxPdfDownloaderV2;
import net.minolin.aziz.cloud.googledrive.GoogleDrivePdfDownloader;
import net.minolin.aziz.cloud.onedrive.OneDrivePdfDownloader;
import net.minolin.aziz.cloud.owncloud.OwnCloudPdfDownloader;
import net.minolin.aziz.ui.dialogs.NoteReaderDialog;
import net.minolin.aziz.ui.fragments.ExtendedFragment;
import net.minolin.aziz.ui.fragments.data.PaperData;
import net.minolin.aziz.util.net.HTTPPdfDownloader;
import net.minolin.util.Util;
import net.minolin.util.net.Connectivity;

public class AuthorList extends BaseExpandableListAdapter {

    protected LayoutInflater inflater;
    /**
     * -1 means no custom row layout has been set; getItemLayoutRes then falls back to the default
     * layout.
     */
    int itemLayoutRes = -1;
    /**
     * Passed unchanged to each cloud download task's constructor in openPdf.
     */
    String dbPath;
    CloudManager cloudManager;
    ExtendedFragment parent;
    private Activity context;
    /**
     * The order of this list defines group positions, and each entry must be a key of
     * listDataChild, or getChildrenCount and getChild throw a NullPointerException.
     */
    private List<String> listDataHeader; // header titles
    private HashMap<String, ArrayList<PaperData>> listDataChild;


    /**
     * Keeps the caller's list and map references rather than copies, so outside changes to them
     * show up in the adapter. The inflater is fetched once here and reused for every row.
     */
    public AuthorList(Activity context, List<String> listDataHeader,
                      HashMap<String, ArrayList<PaperData>> listChildData, CloudManager cloudManager, ExtendedFragment parent) {
        this.context = context;
        this.listDataHeader = listDataHeader;
        this.listDataChild = listChildData;
        this.cloudManager = cloudManager;
        this.parent = parent;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getGroupCount() {
        return this.listDataHeader.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A header with no entry in the map makes get return null, and calling size on that
        // throws.
        return this.listDataChild.get(this.listDataHeader.get(groupPosition))
                .size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.listDataHeader.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        return this.listDataChild.get(this.listDataHeader.get(groupPosition))
                .get(childPosititon);
    }

    /**
     * Ids are plain positions and hasStableIds reports false, so child ids repeat across groups
     * and the list cannot track rows by id across data changes.
     */
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        String headerTitle = (String) getGroup(groupPosition);
        // A recycled header view is reused as it is, and a new one is inflated only when there is
        // nothing to recycle.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.fragment_author_list_group,
                    null);
        }

        TextView lblListHeader = (TextView) convertView
                .findViewById(R.id.lblListHeader);
        // A null typeface with BOLD makes the list derive a bold version of the default typeface.
        lblListHeader.setTypeface(null, Typeface.BOLD);
        lblListHeader.setText(headerTitle);

        return convertView;
    }

    void setItemLayout(int layoutResource) {
        itemLayoutRes = layoutResource;
    }

    /**
     * Any value of zero or more counts as a chosen layout, so only the -1 sentinel selects the
     * default.
     */
    int getItemLayoutRes() {
        if (itemLayoutRes > -1) {
            return itemLayoutRes;
        } else {
            return R.layout.fragment_author_list_items;
        }
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        final PaperData data = (PaperData) getChild(groupPosition, childPosition);
        if (convertView == null) {
            // New rows use whichever layout getItemLayoutRes returns at the moment of inflation,
            // so rows already recycled keep their old layout.
            convertView = inflater.inflate(getItemLayoutRes(),
                    null);
        }

        TextView txtListChild = (TextView) convertView
                .findViewById(R.id.title);

        TextView author = (TextView) convertView
                .findViewById(R.id.author);
        author.setText(data.author);

        TextView journal = (TextView) convertView
                .findViewById(R.id.label_citekey);
        journal.setText(data.journal);

        TextView year = (TextView) convertView
                .findViewById(R.id.year);
        year.setText(data.year);

        txtListChild.setText(data.title);

        ImageView pdf = (ImageView) convertView
                .findViewById(R.id.pdf);
        pdf.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
        // A final copy, because the click lambdas below can only capture effectively final values.
        final View itemView = convertView;
        // Recycled rows may have been disabled by an earlier row with no attachments, so the
        // button is re-enabled before the branches below decide its state.
        pdf.setEnabled(true);
        pdf.setClickable(true);
        // These defaults stay in place for any type that no branch below matches.
        int fileRes = R.drawable.document100;
        int fileColor = R.color.colorPrimary;

        // Standalone entries (notes and attachments) get their own click actions, while references
        // only open an attachment popup.
        if (data.isStandAloneFile) {
            switch (data.type) {
                case "note":
                    fileRes = R.drawable.postits100;
                    // Tapping a note passes the note's text, the context and the parent fragment
                    // to NoteReaderDialog.
                    pdf.setOnClickListener((View v) -> {
                        NoteReaderDialog nr = new NoteReaderDialog(context, this.parent, data.noteContent);
                    });
                    break;

                case "attachment":

                    // Three states: already downloaded shows the PDF icon, available and not
                    // downloading shows a primary-coloured download icon, and anything else shows
                    // a dark-grey download icon. The click always goes to openPdf, whichever state
                    // is shown.
                    if (data.pdfDownloaded) {
                        fileRes = R.drawable.pdf100;
                        fileColor = R.color.colorPrimary;
                    } else {
                        if (data.pdfAvailable && !data.pdfDownloading) {
                            fileRes = R.drawable.download_white;
                            fileColor = R.color.colorPrimary;
                        } else {
                            fileRes = R.drawable.download_white;
                            fileColor = R.color.darkgrey;
                        }
                    }
                    pdf.setOnClickListener((View v) -> openPdf(itemView, groupPosition, childPosition, data));
                    break;

            }
        } else {
            Log.wtf("AuthorList", "type is : " + data.type);
            // journalArticle repeats the default icon, and both newspaper and magazine articles
            // share one icon.
            switch (data.type) {

                case "book":
                    fileRes = R.drawable.book100;
                    break;
                case "bookSection":
                    fileRes = R.drawable.book_chapter100;
                    break;
                case "journalArticle":
                    fileRes = R.drawable.document100;
                    break;
                case "newspaperArticle":
                    fileRes = R.drawable.newspapers100;
                    break;
                case "magazineArticle":
                    fileRes = R.drawable.newspapers100;
                    break;
            }

            // When a reference has attachments, a tap lists them in a non-modal popup anchored to
            // the button. Its width is four fifths of the row width in integer pixels, so a 1000
            // px row gives an 800 px popup.
            if (data.attachments != null && data.attachments.size() > 0) {
                pdf.setOnClickListener((View v) -> {
                    ListPopupWindow showAttachment = new ListPopupWindow(context);
                    AttachmentList adapter = new AttachmentList(context, data.attachments, this.parent, cloudManager);
                    showAttachment.setAdapter(adapter);
                    showAttachment.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(context, R.color.colorPrimaryDark)));
                    showAttachment.setModal(false);
                    showAttachment.setWidth(itemView.getWidth() * 4 / 5);
                    showAttachment.setAnchorView(pdf);
                    showAttachment.show();
                });

            } else {
                // With no attachments the button is greyed out and made inert.
                fileColor = R.color.light_grey;
                pdf.setEnabled(false);
                pdf.setClickable(false);
            }
        }

        // A row whose title matches the search-completed string gets an openPdf click whatever
        // branch ran above, and it replaces any listener set there.
        if (data.title.equals(context.getString(R.string.search_result_completed))) {
            pdf.setEnabled(true);
            pdf.setEnabled(true);
            pdf.setOnClickListener((View v) -> {
                openPdf(itemView, groupPosition, childPosition, data);
            });
        }
        // The tint and icon chosen by the branches are applied last, which replaces the primary
        // tint set when the row was bound. The one-argument setColorFilter uses SRC_ATOP.
        pdf.setColorFilter(ContextCompat.getColor(context, fileColor));
        pdf.setImageResource(fileRes);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * v must be the row view holding R.id.pdf and R.id.authorList_dl_pb. The positions are handed
     * to the download task so it can find the paper again when it finishes. Preferences default to
     * the Papers manager and Dropbox when unset.
     */
    public void openPdf(View v, int groupPosition, int childPosition, final PaperData data) {
        final SharedPreferences prefs = parent.getListener().getSharedPreferences();
        String refManagerType = prefs.getString("REF_MANAGER_TYPE", "Papers");
        String cloud = prefs.getString("CLOUD_TYPE", "Dropbox");
        if (data.pdfDownloaded) {
            File file;
            // For local storage the stored path is rebuilt against a configured folder. For
            // example, with a PDF folder of /sdcard/pdf and a filepath of /sdcard/pdf/a.pdf,
            // filename becomes a.pdf and the file is /sdcard/pdf/a.pdf.
            if (cloud.equals("Local")) {
                String pdfFolder = prefs.getString("CLOUD_PDF_FOLDER_PATH", "");
                String patchFolder = prefs.getString("PatchesFolder", "Unknown");
                if (refManagerType.equals("Papers") && patchFolder.contains("/")) {
                    // For the Papers manager a stored path without '/' is kept as it is. For
                    // example, "/sdcard/Papers/Patches" becomes "/sdcard/Papers".
                    patchFolder = patchFolder.substring(0, patchFolder.lastIndexOf("/"));
                }
                String filename = Util.uriDecode(data.filepath);
                parent.print("file name: " + filename);
                // replace removes every occurrence of the folder plus '/', not only a leading one.
                // The empty check stops an unset PDF folder from matching every path.
                if (!pdfFolder.isEmpty() && filename.contains(pdfFolder)) {
                    filename = filename.replace(pdfFolder + "/", "");
                    file = new File(pdfFolder + "/" + filename);
                } else if (filename.contains(patchFolder)) {
                    filename = filename.replace(patchFolder + "/", "");
                    file = new File(patchFolder + "/" + filename);
                } else {
                    // A path matching neither folder is simply appended to the patches folder.
                    // With that preference unset, this gives a relative path such as
                    // Unknown/a.pdf.
                    file = new File(patchFolder + "/" + filename);
                }
                parent.print("new file name: " + filename);
            } else {
                // Cloud downloads are looked up under the app's files directory, in the folder
                // named by R.string.folder_name, using the stored filepath.
                file = new File(parent.getAppFilesDir() + "/" + context.getString(R.string.folder_name) + "/" + data.filepath);
            }

            if (file.exists()) {
                MimeTypeMap map = MimeTypeMap.getSingleton();
                // The name is URI-encoded before the extension lookup because
                // getFileExtensionFromUrl parses its argument as a URL.
                String nospaceName = Util.uriEncode(file.getName());
                String ext = MimeTypeMap.getFileExtensionFromUrl(nospaceName);

                String type = map.getMimeTypeFromExtension(ext);

                // An unknown extension falls back to a wildcard type, so any viewer may be offered
                // instead of the intent going unmatched.
                if (type == null) {
                    type = "*/*";
                }

                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri data2 = Util.UriForFile(context, file);
                    intent.setDataAndType(data2, type);
                    // NO_HISTORY keeps the viewer out of the back stack, and the read grant lets
                    // the receiving app open the content URI returned by Util.UriForFile.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    context.startActivity(intent);
                    Log.v("yoyo:authorList", "clicked");


                } catch (ActivityNotFoundException anfe) {
                    // This is reached when no installed app accepts the intent for this MIME type.
                    parent.alert(context.getString(R.string.error_nopdfreader));
                }
            } else {
                parent.alert(parent.getString(R.string.alert_no_file_found));
            }

        } else {
            // Downloads start only when Connectivity reports a fast connection. Otherwise the user
            // is asked to check the connection and nothing changes.
            if (Connectivity.isConnectedFast(parent.getActivity())) {

                // The row switches to a grey download icon and shows its progress bar and a wait
                // popup before the task starts. The task receives the same bar and icon to update.
                ImageView img = (ImageView) v.findViewById(R.id.pdf);
                img.setImageResource(R.drawable.download_white);
                img.setColorFilter(ContextCompat.getColor(context, R.color.darkgrey), PorterDuff.Mode.SRC_ATOP);

                ProgressBar pb = (ProgressBar) v.findViewById(R.id.authorList_dl_pb);
                pb.setVisibility(View.VISIBLE);
                parent.getListener().showWaitPopup(parent.getView(), Gravity.CENTER);
                // When sync was skipped the filepath is fetched over plain HTTP. Otherwise the
                // CLOUD_TYPE preference picks the provider, and a value matching none of the four
                // names starts no task.
                if (parent.getListener().syncSkipped()) {
                    new InternetDownloadTask(context, parent, pb, img, groupPosition, childPosition).execute(data.filepath);
                } else if (cloud.equals("Dropbox")) {
                    new DropboxDownloadTask(parent, context, pb, img, dbPath, groupPosition, childPosition).execute(data.filepath);
                } else if (cloud.equals("Google Drive")) {
                    new GoogleDriveDownloadTask(parent, context, pb, img, dbPath, groupPosition, childPosition).execute(data.filepath);
                } else if (cloud.equals("OneDrive")) {
                    new OneDriveDownloadTask(parent, context, pb, img, dbPath, groupPosition, childPosition).execute(data.filepath);
                } else if (cloud.equals("OwnCloud")) {
                    new OwnCloudDownloadTask(parent, context, pb, img, dbPath, groupPosition, childPosition).execute(data.filepath);
                }
            } else {
                parent.alert(context.getString(R.string.alert_verifyconnection));
            }
        }
    }

    /**
     * Replaces only the child map, so its keys must still cover every current header.
     */
    public void update(HashMap<String, ArrayList<PaperData>> newChildList) {
        this.listDataChild = newChildList;
        notifyDataSetChanged();
    }

    /**
     * Replaces both the headers and the map together, which keeps group positions and lookups
     * consistent, then redraws.
     */
    public void updateAll(HashMap<String, ArrayList<PaperData>> newChildList, List<String> listDataHeader) {
        this.listDataChild = newChildList;
        this.listDataHeader = listDataHeader;
        notifyDataSetChanged();
    }

    /**
     * Remembers the row's group and child positions so onSuccess can find the paper that was
     * downloaded.
     */
    private class InternetDownloadTask extends HTTPPdfDownloader {
        int groupPosition;
        int childPosition;

        public InternetDownloadTask(Context context, ExtendedFragment parent, ProgressBar pb, ImageView img, int groupPosition, int childPosition) {
            super(context, parent, pb, img);
            this.groupPosition = groupPosition;
            this.childPosition = childPosition;
        }

        @Override
        protected void onSuccess() {
            super.onSuccess();
            // Positions are resolved against the lists as they are when the download finishes. The
            // paper is marked as fully downloaded, so its next tap takes the open branch of
            // openPdf. Putting the same list back under its key and calling updateAll triggers the
            // redraw.
            ArrayList<PaperData> papers = listDataChild.get(listDataHeader.get(groupPosition));
            papers.get(childPosition).setProgress(100);
            papers.get(childPosition).pdfDownloaded = true;
            listDataChild.put(listDataHeader.get(groupPosition), papers);
            updateAll(listDataChild, listDataHeader);
        }
    }

    /**
     * Same completion handling as InternetDownloadTask, on top of the OneDrive downloader, which
     * also receives dbPath.
     */
    private class OneDriveDownloadTask extends OneDrivePdfDownloader {
        int groupPosition;
        int childPosition;

        public OneDriveDownloadTask(ExtendedFragment parent, Context context, ProgressBar pb, ImageView img, String dbPath, int groupPosition, int childPosition) {
            super(parent, context, pb, img, dbPath);
            this.groupPosition = groupPosition;
            this.childPosition = childPosition;
        }

        @Override
        protected void onSuccess() {
            super.onSuccess();
            ArrayList<PaperData> papers = listDataChild.get(listDataHeader.get(groupPosition));
            papers.get(childPosition).setProgress(100);
            papers.get(childPosition).pdfDownloaded = true;
            listDataChild.put(listDataHeader.get(groupPosition), papers);
            updateAll(listDataChild, listDataHeader);
        }
    }

    /**
     * Same completion handling as InternetDownloadTask, on top of the OwnCloud downloader, which
     * also receives dbPath.
     */
    private class OwnCloudDownloadTask extends OwnCloudPdfDownloader {
        int groupPosition;
        int childPosition;

        public OwnCloudDownloadTask(ExtendedFragment parent, Context context, ProgressBar pb, ImageView img, String dbPath, int groupPosition, int childPosition) {
            super(parent, context, pb, img, dbPath);
            this.groupPosition = groupPosition;
            this.childPosition = childPosition;
        }

        @Override
        protected void onSuccess() {
            super.onSuccess();
            ArrayList<PaperData> papers = listDataChild.get(listDataHeader.get(groupPosition));
            papers.get(childPosition).setProgress(100);
            papers.get(childPosition).pdfDownloaded = true;
            listDataChild.put(listDataHeader.get(groupPosition), papers);
            updateAll(listDataChild, listDataHeader);
        }
    }

    /**
     * Same completion handling as InternetDownloadTask, on top of the Google Drive downloader,
     * which also receives dbPath.
     */
    private class GoogleDriveDownloadTask extends GoogleDrivePdfDownloader {
        int groupPosition;
        int childPosition;

        public GoogleDriveDownloadTask(ExtendedFragment parent, Context context, ProgressBar pb, ImageView img, String dbPath, int groupPosition, int childPosition) {
            super(parent, context, pb, img, dbPath);
            this.groupPosition = groupPosition;
            this.childPosition = childPosition;
        }

        @Override
        protected void onSuccess() {
            super.onSuccess();
            ArrayList<PaperData> papers = listDataChild.get(listDataHeader.get(groupPosition));
            papers.get(childPosition).setProgress(100);
            papers.get(childPosition).pdfDownloaded = true;
            listDataChild.put(listDataHeader.get(groupPosition), papers);
            updateAll(listDataChild, listDataHeader);
        }
    }

    /**
     * Same completion handling as InternetDownloadTask, on top of DropboxPdfDownloaderV2, which
     * also receives dbPath.
     */
    private class DropboxDownloadTask extends DropboxPdfDownloaderV2 {
        int groupPosition;
        int childPosition;

        public DropboxDownloadTask(ExtendedFragment parent, Context context, ProgressBar pb, ImageView img, String dbPath, int groupPosition, int childPosition) {
            super(parent, context, pb, img, dbPath);
            this.groupPosition = groupPosition;
            this.childPosition = childPosition;
        }

        @Override
        protected void onSuccess() {
            super.onSuccess();
            ArrayList<PaperData> papers = listDataChild.get(listDataHeader.get(groupPosition));
            papers.get(childPosition).setProgress(100);
            papers.get(childPosition).pdfDownloaded = true;
            listDataChild.put(listDataHeader.get(groupPosition), papers);
            updateAll(listDataChild, listDataHeader);
        }
    }
}
