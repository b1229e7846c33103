package com.cyteRel;

/**
 * Callback for fetching track info for item a. Success is forwarded to the outer activity.
 */
final class Audio304409$16
    implements TrackInfoFetcher.Listener
{
    final Audio304409 this$0;
    final AudioItem val$a;

    Audio304409$16(Audio304409 audio304409, AudioItem audioitem)
    {
        this$0 = audio304409;
        val$a = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.showTrackInfo(val$a, trackinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the returned text in lastBadHtml. Other codes are ignored.
        switch (i)
        {
            case -3:
            case -1:
                this$0.lastBadHtml = s;
                break;
            default:
                break;
        }
    }
}
