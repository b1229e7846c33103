/*
 * Exercises the audio cache end to end against an HTTP server on the loopback address. It covers
 * downloading from the activity's context menu, playing the cached file, saving and reloading the
 * cache, deleting, cancelling, rejected answers and a missing network. Assertions mostly read the
 * broadcasts the app has sent, through sent(). Background work is driven through ServiceHost, or
 * by idling the main looper until a condition holds. Each test gets a fresh server and latch, and
 * the latch is released afterwards so that no handler stays blocked.
 */
package com.cyteRel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ListView;

import com.cyteRel.CacheItem.CacheItemStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The audio cache against a loopback HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Twenty thousand zero bytes are served as every audio body; the downloaded file's length is
     * compared with this.
     */
    private static final byte[] AUDIO = new byte[20000];
    /**
     * Prefixes of the FileDownloader and AudioCache broadcast actions and of the extras' keys; an
     * action such as AC + "DELETED" is a prefix followed by its name.
     */
    private static final String FD = "com.cyteRel.FileDownloader.broadcast.", AC = "com.cyteRel.AudioCache.broadcast.",
            X = "com.cyteRel.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds back the second half of slow answers. It is counted down by the cancel test and after
     * every test, and once it reaches zero every later await returns at once.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;

    /** /track* answers audio (text/html for *.html.mp3; *slow* holds its second half back); else 404. */
    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound,
        // so no fixed port has to be free.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (!path.startsWith("/track")) {
                // A length of -1 sends no body at all.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html.mp3") ? "text/html" : "audio/mpeg");
            // The full length is announced up front, so a client that stops after the first half
            // has received a short body rather than a complete one.
            exchange.sendResponseHeaders(200, AUDIO.length);
            OutputStream out = exchange.getResponseBody();
            out.write(AUDIO, 0, AUDIO.length / 2);
            // Flushing makes the first half reach the client before the pause, which lets the
            // cancel test see DOWNLOADING while the rest is still held back.
            out.flush();
            try {
                // For paths without "slow" the wait is zero seconds, so the body goes out whole;
                // slow paths wait until release, or at most 10 seconds.
                release.await(path.contains("slow") ? 10 : 0, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                return;
            }
            out.write(AUDIO, AUDIO.length / 2, AUDIO.length / 2);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        // Releasing first lets a handler that is still holding back a slow answer finish, instead
        // of waiting out its 10 seconds.
        release.countDown();
        server.stop(0);
    }

    /** Per broadcast of the action: FILE=STATUS, else ERROR_MESSAGE, else FROM_URI. */
    private List<String> sent(String action) {
        // Reads every broadcast sent since the test started, because the shadow's list is never
        // cleared here, so results accumulate in sending order. Example: a broadcast with FILE=u
        // and STATUS=QUEUED gives "u=QUEUED".
        List<String> found = new ArrayList<String>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                String message = i.getStringExtra(X + "ERROR_MESSAGE"), status = i.getStringExtra(X + "STATUS");
                found.add(status != null ? i.getStringExtra(X + "FILE") + "=" + status : message != null ? message : i.getStringExtra(X + "FROM_URI"));
            }
        }
        return found;
    }

    /**
     * Idles the main looper up to 200 times, 25 ms apart (about five seconds), so results posted
     * from worker threads get delivered. It gives up silently, leaving any failure to the
     * assertions that follow, and idles once more for work posted last.
     */
    private static void idleUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses the first row and picks the entry of the group; false when it is not offered. */
    private boolean choose(Audio304409 activity, int group) {
        ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0).itemView.performLongClick();
        // The long-press shows the row's context menu as an AlertDialog whose list items are
        // MenuItems. The first item in the group is clicked; if there is none, the menu is
        // dismissed and false is returned.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getGroupId() == group) {
                shadowOf(menu).clickOnItem(i);
                ServiceHost.run();
                return true;
            }
        }
        menu.dismiss();
        return false;
    }

    @Test
    public void downloadPlayResetDeleteAndKeepTheCacheFromTheScreen() throws Exception {
        ServiceHost.run(); // from here bindService makes real services
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        List<DataSource> played = new ArrayList<DataSource>();
        // Records every data source handed to a media player, so the test can tell a played cached
        // file from a played url.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(2000, 0);
        });
        String url = base + "track1.mp3";
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.name = "Audio304409/playlist_787244_272762_304409";
        builder.timestamp = System.currentTimeMillis();
        AudioItem.Builder track = new AudioItem.Builder();
        track.url = url;
        track.title = "Remote";
        track.source = AudioItem.Source.REMOTE_FILE;
        builder.items = List.of(track.build());
        // The playlist file is written before the activity is built, so the screen's first row is
        // this single remote track, which choose long-presses.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio304409_playlist.json", 0))) {
            new Playlist.PlaylistFile(builder.build()).write(out);
        }
        ActivityController<Audio304409> screen = Robolectric.buildActivity(Audio304409.class).setup();
        ServiceHost.run();
        AudioCacheService cache = ServiceHost.get(AudioCacheService.class);

        assertTrue(choose(screen.get(), 11)); // download and play
        // The last played source being the local file shows that playback used the cache after the
        // download. The file also sits in the cache directory and holds all 20000 bytes.
        File file = new File(cache.getFilePath(url));
        assertEquals(DataSource.toDataSource(file.getPath()), played.get(played.size() - 1));
        assertEquals(new File(cache.getCacheDirPath()), file.getParentFile());
        assertEquals(AUDIO.length, file.length());
        // The exact list also proves that each status was broadcast once, in this order.
        assertEquals(List.of(url + "=QUEUED", url + "=DOWNLOADING", url + "=DOWNLOADED"), sent(AC + "STATUS_CHANGE"));
        assertEquals(List.of(url), sent(AC + "DOWNLOADED"));

        // leave the screen and come back: the cache is saved to its file and loaded again
        screen.pause().stop().destroy();
        // Destroying the screen must save the cache file. The new screen then gets a new service,
        // which must load the download back from that file.
        ServiceHost.run();
        assertTrue(app.getFileStreamPath("Audio304409_cache.dat").exists());
        screen = Robolectric.buildActivity(Audio304409.class).setup();
        ServiceHost.run();
        // Java evaluates the first argument before the assignment in the second, so this compares
        // the old service with the new one and leaves cache pointing at the new one.
        assertNotSame(cache, cache = ServiceHost.get(AudioCacheService.class));
        assertTrue(cache.isDownloaded(url));

        // Cleared so that only the next play is recorded.
        played.clear();
        assertTrue(choose(screen.get(), 14));
        assertEquals(List.of(DataSource.toDataSource(file.getPath())), played);
        // A progress of 1500 is stored first, so the group 18 entry is seen to reset it to 0
        // rather than finding it unset.
        cache.setProgress(url, 1500);
        assertTrue(choose(screen.get(), 18));
        assertEquals(0, cache.getItem(url).progress);

        // The lambda needs an effectively final variable, and cache was reassigned above, so it
        // gets this copy.
        AudioCacheService loaded = cache;
        assertTrue(choose(screen.get(), 19));
        // The deletion completes after the click returns, so the test polls until the item is no
        // longer downloaded.
        idleUntil(() -> !loaded.isDownloaded(url));
        assertFalse(file.exists());
        assertEquals(List.of(url), sent(AC + "DELETED"));
    }

    @Test
    public void missingUrlAndHtmlAnswerEndInError() {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        // nothing.mp3 does not start with /track and gets a 404, while track.html.mp3 is answered
        // with a text/html type; both must end in ERROR and leave no file.
        for (String url : new String[] {base + "nothing.mp3", base + "track.html.mp3"}) {
            // true means the download was accepted; the failure shows only after the downloader
            // has run.
            assertTrue(service.downloadAudio(url, false, false));
            ServiceHost.runNext(FileDownloader.class);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(CacheItemStatus.ERROR, service.getStatus(url));
            assertFalse(new File(service.getFilePath(url)).exists());
        }
        List<String> errors = sent(FD + "ERROR");
        // Error messages arrive in url order, so the first names the 404 status and the second the
        // refused content type.
        assertTrue(errors.get(0), errors.get(0).contains("HTTP 404"));
        assertTrue(errors.get(1), errors.get(1).contains("text/html"));
        // Neither answer got as far as a DOWNLOADING broadcast.
        assertTrue(sent(FD + "DOWNLOADING").isEmpty());
        assertEquals(2, sent(AC + "ERROR").size());
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        String url = base + "track-slow.mp3";
        service.downloadAudio(url, false, false);
        // The downloader is built from the intent the cache service started and is driven by hand,
        // so the test can send it a second command in mid-download.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
                shadowOf(app).getNextStartedService()).create();

        // The worker thread downloads; the server holds the second half back until released.
        downloader.startCommand(0, 1);
        idleUntil(() -> !sent(FD + "DOWNLOADING").isEmpty());
        // Waiting for DOWNLOADING ensures the first half has arrived and the rest is still held
        // back when the cancel command, with start id 2, comes in. The release then lets the
        // server send the rest.
        downloader.get().onStartCommand(new Intent(FileDownloader.ACTION_CANCEL).putExtra(X + "FROM_URI", url), 0, 2);
        release.countDown();
        idleUntil(() -> service.getStatus(url) == CacheItemStatus.CANCELLED);

        // A cancelled download must leave neither a partial file nor a DOWNLOADED broadcast.
        assertEquals(List.of(url), sent(FD + "CANCELLED"));
        assertFalse(new File(service.getFilePath(url)).exists());
        assertTrue(sent(FD + "DOWNLOADED").isEmpty());
    }

    @Test
    public void cacheFileRoundTripsMissingFileLoadsEmptyUnknownStatusIsAnError() throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        String url = base + "track.mp3";
        // The map is filled directly, without any download, and AudioCacheSaver writes it to
        // t.dat.
        map.setFilePath(url, map.createFilePath(url));
        map.setDownloaded(url, true);
        map.setStatus(url, CacheItemStatus.DOWNLOADED);
        ServiceHost.run(AudioCacheSaver.class, new Intent().putExtra(X + "AUDIO_CACHE", map).putExtra(X + "FILENAME", "t.dat"));
        // bad.dat is written by hand as a parcel holding a count of 1, a url and a status name
        // that is not a CacheItemStatus constant; the loader must report it as an error rather
        // than load it.
        Parcel foreign = Parcel.obtain();
        foreign.writeInt(1);
        foreign.writeString(url);
        foreign.writeString("ARCHIVED");
        try (OutputStream out = app.openFileOutput("bad.dat", 0)) {
            out.write(foreign.marshall());
        }
        List<Intent> results = new ArrayList<Intent>();
        // The loader runs once per file, and the last broadcast after each run is taken as its
        // answer; none.dat does not exist.
        for (String name : new String[] {"t.dat", "none.dat", "bad.dat"}) {
            ServiceHost.run(AudioCacheLoader.class, new Intent().putExtra(X + "FILENAME", name));
            List<Intent> all = shadowOf(app).getBroadcastIntents();
            results.add(all.get(all.size() - 1));
        }

        AudioCacheMap read = results.get(0).getParcelableExtra(X + "AUDIO_CACHE");
        assertTrue(read.isDownloaded(url));
        assertEquals(CacheItemStatus.DOWNLOADED, read.getStatus(url));
        assertEquals(map.getFilePath(url), read.getFilePath(url));
        // A missing file loads as an empty map, not as an error.
        assertFalse(((AudioCacheMap) results.get(1).getParcelableExtra(X + "AUDIO_CACHE")).hasItem(url));
        assertEquals("com.cyteRel.AudioCacheLoader.broadcast.ERROR", results.get(2).getAction());
        assertEquals("bad.dat", results.get(2).getStringExtra(X + "FILENAME"));
    }

    @Test
    public void aLoadOfTheFileBeingSavedWaitsForTheSave() {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        // The load is requested while the save of the same file is still pending. Only the saver
        // has been started, and the load completes only after the save has run.
        service.saveCache("c.dat");
        service.loadCache("c.dat");
        Intent save = shadowOf(app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
        ServiceHost.run(AudioCacheSaver.class, save);
        ServiceHost.run();
        assertEquals("c.dat", service.loadedFile);
    }

    @Test
    public void aDeleteEndingAfterTheServiceIsDestroyedIsStillReported() throws Exception {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        String url = base + "track.mp3";
        File file = new File(controller.get().createFilePath(url));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        controller.get().setFilePath(url, file.getPath());
        controller.get().setDownloaded(url, true);
        // The file is created by hand at the service's own path and registered as downloaded, so
        // deleteItem has something to remove. The service is destroyed right after the delete is
        // accepted.
        assertTrue(controller.get().deleteItem(url));
        controller.destroy();
        idleUntil(() -> !sent(AC + "DELETED").isEmpty());
        assertFalse(file.exists());
        assertEquals(List.of(url), sent(AC + "DELETED"));
    }

    @Test
    public void noNetworkStartsNoDownload() {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        // The first check shows that the shadow starts out connected, so the refusal below can
        // only come from removing the active network.
        assertTrue(NetworkUtils.isConnected());
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(NetworkUtils.isConnected());
        assertFalse(service.downloadAudio(base + "track.mp3", false, false));
        // No service is started at all.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
