/*
 * When run, closes dialog 3 of the activity and shows a long toast saying the track info could not
 * be retrieved.
 */
package com.Jalbetro.bestsongs;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {

    final Audioplayer_1588988106_fc4b172214 activity;

    TrackInfoErrorToast(Audioplayer_1588988106_fc4b172214 activity) {
	this.activity = activity;
    }

    @Override
    public final void run() {
	activity.removeDialog(3);
	Toast.makeText(activity, R.string.unable_to_get_track_info,
		Toast.LENGTH_LONG).show();
    }
}
