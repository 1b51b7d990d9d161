/*
 * Shows bundled HTML pages in a WebView and sends some links, downloads and location prompts to
 * other apps or to the system permission flow. onCreate configures the WebView and attaches a page
 * client and a chrome client. The page client tracks loading and decides which URLs stay in the
 * view. The chrome client answers storage-quota and location requests. The start page comes from
 * an intent extra, from saved state, or from a resource string. The loading flag and refreshItem
 * link the page client to the options menu, and a location prompt that needs a runtime permission
 * waits in pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult answers it
 * under request code 1.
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

public class Html53325 extends MivorioActivity {
	WebView webView;
	
	/**
	 * Set in onCreateOptionsMenu and null until the menu exists, so every use checks it for null
	 * first.
	 */
	MenuItem refreshItem;
	
	
	int pendingValue = -1;
	private int unusedIndex = -1;

	/**
	 * When true, non-asset URLs tapped in the page go to ExternalLinks.openUrl instead of loading
	 * in place; it starts false and nothing in this class assigns it.
	 */
	private boolean externalLinks = false;
	
	/**
	 * True from onPageStarted until onPageFinished; onCreateOptionsMenu reads it so a menu built
	 * during a load still shows the spinner.
	 */
	private boolean loading = false;
	
	/**
	 * Decides both whether onCreate turns on WebView geolocation and whether location prompts are
	 * answered at all; while false, every prompt is denied at once.
	 */
	private boolean geolocationEnabled = false;
	
    /**
     * Feeds the five zoom-related settings applied in onCreate.
     */
    private boolean zoomEnabled = true;

	/**
	 * Holds a location prompt's callback while the runtime permission is asked for;
	 * onRequestPermissionsResult answers it and clears both fields.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	
	/**
	 * Calls a public no-argument WebView method by name through reflection, so a method the
	 * platform's WebView lacks is skipped rather than failing; exceptions from the lookup or the
	 * call are swallowed, and nothing happens while webView is still null.
	 */
	private void invokeWebViewMethod(String method) {
		if(webView != null) {
			try {
				WebView.class.getMethod(method).invoke(webView);
			} catch (NoSuchMethodException e) { //do nothing
			} catch (IllegalAccessException e) { // do nothing
			} catch (InvocationTargetException e) { // do nothing
			}
		}
	}
	
	
	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    /**
     * Static, so every instance of this activity shares one helper.
     */
    private static MivorioActivity.AdHelper helper = new MivorioActivity.AdHelper();
    @Override
    protected final String getActivityTitle() {
		return "HTML Archive";
	}
    
    @Override
    protected final boolean shouldShowAds() {
		return helper.isEnabled(this, "none");
	}
	
	
	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
	}
	
	
	
	
	
	/**
	 * Keeps loading and the refresh spinner in step with page loads, and in
	 * shouldOverrideUrlLoading decides where each navigation goes.
	 */
	private final class PageWebViewClient extends WebViewClient{
		
		/**
		 * Last URL loaded or handed off here, reloaded when the page navigates to about:blank; it
		 * starts empty, so an about:blank before any other navigation loads the empty string.
		 */
		String lastUrl = "";

		@Override
		public final void onPageFinished(WebView view, String url) {
			loading = false;
            if(refreshItem != null) {
                MenuItemCompat.setActionView(refreshItem, null);
            }
			// Writes cookies from memory to storage after each finished page.
			CookieSyncManager.getInstance().sync();
		}
		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			loading = true;
			showRefreshProgress();
		}
		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {}
		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
		@Override
		public final void onLoadResource(WebView view, String url) {
		}
		
		
		/**
		 * Returning true means this method dealt with the URL, often by calling loadUrl itself;
		 * false lets the WebView load it. Checks run in order: ExternalLinks first, then the
		 * special schemes, then the externalLinks switch.
		 */
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			if ( (url != null) && (!url.equals("")) ) {		
			
				Uri uri = Uri.parse(url);
	            String scheme = null;
	            if (uri != null) {
	            	scheme = uri.getScheme();
	            }
	
	            // If ExternalLinks claims the URL but handle returns false, the URL falls through
	            // to the scheme checks below.
	            if(ExternalLinks.canHandle(url)) {
	            	if(ExternalLinks.handle(Html53325.this, url)){
	            		return true;
	            	}
	            }
		            
	            
		        if (scheme != null){
		        	 // A tel: link opens the dialer with the number filled in rather than calling
		        	 // it; if no dialer starts, a toast is shown and the URL is still consumed, so
		        	 // the page never tries to load it.
		        	 if (scheme.equals("tel")) {
		        		 try {
		        			 Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
		        			 Html53325.this.startActivity(intent);
		        			 lastUrl = url;
		        			 return true;
		        		 } catch (Exception e) {
		                            Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
		                            return true;
		        		 }
		        	 } else if (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market")) {
		        		 try {
		        			 Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		        			 Html53325.this.startActivity(intent);
		        			 lastUrl = url;
		        			 return true;
		        		 } catch (Exception e) {
		        			 view.loadUrl(url);
		        			 lastUrl = url;
		        			 return true;
		        		 }
		        	 } else if (scheme.equals("vnd.youtube")) {
		        		 try {
		        			 Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		        			 Html53325.this.startActivity(intent);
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
	           
            boolean finished = false;
            
			// Non-asset URLs go to ExternalLinks.openUrl and load in place only when no activity
			// can take them; asset URLs always load in place, and any other exception also falls
			// back to loadUrl.
			if(externalLinks) {
				try {
					if (!URLUtil.isAssetUrl(url)) {
						try {
							ExternalLinks.openUrl(view.getContext(), url);
							finished = true;
							lastUrl = url;
						}catch (ActivityNotFoundException ignored) {
							view.loadUrl(url);
							finished = true;
							lastUrl = url;
						}
					}else {
						view.loadUrl(url);
						finished = true;
						lastUrl = url;
					}									
				}catch(Exception e) {
					view.loadUrl(url);
					finished = true;
					lastUrl = url;
				}
			} else { 
		 		// The asset webkit directory URL returns false and is left to the WebView.
		 		// about:blank is swapped for a reload of lastUrl without updating it. Every other
		 		// URL is loaded explicitly and recorded.
		 		if(!url.equals("file:///android_asset/webkit/")) {	
	            	if (!url.equals("about:blank")) {
	            		view.loadUrl(url);
	            		lastUrl = url;
	            	} else {
	            		view.loadUrl(lastUrl);
	            	}
	            	finished = true;
	            }
			}
			
			return finished;
		}
	}
	
		/**
		 * Replaces the refresh item with an indeterminate progress layout; does nothing before the
		 * menu exists.
		 */
		protected final void showRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
		}
	}
		
	

	private final class PageChromeClient extends WebChromeClient {
		 @Override
		 public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater){
			 // Grants twice the estimated size each time the quota is exceeded; for example, an
			 // estimate of 5 MB yields a 10 MB quota.
			 quotaUpdater.updateQuota(estimatedSize * 2);
		 }
		 
		 
		@Override
		public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {  
			// The third argument of each invoke is false, so the page's answer is not remembered
			// and the next request prompts again.
			if(Html53325.this.geolocationEnabled){
				if(android.support.v4.content.ContextCompat.checkSelfPermission(Html53325.this, Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED){	// check to see if permission was already granted for this geolocation feature  
					callback.invoke(origin, true, false);
				}else{
					// Parked before any dialog or request so that the asynchronous permission
					// result can still reach this callback.
					Html53325.this.pendingGeoCallback = callback;
					Html53325.this.pendingGeoOrigin = origin;
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html53325.this, Manifest.permission.ACCESS_FINE_LOCATION)) { // If the user previously denied this permission then show a message explaining why this permission is needed
						String message = Html53325.this.getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Cancel denies the page at once. OK starts the system request,
								// whose result comes back through onRequestPermissionsResult with
								// code 1.
								switch (which){
									case DialogInterface.BUTTON_NEGATIVE:  
										Html53325.this.pendingGeoCallback.invoke(Html53325.this.pendingGeoOrigin, false , false); 
										break;
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html53325.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
										break;
								}
							}
						};
						// Dismissing the dialog without a button, for example with the back key,
						// also denies the page.
						DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								Html53325.this.pendingGeoCallback.invoke(Html53325.this.pendingGeoOrigin, false , false); 
							}
						};
						AlertDialog.Builder builder = new AlertDialog.Builder(Html53325.this);
						AlertDialog alert = builder
								.setMessage(message)
								.setPositiveButton(android.R.string.ok, listener)
								.setNegativeButton(android.R.string.cancel, listener)
								.setOnCancelListener(onCancelListener)
								.create();
						alert.show();
					} else { // If permission is not previously denied then just ask for it
						ActivityCompat.requestPermissions(Html53325.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
					}
				}
			} else {
				callback.invoke(origin, false , false);
			}
		}
	}
			
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		
		setActivityTitle(R.string.Html53325_activity_title);
	
		
		// Must run before any CookieSyncManager.getInstance call, which onPageFinished, onResume
		// and onPause all make.
		CookieSyncManager.createInstance(this);
		
	    webView = (WebView)findViewById(R.id.webView1);
	    
	    webView.setWebChromeClient(new PageChromeClient());
	    if(geolocationEnabled) {
	    	webView.getSettings().setGeolocationEnabled(true);	    	
	    }
		webView.setWebViewClient(new PageWebViewClient());
		
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		
		webView.getSettings().setLightTouchEnabled(true);
		
		webView.getSettings().setDatabaseEnabled(true);
		// Built from the package name; package p gives /data/data/p/databases/.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		
		webView.getSettings().setDomStorageEnabled(true);
		
		// setPluginState exists only from API level 8, hence the version check.
		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
		
		// Pinch zoom without on-screen buttons; overview mode with a wide viewport fits wide pages
		// to the screen width.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled); // allow pinch to zooming
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		
		// Asks another app to view the download URL with its MIME type; if none can, it tries
		// ExternalLinks.openUrl with the bare URL, and if that also fails nothing happens.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public final void onDownloadStart(String url,
	                String userAgent, String contentDisposition,
	                String mimetype, long contentLength) {
	        Intent intent = new Intent(Intent.ACTION_VIEW);
	        intent.setDataAndType(Uri.parse(url), mimetype);
	        try {
	        	Html53325.this.startActivity(intent);
	        } catch (ActivityNotFoundException e) {
	        	try {
	        		ExternalLinks.openUrl(webView.getContext(), url);
	        	} catch (ActivityNotFoundException ignored) {
	        		// no app can open this download either
	        	}
	        }
	    }
		});
		
		
		
	    String page ="";
	    String url="";
	    final Intent intent = getIntent();
	    if(intent != null) {
	    	url = intent.getStringExtra("com.mivorio.dev531164.app555919.NAVIGATION_PAGE");
	    }
	    // An extra page takes priority over saved state; saved history is restored only without
	    // one, and otherwise the default page from resources loads.
	    if (url != null && !url.equals("")) {
    		page = "file:///android_asset/Html53325" + url;
    		webView.loadUrl(page);
    	} else {
	    	if (savedInstanceState != null) {
	    		webView.restoreState(savedInstanceState);
	    	} else {
	    		webView.loadUrl(getString(R.string.Html53325_webview_content));
	    	}
        }
	    
	    final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		
	}
	
	//get back button to return page history
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	   boolean result;
	    
		// Back steps through the WebView's history first, and only when there is none does the
		// base class handle the key.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
	    	webView.goBack();
	    	result = true;
	    }else {
	    	result = super.onKeyDown(keyCode, event);
	    }
	    
	    return result;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved into the same bundle that onCreate passes to restoreState.
		webView.saveState(outState);
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = true;
		
			getMenuInflater().inflate(R.menu.webview_options_menu, menu);
            refreshItem = menu.findItem(R.id.refresh);
            if(loading) {
                // A page may have started loading before the menu was created, so the spinner is
                // restored here.
                showRefreshProgress();
            }
			
			result = super.onCreateOptionsMenu(menu);
		
		
		return result;
	}
	
	@Override
    public void onBackPressed() {
		
		super.onBackPressed();
		
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		
		switch (item.getItemId()) {
			case R.id.refresh:
				if(webView !=null){
					// Reloading fires onPageStarted, which shows the spinner again.
					webView.reload();
					
				};
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		
		return result;
	}
	

	
	@Override
	protected void onStart(){
	super.onStart();
	}
	
	
	
	@Override
	protected void onResume(){
	super.onResume();
	invokeWebViewMethod("onResume");
	// Cookie syncing runs only while the activity is in the foreground; onPause stops it again.
	CookieSyncManager.getInstance().startSync();
	
	}

	
	@Override
	protected void onPause(){
	super.onPause();
	invokeWebViewMethod("onPause");
	CookieSyncManager.getInstance().stopSync();
	
	}

	
	@Override
	protected void onStop(){
	super.onStop();
	
	
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Code 1 matches the permission requests made by the chrome client.
		switch (requestCode) {
			case 1:{	// If our geolocation permission was interrupted by permission dialog roll with it 
				if((this.pendingGeoCallback != null) && (this.pendingGeoOrigin != null)){
					// An empty result array, as when the request is interrupted, counts as denied.
					boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
					this.pendingGeoCallback.invoke(this.pendingGeoOrigin, granted, false);
					// Cleared so that a later result cannot answer the same prompt again.
					this.pendingGeoCallback=null;
					this.pendingGeoOrigin=null;
					break;
				}
				// no pending prompt: falls through to the default handling
			}
			default: super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}


}
