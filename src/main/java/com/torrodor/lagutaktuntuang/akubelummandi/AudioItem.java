/*
 * Describes a track and carries it between components. An AudioItem is made from a uri, texts and
 * a Type. The player and the list compare items with areSame, and the Type decides whether a track
 * is read from assets, can be cached, or is a live stream. The Parcel form writes every field as a
 * string, the type by its enum name.
 */
package com.torrodor.lagutaktuntuang.akubelummandi;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist: where it is (an asset path or a URI), its texts and its type.
 * Parcelable so it can travel in intents and saved state.
 */
class AudioItem implements Parcelable {

    /**
     * What a track's file names: an asset, a remote file, a live stream or a podcast feed. The
     * res arrays name it in lower case ("asset", "web", "stream", "podcast").
     */
    enum Type {
        ASSET, WEB, STREAM, PODCAST;

        boolean isLiveStream() {
            return this == STREAM;
        }

        static Type fromString(String name) {
            // Trims and upper-cases with Locale.US, so " Stream " gives STREAM whatever the device
            // locale. An unknown name throws IllegalArgumentException and null throws
            // NullPointerException.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    /** The shared placeholder; its null uri makes it the same item as no real track. */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.ASSET);

    String uri;
    String title;
    String description;
    String artist;
    String album;
    String year;
    Type type;

    AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    /** True when both are the same object or describe the same track; either may be null. */
    static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameItem(b));
    }

    /** The same track: the same URI, type and title. */
    boolean isSameItem(AudioItem other) {
        // The uri must be non-null on this side, so EMPTY matches no item, not even itself, unless
        // areSame sees the same object. Titles compare with null equal to null.
        return other != null && uri != null && uri.equals(other.uri) && type == other.type
                && TextUtils.equals(title, other.title);
    }

    boolean hasWebUri() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** Remote files can be downloaded into the cache. */
    boolean isCacheable() {
        return type == Type.WEB;
    }

    boolean isAsset() {
        return type == Type.ASSET;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // Field order here must match createFromParcel.
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first three reads fill uri, title and
            // description in the order they were written. The type is set last from its name.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
