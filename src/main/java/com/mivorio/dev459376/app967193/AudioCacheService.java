/*
 * Keeps one active AudioCacheMap in cache, bound to currentFilename, and a process-wide registry
 * cacheMaps that maps cache filenames to their maps. Requests arrive through onStartCommand or
 * through direct calls by clients that bound via ServiceBinder. Downloads, loads, saves and
 * off-file updates are handed to other services with startService, and their results come back as
 * local broadcasts to the four inner receivers that onCreate registers. Those receivers update
 * item status, pendingDownloads and foregroundCount, then re-announce each outcome under this
 * service's own broadcast actions. loadingFilename and savingFilename drop repeat requests until a
 * result arrives, and lastChangeTime versus lastSaveTime decides whether a save is due.
 */
package com.mivorio.dev459376.app967193;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that downloads files into the audio cache, loads and saves the cache maps
 * and reports changes through local broadcasts.
 */
public class AudioCacheService extends Service implements PlaybackListener {
  /**
   * Intent actions that onStartCommand compares against. ACTION_START only gets the service
   * running and does nothing more. ACTION_SAVE_CACHE is private and is sent only by
   * requestSaveCache.
   */
  public static final String ACTION_START = "com.mivorio.dev459376.app967193.AudioCache.action.START";
  public static final String ACTION_DOWNLOAD = "com.mivorio.dev459376.app967193.AudioCache.action.DOWNLOAD";
  public static final String ACTION_SET_ITEM = "com.mivorio.dev459376.app967193.AudioCache.action.SET_ITEM";
  public static final String ACTION_DELETE = "com.mivorio.dev459376.app967193.AudioCache.action.DELETE";
  public static final String ACTION_LOAD_CACHE = "com.mivorio.dev459376.app967193.AudioCache.action.LOAD_CACHE";
  private static final String ACTION_SAVE_CACHE = "com.mivorio.dev459376.app967193.AudioCache.action.SAVE_CACHE";

  /**
   * Actions this service sends through localBroadcastManager. Only listeners in the same process
   * receive them.
   */
  private static final String BROADCAST_DOWNLOADING = "com.mivorio.dev459376.app967193.AudioCache.broadcast.DOWNLOADING";
  private static final String BROADCAST_DOWNLOADED = "com.mivorio.dev459376.app967193.AudioCache.broadcast.DOWNLOADED";
  private static final String BROADCAST_ERROR = "com.mivorio.dev459376.app967193.AudioCache.broadcast.ERROR";
  public static final String BROADCAST_DELETED = "com.mivorio.dev459376.app967193.AudioCache.broadcast.DELETED";
  public static final String BROADCAST_STATUS_CHANGE = "com.mivorio.dev459376.app967193.AudioCache.broadcast.STATUS_CHANGE";
  public static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev459376.app967193.AudioCache.broadcast.ALREADY_IN_CACHE";
  private static final String BROADCAST_SAVED = "com.mivorio.dev459376.app967193.AudioCache.broadcast.SAVED";
  private static final String BROADCAST_LOADED = "com.mivorio.dev459376.app967193.AudioCache.broadcast.LOADED";
  private static final String BROADCAST_CANCELLED = "com.mivorio.dev459376.app967193.AudioCache.broadcast.CANCELLED";

  /**
   * Extra keys for both the outgoing service intents and the result broadcasts. The receivers read
   * results back with the same keys, so renaming one breaks the matching sender or reader.
   */
  public static final String EXTRA_FROM_URI = "com.mivorio.dev459376.app967193.extra.FROM_URI";
  public static final String EXTRA_TO_PATH = "com.mivorio.dev459376.app967193.extra.TO_PATH";
  public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev459376.app967193.extra.ERROR_MESSAGE";
  public static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev459376.app967193.extra.AUTOPLAY_INTENT";
  public static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev459376.app967193.extra.ONLY_IF_CHANGED";
  public static final String EXTRA_FILENAME= "com.mivorio.dev459376.app967193.extra.FILENAME";
  public static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev459376.app967193.extra.MERGE_AND_DELETE";
  public static final String EXTRA_STATUS = "com.mivorio.dev459376.app967193.extra.STATUS";
  public static final String EXTRA_FILE= "com.mivorio.dev459376.app967193.extra.FILE";
  private static final String EXTRA_AUTOPLAY = "com.mivorio.dev459376.app967193.extra.AUTOPLAY";
  private static final String EXTRA_OVERWRITE = "com.mivorio.dev459376.app967193.extra.OVERWRITE";
  private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev459376.app967193.extra.ACCEPT_HEADER";
  static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev459376.app967193.extra.AUDIO_CACHE_FILENAME";
  private static final String EXTRA_TIMESTAMP = "com.mivorio.dev459376.app967193.extra.TIMESTAMP";
  private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev459376.app967193.extra.UNACCEPTABLE_MIME_TYPES";
  private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev459376.app967193.extra.PROGRESS_BYTES";
  private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev459376.app967193.extra.TOTAL_BYTES";
  static final String EXTRA_KEY = "com.mivorio.dev459376.app967193.extra.KEY";
  static final String EXTRA_PATH = "com.mivorio.dev459376.app967193.extra.PATH";

  /**
   * SharedPreferences file that holds one boolean per cache filename, keyed by
   * PREFS_NOT_FOUND_PREFIX plus the filename. markNotFound writes it and mergeCache reads it.
   */
  private static final String PREFERENCES_NAME = "AudioCacheService";
  private static final String PREFS_NOT_FOUND_PREFIX = "notfound_";

  /**
   * Static, so it outlives a single service instance. It stays null until the first registerCache
   * call, and findCache treats null as "no maps".
   */
  private static Map<String, AudioCacheMap> cacheMaps; // Map of filenames to AudioCacheMaps
  /**
   * An empty value means no cache file has been chosen yet. In that state setCurrentCache merges
   * into the target map instead of saving first.
   */
  private String currentFilename = "";
  /**
   * A filename whose load waits for the running save to finish. Each saver result starts its load
   * and then clears it.
   */
  private String queuedFilename = "";
  /**
   * Filename of the load in progress. loadCache skips a second request for the same name until a
   * loader result resets this to an empty string.
   */
  private String loadingFilename;
  private String savingFilename;

  private AudioCacheMap cache;

  /**
   * Both values hold System.currentTimeMillis readings. Changes count as unsaved while
   * lastChangeTime is later than lastSaveTime.
   */
  private long lastChangeTime;
  private long lastSaveTime;
  /**
   * Number of started downloads still holding the foreground. Each download that starts adds one
   * and each result for it subtracts one. When the count reaches zero, the service saves if needed
   * and stops the foreground.
   */
  private int foregroundCount;

  /**
   * Allocated lazily in addPending and set back to null once emptied, so both null and empty mean
   * no pending downloads.
   */
  private Set<String> pendingDownloads;   // Keeps track of which downloads are active, so we can eventually stop the foreground
  LocalBroadcastManager localBroadcastManager;
  /**
   * Passed into every AudioCacheMap this service creates or adopts, so deletions done by the map
   * turn into DELETED or ERROR broadcasts.
   */
  private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
    @Override
    public void onDeleteResult(String uri, String path, boolean success) {
      if (success) {
        broadcastDeleted(uri, path);
      } else {
        broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
      }
    }
  };

  private AudioCacheSaverReceiver saverReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;

  @Override
  public IBinder onBind(Intent intent) {
    // Each bind returns a new ServiceBinder around this instance, so clients call the public
    // methods directly instead of sending intents.
    return new ServiceBinder<>(this);
  }

  /**
   * Returning true asks the system to call onRebind when clients bind again after all have
   * unbound.
   */
  @Override
  public boolean onUnbind(Intent intent) {
    // All clients have unbound with unbindService()
    return true;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Must be set before the receiver registrations below and before any broadcast method runs,
    // since all of them use it.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    // Notification channels exist only on API 26 and later. The id must stay equal to the
    // "audio_cache" id used in getNotificationBuilder, or notifications on those versions have no
    // channel.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      String channelId = "audio_cache";
      CharSequence channelName = getString(R.string.audio_manager_notification_channel);
      int importance = NotificationManager.IMPORTANCE_LOW;
      NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }

    // Keeps a map that already holds data. A null cache or the shared EMPTY map is replaced with a
    // new map of getCacheSize() entries that reports deletions to deleteListener.
    if (cache == null || cache == AudioCacheMap.EMPTY) {
      cache = new AudioCacheMap(getCacheSize(), deleteListener);
    }
    // Routes the map's status changes into cacheListener, which marks unsaved changes and
    // re-broadcasts them.
    cache.statusListener = cacheListener;

    // Each receiver is registered at most once and matches exactly the action strings its service
    // sends. The CATEGORY_DEFAULT added to every filter must also be present on the incoming
    // broadcast intents.
    if (downloaderReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev459376.app967193.FileDownloader.broadcast.DOWNLOADED");
      intentFilter.addAction("com.mivorio.dev459376.app967193.FileDownloader.broadcast.DOWNLOADING");
      intentFilter.addAction("com.mivorio.dev459376.app967193.FileDownloader.broadcast.PROGRESS");
      intentFilter.addAction("com.mivorio.dev459376.app967193.FileDownloader.broadcast.CANCELLED");
      intentFilter.addAction("com.mivorio.dev459376.app967193.FileDownloader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
      }
    }

    if (saverReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev459376.app967193.AudioCacheSaver.broadcast.SAVED");
      intentFilter.addAction("com.mivorio.dev459376.app967193.AudioCacheSaver.broadcast.CANCELLED");
      intentFilter.addAction("com.mivorio.dev459376.app967193.AudioCacheSaver.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
        // No save is in progress yet, so startSaver accepts any filename.
        savingFilename = "";
      }
    }
    if (loaderReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev459376.app967193.AudioCacheLoader.broadcast.LOADED");
      intentFilter.addAction("com.mivorio.dev459376.app967193.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      intentFilter.addAction("com.mivorio.dev459376.app967193.AudioCacheLoader.broadcast.CANCELLED");
      intentFilter.addAction("com.mivorio.dev459376.app967193.AudioCacheLoader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
        // No load is in progress yet, so loadCache accepts any filename.
        loadingFilename = "";
      }
    }
    if (updaterReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev459376.app967193.AudioCacheUpdater.broadcast.SAVED");
      intentFilter.addAction("com.mivorio.dev459376.app967193.AudioCacheUpdater.broadcast.CANCELLED");
      intentFilter.addAction("com.mivorio.dev459376.app967193.AudioCacheUpdater.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The action decides the branch. Only DOWNLOAD and DELETE do work when they reach the final
    // else branch.
    final String action = intent.getAction();
    if (action.equals(ACTION_START)) {
      return START_NOT_STICKY;
    }
    if (action.equals(ACTION_SAVE_CACHE)) {
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // With no filename extra, the save targets currentFilename. If both are empty, startSaver
      // ignores the request.
      if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
        filename = currentFilename;
      }
      // With ONLY_IF_CHANGED set, the save happens only when hasPendingChanges is true. Without
      // the extra, the save is unconditional.
      if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasPendingChanges()) {
        requestSave(filename);
      }
    } else if (action.equals(ACTION_LOAD_CACHE)) {
      // Same fallback to currentFilename as the save branch. loadCache then ignores empty names
      // and a name already loading.
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
        filename = currentFilename;
      }
      loadCache(filename);
    } else if (!action.equals(ACTION_SET_ITEM)) {
      if (action.equals(ACTION_DOWNLOAD)) {
        // Both boolean extras default to false when absent. The PendingIntent may be null, and
        // startDownload then sends none on to the downloader.
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        startDownload(fromUri,overwrite,autoplay,autoplayIntent);
      } else if (action.equals(ACTION_DELETE)) {
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        deleteCache(uri);
      }
    }
    // START_NOT_STICKY: if the process is killed, the system does not recreate the service to
    // redeliver this command.
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    // Receivers are removed first, so results that arrive during or after teardown no longer touch
    // this instance's fields.
    if (downloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      localBroadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFilename = "";
    }
    if (loaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFilename = "";
    }
    if (updaterReceiver != null) {
      localBroadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    // Runs while cache is still set, because startSaver does nothing with a null map.
    saveIfChanged();
    if (cache != null) {
      // The map may stay reachable through the static cacheMaps registry. Detaching both listeners
      // stops it from calling back into this destroyed instance.
      cache.statusListener = null;
      cache.deleteListener = null;
    }
    cache = null;
    super.onDestroy();
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }


  /**
   * Optional outside listener. cacheListener forwards every status change to it after
   * broadcasting.
   */
  private PlaybackListener.StatusListener listener;

  @Override
  public final int getProgress(String uri) {
    // Returns -1 when no map is active, for example after onDestroy.
    return cache != null? cache.getProgress(uri) : -1;
  }

  public final void setProgress(String uri, int progress) {
    if (cache != null) {
      cache.setProgress(uri, progress);
      // Marks unsaved changes, so a later ONLY_IF_CHANGED save or saveIfChanged will write the
      // cache.
      lastChangeTime = System.currentTimeMillis();
    }
  }

  public final void setStatusAndProgress(String uri, int progress, CacheItem.CacheStatus status) {
    if (cache != null) {
      // Sets both values in one call and marks the cache changed, the same as setProgress.
      cache.setProgressAndStatus(uri, progress, status);
      lastChangeTime = System.currentTimeMillis();
    }
  }

  public final void setStatus(String uri, CacheItem.CacheStatus status) {
    if (cache != null) {
      // Does not touch lastChangeTime itself. Only a status callback arriving in cacheListener
      // does.
      cache.setStatus(uri, status);
    }
  }

  @Override
  public final CacheItem.CacheStatus getStatus(String uri) {
    return cache != null? cache.getStatus(uri) : CacheItem.CacheStatus.NONE;
  }

  /** Returns the root path for storing audio cache files. */
  public final String getCachePath() {
    // Returns an empty string when no map is active. startDownload creates its directory with
    // mkdirs.
    return cache != null? cache.getCachePath() : "";
  }

  /** Returns the filename for an audio cache file. */
  public final String getFileName(String fromUri) {
    return cache != null? cache.getFileName(fromUri) : "";
  }

  /**
   * Every started download calls startForeground with the same notification id. The system keeps
   * one notification, and foregroundCount records how many downloads rely on it.
   */
  private void startForegroundNotification(Notification notification) {
    foregroundCount++;
    startForeground(R.id.audio_download_notification, notification);
  }
  /**
   * Built once and reused. Later calls change its content text and progress, so each build
   * reflects the latest values set on the shared builder.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
          .setContentTitle(getString(R.string.status_downloading))
          .setCategory(NotificationCompat.CATEGORY_SERVICE)
          .setSmallIcon(android.R.drawable.stat_sys_download)
          .setTicker("")
          .setOnlyAlertOnce(true)
          .setOngoing(true)
          .setShowWhen(false);
    }
    return notificationBuilder;
  }

  public final boolean startDownload(String uri, boolean autoplay) {
    // Shortcut with no overwrite and no autoplay PendingIntent.
    return startDownload(uri, false, autoplay, null);
  }

  /**
   * Returns true when the uri is already pending, its file is already on disk, or a download was
   * started. Returns false when no map is active, the uri is null or empty, or NetworkPolicy
   * disallows the transfer.
   */
  public final boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
    if (isQueued(uri)) {
      return true;
    }
    if (cache != null && uri != null && uri.length() > 0) {
      // A cached flag alone is not trusted. The file must still exist at its local path. If it is
      // gone, the code falls through and downloads it again, and overwrite=true always takes this
      // path.
      if (!overwrite && cache.isCached(uri)) {
        final String toPath = cache.getLocalPath(uri);
        final File audioFile = new File(toPath);
        final boolean exists = audioFile.exists();
        if (exists) {
          cache.setStatus(uri, CacheItem.CacheStatus.READY);
          // Status is set to READY before the broadcast, so listeners that query getStatus on
          // receipt see the final state.
          broadcastAlreadyInCache(uri, toPath);
          return true;
        }
      }
      // The foreground starts only once the network check passes, so every foregroundCount
      // increment has a download whose result will decrement it.
      if (NetworkPolicy.isAllowed()) {
        // Only a download that starts takes the foreground, which its result gives back.
        Notification notification = getNotificationBuilder()
            .setContentText("")
            .build();
        startForegroundNotification(notification);
        // Download the file
        cache.setStatus(uri, CacheItem.CacheStatus.QUEUED);
        // mkdirs returns false when the directory already exists. The result is ignored, and
        // createLocalPath builds the target path inside this directory.
        File dir = new File(cache.getCachePath());
        dir.mkdirs();
        String toPath = cache.createLocalPath(uri);
        // The path is stored first and then read back for the extra, so the map and the downloader
        // agree on the target file.
        cache.setLocalPath(uri, toPath);

        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra(EXTRA_FROM_URI, uri);
        downloadIntent.putExtra(EXTRA_TO_PATH, cache.getLocalPath(uri));
        downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
        downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
        // The cache filename travels with the download. If the user switches files before the
        // result arrives, the receiver can tell that the result belongs to another file.
        downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
        downloadIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        if (autoplayIntent != null) {
          downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        // The downloader is always told not to overwrite. The overwrite argument only decides
        // whether the existing-file check above is skipped.
        downloadIntent.putExtra(EXTRA_OVERWRITE, false);
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        // Asks the downloader to reject text/html responses.
        downloadIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable);
        startService(downloadIntent);
        // Marks the uri pending only after FileDownloader is started. From then on isQueued makes
        // repeat calls return true at once.
        addPending(uri);
        return true;
      }
    }
    return false;
  }

  public final void cancelDownload(String uri) {
    if (cache != null && uri != null && uri.length() > 0) {
      CacheItem.CacheStatus status = cache.getStatus(uri);
      // A cancel request is sent only while a download is queued or running. The outcome comes
      // back as a FileDownloader CANCELLED broadcast.
      if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
        Intent cancelIntent = new Intent("com.mivorio.dev459376.app967193.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        cancelIntent.putExtra(EXTRA_FROM_URI, uri);
        cancelIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        cancelIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
        startService(cancelIntent);
      }
    }
  }

  public final boolean deleteCache(final String uri) {
    // Deletion needs an active map, a non-empty uri, NetworkPolicy approval and an item marked
    // cached. The method returns true once these hold, before the asynchronous delete reports
    // anything.
    if (cache != null && uri != null && uri.length() > 0 && NetworkPolicy.isAllowed() && cache.isCached(uri)) {
      final String localPath = cache.getLocalPath(uri);
      if (localPath != null && localPath.length() > 0) {
        File f = new File(localPath);
        if (f.exists()) {
          // DeleteTask reports through onResult. On success the item becomes not cached but READY
          // and a DELETED broadcast goes out. On failure an ERROR broadcast carries the localized
          // message with the path.
          new DeleteTask(new DeleteTask.DeleteTaskListener() {
            @Override
            public void onResult(boolean success) {
              if (success) {
                // set the item as not in the cache
                cache.setCached(uri, false);
                cache.setStatus(uri, CacheItem.CacheStatus.READY);
                broadcastDeleted(uri, localPath);
              } else {
                // handle error
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, localPath));
              }
            }
          }).execute(localPath);
        } else {
          // file doesn't exist... so we can just consider it deleted
          cache.setCached(uri, false);
          // A file that is already gone gets the same map state as a successful delete, but no
          // DELETED broadcast is sent.
          cache.setStatus(uri, CacheItem.CacheStatus.READY);
        }
      }
      return true;
    }
    return false;
  }

  public final CacheItem getCacheItem(String uri) {
    // Without a map the caller gets CacheItem.empty() instead of null.
    return cache != null? cache.getItem(uri) : CacheItem.empty();
  }

  public final boolean isDownloaded(String uri) {
    // contains asks whether the map has an entry for the uri. hasLocalFile asks about the cached
    // flag, which download results and deletes set.
    return cache != null? cache.contains(uri) : false;
  }

  public final boolean hasLocalFile(String uri) {
    return cache != null? cache.isCached(uri) : false;
  }

  public final String getLocalPath(String uri) {
    return cache != null? cache.getLocalPath(uri) : "";
  }

  public final void setPreserved(String uri, boolean preserve) {
    if (cache != null) {
      // Preserving is stored as the cached flag, the same flag that deleteCache clears.
      cache.setCached(uri,preserve);
    }
  }

  final void loadCache(String filename) {
    // Ignores null or empty names and a repeat of the load already running. The loader's answer
    // arrives in AudioCacheLoaderReceiver, which clears loadingFilename.
    if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
      Intent loadIntent = new Intent(this, AudioCacheLoader.class);
      loadIntent.putExtra(EXTRA_FILENAME, filename);
      loadingFilename = filename;
      startService(loadIntent);
      // A load for the queued name clears the queue, so the saver receiver does not load it a
      // second time.
      if (filename.equals(queuedFilename)) {
        queuedFilename = "";
      }
    }
  }

  public final void mergeCache(String filename) {
    // found holds the not-found flag that markNotFound stores. When it is true, the file is not
    // requested again.
    if (filename.length() > 0) {
      boolean found = false;
      if (filename != null && filename.length() > 0) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
          found = prefs.getBoolean(PREFS_NOT_FOUND_PREFIX + filename, false);
        }
      }

      // Never merges the current file into itself. The loader is started with MERGE_AND_DELETE, so
      // its LOADED result goes to mergeAndDelete and its FILE_NOT_FOUND result to markNotFound.
      if (!found && !filename.equals(currentFilename)) {
        Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MERGE_AND_DELETE, true);
        startService(loadIntent);
      }
    }
  }

  public final void setCurrentCache(String filename) {
    // Empty names are ignored. Asking for the current name returns at once. When a file is already
    // current, its map is registered and saved under the old name and then switchCache runs
    // without merge. When no file is current yet, switchCache merges the unsaved entries into the
    // target map. With no active map at all, switchCache runs without merge.
    if (filename.length() > 0) {
      if (cache != null) {
        if (filename.equals(currentFilename)) {
          return;
        }
        if (currentFilename != null && currentFilename.length() > 0) {
          registerCache(currentFilename, cache);
          requestSave(currentFilename);
        } else {
          switchCache(filename, true);
          return;
        }
      }
      switchCache(filename, false);
    }
  }

  private static void markNotFound(Context context, String filename) {
    // Stores notfound_<filename>=true. apply writes in the background without reporting failure.
    if (filename != null && filename.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putBoolean(PREFS_NOT_FOUND_PREFIX + filename, true);
          editor.apply();
        }
      }
    }
  }

  private boolean hasPendingChanges() {
    // Example: a change at 1000 ms and a save at 900 ms give true. After a successful save at 1100
    // ms the result is false until the next change.
    return lastChangeTime > lastSaveTime;
  }

  private void switchCache(String filename, boolean merge) {
    // With no registered map, a new empty one is created, registered and loaded from disk, and the
    // merge flag is not used. A registered map gets this service's listeners and, when merge is
    // set and it differs from cache, absorbs cache's entries before it replaces cache.
    AudioCacheMap existing = findCache(filename);
    if (existing == null) {
      cache = new AudioCacheMap(getCacheSize(), deleteListener);
      cache.statusListener = cacheListener;
      registerCache(filename, cache);
      loadCache(filename);
    } else {
      existing.deleteListener = deleteListener;
      existing.statusListener = cacheListener;

      if (merge && cache != null && existing != cache) {
        existing.merge(cache);
      }
      cache = existing;
    }
    // Set in both branches, so every later download, save and load refers to the new file.
    currentFilename = filename;
  }

  private void requestSave(String filename) {
    // Saves without checking hasPendingChanges. startSaver still drops the call while the same
    // file is being saved.
    startSaver(filename, cache);
  }

  private void saveIfChanged() {
    if (hasPendingChanges()) {
      // Saves the current file only when there are unsaved changes.
      startSaver(currentFilename, cache);
    }
  }

  private void startSaver(String filename, AudioCacheMap cacheMap) {
    // Needs a non-empty name and a map. A second request for the file already being saved is
    // dropped until a saver result clears savingFilename.
    if (filename != null && filename.length() > 0 && cacheMap != null) {
      if (!filename.equals(savingFilename)) {
        Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        // The map is registered under the name before the saver starts, so a lookup by that
        // filename finds the map being saved.
        registerCache(filename, cacheMap);
        saverIntent.putExtra(EXTRA_FILENAME, filename);
        savingFilename = filename;
        // On API 26 and later this uses startForegroundService. The started service must then call
        // startForeground promptly.
        ContextCompat.startForegroundService(this, saverIntent);
      }
    }
  }

  final boolean isQueued(String uri) {
    // Null-safe for both the set and the uri.
    return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
  }

  private void addPending(String uri) {
    // The set is created on first use. Adding a uri already present has no effect, so the
    // DOWNLOADING broadcast can add it again.
    if (pendingDownloads == null) {
      pendingDownloads = new ArraySet<String>();
    }
    pendingDownloads.add(uri);
  }

  // Static methods
  static void requestSaveCache(Context context, AudioCacheService service) {
    // With a live instance the check runs in place. Otherwise an ACTION_SAVE_CACHE intent with
    // ONLY_IF_CHANGED starts the service, and onStartCommand saves only if that instance has
    // pending changes.
    if (service != null) {
      service.saveIfChanged();
    } else {
      Intent cacheSaver = new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, context.getApplicationContext(), AudioCacheService.class);
      cacheSaver.putExtra(EXTRA_ONLY_IF_CHANGED, true);
      context.startService(cacheSaver);
    }
  }

  public static void registerCache(String filename, AudioCacheMap cacheMap) {
    // Empty names are ignored. A null map removes the entry. The registry is a ConcurrentHashMap,
    // so lookups need no extra locking.
    if (filename != null && filename.length() > 0) {
      if (cacheMaps == null) {
        cacheMaps = new ConcurrentHashMap<>();
      }
      if (cacheMaps != null) {
        if (cacheMap != null) {
          cacheMaps.put(filename, cacheMap);
        } else {
          cacheMaps.remove(filename);
        }
      }
    }
  }

  public static AudioCacheMap findCache(String filename) {
    // Returns null for an empty name, an empty registry or an unregistered file.
    if (filename != null && filename.length() > 0 && cacheMaps != null) {
      return cacheMaps.get(filename);
    }
    return null;
  }

  // Listeners
  private PlaybackListener.StatusListener cacheListener = new PlaybackListener.StatusListener() {
    @Override
    public void onStatusChanged(String filename, CacheItem.CacheStatus status) {
      // Every status change counts as an unsaved change. The change is broadcast first and then
      // passed to the optional outside listener.
      lastChangeTime = System.currentTimeMillis();
      broadcastStatusChange(filename, status);
      if (listener != null) {
        listener.onStatusChanged(filename, status);
      }
    }
  };

  /**
   * Acts only on results for the filename in savingFilename. Each of the three outcomes clears it
   * and then starts the load waiting in queuedFilename, so the queued load never overlaps a save.
   */
  public class AudioCacheSaverReceiver extends android.content.BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.mivorio.dev459376.app967193.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        if (filename != null && filename.equals(savingFilename)) {
          // Only success moves lastSaveTime. After a cancel or an error, hasPendingChanges stays
          // true and a later saveIfChanged retries.
          lastSaveTime = System.currentTimeMillis();
          broadcastSaved(filename);
          savingFilename = "";
          if (queuedFilename != null && queuedFilename.length() > 0) {
            loadCache(queuedFilename);
            queuedFilename = "";
          }
        }
      } else if ("com.mivorio.dev459376.app967193.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        if (filename != null && filename.equals(savingFilename)) {
          broadcastCancelled(filename);
          savingFilename = "";
          if (queuedFilename != null && queuedFilename.length() > 0) {
            loadCache(queuedFilename);
            queuedFilename = "";
          }
        }
      } else if ("com.mivorio.dev459376.app967193.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        if (filename != null && filename.equals(savingFilename)) {
          broadcastError();
          savingFilename = "";
          if (queuedFilename != null && queuedFilename.length() > 0) {
            loadCache(queuedFilename);
            queuedFilename = "";
          }
        }
      }

    }
  }

  /**
   * Handles the downloader's five result actions. A result applies to the active map when it was
   * started under the current cache filename or when the active map already holds its uri.
   */
  public class FileDownloaderReceiver extends android.content.BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
      // False when the download was started under an earlier cache filename. The DOWNLOADED branch
      // then also asks AudioCacheUpdater to record it in that file.
      boolean isCurrentFile = filename != null && filename.equals(currentFilename);

      if ("com.mivorio.dev459376.app967193.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cache.contains(fromUri))) {
          String toPath = intent.getStringExtra(EXTRA_TO_PATH);
          cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
          // Marks the uri pending for downloads that were not started here, for example ones that
          // began before a switch.
          addPending(fromUri);
          broadcastDownloading(fromUri, toPath);
        }
      }
      // A plain if rather than else-if. The actions are distinct, so at most one branch matches.
      if ("com.mivorio.dev459376.app967193.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (fromUri != null && fromUri.length() > 0) {
          if (isCurrentFile || cache.contains(fromUri)) {
            String toPath = intent.getStringExtra(EXTRA_TO_PATH);
            // A finished download is both marked cached and set to DOWNLOADED.
            cache.setCached(fromUri, true);
            cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            if (autoplay) {
              PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
              if (autoplayIntent != null) {
                try {
                  // A PendingIntent that was cancelled is ignored, and the download still counts
                  // as finished.
                  autoplayIntent.send();
                } catch (PendingIntent.CanceledException e) {}
              }
            }
            // Read before the uri is removed, because isQueued checks pendingDownloads.
            boolean running = isCurrentFile || isQueued(fromUri);
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            broadcastDownloaded(fromUri, toPath);
            if (running) {
              // Releases this download's share of the foreground. At zero it saves unsaved changes
              // and stopForeground(true) removes the notification. The floor at zero keeps extra
              // results from driving the count negative.
              foregroundCount--;
              if (foregroundCount <= 0) {
                foregroundCount = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
          // Runs even when the active map does not hold the uri. The update requires non-empty
          // filename, uri and path, and its result arrives in AudioCacheUpdaterReceiver.
          if (!isCurrentFile) {
            String path = intent.getStringExtra(EXTRA_TO_PATH);
            // Record the download in the cache file it belongs to
            if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() && path != null && !path.isEmpty()) {
              Intent updaterIntent = new Intent("com.mivorio.dev459376.app967193.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
              if (intent != null) {
                // Copies every original extra, autoplay ones included, then sets the file, key and
                // path extras the updater reads.
                updaterIntent.putExtras(intent.getExtras());
              }
              updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
              updaterIntent.putExtra(EXTRA_KEY, fromUri);
              updaterIntent.putExtra(EXTRA_PATH, path);
              ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
            }
          }
        }
      }
      else if ("com.mivorio.dev459376.app967193.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cache.contains(fromUri))) {
          // Both counts default to 0 when absent.
          long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
          long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);

          String toPath = intent.getStringExtra(EXTRA_TO_PATH);
          String fileName = "";
          if (toPath != null) {
            // Takes the text after the last slash, falling back to a backslash. Example:
            // "/files/audio/track.mp3" gives "track.mp3". A path with no separator is used whole.
            int index = toPath.lastIndexOf('/');
            if (index < 0) {
              index = toPath.lastIndexOf('\\');
            }
            if (index >= 0) {
              fileName = toPath.substring(index + 1);
            } else {
              fileName = toPath;
            }
          }
          // The byte counts are cast to int for setProgress. The text and progress change the
          // shared builder, so later notifications keep them.
          Notification notification = getNotificationBuilder()
              .setContentText(fileName)
              .setProgress((int) totalBytes, (int) progressBytes, false)
              .build();
          // Reuses the foreground notification's id, so this replaces the shown notification
          // instead of adding one.
          notificationManager.notify(R.id.audio_download_notification, notification);
        }
      } else if ("com.mivorio.dev459376.app967193.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cache.contains(fromUri))) {

          // Status becomes CANCELLED. The foreground is released only for downloads that are
          // current-file or still pending here, the same as in DOWNLOADED.
          cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
          if (isCurrentFile || isQueued(fromUri)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            foregroundCount--;
            if (foregroundCount <= 0) {
              foregroundCount = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
      else if ("com.mivorio.dev459376.app967193.FileDownloader.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cache.contains(fromUri))) {
          // Status becomes ERROR. The downloader's message is passed on when present, and
          // otherwise the message-less error broadcast is sent.
          cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
          String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
          if (errorMessage != null && errorMessage.length() > 0) {
            broadcastError(errorMessage);
          } else {
            broadcastError();
          }

          if (isCurrentFile || isQueued(fromUri)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            foregroundCount--;
            if (foregroundCount <= 0) {
              foregroundCount = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * Handles AudioCacheUpdater results for downloads recorded in a non-current cache file. The uri
   * arrives under EXTRA_KEY and the path under EXTRA_PATH.
   */
  public class AudioCacheUpdaterReceiver extends android.content.BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.mivorio.dev459376.app967193.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        final String fromUri = intent.getStringExtra(EXTRA_KEY);
        if (fromUri != null && fromUri.length() > 0) {
          String toPath = intent.getStringExtra(EXTRA_PATH);
          // The autoplay extras come from the copied download intent, so autoplay works for files
          // that are no longer current.
          boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
          if (autoplay) {
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            if (autoplayIntent != null) {
              try {
                autoplayIntent.send();
              } catch (PendingIntent.CanceledException e) {}
            }
          }
          // When isQueued is true, pendingDownloads is non-null, so the remove below cannot hit
          // null. The DOWNLOADED broadcast is sent either way.
          boolean running = isQueued(fromUri);
          if (running) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) {
              pendingDownloads = null;
            }
          }
          broadcastDownloaded(fromUri, toPath);
          if (running) {
            foregroundCount--;
            if (foregroundCount <= 0) {
              foregroundCount = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      } else if ("com.mivorio.dev459376.app967193.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        final String fromUri = intent.getStringExtra(EXTRA_KEY);
        // Cancel and error only release a pending download's foreground share. No status is
        // changed and nothing is broadcast.
        if (fromUri != null && fromUri.length() > 0 && isQueued(fromUri)) {
          pendingDownloads.remove(fromUri);
          if (pendingDownloads.isEmpty()) {
            pendingDownloads = null;
          }
          foregroundCount--;
          if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveIfChanged();
            stopForeground(true);
          }
        }
      } else if ("com.mivorio.dev459376.app967193.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        final String fromUri = intent.getStringExtra(EXTRA_KEY);
        if (fromUri != null && fromUri.length() > 0 && isQueued(fromUri)) {
          pendingDownloads.remove(fromUri);
          if (pendingDownloads.isEmpty()) {
            pendingDownloads = null;
          }
          foregroundCount--;
          if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveIfChanged();
            stopForeground(true);
          }
        }
      }
    }
  }

  /**
   * Handles AudioCacheLoader results. Loads started with MERGE_AND_DELETE come from mergeCache and
   * take separate paths from ordinary loads started by loadCache.
   */
  public class AudioCacheLoaderReceiver extends android.content.BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.mivorio.dev459376.app967193.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);

        if (filename != null && filename.length() > 0) {
          // A merge load is applied through mergeAndDelete and announced only if that returns
          // true.
          boolean deleteFile = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
          if (deleteFile) {
            if (mergeAndDelete(filename)) {
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(filename);
            }
          } else {
            // An ordinary load is applied only if its file is still current. switchCache finds the
            // map registered under that name and merges the active map's entries into it when the
            // two differ.
            if (filename.equals(currentFilename)) {
              switchCache(filename, true);
              if (filename.equals(queuedFilename)) {
                queuedFilename = "";
              }

              // Loading counts as a change, so the merged result is written by the next
              // conditional save.
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(filename);
              loadingFilename = "";
            }
          }
        }
      } else if ("com.mivorio.dev459376.app967193.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        if (filename != null && filename.equals(loadingFilename)) {
          broadcastCancelled(filename);
          loadingFilename = "";
        }
      } else if ("com.mivorio.dev459376.app967193.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A missing file for a merge load is marked in preferences, so mergeCache does not request
        // it again. A missing file for an ordinary load is reported only if it is the load in
        // progress.
        boolean deleteFile = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        if (deleteFile) {
          markNotFound(AudioCacheService.this, filename);
        } else {
          if (filename != null && filename.equals(loadingFilename)) {
            broadcastError();
            loadingFilename = "";
          }
        }
      } else if ("com.mivorio.dev459376.app967193.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        boolean deleteFile = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        // Errors on merge loads are not reported. An ordinary load's error is broadcast only if it
        // matches loadingFilename.
        if (!deleteFile) {
          if (filename != null && filename.equals(loadingFilename)) {
            broadcastError();
            loadingFilename = "";
          }
        }
      }
    }

  }

  // Utility methods
  final boolean mergeAndDelete(String filename) {
    // Returns false for an empty name, the current file, or a file with no registered map.
    // Otherwise the file's map absorbs the active map, becomes cache and is registered under
    // currentFilename.
    if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
      AudioCacheMap map = findCache(filename);
      if (map != null) {
        if (map != null) {
          map.deleteListener = deleteListener;
          map.statusListener = cacheListener;
          if (map != cache && cache != null) {
            map.merge(cache);
          }
          cache = map;
          registerCache(currentFilename, cache);
        }
        // getFileStreamPath resolves the name inside the app's private files directory. The delete
        // result is ignored.
        File f = getFileStreamPath(filename);
        final String localPath = f.getAbsolutePath();
        if (f.exists()) {
          new DeleteTask(new DeleteTask.DeleteTaskListener() {
            @Override
            public void onResult(boolean success) {
            }
          }).execute(localPath);
        }
        // Marked not found and removed from the registry, so mergeCache skips this file later and
        // only currentFilename refers to the merged map.
        markNotFound(AudioCacheService.this, filename);
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
          cacheMaps.remove(filename);
        }
        return true;
      }
    }
    return false;
  }


  // Broadcast methods

  final void broadcastDownloading(String fromUri, String toPath) {
    // Each broadcast carries CATEGORY_DEFAULT and its own action. The uri goes in EXTRA_FROM_URI
    // and the local path in EXTRA_TO_PATH.
    final Intent message = new Intent();
    message.setAction(BROADCAST_DOWNLOADING);
    message.addCategory(Intent.CATEGORY_DEFAULT);
    message.putExtra(EXTRA_FROM_URI, fromUri);
    message.putExtra(EXTRA_TO_PATH, toPath);
    localBroadcastManager.sendBroadcast(message);
  }


  final void broadcastError(String errorMessage) {
    final Intent message = new Intent();
    message.setAction(BROADCAST_ERROR);
    message.addCategory(Intent.CATEGORY_DEFAULT);
    // Error with text only. No uri or filename is attached.
    message.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
    localBroadcastManager.sendBroadcast(message);
  }

  final void broadcastError() {
    final Intent message = new Intent();
    message.setAction(BROADCAST_ERROR);
    message.addCategory(Intent.CATEGORY_DEFAULT);
    // Error with no message. EXTRA_FILE is set to an empty string.
    message.putExtra(EXTRA_FILE, "");
    localBroadcastManager.sendBroadcast(message);
  }

  final void broadcastErrorMessage(String filename, String message) {
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(AudioCacheService.BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
    // Despite the parameter name, callers pass a uri, and it is sent under EXTRA_FROM_URI next to
    // the message.
    broadcastIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, filename);
    localBroadcastManager.sendBroadcast(broadcastIntent);
  }

  final void broadcastDownloaded(String fromUri, String toPath) {
    final Intent message = new Intent();
    message.setAction(BROADCAST_DOWNLOADED);
    message.addCategory(Intent.CATEGORY_DEFAULT);
    message.putExtra(EXTRA_FROM_URI, fromUri);
    message.putExtra(EXTRA_TO_PATH, toPath);
    localBroadcastManager.sendBroadcast(message);
  }

  final void broadcastLoaded(String filename) {
    final Intent sent = new Intent();
    sent.setAction(BROADCAST_LOADED);
    sent.addCategory(Intent.CATEGORY_DEFAULT);
    sent.putExtra(EXTRA_FILENAME, filename);
    localBroadcastManager.sendBroadcast(sent);
  }

  final void broadcastStatusChange(String fromUri, CacheItem.CacheStatus status) {
    final Intent message = new Intent();
    message.setAction(BROADCAST_STATUS_CHANGE);
    message.addCategory(Intent.CATEGORY_DEFAULT);
    // The status is sent as its enum constant name, so a receiver can turn it back with
    // CacheItem.CacheStatus.valueOf. The uri goes under EXTRA_FILE, not EXTRA_FROM_URI.
    message.putExtra(EXTRA_STATUS, status.name());
    message.putExtra(EXTRA_FILE, fromUri);
    localBroadcastManager.sendBroadcast(message);
  }

  final void broadcastAlreadyInCache(String fromUri, String toPath) {
    final Intent message = new Intent();
    message.setAction(BROADCAST_ALREADY_IN_CACHE);
    message.addCategory(Intent.CATEGORY_DEFAULT);
    message.putExtra(EXTRA_FROM_URI, fromUri);
    message.putExtra(EXTRA_TO_PATH, toPath);
    localBroadcastManager.sendBroadcast(message);
  }

  final void broadcastSaved(String filename) {
    final Intent sent = new Intent();
    sent.setAction(BROADCAST_SAVED);
    sent.addCategory(Intent.CATEGORY_DEFAULT);
    sent.putExtra(EXTRA_FILENAME, filename);
    localBroadcastManager.sendBroadcast(sent);
  }

  final void broadcastCancelled(String filename) {
    final Intent sent = new Intent();
    sent.setAction(BROADCAST_CANCELLED);
    sent.addCategory(Intent.CATEGORY_DEFAULT);
    sent.putExtra(EXTRA_FILENAME, filename);
    localBroadcastManager.sendBroadcast(sent);
  }

  final void broadcastDeleted(String fromUri, String fromPath) {
    final Intent message = new Intent();
    message.setAction(AudioCacheService.BROADCAST_DELETED);
    message.addCategory(Intent.CATEGORY_DEFAULT);
    message.putExtra(EXTRA_FROM_URI, fromUri);
    // The deleted file's path is sent under EXTRA_TO_PATH, the same key the download broadcasts
    // use.
    message.putExtra(EXTRA_TO_PATH, fromPath);
    localBroadcastManager.sendBroadcast(message);
  }


  /**
   * Fixed size argument, 1024, for every AudioCacheMap this service creates.
   */
  static int getCacheSize() {
    return 1024;
  }
}
