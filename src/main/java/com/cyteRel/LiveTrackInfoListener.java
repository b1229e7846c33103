/*
 * Takes the outcome of a TrackInfoFetcher request for one item. Fetched info goes to the
 * activity's showTrackInfo; a failure only records the url for the two codes below.
 */
package com.cyteRel;

/**
 * Callback for fetching track info for the item. Success is forwarded to the outer activity.
 */
final class LiveTrackInfoListener
    implements TrackInfoFetcher.Listener
{
    final Audio304409 activity;
    final AudioItem item;

    LiveTrackInfoListener(Audio304409 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        activity.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only HTTP_ERROR and NOT_STATUS_PAGE keep the url in lastBadUrl. Other codes are ignored.
        switch (code)
        {
            case TrackInfoFetcher.HTTP_ERROR:
            case TrackInfoFetcher.NOT_STATUS_PAGE:
                // No dialog or message follows here; the url is just recorded on the activity.
                activity.lastBadUrl = url;
                break;
            default:
                break;
        }
    }
}
