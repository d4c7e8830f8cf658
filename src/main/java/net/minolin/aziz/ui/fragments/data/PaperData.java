/*
 * Mutable record for one library paper: bibliographic fields, identifiers, read and import
 * timestamps, PDF state, attachments, tags, label, rating, flag and fetched Altmetric data. Bulk
 * values arrive through one of two setAll overloads, single values through the setters, and
 * HTTPJSONRetriever stores its downloaded JSON here through setAltmetricJSON.
 */
package net.minolin.aziz.ui.fragments.data;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

import org.json.JSONObject;

public class PaperData {
    public float altmetric_score;
    public Drawable altmetric_image;

    public int progress = -1;
    /**
     * Only pdfDownloading has an explicit initializer; pdfDownloaded and pdfAvailable take Java's
     * default false, and isStandAloneFile starts true.
     */
    public boolean isStandAloneFile = true, pdfDownloaded, pdfDownloading = false, pdfAvailable;
    public String title, author, year, journal, uuid, filepath;
    /**
     * Boxed Double, so these stay null after the no-argument constructor unless set.
     */
    public Double lastread_date, imported_date;
    public ArrayList<AttachmentData> attachments;
    public String url;
    public boolean showBackSide = false;
    public int label, rating;
    /**
     * Defaults to "journalArticle" until a caller assigns another type.
     */
    public String type = "journalArticle";
    public boolean flag;
    public String noteContent;
    public String doi;
    public JSONObject altmetric_json;
    public String citekey;
    public ArrayList<String> tags;

    public PaperData() {

    }

    public PaperData(String title, String author, String year, String journal, String uuid, Double lastread_date, Double imported_date) {
        this.author = author;
        this.title = title;
        this.year = year;
        this.journal = journal;
        this.uuid = uuid;
        this.lastread_date = lastread_date;
        this.imported_date = imported_date;
    }

    /**
     * Fills the core fields plus PDF availability, download state, file path and citekey;
     * attachments and tags keep whatever they held.
     */
    public void setAll(String title, String author, String year, String journal, String uuid, Double lastread_date, Double imported_date,
                       boolean available, boolean downloaded, String filepath, String citekey) {

        this.author = author;
        this.title = title;
        this.year = year;
        this.journal = journal;
        this.uuid = uuid;
        this.lastread_date = lastread_date;
        this.imported_date = imported_date;
        this.pdfAvailable = available;
        this.pdfDownloaded = downloaded;
        this.filepath = filepath;
        this.citekey = citekey;
    }

    /**
     * Fills the core fields plus attachments, tags and citekey, leaving pdfAvailable,
     * pdfDownloaded and filepath unchanged, so the two overloads can be combined without one
     * clearing the other's fields.
     */
    public void setAll(String title, String author, String year, String journal,
                       String uuid, Double lastread_date, Double imported_date, ArrayList<AttachmentData> attachments,
                       ArrayList<String> tags, String citekey) {

        this.author = author;
        this.title = title;
        this.year = year;
        this.journal = journal;
        this.uuid = uuid;
        this.lastread_date = lastread_date;
        this.imported_date = imported_date;
        this.attachments = attachments;
        this.tags = tags;
        this.citekey = citekey;
    }

    public void setProgress(int i) {
        progress = i;
    }

    public void setLabel(int label) {
        this.label = label;
    }


    public void setRating(int rating) {
        this.rating = rating;
    }


    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public void setDOI(String doi) {
        this.doi = doi;
    }

    public void setAltmetricJSON(JSONObject json) {
        this.altmetric_json = json;

    }
}
