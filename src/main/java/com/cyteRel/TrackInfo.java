/*
 * Immutable snapshot of one status page read: the listener counts, the stream's bitrate and its
 * current title.
 */
package com.cyteRel;

/**
 * A live stream's status as its Shoutcast status page (7.html) tells it. The shared empty()
 * instance stands for "no status": the activity compares against it by identity.
 */
public class TrackInfo {

    /**
     * Every count is zero and the title is empty. A parsed status with the same values is still a
     * different object, so identity tells the two apart.
     */
    private static final TrackInfo EMPTY = new TrackInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners, online, peakListeners, maxListeners, uniqueListeners, bitrate;

    private final String nowPlaying;

    /**
     * The arguments follow the order of the status page's fields.
     */
    TrackInfo(int currentListeners, int online, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String nowPlaying) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.nowPlaying = nowPlaying;
    }

    static TrackInfo empty() {
        return EMPTY;
    }

    /**
     * The stream's current song title, never null.
     */
    String getNowPlaying() {
        return nowPlaying;
    }
}
