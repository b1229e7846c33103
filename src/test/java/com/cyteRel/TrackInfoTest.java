/*
 * Robolectric tests for track info. A row's context menu opens a progress dialog while an
 * AsyncTask gets the data, and an info dialog then shows title, artist, album, year, status and
 * description. Loopback HttpServers answer the /7.html status page and count every hit, and a
 * shared latch can hold an answer so a request stays in flight while its dialog is cancelled. The
 * other two tests call TrackInfoFetcher.parse directly and check the codes TrackInfoFetcher.fetch
 * reports for an error status, a page without a status line and a closed port.
 */
package com.cyteRel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Every server started by serve, so stopServers can stop them all; errorCodes takes out the
     * one it stops itself so it is not stopped twice.
     */
    private final List<HttpServer> servers = new ArrayList<>();
    /**
     * Hits on /7.html across all servers of one test, read to prove a bad url is not fetched again
     * and that a held request has reached a server.
     */
    private final AtomicInteger fetches = new AtomicInteger();
    private final CountDownLatch hold = new CountDownLatch(1);
    /**
     * Volatile because the test thread writes it and the server's handler thread reads it.
     */
    private volatile boolean holding;

    @After
    public void stopServers() {
        // Releases any handler still waiting on the latch, so its thread returns at once instead
        // of after its 10 second limit.
        hold.countDown();
        for (HttpServer s : servers) {
            s.stop(0);
        }
    }

    /** Starts a loopback server answering /7.html; returns a stream url on it. */
    private String serve(int code, String body) throws IOException {
        // Port 0 lets the system pick a free port, and the chosen port is read back from
        // getAddress when the url is built.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html has a handler, but the returned url ends in /stream, so the code under test
        // must reach the status page from the stream url's host and port.
        s.createContext("/7.html", exchange -> {
            fetches.incrementAndGet();
            // While holding is set, the answer waits for the latch, so the request stays pending
            // until the test or stopServers counts it down.
            if (holding) {
                try {
                    hold.await(10, TimeUnit.SECONDS);
                }
                catch (InterruptedException e) {
                    // Restores the interrupt flag that catching the exception cleared.
                    Thread.currentThread().interrupt();
                }
            }
            byte[] b = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(code, b.length);
            exchange.getResponseBody().write(b);
            exchange.close();
        });
        s.start();
        servers.add(s);
        return "http://127.0.0.1:" + s.getAddress().getPort() + "/stream";
    }

    private static AudioItem item(String url, AudioItem.Source source, String title) {
        AudioItem.Builder b = new AudioItem.Builder();
        b.url = url;
        b.source = source;
        b.title = title;
        // assertShows expects this as the last text, so "Live" gives "Live description".
        b.description = title + " description";
        return b.build();
    }

    /** Idles the main looper until the condition holds (at most 10 s). */
    private static void idleUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // The condition is checked before each pass, and each pass runs the main looper and then
        // sleeps 5 ms so the AsyncTask and server threads can move. After 10 s the loop just stops
        // without failing, and the caller's asserts catch it.
        for (long end = System.currentTimeMillis() + 10000; !done.call() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // One last idle runs anything posted after the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses a row and picks "Track info" (group 6) in its context menu: the progress dialog. */
    private static Dialog askTrackInfo(Audio304409 activity, int row) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // A row is only bound once it is laid out, so the list is scrolled and idled before
        // findViewHolderForAdapterPosition, which gives null for an unbound row.
        list.scrollToPosition(row);
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(row).itemView.performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        int i = 0;
        // This loop has no bound of its own, so the menu must hold an item of group 6.
        while (((MenuItem) menu.getListView().getAdapter().getItem(i)).getGroupId() != 6) {
            i++;
        }
        shadowOf(menu).clickOnItem(i);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog must be the latest dialog right after the click, so it is shown
        // before any answer arrives.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        return progress;
    }

    /** Asks for a row's track info: the info dialog shown once the request is done. */
    private static Dialog trackInfo(Audio304409 activity, int row) throws Exception {
        askTrackInfo(activity, row);
        // Done when there is no running task and no pending result, so the answer has been turned
        // into the info dialog.
        idleUntil(() -> activity.trackInfoTask == null && activity.pendingTrackInfo == null);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        return info;
    }

    /**
     * Closes the info dialog with its OK button. A device prepares a managed dialog on every show;
     * Robolectric's showDialog only when it creates one, so the closed dialog is also removed.
     */
    private static void close(Audio304409 activity, Dialog info) {
        ((android.support.v7.app.AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        activity.removeDialog(2);
    }

    /** Checks title, artist, album, year, status and description; null: hidden with its heading. */
    private static void assertShows(Dialog dialog, String... texts) {
        // Headings and texts come in pairs, and the title has no heading, so its text id stands in
        // both places and its heading check compares the view with itself. For example, i = 1
        // reads ids[2] artist_heading and ids[3] artist_text. A null expected text means the text
        // view, and so its heading, must not be VISIBLE.
        int[] ids = { R.id.title_text, R.id.title_text, R.id.artist_heading, R.id.artist_text, R.id.album_heading,
                R.id.album_text, R.id.year_heading, R.id.year_text, R.id.shoutcast_heading, R.id.shoutcast_text,
                R.id.description_heading, R.id.description_text };
        for (int i = 0; i < texts.length; i++) {
            TextView view = dialog.findViewById(ids[2 * i + 1]);
            assertEquals(view.getVisibility(), dialog.findViewById(ids[2 * i]).getVisibility());
            assertEquals(texts[i], view.getVisibility() == View.VISIBLE ? view.getText().toString() : null);
        }
    }

    @Test
    public void trackInfoDialogFromTheContextMenu() throws Exception {
        // The fields are current 2, online 1, peak 5, max 32, unique 3, bitrate 128 and title
        // "Band - Song", which appear below as "Listeners: 2 (3 unique)", "Peak listeners: 5",
        // "Max listeners: 32" and "Bitrate: 128 kbps".
        String live = serve(200, "<html><body>2,1,5,32,3,128,Band - Song</body></html>");
        String notShoutcast = serve(200, "<html><body>It works!</body></html>");
        // /song.mp3 has no handler, and the url only serves as the retriever's metadata key;
        // fetches staying at 2 shows that the remote file's row never asks for a status page.
        String remote = notShoutcast.replace("/stream", "/song.mp3");

        Application app = RuntimeEnvironment.getApplication();
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.name = "Audio304409/playlist_787244_272762_304409";
        builder.timestamp = System.currentTimeMillis();
        builder.items = Arrays.asList(item(live, AudioItem.Source.LIVE_STREAM, "Live"),
                item("track1.wav", AudioItem.Source.ASSET, "Asset"),
                item(remote, AudioItem.Source.REMOTE_FILE, "Remote"),
                item(notShoutcast, AudioItem.Source.LIVE_STREAM, "Other"));
        // The playlist file is written before the activity is built, so the activity finds all
        // four rows when it starts.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio304409_playlist.json", 0))) {
            new Playlist.PlaylistFile(builder.build()).write(out);
        }

        // The host's MediaMetadataRetriever knows the asset (by its offset) and the remote file.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor asset = app.getAssets().openFd("Audio304409/track1.wav");
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Asset album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // The remote file is keyed by its url string, so only the album is known for it.
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote album");

        Audio304409 activity = Robolectric.buildActivity(Audio304409.class).setup().get();
        ServiceHost.runNext(Audio304409_PlaylistManager.class);
        // Idles so that whatever was posted to the main looper has run before any row is pressed.
        shadowOf(Looper.getMainLooper()).idle();

        // The live stream: now playing under the title, the status lines; the asset and the remote
        // file: what MediaMetadataRetriever gives. A section with nothing is hidden.
        String nl = System.getProperty("line.separator");
        Dialog info = trackInfo(activity, 0);
        assertShows(info, "Live" + nl + nl + "Band - Song", null, null, null, "Online" + nl + "Listeners: 2 (3 unique)" + nl
                + "Peak listeners: 5" + nl + "Max listeners: 32" + nl + "Bitrate: 128 kbps", "Live description");
        close(activity, info);
        info = trackInfo(activity, 1);
        assertShows(info, "Asset", "Asset artist", "Asset album", "1999", null, "Asset description");
        close(activity, info);
        info = trackInfo(activity, 2);
        assertShows(info, "Remote", null, "Remote album", null, null, "Remote description");
        close(activity, info);

        // A live url whose status page is not a Shoutcast one: title and description; the url is
        // remembered and not fetched again.
        for (int i = 0; i < 2; i++) {
            info = trackInfo(activity, 3);
            assertShows(info, "Other", null, null, null, null, "Other description");
            assertEquals(notShoutcast, activity.lastBadUrl);
            close(activity, info);
        }
        assertEquals(2, fetches.get());

        // Cancelling the progress dialog stops the request: its answer shows nothing.
        holding = true;
        Dialog progress = askTrackInfo(activity, 0);
        // Waits until the held request has reached the server, so the cancel below hits a task
        // that is still running.
        idleUntil(() -> fetches.get() == 3);
        MetadataTask task = activity.trackInfoTask;
        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.trackInfoTask);
        // Only now can the held answer go out and the task finish; it must finish cancelled and
        // show no info dialog, and the progress dialog must stay the latest one.
        hold.countDown();
        idleUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertTrue(task.isCancelled());
        assertFalse(activity.showingTrackInfo || progress.isShowing());
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void statusPageParsing() {
        // Six integer fields come first, and everything after the sixth comma is the title, commas
        // included, hence "Band - Song, live".
        TrackInfo info = TrackInfoFetcher.parse("<html><body>4,1,9,50,7,192,Band - Song, live</body></html>");
        assertEquals(Arrays.asList(4, 1, 9, 50, 7, 192), Arrays.asList(info.currentListeners, info.online,
                info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate));
        assertEquals("Band - Song, live", info.getNowPlaying());
        // The surrounding html is not required, and a title left empty gives "".
        assertEquals("", TrackInfoFetcher.parse("0,0,0,0,0,0,").getNowPlaying());

        assertNull(TrackInfoFetcher.parse("<html><body>Not found</body></html>"));
        // Gives null for a line with fewer than seven fields, or for a field that is not an
        // integer.
        assertNull(TrackInfoFetcher.parse("1,1,1,1,1,128"));
        assertNull(TrackInfoFetcher.parse("1,1,x,1,1,128,title"));
    }

    @Test
    public void errorCodes() throws Exception {
        List<String> errors = new ArrayList<>();
        TrackInfoFetcher fetcher = new TrackInfoFetcher(new TrackInfoFetcher.Listener() {
            @Override
            public void onTrackInfo(TrackInfo info) {
                // fetch returns its result directly, and only errors go to the listener, so any
                // call here fails the test.
                fail();
            }

            @Override
            public void onError(String url, int code) {
                errors.add(code + " " + url);
            }
        });
        assertNotNull(fetcher.fetch(serve(200, "1,1,1,10,1,64,title")));
        String notFound = serve(404, "Not found");
        String notShoutcast = serve(200, "<html><body>Welcome</body></html>");
        String closed = serve(200, "");
        // The last server is stopped before use, so connecting to its port fails.
        servers.remove(servers.size() - 1).stop(0);
        assertNull(fetcher.fetch(notFound));
        assertNull(fetcher.fetch(notShoutcast));
        assertNull(fetcher.fetch(closed));
        // Errors arrive in call order: -3 for an HTTP error status, -1 for a page with no status
        // line and -2 for a failed connection.
        assertEquals(Arrays.asList("-3 " + notFound, "-1 " + notShoutcast, "-2 " + closed), errors);
    }
}
