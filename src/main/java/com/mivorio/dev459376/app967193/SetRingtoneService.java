/*
 * Handles one intent at a time off the main thread. It reads the item, folder and type extras,
 * copies the audio into the matching public folder, inserts a media store row for the copy and
 * sets it as the default sound of that type. The outcome goes out as one local broadcast:
 * RINGTONE_SET carrying the new sound uri, or ERROR carrying the exception message.
 */
package com.mivorio.dev459376.app967193;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies an episode's audio into the ringtone, notification or alarm folder, registers it with
 * the media store and makes it the default sound of that type; answers RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev459376.app967193.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type extra defaults to a ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(PREFIX + "RINGTONE_SET");
        try {
            // Alarm and notification types pick their own folders. Any other type value, ringtone
            // included, falls back to the ringtones folder.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The result of mkdirs is not checked. If the folder still does not exist, the
            // FileOutputStream below throws, which sends the ERROR broadcast.
            dir.mkdirs();
            // The copy is named after the last path segment of the item's uri, so ".../ep/42.mp3"
            // becomes "42.mp3". A file of that name already in the folder is overwritten.
            File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
            try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // The content uri is derived from the copy's path. Each of the three IS_ flags is true
            // only for its own type.
            Uri sound = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            result.putExtra(PREFIX + "RINGTONE_URI", String.valueOf(sound));
        } catch (IOException | RuntimeException e) {
            // The success intent is replaced outright, so on failure neither the RINGTONE_SET
            // action nor any uri extra is sent.
            result = new Intent(PREFIX + "ERROR").putExtra("com.mivorio.dev459376.app967193.extra.ERROR_MESSAGE", e.getMessage());
        }
        // The default category is added to whichever result is sent.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result.addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** The item's audio: an asset under the playlist folder, a local file, or the remote uri. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // With folder "pod" and uri "a.mp3" the asset path is "pod/a.mp3". A null or empty
            // folder opens the uri as the path.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        if (item.isLocal()) {
            return new FileInputStream(Uri.parse(item.uri).getPath());
        }
        return new URL(item.uri).openStream();
    }
}
