/*
 * Follows the same steps as ShowTrackInfoRunnable, but fills artist, album and year from the
 * received TrackInfo, using empty strings when info is null. It closes dialog 3, clears the
 * pending task and item, resets scrolling, marks the info as shown and opens dialog 2.
 */
package com.garmezo.topsongsselenagomez;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio515866 activity;
	final AudioItem item;


    TrackInfoLoadedCallback(Audio515866 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

    @Override
    public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.trackInfoItem = null;
		activity.trackInfoTitle = item.title;
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
