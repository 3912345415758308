package com.mivorio.dev459376.app967193;

/**
 * Takes a live stream's figures to the podcast list's track info dialog. A stream whose page gave
 * none is remembered as lastBadHtml, so it is not asked again.
 */
public class StreamInfoCallback {
    private final Podcast_1580905153_31bc4c1c73 activity;
    private final AudioItem item;

    public StreamInfoCallback(Podcast_1580905153_31bc4c1c73 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    void onStreamStats(StreamStats stats) {
        if (stats == null) {
            activity.lastBadHtml = item.uri;
        }
        activity.showTrackInfo(item, stats != null ? stats : StreamStats.empty());
    }
}
