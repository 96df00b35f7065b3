/*
 * Parcelable record of one playlist track: uri, title, description and a Source, plus artist,
 * album and year tags that start empty. Source decides which actions fit the track, and isSameAs
 * gives the identity used to match tracks. The parcel form lets an item be put into Intents and
 * Bundles.
 */
package com.garmezo.topsongsselenagomez;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. Its source says where uri points: a file under the playlist's asset
 * folder, a remote audio file, a live stream or a podcast feed.
 */
public class AudioItem implements Parcelable {

    public enum Source {
        ASSET, URL, STREAM, PODCAST;

        /**
         * The source named by a value of a track-types array ("asset", "url", "stream",
         * "podcast").
         */
        public static Source fromType(String type) {
            // trim and Locale.ROOT make " Stream" and "stream" parse the same on any device
            // locale. An unknown name throws IllegalArgumentException, and null throws
            // NullPointerException.
            return valueOf(type.trim().toUpperCase(Locale.ROOT));
        }

        public boolean isLive() {
            return this == STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET);

    public String title;
    /**
     * Only the constructor's four values are required; the tags default to empty strings.
     */
    public String artist = "";
    public String album = "";
    public String year = "";
    public String uri;
    public String description;
    public Source source;

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /**
     * A remote file may be downloaded into the cache; a live stream has no end to download.
     */
    public boolean isCacheable() {
        return source == Source.URL;
    }

    public boolean isShareableUrl() {
        return source == Source.URL;
    }

    public boolean isSameAs(AudioItem other) {
        // Description and tags are ignored. Example: the same uri and title with ASSET and URL
        // sources are different items. This item's uri and title must be non-null.
        return other != null && source == other.source && uri.equals(other.uri) && title.equals(other.title);
    }

    public static boolean areSame(AudioItem first, AudioItem second) {
        // A null first item is never the same as anything, not even another null.
        return first != null && first.isSameAs(second);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order written here must match the order in which createFromParcel reads.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // The source travels as its enum name and is read back with valueOf.
        out.writeString(source.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments from left to right, so the first three strings land in uri,
            // title and description in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Source.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
