/*
 * Shows HTML pages in one WebView inside an activity built on the shared base activity, adding a
 * refresh menu item and a content ad. onCreate sets up the WebView and attaches PageClient to
 * route links and ChromeClient to handle storage quotas and location prompts. It then shows, in
 * this order of preference, an asset page named by the launching intent, the saved state, or a URL
 * from a string resource. The loading flag and refreshItem are shared between PageClient and the
 * activity, so the spinner still appears if the menu is built after a load starts. A location
 * request waiting on the runtime permission keeps its callback in pendingGeoCallback and
 * pendingGeoOrigin until onRequestPermissionsResult answers it.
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

public class Html53335 extends MivorioActivity
{
    /**
     * Looked up in onCreate; onKeyDown and onSaveInstanceState use it with no null check, so they
     * depend on onCreate having run.
     */
    WebView webView;
    /**
     * Null until the options menu is inflated; while a page loads, its action view becomes a
     * progress layout.
     */
    MenuItem refreshItem;
    int counter = -1;    
    private int index = -1;
    /**
     * When true, non-asset URLs are passed to ExternalLinks.openUrl; while false, the last else
     * branch of shouldOverrideUrlLoading loads everything in place.
     */
    private boolean externalLinks = false;
    /**
     * Raised in onPageStarted and lowered in onPageFinished; onCreateOptionsMenu reads it to bring
     * back the spinner if the menu appears during a load.
     */
    private boolean loading = false;
    /**
     * Controls both the WebView geolocation setting and the ChromeClient prompt handling; while
     * false, every location request is refused.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the four zoom and viewport settings in onCreate that take it.
     */
    private boolean zoomEnabled = true;
    
    /**
     * Static, so all instances of this activity share one helper.
     */
    private static MivorioActivity.AdHelper adHelper = new MivorioActivity.AdHelper();
	
	// Calls a no-argument WebView method by name, ignoring it if unavailable.
	private void invokeWebView(String methodName){
		// Reflection finds the method on each call; a missing method, an access error or an
		// exception thrown inside it is swallowed, so onPause and onResume cannot fail here.
		// Nothing happens while webView is null.
		if(webView != null){
			try {
				// With no parameter types, getMethod matches only public no-argument methods, e.g.
				// "onResume" resolves to WebView.onResume().
				WebView.class.getMethod(methodName).invoke(webView);
			} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
			}
		}
	}
	
	
    
    @Override
    public final String[] getActivityClasses(){
        // Class names come from a string-array resource and go to the base activity.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected final String getActivityTitle(){
        return "HTML Archive";
    }
    
    @Override
    protected final boolean shouldShowAds(){
        // The answer comes from the shared adHelper; "none" is passed through as given.
        return adHelper.isEnabled(this, "none");
    }
    
    @Override
    protected final void setContentLayout(){
        // The layout has to provide webView1 and contentAdLayout, which onCreate casts without
        // null checks.
        setContentView(R.layout.webview_main);
    }
    
    protected final void showProgress(){
        // Does nothing before the menu exists; onCreateOptionsMenu calls this again if the load is
        // still running.
        if (refreshItem != null) { 
        	android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
        } 
    }
    
    /**
     * Decides where each WebView navigation goes: special schemes to other apps, other URLs into
     * the WebView, and lastUrl keeps the last URL handed off or loaded so that an about:blank
     * request can return to it.
     */
    private final class PageClient extends WebViewClient {   
        String lastUrl = ""; 
        
        @Override
        public final void onLoadResource(WebView view, String url) {
        	
        }
        
        @Override
    	public final void onPageStarted(WebView view, String url, Bitmap favicon) {
    		// Raised before showProgress, so if onCreateOptionsMenu runs during this load it also
    		// shows the spinner.
    		loading = true;
    		showProgress();
    	}
    	
        @Override
		public final void onPageFinished(WebView view, String url) {			
        	loading = false;
			if (refreshItem != null) { 
            	// Passing null puts the normal refresh icon back.
            	android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
            } 
			// Writes cookies gathered during this page load to storage.
			CookieSyncManager.getInstance().sync();
		}
		
		
		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url){
			// Requests are not altered.
			return super.shouldInterceptRequest(view, url);
		}
		
		@Override
		public final void onReceivedError(WebView view, int errorCode, 
		    String description, String failingUrl) {
			
		}
    	
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        	Uri uri = null;
        	String scheme = null;
        	boolean retValue = true;
        	
        	// A null or empty URL bypasses the scheme checks and goes straight to the
        	// externalLinks branch.
        	if(url != null && !url.equals("")){
            	uri = Uri.parse(url);
            	if(uri != null){
            		scheme = uri.getScheme();
            	}
        		
        		// ExternalLinks is asked first; the method exits early only if it claims the URL
        		// and its handling succeeds, otherwise routing goes on.
        		if(ExternalLinks.canHandle(url)){
        			if(ExternalLinks.handle(Html53335.this, url)){
        				return true;
        			}
        		}
        		
            	if(scheme != null){
            		if(scheme.equals("tel")){
                    	try{
                    		// The dial action opens the dialer with the number entered instead of
                    		// calling it.
                    		Intent intent = new Intent("android.intent.action.DIAL", Uri.parse(url));
                    		startActivity(intent);
                    		lastUrl = url;
                    	}catch(Exception e){
                    		// Any failure, e.g. no dialer installed, shows a short toast, and true
                    		// is still returned so the WebView never loads the tel URL.
                    		Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
                    	}
                    	return true;
                    }else if(scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market")){
                    	try{
                    		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    		startActivity(intent);
                    		lastUrl = url;
                    	}catch(Exception e){
                    		// If no app accepts the intent, the WebView loads the URL instead.
                    		view.loadUrl(url);
                    		lastUrl = url;
                    	}
                    	return true;
                    } else if (scheme.equals("vnd.youtube")) {
                    	try{
                    		// Open YouTube app, if installed.
                    		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    		startActivity(intent);
                    		lastUrl = url;
                    	}catch(Exception e){
                    		view.loadUrl(url);
                    		lastUrl = url;
                    	}
                    	return true;
                    }
            	}
            }
        	
        	
        	// Reached by every URL not handled above, such as http, https or file URLs.
        	if(externalLinks){
        		try {
            		// Asset URLs stay in the WebView; any other URL is sent to another app, with
            		// the WebView loading it only when no app is found.
            		if (!URLUtil.isAssetUrl(url)){
            			try{
            				ExternalLinks.openUrl(view.getContext(), url);
            				retValue = true;
            				lastUrl = url;
            			}catch(ActivityNotFoundException e){
            				retValue = true;
            				view.loadUrl(url);
            				lastUrl = url;
            			}
            		}else {
            			retValue = true;
            			view.loadUrl(url);
            			lastUrl = url;
            		}
                } catch (Exception e) {
                	// Any other routing failure also ends in loading the URL in place.
                	retValue = true;
    				view.loadUrl(url);
    				lastUrl = url;
    			}
        	} else{
        		// Only this URL is handed back to the WebView via false. Every other URL is loaded
        		// here and true is returned, which shows the same page but also updates lastUrl.
        		if(url.equals("file:///android_asset/webkit/")){
                	retValue = false;
                }else{
                	retValue = true;
                	if(!url.equals("about:blank")){
                		view.loadUrl(url);
                		lastUrl = url;
                	}else{
                		// about:blank is swapped for the previous URL, so a blank navigation
                		// reloads the last page instead of emptying the view.
                		view.loadUrl(lastUrl);
                	}
                }
        	}
        	return retValue;
        }
    }  
    
    
    
    /**
     * Grants extra web database storage when a page asks for it, and answers page location
     * requests, asking for the runtime location permission when missing and saving the callback
     * for onRequestPermissionsResult.
     */
    private final class ChromeClient extends WebChromeClient{
    	
    	@Override 
	    public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) 
		{ 
	    	// Allows twice the estimate, e.g. an estimated 3 MB becomes a 6 MB quota.
	    	quotaUpdater.updateQuota(estimatedSize * 2); 
	    }
    	
        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin, final GeolocationPermissions.Callback callback) {
        	final String REQUEST_GEO = Manifest.permission.ACCESS_FINE_LOCATION;
    		
        	if(geolocationEnabled){
        		// Lacking the permission, the reply is postponed; the callback and origin are kept
        		// in activity fields so the permission result can answer them.
        		if (ContextCompat.checkSelfPermission(Html53335.this, REQUEST_GEO) != PackageManager.PERMISSION_GRANTED) {
                	// Save pending data so geo can be permitted after user grants/denies permission.
                	pendingGeoCallback = callback;
            		pendingGeoOrigin = origin;
        	        
        	        // Android reports true after an earlier denial without "don't ask again", so
        	        // an explanatory dialog comes first.
        	        if (ActivityCompat.shouldShowRequestPermissionRationale(Html53335.this, REQUEST_GEO)) {
        	        	
        	            // Explain to the user why the permission is needed before asking again.
        	            String message = getString(R.string.location_permission_request);
    	                DialogInterface.OnClickListener clickListener =  new DialogInterface.OnClickListener() {
    	                    public void onClick(DialogInterface dialog, int button) {
    	                        switch (button) {
    	                            // OK sends the request with code 1, the same code
    	                            // onRequestPermissionsResult matches.
    	                            case DialogInterface.BUTTON_POSITIVE:
    	                                // Ask the user for the permission.
    	                            	ActivityCompat.requestPermissions(Html53335.this,
    	                                        new String[]{REQUEST_GEO},
    	                                        1);
    	                                break;
    	
    	                            case DialogInterface.BUTTON_NEGATIVE:
    	                                // User does not want geo allowed.
    	                            	pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
    	                                break;
    	                        }
    	                    }
    	                };

    	                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
    	                    @Override
    	                    public void onCancel(DialogInterface dialog) {
    	                        // Dismissing the dialog refuses location just like Cancel; the
    	                        // last false keeps the answer from being remembered for the
    	                        // origin.
    	                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
    	                    }
    	                };

    	                new android.support.v7.app.AlertDialog.Builder(Html53335.this)
    	                        .setMessage(message)
    	                        .setPositiveButton(android.R.string.ok, clickListener)
    	                        .setNegativeButton(android.R.string.cancel, clickListener)
    	                        .setOnCancelListener(cancelListener)
    	                        .create()
    	                        .show();
        	        } else {
        	        	// No explanation is due, so the system permission dialog opens directly
        	        	// with request code 1.
        	        	ActivityCompat.requestPermissions(Html53335.this,
        	                    new String[]{REQUEST_GEO},
        	                    1);
        	        }
                }else{
                	// The permission is already granted, so the origin is allowed immediately,
                	// without remembering the decision.
                	callback.invoke(origin, true, false);
                }
        	}else{
        		// Feature disabled: the origin is refused with no permission check.
        		callback.invoke(origin, false, false);
        	}
    	}
    }

    @Override
    public void onBackPressed(){
        // Plain delegation; while the WebView has history, onKeyDown takes the back key before
        // this runs.
        super.onBackPressed();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        
        setActivityTitle(R.string.Html53335_activity_title);
        
        {
            // Has to exist before onPageFinished, onPause and onResume call getInstance.
            CookieSyncManager.createInstance(this);
            
            webView = (WebView) findViewById(R.id.webView1);
            webView.setWebChromeClient(new ChromeClient());
            
            // Off here, so the WebView geolocation setting stays at its default.
            if(geolocationEnabled){
            	webView.getSettings().setGeolocationEnabled(true);
            }
            
            webView.setWebViewClient(new PageClient());
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            webView.getSettings().setLightTouchEnabled(true);
            webView.getSettings().setDatabaseEnabled(true);
            // Web databases go under this package's private data directory, built from the package
            // name.
            String databasePath = "/data/data/" + this.getPackageName() + "/databases/";
            webView.getSettings().setDatabasePath(databasePath);
            webView.getSettings().setDomStorageEnabled(true);
            
            // ECLAIR_MR1 is API 7, so plugins are enabled only on later releases.
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1){
            	webView.getSettings().setPluginState(WebSettings.PluginState.ON);
            }
            
            // Set zoom configuration.
            webView.getSettings().setBuiltInZoomControls(zoomEnabled);
            // With zoomEnabled, pinch zoom works while the on-screen zoom buttons stay hidden.
            webView.getSettings().setDisplayZoomControls(false);
    		webView.getSettings().setSupportZoom(zoomEnabled);
    		// With zoomEnabled true, wide pages first appear zoomed out to the screen width.
    		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    		webView.getSettings().setUseWideViewPort(zoomEnabled);
    		
    		// A download goes to an app that accepts its URL and MIME type; failing that,
    		// ExternalLinks.openUrl is tried, and if that also finds no app the download is
    		// dropped.
    		webView.setDownloadListener(new DownloadListener() {
                public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                        long contentLength) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(url), mimetype);
                    try{
                    	startActivity(intent);
                    }catch(ActivityNotFoundException e){
                    	// Fall back to opening the link externally.
                    	try {
                    		ExternalLinks.openUrl(webView.getContext(), url);
                    	}catch(ActivityNotFoundException ignored){
                    		// no app can open this download either
                    	}
                    }
                }
            });
            
            String pageName = "";
            
            // Get the page to be shown, if one was requested.
            Intent intent = getIntent();
            if(intent != null){
            	// getStringExtra yields null if the extra is missing, which the next check treats
            	// like an empty string.
            	pageName = intent.getStringExtra("com.mivorio.dev531164.app555919.NAVIGATION_PAGE");
            }
            
            if(pageName != null && !pageName.equals("")){
            	// Navigate to requested page.
            	pageName = "file:///android_asset/Html53335" + pageName;
        		webView.loadUrl(pageName);
            }else{
            	// Restore the previous state or load the default page.
            	if(savedInstanceState != null){
                	// A named page takes priority; saved history is restored only when no page was
                	// requested.
                	webView.restoreState(savedInstanceState);
                }else{
                	webView.loadUrl(getString(R.string.Html53335_webview_content));
                }
            }
        }

        // Insert the content ad.
        {
            
            // The content ad is placed into the layout's ad container once the WebView is ready.
            AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)   {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        if(loading){
        	// Handles onPageStarted having fired before the menu existed, so the spinner is not
        	// lost.
        	showProgress();
        }
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    protected void onDestroy(){
        super.onDestroy();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the back key was used to move back.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
        	// Back moves through WebView history first; only when none remains does the base
        	// handling take over.
        	webView.goBack();
            return true;
        }
        // Default to system behavior if we don't match above.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.refresh:
            	if(webView != null){
            		
            		// The reload triggers onPageStarted, which replaces the refresh item with the
            		// spinner.
            		webView.reload();
            	}
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
    @Override
    protected void onPause(){
        super.onPause();
        // Pauses the WebView by reflection, then halts cookie syncing; onResume restarts both.
        invokeWebView("onPause");
        CookieSyncManager.getInstance().stopSync();
    }
    
    /**
     * Pending location request, stored by onGeolocationPermissionsShowPrompt and answered by
     * onRequestPermissionsResult.
     */
    private String pendingGeoOrigin = null;
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        	case 1: {
        		if(pendingGeoCallback != null && pendingGeoOrigin != null){
            		// Android sends an empty results array when the request is interrupted, and
            		// that counts as a refusal.
            		boolean permitted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            		pendingGeoCallback.invoke(pendingGeoOrigin, permitted, false);
            		// Cleared so a later result cannot answer the same callback again.
            		pendingGeoCallback = null;
            		pendingGeoOrigin = null;
            		// Since the break is inside the if, a code-1 result with nothing pending falls
            		// through to the default branch and reaches the base class.
            		break;
            	}
        	}
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    
    @Override
    protected void onResume(){
        super.onResume();
        invokeWebView("onResume");
        CookieSyncManager.getInstance().startSync();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        // Stores WebView history into the same bundle that onCreate later gives to restoreState.
        webView.saveState(outState);
    }
    
    @Override
    protected void onStart(){
        super.onStart();
    }
    
    @Override
    protected void onStop(){
        super.onStop();
    }
}
