package com.garmezo.topsongsselenagomez;

/*
 The info download callback for the activity.
 */
final class TrackInfoDownloadCallback implements StreamInfoTask.DownloadCallback {
	final Audio515866 activity;
	final AudioItem item;


    TrackInfoDownloadCallback(Audio515866 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

    @Override
    public final void onResult(ShoutcastInfo result) {
		activity.showTrackInfo(item, result);
	}

    @Override
    public final void onError(String url, int code) {
		// Only codes -3 and -1 store the URL in lastBadUrl; other codes leave its previous value
		// unchanged.
		if (code == -3 || code == -1) {
			activity.lastBadUrl = url;
		}
	}
}
