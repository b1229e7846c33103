/*
 * Drives AudioService directly through onStartCommand against a playlist of three asset tracks and
 * one remote file. Every media player reports a 1000 ms track that prepares at once. Time moves
 * only through idle(), so completions fall at exact multiples of 1000 ms, and assertions read the
 * broadcasts collected since the previous sent() call.
 */
package com.cyteRel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The player's rules: states and what they broadcast, advancing under the repeat and shuffle
 * modes, and where a track is played from.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String REMOTE = "http://127.0.0.1/d.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioCacheService cache;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Binding to AudioCacheService now returns this cache's binder, so the player and the test
        // share one cache and its download flags.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        service = Robolectric.buildService(AudioService.class).create().get();
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.name = "Audio304409/test";
        builder.items = new ArrayList<>();
        for (String url : new String[] { "track1.wav", "track2.wav", "track3.wav", REMOTE }) {
            AudioItem.Builder item = new AudioItem.Builder();
            item.url = url;
            // An asset's title is the digit in its name ("track1.wav" gives "1"), so broadcast
            // texts read as track numbers.
            item.title = url.startsWith("http") ? "D" : url.substring(5, 6);
            item.source = url.startsWith("http") ? AudioItem.Source.REMOTE_FILE : AudioItem.Source.ASSET;
            builder.items.add(item.build());
        }
        playlist = builder.build();
        service.setPlaylist(playlist);
        idle(0);
    }

    private void send(String action, int index) {
        // The start id is always 1; -1 is passed when the command takes no index.
        service.onStartCommand(new Intent(action).putExtra("com.cyteRel.extra.TRACK_INDEX", index), 0, 1);
        idle(0);
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The given extra of each broadcast with that action since the last call. */
    private String sent(String action, String extra) {
        // Clearing afterwards makes each call see only broadcasts since the previous call; two
        // state changes, for example, read as "Preparing Playing".
        StringBuilder result = new StringBuilder();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().equals("com.cyteRel.broadcast." + action)) {
                result.append(intent.getExtras().get(extra)).append(' ');
            }
        }
        shadowOf(app).clearBroadcastIntents();
        return result.toString().trim();
    }

    @Test
    public void statesAreBroadcastAndThereIsNoPositionWithoutAPreparedTrack() {
        assertEquals(-1, service.getPosition());
        assertEquals(-1, service.getDuration());
        // Called without idling, so the state can be read while preparation is still queued;
        // idle(0) then completes it and playback starts.
        service.onStartCommand(new Intent(service.getStartAction()).putExtra("com.cyteRel.extra.TRACK_INDEX", 1), 0, 1);
        assertEquals(AudioService.PlayerState.Preparing, service.getState());
        assertEquals(-1, service.getPosition());
        idle(0);
        assertEquals("Preparing Playing", sent("STATE_CHANGED", "com.cyteRel.extra.STATE"));
        assertEquals("2", service.getTitle());
        assertEquals(1000, service.getDuration());
        service.seekTo(400);
        idle(0);
        assertEquals("400", sent("POSITION_CHANGED", "com.cyteRel.extra.SEEK_POSITION"));
        assertEquals(400, service.getPosition());
        send(service.getPauseAction(), -1);
        send(service.getStartAction(), 1);
        send(service.getStopAction(), -1);
        // Pause, start and stop each broadcast one state. After the stop there is no position, and
        // the playlist records the Stopped state too.
        assertEquals("Paused Playing Stopped", sent("STATE_CHANGED", "com.cyteRel.extra.STATE"));
        assertEquals(-1, service.getPosition());
        assertEquals(AudioService.PlayerState.Stopped, playlist.state);
        service.seekTo(100);
        // Seeking while stopped broadcasts nothing.
        assertEquals("", sent("POSITION_CHANGED", "com.cyteRel.extra.SEEK_POSITION"));
        // PREV and NEXT while stopped move only the current track
        send(service.getNextAction(), -1);
        // NEXT moves the index from 1 to 2 and broadcasts Stopped again instead of starting
        // playback.
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals("Stopped", sent("STATE_CHANGED", "com.cyteRel.extra.STATE"));
    }

    @Test
    public void completedTracksAdvanceByTheRepeatAndShuffleModes() {
        playlist.tracks.remove(3);
        send(service.getStartAction(), 0);
        // 3500 ms covers three tracks ending at 1000, 2000 and 3000 ms. With the default repeat
        // mode, playback then stops on the last index, 2.
        idle(3500);
        assertEquals("1 2 3", sent("NOW_PLAYING_TEXT_CHANGED", "com.cyteRel.extra.NOW_PLAYING_TEXT"));
        assertTrue(service.isStopped());
        assertEquals(2, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getStartAction(), 1);
        // Track 2 starts, then repeats at 1000 ms and again at 2000 ms, giving three texts within
        // 2500 ms.
        idle(2500);
        assertEquals("2 2 2", sent("NOW_PLAYING_TEXT_CHANGED", "com.cyteRel.extra.NOW_PLAYING_TEXT"));

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getStartAction(), 2);
        idle(1500);
        assertEquals("3 1", sent("NOW_PLAYING_TEXT_CHANGED", "com.cyteRel.extra.NOW_PLAYING_TEXT"));

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Repeat all is still set. Index 0 ("1") sits at shuffle position 1, so next comes
        // position 2, index 2 ("3"), then a wrap to position 0, index 1 ("2"), giving "1 3 2".
        // PREV from "2" goes back to "3" and keeps playing.
        playlist.shuffleOrder = new ArrayList<>(Arrays.asList(1, 0, 2));
        send(service.getStartAction(), 0);
        idle(2500);
        assertEquals("1 3 2", sent("NOW_PLAYING_TEXT_CHANGED", "com.cyteRel.extra.NOW_PLAYING_TEXT"));
        send(service.getPrevAction(), -1);
        assertEquals("3", service.getTitle());
        assertTrue(service.isActive());
    }

    @Test
    public void aRemoteTrackPlaysItsCachedFileOrStreamsAndAFailureIsBroadcast() throws IOException {
        send(service.getStartAction(), 3);
        // With nothing cached, the remote track is streamed from its url.
        assertTrue(service.isStreaming());

        File file = File.createTempFile("cached", ".mp3");
        cache.setDownloaded(REMOTE, true);
        cache.setFilePath(REMOTE, file.getPath());
        send(service.getStartAction(), 3);
        // Once the cache reports the url as downloaded with a file path, the same start plays that
        // file instead.
        assertFalse(service.isStreaming());

        send(service.getStartAction(), 0);
        // A DOWNLOADED broadcast with AUTOPLAY for the remote url switches the player from track 0
        // to index 3 and plays it from the cached file, not the stream.
        app.sendBroadcast(new Intent("com.cyteRel.AudioCache.broadcast.DOWNLOADED").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.cyteRel.extra.FROM_URI", REMOTE).putExtra("com.cyteRel.extra.TO_PATH", "/x/d.mp3")
                .putExtra("com.cyteRel.extra.AUTOPLAY", true));
        idle(0);
        assertEquals(3, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());

        // Discards earlier error broadcasts so that only the next one is read.
        sent("ERROR", "com.cyteRel.extra.ERROR_MESSAGE");
        // Setting the cached file as a source now throws IOException, so starting index 3 stops
        // the player and broadcasts an error built from the track's title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(file.getPath()), new IOException("bad file"));
        send(service.getStartAction(), 3);
        assertTrue(service.isStopped());
        assertEquals("Unable to play D", sent("ERROR", "com.cyteRel.extra.ERROR_MESSAGE"));
    }
}
