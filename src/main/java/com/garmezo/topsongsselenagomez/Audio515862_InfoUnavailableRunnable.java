/*
 * Runnable holding an Audio515862, which is used both as the owner of the dialog and as the
 * toast's Context.
 */
package com.garmezo.topsongsselenagomez;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast instead of the track info dialog.
 */
final class Audio515862_InfoUnavailableRunnable implements Runnable {
	final Audio515862 activity;

	Audio515862_InfoUnavailableRunnable(Audio515862 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// removeDialog discards the dialog, so the next showDialog(3) creates it again.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
