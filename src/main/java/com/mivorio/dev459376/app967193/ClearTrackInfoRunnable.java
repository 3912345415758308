package com.mivorio.dev459376.app967193;

/** Takes down the track info progress dialog when there is no item to fetch. */
public class ClearTrackInfoRunnable implements Runnable {
    private final Podcast_1580905153_31bc4c1c73 activity;

    public ClearTrackInfoRunnable(Podcast_1580905153_31bc4c1c73 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.showingTrackInfo = false;
        activity.removeDialog(Podcast_1580905153_31bc4c1c73.DIALOG_TRACK_INFO_PROGRESS);
    }
}
