/*
 * Binds one AudioItem to a stream-info request, so the result is shown for the item the request
 * was made for, even if another item has been chosen since.
 */
package com.garmezo.topsongsselenagomez;

/**
 * Callback for a stream-info request on an AudioItem. It forwards the result to the outer
 * activity.
 */
final class Audio515853_TrackInfoDownloadCallback implements StreamInfoTask.DownloadCallback
{
    final Audio515853 audio;
    final AudioItem item;

    Audio515853_TrackInfoDownloadCallback(Audio515853 outer, AudioItem audioItem)
    {
        audio = outer;
        item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo info)
    {
        // The captured item is passed along with the info, not whichever item the activity shows
        // now.
        audio.showTrackInfo(item, info);
    }

    /**
     * Only codes -3 and -1 record the URL. Other codes are ignored, and lastBadUrl keeps its
     * previous value.
     */
    @Override
    public final void onError(String url, int code)
    {
        // Remember the URL that failed with these error codes.
        if (code == -3 || code == -1)
        {
            // Only the latest failing URL is kept; an earlier one is overwritten.
            audio.lastBadUrl = url;
        }
    }
}
