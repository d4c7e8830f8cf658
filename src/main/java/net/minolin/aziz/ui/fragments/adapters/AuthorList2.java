/*
 * Feeds an expandable list whose groups are header strings, each mapped to a list of
 * SuperPaperData children, and builds one row per paper showing title, author, journal, year and
 * an icon chosen from the item's kind and download state. Tapping the icon shows a note dialog,
 * pops up the paper's attachments, opens a downloaded file in another app, or starts a download
 * whose task is chosen from the "CLOUD_TYPE" preference. Each download task keeps the group and
 * child position it was started for. When the download succeeds, the task marks that child's
 * PaperData as downloaded and calls updateAll so the list redraws. The header list and the child
 * map are shared with those tasks, and update or updateAll can replace them at any time.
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
import net.minolin.aziz.ui.fragments.data.SuperPaperData;
import net.minolin.aziz.util.net.HTTPPdfDownloader;
import net.minolin.util.Util;
import net.minolin.util.net.Connectivity;

/**
 * Adapter for papers grouped under header titles; group ids are group positions and child ids are
 * child positions.
 */
public class AuthorList2 extends BaseExpandableListAdapter {
    /**
     * Activity used to inflate rows, read colors and strings, build popups and dialogs, and start
     * viewer activities.
     */
    private Activity context;
    /**
     * Handed unchanged to every cloud download task as its dbPath argument.
     */
    String dbPath;


    /**
     * Group order: group i is drawn with listDataHeader.get(i), and its children are the map entry
     * under that same string.
     */
    private List<String> listDataHeader; // header titles
    // child data keyed by header title
    private HashMap<String, ArrayList<SuperPaperData>> listDataChild;
    /**
     * Hosting fragment that supplies preferences, alerts, the app files directory and the wait
     * popup; the getGroupView and getChildView parameters named parent hide it, so the lambdas
     * write this.parent.
     */
    public ExtendedFragment parent;


    /**
     * Passed to each AttachmentList built for the attachment popup.
     */
    CloudManager cloudManager;

    protected LayoutInflater inflater;
    /**
     * -1 means no layout was set, so getItemLayoutRes falls back to the author item layout.
     */
    int itemLayoutRes = -1;

    public AuthorList2(Activity context, List<String> listDataHeader,
                       HashMap<String, ArrayList<SuperPaperData>> listChildData,
                       CloudManager cloudManager, ExtendedFragment parent) {
        this.context = context;
        this.listDataHeader = listDataHeader;
        this.listDataChild = listChildData;
        this.cloudManager = cloudManager;
        this.parent = parent;
        // Inflater fetched once from the activity and reused for every group and child row.
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public int getGroupCount() {
        return this.listDataHeader.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every header must be a key in listDataChild; a header with no entry makes get return
        // null and the size call throws.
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

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Only the child position is returned, so children of different groups get the same id;
        // hasStableIds reports false.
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

        // A recycled header view is reused and only its label is rewritten; a new one is inflated
        // only when none is passed.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.fragment_author_list_group, null);

        }

        TextView lblListHeader = (TextView) convertView.findViewById(R.id.lblListHeader);
        // A null typeface with BOLD keeps the default family in its bold style.
        lblListHeader.setTypeface(null, Typeface.BOLD);
        lblListHeader.setText(headerTitle);

        return convertView;
    }

    void setItemLayout(int res){
        itemLayoutRes = res;
    }
    int getItemLayoutRes(){
        // For example, after CollectionList2 calls setItemLayout with the collection item layout,
        // rows use that layout; while the field is still -1, rows use fragment_author_list_items.
        return itemLayoutRes > -1?itemLayoutRes:R.layout.fragment_author_list_items;
    }
    /**
     * Builds either a paper row or returns an embedded list view, depending on the child's
     * isHeader flag.
     */
    @Override
    public View getChildView(final int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {


        View view;

        SuperPaperData obj = (SuperPaperData) getChild(groupPosition, childPosition);
        // Children flagged isHeader carry a ready-made list view in mListView instead of paper
        // data.
        if (!obj.isHeader) {  // the child is a paper
            final PaperData data = obj.pd;
            // convertView is not reused, so a fresh row is inflated from the current item layout
            // on every call.
            view = inflater.inflate(getItemLayoutRes(), null);

            TextView txtListChild = (TextView) view.findViewById(R.id.title);
            TextView author = (TextView)view.findViewById(R.id.author);
            // Each field is checked for null because the chosen item layout need not contain every
            // one of these views.
            if (author != null){
                author.setText(data.author);
            }

            // The journal name is shown in the view with the id label_citekey.
            TextView journal = (TextView)view.findViewById(R.id.label_citekey);
            if (journal != null){
                journal.setText(data.journal);
            }

            TextView year= (TextView)view.findViewById(R.id.year);
            if (year != null){
                year.setText(data.year);
            }
            if (txtListChild != null){
                txtListChild.setText(data.title);
            }

            final ImageView pdf = (ImageView) view.findViewById(R.id.pdf);
            if (pdf != null) {
                pdf.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary),
                        PorterDuff.Mode.SRC_ATOP);

                // Final copy of the row so the click lambdas can pass it to openPdf, which finds
                // the row's icon and progress bar in it.
                final View view2 = view;
                pdf.setEnabled(true);
                pdf.setClickable(true);
                // Defaults are a document icon tinted with the primary color; types matching no
                // case below keep them.
                int fileRes = R.drawable.document100;
                int fileColor = R.color.colorPrimary;

                /**
                 * If the "PaperData" object is obtained from the query on StandAloneFiles table,
                 */
                if (data.isStandAloneFile){
                    // Standalone notes open a NoteReaderDialog with the note text, and standalone
                    // attachments go through openPdf; other standalone types keep the default icon
                    // and get no listener.
                    switch (data.type) {
                        case "note":
                            fileRes = R.drawable.postits100;

                            pdf.setOnClickListener(v -> new NoteReaderDialog(context, this.parent, data.noteContent));
                            break;
                        case "attachment":
                            // Three states: downloaded gives the PDF icon in primary; available
                            // and not downloading gives the download icon in primary; anything
                            // else, such as a download in progress, gives the download icon in
                            // dark grey.
                            if (data.pdfDownloaded) {
                                fileRes = R.drawable.pdf100;
                                fileColor = R.color.colorPrimary;
                            } else if (data.pdfAvailable && !data.pdfDownloading) {
                                fileRes = R.drawable.download_white;
                                fileColor = R.color.colorPrimary;
                            } else {
                                fileRes = R.drawable.download_white;
                                fileColor = R.color.darkgrey;
                            }
                            pdf.setOnClickListener(v -> openPdf(view2, groupPosition, childPosition,data));
                            break;
                    }
                }else { // The paper is a normal reference, and could possibly have attachments
                    // Picks the icon from the reference type; journal articles and any unlisted
                    // type keep the document icon.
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
                    /*If this paper has attached files related to it*/
                    if (data.attachments != null && data.attachments.size() > 0) {
                        pdf.setOnClickListener(v -> {

                            // A new popup and a new AttachmentList are built on every tap, so they
                            // always show the paper's current attachments.
                            ListPopupWindow showAttachment = new ListPopupWindow(context);

                            AttachmentList adapter = new AttachmentList(context, data.attachments, this.parent, cloudManager);

                            showAttachment.setAdapter(adapter);

                            showAttachment.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(context, R.color.colorPrimaryDark)));
                            showAttachment.setModal(false);
                            // The popup is four fifths of the row width; a 500 px row gives 400
                            // px, using integer division.
                            showAttachment.setWidth(view2.getWidth() * 4 / 5);


                            // Anchored to the icon so the list drops down from the tapped row.
                            showAttachment.setAnchorView(pdf);
                            showAttachment.show();
                        });

                    } else { /*In case the reference has no related file*/
                        // The icon is tinted light grey and neither enabled nor clickable, so the
                        // tap does nothing.
                        fileColor = R.color.light_grey;
                        pdf.setEnabled(false);
                        pdf.setClickable(false);
                    }
                }

                // A row whose title equals the search-result-completed string is re-enabled and
                // routed to openPdf, replacing any listener or disabled state set above; setting a
                // click listener also makes the view clickable again.
                if (data.title.equals(context.getString(R.string.search_result_completed))) {
                    pdf.setEnabled(true);
                    pdf.setEnabled(true);

                    pdf.setOnClickListener(v -> openPdf(view2, groupPosition, childPosition,data));
                }

                // The one-argument setColorFilter applies fileColor with SRC_ATOP, replacing the
                // primary tint applied earlier.
                pdf.setColorFilter(ContextCompat.getColor(context, fileColor));
                pdf.setImageResource(fileRes);
            }

        } else {    // The child is actually a list view
            // The stored list view is returned as the row itself, with a minimum height of 300 px.
            view = obj.mListView;
            view.setMinimumHeight(300);
        }
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }


    /**
     * Open a "PaperData" that has an attachment or a standalone file which has been downloaded,
     * or start downloading it when it is not available yet.
     */
    public void openPdf(View v, int groupPosition, int childPosition, PaperData data){
        // Preference defaults apply when a key is unset: cloud "Dropbox" and reference manager
        // "Papers".
        SharedPreferences prefs = parent.getListener().getSharedPreferences();
        String cloud = prefs.getString("CLOUD_TYPE", "Dropbox");

        String refManagerType = prefs.getString("REF_MANAGER_TYPE", "Papers");
        File file;
        // A downloaded file is resolved to a local path; otherwise a download may start.
        if (data.pdfDownloaded) {

            // "Local" resolves the path against the user's configured folders; any other cloud
            // keeps downloads under the app files directory.
            if (cloud.equals("Local")) {

                // Without a PatchesFolder preference the base folder is the literal "Unknown".
                String patchFolder = prefs.getString("PatchesFolder", "Unknown");
                String pdfFolder = prefs.getString("CLOUD_PDF_FOLDER_PATH", "");
                if (refManagerType.equals("Papers") && patchFolder.contains("/")) {
                    // Drops the last path segment, e.g. "/sd/Lib/Patches" becomes "/sd/Lib".
                    // A PatchesFolder without "/" is kept as it is.
                    patchFolder = patchFolder.substring(0, patchFolder.lastIndexOf("/"));
                }
                // The stored path is URI-decoded before it is matched against the plain folder
                // strings.
                String filename = Util.uriDecode(data.filepath);
                parent.print("file name: " + filename);
                /*
                If the file path contains the PDF folder
                  --> strip this part to create a correct path for the file

                Else
                => strip the whole patches folder from the filename
                 */
                if (!pdfFolder.isEmpty() && filename.contains(pdfFolder)) {
                    // Example: pdfFolder "/sd/PDF" and filename "/sd/PDF/a/b.pdf" give "a/b.pdf",
                    // so the file is "/sd/PDF/a/b.pdf".
                    filename = filename.replace(pdfFolder + "/", "");
                    file = new File(pdfFolder + "/" + filename);

                } else {
                    // Example: patchFolder "/sd/Lib" and filename "/sd/Lib/x.pdf" give "x.pdf" and
                    // the file "/sd/Lib/x.pdf"; a relative "x.pdf" has no prefix and is appended
                    // unchanged.
                    if (filename.contains(patchFolder)) {
                        filename = filename.replace(patchFolder + "/", "");
                    }
                    file = new File(patchFolder + "/" + filename);
                }
                parent.print("new file name: " + filename);
            } else {
                // Cloud downloads live under the app files directory in the folder named by
                // folder_name, followed by the stored filepath.
                file = new File(
                        parent.getAppFilesDir() + "/"
                                + context.getString(R.string.folder_name)
                                + "/" + data.filepath);

            }

            // A file that is missing on disk leads to the no-file-found alert instead of a viewer.
            if (file.exists()) {

                MimeTypeMap map = MimeTypeMap.getSingleton();
                // The name is URI-encoded because getFileExtensionFromUrl finds no extension in
                // names containing characters such as spaces; "my paper.pdf" becomes
                // "my%20paper.pdf", which yields "pdf".
                String nospaceName = Util.uriEncode(file.getName());
                String ext = MimeTypeMap.getFileExtensionFromUrl(nospaceName);

                String type = map.getMimeTypeFromExtension(ext);

                if (type == null)
                    type = "*/*";
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri data2 = Util.UriForFile(context, file);

                    intent.setDataAndType(data2, type);
                    // NO_HISTORY keeps the viewer out of the back stack, and the read-permission
                    // flag lets the viewer open the URI built by Util.UriForFile.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    context.startActivity(intent);
                    Log.v("yoyo:authorList", "clicked");
                } catch (ActivityNotFoundException e) {
                    parent.alert(context.getString(R.string.error_nopdfreader));

                }
            } else {
                parent.alert(parent.getString(R.string.alert_no_file_found));
            }

        } else if (Connectivity.isConnectedFast(parent.getActivity())) {
            // Before the task starts, the row icon switches to the grey download icon, the row's
            // progress bar is shown, and the fragment's wait popup is displayed.
            ImageView img = (ImageView) v.findViewById(R.id.pdf);
            img.setImageResource(R.drawable.download_white);
            img.setColorFilter(ContextCompat.getColor(context, R.color.darkgrey), PorterDuff.Mode.SRC_ATOP);
            ProgressBar pb = (ProgressBar) v.findViewById(R.id.authorList_dl_pb);
            pb.setVisibility(View.VISIBLE);
            parent.getListener().showWaitPopup(parent.getView(), Gravity.CENTER);


            // When sync was skipped, the filepath is fetched over plain HTTP; otherwise the task
            // is chosen by CLOUD_TYPE, and a value matching none of the four names starts no task.
            if(parent.getListener().syncSkipped()){
                new InternetDownloadTask(context, parent, pb, img, groupPosition, childPosition)
                        .execute(data.filepath);
            }else {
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
            // Reached only when the file is not downloaded and Connectivity reports no fast
            // connection.
            parent.alert(context.getString(R.string.alert_verifyconnection));
        }
    }



    /**
     * Replaces only the children; every current header must still be a key in the new map.
     */
    public void update(HashMap<String, ArrayList<SuperPaperData>> newChildList) {
        this.listDataChild = newChildList;
        notifyDataSetChanged();
    }

    /**
     * Replaces both the headers and the children, then redraws the list.
     */
    public void updateAll(HashMap<String, ArrayList<SuperPaperData>> newChildList, List<String> listDataHeader) {
        this.listDataChild = newChildList;
        this.listDataHeader = listDataHeader;
        notifyDataSetChanged();
    }
    /**
     * Only download files from HTTP source (without cloud services involved)
     */
    private class InternetDownloadTask extends HTTPPdfDownloader {

        /**
         * The positions are looked up in whatever header list and child map the adapter holds when
         * the download finishes.
         */
        int groupPosition;
        int childPosition;

        public InternetDownloadTask(Context context, ExtendedFragment parent,
                                    ProgressBar pb, ImageView img, int groupPosition, int childPosition) {
            super(context, parent, pb, img);
            this.groupPosition = groupPosition;
            this.childPosition = childPosition;
        }

        @Override
        protected void onSuccess() {
            // The downloader's own success handling runs first, then this child is marked as
            // finished.
            super.onSuccess();
            ArrayList<SuperPaperData> papers = listDataChild.get(listDataHeader.get(groupPosition));
            papers.get(childPosition).pd.setProgress(100);
            // Once pdfDownloaded is true, the next tap on this row opens the file instead of
            // downloading it again.
            papers.get(childPosition).pd.pdfDownloaded = true;
            // The same list is stored back under its key, and updateAll with the adapter's own
            // fields only triggers notifyDataSetChanged.
            listDataChild.put(listDataHeader.get(groupPosition), papers);
            updateAll(listDataChild, listDataHeader);
        }
    }

    /**
     * Downloads through OneDrive using dbPath, and on success updates the child the same way
     * InternetDownloadTask does.
     */
    private class OneDriveDownloadTask extends OneDrivePdfDownloader {
        int groupPosition;
        int childPosition;

        public OneDriveDownloadTask(ExtendedFragment parent, Context context,
                                    ProgressBar pb, ImageView img, String dbPath, int groupPosition, int childPosition) {
            super(parent, context, pb, img, dbPath);
            this.groupPosition = groupPosition;
            this.childPosition = childPosition;
        }

        @Override
        protected void onSuccess() {
            super.onSuccess();
            ArrayList<SuperPaperData> papers = listDataChild.get(listDataHeader.get(groupPosition));
            papers.get(childPosition).pd.setProgress(100);
            papers.get(childPosition).pd.pdfDownloaded = true;
            listDataChild.put(listDataHeader.get(groupPosition), papers);
            updateAll(listDataChild, listDataHeader);
        }
    }

    /**
     * Downloads through ownCloud using dbPath, and on success marks the child downloaded with
     * progress 100 before redrawing.
     */
    private class OwnCloudDownloadTask extends OwnCloudPdfDownloader {
        int groupPosition;
        int childPosition;

        public OwnCloudDownloadTask(ExtendedFragment parent, Context context,
                                    ProgressBar pb, ImageView img, String dbPath, int groupPosition, int childPosition) {
            super(parent, context, pb, img, dbPath);
            this.groupPosition = groupPosition;
            this.childPosition = childPosition;
        }

        @Override
        protected void onSuccess() {
            super.onSuccess();
            ArrayList<SuperPaperData> papers = listDataChild.get(listDataHeader.get(groupPosition));
            papers.get(childPosition).pd.setProgress(100);
            papers.get(childPosition).pd.pdfDownloaded = true;
            listDataChild.put(listDataHeader.get(groupPosition), papers);
            updateAll(listDataChild, listDataHeader);
        }
    }
    /**
     * Downloads through Google Drive using dbPath, and on success marks the child downloaded with
     * progress 100 before redrawing.
     */
    private class GoogleDriveDownloadTask extends GoogleDrivePdfDownloader {

        int groupPosition;
        int childPosition;

        public GoogleDriveDownloadTask(ExtendedFragment parent, Context context,
                                       ProgressBar pb, ImageView img, String dbPath, int groupPosition, int childPosition) {
            super(parent, context, pb, img, dbPath);
            this.groupPosition = groupPosition;
            this.childPosition = childPosition;
        }

        @Override
        protected void onSuccess() {
            super.onSuccess();
            ArrayList<SuperPaperData> papers = listDataChild.get(listDataHeader.get(groupPosition));
            papers.get(childPosition).pd.setProgress(100);
            papers.get(childPosition).pd.pdfDownloaded = true;
            listDataChild.put(listDataHeader.get(groupPosition), papers);
            updateAll(listDataChild, listDataHeader);
        }
    }
    /**
     * Downloads through Dropbox using dbPath, and on success marks the child downloaded with
     * progress 100 before redrawing.
     */
    private class DropboxDownloadTask extends DropboxPdfDownloaderV2 {

        int groupPosition;
        int childPosition;

        public DropboxDownloadTask(ExtendedFragment parent, Context context,
                                   ProgressBar pb, ImageView img, String dbPath, int groupPosition, int childPosition) {
            super(parent, context, pb, img, dbPath);
            this.groupPosition = groupPosition;
            this.childPosition = childPosition;
        }

        @Override
        protected void onSuccess() {
            super.onSuccess();
            ArrayList<SuperPaperData> papers = listDataChild.get(listDataHeader.get(groupPosition));
            papers.get(childPosition).pd.setProgress(100);
            papers.get(childPosition).pd.pdfDownloaded = true;
            listDataChild.put(listDataHeader.get(groupPosition), papers);
            updateAll(listDataChild, listDataHeader);
        }
    }
}
