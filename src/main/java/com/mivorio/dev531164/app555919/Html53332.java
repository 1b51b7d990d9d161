/*
 * Shows bundled HTML pages or a landing URL from resources in a WebView, with a refresh menu
 * action that turns into a progress spinner while a page loads. onCreate sets up the WebView and
 * picks the first page from an intent extra, the saved state or a string resource. It then
 * attaches a chrome client, which answers storage quota and geolocation prompts, and a view
 * client, which tracks loading and decides where each link goes. When a geolocation prompt needs
 * runtime permission, its callback and origin wait in fields until onRequestPermissionsResult
 * answers request code 1. The lifecycle callbacks pause and resume the WebView and cookie syncing.
 */
package com.mivorio.dev531164.app555919;

import android.content.ActivityNotFoundException;
import android.content.Context;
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
import java.lang.reflect.Method;

public class Html53332 extends MivorioActivity {
	@Override
	public final String[] getActivityClasses() { return (getResources().getStringArray(R.array.activity_000_classes)); }
	@Override
	protected final String getActivityTitle() { return ("HTML Archive"); }

	/**
	 * Because it is static, one helper is shared by every instance of this activity for as long as
	 * the class stays loaded.
	 */
	private static MivorioActivity.AdHelper sharedHelper = new MivorioActivity.AdHelper();
	@Override
	protected final boolean shouldShowAds() {
		return sharedHelper.isEnabled(this, "none");
	}


	WebView webView;
	int spareCounter = -1;
	MenuItem refreshItem;
	private int spareIndex = -1;
	/**
	 * When true, any link that no earlier check claimed, and that is not an asset URL, is handed
	 * to ExternalLinks.openUrl instead of loading in the WebView.
	 */
	private boolean openExternally = false;
	/**
	 * Set by onPageStarted and cleared by onPageFinished, so a menu built while a page is still
	 * loading can show the spinner at once.
	 */
	private boolean loading = false;
	private boolean geolocationEnabled = false;
	/**
	 * Drives the four zoom and viewport settings in onCreate together.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Held with pendingGeoOrigin only while a location permission request is open;
	 * onRequestPermissionsResult answers through it and then clears both.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	
	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
	}

	/**
	 * Does nothing until onCreateOptionsMenu has set refreshItem; onPageFinished puts the icon
	 * back by clearing the action view.
	 */
	protected final void showRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
		}
	}

	/**
	 * Looks up a public no-argument WebView method by name and calls it on webView; any lookup or
	 * call failure is swallowed, so a missing method becomes a no-op.
	 */
	private void invokeWebViewMethod(String methodName) {	
		if (webView != null) {
			try {
				Class<WebView> webViewClass = WebView.class;
				Method method = webViewClass.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();	
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setActivityTitle(R.string.Html53332_activity_title);

		// Creates the sync manager before onResume, onPause and onPageFinished call getInstance on
		// it.
		CookieSyncManager.createInstance(this); 
		webView = (WebView)findViewById(R.id.webView1);		
		webView.setWebChromeClient(new ArchiveChromeClient());
		// The chrome client checks the same flag before it grants or denies a geolocation prompt.
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);	
		}
		webView.setWebViewClient(new ArchiveWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);  
		webView.getSettings().setDatabaseEnabled(true);  
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// SDK_INT above 7 means API level 8 or later, the first with setPluginState.
		if (Build.VERSION.SDK_INT > 7) { 
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Keeps pinch zoom working but hides the on-screen zoom buttons.
		webView.getSettings().setDisplayZoomControls(false); 
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// Hands a download to any app that can view the URL with its MIME type; if none can,
		// ExternalLinks tries to open it, and a second ActivityNotFoundException drops it
		// silently.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public final void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimetype, final long contentLength) {
				Intent dataIntent = new Intent(Intent.ACTION_VIEW);
				dataIntent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(dataIntent);
				} catch (ActivityNotFoundException e) {
					Context viewerContext = webView.getContext();
					try {
						ExternalLinks.openUrl(viewerContext, url);
					} catch (ActivityNotFoundException ignored) {
						// no app can open this download either
					}
				}
			}
		});
		
		String url = "";
		Intent intent = getIntent();
		if (intent != null) {
			url = intent.getStringExtra("com.mivorio.dev531164.app555919.NAVIGATION_PAGE");
		}
		if ((url != null) && (!url.equals(""))) {
			String assetURL = "file:///android_asset/" + "Html53332" + url;
			webView.loadUrl(assetURL);
		} else {			
			// With no extra, a recreated activity restores the back/forward history saved in
			// onSaveInstanceState; only a fresh start loads the landing URL.
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {			
				final String landingURL = getString(R.string.Html53332_webview_content);	
				webView.loadUrl(landingURL);
			}
		}
		
		final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		final AdConfig.AdPlacement defaultPosition = AdConfig.AdPlacement.CONTENT;
		
		AdManager.loadAd(this, adLayout, defaultPosition);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// The item is kept so the page callbacks can swap its icon; if a load started before the
		// menu existed, the spinner is shown now.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading)
			showRefreshProgress();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;

		// Back walks the WebView history first; only when there is no history does the key reach
		// the superclass.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView != null) {
				// The reload fires onPageStarted, which switches the refresh icon to the spinner.
				webView.reload();
			}
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}

	@Override
	protected void onPause() {
		super.onPause();

		invokeWebViewMethod("onPause"); // calls WebView.onPause through reflection where available
		// Cookie syncing stops while paused and restarts in onResume.
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, final String[] permissions,
			final int[] grantResults) {
		switch (requestCode) {
		// Code 1 is the request code the chrome client uses for location. An empty grantResults
		// counts as denial. With no pending callback the break is not reached and control falls
		// into default, passing the result to the superclass.
		case 1: {
			if ((pendingGeoCallback != null) && (pendingGeoOrigin != null)) {
				// If request is cancelled, the result arrays are empty.
				boolean permitted = ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED));
				// The final false tells the WebView not to remember this decision, so the origin
				// will prompt again next time.
				pendingGeoCallback.invoke(pendingGeoOrigin, permitted, false);
				pendingGeoCallback = null;
				pendingGeoOrigin = null;
				break;
			}
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();		
		invokeWebViewMethod("onResume"); // calls WebView.onResume through reflection where available
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Writes the WebView history into the bundle that onCreate later hands to restoreState.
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

	private final class ArchiveChromeClient extends WebChromeClient {						
		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size; an estimate of 5 MB yields a 10 MB quota.
			quotaUpdater.updateQuota(estimatedDatabaseSize * 2);			
		}	

		@Override
		public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			// Flag off means deny; permission already held means allow; otherwise the callback is
			// stored and either a rationale dialog or a direct permission request follows.
			if (geolocationEnabled) {
				if (ContextCompat.checkSelfPermission(Html53332.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;

					if (ActivityCompat.shouldShowRequestPermissionRationale(Html53332.this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
						final String request = getString(R.string.location_permission_request);
						final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Cancel answers deny through the stored callback; OK issues the
								// same request as the path with no dialog, answered later in
								// onRequestPermissionsResult.
								switch (which) {
								case DialogInterface.BUTTON_NEGATIVE:
									pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
									break;
								case DialogInterface.BUTTON_POSITIVE:
									final String[] fineLocationPermission = new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION};
									ActivityCompat.requestPermissions(Html53332.this, fineLocationPermission, 1);
									break;
								}
							}
						}; 
						final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								// Dismissing the dialog by back or a touch outside counts as
								// denial.
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};
						new android.support.v7.app.AlertDialog.Builder(Html53332.this)
						.setMessage(request)
						.setPositiveButton(android.R.string.ok, clickListener)
						.setNegativeButton(android.R.string.cancel, clickListener)
						.setOnCancelListener(cancelListener)
						.create()
						.show();
					} else {
						final String[] fineLocationPermission = new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION};
						ActivityCompat.requestPermissions(Html53332.this, fineLocationPermission, 1);
					}
				} else {
					callback.invoke(origin, true, false);
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}

	private final class ArchiveWebViewClient extends WebViewClient {
		/**
		 * Last URL this client loaded or sent to another app; an about:blank navigation reloads it
		 * instead.
		 */
		String lastUrl = "";
		
		@Override
		public final void onLoadResource(final WebView wv, final String url) {
		}


		@Override
		public final void onPageFinished(final WebView wv, final String url) {
			loading = false;
			if (refreshItem != null) {
				MenuItemCompat.setActionView(refreshItem, null);
			}
			// Writes pending cookies to storage once each page has finished.
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public final void onPageStarted(final WebView wv, final String url, final Bitmap favicon) {
			loading = true;
			showRefreshProgress();
		}

		@Override
		public final void onReceivedError(final WebView wv, final int errorCode, final String description, final String failingUrl) {
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(final WebView wv, final String url) {
			return super.shouldInterceptRequest(wv, url);
		}

		/**
		 * Returning true means this method took care of the URL; false lets the WebView load it
		 * itself.
		 */
		@Override
		public final boolean shouldOverrideUrlLoading(WebView wv, String url) {
			Uri parsedURL = null;
			String scheme = null;
			boolean handled = false;
			// A null or empty URL skips the ExternalLinks and scheme checks entirely.
			if ((url != null) && (!url.equals(""))) {
				parsedURL = Uri.parse(url);
				if (parsedURL != null) {
					scheme = parsedURL.getScheme();
				}

				// ExternalLinks gets the first chance at a URL. The scheme checks below run only
				// if it did not open it.
				if (ExternalLinks.canHandle(url)) {
					boolean opened = ExternalLinks.handle(Html53332.this, url);
					if (opened) {
						handled = true;
					}
				}

				if ((!handled) && (scheme != null)) {
					// ACTION_DIAL opens the dialer with the number filled in but places no call;
					// if no dialer exists, a toast is shown and the link still counts as handled.
					if (scheme.equals("tel")) {
						try {
							Intent intent = new Intent(Intent.ACTION_DIAL, Uri
									.parse(url));
							startActivity(intent);
							lastUrl = url;
							handled = true;
						} catch (Exception e) {
							Toast
									.makeText(getApplicationContext(),
											R.string.dialer_not_available,
											Toast.LENGTH_SHORT).show();
							handled = true;
						}
					} else if (scheme.equals("mailto")) {
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri
									.parse(url));
							startActivity(intent);
							lastUrl = url;
							handled = true;
						} catch (Exception e) {
							wv.loadUrl(url);
							lastUrl = url;
							handled = true;
						}
					} else if (scheme.equals("geo")) {
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri
									.parse(url));
							startActivity(intent);
							lastUrl = url;
							handled = true;
						} catch (Exception e) {
							wv.loadUrl(url);
							lastUrl = url;
							handled = true;
						}
					} else if (scheme.equals("market")) {
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri
									.parse(url));
							startActivity(intent);
							lastUrl = url;
							handled = true;
						} catch (Exception e) {
							wv.loadUrl(url);
							lastUrl = url;
							handled = true;
						}
					} else if (scheme.equals("vnd.youtube")) {
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri
									.parse(url));
							startActivity(intent);
							lastUrl = url;
							handled = true;
						} catch (Exception e) {
							wv.loadUrl(url);
							lastUrl = url;
							handled = true;
						}
					}
				}
			}

			if (!handled) {
				// Asset URLs always stay in the WebView; other URLs go out through ExternalLinks,
				// and any failure loads them in the WebView instead.
				if (openExternally) {
					try {						
						if (!URLUtil.isAssetUrl(url)) {
							try {
								Context viewerContext = wv.getContext();
								ExternalLinks.openUrl(viewerContext, url);
								lastUrl = url;
								handled = true;
							} catch (ActivityNotFoundException e) {
								wv.loadUrl(url);
								lastUrl = url;
								handled = true;
							}
						} else {
							wv.loadUrl(url);
							lastUrl = url;
							handled = true;
						}
					} catch (Exception e) {
						wv.loadUrl(url);
						lastUrl = url;
						handled = true;
					}
				} else if (url.equals("file:///android_asset/webkit/")) {
					// Not overridden; the WebView loads this URL itself
				} else if (url.equals("about:blank")) {				
					// Replaces the blank page with the last recorded URL and leaves lastUrl
					// unchanged.
					wv.loadUrl(lastUrl);
					handled = true;
				} else {
					// Any other URL is loaded here and recorded, so the method returns true and
					// the WebView does not load it a second time.
					wv.loadUrl(url);
					lastUrl = url;
					handled = true;
				}
			}
			return handled;
		}
	}
}
