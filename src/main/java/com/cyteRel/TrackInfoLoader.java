/*
 * Runs a fresh TrackInfoFetcher for the first url argument in the background, sharing the loader's
 * listener, so onError fires during the fetch itself. onPostExecute never passes null on to
 * onTrackInfo.
 */
package com.cyteRel;

/**
 * Fetches a live stream's status in the background. Errors go to the listener's onError as they
 * happen; the listener's onTrackInfo then gets the status, or TrackInfo.empty() after an error,
 * so the dialog still shows title and description.
 */
public class TrackInfoLoader extends MetadataTask<String, TrackInfo> {

    private final TrackInfoFetcher.Listener listener;

    public TrackInfoLoader(TrackInfoFetcher.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        return new TrackInfoFetcher(listener).fetch(params[0]);
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info != null ? info : TrackInfo.empty());
    }
}
