/*
 * Shows web content in a WebView inside a MivorioActivity screen, picking the first page at
 * creation from an asset page named by an intent extra, the saved state, or a URL from string
 * resources. PageClient decides where each clicked link goes: tel, mailto, geo, market and
 * vnd.youtube links are sent to other apps through intents, and other links load in the same view.
 * Page start and finish toggle a spinner on the refresh menu item through the shared pageLoading
 * flag. ChromeClient raises storage quotas and answers geolocation prompts, keeping the callback
 * and origin in fields until onRequestPermissionsResult answers them under request code 1.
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

public class Html53380 extends MivorioActivity {
	/**
	 * One static helper is shared by every instance of this screen; shouldShowAds asks it with the
	 * key "none".
	 */
	private static AdHelper mivorioHelper = new AdHelper();

	/**
	 * Helper function to call a method on the webview by reflection.
	 * @param methodName The name of the WebView method to call.
	 */
	private void callWebViewMethod(final String methodName) {
		if (webView != null) {
			try {
				// getMethod finds only a public method with no parameters. Every reflection
				// failure is swallowed, including exceptions thrown inside the called method
				// (wrapped as InvocationTargetException), so a missing method makes the call a
				// silent no-op.
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException e) { }
			catch (IllegalAccessException e) { }
			catch (InvocationTargetException e) { }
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
		return mivorioHelper.isEnabled(this, "none");
	}
	
	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		super.setActivityTitle(R.string.Html53380_activity_title);
	
		
		// Creating the singleton here must come before CookieSyncManager.getInstance() in
		// onResume, onPause and onPageFinished, which throws IllegalStateException if no instance
		// exists.
		CookieSyncManager.createInstance(this);
		// The content view must contain webView1 by this point, or webView stays null and the
		// settings calls below throw.
		webView = (WebView) findViewById(R.id.webView1);

		// Enable basic webview tweaks
		webView.setWebChromeClient(new ChromeClient());
		  
		// geolocationEnabled keeps its default of false, so this is skipped and ChromeClient
		// answers every location prompt with a denial.
		if(geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new PageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
	
		webView.getSettings().setDatabaseEnabled(true);
		// The path is built from the package name, so package "a.b" gives
		// "/data/data/a.b/databases/".
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);


		
		// Adjust plugin state, if supported
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			// Guarded because setPluginState is absent on API level 7 (ECLAIR_MR1) and below.
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);		
		}

		// Disable zoom controls overlay
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom follows zoomEnabled, but the on-screen zoom buttons are always hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
	
		// Overview mode and wide viewport also follow zoomEnabled, so with zoom on, pages open
		// scaled to fit the screen width.
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		// Setup content download handler for webview
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, 
									final String mimetype, final long contentLength) {
				// Hands the download URL and its MIME type to any app that can view it. If none
				// exists, ExternalLinks.openUrl is tried, and if that also throws
				// ActivityNotFoundException the download is dropped without feedback.
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (final ActivityNotFoundException e) {
					try {
						ExternalLinks.openUrl(webView.getContext(), url);
					} catch (ActivityNotFoundException ignored) {
						// no app can open this download either
					}
				} 
			}
		});
		
		// Initialize web content for the page. If a URI was passed to the intent, then load it
		// as a page, otherwise load the a custom web page specified in the resources.
		String navigationPage = "";
		Intent intent = getIntent();
		if (intent != null) {
			// getStringExtra returns null when the extra is absent, so navigationPage can be null
			// as well as empty; the check below covers both.
			navigationPage = intent.getStringExtra(NAVIGATION_PAGE_PARAM);
		}
		
		// Either load a navigation page based on the NAVIGATION_PAGE_PARAM, restore the saved state,
		// or load a web page based on the webview url in the strings resources.
		if (navigationPage != null && !navigationPage.equals("")) {
			StringBuilder navUrl = new StringBuilder("file:///android_asset/");
			navUrl.append("Html53380");
			navUrl.append(navigationPage);
			
			webView.loadUrl(navUrl.toString());
		} else if (savedInstanceState != null) {
			// Saved state is used only when no navigation page was passed; it restores the history
			// that onSaveInstanceState stored with saveState.
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Html53380_webview_content));
		}
		
		// Setup ad frame
		// Get layout for ad and inialize it
		LinearLayout adFrame = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adFrame, AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);

		// refreshItem is kept so the page callbacks can swap its view. If a page is already
		// loading when the menu is built, the spinner is shown at once instead of waiting for the
		// next onPageStarted.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading) showRefreshProgress();

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView != null) {
				// reload fires onPageStarted again, which brings back the spinner.
				webView.reload();
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Override backbutton to send pages back if we can
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Writes the WebView history into the same bundle that onCreate passes to restoreState.
		webView.saveState(outState);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Called by reflection, so the WebView is resumed where the method exists and nothing
		// happens otherwise; onPause mirrors this.
		this.callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	protected void onPause() {
		super.onPause();
		this.callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			// Answer the pending geolocation request with the permission result
			if (autoRequestPermissionCallback != null && autoRequestPermissionOrigin != null) {
				// An empty grantResults array, as when the request is cancelled, counts as a
				// denial.
				boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
				autoRequestPermissionCallback.invoke(autoRequestPermissionOrigin, granted, false);
				// Clearing both fields stops a later result with code 1 from answering the same
				// callback twice.
				autoRequestPermissionCallback = null;
				autoRequestPermissionOrigin = null;
				break;
			}
			// fall through when no request is pending
		default:
			// Other request codes, and code 1 with no pending geolocation prompt, go to the
			// superclass.
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Routes link clicks and drives the loading indicator. lastUrl holds the last URL this client
	 * loaded or handed to another app.
	 */
	private final class PageClient extends WebViewClient {
		String lastUrl = "";

		@Override
		public final void onPageStarted(final WebView view, final String url,
				final Bitmap favicon) {
			// Read by onCreateOptionsMenu so a menu built mid-load still shows the spinner.
			pageLoading = true;
			showRefreshProgress();
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean handled;
			if (url != null && !url.equals("")) {
				Uri uri = Uri.parse(url);
				String scheme = null;
				if (uri != null) {
					scheme = uri.getScheme();
				}

				// Prompt to open external urls if needed.
				if (ExternalLinks.canHandle(url)) {
					// Returns only when ExternalLinks reports the link handled; otherwise the
					// scheme checks below still run.
					handled = ExternalLinks.handle(Html53380.this, url);
					if (handled) {
						return(true);
					}
				}

				// Check for special content links and process them appropriately
				if (scheme != null) {
					if (scheme.equals("tel")) {
						// Process telephone number links
						try {
							Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
							startActivity(intent);
							lastUrl = url;
							return true;
						} catch (Exception ex) {
							Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
						}
						return true;
					} else if (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market")) {
						// Process mailto, geo, and market links
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(intent);
							lastUrl = url;
							return true;
						} catch (Exception e) {
							// With no app for the link, it is loaded in the view instead, and true
							// is still returned.
							view.loadUrl(url);
							lastUrl = url;
							return true;
						}
					} else if (scheme.equals("vnd.youtube")) {
						// Process youtube links
						try {
							// Same pattern as mailto: an outside app first, else the view loads
							// the link.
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

			// Setup page fully if we should open links externally
			handled = true;
			// openExternally defaults to false, so the branch below it normally runs. When true,
			// non-asset URLs leave the app and asset URLs stay in the view.
			if (openExternally) {
				try {
					// Open normal content in external browser
					if (!URLUtil.isAssetUrl(url)) {
						try {
							ExternalLinks.openUrl(view.getContext(), url);
							lastUrl = url;
							handled = true;
						} catch (final ActivityNotFoundException e) {
							// If we can't find a browser, then handle the link inline
							view.loadUrl(url);
							lastUrl = url;
							handled = true;
						} 
					} else {
						// Non-external urls should be handled normally
						view.loadUrl(url);
						lastUrl = url;
						handled = true;
					}
				} catch (Exception e) {
					// If we can't find a browser, then handle the link inline
					view.loadUrl(url);
					lastUrl = url;
					handled = true;
				}
			} else if (!url.equals("file:///android_asset/webkit/")) {
				// about:blank is replaced by reloading lastUrl, so after visiting page A a link to
				// about:blank loads A again.
				if (!url.equals("about:blank")) {
					view.loadUrl(url);
					lastUrl = url;
				} else {
					// Reload the last url instead of a blank page
					view.loadUrl(lastUrl);
				}
				handled = true;
			} else handled = false;

			return(handled);
			
		}
		
		
		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			// Defers to the default, which returns null, so every resource loads normally.
			return (super.shouldInterceptRequest(view, url));
		}

		@Override
		public final void onLoadResource(final WebView view, final String url) {

		}

		@Override
		public final void onPageFinished(final WebView view, final String url) {
			// Clears the flag and removes the spinner; the sync then writes the session cookies to
			// storage.
			pageLoading = false;
			if (refreshItem != null) {
				MenuItemCompat.setActionView(refreshItem, null);
			}
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public final void onReceivedError(final WebView webView, final int errorCode,
				final String description, final String failingUrl) {

		}
	}

	private final class ChromeClient extends WebChromeClient {
		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// The requested quota is granted as twice the estimated size, so a 5 MB estimate gets
			// a 10 MB quota; the current quota and totalQuota are not considered.
			quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
		}

	    @Override
	    public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
	    	if(geolocationEnabled) {
	    		// Check for location permission at runtime
	    		if (ContextCompat.checkSelfPermission(Html53380.this,Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
	    			// Keep the callback and origin for later use.
	    			autoRequestPermissionCallback = callback;
	    			// The stored pair is answered later by the dialog listeners or by
	    			// onRequestPermissionsResult.
	    			autoRequestPermissionOrigin = origin;
	    			
	    		    // When the system says a reason should be shown, a dialog explains the request
	    		    // before asking; otherwise the permission is asked for directly.
	    		    if (ActivityCompat.shouldShowRequestPermissionRationale(Html53380.this,Manifest.permission.ACCESS_FINE_LOCATION)) {
	    		    	String message = getString(R.string.location_permission_request);
	    		    	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch(which) {
								case DialogInterface.BUTTON_POSITIVE:
									// Code 1 matches the case handled in
									// onRequestPermissionsResult.
									ActivityCompat.requestPermissions(Html53380.this,new String[]{Manifest.permission.ACCESS_FINE_LOCATION},1);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									// Denies location to the page; the last argument false means
									// the choice is not remembered for that origin.
									autoRequestPermissionCallback.invoke(autoRequestPermissionOrigin, false, false);
									break;
								}
								
							}
	    		    	};
	    		    	DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Dismissing the dialog without a button also denies location.
								autoRequestPermissionCallback.invoke(autoRequestPermissionOrigin, false, false);
							}
						};
	    		        new android.support.v7.app.AlertDialog.Builder(Html53380.this)
	    		            .setMessage(message)
	    		            .setPositiveButton(android.R.string.ok, listener)
	    		            .setNegativeButton(android.R.string.cancel, listener)
	    		            .setOnCancelListener(cancelListener)
	    		            .create()
	    		            .show();
	    		    } else {
	    		    	// An additional rationale should not be shown - just request permission.
	    		        ActivityCompat.requestPermissions(Html53380.this,new String[]{Manifest.permission.ACCESS_FINE_LOCATION},1);
	    		    }

	    		} else {
	    			// We have the needed persmissions at runtime, allow geolocation in webview
	    			callback.invoke(origin, true, false);
	    		}
	    	} else {
	    		// Geolocation is disabled, don't use it
	    		callback.invoke(origin, false, false);
	    	}
	    }
	}

	int pendingRequest = -1;
	private int pendingRequestCode = -1;
	
	/**
	 * Assigned in onCreate and read by the download listener, the lifecycle methods and the
	 * back-key handling.
	 */
	WebView webView;
	/**
	 * Null until onCreateOptionsMenu runs, so every user checks it first.
	 */
	MenuItem refreshItem;

	private boolean openExternally = false;
	private boolean pageLoading = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;

	/**
	 * Holds a geolocation prompt waiting for the runtime permission result; it is null when
	 * nothing is pending.
	 */
	private GeolocationPermissions.Callback autoRequestPermissionCallback = null;
	private String autoRequestPermissionOrigin = null;
	
	/**
	 * Intent extra key whose value names a page under this screen's asset folder.
	 */
	private final static String NAVIGATION_PAGE_PARAM = "com.mivorio.dev531164.app555919.NAVIGATION_PAGE";

	/**
	 * Replaces the refresh icon with an indeterminate progress view; onPageFinished restores the
	 * icon by clearing the action view.
	 */
	protected final void showRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
		}
	}
}
