package com.Jalbetro.bestsongs;

import android.content.Context;
import android.preference.PreferenceManager;

/** Reads the player settings from the app's default preferences. */
public class PodcastPreferences {

	/** The stored "player_type" name, STREAM when none is stored. */
	static PlayerType getPlayerType(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name());
		return PlayerType.valueOf(name);
	}
}
