/*
 * Describes one playlist track by uri, title, description and type; album, artist and year start
 * empty. The constructor and the parcel reader turn null strings into empty ones and a null type
 * into ASSET, so code using a freshly built item need not check those fields for null. Two items
 * count as the same track when uri, title and type match. writeToParcel and CREATOR must keep the
 * same field order.
 */
package com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. It is Parcelable because it travels in saved instance state and in
 * SetRingtoneService's intent.
 */
public class AudioItem implements Parcelable {

    /**
     * The track types, as the *_track_types arrays spell them in lower case: "asset", "link",
     * "stream" and "playlist".
     */
    public enum TrackType {
        // A file in the playlist's assets folder.
        ASSET,
        // A remote audio file; it can be cached.
        LINK,
        // A live stream; it has no end, so it is never cached.
        STREAM,
        // An M3U file (asset or http(s) URL) that the expander reads into tracks.
        PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * An unknown or missing name counts as an asset file.
         */
        public static TrackType fromString(final String name) {
            if (name != null) {
                for (TrackType type : values()) {
                    // Matching ignores case and surrounding spaces, so " Link " gives LINK.
                    if (type.name().equalsIgnoreCase(name.trim())) {
                        return type;
                    }
                }
            }
            return ASSET;
        }
    }

    // For an asset, the path inside the playlist's folder; otherwise the URL.
    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public TrackType type;

    public AudioItem(final String uri, final String title, final String description, final TrackType type) {
        this.uri = uri != null ? uri : "";
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.album = "";
        this.artist = "";
        this.year = "";
        this.type = type != null ? type : TrackType.ASSET;
    }

    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.ASSET);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isLink() {
        // A stream counts as a link because both play from a URL, but only LINK is cacheable.
        return type == TrackType.LINK || type == TrackType.STREAM;
    }

    public boolean isCacheable() {
        return type == TrackType.LINK;
    }

    /**
     * Same uri, title and type. The title counts because a playlist may list one uri twice.
     */
    public boolean isSameTrack(final AudioItem other) {
        // TextUtils.equals also matches two nulls, which can happen only if the public fields are
        // set to null after construction.
        return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title)
                && type == other.type;
    }

    public static boolean areSameTrack(final AudioItem a, final AudioItem b) {
        // a == b covers two nulls, so areSameTrack(null, null) is true, while a single null gives
        // false.
        return a == b || (a != null && a.isSameTrack(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        // The type goes by enum name; fromString reads it back and turns an unknown name into
        // ASSET.
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            // The reads follow writeToParcel's order exactly. The first three go through the
            // constructor, which turns nulls into empty strings; the null type gives ASSET until
            // the real type is read last.
            final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.type = TrackType.fromString(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
