package com.garmezo.topsongsselenagomez;

/**
 * Fills the activity's track info fields from the item and the loaded info, then shows dialog 2
 * after removing dialog 3.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio515866 activity;
	final AudioItem item;


    TrackInfoLoadedCallback(Audio515866 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
		activity.removeDialog(3);
		Audio515866.access$5300(activity);
		activity.trackInfoTitle = item.title;
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			// Null info leaves artist, album and year blank instead of null; title and description
			// always come from the item.
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio515866.access$5100(activity);
		activity.showingTrackInfo = true;
		Audio515866.access$5500(activity);
		activity.showDialog(2);
	}
}
