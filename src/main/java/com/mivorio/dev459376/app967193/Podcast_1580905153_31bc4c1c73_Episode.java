/*
 * Shows one podcast episode from a playlist and lets the user play, pause, stop, rewind, seek,
 * download, cancel, delete or share it. onStart binds to an audio playback service and an audio
 * cache service and registers three local broadcast receivers; onStop undoes all of these.
 * trackIndex is the shared state: showTrack sets it and refills the views, and the service
 * callbacks, receivers and menus all compare the services' playlist, track and file against it.
 * Commands go to a bound service directly; when the cache service is not bound, they are sent as
 * startService intents. The service connection callbacks reconcile this screen's playlist with the
 * playback service's playlist before the UI is synced.
 */
package com.mivorio.dev459376.app967193;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Episode detail screen built on the base activity's hooks for toolbar colour, parent navigation,
 * ads and analytics, which it answers in the overrides below.
 */
public class Podcast_1580905153_31bc4c1c73_Episode extends MivorioActivity {

    // Context menu item ids
    private static final int CONTEXT_DOWNLOAD_PLAY = 11;
    private static final int CONTEXT_DOWNLOAD = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_STREAM = 14;
    private static final int CONTEXT_PLAY = 15;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_REWIND = 18;
    /**
     * Ids 11 through 19 are distinct, so onContextItemSelected can switch on them; addMenuItem
     * checks findItem(itemId) so an id is never added to one menu twice.
     */
    private static final int CONTEXT_DELETE = 19;

    /**
     * Each receiver is non-null only between onStart and onStop: onStart registers it only while
     * the field is null, and onStop unregisters it and nulls the field, so a repeated onStart
     * never registers a second copy.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Phase of the blink: the blink runnable shows the time text while this is true and then flips
     * it, and stopBlinking resets it to false so the next tick hides the text.
     */
    private boolean blinkVisible;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * audioBound turns true only after onServiceConnected gets a non-null service from the binder;
     * audioBindRequested marks that bindService was called, so onStart does not bind twice and
     * onStop unbinds even when the connection never completed.
     */
    private boolean audioBound;
    private boolean audioBindRequested;
    /**
     * Same pair of flags as for the audio service. cacheConnected is set on connection even when
     * the binder yields no service.
     */
    private boolean cacheConnected;
    private boolean cacheBindRequested;
    /**
     * Static, so it is shared by every instance of this screen; the download entries in both menus
     * appear only while it is true.
     */
    private static boolean downloadEnabled = true;

    /**
     * -1 until onCreate searches the parent class-name array, and still -1 when no entry matches.
     */
    int parentIndex = -1;

    private Playlist playlist;
    /**
     * Index of the shown episode in playlist, -1 while none is shown. showTrack assigns it only
     * when the playlist has an item at that index. onSaveInstanceState stores it under "Track" and
     * onCreate reads it back.
     */
    private int trackIndex = -1;
    /**
     * Default tint for the play and pause icons and the time and status texts, kept until
     * applyToolbarColor resolves a theme or accent colour.
     */
    private int currentColor = 0xDFFFFFFF;

    private boolean showShareOption = true;

    /**
     * Player type used by the play button and by the plain play entry in the context menu. onStart
     * reloads it from the preferences, so this initial STREAM only lasts until then.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * Cached by onCreateOptionsMenu so updateMenuItems and updateGoToTrackItem can toggle
     * visibility outside the menu callbacks; null until the menu is first created.
     */
    private MenuItem goToCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private TextView blinkText;
    private ProgressBar downloadProgress;

    /**
     * Posts the delayed status restore that follows a deleted download.
     */
    private final Handler handler = new Handler();
    private SeekBar seekBar;
    private TextView totalTimeText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View controlsView;
    private int toolbarColor;
    /**
     * One instance of each listener is kept, so updateControlVisibility can switch the controls
     * container between them without allocating.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Static helper shared by all instances, used only by isParentReachable.
     */
    private static MivorioActivity.MivorioHelper parentChecker = new MivorioActivity.MivorioHelper();

    // Toggles the current time text on and off while playback is not running
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        // Does nothing until setCurrentTime has looked up blinkText. Each tick shows or hides the
        // text according to blinkVisible and then flips it, so two ticks make one full blink.
        @Override
        public void run() {
            if (blinkText != null) {
                blinkText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    public String[] getParentClassNamesArray() {
        // The same array is scanned in onCreate to find parentIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" key.
        return Podcast_1580905153_31bc4c1c73_Episode.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // Answers the base class's hook with false; this screen colours its own controls in
        // onToolbarSwatchReady.
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        // -1 means there is no primary colour: the control strip and header keep their background,
        // and only the tint is applied, which falls back to the theme when accentColor is -1 as
        // well.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            // Both lookups cast to LinearLayout and skip the view when the layout has nothing
            // under that id.
            LinearLayout v = (LinearLayout) findViewById(R.id.music_controls);
            if (v != null)
                v.setBackgroundColor(toolbarColor);
            v = (LinearLayout) findViewById(R.id.episode_header);
            if (v != null)
                v.setBackgroundColor(toolbarColor);
        }
        applyToolbarColor(accentColor);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Starts the service with the play intent so the command is delivered and the service keeps
     * running unbound. It binds with the same intent only when not yet bound; when already bound,
     * the UI is refreshed at once instead of in onServiceConnected.
     */
    private void startAndBindAudio(Intent startIntent) {
        startService(startIntent);
        if (audioBound == false) {
            audioBindRequested = true;
            bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
        } else
            refreshPlayerUi();
    }

    private SeekBar getSeekBar() {
        // Looked up lazily. onStop nulls seekBar, so the next call after a restart finds the
        // current view again.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    private void applyToolbarColor(int color) {
        // -1 selects the theme's toolbar_theme attribute, whose resolved colour becomes the tint;
        // if that attribute resolves to 0, currentColor keeps its previous value. Any other value
        // is used as the tint directly.
        if (color == -1) {
            color = ThemeUtils.getThemeRes(this, R.attr.toolbar_theme);
            if (color != 0) {
                color = ThemeUtils.getColorData(ThemeUtils.getTypedValue(this, color));
                currentColor = color;
            }
        } else
            currentColor = color;
        // SRC_IN keeps each icon's shape but paints it entirely in the tint. The same tint then
        // goes to the five text views, and each view that is missing is skipped.
        ImageView imgView = (ImageView) findViewById(R.id.play);
        if (imgView != null)
            imgView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        imgView = (ImageView) findViewById(R.id.pause);
        if (imgView != null)
            imgView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        TextView txtView = (TextView) findViewById(R.id.time_current);
        if (txtView != null)
            txtView.setTextColor(currentColor);
        txtView = (TextView) findViewById(R.id.status_text);
        if (txtView != null)
            txtView.setTextColor(currentColor);
        txtView = (TextView) findViewById(R.id.time_total);
        if (txtView != null)
            txtView.setTextColor(currentColor);
        txtView = (TextView) findViewById(R.id.track_text);
        if (txtView != null)
            txtView.setTextColor(currentColor);
        txtView = (TextView) findViewById(R.id.date_text);
        if (txtView != null)
            txtView.setTextColor(currentColor);
    }

    @Override
    protected void setContentView() {
        // Called through the base activity to install this screen's layout.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be obtained here, before onStart registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1580905153_31bc4c1c73_activity_title);

        ViewStub musicControlView = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlView != null) {
            // The stub is filled with episode_controls; NO_ID leaves the inflated root with its
            // own id instead of the stub's id.
            musicControlView.setLayoutResource(R.layout.episode_controls);
            musicControlView.setInflatedId(ViewStub.NO_ID);
            if (musicControlView.inflate() == null) {
                musicControlView.setVisibility(View.GONE);
            }
        }

        // The buttons get click listeners and also a context menu, so a long press lists the
        // actions built in onCreateContextMenu.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this.playClickListener);
            registerForContextMenu(playButton);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this.pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        // The container holding the buttons gets the context menu as well; updateControlVisibility
        // later sets its click listener.
        if (this.controlsView == null) {
            this.controlsView = findViewById(R.id.buttons);
        }
        if (this.controlsView != null) {
            registerForContextMenu(controlsView);
        }

        if (this.parentIndex == -1) {
            // Find the position of the podcast activity among the parent activity classes
            int[] classArrays = {R.array.activity_000_classes};
            // The labelled break leaves both loops at the first match. With no match foundIndex
            // stays -1. Example: if entry 3, prefixed with the package name and a dot, equals the
            // podcast class name, parentIndex becomes 3.
            int foundIndex = -1;
            search:
            for (int arrayId : classArrays) {
                String[] classNames = getResources().getStringArray(arrayId);
                String prefix = getPackageName() + ".";
                for (int n = 0; n < classNames.length; n++) {
                    if ("com.mivorio.dev459376.app967193.Podcast_1580905153_31bc4c1c73".equals(prefix + classNames[n])) {
                        foundIndex = n;
                        break search;
                    }
                }
            }
            this.parentIndex = foundIndex;
        }

        if (savedInstanceState != null) {
            // Restores the index saved by onSaveInstanceState; Bundle.getInt gives 0 when the key
            // is absent.
            this.trackIndex = savedInstanceState.getInt("Track");
            if (this.playlist != null && this.trackIndex != -1) {
                showTrack(this.trackIndex);
            }
        }
        if (this.playlist != null && this.trackIndex == -1) {
            Intent intent = this.getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                this.playlist = Podcast_1580905153_31bc4c1c73_PlaylistManager.getCurrentPlaylist();
                showTrack(trackIndex);
            }
        }

        // Loads the content-position ad into contentAdLayout. onDelayedAdLoad repeats the same
        // call later.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 makes applyToolbarColor take the tint from the theme until onToolbarSwatchReady
        // supplies one.
        applyToolbarColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // -1 is saved when no episode is shown, and onCreate then restores it as -1.
        outState.putInt("Track", this.trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Only passes through; the saved track index is read in onCreate instead.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        // The order matters: the playlist and track are resolved first, so the service connection
        // callbacks, which arrive later on the main thread, can compare against trackIndex. Both
        // services are bound next, then the receivers are registered, and finally the player UI is
        // refreshed.
        super.onStart();
        // A playlist already held, for example from onNewIntent or a service connection, is kept;
        // only a missing one is taken from the playlist manager.
        if (this.playlist == null) {
            this.playlist = Podcast_1580905153_31bc4c1c73_PlaylistManager.getCurrentPlaylist();
        }
        if (this.playlist != null) {
            int trackIndex;
            // An index kept from before wins over the intent's TRACK_INDEX extra. An intent
            // without the extra leaves the screen empty.
            if (this.trackIndex != -1) {
                trackIndex = this.trackIndex;
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }

        // Read on every start, so a changed preference applies when the user returns.
        this.streamMode = PodcastPreferences.getPlayerType(this);

        // Only binds here; BIND_AUTO_CREATE creates the service if needed. Playback intents later
        // go through startAndBindAudio. The flag is set before bindService so a second onStart
        // before the connection arrives does not bind again.
        if (audioBound == false && audioBindRequested == false) {
            this.audioBindRequested = true;
            Intent intent;
            intent = new Intent("com.mivorio.dev459376.app967193.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev459376.app967193.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, so it keeps running after onStop unbinds;
        // BIND_IMPORTANT raises its priority while bound. When already connected, the shared cache
        // is selected and this podcast's cache merged right away, as onServiceConnected would
        // otherwise do.
        if (cacheConnected == false && cacheBindRequested == false) {
            this.cacheBindRequested = true;
            Intent intent;
            intent = new Intent("com.mivorio.dev459376.app967193.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, BIND_IMPORTANT | BIND_AUTO_CREATE);
        } else if (cacheConnected && audioCacheService != null) {
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.mergeCache("Podcast_1580905153_31bc4c1c73_cache.dat");
        }

        // Register the broadcast receiver for the audio service
        if (this.audioServiceReceiver == null) {

            // Playback state, now-playing text, position, track and error broadcasts from the
            // audio service; AudioServiceReceiver handles four of these actions.
            IntentFilter filter = new IntentFilter("com.mivorio.dev459376.app967193.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev459376.app967193.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev459376.app967193.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev459376.app967193.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev459376.app967193.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                // Register the broadcast receiver
                this.localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register the broadcast receiver for file download updates
        if (this.fileDownloaderReceiver == null) {

            // Progress, completion, cancel and error broadcasts from the file downloader, matched
            // against the shown episode by FileDownloaderReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev459376.app967193.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev459376.app967193.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev459376.app967193.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev459376.app967193.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.fileDownloaderReceiver = new FileDownloaderReceiver();
            if (this.fileDownloaderReceiver != null) {
                // Register the broadcast receiver
                this.localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        // Register the broadcast receiver for audio cache service updates
        if (this.audioCacheReceiver == null) {

            // Cache service broadcasts for load, download, delete, cancel, status and error
            // events, handled by AudioCacheServiceReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev459376.app967193.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev459376.app967193.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev459376.app967193.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev459376.app967193.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev459376.app967193.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev459376.app967193.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev459376.app967193.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev459376.app967193.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioCacheReceiver = new AudioCacheServiceReceiver();
            if (this.audioCacheReceiver != null)
                // Register the broadcast receiver
                this.localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
        }

        // Syncs the seek bar and buttons when the service is already bound; otherwise the
        // connection callback calls this again.
        refreshPlayerUi();
    }

    // Defines callbacks for service binding, passed to bindService()
    private ServiceConnection audioConnection = new ServiceConnection() {

        // With a local playlist, an equal service playlist replaces it so both share one object. A
        // different one is replaced by ours only while the service is not preparing, playing or
        // paused, which leaves other playback running. Without a local playlist, the service's
        // playlist is adopted when the service runs with player type 2 for this activity class.
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            // Bound to the audio service, take the service instance from the binder
            ServiceBinder binder = (ServiceBinder) service;
            // A null service from the binder returns early and leaves audioBound false.
            audioService = (AudioService) binder.serviceReference.get();
            if (audioService == null)
                return;
            audioBound = true;

            // The refresh runs before the reconciliation, so the seek bar shows the service's
            // state as it was when the connection arrived.
            refreshPlayerUi();

            if (playlist != null) {
                Playlist audioPl = audioService.getPlaylist();
                if (audioPl != null && audioPl.size() != 0) {
                    if (playlist.sameAs(audioPl)) {
                        playlist = audioPl;
                    } else if (audioPl.playbackState != AudioService.PlaybackState.Preparing &&
                            audioPl.playbackState != AudioService.PlaybackState.Playing &&
                            audioPl.playbackState != AudioService.PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // The go-to-current entry depends on the service playlist, so the menu is rebuilt
                // after it may have changed.
                supportInvalidateOptionsMenu();
                // When the service is paused on this same episode and item, blinking is stopped so
                // the time text stays shown.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
                        audioService.playbackState == AudioService.PlaybackState.Paused) {

                    AudioItem item = playlist.getCurrentItem();
                    AudioItem serviceItem = audioService.getCurrentItem();

                    if (item != null && AudioItem.isSame(item, serviceItem))
                        stopBlinking();
                }
            } else {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist != null && svcPlaylist.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        String activityName = Podcast_1580905153_31bc4c1c73_Episode.this.getClass().getName();
                        // Matches either the stored full class name or a stored fragment contained
                        // in this class's name.
                        if (activityName.equals(svcPlaylist.className) ||
                                activityName.contains(svcPlaylist.classNameFragment)) {
                            playlist = svcPlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Delivered when the service's process goes away, not on unbindService.
            // audioBindRequested stays true, so onStart does not bind again until onStop clears
            // it.
            audioBound = false;
            audioService = null;
        }
    };

    // Defines callbacks for service binding, passed to bindService()
    private ServiceConnection cacheConnection = new ServiceConnection() {

        // The shared cache file is made current and this podcast's cache merged into it before any
        // status is read. The saved position is restored only when the audio service is not on
        // this same playlist and track, because a running player reports its own position through
        // the seek bar.
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            // Bound to the audio cache service, take the service instance from the binder
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheConnected = true;

            if (audioCacheService != null) {
                audioCacheService.setCurrentCache("audio_cache.dat");
                audioCacheService.mergeCache("Podcast_1580905153_31bc4c1c73_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        refreshStatus(item.uri);
                        if (audioService == null || playlist.sameAs(audioService.getPlaylist()) == false ||
                                audioService.currentTrackIndex != trackIndex) {
                            restoreSeekProgress(item.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clears only the cache state; the audio service connection is untouched.
            cacheConnected = false;
            audioCacheService = null;
        }
    };

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Each id added in onCreateContextMenu is handled and returns true; other ids go to the
        // base class.
        switch (item.getItemId()) {
            case CONTEXT_PLAY:
                // Plain play uses the preferred player type, while the stream entry always
                // streams.
                startPlayback(streamMode);
                return true;
            case CONTEXT_STREAM:
                startPlayback(PlayerType.STREAM);
                return true;
            case CONTEXT_PAUSE:
                if (isCurrentPlaying())
                    pausePlayback();
                return true;
            case CONTEXT_REWIND:
                // Seeks the service to 0 and stores 0 as the saved position of the playlist's
                // current item. The visible seek bar is reset only when the service is on this
                // episode, since another track of the same playlist may be playing.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null)
                            audioCacheService.setProgress(audioItem.uri, 0);
                    }
                    if (getSeekBar() != null && isCurrentPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case CONTEXT_STOP:
                // STOP goes to the service as a startService intent, and only when the service
                // holds this playlist.
                if (isPlaylistActive()) {
                    Intent intent = new Intent("com.mivorio.dev459376.app967193.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case CONTEXT_DOWNLOAD_PLAY:
                // The pending intent, given a fresh request code so it does not replace an earlier
                // one, lets the cache service start this track once the download ends. Unbound,
                // the same request is sent as a DOWNLOAD intent carrying the AUTOPLAY extras.
                if (playlist != null) {
                    AudioItem aitem = playlist.getItem(trackIndex);
                    if (aitem != null) {
                        int requestCode = RequestCodeGenerator.next();
                        PendingIntent pendingIntent = Podcast_1580905153_31bc4c1c73.getPlayPendingIntent(this, playlist,
                                trackIndex, aitem.title, requestCode);
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentFile(), false, true, pendingIntent);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev459376.app967193.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev459376.app967193.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.mivorio.dev459376.app967193.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev459376.app967193.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        return true;
                    }
                }
                return true;
            case CONTEXT_DOWNLOAD:
                // Download without autoplay; the intent fallback sets AUTOPLAY false and carries
                // no play intent.
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFile(), false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev459376.app967193.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev459376.app967193.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev459376.app967193.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case CONTEXT_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; there is no intent fallback.
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentFile());
                return true;
            case CONTEXT_DELETE:
                // Deletes the local copy; the DELETED broadcast then updates the status text and
                // menus.
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentFile());
                } else {
                    Intent intent = new Intent("com.mivorio.dev459376.app967193.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev459376.app967193.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        Intent intent = null;
        // Cases that finish their work return true directly. The preferences and share cases only
        // build an intent and break, so the single startActivity at the end runs for them.
        switch (item.getItemId()) {
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null)
                            audioCacheService.setProgress(audioItem.uri, 0);
                    }
                    if (getSeekBar() != null && isCurrentPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.stop:
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev459376.app967193.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.goto_current_track:
                // Shows the track the playlist marks as current. Without a playlist the toast
                // reports there is none, and with index -1 it reports there is no current track.
                int msgId = R.string.error_no_playlist;
                if (playlist != null) {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        showTrack(currentTrackIndex);
                        return true;
                    } else {
                        msgId = R.string.no_current_track;
                    }
                }
                Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.mivorio.dev459376.app967193.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev459376.app967193.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev459376.app967193.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentFile());
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentFile());
                } else {
                    intent = new Intent("com.mivorio.dev459376.app967193.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev459376.app967193.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            case R.id.share:
                // Builds "title (artist, album, date) uri" from whichever parts are non-empty. For
                // example, artist A and album B with no date give "T (A, B) uri". A date that
                // fails to parse is left out. Without a playlist the activity title is used; with
                // a playlist but no item, the text is empty.
                String episodeName = getTitle().toString();
                if (playlist != null) {
                    AudioItem aitem = playlist.getItem(trackIndex);
                    if (aitem != null) {
                        episodeName = aitem.title;
                        String artistName = aitem.artist;
                        String album = aitem.album;
                        String date = aitem.pubDate;
                        boolean hasArtistName = (artistName != null &&
                                artistName.length() > 0);
                        boolean hasAlbum = (album != null && album.length() > 0);
                        boolean hasDate = (date != null && date.length() > 0);
                        if (hasArtistName || hasAlbum || hasDate) {
                            episodeName += " (";
                            if (hasArtistName) {
                                episodeName += artistName;
                                if (hasAlbum)
                                    episodeName += ", " + album;
                                if (hasDate) {
                                    Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null)
                                        episodeName += ", " + DateUtils.formatDateTime(
                                                this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            } else if (hasAlbum) {
                                episodeName += album;
                                if (hasDate) {
                                    Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null)
                                        episodeName += ", " + DateUtils.formatDateTime(
                                                this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            } else if (hasDate) {
                                Date parsedDate = DateParser.parse(date);
                                if (parsedDate != null)
                                    episodeName += DateUtils.formatDateTime(
                                            this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                            episodeName += ")";
                        }
                        episodeName += " ";
                        episodeName += aitem.uri;
                    } else
                        episodeName = "";
                }
                // The text is sent as plain text through ACTION_SEND, wrapped by the listening_to
                // string.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, episodeName));
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        // Reached only by the cases that break; all other cases have already returned.
        if (intent != null)
            startActivity(intent);

        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        // The header is set even when a service or the playlist is missing, and the menu then has
        // only the header. Otherwise items depend on how the episode plays. Non-cacheable or
        // already downloaded items get play, pause and stop according to the service state. Other
        // items get download, cancel, stream, pause and stop according to cache status.
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null)
            return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService == null || playlist == null)
            return;
        AudioItem item = playlist.getItem(trackIndex);
        if (item == null || item.isCacheable() == false ||
                audioCacheService.hasLocalFile(getCurrentFile())) {
            if (audioService == null) {
                if (isCurrentPlaying() == false || audioService.isPlaying() == false)
                    addMenuItem(menu, CONTEXT_PLAY, R.string.audio_context_menu_play);
            } else {
                if (isCurrentPlaying() == false || audioService.isPlaying() == false)
                    addMenuItem(menu, CONTEXT_PLAY, R.string.audio_context_menu_play);
                if (isCurrentPlaying() && audioService.isPlaying())
                    addMenuItem(menu, CONTEXT_PAUSE, R.string.audio_context_menu_pause);
                if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItem(menu, CONTEXT_STOP, R.string.audio_context_menu_stop);
            }
        } else {
            // Both download entries need the static switch and a status that canDownload accepts.
            if (downloadEnabled && canDownload(getCurrentFile())) {
                addMenuItem(menu, CONTEXT_DOWNLOAD_PLAY, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, CONTEXT_DOWNLOAD, R.string.audio_context_menu_download);
            }
            if (isQueuedOrDownloading(getCurrentFile()))
                addMenuItem(menu, CONTEXT_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
            // Stream is offered only when the cache reports none of the streaming, downloading,
            // downloaded, playing or paused states.
            CacheItem.CacheStatus status = getCacheStatus(getCurrentFile());
            if (status != CacheItem.CacheStatus.STREAMING &&
                    status != CacheItem.CacheStatus.DOWNLOADING &&
                    status != CacheItem.CacheStatus.DOWNLOADED &&
                    status != CacheItem.CacheStatus.PLAYING &&
                    status != CacheItem.CacheStatus.PAUSED)
                addMenuItem(menu, CONTEXT_STREAM, R.string.audio_context_menu_stream);
            if (isCurrentPlaying() && audioService.isPlaying())
                addMenuItem(menu, CONTEXT_PAUSE, R.string.audio_context_menu_pause);
            if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                addMenuItem(menu, CONTEXT_STOP, R.string.audio_context_menu_stop);
        }
        // Rewind appears only once the bar is past 0. Delete appears whenever a local copy exists,
        // in either branch.
        if (seekBar != null) {
            if (seekBar.getProgress() > 0)
                addMenuItem(menu, CONTEXT_REWIND, R.string.audio_context_menu_rewind);
        }
        if (this.audioCacheService.hasLocalFile(getCurrentFile()))
            addMenuItem(menu, CONTEXT_DELETE, R.string.audio_context_menu_delete);
    }

    /**
     * Skips an id already present, so an action is never listed twice in one menu.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int titleResId) {
        if (menu.findItem(itemId) == null) {
            menu.add(Menu.NONE, itemId, 0, titleResId);
        }
    }

    @Override
    public void onDestroy() {
        // Only passes through; bindings and receivers are released in onStop.
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist newPlaylist = Podcast_1580905153_31bc4c1c73_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
                playlist = newPlaylist;
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1)
                showTrack(trackIndex);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        this.goToCurrentItem = menu.findItem(R.id.goto_current_track);
        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);
        if (showShareOption) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (this.goToCurrentItem != null) {
            if (playlist != null && audioService != null) {
                boolean isPlaylist = playlist.sameAs(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                this.goToCurrentItem.setVisible(isPlaylist && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
            } else {
                this.goToCurrentItem.setVisible(false);
            }
        }
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String currentFile = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isCachable = (item != null && item.isCacheable() &&
                        audioCacheService.hasLocalFile(currentFile) == false);
            if (downloadItem != null) {
                downloadItem.setVisible(isCachable && canDownload(currentFile));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isCachable && isQueuedOrDownloading(currentFile));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isCacheable() && audioCacheService.hasLocalFile(getCurrentFile()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        // The cache is saved first, while audioCacheService is still set. Both services are then
        // unbound, including a bind only requested, all three receivers are unregistered, and
        // cached views are dropped so they are looked up again on the next start.
        super.onStop();

        AudioCacheService.requestSaveCache(this, audioCacheService);

        // Unbind from the service
        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (cacheConnected || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheConnected = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (this.audioServiceReceiver != null) {
            // Unregister receiver
            this.localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (this.fileDownloaderReceiver != null) {
            // Unregister receiver
            this.localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (this.audioCacheReceiver != null) {
            // Unregister receiver
            this.localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // TextViews
        this.statusText = null;
        // SeekBar
        this.seekBar = null;
    }

    @Override
    public void onBackPressed() {
        // The activity is finished explicitly before the default back handling runs.
        finish();
        super.onBackPressed();
    }

    /**
     * Acts only when the playlist accepts trackIndex as its current index. The bound service gets
     * the playlist and player type 2 before any intent. Local or asset items play directly, and
     * live or non-cacheable remote items stream without a seek position. Cacheable remote items
     * play the downloaded copy when present, stream when STREAM was asked, or else download with
     * autoplay.
     */
    private void startPlayback(PlayerType playerType) {
        if (playlist != null && playlist.setCurrentIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }
            AudioItem aitem = playlist.getItem(trackIndex);
            if (aitem != null) {
                if (!aitem.isLocal() && !aitem.isAsset()) {
                    if (!aitem.sourceType.isLive() && aitem.isCacheable()) {
                        if (audioCacheService != null) {
                            // A downloaded copy is played whatever player type was asked for.
                            if (audioCacheService.hasLocalFile(aitem.uri)) {
                                // Play the downloaded copy
                                Intent intent = new Intent("com.mivorio.dev459376.app967193.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev459376.app967193.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.mivorio.dev459376.app967193.extra.PLAYER_TYPE", 2);
                                // The PLAY intent resumes from the seek bar, which holds the last
                                // or dragged position; for example, progress 90000 is sent as
                                // SEEK_TO and stored in the cache for this uri.
                                int seekPos = getSeekPosition();
                                intent.putExtra("com.mivorio.dev459376.app967193.extra.SEEK_TO", seekPos);
                                audioCacheService.setProgress(aitem.uri, seekPos);
                                // The label follows what the service already does with this file:
                                // STREAMING if it streams it, otherwise PLAYING.
                                setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                                        && audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING
                                        : CacheItem.CacheStatus.PLAYING);
                                startAndBindAudio(intent);
                                return;
                            }
                            // Streaming keeps the label PLAYING when the service already plays
                            // this file from a local copy.
                            if (playerType == PlayerType.STREAM) {
                                Intent intent = new Intent("com.mivorio.dev459376.app967193.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev459376.app967193.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.mivorio.dev459376.app967193.extra.PLAYER_TYPE", 2);
                                int seekPos = getSeekPosition();
                                intent.putExtra("com.mivorio.dev459376.app967193.extra.SEEK_TO", seekPos);
                                audioCacheService.setProgress(aitem.uri, seekPos);
                                setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                                        && audioService.isPlayingLocalFile() ? CacheItem.CacheStatus.PLAYING
                                        : CacheItem.CacheStatus.STREAMING);
                                startAndBindAudio(intent);
                                return;
                            }
                            // Download first, playback starts from the cache
                            if (canDownload(aitem.uri)) {
                                String uri = aitem.uri;
                                // An empty uri ends the method without any message.
                                if (uri != null && uri.length() > 0) {
                                    if (StorageHelper.isExternalStorageAvailable()) {
                                        // The seek position is stored before the download, so
                                        // autoplay can resume there.
                                        audioCacheService.setProgress(aitem.uri, getSeekPosition());
                                        // Autoplay starts the episode through this play intent
                                        // once the download is complete.
                                        PendingIntent pendingIntent = Podcast_1580905153_31bc4c1c73.getPlayPendingIntent(this, playlist,
                                                trackIndex, aitem.title, RequestCodeGenerator.next());
                                        // A download that cannot start only shows a toast; the
                                        // method returns either way.
                                        if (!audioCacheService.startDownload(uri, false, true, pendingIntent)) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                        return;
                                    }
                                    Toast.makeText(this, R.string.error_external_storage_not_available,
                                            Toast.LENGTH_LONG).show();
                                }
                                return;
                            }
                        } else {
                            // A cacheable remote item cannot be played at all while the cache
                            // service is not bound.
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // A live stream is not cached: it plays from the network.
                        Intent intent = new Intent("com.mivorio.dev459376.app967193.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev459376.app967193.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev459376.app967193.extra.PLAYER_TYPE", 2);
                        setStatusText(CacheItem.CacheStatus.STREAMING);
                        startAndBindAudio(intent);
                    }
                } else {
                    Intent intent = new Intent("com.mivorio.dev459376.app967193.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev459376.app967193.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev459376.app967193.extra.PLAYER_TYPE", 2);
                    int seekPos = getSeekPosition();
                    intent.putExtra("com.mivorio.dev459376.app967193.extra.SEEK_TO", seekPos);
                    if (audioCacheService != null)
                        audioCacheService.setProgress(aitem.uri, seekPos);
                    setStatusText(CacheItem.CacheStatus.PLAYING);
                    startAndBindAudio(intent);
                }
            }
        }
    }

    /**
     * Once a second while the service plays, updates the bar when the service is on this episode
     * and reposts itself through the seek bar. A pause or stop ends the loop after one last
     * update, and onStop nulling seekBar ends it at the next tick. A position of 0 or less shows
     * 0:00.
     */
    private final Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    boolean isPlaylist = (playlist != null && playlist.sameAs(audioService.getPlaylist()));
                    boolean isSameTrack = (isPlaylist && audioService.currentTrackIndex == trackIndex);
                    if (isSameTrack) {
                        int seekPos = audioService.getPosition();
                        if (seekPos > 0) {
                            seekBar.setProgress(seekPos);
                            setCurrentTime(TimeFormatter.formatTime(seekPos));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Looks up the seek bar again on every call and does nothing until the service is bound. With
     * the service ready on this episode, the bar's max is the service duration and its progress
     * the service position, and polling starts while it plays. Otherwise the position saved in the
     * cache for this item is shown. It also installs the drag listener and sets the buttons.
     */
    private void refreshPlayerUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null && audioService != null) {
            boolean isPlaylist = (Podcast_1580905153_31bc4c1c73_Episode.this.playlist != null && Podcast_1580905153_31bc4c1c73_Episode.this.playlist.sameAs(audioService.getPlaylist()));
            boolean isSameTrack = (isPlaylist && audioService.currentTrackIndex == trackIndex);
            if (audioService.isReady() && isSameTrack) {
                this.seekBar.setMax(audioService.getDuration());
                int seekPos = audioService.getPosition();
                if (seekPos > 0) {
                    this.seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.formatTime(seekPos));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int dur = audioService.getDuration();
                // A duration of 0 or less shows 0:00 as the total.
                setTotalTime(dur > 0 ? TimeFormatter.formatTime(dur) : "0:00");
                if (audioService.isPlaying())
                    this.seekBar.postDelayed(progressUpdater, 1000);
            } else {
                AudioItem item = null;
                if (playlist != null)
                    item = playlist.getItem(trackIndex);
                if (this.audioCacheService != null && item != null) {
                    int seekPos = this.audioCacheService.getProgress(item.uri);
                    if (seekPos > 0) {
                        this.seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.formatTime(seekPos));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else
                    this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                // Only user drags act. The service seeks only when it is on this episode, while
                // the position is always saved to the cache, so a later play resumes there through
                // getSeekPosition.
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                        boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean isPlaylist = (playlist != null && playlist.sameAs(audioService.getPlaylist()));
                        boolean isSameTrack = (isPlaylist && audioService.currentTrackIndex == trackIndex);
                        if (isSameTrack) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatTime(progress));
                        if (audioCacheService != null)
                            audioCacheService.setProgress(getCurrentFile(), progress);
                    }
                }
            });
            // Pause is shown only while the service plays this very episode.
            updateControlVisibility(audioService.isPlaying() && isSameTrack);
        }
    }

    /**
     * STOPPED and READY clear the text; every other status shows its own label.
     */
    private void setStatusText(CacheItem.CacheStatus cacheStatus) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            if (cacheStatus == CacheItem.CacheStatus.STOPPED || cacheStatus == CacheItem.CacheStatus.READY) {
                statusText.setText("");
            } else
                statusText.setText(cacheStatus.getLabel(this));
        }
    }

    /**
     * Free text for byte progress, buffering, deletion and error messages, written to the same
     * view as the status labels.
     */
    private void setStatusMessage(String message) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setText(message);
    }

    /**
     * blinkText is looked up here, so blinking cannot start before the first time is set.
     */
    private void setCurrentTime(String time) {
        if (blinkText == null)
            blinkText = (TextView) findViewById(R.id.time_current);
        if (blinkText != null)
            blinkText.setText(time);
    }

    private void setTotalTime(String time) {
        if (totalTimeText == null)
            totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setText(time);
    }

    /**
     * The bar shows only while progress is below max. For example, 50 of 100 shows it and 100 of
     * 100 hides it.
     */
    private void updateDownloadProgress(int progress, int max) {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null) {
            downloadProgress.setMax(max);
            downloadProgress.setProgress(progress);
            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Null and empty values are rejected before comparing, so nothing matches while no episode is
     * shown.
     */
    private boolean isCurrentFile(String file) {
        return (file != null && file.length() > 0 && file.equals(getCurrentFile()));
    }

    private CacheItem.CacheStatus getCacheStatus(String uri) {
        // NONE while the cache service is not bound.
        return (audioCacheService != null) ? audioCacheService.getStatus(uri) : CacheItem.CacheStatus.NONE;
    }

    /**
     * True when the service holds this playlist and sits on trackIndex, whether it is playing,
     * paused or stopped.
     */
    private boolean isCurrentPlaying() {
        if (audioService != null && playlist != null)
            return (playlist.sameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
        else
            return false;
    }

    /**
     * Compares the playlists only, so any track of this playlist counts.
     */
    private boolean isPlaylistActive() {
        if (audioService == null || playlist == null)
            return false;

        return playlist.sameAs(audioService.getPlaylist());
    }

    private boolean isDownloading(String uri) {
        if (audioCacheService == null)
            return false;
        return (audioCacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING);
    }

    /**
     * Downloading is refused while queued, downloading, downloaded or playing; any other status,
     * NONE included, allows it. Always false while the cache service is not bound.
     */
    private boolean canDownload(String uri) {
        if (audioCacheService == null)
            return false;
        CacheItem.CacheStatus itemStatus = audioCacheService.getStatus(uri);
        return !(itemStatus == CacheItem.CacheStatus.QUEUED ||
                itemStatus == CacheItem.CacheStatus.DOWNLOADING ||
                itemStatus == CacheItem.CacheStatus.DOWNLOADED ||
                itemStatus == CacheItem.CacheStatus.PLAYING);
    }

    /**
     * Drives the cancel entries: true only while the cache reports QUEUED or DOWNLOADING.
     */
    private boolean isQueuedOrDownloading(String uri) {
        if (audioCacheService == null)
            return false;
        CacheItem.CacheStatus itemStatus = audioCacheService.getStatus(uri);
        return (itemStatus == CacheItem.CacheStatus.QUEUED ||
                itemStatus == CacheItem.CacheStatus.DOWNLOADING);
    }

    /**
     * Uses the playlist's own current index, not the service's.
     */
    private boolean isCurrentTrack() {
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * The uri of the shown item, which is the key for all cache calls and broadcast matching; an
     * empty string when there is no playlist or no item at trackIndex.
     */
    private String getCurrentFile() {
        if (playlist == null)
            return "";
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null)
            return item.uri;
        return "";
    }

    /**
     * isCurrent true shows pause, hides play and makes a tap on the container pause; false does
     * the reverse.
     */
    private void updateControlVisibility(boolean isCurrent) {
        if (this.playButton == null)
            this.playButton = (ImageButton) findViewById(R.id.play);
        if (this.pauseButton == null)
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        if (this.controlsView == null)
            this.controlsView = findViewById(R.id.buttons);
        if (this.controlsView != null)
            this.controlsView.setOnClickListener(isCurrent ? this.pauseClickListener :
                    this.playClickListener);
        if (this.playButton != null)
            this.playButton.setVisibility(isCurrent ? View.GONE : View.VISIBLE);
        if (this.pauseButton != null)
            this.pauseButton.setVisibility(isCurrent ? View.VISIBLE : View.GONE);
    }

    final class PlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Reads streamMode at click time, so the preference loaded in onStart applies.
            startPlayback(streamMode);
        }
    }

    final class PauseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // pausePlayback ignores the click unless the service is on this episode.
            pausePlayback();
        }
    }

    /**
     * Each item's new visibility is compared with its current one, and the menu is rebuilt only
     * when something changed, so the frequent progress broadcasts do not rebuild it each time.
     * Cancel here follows the DOWNLOADING status.
     */
    private void updateMenuItems() {
        if (this.audioCacheService != null && playlist != null) {
            boolean update = false;
            String uri = getCurrentFile();
            AudioItem item = playlist.getItem(this.trackIndex);
            boolean isCachable = (item != null && item.isCacheable() && this.audioCacheService.hasLocalFile(uri) == false);
            if (this.downloadItem != null) {
                boolean visible = this.downloadItem.isVisible();
                boolean newVisible = isCachable && this.canDownload(uri);
                if (visible != newVisible) {
                    this.downloadItem.setVisible(newVisible);
                    update = true;
                }
            }
            if (this.cancelDownloadItem != null) {
                boolean visible = this.cancelDownloadItem.isVisible();
                boolean newVisible = isCachable && this.isDownloading(uri);
                if (visible != newVisible) {
                    this.cancelDownloadItem.setVisible(newVisible);
                    update = true;
                }
            }
            if (this.deleteItem != null) {
                boolean visible = this.deleteItem.isVisible();
                boolean newVisible = item != null && item.isCacheable() && this.audioCacheService.hasLocalFile(getCurrentFile());
                if (visible != newVisible) {
                    this.deleteItem.setVisible(newVisible);
                    update = true;
                }
            }
            if (update)
                supportInvalidateOptionsMenu();
        } else {
            // Without the cache service or a playlist, all three cache entries are hidden, again
            // rebuilding only on a change.
            boolean update = false;
            if (this.downloadItem != null && this.downloadItem.isVisible()) {
                this.downloadItem.setVisible(false);
                update = true;
            }
            if (this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
                this.cancelDownloadItem.setVisible(false);
                update = true;
            }
            if (this.deleteItem != null && this.deleteItem.isVisible()) {
                this.deleteItem.setVisible(false);
                update = true;
            }
            if (update)
                supportInvalidateOptionsMenu();
        }
    }

    /**
     * An index with no item is ignored, so trackIndex only takes indices the playlist has an item
     * for. The texts are filled first, then status, total time, saved position, menus and
     * controls. restoreSeekProgress runs after setMax, so the saved position is not clamped by an
     * older maximum.
     */
    private void showTrack(int trackIndex) {
        if (playlist != null) {
            AudioItem aitem = playlist.getItem(trackIndex);
            if (aitem != null) {
                this.trackIndex = trackIndex;
                String title = aitem.title;
                String description = aitem.description;
                String dateStr = "";
                // A parseable date becomes a span relative to now at minute granularity; a date
                // that cannot be parsed is shown as the raw string.
                if (aitem.pubDate != null && aitem.pubDate.length() > 0) {
                    Date date = DateParser.parse(aitem.pubDate);
                    Date currentDate = new Date();
                    if (date != null)
                        dateStr = DateUtils.getRelativeTimeSpanString(date.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
                    else
                        dateStr = aitem.pubDate;
                }
                TextView txtView = (TextView) findViewById(R.id.title_text);
                if (txtView != null)
                    txtView.setText(title);

                txtView = (TextView) findViewById(R.id.track_text);
                if (this.trackIndex != -1 && playlist != null) {
                    // x_of_y gets a 1-based position: trackIndex 0 in a 12-item playlist gives 1
                    // and 12.
                    String trackStr = this.getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
                    if (txtView != null) {
                        txtView.setText(trackStr);
                        txtView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (txtView != null)
                        txtView.setVisibility(View.GONE);
                }

                txtView = (TextView) findViewById(R.id.date_text);
                if (dateStr != null && dateStr.length() > 0) {
                    if (txtView != null) {
                        txtView.setText(dateStr);
                        txtView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (txtView != null)
                        txtView.setVisibility(View.GONE);
                }
                txtView = (TextView) findViewById(R.id.description_text);
                // A null description shows the no_description string; an empty one is shown as it
                // is.
                if (txtView != null)
                    txtView.setText(description == null ? getString(R.string.no_description) : description);

                String artist = "";
                TextView headingView = (TextView) findViewById(R.id.artist_heading);
                View lineView = findViewById(R.id.artist_line);
                txtView = (TextView) findViewById(R.id.artist_text);
                if (artist.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (txtView != null) {
                        txtView.setText(artist);
                        txtView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (txtView != null)
                        txtView.setVisibility(View.GONE);
                }

                refreshStatus(aitem.uri);
                // The download bar stays only while the cache still reports DOWNLOADING for this
                // item.
                if (getCacheStatus(aitem.uri) != CacheItem.CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }
                // The item duration is scaled by 1000 for the seek bar, e.g. 1800 gives a max of
                // 1800000. A duration of 0 or less leaves the total text and the max as they were.
                if (aitem.duration > 0) {
                    setTotalTime(TimeFormatter.formatDuration(aitem.duration));
                    if (getSeekBar() != null)
                        seekBar.setMax(aitem.duration * 1000);
                }
                restoreSeekProgress(aitem.uri);
                updateGoToTrackItem();
                updateMenuItems();
                refreshPlaybackState();
            }
        }
    }

    /**
     * Visible when the service is bound and holds this playlist but the playlist's current index
     * differs from the shown track; the menu is rebuilt only on a change.
     */
    private void updateGoToTrackItem() {
        if (this.goToCurrentItem != null) {
            boolean visible = this.goToCurrentItem.isVisible();
            boolean newVisible = (audioService != null &&
                    this.trackIndex != -1 && isPlaylistActive() && isCurrentTrack() == false);
            if (visible != newVisible) {
                this.goToCurrentItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Acts only on broadcasts whose FROM_URI equals the shown episode's uri. Progress with a known
     * total shows bytes of total and moves the bar; without a total only the byte count is shown.
     * Cancel and error hide the bar, and every handled broadcast refreshes the menus.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev459376.app967193.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev459376.app967193.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    long progress = intent.getLongExtra("com.mivorio.dev459376.app967193.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev459376.app967193.extra.TOTAL_BYTES", 0);
                    if (total > 0) {
                        Podcast_1580905153_31bc4c1c73_Episode.this.setStatusMessage(TimeFormatter.formatByteProgress(context,
                                progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Both long byte counts go through toProgressValue to give the int values
                        // the progress bar takes.
                        Podcast_1580905153_31bc4c1c73_Episode.this.updateDownloadProgress(
                                TimeFormatter.toProgressValue(progress), TimeFormatter.toProgressValue(total));
                    } else
                        Podcast_1580905153_31bc4c1c73_Episode.this.setStatusMessage(TimeFormatter.formatByteSize(context,
                                progress, context.getString(R.string.downloading_x_bytesize)));
                    Podcast_1580905153_31bc4c1c73_Episode.this.updateMenuItems();
                }
            } else if ("com.mivorio.dev459376.app967193.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev459376.app967193.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    Podcast_1580905153_31bc4c1c73_Episode.this.setStatusText(CacheItem.CacheStatus.CANCELLED);
                    Podcast_1580905153_31bc4c1c73_Episode.this.hideDownloadProgress();
                    Podcast_1580905153_31bc4c1c73_Episode.this.updateMenuItems();
                }
            } else if ("com.mivorio.dev459376.app967193.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev459376.app967193.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    String msg = intent.getStringExtra("com.mivorio.dev459376.app967193.extra.ERROR_MESSAGE");
                    if (msg != null && msg.length() > 0) {
                        // A non-empty error message is shown in the error_message format;
                        // otherwise the generic ERROR label is used.
                        Podcast_1580905153_31bc4c1c73_Episode.this.setStatusMessage(context.getString(R.string.error_message, msg));
                    } else {
                        Podcast_1580905153_31bc4c1c73_Episode.this.setStatusText(CacheItem.CacheStatus.ERROR);
                    }
                    Podcast_1580905153_31bc4c1c73_Episode.this.hideDownloadProgress();
                    Podcast_1580905153_31bc4c1c73_Episode.this.updateMenuItems();
                }
            }
        }
    }

    /**
     * Looks the bar up lazily, like updateDownloadProgress.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * LOADED reacts to either of the two cache files this screen uses. The other actions act only
     * for the shown episode's uri.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.mivorio.dev459376.app967193.AudioCache.broadcast.LOADED".equals(intentAction)) {
                String filename = intent.getStringExtra("com.mivorio.dev459376.app967193.extra.FILENAME");
                if (filename != null && (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast_1580905153_31bc4c1c73_cache.dat"))) {
                    Podcast_1580905153_31bc4c1c73_Episode.this.updateMenuItems();
                }
            } else if ("com.mivorio.dev459376.app967193.AudioCache.broadcast.DOWNLOADING".equals(intentAction)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev459376.app967193.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    Podcast_1580905153_31bc4c1c73_Episode.this.updateMenuItems();
                }
            } else if ("com.mivorio.dev459376.app967193.AudioCache.broadcast.DOWNLOADED".equals(intentAction) ||
                    "com.mivorio.dev459376.app967193.AudioCache.broadcast.ALREADY_IN_CACHE".equals(intentAction)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev459376.app967193.extra.FROM_URI");
                // Records DOWNLOADED for the uri, together with the service's current position
                // when the service is on this file, so the downloaded copy can resume where
                // streaming stopped.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    Podcast_1580905153_31bc4c1c73_Episode.this.hideDownloadProgress();
                    Podcast_1580905153_31bc4c1c73_Episode.this.updateMenuItems();
                    Podcast_1580905153_31bc4c1c73_Episode.this.setStatusText(CacheItem.CacheStatus.DOWNLOADED);
                    // -1 marks "no audio service on this episode"; in that case only the status is
                    // stored, without a playback position.
                    int seekPos = -1;
                    if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) {
                        seekPos = audioService.getPosition();
                    }
                    if (seekPos != -1) {
                        if (audioCacheService != null)
                            audioCacheService.setStatusAndProgress(fromUri, seekPos, CacheItem.CacheStatus.DOWNLOADED);
                    } else {
                        if (audioCacheService != null)
                            audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                    }
                }
            } else if ("com.mivorio.dev459376.app967193.AudioCache.broadcast.DELETED".equals(intentAction)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev459376.app967193.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // The deleted message shows now, and 4500 ms later it is replaced by the
                    // status that then applies: playing or paused from the service, otherwise the
                    // cache status of the shown file.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        Podcast_1580905153_31bc4c1c73_Episode.this.setStatusText(CacheItem.CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        Podcast_1580905153_31bc4c1c73_Episode.this.setStatusText(CacheItem.CacheStatus.PAUSED);
                                    } else if (audioCacheService != null)
                                        Podcast_1580905153_31bc4c1c73_Episode.this.setStatusText(audioCacheService.getStatus(getCurrentFile()));
                                } else if (audioCacheService != null)
                                    Podcast_1580905153_31bc4c1c73_Episode.this.setStatusText(audioCacheService.getStatus(getCurrentFile()));
                                // Menus are refreshed after the delay as well, once the local copy
                                // is gone.
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast_1580905153_31bc4c1c73_Episode.this, context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev459376.app967193.AudioCache.broadcast.CANCELLED".equals(intentAction)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev459376.app967193.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    Podcast_1580905153_31bc4c1c73_Episode.this.setStatusText(CacheItem.CacheStatus.CANCELLED);
                    Podcast_1580905153_31bc4c1c73_Episode.this.updateMenuItems();
                }
            } else if ("com.mivorio.dev459376.app967193.AudioCache.broadcast.ERROR".equals(intentAction)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev459376.app967193.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    String msg = intent.getStringExtra("com.mivorio.dev459376.app967193.extra.ERROR_MESSAGE");
                    if (msg != null && msg.length() > 0) {
                        Podcast_1580905153_31bc4c1c73_Episode.this.setStatusMessage(context.getString(R.string.error_message, msg));
                    } else {
                        Podcast_1580905153_31bc4c1c73_Episode.this.setStatusText(CacheItem.CacheStatus.ERROR);
                    }
                    Podcast_1580905153_31bc4c1c73_Episode.this.updateMenuItems();
                }
            } else if ("com.mivorio.dev459376.app967193.AudioCache.broadcast.STATUS_CHANGE".equals(intentAction)) {
                // STATUS_CHANGE carries its uri under FILE rather than FROM_URI.
                String file = intent.getStringExtra("com.mivorio.dev459376.app967193.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                    String sstatus = intent.getStringExtra("com.mivorio.dev459376.app967193.extra.STATUS");
                    if (sstatus != null) {
                        // Enum.valueOf throws IllegalArgumentException for a name that is not a
                        // CacheStatus constant.
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(sstatus);
                        Podcast_1580905153_31bc4c1c73_Episode.this.setStatusText(status);
                        Podcast_1580905153_31bc4c1c73_Episode.this.updateMenuItems();
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.mivorio.dev459376.app967193.broadcast.STATE_CHANGED".equals(intentAction)) {
                String state = intent.getStringExtra("com.mivorio.dev459376.app967193.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev459376.app967193.extra.PLAYER_TYPE", 0);
                AudioItem item = (AudioItem) intent.getParcelableExtra("com.mivorio.dev459376.app967193.extra.CURRENT_ITEM");
                // A state is applied only when it comes from player type 2, the playlist's current
                // index is the shown track, and the broadcast item is that same item. Any other
                // change resets this screen to the idle look: zero seek bar, play button and
                // blinking time.
                if (playerType == 2 && playlist != null && item != null &&
                        playlist.getCurrentIndex() == trackIndex && AudioItem.isSame(item, playlist.getCurrentItem())) {
                    updatePlaybackState(AudioService.PlaybackState.valueOf(state));
                    // Starting playback can change whether the go-to-current entry applies, so it
                    // is rechecked.
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
                        updateGoToTrackItem();
                } else {
                    resetSeekBar();
                    updateControlVisibility(false);
                    startBlinking();
                }
            } else if ("com.mivorio.dev459376.app967193.broadcast.POSITION_CHANGED".equals(intentAction)) {
                String file = intent.getStringExtra("com.mivorio.dev459376.app967193.extra.FILE");
                // Positions for the shown file move the bar and are saved in the cache, so the
                // position survives a restart.
                if (isCurrentFile(file)) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev459376.app967193.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.formatTime(seekPos));
                    }
                    if (audioCacheService != null)
                        audioCacheService.setProgress(file, seekPos);
                }
            } else if ("com.mivorio.dev459376.app967193.broadcast.TRACK_CHANGED".equals(intentAction)) {
                int trackIndex = intent.getIntExtra("com.mivorio.dev459376.app967193.extra.TRACK_INDEX", -1);
                // Follows the service to another track; a broadcast for the track already shown is
                // ignored.
                if (trackIndex != Podcast_1580905153_31bc4c1c73_Episode.this.trackIndex) {
                    showTrack(trackIndex);
                }
            } else if ("com.mivorio.dev459376.app967193.broadcast.ERROR".equals(intentAction)) {
                // The error label is shown only while the audio service is bound.
                if (audioService != null)
                    setStatusText(CacheItem.CacheStatus.ERROR);
            }
        }
    }

    /**
     * Shows the cache's label for uri; nothing changes while the cache service is not bound.
     */
    private void refreshStatus(String uri) {
        if (audioCacheService != null)
            setStatusText(audioCacheService.getStatus(uri));
    }

    /**
     * Only positive saved positions are applied; 0 leaves the bar as it is rather than clearing a
     * position already shown.
     */
    private void restoreSeekProgress(String uri) {
        if (audioCacheService != null) {
            int seekPos = audioCacheService.getProgress(uri);
            if (seekPos > 0 && getSeekBar() != null) {
                seekBar.setProgress(seekPos);
                setCurrentTime(TimeFormatter.formatTime(seekPos));
            }
        }
    }

    /**
     * Playing refreshes the player UI, which restarts the once-a-second polling, and shows the
     * cache status or PLAYING. Paused stops blinking and shows PAUSED. Stopped zeroes the bar and
     * shows the cache status or STOPPED. Preparing shows buffering only for a cacheable item
     * without a local copy.
     */
    private void updatePlaybackState(AudioService.PlaybackState state) {
        updateControlVisibility(state == AudioService.PlaybackState.Playing);
        String file;
        CacheItem.CacheStatus cacheStatus;
        if (state == AudioService.PlaybackState.Playing) {
            refreshPlayerUi();
            startBlinking();
            file = getCurrentFile();
            cacheStatus = resolveCacheStatus(file, CacheItem.CacheStatus.PLAYING);
            setStatusText(cacheStatus);
        } else if (state == AudioService.PlaybackState.Paused) {
            stopBlinking();
            cacheStatus = CacheItem.CacheStatus.PAUSED;
            setStatusText(cacheStatus);
        } else if (state == AudioService.PlaybackState.Stopped) {
            resetSeekBar();
            startBlinking();
            file = getCurrentFile();
            cacheStatus = resolveCacheStatus(file, CacheItem.CacheStatus.STOPPED);
            setStatusText(cacheStatus);
        } else if (state == AudioService.PlaybackState.Preparing) {
            startBlinking();
            if (playlist != null) {
                AudioItem aitem = playlist.getItem(trackIndex);
                if (aitem != null && aitem.isCacheable()) {
                    if (audioCacheService == null || audioCacheService.hasLocalFile(aitem.uri) == false) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Applies the same mapping as updatePlaybackState, but reads the state from the bound service
     * instead of a broadcast, with play and pause following isPlaying. Nothing happens while
     * unbound.
     */
    private void refreshPlaybackState() {
        if (audioService != null) {
            String file = "";
            CacheItem.CacheStatus cacheStatus;
            boolean isPlaying = audioService.isPlaying();
            updateControlVisibility(isPlaying);
            AudioService.PlaybackState state = audioService.getPlaybackState();
            if (state == AudioService.PlaybackState.Playing) {
                refreshPlayerUi();
                startBlinking();
                file = getCurrentFile();
                cacheStatus = resolveCacheStatus(file, CacheItem.CacheStatus.PLAYING);
                setStatusText(cacheStatus);
            } else if (state == AudioService.PlaybackState.Paused) {
                stopBlinking();
                cacheStatus = CacheItem.CacheStatus.PAUSED;
                setStatusText(cacheStatus);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                startBlinking();
                file = getCurrentFile();
                cacheStatus = resolveCacheStatus(file, CacheItem.CacheStatus.STOPPED);
                setStatusText(cacheStatus);
            } else if (state == AudioService.PlaybackState.Preparing) {
                startBlinking();
                if (playlist != null) {
                    AudioItem aitem = playlist.getItem(trackIndex);
                    if (aitem != null && aitem.isCacheable()) {
                        if (audioCacheService == null || audioCacheService.hasLocalFile(aitem.uri) == false) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * NONE, which includes the unbound case, falls back to the given status. For example, a file
     * the cache reports as DOWNLOADED shows DOWNLOADED while playing, not PLAYING.
     */
    private CacheItem.CacheStatus resolveCacheStatus(String file, CacheItem.CacheStatus fallback) {
        CacheItem.CacheStatus status = audioCacheService != null
                ? audioCacheService.getStatus(file)
                : CacheItem.CacheStatus.NONE;
        if (status == CacheItem.CacheStatus.NONE)
            return fallback;
        return status;
    }

    /**
     * Zeroes the bar, looking it up if needed, and always resets the time text.
     */
    private void resetSeekBar() {
        if (this.seekBar == null)
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null)
            this.seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Acts only when the service is on this episode. The cache status is set to PAUSED first, and
     * then the PAUSE action is sent by startService.
     */
    private void pausePlayback() {
        if (audioService != null) {
            if (playlist != null && playlist.sameAs(audioService.getPlaylist()) &&
                    audioService.currentTrackIndex == trackIndex) {
                if (audioCacheService != null)
                    audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
                Intent intent = new Intent("com.mivorio.dev459376.app967193.audio.action.PAUSE", null,
                        getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * The bar's progress is the position sent as SEEK_TO; 0 when the bar is not found.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null)
            return seekBar.getProgress();
        return 0;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Reports the same title string that onCreate sets on the toolbar.
        return getString(R.string.Podcast_1580905153_31bc4c1c73_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed type label reported to analytics for this screen.
        return "Podcast Episode";
    }

    /**
     * Needs blinkText already looked up by setCurrentTime; otherwise the timer does not start. The
     * text is made visible as the timer starts.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            if (blinkText != null) {
                blinkTimer.start();
                blinkText.setVisibility(View.VISIBLE);
            }
        }
    }

    private void stopBlinking() {
        if (blinkTimer != null)
            blinkTimer.stop();
        // The time text is left shown, whichever phase the blinking was in, and the next blink
        // hides it.
        if (blinkText != null)
            blinkText.setVisibility(View.VISIBLE);
        blinkVisible = false;
    }
}
