/*
 * Saves one registered cache map per request on the IntentService's worker thread. It runs as a
 * foreground service while it writes, and broadcasts the outcome locally before leaving the
 * foreground.
 */
package com.mivorio.dev459376.app967193;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes a map registered with AudioCacheService to its cache file in the app's files; answers
 * SAVED or ERROR with the request's extras.
 */
public class AudioCacheSaver extends IntentService {
    static final String BROADCAST_SAVED = "com.mivorio.dev459376.app967193.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.mivorio.dev459376.app967193.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** A service started with startForegroundService shows its notification at once. */
    static void startForeground(Service service) {
        // Shared with AudioCacheUpdater: the notification uses the "audio_cache" channel, with the
        // resource id as its notification id.
        service.startForeground(R.id.audio_cache_saver_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.saving_audio_cache))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(this);
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.findCache(filename);
        String result = BROADCAST_SAVED;
        try {
            // A name with no registered map takes the same ERROR path as a failed write.
            if (map == null) {
                throw new IOException("No cache registered as " + filename);
            }
            // FileWriter truncates, so afterwards the file holds exactly the map's current
            // entries.
            map.write(getFileStreamPath(filename));
        } catch (IOException e) {
            result = BROADCAST_ERROR;
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
        // The notification is removed after every request, whatever the outcome.
        stopForeground(true);
    }
}
