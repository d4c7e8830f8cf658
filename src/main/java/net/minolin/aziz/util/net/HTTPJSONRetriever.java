/*
 * Fetches a JSON document off the UI thread and attaches it to a PaperData. onPreExecute takes a
 * partial wake lock, doInBackground reads the first URL through Util.getJSON, and onPostExecute
 * releases the lock and stores the result with setAltmetricJSON. If the task is cancelled,
 * AsyncTask calls onCancelled instead, which releases the lock and reports the cancellation. The
 * first constructor supplies a fragment for messages; the loader constructor leaves parent null,
 * so messages go to the log.
 */
package net.minolin.aziz.util.net;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;

import net.minolin.aziz.R;
import net.minolin.aziz.refmanagers.papers.PapersDatabaseLoader;
import net.minolin.aziz.ui.fragments.ExtendedFragment;
import net.minolin.aziz.ui.fragments.data.PaperData;
import net.minolin.util.Util;

import org.json.JSONObject;

/**
 * Code for downloading JSON files...
 */
public class HTTPJSONRetriever extends AsyncTask<String, Integer, JSONObject> {
    long totalBytes = 0;
    String errorMsg = "";
    /**
     * Null when built with the loader constructor; each message branch in onCancelled checks it
     * before printing.
     */
    ExtendedFragment parent;
    PaperData pv;
    public PapersDatabaseLoader pdl;
    private Activity context;

    private PowerManager.WakeLock mWakeLock;


    public HTTPJSONRetriever(Activity context, ExtendedFragment parent, PaperData pv) {
        this.context = context;
        this.parent = parent;
        this.pv = pv;
    }

    public HTTPJSONRetriever(Activity context, PaperData pv, PapersDatabaseLoader pdl) {//fromloader
        this.context = context;
        this.pv = pv;
        this.pdl = pdl;
    }

    @Override
    protected JSONObject doInBackground(String... sUrl) {
        // Only the first URL given to execute is used; further arguments are ignored.
        return Util.getJSON(sUrl[0]);

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // take CPU lock to prevent CPU from going off if the user
        // presses the power button during download
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Held for the whole task; AsyncTask ends with either onPostExecute or onCancelled, and
        // each releases it.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                getClass().getName());
        mWakeLock.acquire();
        Log.v("HTTPJR", "onPreExecute()");
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
    }

    @Override
    protected void onCancelled(JSONObject result) {
        super.onCancelled(result);
        Log.v("HTTPJR:", "onCancelled");
        mWakeLock.release();
        try {
            // The value "nopdf" selects the missing-PDF-reader message; any other errorMsg is
            // appended after the generic cancellation text.
            if (errorMsg.equals("nopdf")) {
                if (parent != null) {
                    parent.print(context.getString(R.string.error_nopdfreader));
                } else {
                    Log.v("HTTPJSONRetriever:", "Cancelled: " + context.getString(R.string.error_nopdfreader));
                }
            } else {
                if (parent != null) {
                    parent.print(context.getString(R.string.alert_oncancel) + " " + errorMsg);
                } else {
                    Log.v("HTTPJSONRetriever:", "Cancelled: " + context.getString(R.string.alert_oncancel) + " " + errorMsg);
                }
            }
        } catch (NullPointerException e) {
            // A NullPointerException while building the message is reported as a generic error,
            // again to the fragment or the log.
            if (parent != null) {
                parent.print(context.getString(R.string.alert_error) + e.toString());
            } else {
                Log.v("HTTPJSONRetriever:", "Cancelled: " + context.getString(R.string.alert_error) + e.toString());
            }
        }
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        mWakeLock.release();
        Log.v("HTTPJR", "onPostExecute");
        // The result is stored as Util.getJSON returned it, with no check.
        pv.setAltmetricJSON(result);
    }
}
