/*
 * Shows HTML pages in a single WebView, choosing the first page from an intent extra, then saved
 * state, then a string resource. A PageClient decides for each link whether to pass it to another
 * app or load it in place. It also sets the loading flag and swaps the refresh item's spinner as
 * pages start and finish. A ChromeClient answers database quota requests and geolocation prompts.
 * When location permission is still needed, it parks the callback and origin in fields that
 * onRequestPermissionsResult later answers and clears.
 */
package com.mivorio.dev531164.app555919;

import android.Manifest;
import android.app.Dialog;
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

public class Html53370 extends MivorioActivity {
	/**
	 * Static, so one helper serves every instance of this class; shouldShowAds asks it with the
	 * key "none".
	 */
	private static MivorioActivity.AdHelper adChecker = new MivorioActivity.AdHelper();
	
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
		return adChecker.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
	}
	
	/**
	 * Assigned in onCreateOptionsMenu and null until the menu exists, so every spinner update
	 * checks it first.
	 */
	MenuItem refreshItem;
	
	/**
	 * Replaces the refresh item with an indeterminate progress layout; onPageFinished sets the
	 * action view back to null to bring the icon back.
	 */
	protected final void showRefreshProgress() {
		if (refreshItem != null)
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
	}

	/**
	 * Calls a public no-argument WebView method by name through reflection, so a name absent on
	 * the running API level is skipped instead of failing; exceptions thrown by the method itself
	 * are swallowed as well.
	 */
	private void invokeWebViewMethod(String name) {
		if (webView != null) {
			try {
				WebView.class.getMethod(name).invoke(webView);
			} catch (NoSuchMethodException e) {
				// Not available on this API version
			} catch (IllegalAccessException e) {
				// Shouldn't happen, since WebView should allow access to the method
			} catch (InvocationTargetException e) {
				// The method would have thrown an exception
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	int retryCount = -1;
	WebView webView;
	private int lastProgress = -1;
	/**
	 * While false, every link that no scheme branch claims goes to the in-place loading path of
	 * shouldOverrideUrlLoading.
	 */
	private boolean openExternally = false;
	/**
	 * Kept so that a menu built in the middle of a load can still show the spinner.
	 */
	private boolean loading = false;
	/**
	 * While false, setGeolocationEnabled is never applied and every geolocation prompt is denied
	 * at once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One switch drives built-in zoom, zoom support, overview mode and wide viewport together; the
	 * on-screen zoom buttons stay hidden either way.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Held between a geolocation prompt and the permission result; onRequestPermissionsResult
	 * answers the callback and resets both fields to null.
	 */
	private GeolocationPermissions.Callback pendingCallback = null;
	private String pendingOrigin = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set the action bar title
		setActivityTitle(R.string.Html53370_activity_title);

		// The sync manager must exist before onPageFinished, onPause and onResume call getInstance
		// on it.
		CookieSyncManager.createInstance(this);

		webView = (WebView)findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		// Applied only when the flag is true, which matches the prompt handler granting access
		// only under the same flag.
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/"+ getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Plugin state is set only on API levels above 7.
		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
		// A download is offered to any app that can view the URL with its MIME type. If none
		// exists, ExternalLinks.openUrl is tried, and if that also finds no app, the download is
		// dropped without notice.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException ex) {
					try {
						ExternalLinks.openUrl(webView.getContext(), url);
					} catch (ActivityNotFoundException ignored) {
						// no app can open this download either
					}
				}
			}
		});
		
		String startupPage = "";
		final Intent intent = getIntent();
		if (intent != null) {
			startupPage = intent.getStringExtra("com.mivorio.dev531164.app555919.NAVIGATION_PAGE");
		}
		// If this activity's intent contains a page to load, use that
		if (startupPage != null && !startupPage.equals("")) {
			webView.loadUrl("file:///android_asset/Html53370" + startupPage);
		// Restore web view's last page
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		// Load the page assigned with this activity
		} else {
			String url = getResources().getString(R.string.Html53370_webview_content);
			webView.loadUrl(url);
		}

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private final class ChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size: an estimate of 5 MB yields a 10 MB quota,
			// regardless of the current quota passed in.
			quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
		}
	    
	    @Override
	    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {

	    	if (geolocationEnabled) {
		        // Without the location permission, the callback and origin are parked. Either a
		        // rationale dialog or a direct system request follows, and the answer comes later
		        // through onRequestPermissionsResult.
		        if (ContextCompat.checkSelfPermission(Html53370.this, android.Manifest.permission.ACCESS_FINE_LOCATION)
		            != PackageManager.PERMISSION_GRANTED) {
		
		            pendingCallback = callback; // save the callback so we can answer the WebChromeClient later
		            pendingOrigin = origin;
		
		            // Check whether the request should be explained to the user first.
		            if (ActivityCompat.shouldShowRequestPermissionRationale(Html53370.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
		
		            // Show a dialog to explain why we need the permission and make the request again.
		
		            final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
		                @Override
		                public void onClick(DialogInterface dialog, int which) {
		                    switch (which) {
		                        case Dialog.BUTTON_POSITIVE:
		                            // OK starts the system request, whose result arrives in
		                            // onRequestPermissionsResult under REQUEST_GEO.
		                            ActivityCompat.requestPermissions(Html53370.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_GEO);
		                            break;
		                         case Dialog.BUTTON_NEGATIVE:
		                            // Cancel denies the site immediately, and no system request is
		                            // made.
		                            pendingCallback.invoke(pendingOrigin, false, false);
		                            break;
		                    }
		                }
		            };
		            // Dismissing the dialog with back or an outside tap counts as a refusal, the
		            // same as Cancel.
		            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		            	@Override
		            	public void onCancel(DialogInterface dialog) {
		            		pendingCallback.invoke(pendingOrigin, false, false);
		            	}
		            };
		            
		            final String message = getString(R.string.location_permission_request);
		
		            new android.support.v7.app.AlertDialog.Builder(Html53370.this).setMessage(message)
		            	.setPositiveButton(android.R.string.ok, listener)
		            	.setNegativeButton(android.R.string.cancel, listener)
		            	.setOnCancelListener(cancelListener)
		                .create().show();
		            } else {
		                // Request permission. No need to check if it is granted as this is done later when the callback gets invoked.
		                ActivityCompat.requestPermissions(Html53370.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_GEO);
		            }
		
		        } else {
		            // Permission is already granted. Go ahead and allow the JS code to use the geolocation data.
		            callback.invoke(origin, true, false);
		        }
	        } else {
	            // JS geolocation is not enabled, the user will not be allowed to access geolocation data
	            callback.invoke(origin, false, false);
	        }

	    }
	}

	private final class PageClient extends WebViewClient {
		/**
		 * Starts empty and records the last URL handled; a navigation to "about:blank" reloads it
		 * instead.
		 */
		String lastUrl = "";

		public final void onLoadResource(WebView view, String url) {
		}

		@Override
		public final boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			
			// A null or empty URL skips the scheme checks entirely.
			if (url != null && !url.equals("")) {
				final Uri uri = Uri.parse(url);
				String scheme = null;
				if (uri != null)
					scheme = uri.getScheme();
				
				// ExternalLinks gets first choice, and the method returns here only when it both
				// claims and handles the URL.
				if (ExternalLinks.canHandle(url) && ExternalLinks.handle(Html53370.this, url))
					return true;

				if (scheme != null) {
					// "tel" links open the dialer without placing a call. If no dialer exists, a
					// toast appears and true is still returned, so the WebView never tries to load
					// the tel URL.
					if (scheme.equals("tel")) {
						try {
							final Intent callDialer = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
							startActivity(callDialer);
							lastUrl = url;
							return true;
						} catch (Exception e) {
							Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
							return true;
						}
					} else if (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market")) {
						// The "mailto", "geo" and "market" links go to a viewing app; if none
						// starts, the WebView loads the URL itself.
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

			boolean handled = false;
			// In this mode, non-asset URLs go out through ExternalLinks, while asset URLs and any
			// failure stay in the WebView.
			if (openExternally) {
				try {
					if (!URLUtil.isAssetUrl(url)) {
						try {
							ExternalLinks.openUrl(view.getContext(), url);
							lastUrl = url;
							handled = true;
						} catch (ActivityNotFoundException ex) {
							view.loadUrl(url);
							lastUrl = url;
							handled = true;
						}
					} else {
						view.loadUrl(url);
						lastUrl = url;
						handled = true;
					}
				} catch (Exception e) {
					view.loadUrl(url);
					lastUrl = url;
					handled = true;
				}
			} else if (!url.equals("file:///android_asset/webkit/")) {
				// After loading page A, a jump to "about:blank" shows A again, and lastUrl is left
				// unchanged. Every other URL is loaded in place and recorded.
				if (!url.equals("about:blank")) {
					view.loadUrl(url);
					lastUrl = url;
				} else {
					view.loadUrl(lastUrl);
				}
				handled = true;
			}
			return handled;
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(
				WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
		}

		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			loading = true;
			showRefreshProgress();
		}

		/**
		 * Clears the loading flag and spinner, then flushes cookies to storage.
		 */
		public final void onPageFinished(final WebView view, final String url) {
			loading = false;
			if (refreshItem != null) {
				MenuItemCompat.setActionView(refreshItem, null);
			}
			CookieSyncManager.getInstance().sync();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// Stored so the page callbacks can swap its action view; if a page is already loading, the
		// spinner shows at once.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading)
			showRefreshProgress();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			// Reloads the current page, and the item counts as handled even when there is no
			// WebView.
			case R.id.refresh:
				if (webView != null)
					webView.reload();
				handled = true;
				break;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean handled = false;
		switch (keyCode) {
		// Back steps through WebView history first, and the superclass sees the key only when
		// there is no page to go back to.
		case KeyEvent.KEYCODE_BACK:
			if (webView.canGoBack()) {
				webView.goBack();
				handled = true;
			}
			break;
		}

		if (!handled) {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The WebView state is written after super; onCreate reads it back only when no page extra
		// is given.
		super.onSaveInstanceState(outState);
		// onCreate restores the page through webView.restoreState.
		webView.saveState(outState);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the WebView through reflection and stops cookie syncing while in the background;
		// onResume reverses both in the same order.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * Shared by both permission request calls and matched in onRequestPermissionsResult.
	 */
	private static final int REQUEST_GEO = 1;
	
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_GEO : {        
                // A parked callback is granted only if the first result is PERMISSION_GRANTED, and
                // an empty result array counts as denial. When nothing is parked, the case has no
                // break, so control falls into the default branch.
                if (pendingCallback != null && pendingOrigin != null) {
                    // Check if the only required permission has been granted
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // User has allowed permission, invoke the Geolocation callback
                        pendingCallback.invoke(pendingOrigin, true, false);
                    } else {
                        pendingCallback.invoke(pendingOrigin, false, false);
                    }
                    pendingCallback = null;
                    pendingOrigin = null;
                    break;
                }
            }
            default : {
                // Let Android handle the other permission requests automatically!
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }
}
