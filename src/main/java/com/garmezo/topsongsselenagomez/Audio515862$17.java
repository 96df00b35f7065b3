package com.garmezo.topsongsselenagomez;

final class Audio515862$17 implements TrackInfoCallback {
	final Audio515862 this$0;
	final AudioItem val$item;

	Audio515862$17(Audio515862 activity, AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		this.this$0.removeDialog(3);
		this.this$0.infoTask = null; this.this$0.pendingItem = null;
		this.this$0.trackInfoTitle = this.val$item.title;
		// A null result still shows dialog 2, with blank artist, album and year. Title and description
		// always come from the item, and the Shoutcast text is always blank.
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);}
		else{
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
			this.this$0.trackInfoShoutcast = "";
			this.this$0.trackInfoDescription = this.val$item.description;
			this.this$0.trackInfoScrollY = 0;
			this.this$0.showingTrackInfo = true;
			this.this$0.showDialog(2);
		}
	}
}
