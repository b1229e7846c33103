/*
 * Background service that restores a saved audio cache. It reads the whole file into memory, turns
 * the bytes back into a Parcel and rebuilds the map with AudioCacheMap.CREATOR, reading the same
 * layout AudioCacheSaver writes. The outcome goes out as a broadcast tagged with the file name, so
 * a receiver can tell loads of different files apart.
 */
package com.cyteRel;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads the AudioCacheMap parcelled in FILENAME of the app's files and broadcasts LOADED with
 * FILENAME and AUDIO_CACHE, or ERROR with FILENAME. A file not written yet loads as an empty map,
 * so that the cache is saved to it later.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.cyteRel.extra.FILENAME");
        File file = getFileStreamPath(filename);
        Intent outIntent = new Intent("com.cyteRel.AudioCacheLoader.broadcast.LOADED");
        Parcel parcel = Parcel.obtain();
        try {
            AudioCacheMap cache = new AudioCacheMap();
            if (file.exists()) {
                byte[] data = new byte[(int) file.length()];
                RandomAccessFile in = new RandomAccessFile(file, "r");
                try {
                    // readFully fills exactly the file's length or throws EOFException, which the
                    // IOException catch below turns into ERROR.
                    in.readFully(data);
                }
                finally {
                    in.close();
                }
                parcel.unmarshall(data, 0, data.length);
                // unmarshall leaves the position at the end, so it is rewound for createFromParcel
                // to start at the item count.
                parcel.setDataPosition(0);
                cache = AudioCacheMap.CREATOR.createFromParcel(parcel);
            }
            outIntent.putExtra("com.cyteRel.extra.AUDIO_CACHE", cache);
        }
        catch (IOException | RuntimeException e) {
            // A short or foreign file fails in the parcel as a RuntimeException.
            outIntent.setAction("com.cyteRel.AudioCacheLoader.broadcast.ERROR");
        }
        finally {
            // The pooled parcel is recycled on every path, success or failure.
            parcel.recycle();
        }
        // Both LOADED and ERROR carry CATEGORY_DEFAULT, so only receivers whose filters list that
        // category get them.
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra("com.cyteRel.extra.FILENAME", filename);
        sendBroadcast(outIntent);
    }
}
