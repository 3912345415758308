package com.mivorio.dev459376.app967193;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL into a file, reporting progress to a callback.
 */
public final class DownloadHelper {
    public interface ProgressCallback {
        /** Bytes written between two progress reports; read after setTotalBytes. */
        int getBufferSize();

        /** Bytes written so far; returning true stops the download. */
        boolean onProgress(long length);

        /** The body's length, or -1 when the server does not say. */
        void setTotalBytes(long length);
    }

    private DownloadHelper() {
    }

    /** Connects to the URL; throws IOException when it cannot, or when the server answers an error. */
    public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
                                                  int connectTimeoutMs, int readTimeoutMs) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        int code = connection.getResponseCode();
        if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
            connection.disconnect();
            throw new IOException(code + " " + connection.getResponseMessage());
        }
        return connection;
    }

    /** True when the response's content type, without parameters, is one of the given types. */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> types) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        int parameters = contentType.indexOf(';');
        if (parameters >= 0) {
            contentType = contentType.substring(0, parameters);
        }
        return types.contains(contentType.trim().toLowerCase(Locale.ROOT));
    }

    /**
     * Writes the body to the file; a download the callback stops leaves no file behind, and one
     * that ends before the announced length leaves none and throws IOException.
     */
    public static void writeToFile(HttpURLConnection connection, File file, ProgressCallback callback) throws IOException {
        long length = connection.getContentLengthLong();
        callback.setTotalBytes(length);
        byte[] block = new byte[callback.getBufferSize()];
        long written = 0;
        boolean stopped = false;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            int filled;
            do {
                filled = 0;
                int read;
                while (filled < block.length && (read = in.read(block, filled, block.length - filled)) > 0) {
                    filled += read;
                }
                out.write(block, 0, filled);
                written += filled;
                stopped = callback.onProgress(written);
            } while (filled == block.length && !stopped);
        } finally {
            connection.disconnect();
        }
        if (stopped) {
            file.delete();
        } else if (length >= 0 && written < length) {
            file.delete();
            throw new IOException(written + " of " + length + " bytes arrived");
        }
    }
}
