package com.cyteRel;

final class Audio304409$18
    implements Runnable
{

    final Audio304409 this$0;
    final AudioItem val$a;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingTrackInfo = null;
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio304409$18(Audio304409 audio304409, AudioItem audioitem)
    {
        this$0 = audio304409;
        val$a = audioitem;
    }
}
