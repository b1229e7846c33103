/*
 * Runs readDetails on a background thread for one asset file descriptor, always closing the
 * descriptor afterwards, and passes the result to the listener once the task completes.
 */
package com.cyteRel;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads artist, album and year of an asset track in the background, closes the asset and hands
 * the details (null when it has none) to the listener.
 */
public class AssetInfoLoader extends MetadataTask<AssetFileDescriptor, TrackDetails> {

    private final TrackDetailsListener listener;

    public AssetInfoLoader(TrackDetailsListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackDetails doInBackground(AssetFileDescriptor... params) {
        try {
            // Only the first descriptor is read. The finally block closes it whether readDetails
            // returns or throws.
            return readDetails(params[0]);
        }
        finally {
            try {
                params[0].close();
            }
            catch (IOException e) {
                // A failed close is only logged; the details already read are still returned.
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        listener.onTrackDetails(details);
    }
}
