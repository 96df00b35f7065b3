/*
 * Forwards a stream-info result for the captured item to Audio515862.showTrackInfo, and records
 * the URL of certain failures in lastBadUrl.
 */
package com.garmezo.topsongsselenagomez;

/**
 * Download callback bound to one item of Audio515862.
 */
final class Audio515862_TrackInfoDownloadCallback implements StreamInfoTask.DownloadCallback {
	final Audio515862 activity;
	final AudioItem item;

	Audio515862_TrackInfoDownloadCallback(Audio515862 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 keep the URL; any other code leaves lastBadUrl unchanged.
		if ((code == -3) || (code == -1)) {
            // A later matching failure overwrites the earlier URL.
            activity.lastBadUrl = url;
        }
	}

	@Override
	public final void onResult(ShoutcastInfo result) {
		activity.showTrackInfo(item, result);
	}
}
