/*
 * Closes dialog 3 in the activity and shows a long toast saying track info could not be obtained.
 */
package com.garmezo.topsongsselenagomez;

import android.widget.Toast;

final class InfoUnavailableRunnable implements Runnable {
	final Audio515866 activity;


    InfoUnavailableRunnable(Audio515866 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
