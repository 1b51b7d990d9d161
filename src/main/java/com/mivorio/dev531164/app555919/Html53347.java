/*
 * Shows bundled HTML pages in a WebView and routes link clicks, downloads and location prompts
 * either into the WebView or to other apps. onCreate configures the WebView and installs two
 * clients: a PageWebViewClient that chooses per URL between handing it off and loading it in
 * place, and a PageChromeClient that grants storage quota and handles geolocation prompts. The
 * start page comes from a NAVIGATION_PAGE intent extra appended to the asset base path, else from
 * saved state, else from a string resource. The refresh menu item, the loading flag and the
 * pending geolocation callback and origin are shared, so a location request begun in the chrome
 * client is finished in onRequestPermissionsResult.
 */
package com.mivorio.dev531164.app555919;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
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

public class Html53347 extends MivorioActivity {
    /**
     * Static, so one AdHelper is shared by every instance of this activity.
     */
    private static MivorioActivity.AdHelper adHelper = new MivorioActivity.AdHelper();

    int defaultIndex = -1;
    private int currentIndex = -1;
    /**
     * When true, non-asset links go to another app via ExternalLinks; with its initial false they
     * load in the WebView.
     */
    private boolean openExternally = false;
    /**
     * Raised by onPageStarted and lowered by onPageFinished; onCreateOptionsMenu checks it in case
     * a load began before the menu was built.
     */
    private boolean loading = false;
    /**
     * Gates the WebView geolocation setting in onCreate and the prompt handling below; with its
     * initial false, every location prompt is refused straight away.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the zoom, overview-mode and wide-viewport settings in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Pending location request, stored while the permission dialog is open and completed, then
     * cleared, in onRequestPermissionsResult.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    MenuItem refreshItem;
    WebView webView;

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
	 * Puts an indeterminate progress view in place of the refresh icon; a no-op until
	 * onCreateOptionsMenu has set refreshItem.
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

	private final class PageChromeClient extends WebChromeClient {
		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants double the estimated size, e.g. an estimate of 3 MB becomes a 6 MB quota.
			quotaUpdater.updateQuota(2 * estimatedSize);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// Permission is already held, so the origin is allowed at once; the final false
				// tells the WebView not to retain the decision.
				if (ContextCompat.checkSelfPermission(Html53347.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				} else {
					// Saved in fields because the answer comes later, from the dialog listeners or
					// from onRequestPermissionsResult.
					geoCallback = callback;
					geoOrigin = origin;
					// If a rationale is due, a dialog explains it and only OK triggers the system
					// request; Cancel or dismissal refuses the origin.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html53347.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// Request code 1 ties this request to the matching case in
									// onRequestPermissionsResult.
									ActivityCompat.requestPermissions(Html53347.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									geoCallback.invoke(geoOrigin, false, false);
									break;
								}
							}
						};
						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html53347.this);
						android.support.v7.app.AlertDialog dialog = builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								geoCallback.invoke(geoOrigin, false, false);
							}
						}).create();
						dialog.show();
					} else {
						ActivityCompat.requestPermissions(Html53347.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
					}
				}
			} else {
				// Geolocation is switched off here, so the origin is refused without a prompt.
				callback.invoke(origin, false, false);
			}
		}
	}

	private final class PageWebViewClient extends WebViewClient {
		/**
		 * Last URL this client loaded or handed off; loaded again when navigation reaches
		 * about:blank.
		 */
		String lastUrl = "";

		@Override
		public final void onLoadResource(WebView view, String url) {
			return;
		}

		@Override
		public final void onPageFinished(WebView view, String url) {
			loading = false;
			if (refreshItem != null) MenuItemCompat.setActionView(refreshItem, null);
			CookieSyncManager.getInstance().sync();
		}
	
		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			loading = true;
			showRefreshProgress();
		}
	
		@Override
		public final void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			return;
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * Returns true when this method handled the URL itself, by starting an intent or calling
		 * loadUrl, and false to let the WebView continue. The order is: ExternalLinks, then the
		 * tel, mailto/geo/market and vnd.youtube schemes, then the openExternally branch, then the
		 * in-place default.
		 */
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean processed = false;
			Intent intent;
			
			// Null or empty URLs bypass the scheme checks and reach the branches below.
			if (url != null && !url.equals("")) {
				Uri uri = Uri.parse(url);
			
				String scheme = null;
				if (uri != null) {
					scheme = uri.getScheme();
				}
			
				if (ExternalLinks.canHandle(url)) {
					// ExternalLinks is consulted first; processing stops here only if handle
					// returns true, otherwise the scheme checks run.
					if (ExternalLinks.handle(Html53347.this, url)) return true;
				}
				
				if (scheme != null) {
					
					// Dial
					if (scheme.equals("tel")) {
						try {
							intent = new Intent(Intent.ACTION_DIAL,Uri.parse(url));
							startActivity(intent);
							lastUrl = url;
							processed = true;
							return true;
						} catch (Exception e) {
							// The dialer could not be started; true is still returned after the
							// toast so the WebView does not load the tel: URL.
							Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
							return true;
						}
					}
					
					// mailto, geo, market
					if (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market")) {
						try {
							intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(intent);
							lastUrl = url;
							processed = true;
							return true;
						} catch (Exception e) {
							// No app accepted the intent, so the WebView loads the URL itself.
							view.loadUrl(url);
							lastUrl = url;
							processed = true;
							return true;
						}
					}
					
					if (scheme.equals("vnd.youtube")) {
						try {
							intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(intent);
							lastUrl = url;
							processed = true;
							return true;
						} catch (Exception e) {
							view.loadUrl(url);
							lastUrl = url;
							processed = true;
							return true;
						}
					}
				}
			}
			
			// Every earlier branch that handles a URL returns, so processed is still false here
			// and all remaining URLs take this branch when openExternally is set.
			if (!processed && openExternally) {
				// Open links in external application
				try {
					// Asset URLs stay in the WebView; anything else goes through ExternalLinks,
					// falling back to loadUrl when no activity can take it.
					if (!URLUtil.isAssetUrl(url)) {
						try {
							ExternalLinks.openUrl(view.getContext(), url);
							lastUrl = url;
							processed = true;
						} catch (ActivityNotFoundException ex) {
							view.loadUrl(url);
							lastUrl = url;
							processed = true;
						}
					} else {
						view.loadUrl(url);
						lastUrl = url;
						processed = true;
					}
				} catch (Exception e) {
					view.loadUrl(url);
					lastUrl = url;
					processed = true;
				}
			} else {
				if (!processed) {
					// This exact asset URL is not handled, so false is returned and the WebView
					// loads it itself.
					if (!url.equals("file:///android_asset/webkit/")) {
						if (!url.equals("about:blank")) {
							view.loadUrl(url); // default behavior
							lastUrl = url;
							processed = true;
						} else {
							// about:blank is swapped for the previous URL, e.g. after a link to a
							// page passed through here, a jump to about:blank reloads that page;
							// lastUrl stays as it was.
							view.loadUrl(lastUrl);
							processed = true;
						}
					}
				}
			}
			
			return processed;
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setActivityTitle(R.string.Html53347_activity_title);
				
		// Creating the sync manager here lets the later getInstance calls in onPageFinished,
		// onPause and onResume find it.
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
		// Database storage goes under the app's private data directory, built from the package
		// name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		
		// Plugin state is set only on API levels above 7.
		if (android.os.Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Built-in pinch zoom follows zoomEnabled while the on-screen zoom buttons stay hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		webView.setDownloadListener(new DownloadListener() {
		    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Downloads go to any app that claims the MIME type, with
                // ExternalLinks.openUrl as the fallback.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The server-reported MIME type lets the system choose an app for the content.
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
		

		String pageName = "";
		Intent intent = getIntent();
		if (intent != null) {
			pageName = intent.getStringExtra("com.mivorio.dev531164.app555919.NAVIGATION_PAGE");
		}
		if (pageName != null && !pageName.equals("")) {
			String baseUrl = "file:///android_asset/Html53347";
			pageName = baseUrl + pageName;
			webView.loadUrl(pageName);
		} else {
			if(savedInstanceState != null) {
				// Restore the state if we have it
				webView.restoreState(savedInstanceState);
			} else {
				// Otherwise load the first page
				webView.loadUrl(getString(R.string.Html53347_webview_content));
			}
		}
				
		// Ads
		com.mivorio.dev531164.app555919.AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// Stored so the page callbacks can swap its action view; if a load is already in progress,
		// the spinner is shown immediately.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading) showRefreshProgress();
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
	    // If it wasn't the Back key or there's no web page history, bubble up to the default system behavior (probably exit the activity)
	    return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView != null) webView.reload();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// WebView.onPause is looked up and invoked by name; any failure is ignored.
		invokeWebViewMethod("onPause");
		// Cookie syncing pauses while the screen is in the background and resumes in onResume.
		CookieSyncManager.getInstance().stopSync();
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
            	// Only a pending location prompt is completed here; otherwise control falls
            	// through to default and the superclass handles the result.
            	if (geoCallback != null && geoOrigin != null) {
					// An empty grantResults array, as when the request is interrupted, is treated
					// as a refusal.
					boolean allow = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
					geoCallback.invoke(geoOrigin, allow, false);
					// Cleared so a later result with code 1 cannot reach a callback that was
					// already answered.
					geoCallback = null;
					geoOrigin = null;
	                break;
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
		// This saved WebView history is what onCreate restores when no navigation extra is given.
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

	/**
	 * Looks up a public no-argument WebView method by name and calls it; a missing method or a
	 * failed call is silently skipped.
	 */
	private void invokeWebViewMethod(String name) {
		if (webView != null) {
			try {
				WebView.class.getMethod(name).invoke(webView);
			} catch (NoSuchMethodException e) {
		  
		  	} catch (IllegalAccessException e) {
		  		
		  	} catch (InvocationTargetException e) {
		  	
		  	}
		}
	}

}
