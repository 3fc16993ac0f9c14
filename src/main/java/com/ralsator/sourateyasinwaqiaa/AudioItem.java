/*
 * One playlist track as a Parcelable value. Its type decides where the player reads it from and
 * whether it can be cached. Tracks are matched by uri, and typeOf turns a track-types entry, or
 * the uri itself, into a type.
 */
package com.ralsator.sourateyasinwaqiaa;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {
    /** The kind of a track, which decides where it is played from. */
    public enum Type {
        /** A file inside the app's assets. */
        ASSET,
        /** A file on the device. */
        FILE,
        /** An audio file on the network: streamed, downloaded, cached. */
        REMOTE,
        /** A live stream: never downloaded or cached. */
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Its uri is empty, so isSameItem never matches it against any item.
     */
    private static final AudioItem EMPTY = new AudioItem();

    /** Asset path, device path or file: uri, or http(s) url. */
    public String uri = "";
    public String title = "";
    /** Null when the track has none. */
    public String description;
    public String artist;
    public String album;
    /** Raw date text, as the feed gives it; null when none. */
    public String date;
    /** Seconds, 0 when unknown. */
    public int duration;
    public Type type = Type.ASSET;

    public AudioItem() {
    }

    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        date = in.readString();
        duration = in.readInt();
        // The read order must match writeToParcel field for field; the type travels by its enum
        // name.
        type = Type.valueOf(in.readString());
    }

    /** The shared item that stands for no track and matches nothing. */
    static AudioItem empty() {
        return EMPTY;
    }

    static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameItem(b);
    }

    boolean isSameItem(AudioItem other) {
        // An empty or null uri never matches, so two untitled empty items are not the same track.
        return other != null && uri != null && !uri.isEmpty() && uri.equals(other.uri);
    }

    boolean isRemote() {
        return type == Type.REMOTE || type == Type.LIVE_STREAM;
    }

    boolean isRemoteFile() {
        return type == Type.REMOTE;
    }

    boolean isAsset() {
        return type == Type.ASSET;
    }

    boolean isLocalFile() {
        return type == Type.FILE;
    }

    /** A device file inside the download directory of the audio cache. */
    boolean isDownloadedFile() {
        String path = uri.startsWith("file:") ? android.net.Uri.parse(uri).getPath() : uri;
        // The trailing "/" keeps a sibling directory whose name starts with the same text from
        // matching.
        return isLocalFile() && path != null && path.startsWith(AudioCacheMap.NULL.getCacheDir() + "/");
    }

    /**
     * The track type a track-types entry names; an empty entry is taken from the uri. Null for
     * FEED and for a name no type has.
     */
    static Type typeOf(String typeName, String uri) {
        if (typeName == null || typeName.trim().isEmpty()) {
            String lower = uri == null ? "" : uri.toLowerCase(java.util.Locale.US);
            if (lower.startsWith("http://") || lower.startsWith("https://")) {
                return Type.REMOTE;
            }
            return lower.startsWith("file:") || lower.startsWith("/") ? Type.FILE : Type.ASSET;
        }
        for (Type type : Type.values()) {
            // Matching ignores case and surrounding spaces, so " live_stream " gives LIVE_STREAM.
            if (type.name().equalsIgnoreCase(typeName.trim())) {
                return type;
            }
        }
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(date);
        out.writeInt(duration);
        // Written by name, so the constructor's valueOf can rebuild the type.
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
