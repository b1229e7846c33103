/*
 * Shows the track info dialog built from the item's own title and description only. It first drops
 * the progress dialog and the activity's pending task, and blanks the artist, album, year and
 * Shoutcast fields.
 */
package com.cyteRel;

final class ItemTrackInfoRunnable
    implements Runnable
{

    final Audio304409 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        activity.removeDialog(Audio304409.DIALOG_TRACK_INFO_PROGRESS);
        activity.trackInfoTask = null;
        activity.pendingTrackInfo = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Reset so that the dialog opens scrolled to the top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(Audio304409.DIALOG_TRACK_INFO);
    }

    ItemTrackInfoRunnable(Audio304409 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
