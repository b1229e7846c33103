/*
 * Runs one download per start intent on the IntentService worker thread, while cancel requests are
 * handled on the main thread. onStartCommand sets cancelled only when a CANCEL intent names the
 * url held in downloading. onHandleIntent sets downloading and clears cancelled before connecting,
 * polls cancelled between reads, and clears downloading in its finally. Every outcome goes out
 * through broadcast, which echoes the request's values so a receiver can match the result to its
 * request.
 */
package com.cyteRel;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH, one intent at a time, and reports DOWNLOADING, then DOWNLOADED,
 * CANCELLED or ERROR. The CANCEL action for the url being downloaded stops that download.
 */
public class FileDownloader extends IntentService {

    /**
     * Any other action, or none, starts a download; this one only targets the download whose
     * FROM_URI matches.
     */
    static final String ACTION_CANCEL = "com.cyteRel.FileDownloader.action.CANCEL";

    /** The url being downloaded, null between downloads. */
    private volatile String downloading;
    /**
     * Written on the main thread and read by the worker's copy loop, so it is volatile. It is
     * reset for each download, so a cancel set by an earlier one does not carry over.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel is seen here, on the main thread, while the worker thread is busy downloading.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The cancel is caught here because the worker handles intents strictly one after another.
        // A queued cancel would reach onHandleIntent only after the download it names had ended.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())
                && downloading != null && downloading.equals(intent.getStringExtra("com.cyteRel.extra.FROM_URI"))) {
            cancelled = true;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents are queued as well; by the time they arrive here their download is over,
        // so they are dropped.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra("com.cyteRel.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.cyteRel.extra.TO_PATH");
        boolean autoPlay = intent.getBooleanExtra("com.cyteRel.extra.AUTOPLAY", false);
        File file = new File(toPath);

        // A file already there is kept unless OVERWRITE says otherwise.
        if (file.exists() && !intent.getBooleanExtra("com.cyteRel.extra.OVERWRITE", false)) {
            broadcast("DOWNLOADED", fromUri, toPath, autoPlay, null);
            return;
        }
        downloading = fromUri;
        cancelled = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            // A 15 s connect timeout and a 30 s read timeout; either one throws an IOException and
            // ends as ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra("com.cyteRel.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra("com.cyteRel.extra.UNACCEPTABLE_MIME_TYPES");
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            // Only the media type before any ';' is compared, trimmed and lowercased: "Audio/MPEG;
            // charset=x" is looked up as "audio/mpeg", so the refused list must hold lowercase
            // types.
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException(type);
            }
            // Sent only after the status and type checks pass, so a refused request never reports
            // DOWNLOADING.
            broadcast("DOWNLOADING", fromUri, toPath, autoPlay, null);
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                // cancelled is tested before each read, so a cancel takes effect within one 8 KB
                // block or one read timeout. The partial file is then deleted below.
                for (int n; !cancelled && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            finally {
                out.close();
                in.close();
            }
            if (cancelled) {
                file.delete();
                broadcast("CANCELLED", fromUri, toPath, autoPlay, null);
            }
            else {
                broadcast("DOWNLOADED", fromUri, toPath, autoPlay, null);
            }
        }
        catch (IOException e) {
            file.delete();
            broadcast("ERROR", fromUri, toPath, autoPlay, getString(R.string.unable_to_download, fromUri, e.getMessage()));
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
            downloading = null;
        }
    }

    /**
     * The action is the fixed prefix plus what; for example, "ERROR" gives
     * "com.cyteRel.FileDownloader.broadcast.ERROR". Only ERROR passes a non-null errorMessage, so
     * only it carries ERROR_MESSAGE.
     */
    private void broadcast(String what, String fromUri, String toPath, boolean autoPlay, String errorMessage) {
        Intent intent = new Intent("com.cyteRel.FileDownloader.broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyteRel.extra.FROM_URI", fromUri);
        intent.putExtra("com.cyteRel.extra.TO_PATH", toPath);
        intent.putExtra("com.cyteRel.extra.AUTOPLAY", autoPlay);
        if (errorMessage != null) {
            intent.putExtra("com.cyteRel.extra.ERROR_MESSAGE", errorMessage);
        }
        sendBroadcast(intent);
    }
}
