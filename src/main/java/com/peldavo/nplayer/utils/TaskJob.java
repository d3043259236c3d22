package com.peldavo.nplayer.utils;

/**
 * Work for a background task: doInBackground runs off the main thread, the other two on it.
 */
public interface TaskJob {
    void onPreExecute();

    void doInBackground();

    void onPostExecute();
}
