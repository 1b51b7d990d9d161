package com.mivorio.dev531164.app555919;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's podcast settings. */
public final class PodcastPreferences {

	private PodcastPreferences() {
	}

	/** The player type kept under "player_type" in the default preferences; STREAM if none. */
	public static PlayerType getPlayerType(Context context) {
		// valueOf throws IllegalArgumentException when the stored name matches no PlayerType
		// constant.
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("player_type", PlayerType.STREAM.name()));
	}
}
