// Stand-in for the app's ad service: there is no ad network in this build and no ad is shown.
package com.mivorio.dev531164.app555919;

import android.app.Activity;

public class AdModeHelper {
	/** Ad mode 0: no ads. */
	public static final int AD_MODE_NONE = 0;

	/** The screen's ad mode; without an ad network it is always {@link #AD_MODE_NONE}. */
	public static int getAdMode(Activity activity) {
		return AD_MODE_NONE;
	}
}
