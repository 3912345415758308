package com.mivorio.dev459376.app967193;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (SET_DOWNLOADED) in a cache file other than the current one: in its
 * registered map, or else in the map read from its file, which is then written back. Answers SAVED
 * or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    static final String BROADCAST_SAVED = "com.mivorio.dev459376.app967193.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.mivorio.dev459376.app967193.AudioCacheUpdater.broadcast.ERROR";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.startForeground(this);
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String uri = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        File file = getFileStreamPath(filename);
        AudioCacheMap map = AudioCacheService.findCache(filename);
        String result = BROADCAST_SAVED;
        try {
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
                if (file.exists()) {
                    map.read(file);
                }
            }
            map.setLocalPath(uri, intent.getStringExtra(AudioCacheService.EXTRA_PATH));
            map.setCached(uri, true);
            map.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
            map.write(file);
        } catch (IOException | IllegalArgumentException e) {
            result = BROADCAST_ERROR;
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
        stopForeground(true);
    }
}
