/*
 * Background service that persists an AudioCacheMap. It parcels the map, writes the raw bytes to a
 * private app file in place of any earlier content, and broadcasts the outcome tagged with the
 * file name. AudioCacheLoader reads the same layout back.
 */
package com.cyteRel;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the parcelled AudioCacheMap of AUDIO_CACHE to FILENAME in the app's files, then
 * broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.cyteRel.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.cyteRel.extra.AUDIO_CACHE");
        String result = "SAVED";
        Parcel parcel = Parcel.obtain();
        try {
            cache.writeToParcel(parcel, 0);
            // MODE_PRIVATE replaces the file's content rather than appending to it.
            FileOutputStream out = openFileOutput(filename, MODE_PRIVATE);
            try {
                out.write(parcel.marshall());
            }
            finally {
                out.close();
            }
        }
        catch (IOException e) {
            // Only an I/O failure turns the default SAVED into ERROR.
            result = "ERROR";
        }
        finally {
            parcel.recycle();
        }
        Intent outIntent = new Intent("com.cyteRel.AudioCacheSaver.broadcast." + result);
        // CATEGORY_DEFAULT is added, so only receivers whose filters list that category get the
        // result.
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra("com.cyteRel.extra.FILENAME", filename);
        sendBroadcast(outIntent);
    }
}
