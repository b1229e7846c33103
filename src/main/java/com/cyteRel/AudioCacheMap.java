/*
 * In-memory store of per-url cache state behind AudioCacheStore. Setters go through itemFor, which
 * adds a blank CacheItem on first use. Getters go through getItem, which returns a detached blank
 * for an unknown url and never adds it. Only setStatus notifies the listener, and only on a real
 * change. The map travels between services as a Parcel, so writeToParcel and CREATOR must keep the
 * same field order.
 */
package com.cyteRel;

import android.os.Parcel;
import android.os.Parcelable;

import com.cyteRel.CacheItem.CacheItemStatus;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache items keyed by url. A setter makes the item when the url has none yet. Parcelled
 * without its listener.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

    /** Shared empty map: a holder replaces it before use. */
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

    /** The cache folder, set by AudioApplication. */
    static String cacheDirPath = "";

    /**
     * Keyed by the url exactly as given, so urls that differ only in case or a trailing slash get
     * separate items.
     */
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    private AudioCacheListener listener;

    public AudioCacheMap() {
    }

    private CacheItem itemFor(String id) {
        CacheItem item = items.get(id);
        if (item == null) {
            item = CacheItem.empty();
            items.put(id, item);
        }
        return item;
    }

    @Override
    public void setProgress(String id, int progress) {
        itemFor(id).progress = progress;
    }

    @Override
    public void setStatusAt(String id, int progress, CacheItemStatus status) {
        // Progress is stored before the status, so a listener notified of the new status already
        // sees the new progress through getItem.
        setProgress(id, progress);
        setStatus(id, status);
    }

    @Override
    public void setStatus(String id, CacheItemStatus status) {
        CacheItem item = itemFor(id);
        // Setting the same status again is silent; for example, QUEUED followed by QUEUED notifies
        // once.
        if (item.status != status) {
            item.status = status;
            if (listener != null) {
                listener.onStatusChanged(id, status);
            }
        }
    }

    @Override
    public void setFilePath(String id, String path) {
        itemFor(id).filePath = path;
    }

    @Override
    public void setDownloaded(String id, boolean isDownloaded) {
        itemFor(id).downloaded = isDownloaded;
    }

    @Override
    public boolean hasItem(String id) {
        return items.containsKey(id);
    }

    @Override
    public boolean isDownloaded(String id) {
        // An unknown url reads as not downloaded, because the blank item has downloaded false.
        return getItem(id).downloaded;
    }

    @Override
    public CacheItemStatus getStatus(String id) {
        return getItem(id).status;
    }

    @Override
    public String getFilePath(String id) {
        return getItem(id).filePath;
    }

    @Override
    public String getItemName(String id) {
        // For an unknown url the path is "", and its name is "" too.
        return new File(getFilePath(id)).getName();
    }

    @Override
    public String getCacheDirPath() {
        return cacheDirPath;
    }

    /**
     * The url's last segment, made safe for a file name, after a hash of the whole url so that
     * equal names from different urls do not meet.
     */
    @Override
    public String createFilePath(String id) {
        String name = id.substring(id.lastIndexOf('/') + 1).replaceAll("[^\\w.-]", "_");
        // String.hashCode is fixed by the language, so the same url always maps to the same path
        // from one run to the next.
        return new File(cacheDirPath, Integer.toHexString(id.hashCode()) + "_" + name).getPath();
    }

    @Override
    public CacheItem getItem(String id) {
        CacheItem item = items.get(id);
        // The blank returned for an unknown url is a new object each time; changes made to it are
        // not kept.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public void setListener(AudioCacheListener listener) {
        this.listener = listener;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The item count comes first. Each item then writes its key, status name, downloaded as 0
        // or 1, progress and file path.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            // The status is stored by name, so reordering the enum keeps saved caches readable,
            // but a renamed constant makes valueOf throw on reading.
            out.writeString(item.status.name());
            out.writeInt(item.downloaded ? 1 : 0);
            out.writeInt(item.progress);
            out.writeString(item.filePath);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            // Reads back in the order writeToParcel wrote. The count-down loop runs zero times for
            // an empty map.
            for (int i = in.readInt(); i > 0; i--) {
                // itemFor adds the item without any notification, and the new map has no listener,
                // so loading fires no callbacks.
                CacheItem item = map.itemFor(in.readString());
                item.status = CacheItemStatus.valueOf(in.readString());
                item.downloaded = in.readInt() != 0;
                item.progress = in.readInt();
                item.filePath = in.readString();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
