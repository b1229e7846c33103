/*
 * Exercises the playlist manager service through its intents. LOAD reads a JSON file from app
 * storage and reports a status, EXPAND builds the list from the shipped resource arrays, SAVE
 * writes it back, and CANCEL aborts the other two. The tests write files with json() and write(),
 * build screens with start(), and hand queued starts to the manager one at a time through
 * ServiceHost.runNext. Results are then read from the laid-out list, or from the last broadcast
 * and getStatus. The screen field holds the current controller, so lifecycle steps and the next
 * start() act on it.
 */
package com.cyteRel;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static final String FILE = "Audio304409_playlist.json";
    /**
     * Actions and broadcasts use this prefix, while extras use EXTRA below, which has no activity
     * segment; both must match the manager's strings exactly.
     */
    private static final String PM = "com.cyteRel.Audio304409.PlaylistManager.";
    private static final String EXTRA = "com.cyteRel.PlaylistManager.extra.";
    /**
     * One day in milliseconds, the age limit most load cases are measured against.
     */
    private static final long DAY = 86400000L;
    private static final List<String> SHIPPED = Arrays.asList("Morning Tone", "Evening Tone", "Night Tone");

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Audio304409> screen;

    @Test
    public void screenShowsShippedOrSavedTracksRefreshesAndFallsBackToShipped() throws Exception {
        // With no saved file, the screen shows the three shipped titles.
        assertEquals(SHIPPED, shownTitles(start()));

        List<String> four = new ArrayList<>(SHIPPED);
        four.add("Extra Tone");
        // A fresh file with a fourth title shows that the saved file, not the arrays, fills the
        // list.
        save(System.currentTimeMillis(), four);
        Audio304409 activity = start();
        // Delivers one queued manager start; other services' starts stay queued.
        ServiceHost.runNext(Audio304409_PlaylistManager.class);
        assertEquals(four, shownTitles(activity));

        // leaving the screen saves the list, coming back reloads it by the stored status
        shadowOf(app).clearStartedServices();
        screen.pause().stop();
        assertEquals(PM + "action.SAVE", ServiceHost.runNext(Audio304409_PlaylistManager.class).getAction());
        screen.restart().resume();
        assertEquals(PM + "action.LOAD", ServiceHost.runNext(Audio304409_PlaylistManager.class).getAction());
        assertEquals(four, shownTitles(activity));

        // refresh: spinner until the list is expanded again from the shipped arrays
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        shadowOf(app).clearStartedServices();
        // The spinner stays expanded until the EXPAND result is handled on the main looper, which
        // shownTitles idles.
        activity.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        assertEquals(PM + "action.EXPAND", ServiceHost.runNext(Audio304409_PlaylistManager.class).getAction());
        assertEquals(SHIPPED, shownTitles(activity));
        assertFalse(refresh.isActionViewExpanded());

        // a day-old or malformed file: LOAD fails, EXPAND shows and saves the shipped list
        for (String bad : new String[] { json(System.currentTimeMillis() - DAY - 60000, four), "{\"name\":" }) {
            write(bad);
            activity = start();
            // The first runNext handles LOAD. Idling lets the activity react to its failure and
            // queue EXPAND, which the second runNext handles.
            ServiceHost.runNext(Audio304409_PlaylistManager.class);
            shadowOf(Looper.getMainLooper()).idle();
            ServiceHost.runNext(Audio304409_PlaylistManager.class);
            assertEquals(SHIPPED, shownTitles(activity));
            // The \A delimiter makes Scanner return the whole file as one token.
            JSONObject saved = new JSONObject(new Scanner(app.openFileInput(FILE), "UTF-8").useDelimiter("\\A").next());
            assertEquals(3, saved.getJSONArray("tracks").length());
            // A timestamp within the last minute shows that EXPAND saved a new copy rather than
            // keeping the old file.
            assertTrue(System.currentTimeMillis() - saved.getLong("timestamp") < 60000);
        }
    }

    @Test
    public void loadKeepsFilesWithinTheAgeLimitAndReportsTheOthers() throws Exception {
        long now = System.currentTimeMillis();
        // Rows hold the file text (null for no file), MAX_AGE_MILLISECS and the expected status.
        // For example, one hour old with a one-day limit is FRESH, a day and an hour old is STALE,
        // and an hour in the future is STALE too. With limit 0, a three-day-old file is FRESH,
        // while a top-level array or an unknown source gives ERROR_LOADING.
        Object[][] cases = {
                { null, DAY, PlaylistStatus.NOT_FOUND },
                { json(now - 3600000, SHIPPED), DAY, PlaylistStatus.FRESH },
                { json(now - DAY - 3600000, SHIPPED), DAY, PlaylistStatus.STALE },
                { json(now + 3600000, SHIPPED), DAY, PlaylistStatus.STALE },
                { json(now - 3 * DAY, SHIPPED), 0L, PlaylistStatus.FRESH },
                { "[]", DAY, PlaylistStatus.ERROR_LOADING },
                { "{\"name\":\"a/b\",\"timestamp\":1,\"tracks\":[{\"source\":\"TAPE\"}]}", 0L, PlaylistStatus.ERROR_LOADING },
        };
        for (Object[] c : cases) {
            // Deleting first makes every case start with no file.
            app.deleteFile(FILE);
            if (c[0] != null) {
                write((String) c[0]);
            }
            // Clearing the current playlist keeps the previous case's result from passing as this
            // one's.
            Audio304409_PlaylistManager.setCurrentPlaylist(null);
            ServiceHost.run(Audio304409_PlaylistManager.class, new Intent(PM + "action.LOAD")
                    .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", (long) c[1]));
            assertEquals(c[2], Audio304409_PlaylistManager.getStatus(app));
            Intent sent = lastBroadcast();
            // Only FRESH broadcasts PLAYLIST_LOADED; every other status goes out as
            // PLAYLIST_NOT_LOADED with the status name as an extra.
            if (c[2] == PlaylistStatus.FRESH) {
                assertEquals(PM + "broadcast.PLAYLIST_LOADED", sent.getAction());
                Playlist loaded = Audio304409_PlaylistManager.getCurrentPlaylist();
                // folder is the saved name's part before the slash.
                assertEquals("Audio304409", loaded.folder);
                assertEquals("Night Tone", loaded.getItem(2).title);
            }
            else {
                assertEquals(PM + "broadcast.PLAYLIST_NOT_LOADED", sent.getAction());
                assertEquals(c[2].toString(), sent.getStringExtra(EXTRA + "STATUS"));
            }
        }
    }

    @Test
    public void cancelStopsLoadAndExpand() throws Exception {
        // An expander cancelled before use returns null from build even after items are added.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("a/b", "a/b");
        expander.cancel();
        String[] one = { "t.wav" };
        assertEquals(null, expander.addItems(one, one, one, new String[] { "ASSET" }).build());

        save(System.currentTimeMillis(), SHIPPED);
        Audio304409_PlaylistManager manager = Robolectric.buildService(Audio304409_PlaylistManager.class).create().get();
        // The cancel request reaches this instance before LOAD is handled on it directly.
        manager.onStartCommand(new Intent(PM + "action.CANCEL"), 0, 1);
        manager.onHandleIntent(new Intent(PM + "action.LOAD").putExtra(EXTRA + "FILENAME", FILE));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio304409_PlaylistManager.getStatus(app));
        // A cancelled load broadcasts ERROR rather than PLAYLIST_NOT_LOADED.
        assertEquals(PM + "broadcast.ERROR", lastBroadcast().getAction());

        // An empty playlist whose name carries a folder is made current, so EXPAND has a shell to
        // fill.
        Playlist.Builder shell = new Playlist.Builder(app);
        shell.name = "Audio304409/p";
        Audio304409_PlaylistManager.setCurrentPlaylist(shell.build());
        manager.onHandleIntent(new Intent(PM + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio304409_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio304409_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio304409_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio304409_track_types));
        List<String> statuses = new ArrayList<>();
        // No broadcast may announce PLAYLIST_EXPANDED, and one must carry CANCELLED_EXPANDING.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            assertFalse(sent.getAction().endsWith("PLAYLIST_EXPANDED"));
            statuses.add(sent.getStringExtra(EXTRA + "STATUS"));
        }
        assertTrue(statuses.contains("CANCELLED_EXPANDING"));
        assertEquals(0, Audio304409_PlaylistManager.getCurrentPlaylist().size());
    }

    /**
     * Starts a new screen after stopping the last one, with no service start left over.
     */
    private Audio304409 start() {
        if (screen != null) {
            // Tearing down the old screen first keeps its lifecycle starts from mixing with the
            // new screen's.
            screen.pause().stop().destroy();
        }
        shadowOf(app).clearStartedServices();
        screen = Robolectric.buildActivity(Audio304409.class).setup();
        return screen.get();
    }

    private List<String> shownTitles(Audio304409 activity) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // A 4000 px tall layout binds every row, not just those a default screen would hold.
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.item_title)).getText().toString());
        }
        return titles;
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Throws when nothing was broadcast; callers expect at least one broadcast.
        return sent.get(sent.size() - 1);
    }

    private static String json(long timestamp, List<String> titles) throws Exception {
        JSONArray tracks = new JSONArray();
        for (String title : titles) {
            // Each track is an ASSET entry whose url is its title plus .wav.
            tracks.put(new JSONObject().put("url", title + ".wav").put("title", title).put("source", "ASSET"));
        }
        return new JSONObject().put("name", "Audio304409/playlist_787244_272762_304409")
                .put("timestamp", timestamp).put("tracks", tracks).toString();
    }

    private void save(long timestamp, List<String> titles) throws Exception {
        write(json(timestamp, titles));
    }

    private void write(String text) throws Exception {
        // Mode 0 is MODE_PRIVATE, which replaces any earlier contents.
        try (OutputStream out = app.openFileOutput(FILE, 0)) {
            out.write(text.getBytes("UTF-8"));
        }
    }
}
