/*
 * Applies a finished details lookup to the activity. It closes the progress dialog and copies the
 * looked-up values, together with the item's own title and description, into the activity's
 * track-info fields. It then resets the dialog's remaining state and opens the info dialog.
 */
package com.cyteRel;

final class TrackDetailsDialogListener
    implements TrackDetailsListener
{
    final Audio304409 activity;
    final AudioItem item;

    TrackDetailsDialogListener(Audio304409 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Closes the progress dialog and fills the track info fields. Title and description always come from the
     * item. Null details leave artist, album and year blank. Shoutcast is always cleared.
     */
    @Override
    public final void onTrackDetails(TrackDetails details)
    {
        activity.removeDialog(Audio304409.DIALOG_TRACK_INFO_PROGRESS);
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.title;
        if (details != null)
        {
            // Any of these may still be null, because TrackDetails keeps null for a value the file
            // lacks; only a missing details object is turned into empty strings.
            activity.trackInfoArtist = details.artist;
            activity.trackInfoAlbum = details.album;
            activity.trackInfoYear = details.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingTrackInfo = null;
        // Every field is assigned before the track info dialog is shown.
        activity.showDialog(Audio304409.DIALOG_TRACK_INFO);
    }
}
