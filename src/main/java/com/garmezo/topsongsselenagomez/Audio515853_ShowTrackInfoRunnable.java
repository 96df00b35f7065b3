/*
 * Runnable that fills the Audio515853 screen's track-info fields straight from an AudioItem, with
 * no tag lookup, and then shows the dialog.
 */
package com.garmezo.topsongsselenagomez;

/**
 * Shows dialog 2 with the item's title and description only. Artist, album, year and stream info
 * are cleared.
 */
final class Audio515853_ShowTrackInfoRunnable
    implements Runnable
{
    final Audio515853 audio;
    final AudioItem item;

    Audio515853_ShowTrackInfoRunnable(Audio515853 outer, AudioItem audioItem)
    {
        audio = outer;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Clears trackInfoTask and trackInfoItem, as Audio515853_TrackInfoLoadedCallback does.
        audio.trackInfoTask = null;
        audio.trackInfoItem = null;
        audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The dialog's scroll position starts at the top.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
