package com.mivorio.dev459376.app967193;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * A podcast's episodes, the one playing and how play moves on. Saved as JSON in the app's files.
 */
public class Playlist {
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL
    }

    public enum PlaylistSource {
        MANUAL
    }

    public enum PlaylistAdvanceReason {
        MANUAL,
        TRACK_FINISHED
    }

    public String title;
    public String playlistId;
    public PlaylistSource source;
    /** The assets folder that asset items are relative to. */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public String description;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public String sortOrder;
    public ArrayList<AudioItem> items;
    public String name;
    public String author;
    public String imageUrl;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** The activity that built the playlist, and its simple name, which its detail screen's name holds. */
    public String className = "";
    public String classNameFragment = "";
    private int currentIndex = -1;

    Playlist() {
    }

    /** The playlist the loader read. */
    public Playlist(Loader loader, Context context) {
        JSONObject json = loader.json;
        title = json.optString("title", null);
        playlistId = json.optString("playlistId", null);
        source = json.has("source") ? PlaylistSource.valueOf(json.optString("source")) : null;
        folder = json.optString("folder", null);
        description = json.optString("description", null);
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        sortOrder = json.optString("sortOrder", null);
        name = json.optString("name", null);
        author = json.optString("author", null);
        imageUrl = json.optString("imageUrl", null);
        className = json.optString("className");
        classNameFragment = json.optString("classNameFragment");
        currentIndex = json.optInt("currentIndex", -1);
        JSONArray array = json.optJSONArray("items");
        if (array != null) {
            items = new ArrayList<AudioItem>(array.length());
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.optJSONObject(i);
                AudioItem item = new AudioItem();
                item.uri = entry.optString("uri");
                item.title = entry.optString("title", null);
                item.description = entry.optString("description", null);
                item.artist = entry.optString("artist", null);
                item.album = entry.optString("album", null);
                item.pubDate = entry.optString("pubDate", null);
                item.duration = entry.optInt("duration");
                item.sourceType = AudioItem.AudioSourceType.valueOf(entry.optString("sourceType", AudioItem.AudioSourceType.REMOTE_FILE.name()));
                items.add(item);
            }
        }
    }

    private JSONObject toJson(long timestamp) throws JSONException {
        JSONArray array = new JSONArray();
        for (int i = 0; i < size(); i++) {
            AudioItem item = items.get(i);
            array.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
                    .put("artist", item.artist).put("album", item.album).put("pubDate", item.pubDate)
                    .put("duration", item.duration).put("sourceType", item.sourceType.name()));
        }
        return new JSONObject().put("timestamp", timestamp).put("title", title).put("playlistId", playlistId)
                .put("source", source != null ? source.name() : null).put("folder", folder).put("description", description)
                .put("repeatMode", repeatMode.name()).put("sortOrder", sortOrder).put("name", name).put("author", author)
                .put("imageUrl", imageUrl).put("className", className).put("classNameFragment", classNameFragment)
                .put("currentIndex", currentIndex).put("items", array);
    }

    /** The comparisons made after this use equals alone, so nothing needs preparing. */
    public static void prepare() {
    }

    /** Whether the screen keeps its playlist in a saved file: a screen with its own playlist manager does. */
    public static boolean hasSavedPlaylist(Context context) {
        try {
            Class.forName(context.getClass().getName() + "_PlaylistManager");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public int size() {
        return items == null ? 0 : items.size();
    }

    public boolean is_valid(int index) {
        return index >= 0 && index < size();
    }

    /** The item at the index, or null when there is none. */
    public AudioItem getItem(int index) {
        return is_valid(index) ? items.get(index) : null;
    }

    public String uriAt(int index) {
        return is_valid(index) ? items.get(index).uri : null;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Makes the index current when it is valid; answers whether it was. */
    public boolean setCurrentIndex(int index) {
        if (!is_valid(index)) {
            return false;
        }
        currentIndex = index;
        return true;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index) {
        return index == currentIndex;
    }

    /** Moves to the previous item, to the last from the first when repeating all; false when it cannot. */
    public boolean previous() {
        int index = currentIndex - 1;
        if (index < 0 && repeatMode == RepeatMode.ALL_TRACKS) {
            index = size() - 1;
        }
        return setCurrentIndex(index);
    }

    /**
     * Moves on from the current item: a finished track repeats with ONE_TRACK; past the last item
     * play goes back to the first only with ALL_TRACKS. False when there is nothing to move to.
     */
    public boolean advance(PlaylistAdvanceReason reason) {
        if (reason == PlaylistAdvanceReason.TRACK_FINISHED && repeatMode == RepeatMode.ONE_TRACK) {
            return is_valid(currentIndex);
        }
        int index = currentIndex + 1;
        if (index >= size() && repeatMode == RepeatMode.ALL_TRACKS) {
            index = 0;
        }
        return setCurrentIndex(index);
    }

    /** The same playlist, perhaps another instance of it. */
    public boolean sameAs(Playlist other) {
        return other != null && ObjectUtils.areEqual(playlistId, other.playlistId);
    }

    /** Reads and writes a playlist file in the app's files. */
    public static class Loader {
        public enum LoaderState {
            IDLE,
            LOADING,
            PARSING,
            LOADED,
            SAVING,
            SAVED,
            CANCELLED,
            FAILED
        }

        public volatile LoaderState state = LoaderState.IDLE;
        /** When the loaded file was saved. */
        public long timestamp;
        private final Playlist playlist;
        private JSONObject json;

        public Loader() {
            this(null);
        }

        public Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /** Throws FileNotFoundException when there is no such file. */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.LOADING;
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) > 0 && !isCancelled()) {
                    text.write(buffer, 0, read);
                }
            }
            if (isCancelled()) {
                return;
            }
            state = LoaderState.PARSING;
            try {
                json = new JSONObject(text.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(filename + ": " + e.getMessage(), e);
            }
            if (!isCancelled()) {
                state = LoaderState.LOADED;
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.SAVING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(playlist.toJson(System.currentTimeMillis()).toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(filename + ": " + e.getMessage(), e);
            }
            state = LoaderState.SAVED;
        }
    }

    /** Builds a playlist, from fields set on it or by expanding the podcast's resource arrays. */
    public static class Expander {
        public enum BuildState {
            BUILDING,
            RUNNING,
            PROCESSING,
            DONE,
            CANCELLED
        }

        public volatile BuildState state = BuildState.BUILDING;
        public String name;
        public String title;
        public String author;
        public String description;
        public String imageUrl;
        public String playlistId;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ArrayList<AudioItem> items;
        public long createdAt;
        private String className = "";
        private String classNameFragment = "";

        /** For the activity that owns the playlist. */
        public Expander(Context context) {
            className = context.getClass().getName();
            classNameFragment = context.getClass().getSimpleName();
        }

        public Expander(String playlistId, PlaylistSource source) {
            this.playlistId = playlistId;
            this.source = source;
        }

        public void cancel() {
            state = BuildState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == BuildState.CANCELLED;
        }

        /**
         * One item for each entry of the four arrays, which must be of one length; each track type
         * names an AudioSourceType.
         */
        public Expander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = BuildState.RUNNING;
            items = null;
            if (files.length == titles.length && files.length == descriptions.length && files.length == trackTypes.length) {
                state = BuildState.PROCESSING;
                items = new ArrayList<AudioItem>(files.length);
                for (int index = 0; index < files.length && !isCancelled(); index++) {
                    AudioItem.AudioItemBuilder builder = new AudioItem.AudioItemBuilder();
                    builder.file = files[index];
                    builder.title = titles[index];
                    builder.description = descriptions[index];
                    builder.sourceType = AudioItem.AudioSourceType.valueOf(trackTypes[index]);
                    items.add(builder.build());
                }
            }
            if (!isCancelled()) {
                createdAt = System.currentTimeMillis();
                state = BuildState.DONE;
            }
            return this;
        }

        public Playlist toPlaylist() {
            return build();
        }

        /** The playlist of the fields set; its folder is the part of the name before the last '/'. */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.name = name;
            playlist.folder = name != null && name.lastIndexOf('/') > 0 ? name.substring(0, name.lastIndexOf('/')) : null;
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.playlistId = playlistId;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items = items;
            playlist.className = className;
            playlist.classNameFragment = classNameFragment;
            return playlist;
        }
    }
}
