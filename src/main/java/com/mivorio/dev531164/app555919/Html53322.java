/*
 * Shows bundled HTML content in a WebView and routes link clicks, downloads, geolocation prompts
 * and the refresh menu item. onCreate attaches ChromeClient and PageClient to the WebView and then
 * picks a page: an asset path from the launching intent's extra, else saved state, else a default
 * URL string resource. PageClient sets the shared loading flag and swaps the refresh item's
 * progress view as pages start and finish; onCreateOptionsMenu shows the progress view if a load
 * began before the menu existed. A geolocation prompt parks its callback and origin in fields
 * until onRequestPermissionsResult answers it under request code 1. onPause and onResume pause and
 * resume the WebView by reflection and stop and start cookie sync.
 */
package com.mivorio.dev531164.app555919;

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

public class Html53322 extends MivorioActivity {
	/**
	 * Static, so it is shared by every instance of this activity; in the shown code only
	 * shouldShowAds reads it.
	 */
	private static MivorioActivity.AdHelper cacheHelper = new MivorioActivity.AdHelper();
	WebView webView;

	private final class ChromeClient extends WebChromeClient {
		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater updater) {
			// Grants twice the size the page estimated and ignores the current and total usage, so
			// an estimate of 5 MB yields a 10 MB quota.
			updater.updateQuota(estimatedSize * 2);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// geolocationEnabled keeps its false initializer in the shown code, so this branch is
			// skipped and each prompt is denied.
			if (geolocationEnabled) {
				if (ContextCompat.checkSelfPermission(Html53322.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					// The permission answer arrives later in onRequestPermissionsResult, so the
					// callback and origin wait here; a second prompt before that answer overwrites
					// the first.
					geoCallback = callback;
					geoOrigin = origin;

					// Should we show an explanation?
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html53322.this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
						// Show rationale dialog
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Request permission
										final String[] permissions = {android.Manifest.permission.ACCESS_FINE_LOCATION};
										// Request code 1 must match the case in
										// onRequestPermissionsResult, or the stored callback is
										// never answered.
										ActivityCompat.requestPermissions(Html53322.this, permissions, 1);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
										// Disallow
										geoCallback.invoke(geoOrigin, false, false);
										break;

									default:
										break;
								}
							}
						};
						// Cancelling the dialog, for example with the back key, denies the request
						// so the page's prompt still gets an answer.
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								geoCallback.invoke(geoOrigin, false, false);
							}
						};
						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html53322.this);
						builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
					} else {
						// No explanation needed, so just request the permission directly
						final String[] permissions = {android.Manifest.permission.ACCESS_FINE_LOCATION};
						ActivityCompat.requestPermissions(Html53322.this, permissions, 1);
					}
				} else {
					// Allow
					callback.invoke(origin, true, false);
				}
			} else {
				// Disallow
				callback.invoke(origin, false, false);
			}
		}
	}

	private final class PageClient extends WebViewClient {
		/**
		 * Last URL this client loaded or handed to another app; an about:blank navigation reloads
		 * it instead.
		 */
		String lastUrl = "";
		@Override
		public final void onLoadResource(WebView view, String url) {
		}

		@Override
		public final void onPageFinished(WebView view, String url) {
			// Clearing the action view removes the spinner that onPageStarted put on the refresh
			// item, and the sync writes this page's cookies to storage.
			loading = false;
			if (refreshItem != null) {
				MenuItemCompat.setActionView(refreshItem, null);
			}
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			loading = true;
			showRefreshProgress();
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Checks run in a fixed order: ExternalLinks first, then the tel, mailto, geo, market
			// and vnd.youtube schemes, then the externalLinks flag. Returning true means this
			// method dealt with the URL itself.
			String scheme = null;
			boolean result = false;

			if (url != null && !url.equals("")) {
				Uri uri = Uri.parse(url);
				if (uri != null) {
					scheme = uri.getScheme();
				}

				// Should we open the link in the browser?
				if (ExternalLinks.canHandle(url)) {
					// If handle returns false, the URL falls through to the scheme checks below.
					if (ExternalLinks.handle(Html53322.this, url)) {
						return true;
					}
				}

				if (scheme != null) {
					if (scheme.equals("tel")) {
						try {
							Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
							startActivity(intent);
							lastUrl = url;
							return true;
						} catch (Exception e) {
							// Still returns true, so the WebView does not try to load the tel: URL
							// itself.
							Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
							return true;
						}
					}

					if (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market")) {
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(intent);
							lastUrl = url;
							return true;
						} catch (Exception e) {
							// With no app for the intent, the URL is loaded in this WebView
							// instead.
							view.loadUrl(url);
							lastUrl = url;
							return true;
						}
					}

					if (scheme.equals("vnd.youtube")) {
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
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
			// externalLinks is initialized false and is not set elsewhere in the shown code, so
			// the else branch handles ordinary links.
			if (externalLinks) {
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
			} else {
				// Returning false leaves loading the asset root to the WebView.
				if (url.equals("file:///android_asset/webkit/")) {
					// Let the WebView handle the asset root itself
					result = false;
				} else {
					if (url.equals("about:blank")) {
						// lastUrl is not updated here, so the previous page comes back in place of
						// the blank one.
						view.loadUrl(lastUrl);
					} else {
						view.loadUrl(url);
						lastUrl = url;
					}
					result = true;
				}
			}

			return result;
		}
	}

	int selectedIndex = -1;
	MenuItem refreshItem;

	private int savedIndex = -1;

    private boolean externalLinks = false;

	private boolean loading = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;

	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	/**
	 * Looks up a public no-argument WebView method by name and calls it. A missing method or one
	 * that throws is silently ignored, and the call does nothing while webView is null.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				WebView.class.getMethod(methodName).invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	@Override
	public final String[] getActivityClasses() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return "HTML Archive";
	}

	@Override
	protected final boolean shouldShowAds() {
		return cacheHelper.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
	}

	/**
	 * refreshItem is null until the options menu is created, which is why onCreateOptionsMenu
	 * repeats this call when a load is already under way.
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

		// Set up the user interface
		setActivityTitle(R.string.Html53322_activity_title);

		// Must run before the getInstance calls in onPageFinished, onPause and onResume.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Web SQL databases go under the app's own data directory, named from its package.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// Plugin state is set only on versions newer than ECLAIR_MR1.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// Configure zoom settings
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom follows zoomEnabled, but the on-screen zoom buttons stay hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Hand downloads to an app that can view them, else open the URL externally
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				// First tries an app that views this URL and MIME type, then
				// ExternalLinks.openUrl; if both find no activity, the download is dropped.
				Intent intent = new Intent(Intent.ACTION_VIEW);
			    intent.setDataAndType(Uri.parse(url), mimetype);
			    try {
			    	startActivity(intent);
			    } catch (ActivityNotFoundException e) {
			    	try {
			    		ExternalLinks.openUrl(webView.getContext(), url);
			    	} catch (ActivityNotFoundException ignored) {
			    		// no app can open this download either
			    	}
			    }
			}
		});

		// Figure out which page to show
		String navigationPage = "";
		Intent intent = getIntent();
		if (intent != null) {
			navigationPage = intent.getStringExtra("com.mivorio.dev531164.app555919.NAVIGATION_PAGE");
		}

		if (navigationPage != null && !navigationPage.equals("")) {
			// Load the content specified in the navigation page string
			String pageUrl = "file:///android_asset/Html53322" + navigationPage;
			webView.loadUrl(pageUrl);

		} else {
			// Saved state is used only when no navigation page was passed in.
			if (savedInstanceState != null) {
				// Restore the previously saved web view state
				webView.restoreState(savedInstanceState);

			} else {
				// Load web page with default URL
				webView.loadUrl(getString(R.string.Html53322_webview_content));
			}
		}

		// Configure the ads for this activity
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		
		// A page may have started loading before the menu existed, so the spinner is applied here
		// if loading is still true.
		refreshItem = menu.findItem(R.id.refresh);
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
		// Intercept Hard Back Button
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			// Back steps through the WebView's history first; with no history the default handling
			// runs.
			webView.goBack();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null) {
					// The reload fires onPageStarted, which shows the spinner again.
					webView.reload();
				}
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();
		invokeWebViewMethod("onPause");
		// Cookie sync stops while the activity is paused; onResume starts it again.
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// With no pending callback, the break below is skipped and control falls through
				// to the default case for super to handle.
				if (geoCallback != null && geoOrigin != null) {
					boolean granted = false;

					// If request is cancelled, the result arrays are empty.
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						granted = true;
					}
					geoCallback.invoke(geoOrigin, granted, false);
					// Cleared so that a later result cannot answer a callback that has already
					// been answered.
					geoCallback = null;
					geoOrigin = null;
					break;
				}
			}

			default:
				// Let super handle it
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
		// Saved into the bundle that onCreate restores when no navigation page is given.
		super.onSaveInstanceState(outState);
		// Save the state of the web view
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
