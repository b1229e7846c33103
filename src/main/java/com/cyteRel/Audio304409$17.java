package com.cyteRel;

final class Audio304409$17
    implements TrackDetailsListener
{
    final Audio304409 this$0;
    final AudioItem val$a;

    Audio304409$17(Audio304409 audio304409, AudioItem audioitem)
    {
        this$0 = audio304409;
        val$a = audioitem;
    }

    /**
     * Closes dialog 3 and fills the track info fields. Title and description always come from the
     * item. Null details leave artist, album and year blank. Shoutcast is always cleared.
     */
    @Override
    public final void onTrackDetails(TrackDetails trackdetails)
    {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackInfoTitle = val$a.title;
        if (trackdetails != null)
        {
            this$0.trackInfoArtist = trackdetails.artist;
            this$0.trackInfoAlbum = trackdetails.album;
            this$0.trackInfoYear = trackdetails.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingTrackInfo = null;
        // Every field is assigned before dialog 2 is shown.
        this$0.showDialog(2);
    }
}
