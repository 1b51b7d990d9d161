/*
 * Shows bundled HTML asset pages, or a start URL from resources, in a WebView with JavaScript, DOM
 * storage, databases and zoom enabled. onCreate configures the view and picks the first page.
 * UrlWebViewClient decides for each link whether ExternalLinks, another app or the WebView handles
 * it, and its page callbacks drive the loading flag and refresh spinner shared with the options
 * menu. PermissionWebChromeClient turns a page's location prompt into a runtime permission request
 * with code 1, keeping the callback and origin in fields until onRequestPermissionsResult answers.
 * Lifecycle methods forward pause and resume to the WebView and start and stop cookie syncing.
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
import android.support.v4.view.MenuItemCompat;
import android.view.KeyEvent;
import android.view.Menu;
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

public class Html50152 extends MivorioActivity {
	/**
	 * Static, so one helper is shared by every instance of this activity.
	 */
	private static MivorioActivity.AdHelper adHelper = new MivorioActivity.AdHelper();
	/**
	 * -1 marks the mode as not yet read; onCreate fills it once.
	 */
	int adMode = -1;
	WebView webView;
	MenuItem refreshItem;
	private int pendingFlag = -1;
	private boolean openExternally = false;
	private boolean loading = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	/**
	 * Looks the public no-argument method up by name at run time; if it is missing or throws, the
	 * call is silently skipped.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException ignored) {
			} catch (IllegalAccessException ignored) {
			} catch (InvocationTargetException ignored) {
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
		return adHelper.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
	}

	/**
	 * Swaps the refresh icon for an indeterminate progress view. Before the menu exists it does
	 * nothing, and onCreateOptionsMenu applies it later.
	 */
	protected final void showLoadingIndicator() {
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
		if (adMode == -1) {
			adMode = AdModeHelper.getAdMode(this);
		}
		setActivityTitle(R.string.Html50152_activity_title);
		// Creates the cookie sync instance that onPause, onResume and onPageFinished fetch with
		// getInstance.
		CookieSyncManager.createInstance(this);
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new PermissionWebChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new UrlWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// For a package "x.y" this gives "/data/data/x.y/databases/".
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// One flag drives all five zoom settings; on-screen zoom buttons stay hidden, so zooming
		// is by gesture only.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Offers a download to a viewer for its URL and MIME type, then falls back to
		// ExternalLinks.openUrl, and drops it if neither finds an app.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public final void onDownloadStart(final String url, final String userAgent,
							  final String contentDisposition, final String mimetype, final long contentLength) {
				// Try to launch a viewer for the content.
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException exception) {
					try {
						ExternalLinks.openUrl(webView.getContext(), url);
					} catch (ActivityNotFoundException ignored) {
						// no app can open this download either
					}
				}
			}
		});
		String firstPage = "";
		final Intent intent = getIntent();
		if (intent != null) {
			firstPage = intent.getStringExtra("com.mivorio.dev531164.app555919.NAVIGATION_PAGE");
		}

		if (firstPage != null && !firstPage.equals("")) {
			String url = "file:///android_asset/Html50152" + firstPage;
			webView.loadUrl(url);
		} else {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Html50152_webview_content));
			}
		}

		final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		// A page that started loading before the menu existed gets its spinner here.
		if (loading) {
			showLoadingIndicator();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent keyEvent) {
		// Back walks the WebView history first and leaves the activity only when there is none.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, keyEvent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView != null) {
				webView.reload();
			}
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the WebView's work and cookie syncing; onResume restarts both.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		// Code 1 matches the requests made by PermissionWebChromeClient. Access is allowed only if
		// the first result is granted, so an empty result from an interrupted request denies. The
		// false argument asks the WebView not to remember the decision. Clearing the fields sends
		// any later result to the superclass.
		case 1: {
			if (geoCallback != null && geoOrigin != null) {
				boolean allow = false;
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					allow = true;
				}
				geoCallback.invoke(geoOrigin, allow, false);
				geoCallback = null;
				geoOrigin = null;
				break;
			}
			// No pending location request: falls through to the default handling.
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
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
		// Pairs with restoreState in onCreate, which uses it only when no NAVIGATION_PAGE extra is
		// given.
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

	private final class PermissionWebChromeClient extends WebChromeClient {
		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
							  long totalUsedQuota, WebStorage.QuotaUpdater updater) {
			// Grants twice the estimated size, so a 5 MB estimate raises the quota to 10 MB.
			updater.updateQuota(estimatedSize * 2);
		}

		/**
		 * Denies at once when geolocationEnabled is false, and allows at once when fine location
		 * is already granted. Otherwise a rationale dialog or the permission result answers later.
		 */
		@Override
		public final void onGeolocationPermissionsShowPrompt(String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Html50152.this,
						Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					// Stored before any dialog or request, so whichever path answers uses the same
					// callback and origin.
					geoCallback = callback;
					geoOrigin = origin;
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html50152.this,
							Manifest.permission.ACCESS_FINE_LOCATION)) {
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int button) {
								switch(button) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Html50152.this,
										new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									// Both the cancel button and dismissing the dialog deny
									// without remembering the choice.
									geoCallback.invoke(geoOrigin, false, false);
									break;
								}
							}
						};
						DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								geoCallback.invoke(geoOrigin, false, false);
							}
						};
						new android.support.v7.app.AlertDialog.Builder(Html50152.this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
					} else {
						ActivityCompat.requestPermissions(Html50152.this,
							new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
					}
				} else {
					callback.invoke(origin, true, false);
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}

	private final class UrlWebViewClient extends WebViewClient {
		/**
		 * The last URL this client loaded or handed off, starting empty; an about:blank navigation
		 * reloads it instead.
		 */
		String lastUrl;

		public UrlWebViewClient() {
			lastUrl = "";
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(final WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public final boolean shouldOverrideUrlLoading(final WebView view, String url) {
			// Order of checks: ExternalLinks first, then the tel, mailto, geo, market and
			// vnd.youtube schemes, then the openExternally rule, and finally loading in this
			// WebView.
			if (url != null && !url.equals("")) {
				String scheme = null;
				final Uri builtUri = Uri.parse(url);
				if (builtUri != null) {
					scheme = builtUri.getScheme();
				}
				// If ExternalLinks can handle the URL but its handle call returns false, the later
				// checks still run.
				if (ExternalLinks.canHandle(url) && ExternalLinks.handle(Html50152.this, url)) {
					return true;
				}
				if (scheme != null) {
					// A tel link always counts as handled; without a dialer the user gets a toast
					// and nothing loads.
					if (scheme.equals("tel")) {
						try {
							final Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
							startActivity(intent);
							lastUrl = url;
							return true;
						} catch (Exception e) {
							Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
							return true;
						}
					} else if (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market")) {
						try {
							final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(intent);
							lastUrl = url;
							return true;
						} catch (Exception e) {
							// With no app for the intent, the WebView tries the URL itself.
							view.loadUrl(url);
							lastUrl = url;
							return true;
						}
					} else if (scheme.equals("vnd.youtube")) {
						try {
							final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(intent);
							lastUrl = url;
							return true;
						} catch (Exception e) {
							view.loadUrl(url);
							lastUrl = url;
							return true;
						}
					}
				}
			}
			// Sends every non-asset URL to another app, keeps asset pages inside, and loads in the
			// WebView on any failure.
			if (openExternally) {
				try {
					if (!URLUtil.isAssetUrl(url)) {
						try {
							ExternalLinks.openUrl(view.getContext(), url);
							lastUrl = url;
							return true;
						} catch (ActivityNotFoundException e) {
							view.loadUrl(url);
							lastUrl = url;
							return true;
						}
					} else {
						view.loadUrl(url);
						lastUrl = url;
						return true;
					}
				} catch (Exception e) {
					view.loadUrl(url);
					lastUrl = url;
					return true;
				}
			} else if (!url.equals("file:///android_asset/webkit/")) {
				if (!url.equals("about:blank")) {
					view.loadUrl(url);
					lastUrl = url;
				} else {
					view.loadUrl(lastUrl);
				}
				return true;
			}
			return false;
		}

		@Override
		public final void onLoadResource(WebView view, String url) {
		}

		@Override
		public final void onPageFinished(WebView view, String url) {
			// Clears the loading flag and spinner and flushes cookies once a page completes.
			loading = false;
			if (refreshItem != null) {
				MenuItemCompat.setActionView(refreshItem, null);
			}
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Marks loading so that a menu created later still shows the spinner.
			loading = true;
			showLoadingIndicator();
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}
	}
}
