package com.peldavo.nplayer.utils;

import android.os.AsyncTask;

/**
 * Runs a TaskJob as an AsyncTask; used to clear playback records away from the main thread.
 */
public class ResetPlayInfoTask extends AsyncTask<Void, Void, Void> {
    private final TaskJob job;

    public ResetPlayInfoTask(TaskJob job) {
        this.job = job;
    }

    @Override
    protected void onPreExecute() {
        job.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... params) {
        job.doInBackground();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        job.onPostExecute();
    }
}
