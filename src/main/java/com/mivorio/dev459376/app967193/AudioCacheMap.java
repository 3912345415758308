package com.mivorio.dev459376.app967193;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's items by uri. It keeps at most its size in entries: the oldest goes first,
 * and its local copy is deleted, with the result told to the DeleteListener. Status changes go to
 * the statusListener. Saved as one tab-separated line an item: uri, status, progress, preserved,
 * local path.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String uri, String path, boolean success);
    }

    /** A map that keeps nothing, for where there is no cache. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public PlaybackListener.StatusListener statusListener;
    public DeleteListener deleteListener;

    private final int size;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            if (size() <= AudioCacheMap.this.size) {
                return false;
            }
            String path = eldest.getValue().localPath;
            if (path.length() > 0 && new File(path).exists()) {
                boolean deleted = new File(path).delete();
                if (deleteListener != null) {
                    deleteListener.onDeleteResult(eldest.getKey(), path, deleted);
                }
            }
            return true;
        }
    };

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(uri, item);
        }
        return item;
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    /** The uri's item, or an empty one that is not kept. */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public int getProgress(String uri) {
        return getItem(uri).progress;
    }

    public synchronized void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    public CacheItem.CacheStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    public void setStatus(String uri, CacheItem.CacheStatus status) {
        PlaybackListener.StatusListener listener;
        synchronized (this) {
            CacheItem item = item(uri);
            if (item.status == status) {
                return;
            }
            item.status = status;
            listener = statusListener;
        }
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    public void setProgressAndStatus(String uri, int progress, CacheItem.CacheStatus status) {
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    /** The folder that holds the local copies. */
    public String getCachePath() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS), "Mivorio").getPath();
    }

    /** The local copy's name: the uri's last path segment, or its hash when it has none. */
    public String getFileName(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        return name != null && name.length() > 0 ? name : Integer.toHexString(uri.hashCode());
    }

    public String createLocalPath(String uri) {
        return new File(getCachePath(), getFileName(uri)).getPath();
    }

    public String getLocalPath(String uri) {
        return getItem(uri).localPath;
    }

    public synchronized void setLocalPath(String uri, String path) {
        item(uri).localPath = path;
    }

    public boolean isCached(String uri) {
        return getItem(uri).preserved;
    }

    public synchronized void setCached(String uri, boolean cached) {
        item(uri).preserved = cached;
    }

    /** Takes in the other map's items; where both hold a uri, the other's item wins. */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            items.putAll(copy);
        }
    }

    public synchronized void write(File file) throws IOException {
        try (Writer out = new FileWriter(file)) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.write(entry.getKey() + "\t" + item.status.name() + "\t" + item.progress + "\t"
                        + item.preserved + "\t" + item.localPath + "\n");
            }
        }
    }

    public synchronized void read(File file) throws IOException {
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = in.readLine()) != null) {
                String[] fields = line.split("\t", 5);
                if (fields.length == 5) {
                    CacheItem item = item(fields[0]);
                    item.status = CacheItem.CacheStatus.valueOf(fields[1]);
                    item.progress = Integer.parseInt(fields[2]);
                    item.preserved = Boolean.parseBoolean(fields[3]);
                    item.localPath = fields[4];
                }
            }
        }
    }
}
