/*
 * Shows HTML content inside a WebView and sends links, downloads and location requests on to other
 * handlers. onCreate sets up the view and attaches a chrome client for quota and geolocation
 * prompts, a view client for link routing and the spinner, and a download listener. It then loads
 * a page chosen from an intent extra, saved state or a string resource. The loading flag and
 * refreshItem connect page start and finish to the menu spinner. locationCallback and
 * locationOrigin hold a geolocation prompt until onRequestPermissionsResult answers request code
 * 1.
 */
package com.mivorio.dev531164.app555919;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Html53355 extends MivorioActivity {
	
	/**
	 * One AdHelper shared by all instances of this activity, read only by shouldShowAds.
	 */
	private static AdHelper helper = new AdHelper();
	
	WebView webView;
	MenuItem refreshItem; 
	/**
	 * If true, links not taken by a scheme rule open via ExternalLinks.openUrl rather than in the
	 * WebView; it is false from the start and not changed here.
	 */
	private boolean useExternalBrowser = false; 
	/**
	 * onPageStarted sets it and onPageFinished clears it; onCreateOptionsMenu checks it so a menu
	 * created mid-load shows the spinner straight away.
	 */
	private boolean loading = false; 
	/**
	 * Controls WebView geolocation in onCreate and each prompt's answer; at its initial false
	 * every prompt is denied.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;

	/**
	 * Holds the prompt callback while the runtime permission request is pending, together with
	 * locationOrigin; onRequestPermissionsResult answers it and clears both.
	 */
	private GeolocationPermissions.Callback locationCallback = null;

	private String locationOrigin = null;

	private final class PageChromeClient extends WebChromeClient {

		/**
		 * Grants double the page's estimated size, so an estimate of 2,000,000 bytes yields a
		 * quota of 4,000,000; quota and totalQuota are ignored.
		 */
		@Override
		public void onExceededDatabaseQuota(String url,
				String databaseIdentifier, long quota,
				long estimatedDatabaseSize, long totalQuota,
				WebStorage.QuotaUpdater quotaUpdater) {
			// grant twice the estimated database size
			quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin,
				final GeolocationPermissions.Callback callback) {
			// Geolocation off means denial and an already granted permission means allowance.
			// Otherwise the callback is stored and the permission requested, after a rationale
			// dialog when the system asks for one. Passing false as the last argument keeps the
			// answer from being retained for the origin.
			if (geolocationEnabled) {
				if (ContextCompat.checkSelfPermission(Html53355.this,
						Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					// ask permission to access fine location
					locationCallback = callback;
					locationOrigin = origin;
					if (ActivityCompat.shouldShowRequestPermissionRationale(
							Html53355.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
						String message = getString(R.string.location_permission_request);
						// show explanation for why this is needed
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							// user has clicked one of the dialog buttons
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// user clicked OK button
									ActivityCompat
											.requestPermissions(
													Html53355.this,
													new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
													1);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									// user clicked Cancel button
									locationCallback.invoke(locationOrigin, false, false);
									break;
								}
							}
						};
						// A dialog closed by back or an outside tap still answers the stored
						// callback with a denial, which the button listener alone would not do.
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							// user has cancelled the dialog
							@Override
							public void onCancel(DialogInterface dialog) {
								locationCallback.invoke(locationOrigin, false, false);
							}
						};
						AlertDialog.Builder builder = new AlertDialog.Builder(Html53355.this);
						builder.setMessage(message)
								.setPositiveButton(android.R.string.ok, listener)
								.setNegativeButton(android.R.string.cancel, listener)
								.setOnCancelListener(cancelListener).create().show();
					} else {
						// No explanation needed, we can request the
						// permission.
						ActivityCompat
								.requestPermissions(
										Html53355.this,
										new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
										1);
					}
				} else {
					// allow geolocation for this origin
					callback.invoke(origin, true, false);
				}
			} else {
				// disallow geolocation
				callback.invoke(origin, false, false);
			}
		}
		
	}
	
	private final class PageWebViewClient extends WebViewClient {
		
		/**
		 * The URL most recently loaded or handed to another app; empty at first, and reloaded
		 * whenever about:blank is requested.
		 */
		String lastUrl = "";

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// hide the spinner
			loading = false;
			// The menu, and so refreshItem, may not exist yet when the first page finishes.
			if (refreshItem != null) {
				MenuItemCompat.setActionView(refreshItem, null);
			}
			// Writes cookies held in memory to storage once each page finishes.
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// show the spinner

			loading = true;
			// Shows the spinner only if the menu exists; otherwise onCreateOptionsMenu picks it up
			// from the loading flag.
			showRefreshProgress();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// errors are ignored
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// The returned value is true when this method handled the URL itself (a load, another
			// app, or a toast) and false when the WebView should load it normally.
			boolean processed = false;

			// work out the scheme for the URL
			String scheme = null;
			Uri uri = null;
			// For null or empty URLs there is no parsing and no ExternalLinks check, so scheme
			// remains null and only the general branch applies.
			if (url != null && !url.equals("")) {
				uri = Uri.parse(url);
				if (uri != null) {
					scheme = uri.getScheme();
				}

				// Every non-empty URL is offered to ExternalLinks first; if handle declines, the
				// scheme checks continue.
				if (ExternalLinks.canHandle(url)) {
					if (ExternalLinks.handle(Html53355.this, url)) {
						// url has been handled by external link
						return true;
					}
				}
			}

			// certain schemes should always be handled by Android
			if (scheme != null) {
				if (scheme.equals("tel")) {
					// The dialer opens with the number entered but no call placed; if it cannot
					// start, a toast is shown and lastUrl is left unchanged.
					try {
						Intent intent = new Intent(Intent.ACTION_DIAL, Uri
								.parse(url));
						startActivity(intent);
						processed = true;
						lastUrl = url;
					} catch (Exception e) {
						// failed to access dialer functionality for some reason
						Toast.makeText(getApplicationContext(),
								R.string.dialer_not_available, Toast.LENGTH_SHORT)
								.show();
						processed = true;
					}
				} else if (scheme.equals("mailto") || scheme.equals("geo")
						|| scheme.equals("market")) {
					// mailto, geo and market URLs go to an app that views them, falling back to
					// loading in the WebView if none starts.
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri
								.parse(url));
						startActivity(intent);
						processed = true;
						lastUrl = url;
					} catch (Exception e) {
						// no app installed to handle the intent - let the webview
						// try and handle it
						view.loadUrl(url);
						processed = true;
						lastUrl = url;
					}
				} else if (scheme.equals("vnd.youtube")) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri
								.parse(url));
						startActivity(intent);
						processed = true;
						lastUrl = url;
					} catch (Exception e) {
						view.loadUrl(url);
						processed = true;
						lastUrl = url;
					}
				}
			}

			// Only URLs with other schemes, such as http or https, or no scheme at all arrive
			// here.
			if (!processed) {
				if (useExternalBrowser) {
					try {
						// Packaged asset files always load in the WebView, even with external
						// browsing on.
						if (!URLUtil.isAssetUrl(url)) {
							try {
								ExternalLinks.openUrl(view.getContext(), url);
								processed = true;
								lastUrl = url;
							} catch (android.content.ActivityNotFoundException e) {
								// no external browser
								view.loadUrl(url);
								processed = true;
								lastUrl = url;
							}
						} else {
							view.loadUrl(url);
							processed = true;
							lastUrl = url;
						}
					} catch (Exception e) {
						// on any failure, let the webview load the page
						view.loadUrl(url);
						processed = true;
						lastUrl = url;
					}
				} else if (!url.equals("file:///android_asset/webkit/")) {
					if (!url.equals("about:blank")) {
						view.loadUrl(url);
						lastUrl = url;
						processed = true;
					} else {
						view.loadUrl(lastUrl);
						processed = true;
					}
				}
			}

			return processed;
		}
		
		@Override
		public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {

			return super.shouldInterceptRequest(view, url);

		}
	}

	int navIndex = -1;
	private int pendingIndex = -1;

	/**
	 * Calls a public no-argument WebView method found by name; missing methods and exceptions from
	 * the call are ignored, and a null webView makes it a no-op.
	 */
	private void invokeWebViewMethod(String name) {
		if (webView != null) {
			try {
				java.lang.reflect.Method method = WebView.class.getMethod(name);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
				// just ignore
			} catch (IllegalAccessException e) {
				// just ignore
			} catch (InvocationTargetException e) {
				// just ignore
			}
		}
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return "HTML Archive";
	}

	@Override
	protected final boolean shouldShowAds() {
		return helper.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
	}
	
	/**
	 * Puts an indeterminate progress layout in place of the refresh icon; onPageFinished restores
	 * the icon by passing null.
	 */
	protected final void showRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setActivityTitle(R.string.Html53355_activity_title);

		// Has to run before any CookieSyncManager.getInstance call in the page callbacks, onResume
		// or onPause.
		CookieSyncManager.createInstance(this);
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new PageChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// The database path is the app's private databases directory, built from the package name.
		webView.getSettings().setDatabasePath(
				"/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		if (Build.VERSION.SDK_INT > 7) {
			// Plugins are enabled only when the API level is above 7.
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// zoomEnabled true gives pinch zoom with hidden zoom buttons, plus a wide viewport shown
		// zoomed out to the screen width.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);

		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads go first to an app for the MIME type, then to ExternalLinks.openUrl, and are
		// dropped if both fail to start.
		webView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				// hand the download to an app that can view the mimetype
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException ex) {
					// no activity to handle the mimetype - launch in browser
					try {
						ExternalLinks.openUrl(webView.getContext(), url);
					} catch (ActivityNotFoundException ignored) {
						// no app can open this download either
					}
				}
			}

		});

		// The navigation extra takes priority, then saved state, then the default page in
		// R.string.Html53355_webview_content.
		String navPage = "";
		Intent intent = getIntent();
		if (intent != null) {
			navPage = intent.getStringExtra("com.mivorio.dev531164.app555919.NAVIGATION_PAGE");
		}
		if ((navPage == null) || (navPage.equals(""))) {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Html53355_webview_content));
			}
		} else {
			String fullPage = "file:///android_asset/Html53355" + navPage;
			webView.loadUrl(fullPage);
		}
		
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);

		// Held so page callbacks can switch its view between the spinner and the icon.
		refreshItem = menu.findItem(R.id.refresh);
        // if loading, show the progress indicator
        if (loading) {
        	showRefreshProgress();
        }

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;

		// Back steps through WebView history and passes to the activity only once no history is
		// left.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {

		// A reload fires onPageStarted, so the spinner shows again until the page finishes.
		case R.id.refresh: {
			// refresh the current page
			if (webView != null) {
				webView.reload();
			}
			handled = true;
			break;
		}

		default: {
			handled = super.onOptionsItemSelected(item);
			break;
		}
		}
		return handled;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the WebView and halts cookie syncing; onResume restarts both in the same order.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		switch (requestCode) {
		// 1 matches the request code in every location permission request made by the chrome
		// client.
		case 1: {
			if (locationCallback != null && locationOrigin != null) {
				// No results counts as a refusal.
				boolean success = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
				locationCallback.invoke(locationOrigin, success, false);
				locationCallback = null;
				locationOrigin = null;
				break;
			}
			// no pending location request - fall through to the default handling
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves back/forward history for onCreate to restore when no navigation extra is present.
		webView.saveState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

}
