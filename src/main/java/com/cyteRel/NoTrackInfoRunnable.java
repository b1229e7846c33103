/*
 * Ends a failed track info request by removing the progress dialog and showing
 * unable_to_get_track_info as a long toast.
 */
package com.cyteRel;

import android.widget.Toast;

final class NoTrackInfoRunnable
    implements Runnable
{

    final Audio304409 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(Audio304409.DIALOG_TRACK_INFO_PROGRESS);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    NoTrackInfoRunnable(Audio304409 activity)
    {
        this.activity = activity;
    }
}
