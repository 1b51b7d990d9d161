// Stand-in for the app's ad service: there is no ad network in this build and no ad is ever shown.
// The ad container is hidden; the screen's ad gate is only logged.
package com.mivorio.dev531164.app555919;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

public class AdManager {
	private static final String TAG = "AdManager";

	/** Html screens: an ad for the container at the given placement. Shows none. */
	public static void loadAd(Activity activity, LinearLayout container, AdConfig.AdPlacement placement) {
		boolean gate = activity instanceof MivorioActivity && ((MivorioActivity) activity).shouldShowAds();
		Log.i(TAG, "stand-in, no ad network: no ad for " + placement + " (gate " + gate + ")");
		container.setVisibility(View.GONE);
	}

	/** Audio screens: a banner in the container. Shows none. */
	public static void loadBanner(Activity activity, LinearLayout container) {
		Log.i(TAG, "stand-in, no ad network: no banner");
		container.setVisibility(View.GONE);
	}

	/** Audio screens: refreshes the shown ads. There are none. */
	public static void refresh() {
		Log.i(TAG, "stand-in, no ad network: nothing to refresh");
	}
}
