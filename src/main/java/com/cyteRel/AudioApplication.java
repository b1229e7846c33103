/*
 * Sets static state at process start, before any other component of the app runs. This is the
 * context NetworkUtils uses and the folder in which AudioCacheMap builds file paths.
 */
package com.cyteRel;

import android.app.Application;

import java.io.File;

/**
 * Hands the application context to NetworkUtils and the cache folder to AudioCacheMap.
 */
public class AudioApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkUtils.context = getApplicationContext();
        // External cache storage when there is some, else the internal cache.
        File dir = getExternalCacheDir();
        // The folder is only named here; nothing in this method creates it.
        AudioCacheMap.cacheDirPath = new File(dir != null ? dir : getCacheDir(), "audio").getPath();
    }
}
