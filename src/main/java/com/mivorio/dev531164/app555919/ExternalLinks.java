package com.mivorio.dev531164.app555919;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Links that leave the bundled pages. A screen shows its own pages (file:///android_asset/...);
 * a web link (http, https) is handed to another app by ACTION_VIEW when one takes it, and the
 * screen's WebView loads it when none does.
 */
public class ExternalLinks {
	/** True for a web link (http or https), i.e. one that is not a bundled page. */
	public static boolean canHandle(String url) {
		String scheme = Uri.parse(url).getScheme();
		// A URL without a scheme, such as a relative one, has a null scheme and counts as not a
		// web link.
		return scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"));
	}

	/** Hands the link to an app that views it; false, with nothing started, when no app does. */
	public static boolean handle(Activity activity, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// Checked first because startActivity throws ActivityNotFoundException when no app
		// resolves the intent.
		if (intent.resolveActivity(activity.getPackageManager()) == null) {
			return false;
		}
		activity.startActivity(intent);
		return true;
	}

	/** Opens the URL in another app; throws ActivityNotFoundException when none takes it. */
	public static void openUrl(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// A context that is not an Activity has no task to start into, and Android requires
		// NEW_TASK from one.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
