package net.minolin.aziz.cloud;

import android.os.AsyncTask;

/**
 * Base of the tasks that download from a cloud. Util.writeFile reports its progress through
 * remotePublishProgress, since publishProgress is only open to the task itself.
 */
public abstract class CloudPdfDownloader extends AsyncTask<String, Integer, Boolean> {

    public CloudPdfDownloader() {
        super();
    }

    public void remotePublishProgress(int progress) {
        publishProgress(progress);
    }
}
