/*
 * Runnable that, when run, dismisses the player's dialog 3 and tells the user the track info could
 * not be fetched.
 */
package com.Jalbetro.bestsongs;

import android.widget.Toast;

final class Audioplayer_1588989520_79f893ebcc_TrackInfoErrorToast implements Runnable {
    /**
     * Serves as both the dialog owner and the toast's context.
     */
    final Audioplayer_1588989520_79f893ebcc audioplayer;

    Audioplayer_1588989520_79f893ebcc_TrackInfoErrorToast(Audioplayer_1588989520_79f893ebcc audioplayer) {
        this.audioplayer = audioplayer;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and shows a long toast.
        this.audioplayer.removeDialog(3);
        Toast.makeText(this.audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
