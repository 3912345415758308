package com.mivorio.dev459376.app967193;

import android.content.Context;

/**
 * One episode in the audio cache: its status, saved playback position and local copy.
 */
public class CacheItem {
    public enum CacheStatus {
        NONE(R.string.status_none),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        PLAYING(R.string.status_playing),
        STREAMING(R.string.status_streaming),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped),
        READY(R.string.status_ready),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error);

        private final int labelRes;

        CacheStatus(int labelRes) {
            this.labelRes = labelRes;
        }

        public String getLabel(Context context) {
            return context.getString(labelRes);
        }
    }

    public CacheStatus status = CacheStatus.NONE;
    /** Playback position in milliseconds. */
    public int progress;
    public String localPath = "";
    /** True while the local copy is kept in the cache. */
    public boolean preserved;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
