/*
 * Drives the player screen end to end under Robolectric. The test binds a real AudioCacheService
 * and AudioService into the application shadow and builds the activity. It then alternates UI
 * actions with run(), which forwards the activity's queued service starts to the bound
 * AudioService and advances the main looper's fake clock. Every media player reports a 3000 ms
 * duration, so looper time serves as playback time, and idling past a track's remaining length
 * makes it end. The service field must be set before start, run, click or text are used, and
 * start() must come before the other helpers.
 */
package com.cyteRel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * A new user plays the shipped tracks from the list and works the transport controls,
 * the seek bar, shuffle, repeat and share.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Assigned once in the test and never rebuilt, so playlist, position and modes carry over when
     * start() builds a new activity.
     */
    private AudioService service;
    private Audio304409 activity;

    /** Hands the activity's start intents to the bound service, then lets the main looper run. */
    private void run(long ms) {
        // Drains the whole start queue; intents for any other component are taken off too and
        // never delivered.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                // Delivers to the same bound instance rather than a new one, which lets the
                // assertions read state through this field; flags 0 and startId 1 are fixed.
                service.onStartCommand(intent, 0, 1);
            }
        }
        // idleFor moves the fake clock forward by ms and runs what falls due, so run(0) runs only
        // tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Runs run(0) so any start the click sends reaches the service before the caller asserts.
        run(0);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Audio304409 start() {
        // setup() takes the activity through create, start and resume; each call replaces the
        // field, so the helpers act on the newest screen.
        activity = Robolectric.buildActivity(Audio304409.class).setup().get();
        run(0);
        return activity;
    }

    @Test
    public void aNewUserPlaysTracksAndWorksTheControls() {
        // Every source reports 3000 ms with no preparation delay, which is why the total time
        // reads 0:03.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Registered by component name, so any bind to the cache service returns this instance's
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        service = Robolectric.buildService(AudioService.class).create().get();
        // Matched by the whole intent, start action included, so only a bind made with that action
        // receives this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(service.getStartAction(), null, app, AudioService.class),
                new ComponentName(app, AudioService.class), service.onBind(null));
        start();

        // tap the second row: it plays and the controls follow
        ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(1).itemView.performClick();
        run(0);
        assertEquals("Evening Tone", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals("0:03", text(R.id.time_total));

        // drag the seek bar, then the track ends and the next one plays
        SeekBar bar = activity.findViewById(R.id.seekbar);
        // Calling the listener directly with fromUser true, as a drag would, asks for a seek to
        // 2000 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        run(0);
        assertEquals(2000, service.getPosition());
        // 2000 plus 1500 passes the 3000 ms end, so completion fires and the third track starts.
        run(1500);
        assertEquals("Night Tone", text(R.id.track_title));

        // pause: the current time blinks; play resumes
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // The assertion expects the paused time display to have blinked off within 500 ms of
        // looper time.
        run(500);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertEquals("Night Tone", service.getTitle());
        assertTrue(service.isPlaying());

        // with repeat off, playback stops after the last track
        run(3000);
        assertTrue(service.isStopped());
        assertEquals("", text(R.id.track_title));

        // next while nothing plays moves only the selection; the stop menu item stops
        click(R.id.next);
        assertTrue(service.isStopped());
        // Index 0 after next from the last track shows the selection wraps to the start without
        // starting playback.
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        // prev wraps back to the last track, so play then starts Night Tone again.
        click(R.id.prev);
        click(R.id.play);
        assertEquals("Night Tone", service.getTitle());
        shadowOf(activity).clickMenuItem(R.id.stop);
        run(0);
        assertTrue(service.isStopped());

        // shuffle from its indicator, repeat from the menu
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        // share names the current track; in a list one row high, go to current track brings
        // the current row into view without the "No current track" toast
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Night Tone",
                shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Shrinks the list to one row's height; after layout, row 2 has no view holder, as the
        // next assertion checks.
        list.setLayoutParams(new LinearLayout.LayoutParams(-1, list.getChildAt(0).getHeight()));
        run(0);
        assertNull(list.findViewHolderForAdapterPosition(2));
        // Counting toasts before the menu action lets the test prove that the action showed none.
        int toasts = ShadowToast.shownToastCount();
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        run(0);
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertNotNull(list.findViewHolderForAdapterPosition(2));

        // the modes are remembered at the next start
        start();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(toolbar.getMenu().findItem(R.id.repeat_mode_all).isChecked());
    }
}
