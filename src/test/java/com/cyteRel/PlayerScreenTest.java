/*
 * Checks that the launcher intent resolves to Audio304409, and that the screen shows the toolbar
 * title, the transport controls and one row per shipped track. ServiceHost.run() delivers the
 * services started during setup and idles the looper before any view is read.
 */
package com.cyteRel;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {

    @Test
    public void launcherOpensThePlayerScreen() {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Resolving through the package manager checks the manifest's launcher entry, not only
        // that the class can be built.
        assertEquals(Audio304409.class.getName(), app.getPackageManager().resolveActivity(main, 0).activityInfo.name);

        Audio304409 activity = Robolectric.buildActivity(Audio304409.class, main).setup().visible().get();
        ServiceHost.run();

        assertEquals(app.getString(R.string.Audio304409_activity_title),
                ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        for (int id : new int[] { R.id.play, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat,
                R.id.seekbar, R.id.time_current, R.id.time_total, R.id.track_title }) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        RecyclerView list = activity.findViewById(R.id.recycler);
        String[] titles = app.getResources().getStringArray(R.array.Audio304409_track_titles);
        String[] descriptions = app.getResources().getStringArray(R.array.Audio304409_track_descriptions);
        // getChildCount counts only laid-out rows, so this also requires every row to fit on the
        // screen.
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            // The first child is read as the title and the second as the description, so the row
            // layout's child order is part of what is checked.
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            assertEquals(titles[i], ((TextView) row.getChildAt(0)).getText().toString());
            assertEquals(descriptions[i], ((TextView) row.getChildAt(1)).getText().toString());
        }
    }
}
