package com.mivorio.dev459376.app967193;

/** When an episode's metadata cannot be read, the track info dialog shows what the item holds. */
public class TrackInfoFailedRunnable implements Runnable {
    private final Podcast_1580905153_31bc4c1c73 activity;
    private final AudioItem item;

    public TrackInfoFailedRunnable(Podcast_1580905153_31bc4c1c73 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        activity.showTrackInfo(item, StreamStats.empty());
    }
}
