/*
 * Callback through which StreamInfoLoader hands over each finished lookup.
 */
package com.cyteRel;

/**
 * Receives a track file's details on the main thread; null when the file has none.
 */
public interface TrackDetailsListener {

    void onTrackDetails(TrackDetails details);
}
