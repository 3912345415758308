/*
 * Fetches the 7.html page from the host of a live stream's uri on a background thread and parses
 * it into StreamStats. It hands the result, or null on a network or parse failure, to its
 * callback.
 */
package com.mivorio.dev459376.app967193;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Fetches a live stream's figures from its SHOUTcast server's 7.html page. */
public class StreamInfoTask extends TrackInfoTask<String, StreamStats> {
    private final StreamInfoCallback callback;

    public StreamInfoTask(StreamInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamStats doInBackground(String... uris) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uris[0]), "/7.html").openConnection();
            // The server gives the page only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    page.write(buffer, 0, read);
                }
            } finally {
                // Disconnects even when reading fails.
                connection.disconnect();
            }
            return StreamStats.parse(page.toString("UTF-8"));
        } catch (IOException | NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamStats stats) {
        callback.onStreamStats(stats);
    }
}
