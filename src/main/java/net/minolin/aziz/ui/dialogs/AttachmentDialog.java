/*
 * Shows a dialog listing attachments. The constructor inflates the attachment list layout and
 * binds an AttachmentList adapter to its ListView. The adapter is built from the given attachment
 * list, the parent fragment and the cloud manager, so all item handling lives in that adapter and
 * none in this dialog.
 */
package net.minolin.aziz.ui.dialogs;

import android.app.Activity;
import android.widget.ListView;

import java.util.List;

import net.minolin.aziz.R;
import net.minolin.aziz.cloud.CloudManager;
import net.minolin.aziz.ui.fragments.ExtendedFragment;
import net.minolin.aziz.ui.fragments.adapters.AttachmentList;
import net.minolin.aziz.ui.fragments.data.AttachmentData;

public class AttachmentDialog extends ExtendedDialog {

    private AttachmentList adapter;
    private List<AttachmentData> attachments;
    private ExtendedFragment parent;
    private CloudManager cloudManager;


    public AttachmentDialog(Activity context, ExtendedFragment parent, List<AttachmentData> attachments, CloudManager cloudManager) {
        super(context);
        setContentView(R.layout.fragment_papers_attachment_list);
        this.parent = parent;
        this.attachments = attachments;
        this.cloudManager=cloudManager;
        adapter = new AttachmentList(context, this.attachments, this.parent,this.cloudManager);
        ListView listView = (ListView)findViewById(R.id.attachment_list);
        listView.setAdapter(adapter);
    }
}
