/*
 * Handles each load request on the IntentService's worker thread. It resolves the named file among
 * the app's private files, fills a fresh map from it, registers that map under the same name, and
 * then sends one outcome as a local broadcast.
 */
package com.mivorio.dev459376.app967193;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache file from the app's files into a map and registers it with AudioCacheService;
 * answers LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    static final String BROADCAST_LOADED = "com.mivorio.dev459376.app967193.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev459376.app967193.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_ERROR = "com.mivorio.dev459376.app967193.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        File file = getFileStreamPath(filename);
        String result = BROADCAST_LOADED;
        if (!file.exists()) {
            result = BROADCAST_FILE_NOT_FOUND;
        } else {
            try {
                // The map gets no delete listener. A bad status name or a non-numeric progress in
                // the file throws IllegalArgumentException (NumberFormatException is one), so the
                // map stays unregistered and ERROR is sent.
                AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
                map.read(file);
                AudioCacheService.registerCache(filename, map);
            } catch (IOException | IllegalArgumentException e) {
                result = BROADCAST_ERROR;
            }
        }
        // Copying the request's extras back lets receivers tell which file the answer is for.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
