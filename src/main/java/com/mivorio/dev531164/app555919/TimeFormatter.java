package com.mivorio.dev531164.app555919;

import java.util.Locale;

/** Formats a playback time for the time views. */
public final class TimeFormatter {

	private TimeFormatter() {
	}

	/** Milliseconds as "m:ss", e.g. 75000 gives "1:15"; minutes are not wrapped into hours. */
	public static String format(long millis) {
		// Integer division drops the fraction: 999 gives "0:00", and 3600000 gives "60:00".
		long seconds = millis / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
