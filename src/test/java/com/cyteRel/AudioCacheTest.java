package com.cyteRel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.cyteRel.CacheItem.CacheItemStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The audio cache against a loopback HTTP server: download, cancel, delete, refusals and the cache
 * file.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    private static final byte[] AUDIO = new byte[20000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean html = path.endsWith(".html.mp3");
            if (!path.startsWith("/track")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            OutputStream out = exchange.getResponseBody();
            out.write(AUDIO, 0, AUDIO.length / 2);
            out.flush();
            if (path.contains("slow")) {
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    return;
                }
            }
            out.write(AUDIO, AUDIO.length / 2, AUDIO.length / 2);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        release.countDown();
        server.stop(0);
    }

    /** Runs the next started service of the given class: create, then onHandleIntent. */
    private <T extends IntentService> void runNext(Class<T> cls) throws Exception {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
            assertNotNull("no start of " + cls.getSimpleName(), intent);
        } while (!cls.getName().equals(intent.getComponent().getClassName()));
        cls.getDeclaredMethod("onHandleIntent", Intent.class).invoke(Robolectric.buildService(cls, intent).create().get(), intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> broadcasts(String action) {
        List<String> found = new ArrayList<String>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                String message = intent.getStringExtra("com.cyteRel.extra.ERROR_MESSAGE");
                found.add(message != null ? message : intent.getStringExtra("com.cyteRel.extra.FROM_URI"));
            }
        }
        return found;
    }

    private AudioCacheService cacheService() {
        return Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @Test
    public void missingUrlAndHtmlAnswerEndInError() throws Exception {
        AudioCacheService service = cacheService();
        String missing = base + "nothing.mp3", html = base + "track.html.mp3";

        assertTrue(service.downloadAudio(missing, false, false));
        runNext(FileDownloader.class);
        assertTrue(service.downloadAudio(html, false, true));
        runNext(FileDownloader.class);

        List<String> errors = broadcasts("com.cyteRel.FileDownloader.broadcast.ERROR");
        assertEquals(2, errors.size());
        assertTrue(errors.get(0), errors.get(0).contains("404"));
        assertTrue(errors.get(1), errors.get(1).contains("text/html"));
        assertTrue(broadcasts("com.cyteRel.FileDownloader.broadcast.DOWNLOADING").isEmpty());
        assertEquals(CacheItemStatus.ERROR, service.getStatus(missing));
        assertEquals(CacheItemStatus.ERROR, service.getStatus(html));
        assertFalse(service.isDownloaded(html));
        assertFalse(new File(service.getFilePath(html)).exists());
        assertEquals(2, broadcasts("com.cyteRel.AudioCache.broadcast.ERROR").size());
    }

    @Test
    public void cancelStopsTheRunningDownloadOnly() throws Exception {
        AudioCacheService service = cacheService();
        String url = base + "track-slow.mp3";
        service.downloadAudio(url, false, false);
        Intent download = shadowOf(app).getNextStartedService();
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, download).create();
        Intent cancelOther = new Intent(FileDownloader.ACTION_CANCEL).putExtra("com.cyteRel.extra.FROM_URI", base + "other.mp3");
        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL).putExtra("com.cyteRel.extra.FROM_URI", url);

        // The worker thread downloads; the server holds the second half back until released.
        downloader.get().onStartCommand(download, 0, 1);
        for (int i = 0; i < 100 && broadcasts("com.cyteRel.FileDownloader.broadcast.DOWNLOADING").isEmpty(); i++) {
            Thread.sleep(50);
        }
        downloader.get().onStartCommand(cancelOther, 0, 2);
        downloader.get().onStartCommand(cancel, 0, 3);
        release.countDown();
        for (int i = 0; i < 100 && broadcasts("com.cyteRel.FileDownloader.broadcast.CANCELLED").isEmpty(); i++) {
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(url), broadcasts("com.cyteRel.FileDownloader.broadcast.CANCELLED"));
        assertTrue(broadcasts("com.cyteRel.FileDownloader.broadcast.DOWNLOADED").isEmpty());
        assertFalse(new File(service.getFilePath(url)).exists());
        assertEquals(CacheItemStatus.CANCELLED, service.getStatus(url));
    }

    @Test
    public void mapKeysByUrlAndReportsOnlyChanges() {
        AudioCacheMap map = new AudioCacheMap();
        List<String> changes = new ArrayList<String>();
        map.setListener((id, status) -> changes.add(id + "=" + status));
        String a = base + "a/track.mp3", b = base + "b/track.mp3?x=1";

        assertFalse(map.hasItem(a));
        assertEquals(CacheItemStatus.NONE, map.getStatus(a));
        assertEquals("", map.getFilePath(a));
        assertEquals("", map.getItemName(a));
        map.setStatus(a, CacheItemStatus.QUEUED);
        map.setStatus(a, CacheItemStatus.QUEUED);
        map.setStatusAt(a, 1500, CacheItemStatus.PLAYING);
        assertEquals(List.of(a + "=QUEUED", a + "=PLAYING"), changes);
        assertEquals(1500, map.getItem(a).progress);

        String pathA = map.createFilePath(a), pathB = map.createFilePath(b);
        assertEquals(map.getCacheDirPath(), new File(pathA).getParent());
        assertNotEquals(pathA, pathB);
        assertFalse(new File(pathB).getName().contains("?"));
        map.setFilePath(a, pathA);
        assertEquals(new File(pathA).getName(), map.getItemName(a));
    }

    @Test
    public void cacheFileRoundTripsAndMissingFileLoadsEmpty() throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        String url = base + "track.mp3";
        map.setFilePath(url, map.createFilePath(url));
        map.setDownloaded(url, true);
        map.setStatusAt(url, 700, CacheItemStatus.DOWNLOADED);
        app.startService(new Intent(app, AudioCacheSaver.class).putExtra("com.cyteRel.extra.AUDIO_CACHE", map)
                .putExtra("com.cyteRel.extra.FILENAME", "t.dat"));
        runNext(AudioCacheSaver.class);
        try (OutputStream out = new FileOutputStream(app.getFileStreamPath("bad.dat"))) {
            out.write(new byte[] {1, 0, 0, 0, 9});
        }
        for (String name : new String[] {"t.dat", "none.dat", "bad.dat"}) {
            app.startService(new Intent(app, AudioCacheLoader.class).putExtra("com.cyteRel.extra.FILENAME", name));
            runNext(AudioCacheLoader.class);
        }

        assertEquals("t.dat", shadowOf(app).getBroadcastIntents().get(0).getStringExtra("com.cyteRel.extra.FILENAME"));
        List<Intent> loaded = new ArrayList<Intent>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().startsWith("com.cyteRel.AudioCacheLoader.broadcast.")) {
                loaded.add(intent);
            }
        }
        AudioCacheMap read = loaded.get(0).getParcelableExtra("com.cyteRel.extra.AUDIO_CACHE");
        assertTrue(read.isDownloaded(url));
        assertEquals(CacheItemStatus.DOWNLOADED, read.getStatus(url));
        assertEquals(700, read.getItem(url).progress);
        assertEquals(map.getFilePath(url), read.getFilePath(url));
        AudioCacheMap empty = loaded.get(1).getParcelableExtra("com.cyteRel.extra.AUDIO_CACHE");
        assertFalse(empty.hasItem(url));
        assertEquals("com.cyteRel.AudioCacheLoader.broadcast.ERROR", loaded.get(2).getAction());
        assertEquals("bad.dat", loaded.get(2).getStringExtra("com.cyteRel.extra.FILENAME"));
    }

    @Test
    public void noNetworkStartsNoDownloadAndWifiIsTold() {
        AudioCacheService service = cacheService();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        assertTrue(NetworkUtils.isConnected());
        assertFalse(NetworkUtils.isWifi());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(NetworkUtils.isWifi());
        shadowOf(cm).setActiveNetworkInfo(null);

        assertFalse(NetworkUtils.isConnected());
        assertFalse(service.downloadAudio(base + "track.mp3", false, false));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
