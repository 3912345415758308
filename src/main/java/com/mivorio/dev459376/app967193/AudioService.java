/*
 * Plays one playlist at a time through a single MediaPlayer, which is rebuilt for each new track.
 * Commands arrive as start intents and become play, pause, stop, previous and next. Play picks the
 * data source and prepares asynchronously, onPrepared starts playback, and onCompletion asks the
 * playlist for the next track. Every state change goes through setState, which mirrors the state
 * onto the playlist, broadcasts it, and starts or stops a once-a-second position report. A static
 * reference to the live service lets the playlist manager's callback reach it from another thread.
 */
package com.mivorio.dev459376.app967193;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist's current item with MediaPlayer: the audio cache's copy when it holds one, an
 * asset under the playlist's folder, or else the remote uri, streamed. Reports through local
 * broadcasts and moves on at the end of a track by the playlist's repeat mode.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    private static final String ACTION_PREFIX = "com.mivorio.dev459376.app967193.audio.action.";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev459376.app967193.broadcast.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev459376.app967193.extra.";
    /** The cache file both podcast screens make current. */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    /**
     * While playing, POSITION_CHANGED goes out once every 1000 ms.
     */
    private static final int POSITION_INTERVAL_MS = 1000;

    /**
     * The live service for the static callbacks; null before onCreate and after onDestroy.
     */
    private static AudioService instance;

    /**
     * Bound to the main looper, so work posted from other threads, such as in onPlaylistLoaded,
     * runs on the main thread where start commands also arrive.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Playlist playlist;
    public int playerType;
    /**
     * -1 until a track has been played.
     */
    public int currentTrackIndex = -1;
    public PlaybackState playbackState = PlaybackState.Stopped;
    private boolean active;
    private MediaPlayer player;
    private boolean streaming;
    private boolean playingLocalFile;
    /**
     * Milliseconds to seek to once prepared; onPrepared only uses a value above 0.
     */
    private int seekOnPrepared;
    /** A PLAY that waits for the playlist manager to load the playlist. */
    private String awaitedPlaylistId;
    private int awaitedTrackIndex;

    private final Runnable positionReporter = new Runnable() {
        @Override
        public void run() {
            // Reposts itself only while Playing, so the chain ends by itself once playback pauses
            // or stops.
            if (playbackState == PlaybackState.Playing) {
                broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED")
                        .putExtra(EXTRA_PREFIX + "SEEK_POSITION", getPosition())
                        .putExtra(EXTRA_PREFIX + "FILE", getCurrentItem().uri));
                handler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    /** Called by the playlist manager, on its own thread, with each playlist it loads. */
    static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Ignores any playlist other than the awaited one. Clearing the id first means
                    // a later load of the same playlist does not restart playback.
                    if (service.awaitedPlaylistId != null && service.awaitedPlaylistId.equals(loaded.playlistId)) {
                        service.awaitedPlaylistId = null;
                        service.setPlaylist(loaded);
                        // Passing -1 lets a cached copy resume at its saved progress.
                        service.play(service.awaitedTrackIndex, -1);
                    }
                }
            });
        }
    }

    /**
     * Called by the playlist manager with the playlist it expanded. The list screen hands the
     * expanded playlist to this service itself when it gets the EXPANDED broadcast.
     */
    static void onPlaylistExpanded(Playlist expanded) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(positionReporter);
        releasePlayer();
        // Clears the reference only if it still points here, so a newer service that set it in its
        // own onCreate keeps it.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no command and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // Without the extra, the previous player type is kept.
            playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
            int trackIndex = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            int seekTo = intent.getIntExtra(EXTRA_PREFIX + "SEEK_TO", -1);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
            // With no playlist yet but a load intent, play is deferred. The intent asks the
            // playlist manager to load, and onPlaylistLoaded plays the awaited index once that
            // playlist arrives. The requested seek position is not carried over.
            if (playlist == null && loadIntent != null) {
                awaitedPlaylistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
                awaitedTrackIndex = trackIndex;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent leaves nothing awaited and nothing playing.
                    awaitedPlaylistId = null;
                }
            } else {
                play(trackIndex, seekTo);
            }
        } else if (getPauseAction().equals(action)) {
            // Pause acts only while Playing; a request during Preparing is dropped.
            if (playbackState == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            // previous() and advance() report whether the playlist moved; when they return false,
            // nothing is played.
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex(), -1);
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.advance(Playlist.PlaylistAdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex(), -1);
            }
        }
        // The system does not restart the service by itself after killing it.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPrevAction() {
        return ACTION_PREFIX + "PREV";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    /**
     * Plays the item at the index, the first when the index is not valid; a paused item resumes
     * where it was. A seek position of 0 or more is where play starts.
     */
    private void play(int trackIndex, int seekTo) {
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        // An invalid index falls back to the playlist's current index, then to 0. For example, -1
        // with current index 3 plays item 3, and -1 with no valid current index plays item 0.
        if (!playlist.is_valid(trackIndex)) {
            trackIndex = playlist.is_valid(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // Resuming reuses the paused player and sends no TRACK_CHANGED.
        if (playbackState == PlaybackState.Paused && trackIndex == currentTrackIndex) {
            if (seekTo >= 0) {
                player.seekTo(seekTo);
            }
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        // The old player is released before the new one is built, which also resets the streaming
        // and local-file flags.
        releasePlayer();
        playlist.setCurrentIndex(trackIndex);
        // Compared before currentTrackIndex is overwritten, so starting the same index again sends
        // no TRACK_CHANGED.
        boolean trackChanged = trackIndex != currentTrackIndex;
        currentTrackIndex = trackIndex;
        if (trackChanged) {
            broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED").putExtra(EXTRA_PREFIX + "TRACK_INDEX", trackIndex));
        }
        AudioItem item = playlist.getItem(trackIndex);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // The cached copy is looked up in the map registered under the fixed file name; this
            // is null when that map is not registered.
            AudioCacheMap cache = AudioCacheService.findCache(CACHE_FILENAME);
            // A copy is used only when the item is marked as kept and the file still exists on
            // disk.
            if (cache != null && cache.isCached(item.uri) && new File(cache.getLocalPath(item.uri)).exists()) {
                playingLocalFile = true;
                player.setDataSource(cache.getLocalPath(item.uri));
                // Without a given position, the copy resumes where the episode was left.
                seekTo = seekTo < 0 ? cache.getProgress(item.uri) : seekTo;
            } else if (item.isAsset()) {
                // An asset's path is the playlist folder joined to the uri; for example, folder
                // "shows" and uri "ep1.mp3" give "shows/ep1.mp3". A null or empty folder leaves
                // the uri alone.
                String path = playlist.folder != null && playlist.folder.length() > 0 ? playlist.folder + "/" + item.uri : item.uri;
                // The descriptor is closed right after setDataSource, which MediaPlayer allows
                // once that call has returned.
                try (AssetFileDescriptor asset = getAssets().openFd(path)) {
                    player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                }
            } else {
                // A LOCAL_FILE item counts as a local file. Any other kind that reaches here, such
                // as a remote file not in the cache, counts as streaming.
                playingLocalFile = item.isLocal();
                streaming = !playingLocalFile;
                player.setDataSource(item.uri);
            }
            seekOnPrepared = seekTo;
            // Preparation runs asynchronously; the state stays Preparing until onPrepared or
            // onError.
            player.prepareAsync();
            setState(PlaybackState.Preparing);
        } catch (IOException | RuntimeException e) {
            releasePlayer();
            setState(PlaybackState.Stopped);
            broadcastError(getString(R.string.error_unable_to_play, item.title));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The length, in whole seconds, is kept on the item for the screens and the saved playlist.
        if (getCurrentItem().duration <= 0 && mp.getDuration() > 0) {
            // Rounds up to whole seconds: 61001 ms gives (61001 + 999) / 1000 = 62, and 60000 ms
            // gives exactly 60.
            getCurrentItem().duration = (mp.getDuration() + 999) / 1000;
        }
        // A seek of 0 or -1 starts from the beginning.
        if (seekOnPrepared > 0) {
            mp.seekTo(seekOnPrepared);
        }
        mp.start();
        setState(PlaybackState.Playing);
        broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA_PREFIX + "TITLE", getNowPlayingTitle()));
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.advance(Playlist.PlaylistAdvanceReason.TRACK_FINISHED)) {
            // The next track starts at 0, so a cached copy of it does not resume its saved
            // progress.
            play(playlist.getCurrentIndex(), 0);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        AudioItem item = getCurrentItem();
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastError(getString(R.string.error_unable_to_play, item.title));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        streaming = false;
        playingLocalFile = false;
    }

    private void setState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        broadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED")
                .putExtra(EXTRA_PREFIX + "STATE", state.name())
                .putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType)
                .putExtra(EXTRA_PREFIX + "CURRENT_ITEM", getCurrentItem()));
        // Removing first keeps at most one reporter chain queued, whatever the previous state.
        handler.removeCallbacks(positionReporter);
        if (state == PlaybackState.Playing) {
            handler.post(positionReporter);
        }
    }

    private void broadcastError(String message) {
        broadcast(new Intent(BROADCAST_PREFIX + "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // A reloaded copy of the same playlist keeps the lengths the player has learned.
        if (this.playlist != null && this.playlist.sameAs(playlist)) {
            // Only items whose length is 0 or less take the old copy's value for the same uri;
            // lengths the reloaded copy already has are kept.
            for (int i = 0; i < playlist.size(); i++) {
                AudioItem item = playlist.getItem(i);
                AudioItem known = this.playlist.getItem(this.playlist.indexOfUri(item.uri));
                if (item.duration <= 0 && known != null) {
                    item.duration = known.duration;
                }
            }
        }
        this.playlist = playlist;
    }

    public int getPlayerType() {
        return playerType;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isLoading() {
        return playbackState == PlaybackState.Preparing;
    }

    /** Prepared: playing or paused. */
    public boolean isReady() {
        return isPlaying() || isPaused();
    }

    public boolean isStreaming() {
        // The flag counts only while not Stopped, and the same holds for the local-file flag
        // below.
        return streaming && playbackState != PlaybackState.Stopped;
    }

    public boolean isPlayingLocalFile() {
        return playingLocalFile && playbackState != PlaybackState.Stopped;
    }

    /** Milliseconds into the track, or -1 when nothing is ready. */
    public int getPosition() {
        // Preparing and Stopped both give -1, since only a prepared player is asked.
        return isReady() ? player.getCurrentPosition() : -1;
    }

    /** The track's length in milliseconds, 0 when nothing is ready. */
    public int getDuration() {
        return isReady() ? player.getDuration() : 0;
    }

    public void seekTo(int position) {
        if (isReady()) {
            player.seekTo(position);
        }
    }

    /** The item being played, or an empty one. */
    public AudioItem getCurrentItem() {
        AudioItem item = playlist != null ? playlist.getItem(currentTrackIndex) : null;
        return item != null ? item : AudioItem.empty();
    }

    public String getNowPlayingTitle() {
        return getCurrentItem().title;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getPlayOrder() {
        // Without a playlist, the order reads as SEQUENTIAL.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
