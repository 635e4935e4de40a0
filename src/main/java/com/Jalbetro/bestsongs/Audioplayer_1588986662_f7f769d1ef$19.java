package com.Jalbetro.bestsongs;

import android.widget.Toast;

/**
 * Called when the track info cannot be read
 */
final class Audioplayer_1588986662_f7f769d1ef$19 implements Runnable {
	final Audioplayer_1588986662_f7f769d1ef this$0;

	Audioplayer_1588986662_f7f769d1ef$19(Audioplayer_1588986662_f7f769d1ef audioplayer) {
		this.this$0 = audioplayer;
	}

	@Override
	public final void run() {
		// Only dialog 3 is removed: no track info field changes and dialog 2 is not shown.
		this.this$0.removeDialog(3);
		
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
