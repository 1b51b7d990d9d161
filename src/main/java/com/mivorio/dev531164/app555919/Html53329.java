/*
 * Shows HTML pages in a WebView, taking the page from an intent extra under the bundled Html53329
 * assets, from saved state, or from a start-page string resource, in that order. UrlHandlingClient
 * decides, link by link, whether to keep a URL in the view or send it to the dialer, another app
 * or ExternalLinks. It also sets the shared pageLoading flag that drives the refresh item's
 * progress view. ChromeClient grants storage quota and answers geolocation prompts, parking the
 * WebView callback and origin in fields until onRequestPermissionsResult answers request code 1.
 * Lifecycle methods pause and resume the WebView through reflection and stop and start cookie
 * syncing.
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

public class Html53329 extends MivorioActivity {
	/**
	 * Set in onCreate; onKeyDown and onSaveInstanceState use it without a null check, so they rely
	 * on onCreate having run first.
	 */
	WebView webView;
	/**
	 * Null until onCreateOptionsMenu runs, which is why every indicator update checks it first.
	 */
	MenuItem refreshItem;
	int savedIndex = -1;
	private int defaultIndex = -1;
	/**
	 * When true, shouldOverrideUrlLoading hands non-asset links to ExternalLinks.openUrl instead
	 * of loading them in the view.
	 */
	private boolean openExternally = false;
	/**
	 * Set by onPageStarted and cleared by onPageFinished, so a menu created mid-load can still
	 * show the progress view.
	 */
	private boolean pageLoading = false;
	/**
	 * Gates both the WebView geolocation setting and ChromeClient's answer; while false every
	 * origin is denied.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Together with geoOrigin, holds one pending geolocation request across the asynchronous
	 * permission request; ChromeClient sets both and onRequestPermissionsResult answers and clears
	 * them.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	/**
	 * Looks up a public no-argument WebView method by name and invokes it. A missing method or a
	 * failing call is swallowed, so onPause and onResume still go on to cookie syncing.
	 */
	private void callWebViewMethod(final String methodName)
	{
		if (webView != null)
		{
			try
			{
				// getMethod finds only public methods with no parameters, inherited ones included.
				final Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			}
			catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e)
			{
				// method not available, ignore
			}
		}
	}

	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle()
	{
		return "HTML Archive";
	}

	@Override
	protected final boolean shouldShowAds()
	{
		return appHelper.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.webview_main);
	}

	/**
	 * Swaps the refresh item's action view for an indeterminate progress layout; onPageFinished
	 * restores it by setting the action view to null.
	 */
	protected final void showLoadingIndicator()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActivityTitle(R.string.Html53329_activity_title);
			
		// create a CookieSyncManager instance so cookies can be synced
		CookieSyncManager.createInstance(this);

		webView = (WebView)findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		
		// Applied only when the flag is true; otherwise the WebView default stays.
		if (geolocationEnabled)
		{
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new UrlHandlingClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// For a package name p the path becomes /data/data/p/databases/.
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// The plugin setting is only touched above SDK level 7.
		if (android.os.Build.VERSION.SDK_INT > 7)
		{
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// zoomEnabled drives built-in zoom, zoom support, overview mode and wide viewport
		// together, while the on-screen zoom buttons stay hidden in every case.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// Downloads are offered to any app that views the URL with its MIME type. If none exists,
		// ExternalLinks.openUrl is tried, and if that also finds no app the download is dropped
		// without notice.
		webView.setDownloadListener(new DownloadListener() {

		    @Override
		    public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimetype,
		            final long contentLength) {
		        final Intent intent = new Intent(Intent.ACTION_VIEW);
		        intent.setDataAndType(Uri.parse(url), mimetype);
		        try
		        {
		        	startActivity(intent);
		        }
		        catch (ActivityNotFoundException e)
		        {
		        	try
		        	{
		        		ExternalLinks.openUrl(webView.getContext(), url);
		        	}
		        	catch (ActivityNotFoundException ignored)
		        	{
		        		// no app can open this download either
		        	}
		        }
		    }
		});
		
		// The precedence is a non-empty navigation extra, then saved WebView state, then the start
		// page resource.
		String navigationUrl = "";
		
		final Intent intent = getIntent();
		if (intent != null)
		{
			// getStringExtra returns null when the extra is absent, hence the null check below.
			navigationUrl = intent.getStringExtra("com.mivorio.dev531164.app555919.NAVIGATION_PAGE");
		}
		
		if (navigationUrl != null && !navigationUrl.equals(""))
		{
			final String assetUrl = "file:///android_asset/Html53329" + navigationUrl;
			webView.loadUrl(assetUrl);
		}
		else if (savedInstanceState != null)
		{
			// no URL, recreate webview if possible
			webView.restoreState(savedInstanceState);
		}
		else 
		{
			// no page passed and no saved state, load the start page
			final String startPageUrl = getString(R.string.Html53329_webview_content);
			webView.loadUrl(startPageUrl);
		}
		
		// Note: method below assumes a layout control named "contentAdLayout" exists
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);

		// Kept so the page callbacks can change its action view later.
		refreshItem = menu.findItem(R.id.refresh);
		// A load started in onCreate may already be running before the menu exists.
		if (pageLoading)
		{
			showLoadingIndicator();
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	private final class UrlHandlingClient extends WebViewClient 
	{
		/**
		 * The last URL this client loaded or handed off. The default branch reloads it in place of
		 * about:blank.
		 */
		String lastUrl = "";

		/**
		 * Passes every request to the default implementation, so nothing is intercepted.
		 */
		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		@SuppressWarnings("deprecation")
		@Override
		public WebResourceResponse shouldInterceptRequest(final WebView view, final String url)
		{
			//noinspection deprecation
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public final void onLoadResource(final WebView view, final String url)
		{
			// nothing
		}
		
		@Override
		public final void onPageFinished(final WebView view, final String url)
		{
		    // Cleared first so a menu created after this point does not show the progress view.
		    pageLoading = false;
		    
		    // hide the loading indicator
		    if (refreshItem != null)
		    {
		    	MenuItemCompat.setActionView(refreshItem, null);
		    }
		    
		    // sync cookies
		    CookieSyncManager.getInstance().sync();
		}
		
		@Override
		public final void onPageStarted(final WebView view, final String url, final Bitmap favicon)
		{
		    pageLoading = true;
		    showLoadingIndicator();
		}
		
		@Override
		public final void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl)
		{
			// nothing
		}
		
        /**
         * Checks run in a fixed order: ExternalLinks, tel, mailto/geo/market, vnd.youtube,
         * openExternally, then loading in place. Every branch returns true except the webkit asset
         * URL, which returns false so the WebView loads it itself.
         */
        @Override
        public final boolean shouldOverrideUrlLoading(final WebView view, final String url)
        {
    		boolean handled;
    		final boolean hasUrl = url != null && !url.equals("");
    		String scheme = null;
    		if (hasUrl)
    		{
    			// For "tel:12345" the scheme is "tel"; a URL with no scheme leaves scheme null,
    			// and only the later branches apply.
    			final Uri uri = Uri.parse(url);
    			if (uri != null)
    			{
    				scheme = uri.getScheme();
    			}
    		}

    	        // ExternalLinks.handle runs only when canHandle accepts the URL, and it must also
    	        // report success for the link to count as handled here.
    	        if (hasUrl && ExternalLinks.canHandle(url) && ExternalLinks.handle(Html53329.this, url))
    		    {
    	        	handled = true;
    		    }
    	        else if (scheme != null && scheme.equals("tel"))
    		    {
    		    	try
    		    	{
    			    	// going to handle the call ourselves
	                    final Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
	                    startActivity(intent);
        				handled = true;
        				lastUrl = url;
    		    	}
    		        catch (Exception ex)
    		        {
    		        	// tell the user that the dialer was not available
    		        	handled = true;
    		        	Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
    		        }
    		    }
    	        else if (scheme != null && (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market")))
    		    {
    		    	// email, geo maps, or android market
    		    	try
    		    	{
	                    // If no app takes the intent, the catch below loads the URL in the view
	                    // instead.
	                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	                    startActivity(intent);
    		           	handled = true;
    		            lastUrl = url;
    		    	}
    		    	catch (Exception ex)
    		    	{
    		    		// just load the url anyways, as there is no app to handle this scheme
    		    		view.loadUrl(url);
    		    		handled = true;
    		            lastUrl = url;
    		    	}
    		    }
    	        else if (scheme != null && scheme.equals("vnd.youtube"))
    		    {
    	        	// youtube app link, hand it to an app that can view it
	                try
	                {
	                	// Same fallback as the mailto/geo/market branch: with no app to take it,
	                	// the view loads the URL.
	                	final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	                	startActivity(intent);
    			        handled = true;
    			        lastUrl = url;
    			    }
    				catch (Exception e)
    			    {
    					// just load the url anyways, as there is no app to handle this scheme
    					view.loadUrl(url);
    					handled = true;
                        lastUrl = url;
    			    }
    		    }
    	        else if (openExternally)
    			{
    	        	try
    	        	{
    	        		// Asset pages always stay in the view, even when external opening is on.
    	        		if (URLUtil.isAssetUrl(url))
    	        		{
    	        			// we're trying to load an assets page, so it is up to us to load it
	    	        		view.loadUrl(url);
	    	                handled = true;
	    	                lastUrl = url;    	        			
    	        		}
    	        		else
    	        		{
    	        			try
    	        			{
		    	        		// load an external web page
		    	                ExternalLinks.openUrl(view.getContext(), url);
		    	                handled = true;
		    	                lastUrl = url;
    	        			}
    	        			catch (ActivityNotFoundException ex)
    	        			{
    	        				// no app to open the url, load it here anyway
		        				view.loadUrl(url);
		        		        handled = true;
		        		        lastUrl = url;
    	        			}
    	        		}
    	        	}
    	        	catch (Exception ex)
    	        	{
    	        		// fall back to loading the url here
    	        		view.loadUrl(url);
    	                handled = true;
    	                lastUrl = url;
    	        	}
    			}
    	        else if (!url.equals("file:///android_asset/webkit/"))
    			{
                    // A navigation to about:blank reloads lastUrl instead; for example, after
                    // loading page X, a jump to about:blank shows X again.
                    if (!url.equals("about:blank"))
                    {
                        view.loadUrl(url);
                        lastUrl = url;
                    }
                    else
                    {
                        view.loadUrl(lastUrl);
                    }

					handled = true;
    			}
    	        else
    	        {
    	        	// Returning false lets the WebView load this URL by its own default handling.
    	        	handled = false;
    	        }
	        return handled;
        }
	}

	private final class ChromeClient extends WebChromeClient
	{
		@Override
		public final void onExceededDatabaseQuota(final String url, final String databaseIdentifier, final long currentQuota,
				final long estimatedSize, final long totalUsedQuota, final WebStorage.QuotaUpdater quotaUpdater) 
		{
	         // double the estimated size
	         final long newQuota = estimatedSize * 2;
	         // Only the estimate decides the quota: an estimate of 5 MB gives a 10 MB quota, and
	         // currentQuota and totalUsedQuota are not used.
	         quotaUpdater.updateQuota(newQuota);
	    }

	    @Override
	    public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) 
		{
	        if (geolocationEnabled)
	        {
		        // check if need to ask user for ACCESS_FINE_LOCATION
				int permissionCheckLocation = ContextCompat.checkSelfPermission(Html53329.this, Manifest.permission.ACCESS_FINE_LOCATION);
				// Without the permission, the answer has to wait for the user, so the callback and
				// origin are stored first.
				if (permissionCheckLocation != PackageManager.PERMISSION_GRANTED)
				{
					geoCallback = callback;
					geoOrigin = origin;
					
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html53329.this, Manifest.permission.ACCESS_FINE_LOCATION))
					{
						// explain permission needed, then ask
						final String explainLocation = Html53329.this.getString(R.string.location_permission_request);
						final DialogInterface.OnClickListener explainLocationClicker = new DialogInterface.OnClickListener() 
						{
						     @Override
						     public void onClick(DialogInterface dialog, int which) 
						     {
				                  // Negative denies at once. Positive requests the permission with
				                  // code 1, and onRequestPermissionsResult answers the WebView.
				                  switch (which)
				                  {
					                  case DialogInterface.BUTTON_NEGATIVE:
					                	  geoCallback.invoke(geoOrigin, false, false);
					                	  break;

				                	  case DialogInterface.BUTTON_POSITIVE:
					                	  // ask for location permission
					                	  ActivityCompat.requestPermissions(Html53329.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
				                  }
						     }
						};

						final DialogInterface.OnCancelListener explainLocationCancelClicker = new DialogInterface.OnCancelListener() 
						{
							@Override
						    public void onCancel(DialogInterface dialog) 
						    {
			                	  // Dismissing the dialog denies the same way the negative button
			                	  // does.
			                	  geoCallback.invoke(geoOrigin, false, false);
			                }
						};
						
						// ok = grant location, cancel = deny location
						new android.support.v7.app.AlertDialog.Builder(Html53329.this).setMessage(explainLocation).setPositiveButton(android.R.string.ok, explainLocationClicker).setNegativeButton(android.R.string.cancel, explainLocationClicker)
								.setOnCancelListener(explainLocationCancelClicker).create().show();
					}
					else
					{
						// no explanation, just ask
						// ask for location permission
	                	ActivityCompat.requestPermissions(Html53329.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
					}
				}
				else
				{
					// has location permission granted, so allow
					callback.invoke(origin, true, false);
				}
	        }
	        else
	        {
	        	// do not allow geolocation
	        	callback.invoke(origin, false, false);
	        }
	    }
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean handled;
	    // Back walks the WebView history first and reaches the activity only when no earlier page
	    // exists.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) 
	    {
	        webView.goBack();
	        handled = true;
	    } 
	    else
	    {
	        handled = super.onKeyDown(keyCode, event);
	    }
	    return handled;
	}
	
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
        switch (requestCode) 
        {
            // Code 1 matches the requests made in ChromeClient. With no pending callback, control
            // falls through to default and goes to the superclass.
            case 1: // ACCESS_FINE_LOCATION
            {
            	if (geoCallback != null && geoOrigin != null)
            	{
	            	// If request is cancelled, the result arrays are empty.
		            boolean grantedLocation = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
	                geoCallback.invoke(geoOrigin, grantedLocation, false);
	                // Cleared so a later result cannot answer the same request twice.
	                geoCallback = null;
	                geoOrigin = null;
	                break;
            	}
            }
            
            default:
            	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean handled;
	    // Handle item selection
	    switch (item.getItemId())
	    {
	    	// Reloading triggers onPageStarted, which shows the progress view again.
	    	case R.id.refresh:
	    		if (webView != null)
	    		{
	    			webView.reload();
	    		}

	    		handled = true;
	    		break;

	        default:
	        	handled = super.onOptionsItemSelected(item);
	    }

	    return handled;
	}	
	
    @Override
    protected void onPause()
    {
        super.onPause();
        // Runs after super.onPause, and cookie syncing stops whether or not the WebView call
        // succeeded.
        callWebViewMethod("onPause");
        
        // unregister the sync manager
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Mirrors onPause: the WebView is resumed, then cookie syncing starts again.
        callWebViewMethod("onResume");
        
        // register the sync manager
        CookieSyncManager.getInstance().startSync();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
    	// The saved WebView state is what onCreate restores when no navigation extra is passed.
    	super.onSaveInstanceState(outState);
    	// save the webviews state
    	webView.saveState(outState);
    }    
    
	@Override
	protected void onStart()
	{
		super.onStart();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
	}

	/**
	 * Static, so all instances share one helper, which shouldShowAds queries.
	 */
	private static MivorioActivity.AdHelper appHelper = new MivorioActivity.AdHelper();
    
}
