package com.mivorio.dev459376.app967193;

/**
 * What the audio cache knows of each episode: its saved playback position and its status.
 */
public interface PlaybackListener {
    int getProgress(String uri);

    CacheItem.CacheStatus getStatus(String uri);

    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheStatus status);
    }
}
