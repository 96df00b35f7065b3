/*
 * Completes a tag lookup on the Audio515862 screen. It clears infoTask and pendingItem, copies
 * artist, album and year from the TrackInfo when there is one, and opens dialog 2 for the captured
 * item.
 */
package com.garmezo.topsongsselenagomez;

final class Audio515862_TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio515862 activity;
	final AudioItem item;

	Audio515862_TrackInfoLoadedCallback(Audio515862 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		activity.removeDialog(3);
		// Both are cleared whether or not tags were found.
		activity.infoTask = null; activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		// A null result still shows dialog 2, with blank artist, album and year. Title and description
		// always come from the item, and the Shoutcast text is always blank.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// The scroll position is reset to the top for the new track.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);}
		else{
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
}
