package com.garmezo.topsongsselenagomez;

/**
 * Download callback bound to one item of Audio515862.
 */
final class Audio515862$16 implements StreamInfoTask.DownloadCallback {
	final Audio515862 this$0;
	final AudioItem val$item;

	Audio515862$16(Audio515862 activity, AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 keep the message; any other code leaves lastBadHtml unchanged.
		if ((code == -3) || (code == -1)) {
            this.this$0.lastBadHtml = message;
        }
	}

	@Override
	public final void onResult(ShoutcastInfo result) {
		this.this$0.showTrackInfo(this.val$item, result);
	}
}
