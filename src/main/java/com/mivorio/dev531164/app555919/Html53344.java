/*
 * Shows HTML content in a WebView inside a MivorioActivity screen. onCreate configures the
 * WebView, then loads the first available of three sources: an asset page named by the
 * NAVIGATION_PAGE intent extra, the history saved in savedInstanceState, or the URL in the
 * Html53344_webview_content string. BrowserViewClient decides for each link whether ExternalLinks,
 * an intent or the WebView itself takes it. It also toggles pageLoading and the refresh item's
 * progress view, which onCreateOptionsMenu reads too. BrowserChromeClient parks a geolocation
 * request in pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult answers it
 * under request code 1.
 */
package com.mivorio.dev531164.app555919;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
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

public class Html53344 extends MivorioActivity {

    /**
     * Static, so every instance of this activity shares one helper; only shouldShowAds consults
     * it.
     */
    private static MivorioActivity.AdHelper appHelper = new MivorioActivity.AdHelper();

    @Override
    protected final String getActivityTitle() {
        return "HTML Archive";
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final boolean shouldShowAds() {
        // The ad decision is delegated to the shared helper, passing this activity and the key
        // "none".
        return appHelper.isEnabled(this, "none");
    }

    int requestCode = -1;

    private int currentIndex = -1;

    /**
     * When true, shouldOverrideUrlLoading sends non-asset links to ExternalLinks.openUrl; it
     * starts false and no code in this class changes it, so links stay in the WebView.
     */
    private boolean openExternally = false;

    WebView webView;

    MenuItem refreshItem;

    /**
     * Set true by onPageStarted and false by onPageFinished; onCreateOptionsMenu checks it because
     * the menu may be built after a load has already begun.
     */
    private boolean pageLoading = false;

    /**
     * Starts false and is never changed here; it gates setGeolocationEnabled in onCreate and makes
     * onGeolocationPermissionsShowPrompt deny every origin.
     */
    private boolean geolocationEnabled = false;

    /**
     * One switch feeding the five zoom and viewport settings in onCreate.
     */
    private boolean zoomEnabled = true;

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it through reflection; a
     * missing method, access failure or exception inside the call is swallowed, and a null webView
     * makes the whole call a no-op.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Swaps the refresh item's view for an indeterminate progress layout; before
     * onCreateOptionsMenu sets refreshItem it does nothing, and onPageFinished undoes it by
     * setting the action view back to null.
     */
    protected final void showProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Html53344_activity_title);

        // The CookieSyncManager singleton must exist before onResume, onPause and onPageFinished
        // call getInstance, and onCreate runs before all of them.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        // Both clients are attached before any loadUrl below, so the first page's callbacks
        // already reach them.
        webView.setWebChromeClient(new BrowserChromeClient());
        if (geolocationEnabled) {
        	webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new BrowserViewClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name; for a package "a.b" it becomes
        // "/data/data/a.b/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // SDK_INT greater than 7 means API level 8 or later.
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom follows zoomEnabled while the on-screen zoom buttons stay hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Let another app view the download; otherwise open the URL externally.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Pairing the URL with the WebView's reported MIME type lets the system pick an
                // app by content type.
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                	startActivity(intent);
                } catch (ActivityNotFoundException e) {
                	try {
                		// Fallback when no app accepts the typed intent; if ExternalLinks also
                		// throws ActivityNotFoundException, the download is ignored.
                		ExternalLinks.openUrl(webView.getContext(), url);
                	} catch (ActivityNotFoundException ignored) {
                		// no app can open this download either
                	}
                }
            }
        });

    	// Starts empty and becomes null when the extra is absent, because getStringExtra returns
    	// null for a missing key; both cases reach the else branch.
    	String assetFile = "";
    	// Asset page requested by the caller, if any.
    	Intent passedIntent = this.getIntent();
    	if (passedIntent != null) {
    		assetFile = passedIntent.getStringExtra("com.mivorio.dev531164.app555919.NAVIGATION_PAGE");
    	}
        if (assetFile != null && !assetFile.equals("")) {
        	String url = "file:///android_asset/Html53344" + assetFile;
        	webView.loadUrl(url);
        } else {
            // Saved history is restored only when no asset page was requested, so an explicit page
            // wins over the back stack.
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
            	webView.loadUrl(this.getString(R.string.Html53344_webview_content));
            }
        }

        // The ad is requested for the CONTENT placement inside contentAdLayout after the page load
        // has been started.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdConfig.AdPlacement adPlacement = AdConfig.AdPlacement.CONTENT;
        AdManager.loadAd(this, adLayout, adPlacement);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);            
        // showProgress and onPageFinished update this item; it stays null until the menu is
        // created.
        refreshItem = menu.findItem(R.id.refresh);

        // If the page is still loading right now, show a progress animation in the action bar.
        if (pageLoading) {
            showProgress();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override 
    public boolean onKeyDown(int keyCode, KeyEvent event) { 
        // Back first walks the WebView's history; only when there is nothing to go back to does
        // the key go to the superclass, and returning true consumes it.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) { 
            webView.goBack(); 
            return true; 
        } else {
            return super.onKeyDown(keyCode, event); 
        }
    } 

    @Override  
    public boolean onOptionsItemSelected(MenuItem item) {  
        boolean result = true;  

        switch (item.getItemId()) {  
        // Refresh reloads the current page and reports the item as handled; every other item goes
        // to the superclass.
        case R.id.refresh:  
        	if (webView != null) {
        		webView.reload();
        	}
            break; 
        default:  
            result = super.onOptionsItemSelected(item);  
        }  

        return result;
    }

    @Override  
    protected void onPause() {  
        super.onPause();
        // The pause is forwarded through reflection, so a failed call is tolerated; cookie syncing
        // then stops until onResume restarts it.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }  

    /**
     * The WebView's geolocation request is held here while the runtime permission request is
     * pending; it is set in onGeolocationPermissionsShowPrompt and answered and cleared in
     * onRequestPermissionsResult.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    
    @TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	// Code 1 is the request code used by both requestPermissions calls in BrowserChromeClient.
    	switch (requestCode) {
    		case 1: {
    			if (pendingGeoCallback != null && pendingGeoOrigin != null) {
    				// An empty result array, which Android delivers when the request is
    				// interrupted, counts as denied.
    				boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            		// The final false tells the WebView not to retain the decision, so the origin
            		// is asked again next time.
            		pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
            		pendingGeoCallback = null;
            		pendingGeoOrigin = null;
            		break;
            	}
    			// No pending prompt: fall through to the default handling.
            }
    		// Reached for any other request code, and for code 1 through fall-through when nothing
    		// is pending.
    		default: {
    			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    			break;
    		}
    	}
	}

	@Override  
    protected void onResume() {  
        super.onResume();
        invokeWebViewMethod("onResume");
        // Counterpart of stopSync in onPause.
        CookieSyncManager.getInstance().startSync();
    }  

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The WebView history goes into the same bundle that onCreate later passes to
		// restoreState.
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
    
    @TargetApi(Build.VERSION_CODES.FROYO)
	private final class BrowserChromeClient extends WebChromeClient {

    	@TargetApi(Build.VERSION_CODES.FROYO)
		@SuppressWarnings("deprecation")
		@Override
    	public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
    		// Grants twice the estimate: an estimated 5 MB yields a 10 MB quota.
    		quotaUpdater.updateQuota(estimatedSize * 2);
    	}
    	
    	@TargetApi(Build.VERSION_CODES.M)
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
    		// With geolocation off, the origin is denied at once and the decision is not retained.
    		if (geolocationEnabled) { 
    			// Without fine-location permission, the callback and origin are stored so the
    			// asynchronous permission result can answer them later.
    			if (ContextCompat.checkSelfPermission(Html53344.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            		pendingGeoCallback = callback;
            		pendingGeoOrigin = origin;
            		String permissionString = Manifest.permission.ACCESS_FINE_LOCATION;
            		// When a rationale is due, a dialog is shown first: OK sends the same code-1
            		// request, while Cancel or dismissing the dialog answers with denial using the
            		// stored values.
            		if (ActivityCompat.shouldShowRequestPermissionRationale(Html53344.this, permissionString)) {
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									String permissionString = Manifest.permission.ACCESS_FINE_LOCATION;
									ActivityCompat.requestPermissions(Html53344.this, new String[] {permissionString}, 1);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									// Since this is cancel it means we didn't get the permissions we requested, and we have to let the caller know.
									pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
									break;
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								// Dismissing the dialog by back or an outside tap is answered the
								// same way as Cancel.
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}

						};
						new AlertDialog.Builder(Html53344.this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
					} else {
						// No rationale needed; request the permission directly.
						ActivityCompat.requestPermissions(Html53344.this, new String[] {permissionString}, 1);
					}
                } else {
            		// Permission is already held, so the origin is allowed immediately without a
            		// prompt.
            		callback.invoke(origin, true, false);
            	}
            } else {
            	callback.invoke(origin, false, false);
            }
		}
    }
    
    private final class BrowserViewClient extends WebViewClient {

    	/**
    	 * Last URL this client loaded or handed off; an about:blank navigation loads it instead.
    	 */
    	String lastUrl = "";
    	
        /**
         * Clears the loading flag and removes the progress view to restore the refresh icon, then
         * flushes cookies to storage.
         */
        public final void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshItem != null) {
            	MenuItemCompat.setActionView(refreshItem, null);
            }
            CookieSyncManager.getInstance().sync();
        }

        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The flag is set before showProgress, so a menu created later in this load still
            // picks up the progress state.
            pageLoading = true;
            // Show a progress indeterminate animation in the ActionBar.
            showProgress();
        }

        public final void onLoadResource(WebView view, String url) {
        }

        @TargetApi(Build.VERSION_CODES.FROYO)
        @SuppressWarnings("deprecation")
		@Override
    	public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }
        
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        	// Returning true means this method dealt with the URL, even if it reloaded it into the
        	// view; false lets the WebView load it normally. Null or empty URLs skip the scheme
        	// checks.
        	if (url != null && !url.equals("")) {
        		Uri uri = Uri.parse(url);
        		String scheme = null;
        		if (uri != null) {
        			// getScheme returns null for a relative URL such as "page.html", which skips
        			// every scheme branch.
        			scheme = uri.getScheme();
        		}
        		// Let the external link handler take URLs it recognizes.
        		if (ExternalLinks.canHandle(url) &&
        			ExternalLinks.handle(Html53344.this, url)) {
        				return true;
        			}
                if (scheme != null) {
                    // tel opens the dialer; if that fails, a toast is shown and the URL is
                    // consumed without loading, leaving lastUrl unchanged.
                    if (scheme.equals("tel")) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                            startActivity(intent);
                            lastUrl = url;
                            return true;
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
                            return true;
                        }
                    } else if (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market")) {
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
                	}  else if (scheme.equals("vnd.youtube")) {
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
        	
            // Stays false only for the webkit asset URL below, which the WebView then loads by
            // itself.
            boolean result = false;
            if (openExternally) {
            	try {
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
            			// Link is to an asset, so open it in the internal webView browser.
            			view.loadUrl(url);
                        lastUrl = url;
                        result = true;
            		}
                } catch (Exception ex) {
                	view.loadUrl(url);
                    lastUrl = url;
                    result = true;
                }
            } else {
	            // The webkit asset URL is left to the WebView by returning false, and about:blank
	            // is replaced by lastUrl, which is then left unchanged.
	            if (!url.equals("file:///android_asset/webkit/")) {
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

}
