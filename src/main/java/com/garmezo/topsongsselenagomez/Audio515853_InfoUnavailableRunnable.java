/*
 * Holds the Audio515853 it was built with, which serves both as the owner of the dialog and as the
 * toast's Context.
 */
package com.garmezo.topsongsselenagomez;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports with a long toast that track info could not be fetched.
 */
final class Audio515853_InfoUnavailableRunnable
    implements Runnable
{

    final Audio515853 audio;

    Audio515853_InfoUnavailableRunnable(Audio515853 outer)
    {
        audio = outer;
    }

    @Override
    public final void run()
    {
        // removeDialog discards dialog 3 instead of only dismissing it, so showing it again builds
        // it anew.
        audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
