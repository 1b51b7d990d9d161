/*
 * Hosts a single WebView screen that loads bundled or resource-named pages, routes link clicks
 * either to other apps or back into the view, and passes page location requests through the
 * runtime permission flow. onCreate configures the view and attaches a ChromeClient and a
 * PageViewClient. It then picks the first page from an intent extra, from saved state or from a
 * string resource. PageViewClient sets the shared loading flag and the refresh item's progress
 * view; onCreateOptionsMenu also reads that flag, because the menu may be built after a page has
 * started. A location prompt that needs permission parks its callback in pendingCallback and
 * pendingOrigin until onRequestPermissionsResult answers it under request code 1.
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
import android.support.v7.app.AlertDialog;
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

public class Html53379 extends MivorioActivity {
	/**
	 * Static, so every instance of this screen shares one AdHelper; shouldShowAds asks it whether
	 * ads are on.
	 */
	private static MivorioActivity.AdHelper appChecker = new MivorioActivity.AdHelper();
	WebView webView;
	int lastResultCode = RESULT_OK;
	private int lastIndex = -1;
	MenuItem refreshItem;

    /**
     * Calls a public no-argument WebView method by name through reflection. A null webView, a
     * missing method or a failure inside the call is silently skipped.
     */
    private void invokeWebViewMethod (String name) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
                // method not available on this WebView; ignore
            } catch (IllegalAccessException e) {
                // method not accessible; ignore
            } catch (InvocationTargetException e) {
                // call failed inside the WebView; ignore
            }
        }
    }
	
    private final class ChromeClient extends WebChromeClient 
    {
    	@Override
    	public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, 
    			long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {

    		// Grants twice the size the page asked for, so a database estimated at 5,000,000 bytes
    		// gets a 10,000,000-byte quota.
    		quotaUpdater.updateQuota(estimatedSize * 2);
    	}
    			
    	@Override
    	public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) 
    	{
		    // With geolocationEnabled false, as it is initialised below, the final else denies
		    // every request at once; otherwise the outcome depends on the app's fine-location
		    // permission.
		    if (geolocationEnabled) 
		    {
		    	int permissionCheck = ContextCompat.checkSelfPermission(Html53379.this,
	            		Manifest.permission.ACCESS_FINE_LOCATION);
	    		
	    		// Without the permission the WebView's callback cannot be answered yet, so it is
	    		// parked in the pending fields and answered later from the dialog or from
	    		// onRequestPermissionsResult.
	    		if (permissionCheck != PackageManager.PERMISSION_GRANTED) 
	    		{
	    			pendingCallback = callback;
					pendingOrigin = origin;
		    		
		    		// True when the user has declined before, so an explanation dialog comes first
		    		// and the system request follows only a tap on OK.
		    		if (ActivityCompat.shouldShowRequestPermissionRationale(Html53379.this,
		                    Manifest.permission.ACCESS_FINE_LOCATION)) 
		            {
		                String message = getString(R.string.location_permission_request);
		
						DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
							@Override
				            public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: 
										// Request code 1 must match the case in
										// onRequestPermissionsResult, which hands the result to
										// the parked callback.
										ActivityCompat.requestPermissions(Html53379.this,
					                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
					                            1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
								        // Cancel answers the page with a denial without asking the
								        // system.
								        pendingCallback.invoke(pendingOrigin, false, false);
								        break;
								}
							}
					    };
					    
					    // Dismissing the dialog with back or an outside tap also denies, so the
					    // page is not left waiting for an answer.
					    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingCallback.invoke(pendingOrigin, false, false);
							}
					    };
					    
					    final AlertDialog.Builder builder = new AlertDialog.Builder(Html53379.this);
					  
					    builder.setMessage(message).
					    	setPositiveButton(android.R.string.ok, clickListener).
					    	setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).
			            	create().show();
		            } 
		            else 
		            {
		                // Issue the permission request.
		                ActivityCompat.requestPermissions(Html53379.this,
		                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
		                        1);
		            }
			    } 
			    else 
			    {
			    	// The permission is already granted, so the origin is allowed right away; the
			    	// false last argument means the choice is not retained, and the next request
			    	// from that origin comes through here again.
			    	callback.invoke(origin, true, false);
		        }
			} 
			else callback.invoke(origin, false, false);
    	}
	}
    
    /**
     * Shared by PageViewClient and onCreateOptionsMenu; true from onPageStarted until
     * onPageFinished.
     */
    private boolean loading = false;
	/**
	 * Keeps the refresh item's progress spinner in step with page loads and decides where each
	 * navigated URL goes.
	 */
	private final class PageViewClient extends WebViewClient
	{
		@Override
		public final void onLoadResource(WebView view, String url) {
		}

		@Override
		public final void onPageFinished(WebView view, String url) {
			loading = false;
			if (refreshItem != null) { 
				// Clearing the action view brings back the plain refresh icon.
				MenuItemCompat.setActionView(refreshItem, null);
			}
			
			// Pushes cookies set by the page to storage after each finished page, on top of the
			// periodic sync started in onResume.
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			loading = true;
			// showRefreshProgress does nothing until the menu exists; onCreateOptionsMenu then
			// reads loading to catch up.
			showRefreshProgress();
		}

		@Override
		public final void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * The last URL this client routed, used to reload the previous page when a link asks for
		 * about:blank.
		 */
		String lastUrl = "";
        /**
         * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView, java.lang.String)
         */
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Null or empty URLs skip the scheme handling and go straight to the openExternally
            // decision below.
            if (url != null && !url.equals("")) { 
	            Uri uri = Uri.parse(url);
	            String scheme = null;
	            if (uri != null) {
	                scheme = uri.getScheme();
	            }

				// Falls through to the scheme checks when handle returns false.
				if (ExternalLinks.canHandle(url)) {
					// ExternalLinks gets the first say; a true result means it took the link and
					// the WebView must not load it.
					if (ExternalLinks.handle(Html53379.this, url)) return true;
				}

                if (scheme != null) {
                	// Every path in these scheme branches returns true, so the WebView does not
                	// load the link itself; the dial intent opens the dialer without placing a
                	// call.
                	if (scheme.equals("tel")) {
                		try { 
                			Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                        	startActivity(callIntent);
                        	lastUrl = url;
                        	return true;
                		} catch (Exception e) {
                            // No dialer app is available: a toast is shown, true is still
                            // returned, and lastUrl keeps its old value.
                            Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
                        	return true;
                		}
                	} else if (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market")) {
                		try {
                			// mailto, geo and market links go to whichever app handles
                			// ACTION_VIEW; if none starts, the WebView loads the URL instead.
                			Intent callIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        	startActivity(callIntent);
                        	lastUrl = url;
                        	return true;
                		} catch (Exception e) {
                			view.loadUrl(url);
                        	lastUrl = url;
                    		return true;
                		}
	                } else if (scheme.equals("vnd.youtube")) {
	                	try {
                			// vnd.youtube links follow the same rule: an app first, the WebView as
                			// the fallback.
                			Intent callIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        	startActivity(callIntent);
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

            // URLs with other schemes, such as http or file, reach this point; openExternally is
            // initialised false.
            if (openExternally) {
            	try {
	            	// Bundled asset pages stay inside the WebView even when other links open
	            	// externally.
	            	if (URLUtil.isAssetUrl(url)) {
	                	view.loadUrl(url);
                    	lastUrl = url;
                    	return true;
	            	} else {
	            		try {
	            			ExternalLinks.openUrl(view.getContext(), url);
	                    	lastUrl = url;
	                    	return true;
	                    } catch (ActivityNotFoundException e) {
	                    	// No app can take the link, so it opens in place.
	                    	view.loadUrl(url);
	                    	lastUrl = url;
	                    	return true;
	                    }
	            	}
            	} catch (Exception e) {
                	// Any other failure while routing also falls back to loading in place.
                	view.loadUrl(url);
                	lastUrl = url;
                	return true;
            	}
            } else {
            	// Returning false lets the WebView load this exact asset URL itself, and lastUrl
            	// is not updated for it.
            	if (url.equals("file:///android_asset/webkit/"))
            		return false;
            		
            	// about:blank is swapped for lastUrl, so a blank navigation reloads the last
            	// routed page instead.
            	if (!url.equals("about:blank")) {
	                view.loadUrl(url);
	            	lastUrl = url;
            	} else {
            		view.loadUrl(lastUrl);
            	}
	            
            	return true;
            }
        }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
        setActivityTitle(R.string.Html53379_activity_title); 
        
        // Must run before the CookieSyncManager.getInstance() calls in onPageFinished, onPause and
        // onResume.
        CookieSyncManager.createInstance(this);

    	webView = (WebView)findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		// The setting only lets pages ask for location; ChromeClient applies the same
		// geolocationEnabled check again when a page asks.
		if (geolocationEnabled) webView.getSettings().setGeolocationEnabled(true);
        
		webView.setWebViewClient(new PageViewClient());
		
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Database storage lives under the app's own data directory, which is built from the
		// package name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
		
		// enable plugins
		if (Build.VERSION.SDK_INT > 7) {
	        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
        
        // enable zoom controls
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom follows zoomEnabled while the on-screen zoom buttons stay hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        // Overview mode and wide viewport also follow zoomEnabled, so with zoom on, pages lay out
        // at their declared width and are shown zoomed out to fit.
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        
        // handle download
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                    String contentDisposition, String mimetype,
                    long contentLength) {
                // A download goes to an app that views its MIME type. If there is none,
                // ExternalLinks.openUrl gets the bare URL, and if that also finds no app the
                // download is dropped without a message.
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

		String startPageUrl = "";
		Intent intent = getIntent();
		if (intent != null) {
			// getStringExtra returns null when the extra is absent, and the next check treats null
			// like an empty value.
			startPageUrl = intent.getStringExtra("com.mivorio.dev531164.app555919.NAVIGATION_PAGE");
		}
		
		if (startPageUrl != null && !startPageUrl.equals("")) {
			startPageUrl = "file:///android_asset/" + "Html53379" + startPageUrl;
			webView.loadUrl(startPageUrl);
		} else if (savedInstanceState != null) {
			// The start-page extra wins over saved state, so an explicit page is reloaded even
			// after the activity is recreated; the restored history comes from
			// onSaveInstanceState.
			webView.restoreState(savedInstanceState);
		} else {
			// With no extra and no saved state, the address held in a string resource is loaded.
			webView.loadUrl(getString(R.string.Html53379_webview_content));
		}

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}
	 
	@Override
	protected void onStart(){
		super.onStart();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onStop(){
		super.onStop();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Pauses the WebView together with the activity; the call is skipped where the method is
		// missing.
		invokeWebViewMethod("onPause");

		// stopSync pairs with startSync in onResume, so periodic cookie syncing runs only while
		// the screen is in the foreground.
		CookieSyncManager.getInstance().stopSync();
	}
	
	@Override
	protected void onResume() {
		super.onResume(); 
		
		invokeWebViewMethod("onResume");
		
		CookieSyncManager.getInstance().startSync();
	}
	
	/**
	 * All three flags are set at initialisation and read by onCreate, ChromeClient and
	 * PageViewClient; changing one changes link routing, location prompts or zoom for this screen.
	 */
	private boolean openExternally = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		/* Inflate the menu; this adds items to the action bar if it is present.*/

		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		
		refreshItem = menu.findItem(R.id.refresh);
		// The menu can be built after a page has started, so a load in progress shows as soon as
		// the item exists.
		if (loading) showRefreshProgress();
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Replaces the refresh icon with an indeterminate progress layout until onPageFinished clears
	 * it; a null refreshItem, before the menu is built, is ignored.
	 */
	protected final void showRefreshProgress() {
		if (refreshItem != null) { 
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		// Refresh reloads the current page and consumes the event; all other items go to the base
		// activity.
		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null) webView.reload();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    		// Back steps through the WebView's own history first and leaves the screen only when
    		// there is nothing to go back to.
    		if (keyCode == android.view.KeyEvent.KEYCODE_BACK &&
    			webView.canGoBack()) {
    		    webView.goBack();
    		    return true;
    		} else {
    			return super.onKeyDown(keyCode, event);
    		}
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);		
	}
	
	@Override
	protected final String getActivityTitle() {
		return "HTML Archive";
	}
	
	@Override
	protected final boolean shouldShowAds() {
		return appChecker.isEnabled(this, "none");
	}
	
	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override 
	public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView history into the bundle too. onCreate restores it when there is no
        // start-page extra.
        webView.saveState(outState);
	}
	
	/**
	 * Answers the callback parked by ChromeClient. It grants only when the first result is
	 * PERMISSION_GRANTED, and denies on any other value or on an empty result array, as when the
	 * request is interrupted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String permissions[], int[] grantResults) {
	    switch (requestCode) {
	    	case 1: { // location permission request
		    	if (pendingCallback != null && pendingOrigin != null) {
		    		if (grantResults.length > 0
				            && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
		    		{
		    			pendingCallback.invoke(pendingOrigin, true, false);
		    		} else 
		    		{
		    	        pendingCallback.invoke(pendingOrigin, false, false);
		    		}
		    		
		    		// Clearing the pending pair means each parked callback is answered once; a
		    		// later result with nothing pending goes to the base class.
		    		pendingCallback = null;
		    		pendingOrigin = null;
		    	} else {
	    			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    		}
	    		
	    		break;
	    	}
	    	default: {
	    	    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    	    break;
	    	}
	    }
	}
	
	private GeolocationPermissions.Callback pendingCallback = null;
	private String pendingOrigin = null;

}
