/*
 * Shows one WebView whose first page comes from one of three places: a bundled asset chosen by an
 * intent extra, a URL from a string resource, or the state saved before the activity was
 * recreated. A nested WebViewClient decides for each link whether to send it to another app
 * through an intent or load it in the WebView, and its page callbacks set a shared loading flag
 * that swaps the refresh menu item for a progress view. A nested WebChromeClient answers
 * geolocation prompts, keeping the callback and origin in fields until onRequestPermissionsResult
 * receives the answer for request code 1. Lifecycle methods pause and resume the WebView and
 * cookie syncing, and the back key walks the WebView history first.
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

public class Html53369 extends MivorioActivity {
    
	/**
	 * Static, so every instance of this activity shares one helper, queried by shouldShowAds with
	 * the key "none".
	 */
	private static MivorioActivity.AdHelper adHelper = new MivorioActivity.AdHelper();

	/**
	 * Assigned in onCreate; onKeyDown and onSaveInstanceState use it with no null check, so they
	 * depend on onCreate having run.
	 */
	WebView webView;
	/**
	 * Null until onCreateOptionsMenu runs; each use checks for null because page callbacks can
	 * arrive before the menu is built.
	 */
	MenuItem refreshItem;
	
	int unusedCounter = -1;
	
	private int requestCode = -1;
		
	/**
	 * Fixed at false here, so shouldOverrideUrlLoading always takes the in-WebView branch after
	 * its scheme checks.
	 */
	private boolean openExternally = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it to show the
     * progress view if the menu is built during a load.
     */
    private boolean loading = false;
    
    /**
     * Controls both the WebView geolocation setting in onCreate and whether a prompt can ever be
     * granted; while false, every origin is refused.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag feeds built-in zoom, zoom support, overview mode and wide viewport in onCreate.
     */
    private boolean zoomEnabled = true;
    
    /**
     * Together with geoOrigin, keeps a geolocation prompt waiting while the permission request is
     * open; onRequestPermissionsResult answers it and resets both to null.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    
    @Override
	public final String[] getActivityClasses() {
		// Looked up from a string-array resource on every call.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return "HTML Archive";
	}

	@Override
	protected final boolean shouldShowAds() {
		return adHelper.isEnabled(this,"none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
    }
	
	// Calls a no-argument WebView method by name through reflection, ignoring failures
	private void invokeWebViewMethod(String methodName) {
		// Does nothing before onCreate has assigned the view; a missing or throwing method is
		// swallowed, so that lifecycle step is simply skipped.
		if (webView != null) {
			try {
				WebView.class.getMethod (methodName).invoke (webView);
			} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
			}
		}
	}

	/**
	 * Puts an indeterminate progress layout in place of the refresh item; onPageFinished removes
	 * it by setting the action view to null.
	 */
	protected final void showLoadingIndicator() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
		}
	}
	
    private final class ChromeClient extends WebChromeClient {

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimate: an estimated 3 MB becomes a quota of 6 MB, whatever the
            // current or total quota is.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Permission already held grants at once, disabled geolocation refuses at once, and
            // otherwise the callback is kept until the runtime request returns. The final false
            // asks the WebView not to remember the answer.
            if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Html53369.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    geoCallback = callback;
                    geoOrigin = origin;

                    // When a rationale is due, a dialog explains first; OK requests the
                    // permission, while Cancel or dismissing the dialog refuses straight away.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html53369.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        String fineLocationMessage = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request code 1 has to match the case in
                                        // onRequestPermissionsResult, where the kept callback is
                                        // answered.
                                        ActivityCompat.requestPermissions(Html53369.this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 1);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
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

                        new android.support.v7.app.AlertDialog.Builder(Html53369.this)
                        .setMessage(fineLocationMessage)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(cancelListener)
                        .create().show();
                    } else {
                        // No rationale is needed, so the system dialog is shown directly and
                        // onRequestPermissionsResult receives the answer.
                        ActivityCompat.requestPermissions(Html53369.this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 1);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }
    
    @Override
    public void onBackPressed() {		
    	super.onBackPressed();
    }
    
	private final class PageClient extends WebViewClient {
		/**
		 * URL most recently handled by this client; about:blank reloads it, and it is the empty
		 * string until a URL is recorded.
		 */
		String lastUrl = "";
		
		/**
		 * True means this method dealt with the navigation, and false lets the WebView load it
		 * itself. ExternalLinks is tried first, then scheme-specific intents, then the
		 * openExternally policy.
		 */
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, final String url) {
		    String scheme = null;

		    if (url != null && !url.equals("")) {
    		    Uri uri = Uri.parse(url);

    		    if (uri != null) {
    		        scheme = uri.getScheme();
    		    }

    		    // Only a successful handle consumes the navigation; on failure the scheme checks
    		    // still run.
    		    if (ExternalLinks.canHandle(url)) {
    		        if (ExternalLinks.handle(Html53369.this, url)) {
    		            return true;
    		        }
    		    }

    		    if (scheme != null) {
                    // tel links open the dialer with the number filled in instead of calling. A
                    // missing dialer shows a toast, and in both cases the WebView does not load
                    // the link.
                    if (scheme.equals("tel")) {
                        try {
                           Intent intent = new Intent (Intent.ACTION_DIAL, Uri.parse(url));
                           startActivity (intent);
                           lastUrl = url;
                        } catch (Exception ex) {
                           Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
                        }
                        return true;
                    } else if (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market")) {
                        // For these schemes and for vnd.youtube, a failed activity start falls
                        // back to loading the URL in the WebView rather than dropping it.
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity (intent);
                            lastUrl = url;
                            return true;
                        } catch (Exception ex) {
                            view.loadUrl(url);
                            lastUrl = url;
                            return true;
                        }
    		        } else if (scheme.equals("vnd.youtube")) {
    		            try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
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

		    boolean handled = false;
		    if (openExternally) {
                try {
                    // Asset pages stay inside the WebView; other URLs go to ExternalLinks.openUrl,
                    // falling back to the WebView if no activity can open them.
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

                    handled = true;
                } catch (Exception ex) {
                    // Any other exception on the external path also ends with the URL loaded
                    // inside the WebView.
                    view.loadUrl(url);
                    lastUrl = url;

                    handled = true;
                }
            } else {
                // Only this exact asset URL is left to the WebView's default loading.
                if (!url.equals("file:///android_asset/webkit/")) {
                    if (!url.equals("about:blank")) {
                        view.loadUrl(url);
                        lastUrl = url;
                    } else {
                        // about:blank reloads the last loaded page instead
                        view.loadUrl(lastUrl);
                    }

                    handled = true;
                }
            }

            return handled;
		}
		
		
		@Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
		    // Runs for the loads started in onCreate as well, so the flag is already set when the
		    // menu is created later.
		    loading = true;
		    showLoadingIndicator();
        }

		@Override
		public final void onLoadResource(WebView view, String url) {
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			// Delegates to the default, so no request is intercepted.
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}
		
		@Override
		public final void onPageFinished(WebView view, String url) {
		    // Clears the loading flag and the progress view, then asks the cookie manager to write
		    // cookies to storage.
		    loading = false;

		    if (refreshItem != null) {
                MenuItemCompat.setActionView(refreshItem, null);
            }

		    // Needs CookieSyncManager.createInstance, which onCreate calls before any page can
		    // load.
		    CookieSyncManager.getInstance().sync();
		}
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActivityTitle(R.string.Html53369_activity_title);
		// Has to run before any CookieSyncManager.getInstance call in the page callbacks, onPause
		// or onResume.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
  		// The clients are set before the first loadUrl below, so the first page already reports
  		// its start and finish.
  		webView.setWebChromeClient(new ChromeClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
  		
		webView.setWebViewClient(new PageClient());
		
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		
		webView.getSettings().setLightTouchEnabled(true);
		
		webView.getSettings().setDatabaseEnabled(true);
	    // Derived from the package name, so a package "x.y" gives "/data/data/x.y/databases/".
	    webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
	    webView.getSettings().setDomStorageEnabled(true);
  		
  		// Plugins are switched on only for API levels above 7.
  		if (Build.VERSION.SDK_INT > 7) {
  			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
  		}
  		
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);

		// Pinch zoom follows zoomEnabled, while the on-screen zoom buttons always stay hidden.
		webView.getSettings().setDisplayZoomControls(false);

		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads are handed to an app that can view the MIME type; if none exists,
		// ExternalLinks.openUrl gets the raw URL.
		webView.setDownloadListener(new DownloadListener()
		{
		    @Override
		    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength)
		    {
		        // Only the URL and MIME type reach the intent; user agent, content disposition and
		        // length are not used.
		        Intent intent = new Intent(Intent.ACTION_VIEW);
		        intent.setDataAndType(Uri.parse(url), mimeType);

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

		// Order of choice: a non-empty NAVIGATION_PAGE extra, then a saved instance state, then
		// the default URL from the string resource.
		String page = "";

        Intent intent = getIntent();
        if (intent != null) {
            page = intent.getStringExtra("com.mivorio.dev531164.app555919.NAVIGATION_PAGE");
        }
		
		if (page == null || page.equals("")) {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Html53369_webview_content));
			}
		} else {
			webView.loadUrl(String.format("%s%s", "file:///android_asset/Html53369", page));
		}
		
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		// The ad request comes after the first page load has been queued.
		AdManager.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// Kept for the page callbacks and showLoadingIndicator, which swap its action view.
		refreshItem = menu.findItem(R.id.refresh);

		// A load that began before the menu existed found no item in onPageStarted, so the
		// indicator is shown here instead.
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
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
	    boolean returnOverride = false;
		// Back goes to the previous WebView page; the superclass sees the key only when there is
		// no history left.
		if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
			if (webView.canGoBack()) {
				webView.goBack();
				returnOverride = true;
			}
		}

		return returnOverride ? true : super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null) {
					webView.reload();
				}

				// Reported as handled even if webView is null.
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		// Paired with onResume; cookie syncing is stopped while the activity is in the background.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}
	
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (geoCallback != null && geoOrigin != null) {
                    // An empty grantResults array is treated as a refusal, and since the grant is
                    // not retained, the next prompt checks the permission again.
                    boolean allowed = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                    geoCallback.invoke(geoOrigin, allowed, false);

                    geoCallback = null;
                    geoOrigin = null;
                    break;
                }
                // no pending geolocation request: fall through to the default handling

            default:
                // Also reached by falling through from code 1 when no prompt is kept.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

	@Override
	protected void onResume() {
		super.onResume();
		// Undoes onPause by resuming the WebView and restarting cookie syncing.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The WebView state is saved here too; onCreate restores it when no navigation page is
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
}
