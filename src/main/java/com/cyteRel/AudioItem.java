/*
 * Value type for a playlist track, with plain public fields filled through Builder or from a
 * Parcel. equals, hashCode and the parcel format all go through fields(), so they cover the same
 * seven values in the same order. isSameTrack is a looser match that ignores titles and
 * differences in how the url is written.
 */
package com.cyteRel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * One track of a playlist. An asset item's url is a file name in the playlist's asset folder; a
 * remote item's url is an http(s) url.
 */
public class AudioItem implements Parcelable {

    /**
     * Where the track comes from; the names are the values of R.array.Audio304409_track_types.
     */
    public enum Source {
        ASSET, REMOTE_FILE, LIVE_STREAM;

        public boolean isLive() {
            return this == LIVE_STREAM;
        }
    }

    public String url, title, description, artist, album, year;
    public Source source;

    public boolean isLocalAsset() {
        return source == Source.ASSET;
    }

    public boolean isRemote() {
        // A null source counts as neither local nor remote.
        return source == Source.REMOTE_FILE || source == Source.LIVE_STREAM;
    }

    /**
     * Only a remote item's url is worth sharing.
     */
    public boolean hasUrl() {
        // A LIVE_STREAM counts as remote, so its url is shared as well; an asset's url never is.
        return isRemote() && url != null && url.length() != 0;
    }

    /**
     * An item with no url, matching no track.
     */
    public static AudioItem none() {
        return new AudioItem();
    }

    /**
     * The url without surrounding blanks or trailing slashes; "" for null.
     */
    public static String normalizedKey(String url) {
        return url == null ? "" : url.trim().replaceFirst("/+$", "");
    }

    /**
     * Both items are present, of the same source, with urls equal by normalized key ignoring case.
     */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // Two items with null urls are never the same track, and neither are an asset and a remote
        // item with equal urls.
        return a != null && b != null && a.url != null && b.url != null && a.source == b.source
                && normalizedKey(a.url).equalsIgnoreCase(normalizedKey(b.url));
    }

    private Object[] fields() {
        // This order is the parcel order, and createFromParcel must read the fields back in the
        // same sequence.
        return new Object[] { url, title, description, artist, album, year, source };
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AudioItem && Arrays.equals(fields(), ((AudioItem) o).fields());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(fields());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        for (Object field : fields()) {
            // Each field goes as a string: source as its enum name, and null as null.
            dest.writeString(field == null ? null : field.toString());
        }
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {

        @Override
        public AudioItem createFromParcel(Parcel in) {
            Builder b = new Builder();
            b.url = in.readString();
            b.title = in.readString();
            b.description = in.readString();
            b.artist = in.readString();
            b.album = in.readString();
            b.year = in.readString();
            String source = in.readString();
            // A null name restores a null source, while an unknown name makes valueOf throw.
            b.source = source == null ? null : Source.valueOf(source);
            return b.build();
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public static class Builder {

        public String url, title, description, artist, album, year;
        public Source source;

        /**
         * Each build makes a new item, so one builder can produce several.
         */
        public AudioItem build() {
            AudioItem item = new AudioItem();
            item.url = url;
            item.title = title;
            item.description = description;
            item.artist = artist;
            item.album = album;
            item.year = year;
            item.source = source;
            return item;
        }
    }
}
