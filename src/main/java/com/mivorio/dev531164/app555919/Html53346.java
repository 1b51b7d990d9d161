/*
 * Shows bundled HTML pages in a WebView and routes link clicks, downloads and location prompts
 * either into the WebView or to other apps. onCreate configures the WebView and installs two
 * clients: a PageWebViewClient that decides per URL whether to hand it off or load it in place,
 * and a PageChromeClient that grants storage quota and handles geolocation prompts. The start page
 * comes from a NAVIGATION_PAGE intent extra appended to the asset base path, else from saved
 * state, else from a string resource. The clients and the activity callbacks share the refresh
 * menu item, the loading flag and the pending geolocation callback and origin, so a location
 * request begun in the chrome client is finished in onRequestPermissionsResult.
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

public class Html53346 extends MivorioActivity {
    /**
     * Static, so one AdHelper serves every instance of this activity.
     */
    private static MivorioActivity.AdHelper adHelper = new MivorioActivity.AdHelper();

    int defaultIndex = -1;
    private int currentIndex = -1;
    /**
     * When true, shouldOverrideUrlLoading sends non-asset links to another app; with its initial
     * false, links load in the WebView.
     */
    private boolean openExternally = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it to show the
     * spinner if a load began before the menu existed.
     */
    private boolean loading = false;
    /**
     * Gates the WebView geolocation setting in onCreate and the prompt handling below; with its
     * initial false, every location prompt is refused at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Feeds the zoom, overview-mode and wide-viewport settings in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Pending location request, held while the permission dialog is open and completed, then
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
	 * Swaps the refresh icon for an indeterminate progress view; does nothing until
	 * onCreateOptionsMenu has stored refreshItem.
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
			// Grants twice the size the page estimated, e.g. an estimate of 5 MB yields a 10 MB
			// quota.
			quotaUpdater.updateQuota(2 * estimatedSize);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// Permission already held, so the origin is allowed immediately; the final false
				// asks the WebView not to retain the decision.
				if (ContextCompat.checkSelfPermission(Html53346.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				} else {
					// Kept in fields because the answer arrives later, in the dialog listeners or
					// in onRequestPermissionsResult.
					geoCallback = callback;
					geoOrigin = origin;
					// When a rationale is due, it is explained first and the system request is
					// made only on OK; Cancel or dismissing the dialog refuses the origin.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html53346.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// Request code 1 is the value onRequestPermissionsResult
									// matches to finish this prompt.
									ActivityCompat.requestPermissions(Html53346.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									geoCallback.invoke(geoOrigin, false, false);
									break;
								}
							}
						};
						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html53346.this);
						android.support.v7.app.AlertDialog dialog = builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								geoCallback.invoke(geoOrigin, false, false);
							}
						}).create();
						dialog.show();
					} else {
						ActivityCompat.requestPermissions(Html53346.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
					}
				}
			} else {
				// Geolocation is off for this screen, so the origin is refused without asking the
				// user.
				callback.invoke(origin, false, false);
			}
		}
	}

	private final class PageWebViewClient extends WebViewClient {
		/**
		 * Last URL this client loaded or handed off; reloaded when navigation lands on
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
		 * Returns true when this method dealt with the URL itself, by starting an intent or
		 * calling loadUrl, and false to let the WebView proceed. The checks run in order:
		 * ExternalLinks, then the tel, mailto/geo/market and vnd.youtube schemes, then the
		 * openExternally branch, then the in-place default.
		 */
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean processed = false;
			Intent intent;
			
			// Null or empty URLs skip the scheme checks and go straight to the branches below.
			if (url != null && !url.equals("")) {
				Uri uri = Uri.parse(url);
			
				String scheme = null;
				if (uri != null) {
					scheme = uri.getScheme();
				}
			
				if (ExternalLinks.canHandle(url)) {
					// ExternalLinks is asked first; only a true result from handle ends processing
					// here, otherwise the scheme checks continue.
					if (ExternalLinks.handle(Html53346.this, url)) return true;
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
							// No dialer could be started; after the toast, true is still returned
							// so the WebView does not try to load the tel: URL.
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
							// No app accepted the intent, so the URL is loaded in the WebView
							// instead.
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
			// and this branch sees all remaining URLs whenever openExternally is set.
			if (!processed && openExternally) {
				// Open links in external application
				try {
					// Asset URLs stay in the WebView; other URLs go through ExternalLinks, falling
					// back to loadUrl if no activity can take them.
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
					// This exact asset URL is left alone, so false is returned and the WebView
					// loads it itself.
					if (!url.equals("file:///android_asset/webkit/")) {
						if (!url.equals("about:blank")) {
							view.loadUrl(url); // default behavior
							lastUrl = url;
							processed = true;
						} else {
							// about:blank is replaced by the previous URL, e.g. after a link to a
							// page passed through here, a later jump to about:blank reloads that
							// page; lastUrl is left unchanged.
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
		
		setActivityTitle(R.string.Html53346_activity_title);
				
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
		// Database storage sits under the app's private data directory, built from the package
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
                // Downloads go to any app that claims the MIME type. ExternalLinks.openUrl is
                // the fallback when none does.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The server-reported MIME type lets the system pick an app for the content.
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
			String baseUrl = "file:///android_asset/Html53346";
			pageName = baseUrl + pageName;
			webView.loadUrl(pageName);
		} else {
			if(savedInstanceState != null) {
				// Restore the state if we have it
				webView.restoreState(savedInstanceState);
			} else {
				// Otherwise load the first page
				webView.loadUrl(getString(R.string.Html53346_webview_content));
			}
		}
				
		// Ads
		com.mivorio.dev531164.app555919.AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// Stored so the page callbacks can swap its action view; if a load is already running, the
		// spinner is shown now.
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
		// WebView.onPause is looked up and called by name; any failure is ignored.
		invokeWebViewMethod("onPause");
		// Cookie syncing stops while the screen is in the background and restarts in onResume.
		CookieSyncManager.getInstance().stopSync();
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
            	// Only a pending location prompt is finished here; without one, control falls
            	// through to default and the superclass gets the result.
            	if (geoCallback != null && geoOrigin != null) {
					// An empty grantResults array, as when the request is interrupted, counts as a
					// refusal.
					boolean allow = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
					geoCallback.invoke(geoOrigin, allow, false);
					// Cleared so a later result with code 1 does not reach a callback that was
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
	 * Finds a public no-argument WebView method by name and calls it; a missing method or a failed
	 * call is silently skipped.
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
