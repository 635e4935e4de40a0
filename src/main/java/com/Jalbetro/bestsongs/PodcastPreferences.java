package com.Jalbetro.bestsongs;

import android.content.Context;

/** The player settings; no screen offers a choice, so the player type is always STREAM. */
public class PodcastPreferences {

	static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
