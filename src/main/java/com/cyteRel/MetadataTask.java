/*
 * Adds to AsyncTask only readDetails, a static helper that blocks while MediaMetadataRetriever
 * opens and parses the source, so it belongs in background work.
 */
package com.cyteRel;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Base of the track info loaders. The activity keeps the running one to cancel it; a cancelled
 * task delivers nothing.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Reads artist, album and year of an asset (AssetFileDescriptor) or a remote file (url) with
     * MediaMetadataRetriever. Null when the source has none of them or cannot be read.
     */
    static TrackDetails readDetails(Object source) {

        // A new retriever per call, released in the finally on every path, so none outlives the
        // call.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            if (source instanceof AssetFileDescriptor) {
                AssetFileDescriptor fd = (AssetFileDescriptor) source;
                // The offset and length limit reading to the asset's slice of its containing file.
                retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            }
            else {
                // Any other source is cast to String, so a source of another type throws
                // ClassCastException, which the catch turns into null. The empty map adds no
                // request headers.
                retriever.setDataSource((String) source, new HashMap<String, String>());
            }

            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);

            // One tag is enough; for example, an artist alone gives TrackDetails with a null album
            // and year.
            return artist == null && album == null && year == null ? null : new TrackDetails(artist, album, year);
        }
        catch (RuntimeException e) {
            return null;
        }
        finally {
            try {
                retriever.release();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
