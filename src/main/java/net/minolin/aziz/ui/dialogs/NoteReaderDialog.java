/*
 * Renders a note's HTML in a WebView with JavaScript off and shows itself once the page finishes
 * loading, so constructing it is enough to display it.
 */
package net.minolin.aziz.ui.dialogs;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.minolin.aziz.R;
import net.minolin.aziz.ui.fragments.ExtendedFragment;
import net.minolin.aziz.ui.fragments.adapters.AttachmentList;

/**
 * Dialog showing the HTML content of a note; it is shown once the page has loaded.
 *
 */
public class NoteReaderDialog extends ExtendedDialog {


    private AttachmentList adapter;
    private ExtendedFragment parent;
    private final String noteContent;

    public NoteReaderDialog(Activity context, ExtendedFragment parent, String noteContent) {
        super(context);
        setContentView(R.layout.dialog_note_reader);
        this.parent = parent;
        this.noteContent = noteContent;

        WebView note_view = (WebView) findViewById(R.id.note_webview);
        note_view.getSettings().setJavaScriptEnabled(false);
        // The HTML comes straight from the string as UTF-8, with an empty base URL and an empty
        // history URL.
        note_view.loadDataWithBaseURL("", noteContent,"text/html", "UTF-8", "");
        // Each finished page load calls show() on this dialog.
        note_view.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                show();
            }
        });
    }

}
