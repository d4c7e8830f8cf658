/*
 * Runs a Runnable on an AsyncTask background thread and blocks the thread that calls start until
 * the Runnable has finished.
 */
package net.minolin.util.net;

import android.os.AsyncTask;

import java.util.concurrent.CountDownLatch;

public class CountDownAsyncTask {

    /**
     * Single count, released once by InsideTask.
     */
    CountDownLatch cdl = new CountDownLatch(1);
    
    public CountDownAsyncTask(Runnable runnable) {
        this.runnable=runnable;
    }
    
    Runnable runnable;
    
    public void start() {
        new InsideTask().execute();
        try {
            cdl.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public class InsideTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                runnable.run();
            } finally {
                cdl.countDown();
            }
            return null;
        }
    }

    
}
