/*
 * Plain mutable record for one item under a paper (a file attachment, a note or a link) with its
 * title, path, URL, note text, download state and bibliographic fields, read and written directly
 * by callers.
 */
package net.minolin.aziz.ui.fragments.data;

import java.util.List;

public class AttachmentData {
    public enum Type {ATTACHMENT, NOTE, URL}
    public String title, filepath, url, uuid, noteContent;
    public Type type;
    public boolean pdfDownloaded, pdfAvailable, pdfDownloading = false;
    /**
     * Stays -1 until setProgress stores a value.
     */
    public int progress = -1;
    public String author;
    public String year;
    public String journal;
    public List<String> tags;


    public AttachmentData(){

    }

    public AttachmentData(String title, String type, String uuid){
        this.title = title;
        // Only "attachment" and "note" are mapped, so any other string, "url" included, leaves
        // type null until it is assigned directly; a null type string makes the switch throw
        // NullPointerException.
        switch (type){
            case "attachment": this.type = Type.ATTACHMENT; break;
            case "note": this.type = Type.NOTE; break;
        }
        this.uuid = uuid;
    }

    public void setProgress(int i){
        progress = i;
    }

}
