/*
 * Downloads one URL at a time to a local file on the IntentService worker thread and reports each
 * stage through local broadcasts. onHandleIntent reads the request extras and calls downloadFile.
 * downloadFile resolves the target file, holds a Wi-Fi lock, broadcasts DOWNLOADING and hands the
 * connection to DownloadHelper with a DownloadProgressListener that broadcasts PROGRESS.
 * onStartCommand runs on the main thread and applies a cancel by setting the shared volatile
 * cancelled flags, which the worker reads to send CANCELLED instead of DOWNLOADED. Every broadcast
 * carries the extras of the request intent, so receivers can tell which request it belongs to.
 */
package com.mivorio.dev459376.app967193;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Intent action that onStartCommand treats as a cancel request and onHandleIntent ignores.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev459376.app967193.FileDownloader.action.CANCEL";

    /**
     * All broadcasts go through LocalBroadcastManager with CATEGORY_DEFAULT and reach only
     * receivers inside this app.
     */
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev459376.app967193.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev459376.app967193.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev459376.app967193.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_ERROR = "com.mivorio.dev459376.app967193.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev459376.app967193.FileDownloader.broadcast.PROGRESS";

    /**
     * Request extras read by onHandleIntent; cancel intents also use EXTRA_FROM_URI and
     * EXTRA_TIMESTAMP to match the running download.
     */
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev459376.app967193.extra.ACCEPT_HEADER";
    public static final String EXTRA_FROM_URI = "com.mivorio.dev459376.app967193.extra.FROM_URI";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev459376.app967193.extra.OVERWRITE";
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev459376.app967193.extra.TIMESTAMP";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev459376.app967193.extra.TO_PATH";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev459376.app967193.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Extras that the service adds to its outgoing ERROR and PROGRESS broadcasts.
     */
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev459376.app967193.extra.ERROR_MESSAGE";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev459376.app967193.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev459376.app967193.extra.TOTAL_BYTES";

    LocalBroadcastManager broadcastManager;
    /**
     * Written by the worker thread and read by onStartCommand on the main thread, hence volatile;
     * they decide whether a cancel applies to the running download.
     */
    private volatile String currentUri;
    private volatile long requestTimestamp;
    /**
     * Set to true by onDestroy or by a matching cancel, and read by onHandleIntent after
     * downloadFile returns.
     */
    private volatile boolean cancelled;

    /**
     * Replaced for each download before its connection opens, so a cancel arriving mid-transfer
     * can flag the active listener.
     */
    volatile DownloadProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file on success or when an existing file is kept, and null when fromUri
     * or toPath is null or an IOException occurs, the latter after broadcasting ERROR; an
     * IllegalArgumentException from filename guessing is not caught.
     */
    private File downloadFile(String fromUri,
                              String toPath,
                              String acceptHeader,
                              Collection<String> unacceptableMimeTypes,
                              boolean overwrite,
                              Intent originalIntent) {
        if ((fromUri == null) || (toPath == null)) {
            return null;
        }

        File file = new File(toPath);
        if (file.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);

            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }

            file = new File(file, filename);
        }

        // No DOWNLOADING broadcast and no network access happen here, and onHandleIntent still
        // reports the kept file as DOWNLOADED.
        if (!overwrite && file.exists()) {
            // Don't overwrite existing file
            return file;
        }

        WifiManager wm =
                (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The Wi-Fi lock keeps the radio awake for the length of the transfer.
        WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

        try {
            if (wifiLock != null) {
                // Without reference counting, the single release in the finally block frees the
                // lock however it was acquired.
                wifiLock.setReferenceCounted(false);
                // If the lock cannot be acquired, the failure is only logged and the download goes
                // ahead without it.
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            String toPathString = file.getAbsolutePath();
            Intent broadcastIntent =
                    new Intent(BROADCAST_DOWNLOADING)
                            .addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null) {
                broadcastIntent.putExtras(originalIntent.getExtras());
            }
            broadcastIntent
                    .putExtra(EXTRA_FROM_URI, fromUri)
                    .putExtra(EXTRA_TO_PATH, toPathString);
            broadcastManager.sendBroadcast(broadcastIntent);

            // The listener gets its own copy of the request intent; the local reference keeps this
            // download's listener even if the field is later replaced.
            progressListener = new DownloadProgressListener(fromUri, new Intent(originalIntent));
            DownloadProgressListener listener = progressListener;
            if (fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection connection =
                    DownloadHelper.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            // When the connection is null nothing is written, yet the file is still returned as
            // downloaded.
            if (connection != null) {
                if (unacceptableMimeTypes != null
                        && DownloadHelper.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                    // FileNotFoundException is an IOException, so a rejected content type ends in
                    // the catch below as an ERROR broadcast.
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                DownloadHelper.writeToFile(connection, file, listener);
            }

            return file;

        } catch (IOException e) {
            // Only IOException is turned into an ERROR broadcast; execution then falls through to
            // return null, so no DOWNLOADED follows.
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), originalIntent);

        } finally {
            // Runs on every exit path, including an uncaught runtime exception, so the lock is
            // never left held.
            if ((wifiLock != null) && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return null;
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent broadcastIntent =
                new Intent(BROADCAST_CANCELLED)
                        .addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }
        broadcastIntent
                .putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent broadcastIntent =
                new Intent(BROADCAST_ERROR)
                        .addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }
        broadcastIntent
                .putExtra(EXTRA_FROM_URI, fromUri)
                .putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any intent is handled, since every broadcast method depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks any running download as cancelled so its listener stops broadcasting progress.
        cancelled = true;

        if (progressListener != null) {
            progressListener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand and is no download.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        currentUri = intent.getStringExtra(EXTRA_FROM_URI);
        // A missing timestamp reads as 0, which turns off the staleness check in onStartCommand.
        requestTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        // Missing source or target means no download is attempted, only an ERROR broadcast
        // carrying the request extras.
        if ((currentUri == null) || (toPath == null)) {
            broadcastError(currentUri,
                    this.getString(R.string.error_invalid_parameters),
                    intent);

        } else {
            File file = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

            // Cancellation takes priority, so CANCELLED is sent even when a file was returned.
            if (cancelled) {
                broadcastCancelled(currentUri, intent);

            } else if (file != null) {
                String fromUri = currentUri;
                String toPathString = file.getAbsolutePath();
                Intent broadcastIntent =
                        new Intent(BROADCAST_DOWNLOADED)
                                .addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcastIntent.putExtras(intent.getExtras());
                }
                broadcastIntent
                        .putExtra(EXTRA_FROM_URI, fromUri)
                        .putExtra(EXTRA_TO_PATH, toPathString);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((action != null)
                    && action.equals(ACTION_CANCEL)) {

                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // With a running download stamped 1000, a cancel stamped 900 gives ok false and is
                // ignored, while a cancel stamped 0 or 1000 gives ok true.
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // Ignore cancel requests older than the current download
                boolean ok = (timestamp == 0) || (requestTimestamp == 0) || (timestamp >= requestTimestamp);

                // Because && binds tighter than ||, a cancel without a URI stops the current
                // download whatever its timestamp; otherwise the URI must be non-empty, equal
                // currentUri and pass the timestamp check.
                if ((fromUri == null)
                        || (fromUri.length() > 0)
                        && (fromUri.equals(currentUri))
                        && ok) {

                    cancelled = true;

                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }

                    // The worker broadcasts CANCELLED once the running download has stopped.

                    stopSelf();
                }
            }
        }

        // Every non-null intent, including a cancel, is still handed to IntentService for queuing;
        // onHandleIntent skips a cancel.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Callback handed to DownloadHelper that turns progress reports into PROGRESS broadcasts and
     * reports the cancel flag back.
     */
    final class DownloadProgressListener implements DownloadHelper.ProgressCallback {

        private String url;
        private Intent intent;
        private long totalBytes;

        volatile boolean cancelled;

        DownloadProgressListener(String from, Intent originalIntent) {
            this.url = from;
            this.intent = originalIntent;
        }

        @Override
        public final int getBufferSize() {
            // Buffer size is 5% of the total with a floor of 2097152 bytes: a 100000000-byte total
            // gives 5000000, while 10000000 bytes or an unset total of 0 gives 2097152.
            return Math.max((int)(totalBytes * 0.05), 2097152);
        }

        @Override
        public final boolean onProgress(long length) {
            // Progress is broadcast only while not cancelled; the return value hands the cancel
            // flag back to DownloadHelper.
            if (!cancelled) {
                Intent broadcastIntent =
                        new Intent(BROADCAST_PROGRESS)
                                .addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcastIntent.putExtras(intent.getExtras());
                }
                broadcastIntent
                        .putExtra(EXTRA_FROM_URI, url)
                        .putExtra(EXTRA_PROGRESS_BYTES, length)
                        .putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(broadcastIntent);
            }

            return cancelled;
        }

        @Override
        public final void setTotalBytes(long length) {
            // Total stays 0 until DownloadHelper calls this, and PROGRESS broadcasts carry that
            // value.
            totalBytes = length;
        }
    }
}
