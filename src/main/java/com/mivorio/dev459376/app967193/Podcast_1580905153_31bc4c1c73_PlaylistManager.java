/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and announces each outcome through LocalBroadcastManager. The latest playlist is kept in a
 * static field. A successful load or expansion replaces it, EXPAND reads it as its input and SAVE
 * writes it out, so a playlist must be loaded or set before either of those is sent. Every step is
 * recorded by setStatus both in a field and in private SharedPreferences, which is what readStatus
 * and the static is-helpers query without a service instance. CANCEL is acted on in onStartCommand
 * on the main thread, where it flags the loader or expander the worker is using.
 */
package com.mivorio.dev459376.app967193;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves the podcast playlist and reports the
 * outcome through local broadcasts.
 */
public class Podcast_1580905153_31bc4c1c73_PlaylistManager extends IntentService {

    /**
     * Builds an explicit LOAD intent for this service; the max age of 0L turns off the staleness
     * check, so a stored playlist of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent ret = new Intent(ACTION_LOAD, null, context, Podcast_1580905153_31bc4c1c73_PlaylistManager.class);
        ret.putExtra(EXTRA_FILENAME, filename);
        ret.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return ret;
    }

    /**
     * Shared by every caller in the process rather than held per service instance; the load and
     * expand broadcasts and setCurrentPlaylist write it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These helpers read the persisted status, so they report whatever setStatus last wrote, even
     * from a service instance that has since been destroyed.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread; nothing here resets it, so it stays true for the rest of this instance.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status; the error and not-loaded broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The worker publishes these so the main-thread cancel path and onDestroy can flag the
     * operation in progress; savePlaylist also reuses the loader field.
     */
    private volatile Playlist.Loader loader;
    private volatile Playlist.Expander expander;

    private android.support.v4.content.LocalBroadcastManager broadcaster;

    public Podcast_1580905153_31bc4c1c73_PlaylistManager() {
        super("Podcast_1580905153_31bc4c1c73_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent is handled; every broadcast method relies on it.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is still loading or parsing is cancelled, except while status is SAVING,
        // when the loader field holds the one savePlaylist is writing with.
        if ( status != PlaylistStatus.SAVING && loader != null
                && ( loader.state == Playlist.Loader.LoaderState.LOADING
                || loader.state == Playlist.Loader.LoaderState.PARSING ) ) {
            loader.state = Playlist.Loader.LoaderState.CANCELLED;
        }

        // Only an expander that is running or processing is cancelled; a finished one is left as
        // is.
        if ( expander != null && ( expander.state == Playlist.Expander.BuildState.RUNNING
                || expander.state == Playlist.Expander.BuildState.PROCESSING ) ) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect at once instead of waiting behind the job in onHandleIntent.
        if ( intent != null ) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if ( loader != null ) loader.state = Playlist.Loader.LoaderState.CANCELLED;
                if ( expander != null ) expander.cancel();
                // The no-argument stopSelf stops the service whatever start ids are still
                // outstanding.
                stopSelf();
            }
        }
        // CANCEL intents are still handed to the superclass and so also reach onHandleIntent,
        // where that branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ( intent != null ) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so even a request without a
                // filename passes through LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An absent extra means one day. Zero or less disables the age check.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if ( filename != null && !"".equals(filename) ) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is tested before the result, so a playlist that loaded fully is
                    // still discarded and reported as CANCELLED_LOADING if a cancel arrived
                    // meanwhile.
                    if ( cancelled || ( loader != null && loader.isCancelled() ) || ( expander != null && expander.isCancelled() ) ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if ( playlist != null ) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // The reason for a null result, such as STALE or NOT_FOUND set inside
                        // loadPlaylist, travels in the broadcast's status extra.
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion takes its input from the shared current playlist, not from the intent.
                final Playlist playlist = getCurrentPlaylist();
                if ( playlist != null ) {
                    final String playlistId = playlist.playlistId;
                    // All four array ids are needed: a missing extra defaults to 0, which
                    // Resources.getStringArray rejects with Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename blocks saving here: for a null filename
                    // !"".equals(null) is true, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expanded;
                    if ( cancelled ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.playlistId);
                        expanded = null;
                    } else {
                        expanded = _expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
                    }
                    // A cancelled expander wins over its result, so a playlist expanded just
                    // before a cancel is dropped.
                    if ( expander != null && expander.isCancelled() ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if ( expanded != null ) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The broadcast makes the expanded playlist current before any save, so
                        // listeners see EXPANDED first and the saved file holds the expanded list.
                        broadcastPlaylistExpanded(playlist, expanded);

                        if ( saveAfterExpanding ) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final Playlist playlist = getCurrentPlaylist();
                // A null current playlist or a null or empty filename ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Each ACTION_ constant, including the broadcast actions receivers must match, is this prefix
     * plus a suffix.
     */
    static public String getActionPrefix() {
        return "com.mivorio.dev459376.app967193.Podcast_1580905153_31bc4c1c73.PlaylistManager.";
    }

    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev459376.app967193.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev459376.app967193.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev459376.app967193.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev459376.app967193.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev459376.app967193.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev459376.app967193.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev459376.app967193.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev459376.app967193.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev459376.app967193.PlaylistManager.extra.STATUS";

    /**
     * Private preferences file whose single "STATUS" key holds the persisted PlaylistStatus name.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev459376.app967193.Podcast_1580905153_31bc4c1c73.PlaylistManager";

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        
        // The current playlist is replaced before sending, so a receiver that calls
        // getCurrentPlaylist sees the new one; LocalBroadcastManager delivers asynchronously on
        // the main thread.
        currentPlaylist = playlist;
        
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);

        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Each error carries the status name, which tells receivers the phase, for example
     * CANCELLED_LOADING or ERROR_SAVING; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if ( filename != null ) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if ( playlistId != null ) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistNotLoaded(String filename) {

        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(broadcast);

    }

    private void broadcastPlaylistExpanded(Playlist playlist, Playlist expanded) {

        // AudioService is told about the playlist as it was before expansion, while it is still
        // the current one.
        AudioService.onPlaylistExpanded(playlist);

        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        currentPlaylist = expanded;
        
        broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.playlistId);

        broadcaster.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * The field is set before persisting, so the broadcasts that follow and readStatus agree on
     * the value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if ( preferences != null && preferences.contains("STATUS") ) {
            // Stored values come from PlaylistStatus.name() via saveStatus, so valueOf maps them
            // back; a string naming no constant would throw IllegalArgumentException.
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if ( preferences != null ) {
            SharedPreferences.Editor editor = preferences.edit();
            if ( editor != null ) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the new status is stored
                // before the caller goes on to broadcast.
                editor.commit();
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        loader = new Playlist.Loader();
        if ( loader == null ) {
            return null;
        }
        try {
            // The clock is read before loading, so the time spent reading the file does not count
            // towards the age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled load returns null without changing the status; onHandleIntent then
            // records CANCELLED_LOADING.
            if ( loader.isCancelled() || loader.state == Playlist.Loader.LoaderState.FAILED) {
                if ( !loader.isCancelled() ) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            long age = now - loader.timestamp;
            // A future timestamp also counts as stale. With the one-day default of 86,400,000 ms,
            // a playlist saved 90,000,000 ms ago gives age > max and is rejected as STALE.
            if ( maxAgeMillisecs > 0 && ( age < 0L || age > maxAgeMillisecs ) ) {
                // The stored playlist is too old to be used
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            Playlist playlist = new Playlist(loader, this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch ( FileNotFoundException e ) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch ( IOException e ) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    private Playlist _expandPlaylist(Playlist playlist, int filesResId, int titlesResId,
                                    int descriptionsResId, int trackTypesResId) {
        Playlist ret = null;
        if ( playlist != null ) {
            Resources resources = getResources();
            if ( resources != null ) {
                // Stored in the field so CANCEL and onDestroy can cancel the expansion while it
                // runs; the source playlist's metadata is copied onto it before expanding.
                expander = new Playlist.Expander(playlist.playlistId, playlist.source);
                if ( expander != null ) {
                    String[] filesArray = resources.getStringArray(filesResId);
                    String[] titlesArray = resources.getStringArray(titlesResId);
                    String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                    String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                    expander.title = playlist.title;
                    expander.author = playlist.author;
                    expander.description = playlist.description;
                    expander.imageUrl = playlist.imageUrl;
                    expander.name = playlist.name;
                    ret = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).toPlaylist();
                }
            }
        }
        return ret;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if ( playlist != null && filename != null && !"".equals(filename) ) {
            setStatus(PlaylistStatus.SAVING);

            // The playlist is wrapped in a new loader for writing and stored in the loader field,
            // which is why onDestroy leaves the loader alone while status is SAVING.
            loader = new Playlist.Loader(playlist);
            if ( loader == null ) {
                return;
            }
            try {
                loader.save(this, filename);
                saved = true;
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // A null playlist, a null or empty filename or an IOException ends here with ERROR_SAVING
        // and an error broadcast carrying the filename.
        if ( !saved ) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

}
