/*
 * Hosts a WebView that shows bundled HTML pages and decides where each link, download and location
 * prompt goes. onCreate sets up the WebView, its two client classes and a download listener. It
 * then picks the first page from an intent extra, from saved state or from a string resource. The
 * client classes share activity fields: `loading` and `refreshItem` tie page progress to the
 * refresh menu item, and `geoCallback`/`geoOrigin` carry a pending location prompt until
 * onRequestPermissionsResult answers it under request code 1. onPause and onResume pass the
 * lifecycle on to the WebView by reflection and stop or start cookie sync.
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

public class Html53343 extends MivorioActivity
{
	/**
	 * Static, so every instance of this activity shares it; shouldShowAds asks it with the key
	 * "none".
	 */
	private static MivorioActivity.AdHelper appHelper = new MivorioActivity.AdHelper();
	int savedIndex = -1;
    private int pendingCode = -1;
    /**
     * Picks which branch of shouldOverrideUrlLoading runs: when true, URLs that are not assets are
     * handed to outside apps instead of being loaded here.
     */
    private boolean openExternally = false;
	/**
	 * Set true in onPageStarted and false in onPageFinished, so a menu built during a load can
	 * still show the spinner.
	 */
	private boolean loading = false;
	/**
	 * Gates both the WebView's geolocation setting in onCreate and the prompt handler; when false,
	 * every prompt is denied.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One switch for built-in zoom, zoom support, overview mode and wide viewport.
	 */
	private boolean zoomEnabled = true;

	WebView webView;
    MenuItem refreshItem;
   	/**
   	 * Holds the prompt that is waiting on the system permission dialog; onRequestPermissionsResult
   	 * answers it and then clears both fields.
   	 */
   	private GeolocationPermissions.Callback geoCallback = null;
   	private String geoOrigin = null;

    private final class BrowserChromeClient extends WebChromeClient {
		/**
		 * Denies the prompt when geolocation is off, allows it at once when the permission is
		 * already granted, and otherwise stores the callback and asks the system, showing a
		 * rationale dialog first when the system says one is due. The last argument, false, tells
		 * the WebView not to remember the answer.
		 */
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				if (ContextCompat.checkSelfPermission(Html53343.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					// Stored before asking, because the answer arrives later in
					// onRequestPermissionsResult or in the dialog listeners, which need this
					// callback.
					geoCallback = callback;
					geoOrigin = origin;

					if (ActivityCompat.shouldShowRequestPermissionRationale(Html53343.this, Manifest.permission.ACCESS_FINE_LOCATION)) {

						String permissionRequestMessage = getString(R.string.location_permission_request);

						DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Request code 1 must match the case handled in
										// onRequestPermissionsResult.
										ActivityCompat.requestPermissions(Html53343.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
										// Declining the rationale dialog, like cancelling it,
										// denies the page without asking the system.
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

						new android.support.v7.app.AlertDialog.Builder(Html53343.this).setMessage(permissionRequestMessage).setPositiveButton(android.R.string.ok, dialogClickListener)
						.setNegativeButton(android.R.string.cancel, dialogClickListener).setOnCancelListener(cancelListener).create().show();
					}
					else {
						ActivityCompat.requestPermissions(Html53343.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
					}
				}
				else {
					callback.invoke(origin, true, false);
				}
			}
			else
				callback.invoke(origin, false, false);
		}
    	
    	public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
    			long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) 
    	{
    		// Grants twice the estimated size no matter what the current quota is: an estimate of
    		// 5 MB gives a quota of 10 MB.
    		long newQuota = estimatedSize * 2;
    		quotaUpdater.updateQuota(newQuota);
    	}
    }
	
    private final class UrlWebViewClient extends WebViewClient {
    	/**
    	 * The last URL this client loaded or handed off. It starts empty and is used to reload the
    	 * page when about:blank is requested.
    	 */
    	String lastUrl = "";
    	
        public final void onPageFinished(WebView view, String url) {
        	loading = false;
        	if (refreshItem != null)
        		MenuItemCompat.setActionView(refreshItem, null);
        	
        	// Flushes cookies once each page has finished loading.
        	CookieSyncManager.getInstance().sync();        	
        }

        @SuppressLint("NewApi")
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {        	
        	boolean handled = false;
        	
			// A null or empty URL skips the ExternalLinks and scheme checks.
			if (url != null && !url.equals("")) {
				Uri uri = Uri.parse(url);
				String scheme = null;
				if (uri != null)
					scheme = uri.getScheme();

                if (ExternalLinks.canHandle(url)) {
                    // If handle returns false, the URL goes on to the scheme checks below.
                    if (ExternalLinks.handle(Html53343.this, url)) {
                        return true;
                    }
                }

                if (scheme != null) {
					//Handle telephone URIs
					if (scheme.equals("tel") ) {
						// ACTION_DIAL opens the dialer with the number filled in, without placing
						// a call. On failure a toast is shown and true is still returned, so the
						// WebView never tries to load the tel URL.
						try {
							Intent intent = new Intent(Intent.ACTION_DIAL,Uri.parse(url));
							startActivity(intent);
							lastUrl = url;
							return true;
						}
						catch (Exception e) {
							Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
							return true;
						}
					}

					// If no app takes these schemes, the URL is loaded in the WebView instead, and
					// it is still reported as handled.
					if (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market")) {
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
							startActivity(intent);
							lastUrl = url;
							return true;
						}
						catch (Exception e) {
							view.loadUrl(url);
							lastUrl = url;
							return true;
						}
					}

                    // Same intent-then-WebView fallback as above, for YouTube app links.
                    if (scheme.equals("vnd.youtube")) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
                            startActivity(intent);
                            lastUrl = url;
                            return true;
                        }
                        catch (Exception e) {
                            view.loadUrl(url);
                            lastUrl = url;
                            return true;
                        }
                    }
                }
            }

        	// Asset URLs stay in the WebView; other URLs go to ExternalLinks.openUrl, and any
        	// exception falls back to an in-WebView load, so handled ends up true on every path.
        	if (openExternally) {					
            	try
            	{
					if (!URLUtil.isAssetUrl(url)) {
						try {
							ExternalLinks.openUrl(view.getContext(), url);
							lastUrl = url;
							handled = true;
						}
						catch (ActivityNotFoundException anf) {
							view.loadUrl(url);
							lastUrl = url;
							handled = true;
						}
					}
					else {
						view.loadUrl(url);
						lastUrl = url;
						handled = true;
					}
            	}
            	catch (Exception e) {
					view.loadUrl(url);
					lastUrl = url;
					handled = true;
            	}
        	}
        	else {
				//If this is our in-app link, let it through
				if (!url.equals("file:///android_asset/webkit/")) {
					//Special case about:blank
					if (!url.equals("about:blank")) {
						view.loadUrl(url);
						lastUrl = url;
					}
					else {
						// about:blank reloads the previous page rather than showing a blank one,
						// and lastUrl is left unchanged. The in-app webkit folder URL skips this
						// block, so it returns false and the WebView loads it itself.
						view.loadUrl(lastUrl);
					}

					handled = true;
				}
			}
        	
        	return handled;
        }
        
		public void onLoadResource(WebView view, String url) {
		}
        
        @SuppressLint("NewApi")
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
			loading = true;
			// Paired with onPageFinished, which removes the spinner this shows.
			showLoadingIndicator();
        }
        
		@SuppressLint("NewApi")
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) 
		{
	        return super.shouldInterceptRequest(view, url);
		}
		
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }
	}

    @Override
	public final String[] getActivityClasses() {
		// The class list comes from a string-array resource, not from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    @Override
	protected final String getActivityTitle() {
		return "HTML Archive";
	}
  
    @Override
	protected final boolean shouldShowAds() {
		return appHelper.isEnabled(this, "none");
	}
  
    @Override
	protected final void setContentLayout() {
    	setContentView(R.layout.webview_main);
	}
	
    /**
     * Does nothing before the menu exists; onCreateOptionsMenu covers that case by checking
     * `loading`.
     */
    protected final void showLoadingIndicator() {
		if (refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
	}
    
    public void onBackPressed() {
		super.onBackPressed();
    }
    
    @SuppressLint("SetJavaScriptEnabled")
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		setActivityTitle(R.string.Html53343_activity_title);

		// Must run before the getInstance calls in onPageFinished, onPause and onResume.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);

	    webView.setWebChromeClient(new BrowserChromeClient());

		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);

		webView.setWebViewClient(new UrlWebViewClient());
	    webView.getSettings().setJavaScriptEnabled(true);        
	    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
	       
	    webView.getSettings().setLightTouchEnabled(true);
	    webView.getSettings().setDatabaseEnabled(true);
	    // Built from the package name, for example "/data/data/<package>/databases/".
	    webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

	    webView.getSettings().setDomStorageEnabled(true);
	    
	    // Only API level 8 and above get the plugin state call.
	    if (android.os.Build.VERSION.SDK_INT > 7) {
	    	webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
	    
	    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
	    // Pinch zoom stays on, but the on-screen zoom buttons are hidden.
	    webView.getSettings().setDisplayZoomControls(false);
	    
	    webView.getSettings().setSupportZoom(zoomEnabled);
	    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
	    webView.getSettings().setUseWideViewPort(zoomEnabled);    

		webView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent,
										String contentDisposition, String mimetype,
										long contentLength) {
				// Opens the download with whatever app takes its MIME type. If none does,
				// ExternalLinks.openUrl is tried, and if that also finds no app, the download is
				// dropped silently.
				Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);

                //Fall back to opening the URL externally when no app handles the type
                try {                    
                	startActivity(intent);
                }
                catch (ActivityNotFoundException anf) {
                    try {
                        ExternalLinks.openUrl(webView.getContext(), url);
                    } catch (ActivityNotFoundException ignored) {
                        // no app can open this download either
                    }
                }
            }
		});

		Intent intent = getIntent();
		String navigationPage = "";
		
		if (intent != null) {
			String pageExtra = intent.getStringExtra("com.mivorio.dev531164.app555919.NAVIGATION_PAGE");
			if (pageExtra != null)
				navigationPage = pageExtra;
		}
		
		String assetPath = "file:///android_asset/Html53343" + navigationPage;

		// The extra page is used only when it is non-empty and its path has no ".." segment.
		// Otherwise saved WebView state is restored, or the default page from the string resource
		// is loaded.
		if (navigationPage != null && !navigationPage.equals("") && isInsideAssetFolder(assetPath))
		{
			webView.loadUrl(assetPath);
		}
		else
		{
		    if (savedInstanceState != null)
		    {
		    	webView.restoreState(savedInstanceState);
		    }
		    else
		    {
		    	webView.loadUrl(getString(R.string.Html53343_webview_content));
		    }
		}

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);	       
	}
    
    public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.webview_options_menu, menu);

    	// Kept so the client callbacks can swap the spinner in and out of this item.
    	refreshItem = menu.findItem(R.id.refresh);

    	if (loading)
    		showLoadingIndicator();

	    return super.onCreateOptionsMenu(menu);
    }
    
	protected void onDestroy() {
		super.onDestroy();				
	}

    public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back walks the WebView history first; only with no history left does the activity handle
	    // the key.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
	        webView.goBack();
	        return true;
	    }
	    
	    return super.onKeyDown(keyCode, event);
	}

    @SuppressLint("NewApi")
	public boolean onOptionsItemSelected(MenuItem item) 
    {
		// Starts true, so the refresh case consumes the event; other items go to the superclass.
		boolean handled = true;
		
		switch (item.getItemId()) 
    	{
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
    
    @SuppressLint("NewApi")
	protected void onPause() {
    	super.onPause();

        // Looks the method up by name; any lookup or invocation failure is swallowed so the
        // lifecycle carries on.
        invokeWebViewMethod("onPause");
    	
    	// Cookie sync is stopped while paused and restarted in onResume.
    	CookieSyncManager.getInstance().stopSync();
    }

    @SuppressLint("NewApi")
	protected void onResume() {
    	super.onResume();

        invokeWebViewMethod("onResume");
    	
    	CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, java.lang.String[] permissions, int[] grantResults) {
    	switch (requestCode) {
    	   case 1:  if (geoCallback != null && geoOrigin != null) {
    		   					// Grants only if the first result is granted, so an empty
    		   					// grantResults from a cancelled request counts as a denial.
    		   					// Clearing the fields afterwards means the prompt is answered
    		   					// once; with nothing pending, the code falls through to the
    		   					// superclass.
    		   					geoCallback.invoke(geoOrigin, grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED, false);
    		   					geoCallback = null;
    		   					geoOrigin = null;
    		   					break;
    		   				}
    		   				// No pending geolocation request: fall through to the default handling

           default: super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    	}
    }

	public void onSaveInstanceState(Bundle state) {
    	super.onSaveInstanceState(state);
    	// The WebView history is saved too; onCreate restores it only when there is no navigation
    	// page.
    	webView.saveState(state);
    }
    
    protected void onStart() {
		super.onStart();
	}
	
	protected void onStop() {
		super.onStop();
	}

	// Checks that the decoded path of a URL has no parent-folder segments
	private static boolean isInsideAssetFolder(String url) {
		String path = Uri.parse(url).getPath();
		if (path == null)
			return false;
		for (String segment : path.replace('\\', '/').split("/")) {
			if (segment.equals(".."))
				return false;
		}
		return true;
	}

	// Calls a no-argument WebView method by name, ignoring any failure
	@SuppressLint("NewApi")
	private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                // getMethod only finds public methods; both names used here take no arguments.
                WebView.class.getMethod(name).invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }
}
