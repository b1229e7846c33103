/*
 * Handles each intent on the IntentService worker thread. It opens the source stream, takes the
 * file name and MIME type from the url's last path segment, and picks the public folder from
 * RINGTONE_TYPE. It then writes the file through MediaStore or the file system depending on the
 * platform level, and sets the inserted uri as the default. Every exception in that chain is
 * logged and changes only the broadcast action.
 */
package com.cyteRel;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies an audio item to the external storage folder of a sound type (Ringtones, Notifications
 * or Alarms), adds it to MediaStore and makes it the default sound of that RingtoneManager type.
 * Broadcasts RINGTONE_SET when done, ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

    private static final String TAG = "SetRingtoneService";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A missing AUDIO_ITEM leaves item null; its first use inside the try throws and is
        // reported as ERROR.
        AudioItem item = intent.getParcelableExtra("com.cyteRel.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.cyteRel.SetRingtoneService.AUDIO_FOLDER");
        // Defaults to TYPE_RINGTONE; the type selects both the folder and which IS_* flag is true.
        int type = intent.getIntExtra("com.cyteRel.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        String action = "com.cyteRel.SetRingtoneService.RINGTONE_SET";

        try {
            // The source is opened first, so a missing asset or an unreachable url adds nothing
            // to MediaStore. An asset lies in the playlist's folder, if it has one.
            InputStream in = item.isLocalAsset()
                    ? getAssets().open(TextUtils.isEmpty(folder) ? item.url : folder + "/" + item.url)
                    : new URL(item.url).openStream();

            // The file keeps the url's last path segment; for example, "sounds/bell.mp3" gives
            // "bell.mp3".
            String name = Uri.parse(item.url).getLastPathSegment();
            // "bell.mp3" yields the extension "mp3". An unknown or missing extension gives a null
            // mime, and audio/mpeg is used below.
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    MimeTypeMap.getFileExtensionFromUrl(name));
            // Any other type, TYPE_RINGTONE included, goes to the Ringtones folder.
            String dir = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : Environment.DIRECTORY_RINGTONES;

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mime != null ? mime : "audio/mpeg");
            // Exactly one flag is true for each of the three known types, marking the file as a
            // sound of that kind only.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

            ContentResolver resolver = getContentResolver();
            Uri uri;

            // From Android 10 MediaStore owns the file: it is created from RELATIVE_PATH and
            // written through the resolver. Before, the file is written and its path inserted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // Writes into the file that MediaStore created for the inserted row; copy closes
                // the stream.
                copy(in, resolver.openOutputStream(uri));
            }
            else {
                File file = new File(Environment.getExternalStoragePublicDirectory(dir), name);
                // mkdirs creates the folder when it is absent. If the folder cannot be made,
                // FileOutputStream throws and the broadcast becomes ERROR.
                file.getParentFile().mkdirs();
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // getContentUriForPath chooses the internal or external audio table from the
                // file's path.
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }

            // Reached only after the copy has finished, so the default never points to a partly
            // written file.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        }
        catch (Exception e) {
            Log.e(TAG, "Unable to set sound", e);
            action = "com.cyteRel.SetRingtoneService.ERROR";
        }

        // The broadcast carries no extras, so receivers can tell success from failure only by its
        // action.
        Intent outIntent = new Intent(action);
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);

        sendBroadcast(outIntent);
    }

    /**
     * Copies the stream and closes both ends.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {

        try {
            byte[] buffer = new byte[8192];

            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
        finally {
            in.close();
            out.close();
        }
    }
}
