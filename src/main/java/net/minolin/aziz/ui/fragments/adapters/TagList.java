/*
 * Adapts tagged paper entries to an expandable list: each group is a tag and each child is a paper
 * under it. The list at listDataHeader gives the key into listDataChild. The list at
 * listDataHeaderFullname holds the display title at the same position, so the two must stay
 * aligned. Child rows show bibliographic fields and an icon whose image, tint and click action
 * depend on the entry's type and download state. A tap either opens a local file through
 * ACTION_VIEW or starts a download task chosen from shared preferences. Each task's onSuccess
 * marks the entry downloaded and calls updateAll so the row redraws.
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
import android.graphics.drawable.ColorDrawable;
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

public class TagList extends BaseExpandableListAdapter {
    protected LayoutInflater inflater;
    /**
     * A value of -1 means no custom row layout was set through setItemLayout, so getItemLayoutRes
     * falls back to the default.
     */
    int itemLayoutRes = -1;
    /**
     * Handed unchanged to every cloud download task constructor in openPdf.
     */
    String dbPath;
    private Activity context;
    /**
     * Keys into listDataChild; a key may be the full name followed by <color>value</color>, which
     * getGroupColor extracts.
     */
    private List<String> listDataHeader; // header titles
    private List<String> listDataHeaderFullname;
    private HashMap<String, ArrayList<PaperData>> listDataChild;
    CloudManager cloudManager;
    ExtendedFragment parent;

    public TagList(Activity context, List<String> listDataHeader, List<String> listDataHeaderFullname,
            HashMap<String, ArrayList<PaperData>> listChildData, CloudManager cloudManager, ExtendedFragment parent) {
        this.context = context;
        this.listDataHeader = listDataHeader;
        this.listDataChild = listChildData;
        this.listDataHeaderFullname = listDataHeaderFullname;
        this.cloudManager = cloudManager;
        this.parent = parent;
        // Obtained once from the activity and reused for every group and child row inflation.
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getGroupCount() {
        return this.listDataHeader.size();
    }

    /**
     * Each header key must have an entry in listDataChild, otherwise the lookup yields null and
     * size() fails.
     */
    public int getChildrenCount(int groupPosition) {
        return this.listDataChild.get(this.listDataHeader.get(groupPosition)).size();
    }

    public Object getGroup(int groupPosition) {
        return this.listDataHeaderFullname.get(groupPosition);
    }

    /**
     * Gets the color by stripping the full name plus "<color>" and then "</color>" from the key.
     * For example, "Reading<color>#FF0000</color>" with full name "Reading" yields "#FF0000".
     */
    public Object getGroupColor(int groupPosition) {
        // returns tag's color
        String resultColor = ((String) this.listDataHeader.get(groupPosition))
                .replace(((String) listDataHeaderFullname.get(groupPosition)) + "<color>", "").replace("</color>", "");
        // Keys without a color tag would otherwise return the bare name, which Color.parseColor
        // cannot read, so a dark grey default is used.
        if (!this.listDataHeader.get(groupPosition).contains("<color>"))
            resultColor = "#333333";
        return resultColor;
    }

    public Object getChild(int groupPosition, int childPosititon) {
        return this.listDataChild.get(this.listDataHeader.get(groupPosition)).get(childPosititon);
    }

    /**
     * Ids are plain positions, which matches hasStableIds returning false.
     */
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    public boolean hasStableIds() {
        return false;
    }

    /**
     * Reuses the recycled header view when given. The title comes from the full-name list and the
     * tint from the key's embedded color; an unparseable color string makes Color.parseColor throw
     * IllegalArgumentException.
     */
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        String headerTitle = (String) getGroup(groupPosition);
        String headerColor = (String) getGroupColor(groupPosition);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.fragment_tag_list_group, null);
        }

        TextView lblListHeader = (TextView) convertView.findViewById(R.id.lblListHeader);
        lblListHeader.setTypeface(null, Typeface.BOLD);
        lblListHeader.setTextColor(Color.parseColor(headerColor));
        lblListHeader.setText(headerTitle);

        return convertView;
    }

    void setItemLayout(int res) {
        itemLayoutRes = res;
    }

    int getItemLayoutRes() {
        // Returns the custom layout only when one was set, that is when the value is 0 or more.
        return (itemLayoutRes) > -1 ? itemLayoutRes : R.layout.fragment_tag_list_items;
    }

    /**
     * Fills the text fields from the PaperData entry, then picks the icon drawable and tint and
     * wires the icon's click action. Because rows are recycled, every bind must reset icon state
     * rather than rely on what a previous entry left.
     */
    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent) {

        final PaperData data = (PaperData) getChild(groupPosition, childPosition);
        if (convertView == null) {
            convertView = inflater.inflate(getItemLayoutRes(), null);
        }

        final TextView txtListChild = (TextView) convertView.findViewById(R.id.title);

        TextView author = (TextView) convertView.findViewById(R.id.author);
        author.setText(data.author);

        TextView journal = (TextView) convertView.findViewById(R.id.label_citekey);
        journal.setText(data.journal);

        TextView year = (TextView) convertView.findViewById(R.id.year);
        year.setText(data.year);

        txtListChild.setText(data.title);

        // img
        final ImageView pdf = (ImageView) convertView.findViewById(R.id.pdf);
        // This initial tint is replaced near the end of the method once the final color is known.
        pdf.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
        final View itemView = convertView;

        // Re-enables the icon because a recycled view may have been disabled while showing an
        // entry without attachments.
        pdf.setEnabled(true);
        pdf.setClickable(true);

        // Defaults used when no branch below picks another icon or color.
        int fileRes = R.drawable.document100;
        int fileColor = R.color.colorPrimary;

        // Standalone notes open their text in a dialog. Standalone attachments show one of three
        // states and always route taps to openPdf.
        if (data.isStandAloneFile) {
            switch (data.type) {
            case "note":
                fileRes = R.drawable.postits100;
                pdf.setOnClickListener(v -> {
                    new NoteReaderDialog(context, this.parent, data.noteContent);
                });
                break;
            case "attachment":
                // The three states are: downloaded, which shows the pdf icon in primary color;
                // available and not downloading, which shows the download icon in primary color;
                // and anything else, which shows the download icon in dark grey.
                if (data.pdfDownloaded) {
                    fileRes = R.drawable.pdf100;
                    fileColor = R.color.colorPrimary;
                }
                else if (data.pdfAvailable && !data.pdfDownloading) {
                    fileRes = R.drawable.download_white;
                    fileColor = R.color.colorPrimary;
                } else {
                    fileRes = R.drawable.download_white;
                    fileColor = R.color.darkgrey;
                }
                pdf.setOnClickListener(v -> {
                    openPdf(itemView, groupPosition, childPosition, data);
                });
                break;
            }
        } else {

            // Parent items get an icon per item type; unknown types keep the generic document
            // icon.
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
            default:
                break;
            }

            // Tapping shows a non-modal popup anchored to the icon that lists the attachments. Its
            // width is four fifths of the row, so a 500 px row gives a 400 px popup.
            if (data.attachments != null && data.attachments.size() > 0) {
                pdf.setOnClickListener(v -> {
                    ListPopupWindow showAttachment = new ListPopupWindow(context);
                    AttachmentList adapter = new AttachmentList(context, data.attachments, this.parent, cloudManager);
                    showAttachment.setAdapter(adapter);
                    showAttachment.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this.context,R.color.colorPrimaryDark)));
                    showAttachment.setModal(false);
                    showAttachment.setWidth((itemView.getWidth() * 4 / 5));
                    showAttachment.setAnchorView(pdf);
                    showAttachment.show();
                });
            }
            else {
                // Items with no attachments get a light grey icon that ignores taps.
                fileColor = R.color.light_grey;
                pdf.setEnabled(false);
                pdf.setClickable(false);
            }
        }

        // A row whose title equals the search-completed string is made tappable and opens its
        // file, overriding the choices made above.
        if (data.title.equals(context.getString(R.string.search_result_completed))) {
            pdf.setEnabled(true);
            pdf.setEnabled(true);
            pdf.setOnClickListener(v -> {
                openPdf(itemView, groupPosition, childPosition, data);
            });
        }

        // Applied last so the color chosen above wins over the initial primary tint.
        pdf.setColorFilter(ContextCompat.getColor(context, fileColor));
        pdf.setImageResource(fileRes);

        // END IMG

        return convertView;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Branches three ways. An already downloaded entry is resolved to a local File and opened.
     * Otherwise, on a fast connection, the icon is dimmed, progress is shown and a download task
     * is started. With no fast connection an alert is shown. The positions are passed on so the
     * task can find the entry again when it finishes.
     */
    public void openPdf(View v, int groupPosition, int childPosition, PaperData data) {
        SharedPreferences prefs = parent.getListener().getSharedPreferences();
        // Defaults apply when the preferences were never written.
        final String refManagerType = prefs.getString("REF_MANAGER_TYPE", "Papers");
        final String cloud = prefs.getString("CLOUD_TYPE", "Dropbox");
        String filename;
        File file = null;

        if (data.pdfDownloaded)// no need to reload already displayed file
        {
            // file name is available
            if (cloud.equals("Local")) {
                // With local storage the path is rebuilt from one of two folders. Example:
                // pdfFolder "/sdcard/P" and decoded path "/sdcard/P/a.pdf" give filename "a.pdf"
                // and file "/sdcard/P/a.pdf". Otherwise the patches folder is used as the base.
                String pdfFolder = prefs.getString("CLOUD_PDF_FOLDER_PATH","");
                String patchFolder = prefs.getString("PatchesFolder", "Unknown");
                // For this manager type the last path segment is dropped, so "/x/y/z" becomes
                // "/x/y".
                if (refManagerType.equals("Papers") && patchFolder.contains("/"))
                    patchFolder = patchFolder.substring(0, patchFolder.lastIndexOf("/"));

                filename = Util.uriDecode(data.filepath);
                parent.print("file name: " + filename);
                if (!pdfFolder.isEmpty() && filename.contains(pdfFolder))
                {
                    filename = filename.replace(pdfFolder+"/","");
                    file = new File(pdfFolder + "/" + filename);
                }
                else {
                    // Remove path
                    if (filename.contains(patchFolder))
                        filename = filename.replace(patchFolder + "/", "");
                    file = new File(patchFolder + "/" + filename);
                }
                parent.print("new file name: " + filename);

            } else {
                // Cloud-synced files live under the app files directory in the app's named folder,
                // at the entry's relative filepath.
                file = new File(parent.getAppFilesDir() + "/" +
                                context.getString(R.string.folder_name) + "/" + data.filepath);
            }

            if (file.exists()) {
                MimeTypeMap map = MimeTypeMap.getSingleton();
                // The name is URI-encoded before getFileExtensionFromUrl, which parses URL-style
                // strings; "my paper.pdf" becomes "my%20paper.pdf", which still yields "pdf".
                String nospaceName = Util.uriEncode(file.getName());
                String ext = MimeTypeMap.getFileExtensionFromUrl(nospaceName);
                String type = map.getMimeTypeFromExtension(ext);
                // Unknown extensions fall back to a wildcard type so any viewer can be offered.
                if (type == null)
                    type = "*/*";
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Util.UriForFile(context, file), type);
                    // The grant flag lets the receiving viewer read the URI built for
                    // the file.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    context.startActivity(intent);

                    Log.v("yoyo:authorList", "clicked");
                } catch (ActivityNotFoundException e) {
                    // Raised when no installed app handles ACTION_VIEW for this type.
                    parent.alert(context.getString(R.string.error_nopdfreader));
                }
            }
            else
                parent.alert(parent.getString(R.string.alert_no_file_found));

        }

        else if (Connectivity.isConnectedFast(parent.getActivity())) {
            // The row shows a grey download icon and a progress bar while the task runs; the task
            // receives both views to update.
            ImageView img = (ImageView) v.findViewById(R.id.pdf);
            img.setImageResource(R.drawable.download_white);
            img.setColorFilter(ContextCompat.getColor(context, R.color.darkgrey), PorterDuff.Mode.SRC_ATOP);

            ProgressBar pb = (ProgressBar) v.findViewById(R.id.tagList_dl_pb);
            pb.setVisibility(View.VISIBLE);
            parent.getListener().showWaitPopup(parent.getView(), Gravity.CENTER);

            // download directly when sync was skipped, otherwise through the configured cloud
            if (parent.getListener().syncSkipped())
                new InternetDownloadTask(context, parent, pb, img, groupPosition, childPosition).execute(data.filepath);
            else {

                // Dispatches on the configured cloud name; a value matching none of these four
                // starts no task.
                if (cloud.equals("Dropbox")) {
                    new DropboxDownloadTask(parent, context, pb, img, dbPath, groupPosition, childPosition)
                            .execute(data.filepath);
                } else if (cloud.equals("Google Drive")) {
                    new GoogleDriveDownloadTask(parent, context, pb, img, dbPath, groupPosition, childPosition)
                            .execute(data.filepath);
                } else if (cloud.equals("OneDrive")) {
                    new OneDriveDownloadTask(parent, context, pb, img, dbPath, groupPosition, childPosition)
                            .execute(data.filepath);
                } else if (cloud.equals("OwnCloud")) {
                    new OwnCloudDownloadTask(parent, context, pb, img, dbPath, groupPosition, childPosition)
                            .execute(data.filepath);
                }
            }
        } else {
            parent.alert(context.getString(R.string.alert_verifyconnection));
        }
    }

    /**
     * Swaps only the child map, so it must still hold a key for every current header.
     */
    public void update(HashMap<String, ArrayList<PaperData>> list) {
        this.listDataChild = list;
        this.notifyDataSetChanged();
    }

    /**
     * Replaces the map and both header lists together, which keeps their positions aligned, then
     * triggers a redraw.
     */
    public void updateAll(HashMap<String, ArrayList<PaperData>> list, List<String> lheader,
            List<String> lheaderFullName) {

        this.listDataChild = list;

        this.listDataHeader = lheader;
        this.listDataHeaderFullname = lheaderFullName;

        this.notifyDataSetChanged();
    }

    /**
     * Direct HTTP download used when sync was skipped; it remembers the row positions so
     * completion can find the entry.
     */
    private class InternetDownloadTask extends HTTPPdfDownloader {
        int groupPosition;
        int childPosition;

        public InternetDownloadTask(Context context, ExtendedFragment parent, ProgressBar dialog, ImageView pdfView,
                int groupPosition, int childPosition) {
            super(context, parent, dialog, pdfView);
            this.groupPosition = groupPosition;
            this.childPosition = childPosition;
        }

        @Override
        protected void onSuccess() {

            // The superclass handling runs first, then the entry is marked complete.
            super.onSuccess();

            ArrayList<PaperData> rowData;
            // The positions captured at tap time index whatever lists the adapter holds when the
            // download finishes.
            rowData = listDataChild.get((String) listDataHeader.get(groupPosition));

            // done :
            rowData.get(childPosition).setProgress(100);
            rowData.get(childPosition).pdfDownloaded = true;

            // Stores the same list back under its key, then updateAll with the current fields
            // calls notifyDataSetChanged so the row redraws with the downloaded icon.
            listDataChild.put(TagList.this.listDataHeader.get(groupPosition), rowData);
            TagList.this.updateAll(listDataChild, listDataHeader, listDataHeaderFullname);
        }
    }

    /**
     * Same completion handling as InternetDownloadTask on top of the OneDrive downloader, which
     * also receives dbPath.
     */
    private class OneDriveDownloadTask extends OneDrivePdfDownloader {
        int groupPosition;
        int childPosition;

        public OneDriveDownloadTask(ExtendedFragment parent, Context context, ProgressBar dialog, ImageView pdfView,
                String dbPath, int groupPosition, int childPosition) {
            super(parent, context, dialog, pdfView, dbPath);
            this.groupPosition = groupPosition;
            this.childPosition = childPosition;
        }

        @Override
        protected void onSuccess() {

            super.onSuccess();

            ArrayList<PaperData> rowData;
            rowData = listDataChild.get((String) listDataHeader.get(groupPosition));

            // done :
            rowData.get(childPosition).setProgress(100);
            // Setting this flag makes the next tap on the row open the local file instead of
            // downloading again.
            rowData.get(childPosition).pdfDownloaded = true;

            listDataChild.put(TagList.this.listDataHeader.get(groupPosition), rowData);
            TagList.this.updateAll(listDataChild, listDataHeader, listDataHeaderFullname);
        }
    }

    /**
     * Same completion handling on top of the ownCloud downloader.
     */
    private class OwnCloudDownloadTask extends OwnCloudPdfDownloader {
        int groupPosition;
        int childPosition;

        public OwnCloudDownloadTask(ExtendedFragment parent, Context context, ProgressBar dialog, ImageView pdfView,
                String dbPath, int groupPosition, int childPosition) {
            super(parent, context, dialog, pdfView, dbPath);
            this.groupPosition = groupPosition;
            this.childPosition = childPosition;
        }

        @Override
        protected void onSuccess() {

            super.onSuccess();

            ArrayList<PaperData> rowData;
            rowData = listDataChild.get((String) listDataHeader.get(groupPosition));

            // done :
            rowData.get(childPosition).setProgress(100);
            // Progress is forced to 100 and the entry flagged as downloaded before the redraw.
            rowData.get(childPosition).pdfDownloaded = true;

            listDataChild.put(TagList.this.listDataHeader.get(groupPosition), rowData);
            TagList.this.updateAll(listDataChild, listDataHeader, listDataHeaderFullname);
        }
    }

    /**
     * Same completion handling on top of the Google Drive downloader.
     */
    private class GoogleDriveDownloadTask extends GoogleDrivePdfDownloader {
        int groupPosition;
        int childPosition;

        public GoogleDriveDownloadTask(ExtendedFragment parent, Context context, ProgressBar dialog, ImageView pdfView,
                String dbPath, int groupPosition, int childPosition) {
            super(parent, context, dialog, pdfView, dbPath);
            this.groupPosition = groupPosition;
            this.childPosition = childPosition;
        }

        @Override
        protected void onSuccess() {

            super.onSuccess();

            ArrayList<PaperData> rowData;
            rowData = listDataChild.get((String) listDataHeader.get(groupPosition));

            // done :
            rowData.get(childPosition).setProgress(100);
            rowData.get(childPosition).pdfDownloaded = true;

            listDataChild.put(TagList.this.listDataHeader.get(groupPosition), rowData);
            // The redraw is what replaces the grey download icon set in openPdf.
            TagList.this.updateAll(listDataChild, listDataHeader, listDataHeaderFullname);
        }
    }

    /**
     * Same completion handling on top of the Dropbox downloader.
     */
    private class DropboxDownloadTask extends DropboxPdfDownloaderV2 {
        int groupPosition;
        int childPosition;

        public DropboxDownloadTask(ExtendedFragment parent, Context context, ProgressBar dialog, ImageView pdfView,
                String dbPath, int groupPosition, int childPosition) {
            super(parent, context, dialog, pdfView, dbPath);
            this.groupPosition = groupPosition;
            this.childPosition = childPosition;
        }

        @Override
        protected void onSuccess() {

            super.onSuccess();

            ArrayList<PaperData> rowData;
            rowData = listDataChild.get((String) listDataHeader.get(groupPosition));

            // done :
            rowData.get(childPosition).setProgress(100);
            rowData.get(childPosition).pdfDownloaded = true;

            listDataChild.put(TagList.this.listDataHeader.get(groupPosition), rowData);
            // Refreshes the whole list so the finished row shows its downloaded state.
            TagList.this.updateAll(listDataChild, listDataHeader, listDataHeaderFullname);
        }
    }

}
