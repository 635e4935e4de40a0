/*
 * Runnable that removes dialog 3 of the given activity and then shows a long toast with
 * R.string.unable_to_get_track_info.
 */
package com.Jalbetro.bestsongs;

import android.widget.Toast;

/**
 * Called when the track info cannot be read
 */
final class Audioplayer_1588986662_f7f769d1ef_TrackInfoErrorToast implements Runnable {
	final Audioplayer_1588986662_f7f769d1ef activity;

	Audioplayer_1588986662_f7f769d1ef_TrackInfoErrorToast(Audioplayer_1588986662_f7f769d1ef activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
