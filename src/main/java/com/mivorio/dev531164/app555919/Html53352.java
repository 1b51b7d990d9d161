/*
 * Hosts a WebView screen that shows bundled HTML pages and decides where each tapped link goes.
 * onCreate configures the WebView, attaches ArchiveViewClient for navigation and
 * ArchiveChromeClient for storage quota and location prompts, then loads a page chosen from an
 * intent extra, saved state or a string resource. The view client's page start and finish
 * callbacks share pageLoading and refreshItem with the menu code, which swaps the refresh button
 * for a progress spinner. A location prompt parks its callback and origin in geoCallback and
 * geoOrigin until onRequestPermissionsResult answers request code 1.
 */
package com.mivorio.dev531164.app555919;

import android.Manifest;
import android.annotation.SuppressLint;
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

public class Html53352 extends MivorioActivity {
	/**
	 * Assigned in onCreate and read by the lifecycle, menu and key handlers, so those handlers
	 * rely on onCreate having run.
	 */
	WebView webView;
	/**
	 * Filled in by onCreateOptionsMenu; it stays null until the menu exists, so every use of it is
	 * null-checked.
	 */
	MenuItem refreshItem;
	int defaultIndex = -1;
	private int index = -1;
	private boolean openExternally = false;
	/**
	 * Set by the view client when a page starts or finishes, so a menu created mid-load can still
	 * show the spinner.
	 */
	private boolean pageLoading = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * The pending location prompt; it is held here between the permission request and
	 * onRequestPermissionsResult.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	
	/**
	 * Looks up a public no-argument WebView method by name through reflection and calls it on
	 * webView; if the method is absent or the call throws, the exception is swallowed and nothing
	 * happens.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			WebView target = webView;
			try {
				Method action = WebView.class.getMethod(methodName);
		        action.invoke(target);				
			} catch (NoSuchMethodException e) {
				// do nothing
			} catch (IllegalAccessException e) {
				// do nothing
			} catch (InvocationTargetException e) {
				// do nothing
			}
		}

	}
		
	private final class ArchiveViewClient extends WebViewClient {
		/**
		 * The last URL this client loaded or handed to another app; an about:blank navigation
		 * reloads this URL instead.
		 */
		String lastUrl = "";
		
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {			
			return super.shouldInterceptRequest(view, url);
		}
		
		public void onLoadResource(WebView view, String url) {
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Clears the loading flag and restores the plain refresh button, then pushes cookies
			// to storage now that the page is done.
			pageLoading = false;
			if (refreshItem != null) {
				MenuItemCompat.setActionView(refreshItem, null);
			}
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Set before showRefreshProgress so that, if the menu is not built yet,
			// onCreateOptionsMenu will show the spinner later.
			pageLoading = true;
			showRefreshProgress();
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if ((url != null) && (!url.equals(""))) {
				Uri uri = Uri.parse(url);
				String scheme = null;
				if (uri != null) {
					scheme = uri.getScheme();
				}
				if (ExternalLinks.canHandle(url)) {
					if (ExternalLinks.handle(Html53352.this, url)) {
						return true;
					}
				}
				if (scheme != null) {
					// A tel link opens the dialer with the number filled in; if no dialer starts,
					// a toast is shown and the link is still consumed, so the page does not try to
					// load it.
					if (scheme.equals("tel")) {
						try {
							Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
							startActivity(callIntent);
							lastUrl = url;
							return true;
						} catch (Exception ex) {
							Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
							return true;
						}
					} else if ((scheme.equals("mailto")) || (scheme.equals("geo")) || (scheme.equals("market"))) {
						try {
							Intent emailIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(emailIntent);
							lastUrl = url;
							return true;
						} catch (Exception ex) {
							view.loadUrl(url);
							lastUrl = url;
							return true;
						}
					} else if (scheme.equals("vnd.youtube")) { 
						try {
							Intent youtubeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(youtubeIntent);
							lastUrl = url;
							return true;
						} catch (Exception ex) {
							view.loadUrl(url);
							lastUrl = url;
							return true;
						}
					}
				}
			}
			if (openExternally) {
				try {
					if (!URLUtil.isAssetUrl(url)) {
						try {
							ExternalLinks.openUrl(view.getContext(), url);
							lastUrl = url;
						} catch (ActivityNotFoundException ex) {
							view.loadUrl(url);
							lastUrl = url;
						}
					} else {
						view.loadUrl(url);
						lastUrl = url;
					}
				} catch (Exception e) {
					view.loadUrl(url);
					lastUrl = url;
				}
			} else {
				// Only this exact asset folder URL goes back to the WebView by returning false;
				// any other URL is loaded explicitly and remembered in lastUrl.
				if (url.equals("file:///android_asset/webkit/")) {
					return false;
				} else {
					if (!url.equals("about:blank")) {
						view.loadUrl(url);
						lastUrl = url;
					} else {
						view.loadUrl(lastUrl);
					}
				}
			}
			return true;
		}
	}
	
	
	private final class ArchiveChromeClient extends WebChromeClient {
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
	            long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the size the page asked for, so an estimate of 5 MB gives a 10 MB
			// quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
		
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			// With location turned off the origin is denied at once. With it on and the permission
			// already granted, it is allowed; retain is false in both cases, so the choice is not
			// remembered for that origin.
			if (geolocationEnabled) {
				if (ContextCompat.checkSelfPermission(Html53352.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					geoCallback = callback;
					geoOrigin = origin;
					// If the user has already declined once, a dialog explains the request first:
					// OK requests the permission and Cancel or dismissing the dialog denies the
					// origin. Otherwise the permission is requested directly.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html53352.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									//Yes button clicked
									ActivityCompat.requestPermissions(Html53352.this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 1);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
									//No button clicked
									geoCallback.invoke(geoOrigin, false, false);
									break;
								}
								
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								geoCallback.invoke(geoOrigin, false, false);								
							}
							
						};
						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html53352.this);
						builder.setMessage(message)
								.setPositiveButton(android.R.string.ok, dialogClickListener)
								.setNegativeButton(android.R.string.cancel, dialogClickListener)
								.setOnCancelListener(cancelListener).create().show();
					} else {
						ActivityCompat.requestPermissions(Html53352.this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 1);
					}
				} else {
					callback.invoke(origin, true, false);
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
		
	}
	
	@Override
	public final String[] getActivityClasses() {
		// Reads the class list from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected final String getActivityTitle() {
		return "HTML Archive";
	}
	
	/**
	 * Static, so every instance of this activity shares a single helper.
	 */
	private static MivorioActivity.AdHelper licenseChecker = new MivorioActivity.AdHelper();
	
	@Override
	protected final boolean shouldShowAds() {
		return licenseChecker.isEnabled(this, "none");
	}
	
	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
	}
	
	protected final void showRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActivityTitle(R.string.Html53352_activity_title);
		
		// Must run before the CookieSyncManager.getInstance calls in onPageFinished, onPause and
		// onResume.
		CookieSyncManager.createInstance(this);
		webView = (WebView) findViewById(R.id.webView1);

		// Both clients are attached before any page is loaded, so the first navigation already
		// goes through their callbacks.
		webView.setWebChromeClient(new ArchiveChromeClient());
		
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new ArchiveViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Plugin support is only switched on above API level 7.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);			
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Zoom is handled by gestures while the on-screen zoom buttons stay hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		//  Make pages with large content wide view ports so they get zoomed out so they are no wider than the window.
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		webView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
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
		
		String homePage = "";
		Intent intent = getIntent();
		if (intent != null) {
			homePage = intent.getStringExtra("com.mivorio.dev531164.app555919.NAVIGATION_PAGE");
		}	
		if ((homePage != null) && (!homePage.equals(""))) {
			String path = "file:///android_asset/Html53352" + homePage;
			webView.loadUrl(path);
		} else {
			if (savedInstanceState != null) {
				// Restores the history saved by onSaveInstanceState when the activity is being
				// recreated without an extra.
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Html53352_webview_content));
			}
		}
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// Kept so the view client's page callbacks can change this item's action view.
		refreshItem = menu.findItem(R.id.refresh);
		// Covers a page that began loading before the menu was built.
		if (pageLoading) {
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
		// Check if the key event was the Back button and if there's history
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
	        webView.goBack();
	        return true;
	    }
	    // If it wasn't the Back key or there's no web page history, bubble up to the default
	    // system behavior (probably exit the activity)
	    return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null) {
					// The item counts as handled even when there is no WebView to reload.
					webView.reload();
				}
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the WebView through reflection along with the activity, and stops cookie syncing
		// until onResume starts it again.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		// Code 1 is the request code used by both location permission requests in
		// ArchiveChromeClient.
		case 1:
			if (geoCallback != null && geoOrigin != null) {
				// An empty result array counts as denied. The pending prompt is cleared after it
				// is answered, so a later result cannot answer it again.
				boolean granted = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
				geoCallback.invoke(geoOrigin, granted, false);
				geoCallback = null;
				geoOrigin = null;
				break;
			}
			// no pending geolocation request: fall through to the default handling
		
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Resumes the WebView and restarts the cookie syncing that onPause stopped.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Writes the WebView's history into the bundle so that onCreate can restore it.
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
