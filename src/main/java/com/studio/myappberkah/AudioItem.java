/*
 * A mutable track record that screens and the player pass to each other as a Parcelable. A track's
 * identity is its uri alone: matches and areSame ignore title, tags and type. The track type
 * decides how the item is played and whether it can be cached or shared.
 */
package com.studio.myappberkah;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. For an asset the uri is a path under the playlist's folder; for the
 * other kinds it is the URL. Artist, album and year are empty until someone reads the file's tags.
 */
public class AudioItem implements Parcelable {

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.REMOTE);

    /**
     * Its meaning depends on trackType: an asset path relative to the playlist folder, or a URL.
     */
    public String uri;
    public String title;
    public String description;
    public String artist = "";
    public String album = "";
    public String year = "";
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /**
     * The shared "no item": its empty uri matches no track, itself included.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /**
     * Only a remote audio file can be downloaded into the audio cache: not an asset, a live stream
     * or a feed that was never expanded.
     */
    public boolean isCacheable() {
        return trackType == TrackType.REMOTE;
    }

    /**
     * True for a web address a listener could open, which an asset path is not.
     */
    public boolean hasShareableUri() {
        return !isAsset() && uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * The same track: the same non-empty uri.
     */
    public boolean matches(AudioItem other) {
        // A null or empty uri never matches, so two blank items are not taken for the same track.
        return other != null && uri != null && uri.length() > 0 && uri.equals(other.uri);
    }

    /**
     * Null-safe: two nulls are the same, a null and an item are not.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // a == b covers two nulls and the same instance. Otherwise a non-null a compares by uri,
        // and a null a with a non-null b is false.
        return a == b || (a != null && a.matches(b));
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
        out.writeString(year);
        // Stored as the enum name, so the parcel does not depend on enum order; an item without a
        // type writes null.
        out.writeString(trackType != null ? trackType.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The read order must match writeToParcel exactly: uri, title and description, then
            // artist, album and year, then the type.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.trackType = TrackType.fromName(in.readString(), null);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
