/*
 * Shows bundled HTML pages in a WebView and decides where links, downloads and location prompts
 * go. In onCreate, a ChromeClient handles geolocation and storage quota, a PageViewClient handles
 * link routing and the refresh spinner, and a download listener is attached. The first page is
 * chosen from the launch intent, then from saved WebView state, then from a default URL resource.
 * The loading flag and refreshItem are shared between the page callbacks and onCreateOptionsMenu,
 * so the spinner stays correct whichever happens first. A location prompt is kept in geoCallback
 * and geoOrigin until onRequestPermissionsResult answers it under request code 1.
 */
package com.mivorio.dev531164.app555919;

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

public class Html53367 extends MivorioActivity {
    /**
     * Static field shared by every instance of this class; shouldShowAds queries it with the key
     * "none".
     */
    private static AdHelper appChecker = new AdHelper();

    @Override
    public final String[] getActivityClasses() {
        // Fetches the class list from the activity_000_classes array resource each time it is
        // called.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
	
	@Override
	protected final String getActivityTitle() {
		return "HTML Archive"; 
	}
	
    @Override
    protected final boolean shouldShowAds() {
        return appChecker.isEnabled(this, "none");
    }
	




int navigationColor = -1;
private boolean openExternally = false; // open non-asset links outside the app
private boolean geo = false; // enable geolocation
private boolean zoom = true; // enable pinch + zoom


    
    WebView webView;
    private int scrollToX = -1;
    /**
     * onPageStarted sets it and onPageFinished clears it; onCreateOptionsMenu checks it so a menu
     * built during a load still shows the spinner.
     */
    private boolean loading = false;
    
	@Override
	protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
	}
	
	/**
	 * Has no effect while refreshItem is null, which is why onCreateOptionsMenu checks loading
	 * again once the item exists.
	 */
	protected final void showRefreshProgress() {
        if (refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
	}
	
	/**
	 * Looks up a public no-argument WebView method by name and calls it on webView; a null view or
	 * any reflection failure is silently skipped.
	 */
	private void invokeWebViewMethod(String name) {
		if (webView != null) {
		    try {
		        Method method = WebView.class.getMethod(name);
		        method.invoke(webView);
		    } catch (NoSuchMethodException e) {
		        // A reflection attempt to invoke this method probably means the method doesn't exist in the
		        // SDK being used.
		    } catch (IllegalAccessException e) {
		        // A reflection attempt to invoke this method probably means the method is not public.
		    } catch (InvocationTargetException ex) {
		        // General exception catching for any exception thrown by the invoked method.
		    }
		}
	}
	
	/**
	 * Handles the WebView's location and storage quota prompts, using the activity's geo flag and
	 * its geoCallback and geoOrigin fields.
	 */
	private final class ChromeClient extends WebChromeClient {
		
	@Override
	public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
		// geo is initialised false, so as the code stands each prompt is denied straight away.
		if (geo) {
	        if (ContextCompat.checkSelfPermission(Html53367.this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED)
	        {
	            // The callback is stored so a dialog button or onRequestPermissionsResult can
	            // answer it later; a new prompt before then overwrites it.
	            geoCallback = callback;
	            geoOrigin = origin;
	
	            // We need to request permissions at runtime
	            if (ActivityCompat.shouldShowRequestPermissionRationale(Html53367.this, "android.permission.ACCESS_FINE_LOCATION"))
	            {
	                // When a rationale is advised, a dialog is shown first: OK requests the
	                // permission with code 1, while Cancel or dismissal denies the origin.
	                String message = getString(R.string.location_permission_request);
	                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
	                {
	                    public void onClick(DialogInterface dialog, int which)
	                    {
	                        switch (which)
	                        {
	                            case DialogInterface.BUTTON_NEGATIVE:
	                                // Denies without retaining the decision, so the page is free
	                                // to ask again.
	                                geoCallback.invoke(geoOrigin, false, false);
	                                break;
	
	                            case DialogInterface.BUTTON_POSITIVE:
	                                // Code 1 here is the value onRequestPermissionsResult switches
	                                // on to find the stored callback.
	                                ActivityCompat.requestPermissions(Html53367.this, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 1);
	                                break;
	
	                            default:
	                                // Do nothing
	                                break;
	                        }
	                    }
	                };
	                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
	                {
	                    public void onCancel(DialogInterface dialog)
	                    {
	                        geoCallback.invoke(geoOrigin, false, false);
	                    }
	                };
	                new android.support.v7.app.AlertDialog.Builder(Html53367.this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	            } else
	                ActivityCompat.requestPermissions(Html53367.this, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 1);
	        } else
	        {
	            // The permission is already granted, so the origin is allowed without retaining
	            // the decision.
	            callback.invoke(origin, true, false);
	        }
	    }
		else
			 callback.invoke(origin, false, false);
	}
	
	 @Override
	    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
	            long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)   {
	 // Sets the quota to double the estimate; for example, an estimated 3 MB becomes a 6 MB quota.
	 quotaUpdater.updateQuota(estimatedSize*2);
	}

	 
	}
	
	/**
	 * Hold the pending location prompt; both are non-null only between the prompt and its
	 * permission answer.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (geoCallback != null && geoOrigin != null) {
				// Allowed only when at least one result exists and the first one is
				// PERMISSION_GRANTED.
				boolean allow = ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED));
				geoCallback.invoke(geoOrigin, allow, false);
				// After these fields are reset, a repeated code-1 result falls through to the
				// superclass.
				geoCallback = null;
				geoOrigin = null;
				break;
			}
			// no pending geolocation request: fall through to the default handling
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
	}
    /**
     * Decides whether each link goes to an outside app or stays in this WebView, and shows or
     * hides the refresh spinner around page loads.
     */
    private final class PageViewClient extends WebViewClient {
    	/**
    	 * Most recent URL loaded or handed off, initially empty; an about:blank navigation loads
    	 * it again.
    	 */
    	String last = "";

		@Override
		public void onPageStarted(WebView view, String url, Bitmap icon) {
			loading = true;
			showRefreshProgress();
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			// At the end of each page load, the spinner is cleared and cookies are flushed.
			loading = false;

			 if (refreshItem != null)
				 MenuItemCompat.setActionView(refreshItem, null); // hide progress

            
            // Flush cookies to persistent storage.
            CookieSyncManager.getInstance().sync();
		}
		
		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}
		
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}



		/**
		 * A true result means the app took care of the URL, sometimes by loading it into the view
		 * itself; false leaves loading to the WebView.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			// handle external links from inside WebView content
			Uri parsedUri = null;
			String scheme = null;
			// Null or empty URLs bypass scheme routing and reach the openExternally branch
			// directly.
			if (url != null && !url.equals("")) {
				parsedUri = Uri.parse(url);
				if (parsedUri != null)
					scheme = parsedUri.getScheme();
					// ExternalLinks is tried first for any non-empty URL; when it claims a URL but
					// fails to open it, the scheme checks still run.
					if (url != null && ExternalLinks.canHandle(url)) {
		            	if (ExternalLinks.handle(Html53367.this, url)) {
		            		return true; // a suitable external link app was found, the link has been handled
		            	}
		            	// else allow the request to be loaded in our WebView
		            }
					// handle telephone links using externally installed app (dialer)
					if (scheme != null) {
						// tel links open the dialer. If it cannot start, a toast appears but true
						// is still returned, so the WebView never loads the tel URL.
						if (scheme.equals("tel")) {
							// handle any telephone scheme
							try {
			                      Intent intent = new Intent(Intent.ACTION_DIAL,Uri.parse(url));
			                      startActivity(intent);
			                      last = url;
			                      return true;
			              } catch (Exception e) {
			               Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
			                  return true;
			              }
							
						} else if (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market")) {
								try {
                                    // mailto, geo and market links are offered to a viewing app
                                    // first and loaded into the WebView if that fails.
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    startActivity(intent);
                                    last = url;
                                    return true;
								} catch (Exception e) {
									view.loadUrl(url);
									last = url;
									return true;
								}	
						} else if (scheme.equals("vnd.youtube")) {
                            // open YouTube app links in the YouTube app
							        try {
										// vnd.youtube links follow the same pattern: an outside
										// app first, then the WebView.
										Intent appIntent =new Intent(Intent.ACTION_VIEW, Uri.parse(url));
										startActivity(appIntent);
                                        last = url;
										return true;
									} catch (Exception ex) {
										view.loadUrl(url);
                                        last = url;
										return true;
									}	
						}
					}
				}
			
			
			// All remaining URLs land here. With openExternally false, everything except the
			// webkit asset folder is loaded into this view and reported handled.
			boolean handled = false;
			if (openExternally) {
				try {
					// In external mode, asset URLs still load here; other URLs go to
					// ExternalLinks.openUrl and fall back to the WebView if no activity is found.
					if (!URLUtil.isAssetUrl(url)) {
                        try {
							ExternalLinks.openUrl(view.getContext(), url);
                            last = url;
							handled = true;
						} catch (ActivityNotFoundException ex) {
							view.loadUrl(url);
                            last = url;
                            handled=true;
						}
					} else {
						view.loadUrl(url);
                         last = url;
                         handled = true;
					}
				} catch (Exception ex) {
					view.loadUrl(url);
					last = url;
					handled = true;
				}
			} else
				if (!url.equals("file:///android_asset/webkit/")) {
					// about:blank is never loaded directly; the previous URL is loaded in its
					// place.
					if (!url.equals("about:blank")) {
						view.loadUrl(url);
						last = url;
					} else
						view.loadUrl(last);
					handled = true;
				}
			return handled;
		}
	
		
    }
    
	
	@Override
	public void onSaveInstanceState(Bundle outState )
	{
	    super.onSaveInstanceState(outState);
	    // Writes the WebView history into the bundle, which onCreate restores when the intent
	    // supplies no page.
	    webView.saveState(outState);
	}
	
	MenuItem refreshItem;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
        // Kept for the page callbacks to turn into a spinner; it is null until the menu is
        // created.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading)
        	showRefreshProgress();
		return super.onCreateOptionsMenu(menu);
	}

    @SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setActivityTitle(R.string.Html53367_activity_title);
        
		// Created here because onPageFinished, onPause and onResume all call
		// CookieSyncManager.getInstance.
		CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);

		webView.setWebChromeClient(new ChromeClient());
        
        // Uses the same geo flag as ChromeClient, so the setting and the prompt handling agree.
        if (geo)
        	webView.getSettings().setGeolocationEnabled(true);

        webView.setWebViewClient(new PageViewClient());
        
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        
        webView.getSettings().setDatabaseEnabled(true);
        // The database path sits in the app's private data area and is derived from the package
        // name.
        String databasePath = "/data/data/" + this.getPackageName() + "/databases/";
        webView.getSettings().setDatabasePath(databasePath);

        
        webView.getSettings().setDomStorageEnabled(true);

        // Plugin support is enabled only on API levels newer than ECLAIR_MR1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1){
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // zoom drives all four zoom settings, while the built-in zoom buttons are hidden
        // regardless.
        webView.getSettings().setBuiltInZoomControls(zoom);
        webView.getSettings().setDisplayZoomControls(false); // hide the zoom controls
        webView.getSettings().setSupportZoom(zoom);
        webView.getSettings().setLoadWithOverviewMode(zoom);
        webView.getSettings().setUseWideViewPort(zoom);


        // Each download is offered to an app that can view its URL and MIME type, then to
        // ExternalLinks.openUrl, and ignored if both fail.
        webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, 
				String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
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
        
        // Priority: a page named in the intent, then restored WebView state, then the default URL
        // resource.
        String url = "";
        Intent intent = getIntent();
        if (intent != null)
        	url = intent.getStringExtra("com.mivorio.dev531164.app555919.NAVIGATION_PAGE");
        
        if (url != null && !url.equals(""))
        	webView.loadUrl("file:///android_asset/"+"Html53367" + url);
        else if (savedInstanceState != null)
        	   webView.restoreState(savedInstanceState);
        	else 
        		webView.loadUrl(getString(R.string.Html53367_webview_content));
        
        // Placed after the WebView setup, this loads an ad into the contentAdLayout container.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    
	@Override
	protected void onStart() {
		super.onStart();
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    
    @Override
    protected void onPause()
    {
        super.onPause();
        // Pausing the WebView and stopping cookie sync here is undone by onResume.
        invokeWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        invokeWebViewMethod("onResume");
        
        CookieSyncManager.getInstance().startSync();
     }

    @Override
	protected void onStop() {
		super.onStop();
	}

    
@Override
public void onBackPressed() {
    super.onBackPressed();
}


    
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean handled = true;
    	// The back key walks WebView history while any exists and passes to the activity only when
    	// none is left.
    	if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
    		webView.goBack();
    	else
    		handled = super.onKeyDown(keyCode, event);
    	return handled;
    }
    

    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // Reloading the page triggers onPageStarted again, which shows the spinner.
            case R.id.refresh:
                if (webView != null) {
                	webView.reload();
                }
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }
    
}
