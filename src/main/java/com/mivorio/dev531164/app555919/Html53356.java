/*
 * Hosts a WebView that shows bundled HTML pages and routes each link the user taps. onCreate
 * installs the inner WebClient and ChromeClient, configures the WebView settings, then loads a
 * page chosen from the launch extra, the saved state or a string resource, in that order.
 * WebClient sends certain schemes to other apps through intents and loads everything else in the
 * view itself. Its page callbacks drive the shared loading flag and the refresh item's spinner.
 * ChromeClient answers geolocation prompts, parking the pending callback in geoCallback and
 * geoOrigin until onRequestPermissionsResult or a dialog button completes it.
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

public class Html53356 extends MivorioActivity {
	/**
	 * One static instance is shared by every Html53356 activity; shouldShowAds passes its answer
	 * straight through, using the key "none".
	 */
	static private MivorioActivity.AdHelper licenseChecker = new MivorioActivity.AdHelper();

	@Override public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override final protected boolean shouldShowAds() {
        return licenseChecker.isEnabled(this, "none");
	}
	
	@Override final protected String getActivityTitle() {
        return "HTML Archive";
	}
	
	@Override final protected void setContentLayout() {
        setContentView(R.layout.webview_main);
	}
	
	/**
	 * Assigned in onCreate; onKeyDown and onSaveInstanceState use it without a null check, so they
	 * expect onCreate to have run.
	 */
	WebView webView;
	/**
	 * Stays null until onCreateOptionsMenu runs. Page callbacks can fire before the menu exists,
	 * so every use checks it for null first.
	 */
	MenuItem refreshItem;
	int savedIndex = -1;
	
	private int selectedIndex = -1;
	/**
	 * When true, shouldOverrideUrlLoading hands non-asset links to other apps. It starts false and
	 * nothing in this class changes it, so the default branch is the one used.
	 */
	private boolean openExternally = false;
	/**
	 * Set on page start and cleared on page finish. onCreateOptionsMenu reads it to restore the
	 * spinner when the menu is built in the middle of a load.
	 */
	private boolean loading = false;
	/**
	 * Set to true if you would like your application to be able to access location information to provide geolocation services to the webview.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Set to true if the webview has zoom controls
	 */
	private boolean zoomEnabled = true;
	
	// Calls a public no-argument WebView method by name, ignoring any failure.
	private void invokeNoArgWebViewMethod(String methodName) {
		// Skips the call when the WebView has not been set up yet.
		if (webView != null) {
	        Method method;
			try {
				// The method is looked up by name at run time, so on a platform level where
				// WebView has no public method of that name the NoSuchMethodException is swallowed
				// and nothing happens.
				method = WebView.class.getMethod(methodName);
		        method.invoke(webView);
			} catch (NoSuchMethodException e) {
				// ignore
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}
	
	protected final void showRefreshProgress() {
        // Replaces the refresh icon with an indeterminate progress layout. onPageFinished restores
        // the icon by setting the action view back to null.
        if (refreshItem != null) {
        	MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
        }
	}
	
    private final class WebClient extends WebViewClient {
    	String lastUrl = "";
        @Override public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        	// A null or empty URL skips all scheme routing and goes straight to the openExternally
        	// or default branch below.
        	if (url != null && !url.equals("")) {
	    		Uri uri = Uri.parse(url);
	    		String scheme = null;
	    		if (uri != null) {
	    			scheme = uri.getScheme();
	    		}
        		// ExternalLinks gets the first chance at every URL. If handle returns false,
        		// control continues to the scheme checks.
        		if (ExternalLinks.canHandle(url)) {
        			if (ExternalLinks.handle(Html53356.this, url)) {
        				return true;
        			}
        		}
        		
        		if (scheme != null) {
            		// ACTION_DIAL only opens the dialer with the number filled in. If no dialer
            		// exists, a toast is shown and true is still returned, so the WebView never
            		// tries to load the tel: URL; lastUrl is left unchanged on that path.
            		if (scheme.equals("tel")) {
            			String LAUNCH_ACTION = "android.intent.action.DIAL";
    		    		try {
    		    			Intent callIntent = new Intent(LAUNCH_ACTION, Uri.parse(url));
    		    			startActivity(callIntent);
    		    			lastUrl = url;
    		    			return true;
    		    		}
    		    		catch (Exception ex) {
    		    			Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
    		    			return true;
    		    		}
            		}
            		else if (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market")) {
            			String LAUNCH_ACTION = "android.intent.action.VIEW";
    		    		try {
    		    			Intent intent = new Intent(LAUNCH_ACTION, Uri.parse(url));
    		    			startActivity(intent);
    		    			lastUrl = url;
    		    			return true;
    		    		}
    		    		catch (Exception ex) {
    		    			// We tried to handle this mail/geo link and we were unable to so just attempt to load it into the webview.
    		    			view.loadUrl(url);
    		    			lastUrl = url;
    		    			return true;
    		    		}
            		}
            		else if (scheme.equals("vnd.youtube")) {
            			String LAUNCH_ACTION = "android.intent.action.VIEW";
    		    		try {
    		    			Intent intent = new Intent(LAUNCH_ACTION, Uri.parse(url));
    		    			startActivity(intent);
    		    			lastUrl = url;
    		    			return true;
    		    		}
    		    		catch (Exception ex) {
    		    			// We tried to handle this link and we were unable to so just attempt to load it into the webview.
    		    			view.loadUrl(url);
    		    			lastUrl = url;
    		    			return true;
    		    		}
            		}
        		}
        	}
        	// Reached only when no scheme branch returned, including a URL whose scheme is
        	// something else, such as http.
        	if (openExternally) {
        		try {
        			if (!URLUtil.isAssetUrl(url)) {
	    				try {
	    	            	ExternalLinks.openUrl(view.getContext(), url);
			    			lastUrl = url;
	    	            	return true;
	    				} catch(ActivityNotFoundException e) {
	    					view.loadUrl(url);
    		    			lastUrl = url;
	    	            	return true;
	    				}
        			}
        			else {
    					view.loadUrl(url);
		    			lastUrl = url;
    	            	return true;
        			}
        		}
            	catch (Exception e) {
            		view.loadUrl(url);
	    			lastUrl = url;
	    		  	return true;
            	}
        	}
        	else if (!url.equals("file:///android_asset/webkit/")) { // the WebKit startup page is left to the webview
        		if (!url.equals("about:blank")) {
        			view.loadUrl(url);
        			lastUrl = url;
        		}
	    		else {
	    			view.loadUrl(lastUrl);
	    		}
	    		return true;
    		}
    		return false;
    	}
        @Override public final void onLoadResource(WebView view, String url) {
        }
        @Override public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        	return super.shouldInterceptRequest(view, url);
        }	
        @Override public final void onPageFinished(WebView view, String url) {
  			// Clears the loading flag so a menu created later does not show the spinner.
  			loading = false;
  	        if (refreshItem != null) {
  	        	MenuItemCompat.setActionView(refreshItem, null);
  	        }
    		// Flushes cookies to storage. This requires CookieSyncManager.createInstance from
    		// onCreate to have run first.
    		CookieSyncManager.getInstance().sync();
        }
        @Override public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        	// Set before the spinner is requested, so that if the menu does not exist yet,
        	// onCreateOptionsMenu can still show it later.
        	loading = true;
        	showRefreshProgress();
        }
        @Override public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }
    }
    
    private final class ChromeClient extends WebChromeClient {
		@Override public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grant twice the estimated size.
			quotaUpdater.updateQuota(estimatedSize * 2L);
		}
		
		@Override public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
	  		// Because geolocationEnabled starts false and is never changed here, every prompt is
	  		// denied at once in the else branch.
	  		if (geolocationEnabled) {
		    	final String permission = Manifest.permission.ACCESS_FINE_LOCATION;
		        if (ContextCompat.checkSelfPermission(Html53356.this, permission) != PackageManager.PERMISSION_GRANTED) {
		        	// Permission has not been granted. 
		        	geoCallback = callback;
		        	geoOrigin = origin;
		            // A rationale dialog is shown first when the system says to. OK asks for the
		            // permission; Cancel or backing out of the dialog denies the origin at once.
		            if (ActivityCompat.shouldShowRequestPermissionRationale(Html53356.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
				        // Display a dialog to request the ACCESS_FINE_LOCATION permission.
		        		String message = getString(R.string.location_permission_request);
		        		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						    @Override
						    public void onClick(DialogInterface dialog, int which) {
								switch (which) {
						    		case DialogInterface.BUTTON_POSITIVE:
							            ActivityCompat.requestPermissions(Html53356.this, 
							            		new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 
							            		LOCATION_PERMISSION);
							            break;
						            case DialogInterface.BUTTON_NEGATIVE:
						    	    	// The third argument false means the WebView will ask
						    	    	// again for this origin next time.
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
						new android.support.v7.app.AlertDialog.Builder(Html53356.this)
							.setMessage(message)
							.setPositiveButton(android.R.string.ok, listener)
							.setNegativeButton(android.R.string.cancel, listener)
						    .setOnCancelListener(cancelListener)
							.create()
							.show();
			        }
		            else {
			            // Request the permission. The result will be received in onRequestPermissionResult().
			            ActivityCompat.requestPermissions(Html53356.this, 
					            new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 
					            LOCATION_PERMISSION);
		            }
		        } 
		        else {
		            // Permission is already available, call the webview geolocation callback.
			    	callback.invoke(origin, true, false);
		        }
	  		}
	  		else {
		    	callback.invoke(origin, false, false);
	  		}
        }
    }
    
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    /**
     * The request code that links the requestPermissions calls above to
     * onRequestPermissionsResult.
     */
    private static final int LOCATION_PERMISSION = 1;
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, 
    		int[] grantResults) {
      switch (requestCode) {
        case LOCATION_PERMISSION: {
        	// When no prompt is pending, no break runs, so control falls into default and super
        	// receives the result.
        	if (geoCallback != null && geoOrigin != null) {
	    		// Request for location permission.
		        if (grantResults.length > 0 
		        		&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		    		// permission was granted. 
		        	geoCallback.invoke(geoOrigin, true, false);
		        	// Clearing both fields means a repeated result with this code goes to super
		        	// instead of invoking a used callback.
		        	geoCallback = null;
		        	geoOrigin = null;
		    	} 
		        else {
		            // permission denied.
		        	geoCallback.invoke(geoOrigin, false, false);
		        	geoCallback = null;
		        	geoOrigin = null;
		    	}
	    		break; 
        	}
        	}
        default: {
          super.onRequestPermissionsResult(
        		  requestCode, permissions, grantResults);
        }
      }
    }
    
	/** Called when the activity is first created. */
    @SuppressLint("SetJavaScriptEnabled") 
    @Override public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setActivityTitle(R.string.Html53356_activity_title);
        // This must run before any CookieSyncManager.getInstance call in onPageFinished, onResume
        // or onPause.
        CookieSyncManager.createInstance(this);
        
        webView = (WebView) findViewById(R.id.webView1);
    	
        // Both clients are installed before any loadUrl, so the first page already passes through
        // them.
        webView.setWebChromeClient(new ChromeClient());
        
        if (geolocationEnabled) {
        	webView.getSettings().setGeolocationEnabled(true);
        }
     	
    	webView.setWebViewClient(new WebClient());
   		
    	webView.getSettings().setJavaScriptEnabled(true);
    	webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
   		webView.getSettings().setLightTouchEnabled(true);
   		webView.getSettings().setDatabaseEnabled(true);
   		// The database path is built from the package name, e.g. /data/data/<package>/databases/.
   		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");   
   		webView.getSettings().setDomStorageEnabled(true);
   		
   		// Enable plugins if running on 2.2 or later
   		if (Build.VERSION.SDK_INT>7) {
   			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
   		}
   		
   		// zoomEnabled drives four settings together. The on-screen buttons stay hidden, so pinch
   		// zoom works without them.
   		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
   		webView.getSettings().setDisplayZoomControls(false);
   		webView.getSettings().setSupportZoom(zoomEnabled);
   		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
   		webView.getSettings().setUseWideViewPort(zoomEnabled);
   		
   		// Hand downloads to an app that can view them, else open the URL externally
   		webView.setDownloadListener(new DownloadListener() {

   				public void onDownloadStart(String url, String userAgent,
		            String contentDisposition, String mimetype,
		            long contentLength) {
			   
		   			// The viewer is chosen by the reported mime type. If none exists,
		   			// ExternalLinks.openUrl is tried; if that also fails, the download is dropped
		   			// silently.
		   			Intent intent = new Intent(Intent.ACTION_VIEW);
		   			intent.setDataAndType(Uri.parse(url), mimetype);
		   			try {
		   				startActivity(intent);
		   			}
		   			catch (ActivityNotFoundException e) {
		   				try {
		   					ExternalLinks.openUrl(webView.getContext(), url);
		   				} catch (ActivityNotFoundException ignored) {
		   					// no app can open this download either
		   				}
   				   } 
		   			
   				}
   		});
    	
    	String asset = "";
    	
    	Intent launch = getIntent();
    	if (launch != null) {
    		// getStringExtra returns null when the extra is absent; the check below handles that.
    		asset = launch.getStringExtra("com.mivorio.dev531164.app555919.NAVIGATION_PAGE");
    	}
    	
        if (asset != null && !asset.equals("")) {
	        String fullUrl = "file:///android_asset/Html53356" + asset;
	        webView.loadUrl(fullUrl);
        }
        else if (icicle != null) {
        	// Restores the history saved by onSaveInstanceState. A launch extra takes priority
        	// over it.
        	webView.restoreState(icicle);
        }
        else {
    		String fullUrl = getString(R.string.Html53356_webview_content);
    		webView.loadUrl(fullUrl);
    	}
        
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }
    
    @Override public boolean onCreateOptionsMenu(Menu menu) {
    	getMenuInflater().inflate(R.menu.webview_options_menu, menu);
    	// The reference is captured here for the page callbacks. If a load is already running, the
    	// spinner is shown at once.
    	refreshItem = menu.findItem(R.id.refresh);
    	if (loading) {
    		showRefreshProgress();
    	}
    	return super.onCreateOptionsMenu(menu);
    }
    
    @Override public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled = false;
        switch (item.getItemId()) {
        	case R.id.refresh:
		  		if (webView != null) {
		  			// Reloading fires onPageStarted again, which brings back the spinner.
		  			webView.reload();
		  		}
		  		handled = true;
	          	break;
       default:
       	handled = super.onOptionsItemSelected(item);
       }
       return handled;
    }

    @Override public void onBackPressed() {
    	super.onBackPressed();
	}
    
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean result = false;
	    // Back first walks the WebView history. Only on the first page does it reach super, which
	    // closes the activity.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
	    	webView.goBack();
	    	result = true;
    	}
    	else {
    		result = super.onKeyDown(keyCode, event);
    	}
    	return result;
    }
    
    @Override protected void onStart() {
        super.onStart();
    }
    
    @Override protected void onStop() {
    	super.onStop();
    }

    @Override protected void onDestroy() {
    	super.onDestroy();
    }
    
    @Override protected void onResume() {
    	super.onResume();
    	// Forwards the lifecycle so the WebView resumes its work together with the activity, and
    	// restarts cookie syncing.
    	invokeNoArgWebViewMethod("onResume");
    	CookieSyncManager.getInstance().startSync();
    }
    
    @Override protected void onPause() {
    	super.onPause();
    	// Pauses the WebView and stops cookie syncing while the activity is not in front.
    	invokeNoArgWebViewMethod("onPause");
    	CookieSyncManager.getInstance().stopSync();
    }
    
    @Override public void onSaveInstanceState(Bundle outState) { 
		super.onSaveInstanceState(outState);
		// Saves the WebView history for onCreate to restore when there is no launch extra.
		webView.saveState(outState);
    }
}
