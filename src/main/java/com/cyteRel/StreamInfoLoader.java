/*
 * Looks up one remote file's details off the main thread and hands the result, null included,
 * unchanged to the listener fixed at construction. Only the first url argument is read.
 */
package com.cyteRel;

/**
 * Reads artist, album and year of a remote file from its url in the background and hands the
 * details (null when it has none) to the listener.
 */
public class StreamInfoLoader extends MetadataTask<String, TrackDetails> {

    private final TrackDetailsListener listener;

    public StreamInfoLoader(TrackDetailsListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackDetails doInBackground(String... params) {
        return readDetails(params[0]);
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        listener.onTrackDetails(details);
    }
}
