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
		this.this$0.clearTrackInfo();
		this.this$0.trackTitle = this.val$item.title;
		// A null result still shows dialog 2, with blank artist, album and year. Title and path
		// always come from the item, and the comment is always blank.
		if (trackInfo != null) {
			this.this$0.trackArtist = trackInfo.artist;
			this.this$0.trackAlbum = trackInfo.album;
			this.this$0.trackYear = trackInfo.year;
		this.this$0.trackComment = "";
		this.this$0.trackPath = this.val$item.path;
		this.this$0.fillTrackInfo();
		this.this$0.trackInfoLoaded = true;
		this.this$0.prepareTrackInfoDialog();
		this.this$0.showDialog(2);}
		else{
			this.this$0.trackArtist = "";
			this.this$0.trackAlbum = "";
			this.this$0.trackYear = "";
			this.this$0.trackComment = "";
			this.this$0.trackPath = this.val$item.path;
			this.this$0.fillTrackInfo();
			this.this$0.trackInfoLoaded = true;
			this.this$0.prepareTrackInfoDialog();
			this.this$0.showDialog(2);
		}
	}
}
