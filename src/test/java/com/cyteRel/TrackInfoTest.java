package com.cyteRel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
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

    private final List<HttpServer> servers = new ArrayList<>();
    private final AtomicInteger fetches = new AtomicInteger();
    private final CountDownLatch hold = new CountDownLatch(1), held = new CountDownLatch(1);
    private volatile boolean holding;

    @After
    public void stopServers() {
        hold.countDown();
        for (HttpServer s : servers) {
            s.stop(0);
        }
    }

    /** Starts a loopback server answering /7.html; returns a stream url on it. */
    private String serve(final int code, final String body) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                fetches.incrementAndGet();
                if (holding) {
                    held.countDown();
                    try {
                        hold.await(10, TimeUnit.SECONDS);
                    }
                    catch (InterruptedException e) {
                        // answer at once
                    }
                }
                byte[] b = body.getBytes("UTF-8");
                exchange.sendResponseHeaders(code, b.length);
                exchange.getResponseBody().write(b);
                exchange.close();
            }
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
        b.description = title + " description";
        return b.build();
    }

    /** Idles the main looper until the condition holds (at most 10 s). */
    private static void idleUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !done.call() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses a row and picks "Track info" from its context menu; returns the progress dialog. */
    private static Dialog askTrackInfo(Audio304409 activity, int row) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(row).itemView.performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getGroupId() == 6) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        return progress;
    }

    /** Asks for a row's track info and returns the shown info dialog once the request is done. */
    private static Dialog trackInfo(final Audio304409 activity, int row) throws Exception {
        askTrackInfo(activity, row);
        idleUntil(() -> activity.trackInfoTask == null && activity.pendingTrackInfo == null);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        return info;
    }

    /** The text of a dialog section, or null when the section (heading and text) is hidden. */
    private static String section(Dialog dialog, int heading, int text) {
        TextView view = dialog.findViewById(text);
        assertEquals(view.getVisibility(), dialog.findViewById(heading).getVisibility());
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void trackInfoDialogFromTheContextMenu() throws Exception {
        String live = serve(200, "<html><body>2,1,5,32,3,128,Band - Song</body></html>");
        String notShoutcast = serve(200, "<html><body>It works!</body></html>");
        String remote = notShoutcast.replace("/stream", "/song.mp3");

        Application app = RuntimeEnvironment.getApplication();
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.name = "Audio304409/playlist_787244_272762_304409";
        builder.timestamp = System.currentTimeMillis();
        builder.items = Arrays.asList(item(live, AudioItem.Source.LIVE_STREAM, "Live"),
                item("track1.wav", AudioItem.Source.ASSET, "Asset"),
                item(remote, AudioItem.Source.REMOTE_FILE, "Remote"),
                item(notShoutcast, AudioItem.Source.LIVE_STREAM, "Other"));
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio304409_playlist.json", 0))) {
            new Playlist.PlaylistFile(builder.build()).write(out);
        }

        // The host's MediaMetadataRetriever knows the asset (by its offset) and the remote file.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor asset = app.getAssets().openFd("Audio304409/track1.wav");
        DataSource assetSource = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset artist");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Asset album");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote album");

        Audio304409 activity = Robolectric.buildActivity(Audio304409.class).setup().get();
        Intent load = shadowOf(app).getNextStartedService();
        Audio304409_PlaylistManager manager = Robolectric.buildService(Audio304409_PlaylistManager.class, load).create().get();
        manager.onHandleIntent(load);
        shadowOf(Looper.getMainLooper()).idle();

        // The live stream: now playing under the title, then the status lines; no file details.
        String nl = System.getProperty("line.separator");
        Dialog info = trackInfo(activity, 0);
        assertEquals("Live" + nl + nl + "Band - Song", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Online" + nl + "Listeners: 2 (3 unique)" + nl + "Peak listeners: 5" + nl + "Max listeners: 32" + nl
                + "Bitrate: 128 kbps", section(info, R.id.shoutcast_heading, R.id.shoutcast_text));
        assertNull(section(info, R.id.artist_heading, R.id.artist_text));
        assertEquals("Live description", section(info, R.id.description_heading, R.id.description_text));
        info.dismiss();

        // The asset and the remote file: what MediaMetadataRetriever gives; a section with nothing is hidden.
        info = trackInfo(activity, 1);
        assertEquals("Asset", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Asset artist", section(info, R.id.artist_heading, R.id.artist_text));
        assertEquals("Asset album", section(info, R.id.album_heading, R.id.album_text));
        assertEquals("1999", section(info, R.id.year_heading, R.id.year_text));
        assertNull(section(info, R.id.shoutcast_heading, R.id.shoutcast_text));
        assertEquals("Asset description", section(info, R.id.description_heading, R.id.description_text));
        info.dismiss();
        info = trackInfo(activity, 2);
        assertNull(section(info, R.id.artist_heading, R.id.artist_text));
        assertEquals("Remote album", section(info, R.id.album_heading, R.id.album_text));
        assertNull(section(info, R.id.year_heading, R.id.year_text));
        info.dismiss();

        // A live url whose status page is not a Shoutcast one: title and description, remembered.
        for (int i = 0; i < 2; i++) {
            info = trackInfo(activity, 3);
            assertEquals("Other", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
            assertNull(section(info, R.id.shoutcast_heading, R.id.shoutcast_text));
            assertEquals("Other description", section(info, R.id.description_heading, R.id.description_text));
            assertEquals(notShoutcast, activity.lastBadHtml);
            info.dismiss();
        }
        assertEquals(2, fetches.get());

        // Cancelling the progress dialog stops the request: its answer shows nothing.
        holding = true;
        Dialog progress = askTrackInfo(activity, 0);
        assertTrue(held.await(10, TimeUnit.SECONDS));
        final MetadataTask task = activity.trackInfoTask;
        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.trackInfoTask);
        hold.countDown();
        idleUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertTrue(task.isCancelled());
        assertFalse(activity.showingTrackInfo);
        assertFalse(progress.isShowing());
        assertFalse(info.isShowing());
    }

    @Test
    public void statusPageParsing() {
        TrackInfo info = TrackInfoFetcher.parse("<html><body>4,1,9,50,7,192,Band - Song, live</body></html>");
        assertEquals(Arrays.asList(4, 1, 9, 50, 7, 192), Arrays.asList(info.currentListeners, info.online,
                info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate));
        assertEquals("Band - Song, live", info.getNowPlaying());
        assertEquals("", TrackInfoFetcher.parse("0,0,0,0,0,0,").getNowPlaying());

        assertNull(TrackInfoFetcher.parse("<html><body>Not found</body></html>"));
        assertNull(TrackInfoFetcher.parse("1,1,1,1,1,128"));
        assertNull(TrackInfoFetcher.parse("1,1,x,1,1,128,title"));
    }

    @Test
    public void errorCodes() throws Exception {
        final List<String> errors = new ArrayList<>();
        TrackInfoFetcher fetcher = new TrackInfoFetcher(new TrackInfoFetcher.Listener() {
            @Override
            public void onTrackInfo(TrackInfo info) {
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
        servers.remove(servers.size() - 1).stop(0);
        assertNull(fetcher.fetch(notFound));
        assertNull(fetcher.fetch(notShoutcast));
        assertNull(fetcher.fetch(closed));
        assertEquals(Arrays.asList("-3 " + notFound, "-1 " + notShoutcast, "-2 " + closed), errors);
    }
}
