/*
 * Describes one playable entry, derives from its type whether it can be cached, shared or treated
 * as live, and carries it between components as a Parcelable. The parcel holds all eleven fields
 * in declaration order. CREATOR rebuilds them in that same order, first through the constructor
 * and then by overwriting url and the metadata.
 */
package com.dalrinor.tompi;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track or stream of a playlist. uri is a file name inside the playlist's asset folder for a
 * bundled track, and an address for the others.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds that a screen's track types array names, in lower case.
     */
    public enum ItemType {
        ASSET, REMOTE, LIVE, FEED;

        public boolean isLiveStream() {
            return this == LIVE;
        }

        static ItemType fromName(String name) {
            // Trims and upper-cases in the US locale, so " Remote " gives REMOTE under any device
            // language; an unknown name throws IllegalArgumentException.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    /**
     * Always the same instance, so a change to its public fields shows wherever empty() is used.
     */
    private static final AudioItem EMPTY = new AudioItem(ItemType.ASSET, "", "", "");

    public ItemType type;
    public String uri;
    public String title;
    public String description;
    /**
     * The address that a remote item can be reached at; empty for a bundled track.
     */
    public String url;
    public String artist = "";
    public String album = "";
    public String year = "";
    public String author = "";
    public String source = "";
    public String license = "";

    public AudioItem(ItemType type, String uri, String title, String description) {
        this.type = type;
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.url = type == ItemType.ASSET ? "" : uri;
    }

    /**
     * The stand-in for "no item".
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Both null, or the same track.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // areSame(null, null) is true and areSame(x, null) is false; an item with a null uri is
        // the same only as itself.
        return a == b || (a != null && a.isSame(b));
    }

    public boolean isSame(AudioItem other) {
        // Title and metadata are ignored, and a null uri never matches.
        return other != null && type == other.type && uri != null && uri.equals(other.uri);
    }

    public boolean isAsset() {
        return type == ItemType.ASSET;
    }

    /**
     * Only a remote track can be downloaded to the cache.
     */
    public boolean isCacheable() {
        // LIVE and FEED are excluded, so they never get download entries.
        return type == ItemType.REMOTE;
    }

    /**
     * A listener elsewhere can open the uri of anything but a bundled track.
     */
    public boolean hasShareableUri() {
        return type != ItemType.ASSET && uri != null && uri.length() > 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(type.name());
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(url);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(author);
        out.writeString(source);
        out.writeString(license);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, which matches the first four writes. The
            // url the constructor derives from uri is then replaced by the parcelled one.
            final AudioItem item = new AudioItem(ItemType.valueOf(in.readString()), in.readString(),
                    in.readString(), in.readString());
            item.url = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.author = in.readString();
            item.source = in.readString();
            item.license = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
