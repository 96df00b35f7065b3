package com.garmezo.topsongsselenagomez;

/**
 * Shows dialog 2 with only the item's title and path; artist, album, year and comment are blank.
 */
final class Audio515862$18 implements Runnable {
	final Audio515862 this$0;
	final AudioItem val$item;

	Audio515862$18(Audio515862 activity, AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before dialog 2 is shown.
		this.this$0.removeDialog(3);
		this.this$0.clearTrackInfo();
		this.this$0.prepareTrackInfoDialog();
		this.this$0.trackTitle = this.val$item.title;
		this.this$0.trackArtist = "";
		this.this$0.trackAlbum = "";
		this.this$0.trackYear = "";
		this.this$0.trackComment = "";
		this.this$0.trackPath = this.val$item.path;
		this.this$0.fillTrackInfo();
		this.this$0.trackInfoLoaded = true;
		this.this$0.showDialog(2);
	}
}
