/*
 * Runnable that opens the Audio515862 screen's track-info dialog from an AudioItem alone, with no
 * tag lookup. It first clears infoTask and pendingItem, as the loaded callback does.
 */
package com.garmezo.topsongsselenagomez;

/**
 * Shows dialog 2 with only the item's title and description; the other sections are blank.
 */
final class Audio515862_ShowTrackInfoRunnable implements Runnable {
	final Audio515862 activity;
	final AudioItem item;

	Audio515862_ShowTrackInfoRunnable(Audio515862 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before dialog 2 is shown.
		activity.removeDialog(3);
		activity.infoTask = null; activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		// Artist, album, year and the Shoutcast text are blanked, so values from a previous track
		// do not remain.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// The dialog opens scrolled to the top.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
