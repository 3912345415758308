/*
 * Holds one episode's source and descriptive fields as public fields, which callers set directly
 * or through the builder, and passes them between components as a Parcelable. For playback,
 * identity is the pair of uri and source type, as checked by isSame.
 */
package com.mivorio.dev459376.app967193;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One episode: where its audio is and what it is called. An asset's uri is a path relative to its
 * playlist's folder in the app's assets.
 */
public class AudioItem implements Parcelable {
    public enum AudioSourceType {
        ASSET,
        LOCAL_FILE,
        REMOTE_FILE,
        LIVE_STREAM;

        public boolean isLive() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Sets only the uri, title, description and source type; artist, album and date stay null and
     * duration stays 0.
     */
    public static class AudioItemBuilder {
        public String file;
        public String title;
        public String description;
        public AudioSourceType sourceType = AudioSourceType.REMOTE_FILE;

        public AudioItem build() {
            AudioItem item = new AudioItem();
            item.uri = file;
            item.title = title;
            item.description = description;
            item.sourceType = sourceType;
            return item;
        }
    }

    /**
     * Starts as the empty string, so an empty() item still has a uri to compare.
     */
    public String uri = "";
    public String title;
    public String description;
    public String artist;
    public String album;
    public String pubDate;
    /** Length in seconds, 0 when not known. */
    public int duration;
    public AudioSourceType sourceType = AudioSourceType.REMOTE_FILE;

    public static AudioItem empty() {
        return new AudioItem();
    }

    /** Both are there and stand for the same audio. */
    public static boolean isSame(AudioItem a, AudioItem b) {
        // The same uri under two source types, say ASSET and REMOTE_FILE, counts as different
        // audio.
        return a != null && b != null && a.uri.equals(b.uri) && a.sourceType == b.sourceType;
    }

    public boolean isLocal() {
        return sourceType == AudioSourceType.LOCAL_FILE;
    }

    public boolean isAsset() {
        return sourceType == AudioSourceType.ASSET;
    }

    /** A remote file, which the audio cache can download. */
    public boolean isCacheable() {
        return sourceType == AudioSourceType.REMOTE_FILE;
    }

    @Override
    public int describeContents() {
        // No file descriptors are among the written fields.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Fields are written in a fixed order, and createFromParcel must read them back in exactly
        // that order.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(pubDate);
        out.writeInt(duration);
        // The source type travels as its constant name and comes back through valueOf, which
        // throws on a name it does not know.
        out.writeString(sourceType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.pubDate = in.readString();
            item.duration = in.readInt();
            item.sourceType = AudioSourceType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
