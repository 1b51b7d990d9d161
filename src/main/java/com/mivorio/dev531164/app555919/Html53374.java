/*
 * Shows web content in a WebView, either an HTML file from the app's assets named by an intent
 * extra, a restored history, or a default URL from a string resource. onCreate configures the
 * WebView and attaches ChromeClient and PageViewClient. PageViewClient decides for each link
 * whether another app opens it or the WebView loads it, and it keeps the loading flag and refresh
 * spinner in step with page loads. ChromeClient and onRequestPermissionsResult share
 * pendingCallback and pendingOrigin under request code 1 to answer geolocation prompts once the
 * user decides. Lifecycle methods pause and resume the WebView and cookie syncing.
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

public class Html53374 extends MivorioActivity
{	
    int position = -1;
    MenuItem refreshItem;
    /**
     * Shared by every instance because it is static; shouldShowAds asks it whether ads are enabled
     * for this activity.
     */
    private static MivorioActivity.AdHelper activityHelper = new MivorioActivity.AdHelper();
    private int index = -1;
    private final class ChromeClient extends WebChromeClient
    {
    	@Override
	    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
	        // Grants twice the size the page asked for, so a page estimating 5 MB gets a 10 MB
	        // quota and is less likely to hit the limit again soon.
	        quotaUpdater.updateQuota(estimatedSize * 2);
	    }
	    
	    @Override
	    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
		    // With geolocation off, the origin is denied at once; the false third argument means
		    // WebView does not remember the answer.
		    if(geolocationEnabled == false) {
		    	callback.invoke(origin, false, false);
		    }
		    else {
				if(ContextCompat.checkSelfPermission(Html53374.this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
					// Kept so the dialog or onRequestPermissionsResult can answer the prompt
					// later; a second prompt before the result arrives replaces the first.
					pendingCallback = callback;
					pendingOrigin = origin;
					
					// The rationale dialog appears only when the system says one is due: OK goes
					// on to the real permission request, while Cancel or dismissing the dialog
					// denies the origin.
					if(ActivityCompat.shouldShowRequestPermissionRationale(Html53374.this, "android.permission.ACCESS_FINE_LOCATION")) {
						String msg = getString(R.string.location_permission_request);

						DialogInterface.OnClickListener onBtnClicked = new DialogInterface.OnClickListener() {
							@Override
								public void onClick(DialogInterface dialog, int which) {
								switch(which) {
								case DialogInterface.BUTTON_NEGATIVE:
									pendingCallback.invoke(pendingOrigin, false, false);
									break;
								case DialogInterface.BUTTON_POSITIVE:
									// Request code 1 must match the case in
									// onRequestPermissionsResult, or the pending callback is never
									// answered.
									ActivityCompat.requestPermissions(Html53374.this, new String[] {"android.permission.ACCESS_FINE_LOCATION"}, 1);
									break;
								}
							}
						};

						DialogInterface.OnCancelListener onCancelled = new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								pendingCallback.invoke(pendingOrigin, false, false);
							}
						};
						new android.support.v7.app.AlertDialog.Builder(Html53374.this)
							.setMessage(msg)
							.setPositiveButton(android.R.string.ok, onBtnClicked)
							.setNegativeButton(android.R.string.cancel, onBtnClicked)
							.setOnCancelListener(onCancelled)
							.create()
							.show();
					}
					else {
						ActivityCompat.requestPermissions(Html53374.this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 1);
					}
				}
				else
					callback.invoke(origin, true, false);
		    }
	    }
    }
    
    private GeolocationPermissions.Callback pendingCallback = null;
    private String pendingOrigin = null;
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Code 1 comes from the two geolocation requests in ChromeClient.
            case 1: {
                if (pendingCallback != null && pendingOrigin != null) {
					boolean granted = false;
					// An empty grantResults array, as when the request is interrupted, counts as
					// denied.
					if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						granted = true;
					}
					
					pendingCallback.invoke(pendingOrigin, granted, false);
					// Cleared after use so a later result with the same code cannot reuse a stale
					// callback.
					pendingCallback = null;
					pendingOrigin = null;
					break;
                }
            }
            // No pending prompt: let the base class handle the result.

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    
    private final class PageViewClient extends WebViewClient {
    	/**
    	 * Most recent URL this client loaded or handed off; an about:blank navigation reloads it
    	 * in place of the blank page.
    	 */
    	String lastUrl = "";
    	
	    @Override
	    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
	        return super.shouldInterceptRequest(view, url);
	    }
	
	    @Override
	    public void onLoadResource(WebView view, String url) {
	    }
						
	    @Override
	    public void onPageFinished(WebView view, String url) {
	    	// onCreateOptionsMenu reads this flag to restore the spinner if the menu is built
	    	// while a page is still loading.
	    	loading = false;
	    	if(refreshItem != null) {
	    		MenuItemCompat.setActionView(refreshItem, null);
	    	}
	    	
	        // Pushes cookies to storage after each finished page; it needs the instance made in
	        // onCreate.
	        CookieSyncManager.getInstance().sync();
	    }
	
	    @Override
	    public void onPageStarted(WebView view, String url, Bitmap icon) {
	    	loading = true;
	    	showRefreshProgress();
	    }
	
	    @Override
	    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	    }
	    
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    	// Null or empty URLs skip the scheme checks and go straight to the general handling
	    	// below.
	    	if(!(url == null || url.equals(""))) {		
	    		String scheme = null;
	    		Uri uri = Uri.parse(url);
	    		if(uri != null) {
	    			scheme = uri.getScheme();
	    		}

	    		// ExternalLinks gets the first chance, ahead of the scheme checks; the URL counts
	    		// as handled only when it both claims and handles it.
	    		if(ExternalLinks.canHandle(url) && ExternalLinks.handle(Html53374.this, url)) {
	    			return true;
	    		}
	    		
		    	if(scheme != null) {
			    	if(scheme.equals("tel")) {
			            try {
			            	// ACTION_DIAL only fills in the dialer; if no dialer exists a toast is
			            	// shown, and true is still returned so the WebView never tries to load
			            	// a tel: URL.
			            	Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
			            	startActivity(intent);
			            	lastUrl = url;
			            	return true;
			            } catch(Exception e) {
			            	Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
			            	return true;
			            }
			        }
			    	else if(scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market")) {
			            try {
			            	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			            	startActivity(intent);
			            	lastUrl = url;
			            	return true;
			            } catch(Exception e) {
			            	// No app can take this URL, so the WebView loads it instead.
			            	view.loadUrl(url);
			            	lastUrl = url;
			            	return true;
			            }
			        }
			    	else if(scheme.equals("vnd.youtube")) {
			            try {
			            	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			            	startActivity(intent);
			            	lastUrl = url;
			            	return true;
			            } catch(Exception e) {
			            	view.loadUrl(url);
			            	lastUrl = url;
			            	return true;
			            }
			        }
		    	}
	    	}
	    	
	    	// True means this method took care of the URL, even when it loads the URL into the
	    	// view itself; false lets the WebView load it normally.
	    	boolean bUrlHandled = false;
	    	
	    	if (openExternally) {
	    		try {
	    			// Asset URLs always stay in the WebView; other URLs are offered to other apps
	    			// and come back to the WebView only when no activity can open them.
	    			if(URLUtil.isAssetUrl(url)) {
	    				bUrlHandled = true;
	    				view.loadUrl(url);
						lastUrl = url;
	    			}
	    			else {
	    				try {
	    					ExternalLinks.openUrl(view.getContext(), url);
							bUrlHandled = true;
							lastUrl = url;
	    				}
	    				catch(ActivityNotFoundException e) {
	    					bUrlHandled = true;
							view.loadUrl(url);
							lastUrl = url;
	    				}
	    			}
	    		}
		    	catch(Exception ex) {
		    		bUrlHandled = true;
					view.loadUrl(url);
					lastUrl = url;
		    	}
		    } 
		    else {
		    	// The webkit asset folder is left to the WebView's own loading by returning false.
		    	if(url.equals("file:///android_asset/webkit/"))
		    		bUrlHandled = false;
		    	else if(url.equals("about:blank")) {
		    		bUrlHandled = true;
					view.loadUrl(lastUrl);
		    	}
		    	else {
		    		bUrlHandled = true;
					view.loadUrl(url);
					lastUrl = url;
		    	}
		    }
	    	
	    	return bUrlHandled;
	    }
	}
	
    @Override
    protected final String getActivityTitle() {
        return "HTML Archive";
    }

    @Override
    protected final boolean shouldShowAds() {
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }



    WebView webView;
    private boolean openExternally = false;
    private boolean loading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;

    /**
     * Replaces the refresh item's icon with a spinner; onPageFinished clears it. Without a menu
     * yet, nothing happens until onCreateOptionsMenu checks loading.
     */
    protected final void showRefreshProgress() {
    	if(refreshItem != null) {
	    	// Show the progress layout as the refresh item's action view.
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
    	}
    }
    
    /**
     * Looks up a public no-argument WebView method by name and calls it; a missing method or a
     * failed call is ignored, and a null webView does nothing.
     */
    private void invokeWebView(String methodName) {
    	if(webView != null) {
            try {
	            Method wvMethod = WebView.class.getMethod(methodName);
	            wvMethod.invoke(webView);
	        } 
            catch(NoSuchMethodException ex) {}
            catch(IllegalAccessException ex) {}
            catch(InvocationTargetException ex) {}
        }    	
    }
    
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setActivityTitle(R.string.Html53374_activity_title);
		
		// Must run before any CookieSyncManager.getInstance call in the page and lifecycle
		// callbacks.
		CookieSyncManager.createInstance(this);
		
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());  
		
		if(geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);
		
		webView.setWebViewClient(new PageViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);		
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Keeps the page databases in this app's own data directory.
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		
		if(Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(android.webkit.WebSettings.PluginState.ON);
		}
		
		// zoomEnabled drives all the zoom and viewport settings together, while the on-screen zoom
		// buttons stay hidden and only pinch zoom remains.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		// Downloads go to whatever app handles the MIME type, then to ExternalLinks.openUrl; if
		// neither can open it, the download is dropped silently.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent,
	                String contentDisposition, String mimetype,
	                long contentLength) {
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

		String fileName = "";
		Intent intent = getIntent();
		if(intent != null)		
			fileName = intent.getStringExtra("com.mivorio.dev531164.app555919.NAVIGATION_PAGE");
		
		if (fileName != null && !fileName.equals(""))
		{
			String url = "file:///android_asset/Html53374" + fileName;			
			webView.loadUrl(url);
		}
		else {
			if(savedInstanceState != null) {
				// With no extra, the saved history from onSaveInstanceState is restored; a fresh
				// start loads the default URL.
				webView.restoreState(savedInstanceState);
			}
			else {
				String url = getString(R.string.Html53374_webview_content);			
				webView.loadUrl(url);
			}
		}
		
		// Set up the ads for this page.
		AdManager.loadAd(this, (LinearLayout)(findViewById(R.id.contentAdLayout)), AdConfig.AdPlacement.CONTENT);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.webview_options_menu, menu);
	    
	    // Kept so PageViewClient can swap the spinner in and out; if a page is already loading,
	    // the spinner is shown at once.
	    refreshItem = menu.findItem(R.id.refresh);
	    
	    if (loading) {
	    	showRefreshProgress();
		}
	    
	    return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
	    // Back steps through WebView history first and leaves the activity only when no history
	    // remains.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {  
	        webView.goBack();  
	        return true;  
	    }
	    
	    return super.onKeyDown(keyCode, event);  
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    	case R.id.refresh:
		        if(webView != null) {
		        	// The reload fires onPageStarted, which shows the spinner again.
		        	webView.reload();
		        }
		        return true;

	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Pauses the WebView and stops cookie syncing while the activity is hidden; onResume
		// starts both again.
		invokeWebView("onPause");

		CookieSyncManager.getInstance().stopSync();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		invokeWebView("onResume");

		CookieSyncManager.getInstance().startSync();
	}
		
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the WebView history into the bundle that onCreate restores when no navigation
		// extra is given.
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
