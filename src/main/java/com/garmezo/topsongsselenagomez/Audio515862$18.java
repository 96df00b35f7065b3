package com.garmezo.topsongsselenagomez;

/**
 * Shows dialog 2 with only the item's title and description; the other sections are blank.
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
		this.this$0.infoTask = null; this.this$0.pendingItem = null;
		this.this$0.trackInfoTitle = this.val$item.title;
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
