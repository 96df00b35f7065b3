/*
 * Ends a tag lookup for one AudioItem. The captured item supplies the title and description, the
 * TrackInfo supplies artist, album and year, and the activity's pending task and item are cleared.
 */
package com.garmezo.topsongsselenagomez;

/**
 * Callback for a track-info lookup. It fills the outer activity's track-info fields and then shows
 * dialog 2.
 */
final class Audio515853_TrackInfoLoadedCallback implements TrackInfoCallback
{
    final Audio515853 audio;
    final AudioItem item;

    Audio515853_TrackInfoLoadedCallback(Audio515853 outer, AudioItem audioItem)
    {
        audio = outer;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // Dialog 3 is removed first, before dialog 2 is shown.
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoItem = null;
        // The title always comes from the item, never from the tags.
        audio.trackInfoTitle = item.title;
        // A null result gives empty strings, so no earlier track's details remain.
        if (info != null)
        {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Cleared so that stream info from a previous item is not shown for this track.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Each new track opens the dialog scrolled to the top.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
