/*
 * Reads an episode's title, artist, album and year from its remote uri on a background thread. It
 * hands the array, or null on failure, to its callback on the main thread.
 */
package com.mivorio.dev459376.app967193;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads a remote episode's metadata from its uri. */
public class RemoteTrackInfoTask extends TrackInfoTask<String, String[]> {
    private final TrackInfoCallback callback;

    public RemoteTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected String[] doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first uri is read, with an empty header map.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on both the success path and the failure path.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] info) {
        callback.onTrackInfo(info);
    }
}
