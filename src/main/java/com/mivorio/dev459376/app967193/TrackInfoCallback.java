package com.mivorio.dev459376.app967193;

/**
 * Takes an episode's metadata to the podcast list: the artist and album go into the item, which
 * its share text uses, and the track info dialog shows.
 */
public class TrackInfoCallback {
    private final Podcast_1580905153_31bc4c1c73 activity;
    private final AudioItem item;

    public TrackInfoCallback(Podcast_1580905153_31bc4c1c73 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /** Title, artist, album and year; null when they could not be read. */
    void onTrackInfo(String[] info) {
        if (info == null) {
            new TrackInfoFailedRunnable(activity, item).run();
            return;
        }
        if (info[1] != null) {
            item.artist = info[1];
        }
        if (info[2] != null) {
            item.album = info[2];
        }
        activity.showTrackInfo(item, StreamStats.empty());
    }
}
