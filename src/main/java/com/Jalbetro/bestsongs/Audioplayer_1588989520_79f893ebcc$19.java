package com.Jalbetro.bestsongs;

import android.widget.Toast;

final class Audioplayer_1588989520_79f893ebcc$19 implements Runnable {
    final Audioplayer_1588989520_79f893ebcc audioplayer;

    Audioplayer_1588989520_79f893ebcc$19(Audioplayer_1588989520_79f893ebcc audioplayer) {
        this.audioplayer = audioplayer;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Closes dialog 3 and shows a long toast, since 1 is Toast.LENGTH_LONG.
        this.audioplayer.removeDialog(3);
        Toast.makeText(this.audioplayer, R.string.unable_to_get_track_info, 1).show();
    }
}
