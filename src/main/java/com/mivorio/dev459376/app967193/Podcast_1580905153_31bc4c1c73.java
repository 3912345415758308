/*
 * Shows a podcast episode list and controls its playback through a bound audio service and its
 * downloads through a bound cache service. In onCreate the playlist is either requested from the
 * playlist manager service, which loads the saved JSON file and answers with a local broadcast to
 * PlaylistManagerReceiver, or built directly from four parallel resource arrays. onStart binds
 * both services and registers four local receivers, and onStop saves the list, unbinds and
 * unregisters them. When the audio service connects, the screen and the service settle on one
 * shared playlist object and any pending autoplay starts. CacheSyncTask then reconciles cache
 * statuses with files on storage and with the playing item on a worker thread. Context-menu
 * actions, the set-as-sound permission flow and the track-info dialogs all work from a row's list
 * position.
 */
package com.mivorio.dev459376.app967193;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Acts as the adapter's click and context-menu listener and as the click handler for the player
 * buttons, so EpisodeAdapter calls back into openEpisode and buildEpisodeContextMenu with a list
 * position, while onClick switches on the view id.
 */
public class Podcast_1580905153_31bc4c1c73 extends MivorioActivity implements
        android.view.View.OnClickListener,
        EpisodeAdapter.OnEpisodeClickListener,
        EpisodeAdapter.OnEpisodeContextMenuListener
{
  /**
   * Managed-dialog ids for showDialog, onCreateDialog and onPrepareDialog: showing
   * DIALOG_TRACK_INFO_PROGRESS starts a fetch in onPrepareDialog, and showTrackInfo replaces it
   * with DIALOG_TRACK_INFO when the result arrives.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  static final int DIALOG_TRACK_INFO_PROGRESS = 3;
  /**
   * The three permission codes are stored in pendingPermissionType and also used as the
   * runtime-permission request code; requestStoragePermissionThenSet and
   * onRequestPermissionsResult both map 1 to a ringtone, 2 to a notification sound and 3 to an
   * alarm sound, so the values must stay distinct.
   */
  private static final int MY_PERMISSIONS_REQUEST_MEDIA = 1;
  private static final int MY_PERMISSIONS_REQUEST_ALARM = 3;
  private static final int MY_PERMISSIONS_REQUEST_NOTIFICATION = 2;
  /**
   * Request code for the system write-settings screen; onActivityResult matches it to resume the
   * pending sound assignment.
   */
  private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

  // context menu groups
  private static final int MENU_GROUP_RINGTONE = 1;
  private static final int MENU_GROUP_NOTIFICATION = 2;
  private static final int MENU_GROUP_ALARM = 3;
  private static final int MENU_GROUP_SHARE = 4;
  private static final int MENU_GROUP_TRACK_INFO = 6;
  /**
   * Every entry in these groups carries the episode's list position as its item id, so
   * onContextItemSelected reads the position with getItemId and picks the action by group id
   * alone.
   */
  private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
  private static final int MENU_GROUP_DOWNLOAD = 12;
  private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
  private static final int MENU_GROUP_STREAM = 14;
  private static final int MENU_GROUP_PLAY = 15;
  private static final int MENU_GROUP_PAUSE = 16;
  private static final int MENU_GROUP_STOP = 17;
  private static final int MENU_GROUP_REWIND = 18;
  private static final int MENU_GROUP_DELETE = 19;

  /**
   * Static switch read by buildEpisodeContextMenu; when false, the Download and Download and play
   * entries are not offered.
   */
  private static boolean downloadEnabled = true;

  private static MivorioActivity.MivorioHelper parentChecker = new MivorioActivity.MivorioHelper();

  /**
   * Set when the audio connection succeeds and cleared only in onDestroy; until the connection
   * arrives it is null, so code that talks to the player checks it first.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * cacheBound and cacheStarting together stop onStart from binding the cache service twice:
   * starting is set when bindService is called, bound once the connection arrives, and onStop
   * resets both.
   */
  private boolean cacheBound;
  private boolean cacheStarting;
  private AudioCacheService cacheService;
  private AudioCacheServiceReceiver cacheReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Last sync task started by startCacheSync; onStop cancels it, and its loop checks isCancelled
   * before each item.
   */
  private CacheSyncTask cacheSyncTask;

  // dialog support
  private View trackInfoView;
  /**
   * Text for the track-info dialog; these fields, together with showingTrackInfo and
   * trackInfoItem, are written in onSaveInstanceState and read back in onCreate so an open dialog
   * or a pending fetch survives recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose details are being fetched; non-null means a fetch is pending, and onCreate treats a
   * restored value as track info still to show.
   */
  AudioItem trackInfoItem;
  /**
   * The running fetch; cancelling the progress dialog or destroying the activity cancels it with
   * interruption allowed.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Compared with a live item's URI before fetching stream statistics: when equal, onPrepareDialog
   * skips the network task and opens the dialog with empty statistics. Being volatile, a write on
   * one thread is seen by reads on others.
   */
  volatile String lastBadHtml;
  /**
   * True when a saved playlist file exists; it decides whether onStop saves the list and whether
   * onRestart reloads or re-expands it, and it is kept across recreation.
   */
  private boolean playlistExpandable;
  /**
   * When true, track 0 is played as soon as both the playlist and the audio service are available;
   * onServiceConnected and refreshPlaylistView clear it after one attempt.
   */
  private boolean startPlayPending;
  private boolean retainingConfig;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Set by startRefreshAnimation while the refresh menu item does not exist yet, so
   * onCreateOptionsMenu can start the animation once the item is created; saved across recreation.
   */
  private boolean progressActive;
  /**
   * Decides whether the refresh entry stays in the options menu; it is set from whether a saved
   * playlist exists and kept across recreation.
   */
  private boolean refreshNeeded;
  /**
   * True while the track-info dialog is up; onPrepareDialog fills the views only when it is set,
   * and the dialog's OK and cancel handlers clear it.
   */
  boolean showingTrackInfo;

  // playlist / progress bar support
  private Playlist playlist;
  private PlaybackListener cacheListener;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private int toolbarColor;
  /**
   * Last status line, kept so onSaveInstanceState can save it and onCreate can put it back on the
   * track title view.
   */
  private String statusText;

  /**
   * -1 means not read yet; onCreate fills it from ActivityConfig, and both share paths use it to
   * pick a fallback label.
   */
  int themeColor = -1;
  /**
   * The sound type and list position that a ringtone, notification or alarm request is waiting on
   * while permission dialogs or the system settings screen are up; -1 marks nothing pending, and
   * every exit of the permission flow resets both.
   */
  private int pendingPermissionType = -1;
  private int pendingItemId = -1;
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  private int titleTextColor = 0xDFFFFFFF;
  private int timeTextColor = 0xDFFFFFFF;
  private boolean serviceBound = false;
  private boolean serviceStarting = false;
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean timeVisible = false;
  /**
   * Created with the activity on the main thread, so runnables posted by showTrackInfo and
   * onPrepareDialog run on the UI thread.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * Track index from the launch intent's AutoPlayTrack extra, -1 when absent; onServiceConnected
   * or refreshPlaylistView, whichever first sees both a playlist and the service, consumes it once
   * and resets it to -1.
   */
  private int autoPlayTrackIndex = -1;

  /**
   * On connection the activity and the service settle on one playlist: when the service already
   * holds a non-empty list that sameAs this one, the service's instance is adopted so both share
   * its index and state; when the service holds nothing, this list is pushed to it; a different
   * non-empty list is left playing untouched.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder is expected to be a ServiceBinder whose serviceReference yields the
      // AudioService instance.
      audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      serviceBound = true;

      if ((playlist != null) && (audioService != null)) {
        Playlist servicePlaylist = audioService.getPlaylist();

        if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
          if (playlist.sameAs(servicePlaylist)) {
            // Replacing the field rather than copying values keeps the adapter and the player on
            // the same object, so index changes made by the service show in the list.
            playlist = servicePlaylist;
            audioService.playerType = 2;
            audioService.setActive(true);

            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          audioService.setActive(true);
        }

        // Cache statuses depend on which item the service is playing, so they are recomputed now
        // that the service is known.
        startCacheSync();

        // An explicit autoplay index wins over startPlayPending; both are cleared so playback
        // starts at most once here.
        if (autoPlayTrackIndex >= 0) {
          playTrack(autoPlayTrackIndex);
          autoPlayTrackIndex = -1;
          startPlayPending = false;
        } else if (startPlayPending) {
          playTrack(0);
          startPlayPending = false;
        }
      }

      // The goto_current_track entry's visibility depends on audioService, so onPrepareOptionsMenu
      // must run again.
      supportInvalidateOptionsMenu();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService keeps its last reference.
      serviceBound = false;
    }
  };

  /**
   * Connecting the cache service selects the shared cache file, merges this screen's own cache
   * file into it, and hands the service to the adapter; onStart repeats the same two cache calls
   * when the service is already bound.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      cacheBound = true;
      cacheService.setCurrentCache("audio_cache.dat");
      cacheService.mergeCache("Podcast_1580905153_31bc4c1c73_cache.dat");

      if ((audioService != null) && (playlist != null) && playlist.sameAs(audioService.getPlaylist())) {
        audioService.setActive(true);
      }

      // The adapter may have been built by refreshPlaylistView before this connection, when
      // cacheService was still null, so it receives the listener here.
      EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaybackListener(cacheService);
      }

      startCacheSync();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // The adapter's listener is cleared as well, so the adapter holds no reference to the
      // departed service.
      cacheBound = false;
      cacheListener = null;

      EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaybackListener(null);
      }
    }
  };

  // toggles the visibility of the current time text
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      // Each tick applies timeVisible and then flips it, so ticks alternate hiding and showing the
      // time; the first tick hides it because timeVisible starts false.
      if (currentTimeView != null) {
        if (timeVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }

        timeVisible = !timeVisible;
      }
    }
  });

  /**
   * Updates the seek bar and time label from the service's position and reposts itself every 1000
   * ms while the service reports playing; once playback pauses or stops the chain ends until
   * something posts it again. A position of -1 is shown as 0:00.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();

          if (position != -1) {
            seekBar.setProgress(position);
            setTimeText(TimeFormatter.formatTime(position));
          } else {
            seekBar.setProgress(position);
            setTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(Podcast_1580905153_31bc4c1c73.this.progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Wraps buildPlayIntent in a service PendingIntent. With flags 0 the system hands back an
   * existing PendingIntent when request code and intent match, keeping its old extras, so the
   * caller here passes a fresh RequestCodeGenerator value to keep each track's index and title.
   */
  static PendingIntent getPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
    return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, title), 0);
  }

  /**
   * Builds the play command for AudioService: track index, the player type 2 used throughout this
   * activity, playlist id, the manager's action prefix, an optional title, and a nested
   * PendingIntent that asks the playlist manager to load this screen's saved playlist file.
   */
  private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
    Intent result = new Intent("com.mivorio.dev459376.app967193.audio.action.PLAY", null, context, AudioService.class);
    result.putExtra("com.mivorio.dev459376.app967193.extra.TRACK_INDEX", trackIndex);
    result.putExtra("com.mivorio.dev459376.app967193.extra.PLAYER_TYPE", 2);
    if (playlist != null) { result.putExtra("com.mivorio.dev459376.app967193.extra.PLAYLIST_ID", playlist.playlistId); }
    result.putExtra("com.mivorio.dev459376.app967193.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1580905153_31bc4c1c73_PlaylistManager.getActionPrefix());
    // A null or empty title is left out instead of being sent as an empty extra.
    if ((title != null) && !title.isEmpty()) { result.putExtra("com.mivorio.dev459376.app967193.extra.TITLE", title); }
    Intent loadIntent = Podcast_1580905153_31bc4c1c73_PlaylistManager.createLoadIntent(context, "Podcast_1580905153_31bc4c1c73_playlist.json");
    // The nested load intent gets its own request code so it does not resolve to an earlier
    // PendingIntent with the same code.
    PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodeGenerator.next(), loadIntent, 0);
    result.putExtra("com.mivorio.dev459376.app967193.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

    return result;
  }

  /**
   * Builds share text: the title followed by a parenthesised list of whichever of album, artist
   * and date are non-empty, then the item's URI; with no title the URI alone is used. For title
   * Intro, album Show, artist Host and no date the argument becomes "Intro (Show, Host) " plus the
   * URI. The result always goes through the listening_to format, even when the argument is empty.
   */
  private String getNowPlayingText(final AudioItem item) {
    String result = "";

    if (item != null) {
      String title = item.title;
      if ((title != null) && (title.length() > 0)) {
        String album = item.album;
        String artist = item.artist;
        String date = item.pubDate;

        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasDate = (date != null) && (date.length() > 0);

        // Parentheses are added only when at least one detail exists, and commas go only between
        // details that are present.
        if (hasAlbum || hasArtist || hasDate) {
          title += " (";

          if (hasAlbum) {
            title += album;

            if (hasArtist) {
              title += ", " + artist;
            }

            if (hasDate) {
              Date realDate = DateParser.parse(date);
              // pubDate is parsed by DateParser and rendered as a localized date with abbreviated
              // names, so the stored text must be something DateParser accepts.
              title += ", " + DateUtils.formatDateTime(this, realDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          } else if (hasArtist) {
            title += artist;

            if (hasDate) {
              Date realDate = DateParser.parse(date);
              title += ", " + DateUtils.formatDateTime(this, realDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          } else if (hasDate) {
            Date realDate = DateParser.parse(date);
            title += DateUtils.formatDateTime(this, realDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
          }

          title += ")";
        }

        // title is non-empty on this branch, so this always adds the single space that separates
        // the text from the URI.
        if (title.length() > 0) {
          title += " ";
        }

        result = title + item.uri;
      } else {
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0)) {
          result = item.uri;
        }
      }
    }

    return getString(R.string.listening_to, result);
  }

  /**
   * Second step of the set-as-sound flow, after write-settings access. It remembers the request,
   * then either asks for storage permission, through a rationale dialog when the system says one
   * is due, and finishes in onRequestPermissionsResult, or, when permission is already held, calls
   * setAsSound at once and clears the pending request.
   */
  private void requestStoragePermissionThenSet(final int permissionType, final int itemId) {
    pendingPermissionType = permissionType;
    pendingItemId = itemId;

    if (ActivityCompat.checkSelfPermission(Podcast_1580905153_31bc4c1c73.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(Podcast_1580905153_31bc4c1c73.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(final DialogInterface dialogInterface, final int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE: {
                // The pending type doubles as the request code, which is how
                // onRequestPermissionsResult knows which sound type was being set.
                ActivityCompat.requestPermissions(Podcast_1580905153_31bc4c1c73.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
                break;
              }
              case DialogInterface.BUTTON_NEGATIVE: {
                pendingPermissionType = -1;
                pendingItemId = -1;
                break;
              }
              default: {
                pendingPermissionType = -1;
                pendingItemId = -1;
                break;
              }
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(final DialogInterface dialogInterface) {
            pendingPermissionType = -1;
            pendingItemId = -1;
          }
        }
        );
      } else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionType);
      }
    } else {
      // we have the correct storage permission
      switch (permissionType) {
        // This mapping from request type to RingtoneManager type must match the one in
        // onRequestPermissionsResult.
        case MY_PERMISSIONS_REQUEST_MEDIA: {
          setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
          break;
        }
        case MY_PERMISSIONS_REQUEST_NOTIFICATION: {
          setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }
        case MY_PERMISSIONS_REQUEST_ALARM: {
          setAsSound(itemId, RingtoneManager.TYPE_ALARM);
          break;
        }
        default: {
          break;
        }
      }

      // Cleared here because no permission callback follows when the grant was already in place.
      pendingPermissionType = -1;
      pendingItemId = -1;
    }
  }

  /**
   * Asks the playlist manager service to load this screen's saved playlist JSON with a maximum age
   * in milliseconds (callers pass one day, 86,400,000, or 0); the outcome comes back as
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
   */
  private void startPlaylistLoad(final long maxAge) {
    Intent intent = new Intent("com.mivorio.dev459376.app967193.Podcast_1580905153_31bc4c1c73.PlaylistManager.action.LOAD", null, this, Podcast_1580905153_31bc4c1c73_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev459376.app967193.PlaylistManager.extra.FILENAME", "Podcast_1580905153_31bc4c1c73_playlist.json");
    intent.putExtra("com.mivorio.dev459376.app967193.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * Turns a fetch result into the track-info dialog. The pending task and item are cleared right
   * away, and the dialog work is posted to the main-thread handler so the dialog calls run on the
   * UI thread whichever thread calls this.
   */
  void showTrackInfo(final AudioItem item, final StreamStats stats) {
    trackInfoTask = null;
    trackInfoItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          // The progress dialog is removed, not just dismissed, so the next showDialog for it
          // builds a new one through onCreateDialog.
          removeDialog(DIALOG_TRACK_INFO_PROGRESS);

          // Missing statistics, or the shared StreamStats.empty() instance compared by reference,
          // give just the item's title and no stream section.
          if ((stats == null) || (stats == StreamStats.empty())) {
            trackInfoTitle = item.title;

            trackInfoShoutcast = "";
          } else {
            String nl = System.getProperty("line.separator");

            // With a stream title the heading becomes the item title, a blank line, then the
            // stream title, each break using the platform line separator.
            trackInfoTitle =
                (stats.getStreamTitle().length() > 0) ?
                item.title + nl + nl + stats.getStreamTitle() :
                item.title
                ;

            // The stream section has five lines: online or offline, current against total
            // listeners, peak, maximum, then bitrate.
            trackInfoShoutcast = getString(stats.onlineFlag != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl;
            trackInfoShoutcast += getString(R.string.metadata_current_listeners, stats.currentListeners, stats.totalListeners) + nl;
            trackInfoShoutcast += getString(R.string.metadata_peak_listeners, stats.peakListeners) + nl;
            trackInfoShoutcast += getString(R.string.metadata_max_listeners, stats.maxListeners) + nl;
            trackInfoShoutcast += getString(R.string.metadata_bitrate, stats.bitrate);
          }

          // Artist, album and year are reset to empty here, so onPrepareDialog hides those rows.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          // Set before showDialog because onPrepareDialog fills the views only while this flag is
          // true.
          showingTrackInfo = true;

          showDialog(DIALOG_TRACK_INFO);

          isDifferentFromLastHtml(item.uri);
        }
      });
    }
  }

  /** The repeat mode that setRepeatMode kept in preferences, OFF when none is kept. */
  private Playlist.RepeatMode getSavedRepeatMode() {
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev459376.app967193.SoundBoardActivity", MODE_PRIVATE);
    // valueOf throws IllegalArgumentException for a name that is not a RepeatMode constant;
    // setRepeatMode only stores mode.name(), which keeps the round trip valid.
    return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
  }

  /**
   * Applies a repeat mode everywhere it is held: the audio service, the screen's playlist and the
   * preferences that getSavedRepeatMode reads whenever a playlist is loaded or expanded. A
   * non-empty message is shown in a single reused toast.
   */
  private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }

    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev459376.app967193.SoundBoardActivity", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        // commit writes synchronously on the calling thread, so the mode is stored before this
        // method returns.
        editor.commit();
      }
    }

    if ((message != null) && (message.length() > 0)) {
      // One toast is created lazily and reused, so repeated taps update the same toast's text.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Builds a plain OK and Cancel dialog; both buttons share one listener that tells them apart by
   * its which argument, and the cancel listener covers dismissal by cancelling, such as the back
   * key.
   */
  private void showPermissionRationale(String message,
      DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener
  ) {
    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
    builder.setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener);
    android.support.v7.app.AlertDialog dialog = builder.create();
    dialog.show();
  }

  private boolean isDifferentFromLastHtml(final String text) {
    // Null text counts as not different; any other text is different unless it equals lastBadHtml,
    // which may itself be null.
    return (text != null) && !text.equals(lastBadHtml);
  }

  /**
   * First step of the set-as-sound flow when write-settings access is missing: explains the
   * request, then opens the system screen for this app's write-settings access with request code
   * 50; onActivityResult checks the grant and continues to the storage step with the remembered
   * type and position.
   */
  private void requestSettingsPermission(int permissionType, int itemId) {
    pendingPermissionType = permissionType;
    pendingItemId = itemId;

    showPermissionRationale(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(final DialogInterface dialogInterface, final int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE: {
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.mivorio.dev459376.app967193"));
                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                break;
              }
              case DialogInterface.BUTTON_NEGATIVE: {
                pendingPermissionType = -1;
                pendingItemId = -1;
                break;
              }
              default: {
                pendingPermissionType = -1;
                pendingItemId = -1;
                break;
              }
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(final DialogInterface dialogInterface) {
            pendingPermissionType = -1;
            pendingItemId = -1;
          }
        }
    );
  }

  // aligns the current index and state of the loaded playlist with the one the audio service holds
  private void syncPlaylistWithService(final Playlist newPlaylist) {
    // Without both a service and a new list nothing happens. When the service holds no list, index
    // and state are left alone and the new list is simply handed over.
    if ((audioService != null) && (newPlaylist != null)) {
      Playlist servicePlaylist = audioService.getPlaylist();

      if (servicePlaylist != null) {
        Playlist.prepare();

        Playlist current = playlist;
        boolean unchanged = true;

        // unchanged stays true only when the screen's current list is the service's own instance
        // or equals it in all ten compared fields; a null current list counts as changed.
        if (current != servicePlaylist) {
          if (current instanceof Playlist) {
            if (!ObjectUtils.areEqual(servicePlaylist.title, current.title) ||
                !ObjectUtils.areEqual(servicePlaylist.playlistId, current.playlistId) ||
                !ObjectUtils.areEqual(servicePlaylist.source, current.source) ||
                !ObjectUtils.areEqual(servicePlaylist.folder, current.folder) ||
                !ObjectUtils.areEqual(servicePlaylist.shuffleMode, current.shuffleMode) ||
                !ObjectUtils.areEqual(servicePlaylist.description, current.description) ||
                !ObjectUtils.areEqual(servicePlaylist.repeatMode, current.repeatMode) ||
                !ObjectUtils.areEqual(servicePlaylist.sortOrder, current.sortOrder) ||
                !ObjectUtils.areEqual(servicePlaylist.items, current.items) ||
                !ObjectUtils.areEqual(servicePlaylist.name, current.name)) {
              unchanged = false;
            }
          } else {
            unchanged = false;
          }
        }

        if (unchanged == false) {
          if (!servicePlaylist.sameAs(newPlaylist)) {
            // A service holding a different playlist is left alone: returning here skips
            // setPlaylist as well.
            return;
          }

          int currentIndex = servicePlaylist.getCurrentIndex();

          // The service's index is trusted only when it points at the item the service is actually
          // playing; otherwise the playing item is searched for in the new list.
          if ((currentIndex == -1) || (AudioItem.isSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()) == false)) {
            AudioItem destItem = audioService.getCurrentItem();

            if (destItem != null) {
              // search for the index of the item matching the currently playing item
              int matchingIndex = -1;

              if (newPlaylist.items != null) {
                int count = newPlaylist.items.size();

                for (int index = 0; index < count; index += 1) {
                  // First pass matches the playing item by equals.
                  if (destItem.equals(newPlaylist.items.get(index))) {
                    matchingIndex = index;
                    break;
                  }
                }
              }

              // Second pass falls back to matching by URI, which finds items rebuilt as new
              // objects that equals does not match.
              if (matchingIndex == -1) {
                matchingIndex = newPlaylist.indexOfUri(destItem.uri);
              }

              currentIndex = matchingIndex;
            } else {
              currentIndex = -1;
            }
          }

          // currentIndex can be -1 after a failed search; it is applied only when is_valid accepts
          // it, otherwise the new list keeps its own index.
          if (newPlaylist.is_valid(currentIndex) == true) {
            newPlaylist.setCurrentIndex(currentIndex);
          }
        }

        // The playback state is copied even when the lists matched, so the list reflects the
        // service's state.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }

      // The service now holds the new list, with the same player type value used across this
      // activity.
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 2;
    }
  }

  /**
   * Stores the text before touching the view so onSaveInstanceState can save it even when the view
   * is missing; the view lookup is cached and redone after playTrack or onStop clear it.
   */
  private void setStatusText(String text) {
    statusText = text;

    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }

    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  /**
   * Checks in order: mounted writable storage, a playlist, a valid item, not a live stream, and
   * for ringtones a phone radio; each failure shows a long toast. On success SetRingtoneService
   * receives the item, the playlist folder and the RingtoneManager type, and answers by broadcast
   * to SetRingtoneReceiver.
   */
  private void setAsSound(final int itemId, final int type) {
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem item = null;

        if (playlist.is_valid(itemId) == true) {
          item = playlist.getItem(itemId);
        }

        if (item != null) {
          if (item.sourceType.isLive() == true) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
          } else if ((isPhoneAvailable() == false) && (type == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev459376.app967193.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev459376.app967193.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev459376.app967193.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Plays a list position: sets the playlist's index, takes the item from the adapter, hands the
   * list to the service and sends it a play intent. Without an adapter item or a connected service
   * only the index changes. A progress from the cache service is added as SEEK_TO when it is 0 or
   * more; a stored 42000 is sent as 42000, while -1 sends nothing.
   */
  private void playTrack(int trackIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }

    AudioItem item = null;

    EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
    if (adapter != null) {
      item = adapter.getItem(trackIndex);
    }

    if ((item != null) && (audioService != null)) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      audioService.setActive(true);

      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev459376.app967193.extra.TRACK_INDEX", trackIndex);
      if (cacheService != null) {
        int pos = cacheService.getProgress(item.uri);
        if (pos >= 0) {
          intent.putExtra("com.mivorio.dev459376.app967193.extra.SEEK_TO", pos);
        }
      }

      // startService keeps the service running on its own, so playback continues after onStop
      // drops the binding.
      startService(intent);

      // Dropping the cached view forces setStatusText to look it up again.
      trackTitleView = null;

      // Binds again when the connection was dropped, reusing the play intent; serviceStarting
      // keeps onStart from issuing a second bind meanwhile.
      if (!serviceBound) {
        serviceStarting = true;
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }
    }
  }

  /**
   * Maps a RingtoneManager type to its display name; any other value throws
   * IllegalArgumentException, so callers pass only ringtone, notification or alarm.
   */
  private String getSoundTypeName(int type) {
    int nameId = 0;

    switch (type) {
      case RingtoneManager.TYPE_ALARM: {
        nameId = R.string.alarm_sound;
        break;
      }
      case RingtoneManager.TYPE_RINGTONE: {
        nameId = R.string.ringtone;
        break;
      }
      case RingtoneManager.TYPE_NOTIFICATION: {
        nameId = R.string.notification_sound;
        break;
      }
      default: {
        throw new IllegalArgumentException("Invalid type: " + type);
      }
    }

    return getString(nameId);
  }

  /**
   * Rebuilds the playlist from the resource arrays in the manager service: an empty expander with
   * this screen's name, id and modes goes into the manager's shared slot, then EXPAND is sent with
   * the four array ids, the file name and a request to save afterwards. The refresh animation runs
   * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
   */
  private void startPlaylistExpand() {
    Intent intent = new Intent("com.mivorio.dev459376.app967193.Podcast_1580905153_31bc4c1c73.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1580905153_31bc4c1c73_PlaylistManager.class);

    Playlist.Expander expander = new Playlist.Expander(this);

    expander.name = "Podcast_1580905153_31bc4c1c73/podcast_playlist_5";
    expander.source = Playlist.PlaylistSource.MANUAL;
    expander.shuffleMode = getPlayOrder();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.playlistId = "com.mivorio.dev459376.app967193.Podcast_1580905153_31bc4c1c73_Episode";

    Podcast_1580905153_31bc4c1c73_PlaylistManager.setCurrentPlaylist(expander.build());

    intent.putExtra("com.mivorio.dev459376.app967193.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1580905153_31bc4c1c73_track_files);
    intent.putExtra("com.mivorio.dev459376.app967193.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1580905153_31bc4c1c73_track_titles);
    intent.putExtra("com.mivorio.dev459376.app967193.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1580905153_31bc4c1c73_track_descriptions);
    intent.putExtra("com.mivorio.dev459376.app967193.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1580905153_31bc4c1c73_track_types);
    intent.putExtra("com.mivorio.dev459376.app967193.PlaylistManager.extra.FILENAME", "Podcast_1580905153_31bc4c1c73_playlist.json");
    intent.putExtra("com.mivorio.dev459376.app967193.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);

    startRefreshAnimation();
  }

  /**
   * Binds the playlist to the list: the first call creates the adapter with this activity as all
   * three listeners, later calls swap the playlist in. It then restores the saved scroll row and
   * consumes a pending autoplay.
   */
  private void refreshPlaylistView() {
    // Nothing to refresh before onCreate has found the recycler view.
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      EpisodeAdapter adapter = new EpisodeAdapter(this, this, this, playlist, cacheService);
      recyclerView.setAdapter(adapter);
    } else {
      EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
        if (cacheService != null) {
          adapter.setPlaybackListener(cacheService);
        }
      }
    }

    restoreScrollPosition();

    if ((playlist != null) && (audioService != null)) {
      if (autoPlayTrackIndex >= 0) {
        boolean sameDesiredPlaylist = playlist.sameAs(audioService.getPlaylist());
        // Autoplay fires only while the service is loading, or paused on a different playlist;
        // otherwise the request is dropped. With autoPlayTrackIndex 3 and the service paused on
        // another list, playTrack(3) runs, and the index is reset to -1 either way.
        if (audioService.isLoading() || (audioService.isPaused() && (sameDesiredPlaylist == false))) {
          playTrack(autoPlayTrackIndex);
        }

        autoPlayTrackIndex = -1;
        startPlayPending = false;
      } else if (startPlayPending) {
        boolean sameDesiredPlaylist = playlist.sameAs(audioService.getPlaylist());
        if (audioService.isLoading() || (audioService.isPaused() && (sameDesiredPlaylist == false))) {
          playTrack(0);
        }

        startPlayPending = false;
      }
    }
  }

  /**
   * Starts from SEQUENTIAL; expanded and loaded playlists take their shuffle mode from this value.
   */
  private Playlist.ShuffleMode getPlayOrder() {
    Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;

    if (result == null) {
      if (playlist != null) {
        result = playlist.shuffleMode;
      } else if (audioService != null) {
        result = audioService.getPlayOrder();
      } else {
        result = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return result;
  }

  /**
   * Scrolls to the row saved by saveScrollPosition under listIndex in this activity's private
   * preferences, row 0 when none was saved.
   */
  private void restoreScrollPosition() {
    SharedPreferences settings = getPreferences(MODE_PRIVATE);
    if (settings != null) {
      int index = settings.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
  }

  private void setTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }

    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * Saves the first fully visible row; -1, returned when no row is fully visible such as in an
   * empty list, is stored as 0. The playback state name and current index are saved alongside when
   * a playlist exists.
   */
  private void saveScrollPosition() {
    if (layoutManager != null) {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1) {
        index = 0;
      }

      SharedPreferences settings = getPreferences(MODE_PRIVATE);
      if (settings != null) {
        SharedPreferences.Editor editor = settings.edit();
        if (editor != null) {
          editor.putInt("listIndex", index);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Compares with sameAs rather than identity, so a reloaded copy of the same playlist still
   * counts as playing.
   */
  private boolean isPlayingThisPlaylist() {
    return
        (audioService != null) &&
        (playlist != null) &&
        playlist.sameAs(audioService.getPlaylist())
        ;
  }

  /**
   * Settings.System.canWrite exists from API 23 (M); earlier releases have no runtime grant for
   * settings writes, so true is returned.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }

    return true;
  }

  /**
   * Each call starts a fresh task; only the latest is kept for onStop to cancel.
   */
  private void startCacheSync() {
    cacheSyncTask = new CacheSyncTask();
    if (cacheSyncTask != null) {
      cacheSyncTask.execute();
    }
  }

  /**
   * A missing telephony service counts as available; otherwise PHONE_TYPE_NONE means the device
   * has no phone radio.
   */
  private boolean isPhoneAvailable() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

    return
        (telephonyManager == null) ||
        (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
        ;
  }

  /**
   * Only MEDIA_MOUNTED, readable and writable, counts; a read-only mount refuses setting a sound,
   * unlike the storage check in CacheSyncTask.
   */
  private static boolean isExternalStorageMounted() {
    final String state = Environment.getExternalStorageState();

    return Environment.MEDIA_MOUNTED.equals(state);
  }

  /**
   * Expands the refresh item's action view when the menu exists; otherwise progressActive records
   * the request so onCreateOptionsMenu can start it later. Called before the menu is built,
   * refreshMenuItem is null and progressActive becomes true.
   */
  private void startRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    }

    progressActive = refreshMenuItem == null;
  }

  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }

    progressActive = false;
  }

  /**
   * The list reaches the manager through its static current-playlist slot, set just before the
   * SAVE intent is sent; the manager answers with PLAYLIST_SAVED.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev459376.app967193.Podcast_1580905153_31bc4c1c73.PlaylistManager.action.SAVE", null, this, Podcast_1580905153_31bc4c1c73_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev459376.app967193.PlaylistManager.extra.FILENAME", "Podcast_1580905153_31bc4c1c73_playlist.json");
    Podcast_1580905153_31bc4c1c73_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Adapter callback for a tapped row; negative positions such as RecyclerView.NO_POSITION are
   * ignored. The detail screen receives the index and reads the list from the manager's shared
   * slot; CLEAR_TOP closes activities above an existing detail screen instead of stacking another,
   * and the start goes through AdLoader.launch.
   */
  @Override
  public void openEpisode(final int position) {
    if (position >= 0) {
      Intent detailIntent = new Intent(Podcast_1580905153_31bc4c1c73.this, Podcast_1580905153_31bc4c1c73_Episode.class);
      detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      detailIntent.putExtra("TRACK_INDEX", position);
      Podcast_1580905153_31bc4c1c73_PlaylistManager.setCurrentPlaylist(playlist);

      AdLoader.launch(this, new IntentLauncher(Podcast_1580905153_31bc4c1c73.this, detailIntent));
    }
  }

  /**
   * Fills a row's context menu from the item's cache status and the player's state. Remote
   * cacheable items not yet stored locally get download, cancel and stream choices plus transport
   * entries driven by the live service; other items get transport entries driven by the playlist's
   * stored playback state and a delete entry when a local file exists. Without a cache service
   * only the header and, when enabled, Share appear.
   */
  @Override
  public void buildEpisodeContextMenu(final ContextMenu menu, final int position) {
    if (playlist != null) {
      if (playlist.is_valid(position) == true) {
        AudioItem item = playlist.getItem(position);

        if (item != null) {
          menu.setHeaderTitle(item.title);
        } else {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (cacheService != null) {

          if ((item != null) && (item.isCacheable() == true) && (item.isLocal() == false) && (cacheService.hasLocalFile(item.uri) == false)) {

            // Download and Download and play appear unless the item is queued, downloading,
            // downloaded or playing; Download and play is also hidden while streaming. A STREAMING
            // item therefore offers Download but neither Download and play nor Stream.
            if (downloadEnabled == true) {
              boolean canDownload = false;

              if (cacheService != null) {
                CacheItem.CacheStatus status = cacheService.getStatus(item.uri);
                canDownload =
                    (status != CacheItem.CacheStatus.QUEUED) &&
                    (status != CacheItem.CacheStatus.DOWNLOADING) &&
                    (status != CacheItem.CacheStatus.DOWNLOADED) &&
                    (status != CacheItem.CacheStatus.PLAYING)
                    ;
              }

              if (canDownload) {
                if (cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                  menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                }

                menu.add(MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
              }
            }

            if ((cacheService != null) && (cacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING)) {
              menu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
            }

            boolean canStream = false;

            if (cacheService != null) {
              CacheItem.CacheStatus status = cacheService.getStatus(item.uri);
              canStream =
                  (status != CacheItem.CacheStatus.STREAMING) &&
                  (status != CacheItem.CacheStatus.DOWNLOADING) &&
                  (status != CacheItem.CacheStatus.DOWNLOADED) &&
                  (status != CacheItem.CacheStatus.PLAYING)
                  ;
            }

            if (canStream) {
              menu.add(MENU_GROUP_STREAM, position, 0, R.string.audio_context_menu_stream);
            }

            // Pause, stop and rewind for a row follow the live service only when the service plays
            // this same list and the row is its current item.
            boolean isCurrent = (audioService != null) && playlist.sameAs(audioService.getPlaylist()) && (playlist.isCurrent(position) == true);

            if ((isCurrent == true) && audioService.isPlaying()) {
              menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
            }

            if ((isCurrent == true) && (audioService.isPlaying() || audioService.isPaused())) {
              menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);

              if ((audioService != null) && (audioService.getPosition() > 0)) {
                menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
              }
            } else if (cacheService.getProgress(item.uri) > 0) {
              // For a row that is not the active one, rewind is offered when the cache service
              // holds a progress above 0 for its URI.
              menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
            }
          } else {
            // Local or already downloaded items use the playlist's stored playbackState instead of
            // asking the service.
            boolean isCurrent = (audioService != null) && playlist.sameAs(audioService.getPlaylist()) && (playlist.isCurrent(position) == true);
            AudioService.PlaybackState playbackState = playlist.playbackState;
            // Play shows for every row that is not the current one, and for the current one unless
            // it is Playing.
            if ((isCurrent == false) || (playbackState != AudioService.PlaybackState.Playing)) {
              menu.add(MENU_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
            }

            if (isCurrent == true) {
              if ((playbackState == AudioService.PlaybackState.Playing) || (playbackState == AudioService.PlaybackState.Preparing)) {
                menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
              }

              // Stop appears for any state other than Stopped, including Paused and Preparing.
              if (playbackState != AudioService.PlaybackState.Stopped) {
                menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
              }

              if ((audioService != null) && (audioService.getPosition() > 0)) {
                menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
              }
            } else {
              if (cacheService.getProgress(item.uri) > 0) {
                menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
              }
            }

            if ((item != null) && (cacheService.hasLocalFile(item.uri) == true)) {
              menu.add(MENU_GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
            }
          }
        }

        // Share is added whether or not a cache service is bound.
        if (shareEnabled) {
          menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Podcast_1580905153_31bc4c1c73_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Podcast";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    // The parent class names come from a string-array resource rather than from code.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Only the write-settings request is handled here: when access was granted and a request is
   * pending, the flow moves on to the storage permission; when it was not, the pending request is
   * dropped. super always runs so other request codes still reach the base activity.
   */
  @Override
  public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
      if (canWriteSettings() == true) {
        if ((pendingPermissionType != -1) && (pendingItemId != -1)) {
          requestStoragePermissionThenSet(pendingPermissionType, pendingItemId);
        }
      } else {
        pendingPermissionType = -1;
        pendingItemId = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    boolean handled = false;

    if (handled == false) {
      super.onBackPressed();
    }
  }

  /**
   * Handles the player buttons. Play sends the playlist's current index, 0 without a playlist;
   * prev and next go to the service when it plays this list, otherwise they only move the local
   * index and redraw the list.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      switch (view.getId()) {
        case R.id.play: {
          if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev459376.app967193.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.mivorio.dev459376.app967193.extra.PLAYER_TYPE", 2);

            startService(intent);
          }
          break;
        }
        case R.id.pause: {
          if (audioService != null) {
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
          break;
        }
        case R.id.stop: {
          if (audioService != null) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
          break;
        }
        case R.id.prev: {
          // When another list is playing, stepping moves only the index of this screen's list, so
          // the service's playback is not disturbed.
          if (isPlayingThisPlaylist() == true) {
            Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
            startService(intent);
          } else if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          break;
        }
        case R.id.next: {
          if (isPlayingThisPlaylist() == true) {
            Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(intent);
          } else if (playlist != null) {
            playlist.advance(Playlist.PlaylistAdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          break;
        }
        case R.id.indicator_shuffle: {
          Playlist.ShuffleMode order = getPlayOrder();

          if (order == Playlist.ShuffleMode.SEQUENTIAL) {
            getString(R.string.audio_shuffle_is_on);
          } else {
            getString(R.string.audio_shuffle_is_off);
          }
          break;
        }
        // The cycle runs OFF, ONE_TRACK, ALL_TRACKS, then OFF, moving on from the mode in force.
        case R.id.indicator_repeat: {
          Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

          switch (mode) {
            case OFF: {
              setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
              break;
            }
            case ONE_TRACK: {
              setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
              break;
            }
            case ALL_TRACKS: {
              setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
              break;
            }
          }
          break;
        }
      }
    }
  }

  /**
   * Runs the chosen context entry; the item id is the row position, and -1 or an unknown group
   * goes to the base class. Actions needing the cache service fall back to starting
   * AudioCacheService with an intent when it is not bound.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean result = true;

    final int itemId = item.getItemId();
    if (itemId != -1) {
      int groupId = item.getGroupId();

      switch (groupId) {
        case MENU_GROUP_DOWNLOAD : {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemId);

            // Only cacheable, non-live items are downloaded.
            if ((audioItem != null) && (audioItem.isCacheable() == true) && (audioItem.sourceType.isLive() == false)) {
              if (cacheService != null) {
                cacheService.startDownload(audioItem.uri, false);
              } else {
                Intent intent = new Intent("com.mivorio.dev459376.app967193.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev459376.app967193.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.mivorio.dev459376.app967193.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          break;
        }
        case MENU_GROUP_DOWNLOAD_AND_PLAY : {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemId);

            if ((audioItem != null) && (audioItem.isCacheable() == true) && (audioItem.sourceType.isLive() == false)) {
              int requestId = RequestCodeGenerator.next();
              // The play intent is prepared now and passed with the autoplay flag to the cache
              // service, bound or through an intent; a fresh request code keeps its extras from
              // merging with another pending play intent.
              PendingIntent playPendingIntent = getPlayPendingIntent(this, playlist, itemId, audioItem.title, requestId);
              if (playPendingIntent != null) {
                if (cacheService != null) {
                  cacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                } else {
                  Intent intent = new Intent("com.mivorio.dev459376.app967193.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.mivorio.dev459376.app967193.extra.FROM_URI", audioItem.uri);
                  intent.putExtra("com.mivorio.dev459376.app967193.extra.AUTOPLAY", true);
                  intent.putExtra("com.mivorio.dev459376.app967193.extra.AUTOPLAY_INTENT", playPendingIntent);
                  startService(intent);
                }
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
          break;
        }
        case MENU_GROUP_CANCEL_DOWNLOAD : {
          if ((playlist != null) && (cacheService != null)) {
            AudioItem audioItem = playlist.getItem(itemId);

            if (audioItem != null) {
              cacheService.cancelDownload(audioItem.uri);
            }
          }
          break;
        }
        case MENU_GROUP_STREAM:
        // Stream and Play both go through playTrack with the row position.
        case MENU_GROUP_PLAY: {
          playTrack(itemId);
          break;
        }
        case MENU_GROUP_PAUSE : {
          if (audioService != null) {
            // Pause and stop are sent only when the row is the current item of the list the
            // service is playing, so a stale menu cannot act on a different track.
            boolean valid =
                (playlist != null) &&
                playlist.sameAs(audioService.getPlaylist()) &&
                (playlist.isCurrent(itemId) == true)
                ;

            if (valid) {
              audioService.playerType = 2;
              audioService.setActive(true);

              Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
          break;
        }
        case MENU_GROUP_STOP : {
          if (audioService != null) {
            boolean valid =
                (playlist != null) &&
                playlist.sameAs(audioService.getPlaylist()) &&
                (playlist.isCurrent(itemId) == true)
                ;

            if (valid) {
              audioService.playerType = 2;
              audioService.setActive(true);

              Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
          break;
        }
        case MENU_GROUP_REWIND : {
          boolean forceRefresh = false;

          // On the current row of the playing list, rewind seeks the service to 0; on any other
          // row it only resets the saved progress. The cache progress for the row's URI is set to
          // 0 whenever a cache service is bound, and the list is redrawn after any change.
          if ((audioService != null) && (playlist != null)) {
            boolean valid =
                playlist.sameAs(audioService.getPlaylist()) &&
                (playlist.isCurrent(itemId) == true)
                ;

            if (valid) {
              audioService.playerType = 2;
              audioService.setActive(true);
              audioService.seekTo(0);

              if (cacheService != null) {
                cacheService.setProgress(playlist.uriAt(itemId), 0);
              }

              forceRefresh = true;
            } else if (cacheService != null) {
              cacheService.setProgress(playlist.uriAt(itemId), 0);
              forceRefresh = true;
            }

            if (forceRefresh) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        }
        case MENU_GROUP_DELETE: {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemId);

            if (audioItem != null) {
              if (cacheService != null) {
                cacheService.deleteCache(audioItem.uri);
              } else {
                Intent intent = new Intent("com.mivorio.dev459376.app967193.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev459376.app967193.extra.FROM_URI", audioItem.uri);
                startService(intent);
              }
            }
          }
          break;
        }
        case MENU_GROUP_SHARE: {
          if (shareEnabled) {
            Intent intent = null;

            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(itemId);

              if (audioItem != null) {
                // Share text for one row follows getNowPlayingText; an empty result falls back to
                // the theme label.
                String info = getNowPlayingText(audioItem);

                if (info.length() == 0) {
                  info = getString(R.string.listening_to, ActivityConfig.getThemeLabel(this, themeColor));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, info);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if (intent != null) {
              startActivity(intent);
            }
          }
          break;
        }
        case MENU_GROUP_RINGTONE: {
          if (ringtoneEnabled) {
            // Setting a sound needs write-settings access first, then storage permission; with
            // access already held the flow goes straight to the storage step.
            if (canWriteSettings()) {
              requestStoragePermissionThenSet(MY_PERMISSIONS_REQUEST_MEDIA, itemId);
            } else {
              requestSettingsPermission(MY_PERMISSIONS_REQUEST_MEDIA, itemId);
            }
          }
          break;
        }
        case MENU_GROUP_NOTIFICATION: {
          if (notificationEnabled) {
            if (canWriteSettings()) {
              requestStoragePermissionThenSet(MY_PERMISSIONS_REQUEST_NOTIFICATION, itemId);
            } else {
              requestSettingsPermission(MY_PERMISSIONS_REQUEST_NOTIFICATION, itemId);
            }
          }
          break;
        }
        case MENU_GROUP_ALARM: {
          if (alarmEnabled) {
            if (canWriteSettings()) {
              requestStoragePermissionThenSet(MY_PERMISSIONS_REQUEST_ALARM, itemId);
            } else {
              requestSettingsPermission(MY_PERMISSIONS_REQUEST_ALARM, itemId);
            }
          }
          break;
        }
        case MENU_GROUP_TRACK_INFO: {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemId);

            if (audioItem != null) {
              // Only the item is recorded here; showDialog leads to onPrepareDialog, which starts
              // the fetch for it.
              trackInfoItem = audioItem;
              showDialog(DIALOG_TRACK_INFO_PROGRESS);
            }
          }
          break;
        }
        default : {
          result = super.onContextItemSelected(item);
          break;
        }
      }
    } else {
      result = super.onContextItemSelected(item);
    }

    return result;
  }

  /**
   * Sets up the list, restores dialog and refresh state from the bundle, reads an optional
   * autoplay index, then obtains the playlist: by asking the manager to load a saved file, by
   * building it here from resource arrays, or, when the manager is already busy, by waiting for
   * its broadcast. The volume keys are tied to the music stream and the content ad is loaded.
   */
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Podcast_1580905153_31bc4c1c73_activity_title);

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // setHasFixedSize tells RecyclerView that adapter content changes do not change its own size,
    // so it can skip a full relayout for them.
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (themeColor == -1) {
      themeColor = ActivityConfig.getThemeColor(this);
    }

    boolean trackInfoPending = false;

    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      // A restored open dialog or pending fetch counts as track info pending, which changes the
      // maximum age passed to the load below.
      trackInfoPending = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null) {
        trackInfoPending = true;
      }

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setStatusText(statusText);
      }
      progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
    }

    startPlayPending = false;

    // When the manager is idle the screen either loads the saved playlist or builds one here; when
    // it is busy, the result is left to the PlaylistManagerReceiver broadcasts.
    if (Podcast_1580905153_31bc4c1c73_PlaylistManager.isLoadingOrExpanding(this) == false) {
      playlistExpandable = Playlist.hasSavedPlaylist(this);

      if (playlistExpandable) {
        refreshNeeded = true;

        // A maximum age of one day, 24 × 60 × 60 × 1000 = 86,400,000 ms, is passed normally, and 0
        // when a track-info dialog or fetch is being restored.
        final long maxAge = (!showingTrackInfo && !trackInfoPending) ? (24L * 60L * 60L * 1000L /* one day in millisecs */) : 0L;
        startPlaylistLoad(maxAge);
      } else {
        Playlist.Expander expander = new Playlist.Expander(this);

        String[] files;
        String[] titles;
        String[] descriptions;
        String[] trackTypes;

        expander.name = "Podcast_1580905153_31bc4c1c73/podcast_playlist_5";
        expander.state = Playlist.Expander.BuildState.BUILDING;

        Resources resources = getResources();

        files = resources.getStringArray(R.array.Podcast_1580905153_31bc4c1c73_track_files);
        titles = resources.getStringArray(R.array.Podcast_1580905153_31bc4c1c73_track_titles);
        descriptions = resources.getStringArray(R.array.Podcast_1580905153_31bc4c1c73_track_descriptions);
        trackTypes = resources.getStringArray(R.array.Podcast_1580905153_31bc4c1c73_track_types);

        expander.items = null;
        expander.state = Playlist.Expander.BuildState.BUILDING;

        // The four arrays are parallel: entry i of each describes track i, so all must have the
        // same length. If one differs, such as five files but four descriptions, items stays null
        // and the playlist is built without items.
        if (
                (files != null) &&
                (titles != null) &&
                (descriptions != null) &&
                (trackTypes != null) &&
                (files.length == titles.length) &&
                (files.length == descriptions.length) &&
                (files.length == trackTypes.length)
                ) {
          expander.items = new ArrayList<AudioItem>(files.length);

          final int length = files.length;

          for (int index = 0; index < length; index += 1) {
            if (expander.state == Playlist.Expander.BuildState.CANCELLED) {
              break;
            }

            String mediaFile = files[index];
            String audioType = trackTypes[index];
            // Each track type string must be the exact name of an AudioSourceType constant, or
            // valueOf throws IllegalArgumentException.
            AudioItem.AudioSourceType sourceType = AudioItem.AudioSourceType.valueOf(audioType);

            AudioItem.AudioItemBuilder trackBuilder = new AudioItem.AudioItemBuilder();
            trackBuilder.file = mediaFile;
            trackBuilder.title = titles[index];
            trackBuilder.description = descriptions[index];
            trackBuilder.sourceType = sourceType;

            AudioItem audioItem = trackBuilder.build();

            expander.items.add(audioItem);
          }
        }

        if (expander.state != Playlist.Expander.BuildState.CANCELLED) {
          expander.createdAt = System.currentTimeMillis();
          expander.state = Playlist.Expander.BuildState.DONE;
        }

        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getPlayOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.playlistId = "com.mivorio.dev459376.app967193.Podcast_1580905153_31bc4c1c73_Episode";

        // Built synchronously on the main thread, so the list can be shown immediately without a
        // manager round trip.
        playlist = expander.build();

        refreshPlaylistView();
      }
    } else {
      // On a fresh start while the manager is busy, the flags come from whether a saved playlist
      // exists; after recreation they were already restored from the bundle.
      if ((savedInstanceState == null)) {
        refreshNeeded = playlistExpandable = Playlist.hasSavedPlaylist(this);
      }

      // Keeps the refresh animation running while the busy manager is expanding.
      if (Podcast_1580905153_31bc4c1c73_PlaylistManager.isExpanding(this) == true) {
        startRefreshAnimation();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.load(Podcast_1580905153_31bc4c1c73.this, adLayout, AdConfig.AdPosition.CONTENT);

    WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();

    if (display != null) {
      // The rotation is recorded at creation; a null default display leaves it at -1.
      displayRotation = display.getRotation();
    }

  }

  /**
   * Creates the two managed dialogs. The track-info dialog keeps its inflated view in
   * trackInfoView for onPrepareDialog and onSaveInstanceState; the progress dialog is
   * indeterminate, and cancelling it stops the running fetch.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog result = null;

    switch (id) {
      case DIALOG_TRACK_INFO : {
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

        result = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();
        break;
      }
      case DIALOG_TRACK_INFO_PROGRESS : {
        final ProgressDialog dialog = new ProgressDialog(this);
        result = dialog;

        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Only a running fetch is cancelled and the dialog removed; with no task the cancel
            // just dismisses it.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true /* mayInterruptIfRunning */);
              trackInfoTask = null;
              trackInfoItem = null;

              // removeDialog discards the managed instance, so a later showDialog builds a new
              // one.
              removeDialog(DIALOG_TRACK_INFO_PROGRESS);
            }
          }
        });
        break;
      }
      default: {
        result = super.onCreateDialog(id);
        break;
      }
    }

    return result;
  }

  /**
   * Share becomes an always-visible action when enabled. The refresh item is kept only when
   * refreshNeeded is set, and a refresh animation requested before the menu existed
   * (progressActive) starts now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();

    inflater.inflate(R.menu.podcast_list_options_menu, menu);

    if (shareMenuEnabled) {
      MenuItem item = menu.findItem(R.id.share);

      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if (refreshNeeded == true) {
      refreshMenuItem = menu.findItem(R.id.refresh);

      if (progressActive == true) {
        startRefreshAnimation();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    // The base activity's three-argument overload completes the menu and supplies the result.
    boolean result = super.onCreateOptionsMenu(inflater, menu, true);

    return result;
  }

  @Override
  public void onDelayedAdLoad() {
    // Reloads the content ad into the same container used in onCreate.
    super.onDelayedAdLoad();
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.load(Podcast_1580905153_31bc4c1c73.this, adLayout, AdConfig.AdPosition.CONTENT);

  }

  @Override
  public void onDestroy() {
    // A fetch still running is cancelled, with interruption allowed, before the references are
    // dropped.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true /* mayInterruptIfRunning */);
      trackInfoTask = null;
    }

    trackInfoItem = null;

    // audioService is cleared before super; unbinding already happens in onStop.
    audioService = null;

    super.onDestroy();
  }

  /**
   * Handles the options menu; an item not handled here, or handled with result false, is passed on
   * to the base class.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = false;

    switch (item.getItemId()) {
      case R.id.goto_current_track: {
        boolean sameList = (playlist != null) && (audioService != null) && playlist.sameAs(audioService.getPlaylist());
        int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : -1;

        // Opens the detail screen only when the service plays this list and the list has a current
        // index; onPrepareOptionsMenu hides the entry otherwise.
        if ((sameList == true) && (trackIndex != -1)) {
          Intent intent = new Intent(Podcast_1580905153_31bc4c1c73.this, Podcast_1580905153_31bc4c1c73_Episode.class);
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          intent.putExtra("TRACK_INDEX", trackIndex);
          Podcast_1580905153_31bc4c1c73_PlaylistManager.setCurrentPlaylist(playlist);

          startActivity(intent);
        } else {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        result = true;
        break;
      }
      case R.id.preferences: {
        Intent intent = new Intent(this, PodcastPreferences.class);
        startActivity(intent);
        result = true;

        break;
      }
      case R.id.refresh: {
        // Saving the scroll row first lets refreshPlaylistView return to it once the expanded list
        // arrives.
        saveScrollPosition();
        startPlaylistExpand();
        result = true;

        break;
      }
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          result = true;
        }
        break;
      }
      case R.id.repeat_mode_off: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          result = true;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          result = true;
        }
        break;
      }
      case R.id.share: {
        String info = "";

        // Share text prefers the service's now-playing title when the service is active, skipping
        // the no_track placeholder, then appends the current item's URI; a title News becomes the
        // listening_to text for News, a space, and the URI. Without an active service the
        // playlist's current item is used, and an empty result falls back to the theme label.
        if ((audioService != null) && audioService.isActive()) {
          String playingTitle = audioService.getNowPlayingTitle();

          if ((playingTitle != null) && (playingTitle.length() > 0) && !playingTitle.equals(getString(R.string.no_track))) {
            info = getString(R.string.listening_to, playingTitle);
          }

          final AudioItem currentItem = audioService.getCurrentItem();

          if (currentItem != null) {
            if (info.length() > 0) {
              info += " ";
            }

            info += currentItem.uri;
          }
        } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
          info = getNowPlayingText(playlist.getCurrentItem());
        }

        if (info.length() == 0) {
          info = getString(R.string.listening_to, ActivityConfig.getThemeLabel(this, themeColor));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, info);
        startActivity(shareIntent);
        result = true;

        break;
      }
      case R.id.shuffle_mode_off: {
        break;
      }
      case R.id.shuffle_mode_on: {
        break;
      }
      case R.id.stop: {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        result = true;
        break;
      }
    }

    // Because of the short-circuit, super sees the item only when no case above claimed it.
    if ((result == true) || super.onOptionsItemSelected(item)) {
      result = true;
    }

    return result;
  }

  @Override
  public void onPause() {
    super.onPause();

    // Saves the scroll row and playback state whenever the screen leaves the foreground.
    saveScrollPosition();
    // Reset here; onRetainCustomNonConfigurationInstance sets it again during a configuration
    // change.
    retainingConfig = false;
  }

  /**
   * Prepares the two managed dialogs each time they are shown: the info dialog gets its text, and
   * the progress dialog starts the fetch that will replace it.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {
      case DIALOG_TRACK_INFO: {
        // Each section (artist, album, year, stream, description) shows its heading, divider and
        // text when its value is non-empty and sets all three to GONE otherwise, so empty sections
        // take no space.
        if (showingTrackInfo && (trackInfoView != null)) {
          TextView textView;

          if ((textView = (TextView) trackInfoView.findViewById(R.id.title_text)) != null) {
            // A missing or empty title is replaced by the track_has_no_title text.
            textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
          }

          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
            if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
            if (textView != null) {
              textView.setText(trackInfoArtist);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistHeading != null) artistHeading.setVisibility(View.GONE);
            if (artistLine != null) artistLine.setVisibility(View.GONE);
            if (textView != null) textView.setVisibility(View.GONE);
          }

          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          textView = (TextView) trackInfoView.findViewById(R.id.album_text);
          if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
            if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
            if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
            if (textView != null) {
              textView.setText(trackInfoAlbum);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumHeading != null) albumHeading.setVisibility(View.GONE);
            if (albumLine != null) albumLine.setVisibility(View.GONE);
            if (textView != null) textView.setVisibility(View.GONE);
          }

          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          textView = (TextView) trackInfoView.findViewById(R.id.year_text);
          if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
            if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
            if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
            if (textView != null) {
              textView.setText(trackInfoYear);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearHeading != null) yearHeading.setVisibility(View.GONE);
            if (yearLine != null) yearLine.setVisibility(View.GONE);
            if (textView != null) textView.setVisibility(View.GONE);
          }

          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
            if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
            if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
            if (textView != null) {
              textView.setText(trackInfoShoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
            if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
            if (textView != null) textView.setVisibility(View.GONE);
          }

          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          textView = (TextView) trackInfoView.findViewById(R.id.description_text);
          if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
            if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
            if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
            if (textView != null) {
              textView.setText(trackInfoDescription);
              textView.setVisibility(View.VISIBLE);

              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

              if (scrollView != null) {
                // The scroll is posted so it runs after the description has been laid out, when
                // the restored offset can be reached.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
            if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
            if (textView != null) textView.setVisibility(View.GONE);
          }
        }
        break;
      }
      case DIALOG_TRACK_INFO_PROGRESS: {
        if (trackInfoItem != null) {
          AudioItem item = trackInfoItem;

          // Live streams fetch stream statistics by URI unless that URI equals lastBadHtml, in
          // which case the dialog opens at once with empty statistics.
          if (item.sourceType.isLive() == true) {
            boolean different = isDifferentFromLastHtml(item.uri);

            if (different) {
              trackInfoItem = item;

              StreamInfoCallback callback = new StreamInfoCallback(this, item);

              StreamInfoTask task = new StreamInfoTask(callback);
              trackInfoTask = task;
              task.execute(item.uri);
            } else {
              showTrackInfo(item, StreamStats.empty());
            }
          } else {
            trackInfoItem = item;

            TrackInfoCallback callback = new TrackInfoCallback(this, item);

            // Asset items are opened from the app's assets, under the playlist folder when one is
            // set: folder sounds and URI a.mp3 open sounds/a.mp3.
            if (item.isAsset()) {
              AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
              trackInfoTask = task;
              try {
                String path = item.uri;

                String folder = playlist.folder;
                if ((folder != null) && !"".equals(folder)) {
                  path = folder + "/" + path;
                }

                AssetFileDescriptor assetFile = getAssets().openFd(path);
                task.execute(assetFile);
              } catch (IOException ioe) {
                // An asset that cannot be opened clears the pending fetch and posts the failure
                // runnable to the main thread instead of running a task.
                ioe.printStackTrace();

                trackInfoTask = null;
                trackInfoItem = null;
                if (handler != null) {
                  handler.post(new TrackInfoFailedRunnable(this, item));
                }
              }
            } else {
              // Any other item is fetched remotely by its URI.
              RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
              trackInfoTask = task;
              task.execute(item.uri);
            }
          }
        } else {
          // With no item to fetch, a ClearTrackInfoRunnable is posted instead.
          if (handler != null) {
            handler.post(new ClearTrackInfoRunnable(this));
          }
        }
        break;
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(final Menu menu) {
    MenuItem menuItem;

    // The jump entry is visible only when the service plays this list and the list has a current
    // index; onServiceConnected invalidates the menu so this is checked again.
    if ((menuItem = menu.findItem(R.id.goto_current_track)) != null) {
      boolean sameList = (playlist != null) && (audioService != null) && playlist.sameAs(audioService.getPlaylist());
      int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : -1;

      menuItem.setVisible((sameList == true) && (trackIndex != -1));
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Finishes the storage step: the request code names the sound type and pendingItemId the row.
   * Only the first grant result is checked since one permission is requested; an empty array, as
   * an interrupted request yields, sets nothing. The pending request is cleared for every code.
   */
  @Override
  public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
    switch (requestCode) {
      case MY_PERMISSIONS_REQUEST_MEDIA: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case MY_PERMISSIONS_REQUEST_NOTIFICATION: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case MY_PERMISSIONS_REQUEST_ALARM: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }

    pendingPermissionType = -1;
    pendingItemId = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // Returning to the screen refreshes an expandable list according to the manager's stored
    // status: EXPANDED triggers a new expansion, SAVED a load with a one-day maximum age, any
    // other status nothing.
    if (playlistExpandable == true) {
      AdLoader.reload();

      PlaylistStatus status = Podcast_1580905153_31bc4c1c73_PlaylistManager.readStatus(this);

      if (status == PlaylistStatus.EXPANDED) {
        startPlaylistExpand();
      } else if (status == PlaylistStatus.SAVED) {
        startPlaylistLoad(24L * 60L * 60L * 1000L /* one day in millisecs */);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(final Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that a configuration change is retaining state; onPause resets it.
    retainingConfig = true;

    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves dialog, refresh and status state under the same keys onCreate reads back.
   */
  @Override
  public void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);

    if (trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }

    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // The dialog's live scroll offset is captured only while it is showing; otherwise no offset is
    // stored and onCreate restores 0.
    if (showingTrackInfo && (trackInfoView != null)) {
      View view = trackInfoView.findViewById(R.id.scrollview);

      if (view != null) {
        trackInfoScrollY = view.getScrollY();

        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", progressActive);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Connects to both services and registers the four local receivers. The audio service is only
   * bound here, with the START action; the cache service is started as well as bound, with
   * BIND_IMPORTANT, so it keeps running after the binding ends.
   */
  @Override
  public void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // serviceStarting blocks a second bind while the first connection is still on its way; onStop
    // resets both flags.
    if (!serviceBound && !serviceStarting) {
      serviceStarting = true;
      Intent intent = new Intent("com.mivorio.dev459376.app967193.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev459376.app967193.extra.PLAYER_TYPE", 2);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    if (!cacheBound && !cacheStarting) {
      cacheStarting = true;
      Intent intent = new Intent("com.mivorio.dev459376.app967193.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
      startService(intent);
      bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    } else if (cacheBound && (cacheService != null)) {
      cacheService.setCurrentCache("audio_cache.dat");
      cacheService.mergeCache("Podcast_1580905153_31bc4c1c73_cache.dat");
    }

    // Each receiver is registered only when onStop has cleared it, so a repeated onStart does not
    // register it twice. All four use LocalBroadcastManager, which delivers only broadcasts sent
    // within this app's process.
    if (cacheReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev459376.app967193.AudioCache.broadcast.DOWNLOADED");
      intentFilter.addAction("com.mivorio.dev459376.app967193.AudioCache.broadcast.STATUS_CHANGE");
      intentFilter.addAction("com.mivorio.dev459376.app967193.AudioCache.broadcast.ALREADY_IN_CACHE");
      intentFilter.addAction("com.mivorio.dev459376.app967193.AudioCache.broadcast.DELETED");
      intentFilter.addAction("com.mivorio.dev459376.app967193.AudioCache.broadcast.LOADED");
      intentFilter.addAction("com.mivorio.dev459376.app967193.AudioCache.broadcast.CANCELLED");
      intentFilter.addAction("com.mivorio.dev459376.app967193.AudioCache.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheReceiver = new AudioCacheServiceReceiver();
      if (cacheReceiver != null) {
        localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
      }
    }

    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev459376.app967193.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.mivorio.dev459376.app967193.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.mivorio.dev459376.app967193.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.mivorio.dev459376.app967193.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.mivorio.dev459376.app967193.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev459376.app967193.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.mivorio.dev459376.app967193.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev459376.app967193.Podcast_1580905153_31bc4c1c73.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.mivorio.dev459376.app967193.Podcast_1580905153_31bc4c1c73.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.mivorio.dev459376.app967193.Podcast_1580905153_31bc4c1c73.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.mivorio.dev459376.app967193.Podcast_1580905153_31bc4c1c73.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.mivorio.dev459376.app967193.Podcast_1580905153_31bc4c1c73.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
      }
    }
  }

  /**
   * Tears down in order: save the expandable playlist unless the manager is already saving or
   * expanding, cancel the sync, unbind the audio service, detach the adapter, request a cache
   * save, unbind the cache service, then unregister the receivers and drop view references.
   */
  @Override
  public void onStop() {
    super.onStop();

    if ((playlistExpandable == true) && !Podcast_1580905153_31bc4c1c73_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    if (serviceBound) {
      unbindService(audioConnection);
      serviceBound = false;
      serviceStarting = false;
    }

    EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();

    if (adapter != null) {
      adapter.setPlaybackListener(null);
    }

    // Called before cacheService is cleared below, so the live instance is passed; it is null when
    // the cache service never connected.
    AudioCacheService.requestSaveCache(this, cacheService);

    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheStarting = false;
      cacheService = null;
    }

    if (cacheReceiver != null) {
      localBroadcastManager.unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }

    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    trackTitleView = null;

    seekBar = null;

    // A running refresh animation is stopped and progressActive cleared, so the menu rebuilt after
    // a restart does not resume it.
    stopRefreshAnimation();
  }

  @Override
  protected void onToolbarSwatchReady(final int primaryColor, final int darkColor) {
    // -1 means no swatch color; the previous toolbar color is kept.
    if (primaryColor != -1) {
      toolbarColor = primaryColor;
    }
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Reacts to cache service broadcasts: status changes redraw the list, deleting one of this
   * list's URIs shows a toast, reloading either cache file this screen uses restarts the sync and
   * redraws, and a non-empty error message is shown.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();

      if ("com.mivorio.dev459376.app967193.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev459376.app967193.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev459376.app967193.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        String uri = intent.getStringExtra("com.mivorio.dev459376.app967193.extra.FROM_URI");

        if ((uri != null) && (uri.length() > 0) && (playlist != null)) {
          playlist.indexOfUri(uri);
        }
      } else if ("com.mivorio.dev459376.app967193.AudioCache.broadcast.DELETED".equals(action))  {
        String uri = intent.getStringExtra("com.mivorio.dev459376.app967193.extra.FROM_URI");

        if ((uri != null) && (uri.length() > 0) && (playlist != null)) {
          int listIndex = playlist.indexOfUri(uri);

          if (listIndex != -1) {
            Toast.makeText(Podcast_1580905153_31bc4c1c73.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
          }
        }
      } else if ("com.mivorio.dev459376.app967193.AudioCache.broadcast.LOADED".equals(action)) {
        String fileName = intent.getStringExtra("com.mivorio.dev459376.app967193.extra.FILENAME");
        // Loads of other cache files are ignored; only the shared file and this screen's file
        // matter here.
        if ((fileName != null) && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast_1580905153_31bc4c1c73_cache.dat"))) {
          startCacheSync();

          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      } else if ("com.mivorio.dev459376.app967193.AudioCache.broadcast.CANCELLED".equals(action)) {
      } else if ("com.mivorio.dev459376.app967193.AudioCache.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("com.mivorio.dev459376.app967193.extra.ERROR_MESSAGE");
        if ((message != null) && (message.length() > 0)) {
          Toast.makeText(Podcast_1580905153_31bc4c1c73.this, message, Toast.LENGTH_LONG).show();
        }
      }
    }
  }

  /**
   * Ignores every player broadcast unless the service is playing this screen's list. State changes
   * redraw the list, position changes move the seek bar and time label, and errors carrying a
   * message become the status text.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      boolean isPlaying = isPlayingThisPlaylist();

      if (isPlaying == false) {
        return;
      }

      if ("com.mivorio.dev459376.app967193.broadcast.STATE_CHANGED".equals(action)) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }

      if ("com.mivorio.dev459376.app967193.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // A missing position extra reads as 0.
          int position = intent.getIntExtra("com.mivorio.dev459376.app967193.extra.SEEK_POSITION", 0);

          seekBar.setProgress(position);

          setTimeText(TimeFormatter.formatTime(position));
        }
        return;
      }

      if ("com.mivorio.dev459376.app967193.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // nothing
        return;
      }

      if ("com.mivorio.dev459376.app967193.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.mivorio.dev459376.app967193.broadcast.ERROR".equals(action)) {
          String status = intent.getStringExtra("com.mivorio.dev459376.app967193.extra.ERROR_MESSAGE");
          if (status != null) {
            setStatusText(status);
          }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();

      if ("com.mivorio.dev459376.app967193.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.mivorio.dev459376.app967193.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Applies the manager's results. A loaded or expanded list replaces the screen's list, takes the
   * saved repeat mode and the play order, is reconciled with the service, shown and cache-synced;
   * a missing saved list triggers an expansion, and an expansion error stops the refresh
   * animation.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();

      if ("com.mivorio.dev459376.app967193.Podcast_1580905153_31bc4c1c73.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        boolean playing = true;

        // playing is decided before the list is replaced: true when the service exists and holds
        // either no list or a list sameAs the current one. No service gives false; a service with
        // a null list gives true.
        if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().sameAs(playlist))) {
          playing = false;
        }

        // The saved repeat mode and the play order are reapplied to every loaded or expanded list.
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        Playlist.ShuffleMode playOrder = getPlayOrder();

        Playlist newPlaylist = Podcast_1580905153_31bc4c1c73_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = playOrder;

          syncPlaylistWithService(playlist);

          refreshPlaylistView();
          startCacheSync();

          // A loaded list is saved again so the file holds the reapplied repeat mode and play
          // order; the expanded case needs no save here because the expand request already asked
          // the manager to save afterwards.
          savePlaylist();

          // When the service was playing this list it is handed the new instance, so list and
          // player share one object again.
          if (playing == true) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }

          supportInvalidateOptionsMenu();
        }
      } else if ("com.mivorio.dev459376.app967193.Podcast_1580905153_31bc4c1c73.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // no playlist, so expand it...
        startPlaylistExpand();
      } else if ("com.mivorio.dev459376.app967193.Podcast_1580905153_31bc4c1c73.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean playing = true;

        if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().sameAs(playlist))) {
          playing = false;
        }

        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        Playlist.ShuffleMode playOrder = getPlayOrder();

        Playlist newPlaylist = Podcast_1580905153_31bc4c1c73_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = playOrder;

          syncPlaylistWithService(playlist);

          refreshPlaylistView();
          startCacheSync();

          if (playing == true) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }

          supportInvalidateOptionsMenu();
        }

        stopRefreshAnimation();
      } else if ("com.mivorio.dev459376.app967193.Podcast_1580905153_31bc4c1c73.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.mivorio.dev459376.app967193.Podcast_1580905153_31bc4c1c73.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.mivorio.dev459376.app967193.PlaylistManager.extra.STATUS");

        if (status != null) {
          // The status extra must name a PlaylistStatus constant, or valueOf throws. Only
          // ERROR_EXPANDING stops the animation, since only startPlaylistExpand starts it.
          PlaylistStatus statusValue = PlaylistStatus.valueOf(status);

          switch (statusValue) {
            case ERROR_EXPANDING : {
              stopRefreshAnimation();
              break;
            }
            default:
            {
              break;
            }
          }
        }
      }
    }
  }

  /**
   * Reconciles the cache entry of each playlist item on a worker thread and redraws the list on
   * the UI thread when anything changed. Preserved downloads whose file is gone lose the flag,
   * finished downloads become preserved or revert to NONE, queued items start when downloads are
   * allowed, and, with a service, stale PLAYING or STREAMING marks become STOPPED while the
   * current item takes its status from the player.
   */
  final class CacheSyncTask extends AsyncTask {
    // automatically done on worker thread
    @Override
    protected Object doInBackground(final Object... params) {
      boolean changed = false;
      // onStop and onDestroy null the screen's fields on the main thread while this loop runs.
      final AudioCacheService cacheService = Podcast_1580905153_31bc4c1c73.this.cacheService;
      final AudioService audioService = Podcast_1580905153_31bc4c1c73.this.audioService;

      if ((playlist != null) && (cacheService != null)) {
        String state = Environment.getExternalStorageState();
        // Unlike isExternalStorageMounted, a read-only mount counts here, as files are only
        // checked for existence.
        boolean mounted = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
        // surfing is true when NetworkPolicy currently disallows downloads; queued items then stay
        // queued.
        boolean surfing = NetworkPolicy.isDownloadAllowed() == false;

        if (audioService != null) {
          boolean isPlaying = playlist.sameAs(audioService.getPlaylist());
          // When another list plays, an empty item takes the playing item's place, so no row
          // counts as current.
          AudioItem playingItem = isPlaying ? audioService.getCurrentItem() : AudioItem.empty();
          int count = playlist.size();

          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = playlist.getItem(i);

            if (item != null) {
              final String uri = item.uri;
              boolean current = AudioItem.isSame(item, playingItem);

              if (cacheService.isDownloaded(uri)) {
                CacheItem cacheItem = cacheService.getCacheItem(uri);

                // With storage mounted but the preserved file's localPath gone, removed is true,
                // so the preserved flag is cleared and the list will be redrawn.
                if (cacheItem.preserved) {
                  // ensure that the downloaded file is still available
                  boolean removed =
                      (mounted == false) ||
                      !((cacheService != null) && (cacheItem.localPath != null) && (cacheItem.localPath.length() > 0) && new File(cacheItem.localPath).exists());

                  if (removed == true) {
                    cacheService.setPreserved(uri, false);
                    changed = true;
                  }
                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                  // A finished download becomes preserved when its file exists on mounted storage;
                  // otherwise its status goes back to NONE.
                  boolean preserved =
                      (mounted == true) &&
                      (cacheService != null) && (cacheItem.localPath != null) && (cacheItem.localPath.length() > 0) && new File(cacheItem.localPath).exists()
                      ;

                  if (preserved == true) {
                    cacheService.setPreserved(uri, true);
                  } else {
                    cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                  }

                  changed = true;
                }

                CacheItem.CacheStatus status = cacheItem.status;

                // Queued items start downloading here when the policy allows and the item is
                // cacheable and not live.
                if ((surfing == false) && (status == CacheItem.CacheStatus.QUEUED)) {
                  if (item.isCacheable() && (item.sourceType.isLive() == false)) {
                    cacheService.startDownload(item.uri, false);
                  }
                } else if ((status == CacheItem.CacheStatus.PLAYING) || (status == CacheItem.CacheStatus.STREAMING)) {
                  // A PLAYING or STREAMING mark left on an item that is not the player's current
                  // one becomes STOPPED.
                  if ((isPlaying == false) || (current == false)) {
                    cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                    changed = true;
                  }
                }
              }

              // The current item's status follows the player whether or not it was downloaded:
              // STREAMING or PLAYING while playing, PAUSED while paused; any other player state
              // skips it without counting a change.
              if (isPlaying && current) {
                if (audioService.isPlaying()) {
                  if (audioService.isStreaming()) {
                    cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                  } else {
                    cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                  }
                } else if (audioService.isPaused()) {
                  cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                } else {
                  continue;
                }

                changed = true;
              }
            }
          }
        } else {
          // Without an audio service only file availability is reconciled; playback statuses are
          // left as they are.
          int count = playlist.size();

          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = playlist.getItem(i);

            if (item != null) {
              String uri = item.uri;

              if (cacheService.isDownloaded(uri)) {
                CacheItem cacheItem = cacheService.getCacheItem(uri);

                if (cacheItem.preserved) {
                  // ensure that the downloaded file is still available
                  boolean removed =
                      (mounted == false) ||
                      !((cacheService != null) && (cacheItem.localPath != null) && (cacheItem.localPath.length() > 0) && new File(cacheItem.localPath).exists());

                  if (removed == true) {
                    cacheService.setPreserved(uri, false);
                  } else {
                    // A preserved file that is still present needs no change, so the item is
                    // skipped without marking the result changed.
                    continue;
                  }
                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                  boolean preserved =
                      (mounted == true) &&
                      (cacheService != null) && (cacheItem.localPath != null) && (cacheItem.localPath.length() > 0) && new File(cacheItem.localPath).exists()
                      ;

                  if (preserved == true) {
                    cacheService.setPreserved(uri, true);
                  } else {
                    cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                  }
                } else {
                  continue;
                }

                changed = true;
              }
            }
          }
        }
      }

      return changed;
    }

    @Override
    protected void onCancelled() {
    }

    // can use UI thread here
    @Override
    protected void onPostExecute(final Object result) {
      // doInBackground always returns a Boolean, so the cast holds; the list is redrawn only when
      // the task was not cancelled and something changed.
      Boolean changed = (Boolean) result;

      if (!isCancelled() && changed) {
        if (recyclerView != null) {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }
}
