/*
 * Closes dialog 3, clears the pending track-info task and item, and fills the activity's
 * track-info fields from the item's title and description, leaving the other fields blank. It then
 * resets scrolling and opens dialog 2.
 */
package com.garmezo.topsongsselenagomez;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio515866 activity;
	final AudioItem item;


    ShowTrackInfoRunnable(Audio515866 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

    @Override
    public final void run() {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.trackInfoItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
