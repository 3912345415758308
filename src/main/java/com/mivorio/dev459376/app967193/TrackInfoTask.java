package com.mivorio.dev459376.app967193;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Fetches what an episode's audio tells of itself, off the main thread; cancel() drops the result.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
    /** Title, artist, album and year from a retriever whose source is set. */
    static String[] readMetadata(MediaMetadataRetriever retriever) {
        return new String[] {
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR),
        };
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // Nothing was held.
        }
    }
}
