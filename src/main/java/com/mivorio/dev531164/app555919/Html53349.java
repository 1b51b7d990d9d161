/*
 * Displays bundled HTML asset pages in a WebView, with an ad in a layout beneath it. onCreate sets
 * up the view with ChromeClient, which handles quota growth and location prompts, and PageClient,
 * which handles link routing and load tracking. It then chooses the start page from an intent
 * extra, from saved state or from a string resource, in that order. The pageLoading flag and
 * refreshMenuItem let the page callbacks and the menu agree on when the refresh spinner shows. A
 * location prompt awaiting a runtime permission waits in pendingGeoCallback and pendingGeoOrigin
 * until onRequestPermissionsResult resolves it.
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

public class Html53349 extends MivorioActivity {
	/**
	 * A static instance, shared across all instances of this activity and read only by
	 * shouldShowAds.
	 */
	private static AdHelper licenseChecker = new MivorioActivity.AdHelper();
	WebView webView;
	MenuItem refreshMenuItem;
	int pageIndex = -1;
	private int savedState = -1;
	/**
	 * When set, links no handler claims, other than asset URLs, are opened outside the app through
	 * ExternalLinks.openUrl.
	 */
	private boolean openExternally = false;
	/**
	 * True from onPageStarted until onPageFinished; lets onCreateOptionsMenu show the spinner when
	 * the menu is built in the middle of a load.
	 */
	private boolean pageLoading = false;
	/**
	 * Controls both the WebView geolocation setting and the prompt answer; while it stays false,
	 * every origin is denied.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * These two fields live from a permission request until its result arrives, and are then reset
	 * to null.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	/**
	 * Looks up and calls a public no-argument WebView method by name through reflection. Nothing
	 * happens when webView is null, and lookup or invocation errors are swallowed.
	 */
	private void callWebView(String methodName) {
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
				// nothing to do
			} catch (IllegalAccessException e) {
				// nothing to do
			} catch (InvocationTargetException e) {
				// nothing to do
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

	/**
	 * Reports the shared helper's answer for the key "none", written as an if/return pair.
	 */
	@Override
	protected final boolean shouldShowAds() {
		if (licenseChecker.isEnabled(this, "none")) {
			return true;
		}
		return false;
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
	}

	/**
	 * Puts an indeterminate progress layout in place of the refresh icon once onCreateOptionsMenu
	 * has stored the item; onPageFinished removes it again.
	 */
	protected final void showRefreshProgress() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
		}
	}

	private class ChromeClient extends WebChromeClient {

		/**
		 * Raises the quota to double the estimate; for example, an estimate of 3 MB yields a 6 MB
		 * quota.
		 */
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater){
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		/**
		 * Refuses immediately when geolocation is off and grants immediately when fine location is
		 * already held. Otherwise it saves the callback and asks the user, possibly after an
		 * explanation dialog. Every invoke passes false for retain, so the WebView asks again next
		 * time.
		 */
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (Html53349.this.geolocationEnabled) {
				if (ContextCompat.checkSelfPermission(Html53349.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					// Saved first, so the answer can come later from the dialog or from
					// onRequestPermissionsResult.
					Html53349.this.pendingGeoCallback = callback;
					Html53349.this.pendingGeoOrigin = origin;

					// Should we show an explanation?
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html53349.this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
						// Show an expanation to the user *asynchronously* -- don't block
						// this thread waiting for the user's response! After the user
						// sees the explanation, try again to request the permission.
						String rationale = getString(R.string.location_permission_request);
						// Show something to the user and wait for response asynchronously
						DialogInterface.OnClickListener yesno = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which){
									// Uses request code 1, which onRequestPermissionsResult ties
									// back to the saved callback.
									case DialogInterface.BUTTON_POSITIVE:
										//Yes button clicked
										ActivityCompat.requestPermissions(Html53349.this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);
										break;

									// The cancel button denies the origin without a system
									// permission request.
									case DialogInterface.BUTTON_NEGATIVE:
										//No button clicked
										Html53349.this.pendingGeoCallback.invoke(Html53349.this.pendingGeoOrigin, false, false);
										break;
								}
							}
						};
						// A dismissal without a button press, such as back or an outside tap,
						// denies the origin too.
						DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								Html53349.this.pendingGeoCallback.invoke(Html53349.this.pendingGeoOrigin, false, false);
							}
						};
						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html53349.this);
						builder.setMessage(rationale).setPositiveButton(android.R.string.ok, yesno).setNegativeButton(android.R.string.cancel, yesno).setOnCancelListener(onCancelListener).create().show();
					} else {
						// No explanation needed, we can request the permission.
						ActivityCompat.requestPermissions(Html53349.this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);
					}
				} else {
					callback.invoke(origin, true, false);
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}
	
	/**
	 * Decides where each navigation goes and mirrors page loads in the refresh spinner. lastUrl
	 * tracks the most recent address loaded or sent elsewhere.
	 */
	private class PageClient extends WebViewClient {

		String lastUrl = "";
		
		@Override
		public void onLoadResource(WebView view, String url) {
		}

		/**
		 * Ends the loading state, puts the refresh icon back, and syncs cookies to storage.
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			pageLoading = false;
			if (refreshMenuItem != null) {
				MenuItemCompat.setActionView(refreshMenuItem, null);
			}
			CookieSyncManager.getInstance().sync();
		}

		/**
		 * Marks a load in progress and shows the spinner if the menu already exists.
		 */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			pageLoading = true;
			showRefreshProgress();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * A true result means this method handled the URL, sometimes by loading it into the view
		 * itself; false lets the WebView load it normally. Checks run in order: ExternalLinks
		 * first, then the tel, mailto, geo, market and vnd.youtube schemes, then in-view loading.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean result = false;
			if ((url != null) && (!url.equals(""))) {
				String scheme = null;
				// A URL with no scheme, such as "page.html", leaves scheme null and skips the
				// scheme branches.
				Uri uri = Uri.parse(url);
				if (uri != null) {
					scheme = uri.getScheme();
				}
				if (ExternalLinks.canHandle(url) && ExternalLinks.handle(Html53349.this, url)) {
					result = true;
				} else if (scheme != null) {
					// "tel:5551234" opens the dialer prefilled with the number. Without a dialer,
					// a short toast appears, and the link is still consumed.
					if (scheme.equals("tel")) {
						try {
							Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
							Html53349.this.startActivity(intent);
							lastUrl = url;
						} catch (Exception e) {
							Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
						}
						result = true;
					} else if ((scheme.equals("mailto")||scheme.equals("geo")||scheme.equals("market"))) {
						// When no app handles ACTION_VIEW for these schemes, the URL loads in the
						// view as a fallback.
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							Html53349.this.startActivity(intent);
							lastUrl = url;
						} catch (Exception e) {
							view.loadUrl(url);
							lastUrl = url;
						}
						result = true;
					} else if (scheme.equals("vnd.youtube")) {
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							Html53349.this.startActivity(intent);
							lastUrl = url;
						} catch (Exception e) {
							view.loadUrl(url);
							lastUrl = url;
						}
						result = true;
					}
				}
			}
			// Only links that ExternalLinks did not take and that carry none of the listed schemes
			// reach here.
			if (!result) {
				if (openExternally) {
					try {
						// Asset URLs stay in the view, and other URLs try ExternalLinks.openUrl;
						// an error in either path falls back to view.loadUrl.
						if (!URLUtil.isAssetUrl(url)) {
							try {
								ExternalLinks.openUrl(view.getContext(), url);
								lastUrl = url;
								result = true;
							} catch (ActivityNotFoundException e) {
								view.loadUrl(url);
								lastUrl = url;
								result = true;
							}
						} else {
							view.loadUrl(url);
							lastUrl = url;
							result = true;
						}
					} catch (Exception e) {
						view.loadUrl(url);
						lastUrl = url;
						result = true;
					}
				} else if (!url.equals("file:///android_asset/webkit/")) {
					// The webkit asset folder returns false and is loaded by the WebView itself.
					// about:blank loads lastUrl again without changing it.
					if (!url.equals("about:blank")) {
						view.loadUrl(url);
						lastUrl = url;
					} else {
						view.loadUrl(lastUrl);
					}
					result = true;
				}
			}
			return result;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * CookieSyncManager is created before any callback can call getInstance on it. Both clients
	 * are set before the first load, so that load is tracked too.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setActivityTitle(R.string.Html53349_activity_title);

		CookieSyncManager.createInstance(this);

		webView = (WebView)findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled){
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Databases go to the app's private databases directory.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Plugin state needs API level 8 or above.
		if (Build.VERSION.SDK_INT >= 8) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// Zoom support, overview mode and wide viewport all follow zoomEnabled, but the zoom
		// buttons are never drawn.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		webView.setDownloadListener(new DownloadListener()
		{
			// Tries an app that views the download's MIME type, then ExternalLinks.openUrl; if
			// neither finds an activity, nothing happens.
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
			{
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

		String navigationPage = "";
		Intent intent = getIntent();
		if (intent != null) {
			navigationPage = intent.getStringExtra("com.mivorio.dev531164.app555919.NAVIGATION_PAGE");
		}
		
		if ((navigationPage != null) && (!navigationPage.equals(""))){
			String url = "file:///android_asset/Html53349" + navigationPage;
			webView.loadUrl(url);
		} else if(savedInstanceState != null) {
			// Restores the history that onSaveInstanceState stored with saveState.
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Html53349_webview_content));
		}
		
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// Saved so the page callbacks can swap its action view; the spinner is shown now if a load
		// began before the menu existed.
		this.refreshMenuItem = menu.findItem(R.id.refresh);
		if (this.pageLoading) {
			this.showRefreshProgress();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * While the view has history, back goes to the previous page; otherwise the default key
	 * handling runs.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		// The reload fires onPageStarted, so the spinner reappears.
		case R.id.refresh:
			if (webView != null) {
				webView.reload();
			}
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Forwards the pause to the view by reflection and stops cookie syncing; onResume resumes
	 * both.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		callWebView("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	/**
	 * Code 1 resolves the saved location callback from the first grant result, and an empty result
	 * array counts as denied. Without a pending callback and origin, the case falls through to
	 * default, which passes the result to the superclass like any other code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (Html53349.this.pendingGeoCallback != null && Html53349.this.pendingGeoOrigin != null) {
					// If request is cancelled, the result arrays are empty.
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						Html53349.this.pendingGeoCallback.invoke(Html53349.this.pendingGeoOrigin, true, false);
					} else {
						Html53349.this.pendingGeoCallback.invoke(Html53349.this.pendingGeoOrigin, false, false);
					}
					// Resetting both fields routes any later result for code 1 to the superclass.
					Html53349.this.pendingGeoCallback = null;
					Html53349.this.pendingGeoOrigin = null;
					break;
				}
			}
			// falls through to the default handling when no location request is pending
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		callWebView("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	/**
	 * Saves the view's history for restoreState in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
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
