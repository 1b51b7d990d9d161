/*
 * Hosts a WebView that shows either a page named by an intent extra under the Html53351 asset
 * folder or a start URL from a string resource, restoring saved WebView state when it has some.
 * PageClient sends each clicked link to the right place: ExternalLinks first, then the tel,
 * mailto, geo, market and vnd.youtube schemes to other apps, and everything else into the same
 * WebView or out to another app depending on openExternally. ChromeClient grows storage quotas and
 * answers geolocation prompts. While a location permission request is open, its callback and
 * origin wait in fields that onRequestPermissionsResult reads later. The loading flag and
 * refreshItem let page events and menu creation, in whichever order they happen, show or hide the
 * progress spinner.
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

public class Html53351 extends MivorioActivity
{
	/**
	 * Static, so a single helper is created for the class and shared by every instance of this
	 * activity.
	 */
	private static MivorioActivity.AdHelper checker = new MivorioActivity.AdHelper();

    WebView webView;
	MenuItem refreshItem;
	int navigationIndex = -1;

	private int activityCode = -1;
	/**
	 * With this false, shouldOverrideUrlLoading takes its else branch and loads ordinary links
	 * inside this WebView.
	 */
	private boolean openExternally = false;
    private boolean loading = false;
    /**
     * While false, onCreate leaves WebView geolocation off and ChromeClient denies every location
     * prompt.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the five zoom-related settings in onCreate together.
     */
    private boolean zoomEnabled = true;
    /**
     * Request code passed to requestPermissions so onRequestPermissionsResult can tell the
     * location answer apart from other requests.
     */
    private static final int GEOREQUEST_PERMISSION_LOCATION_CODE = 1;
	/**
	 * Holds the WebView's geolocation callback and origin while the system permission dialog is
	 * open; onRequestPermissionsResult answers the callback and clears both fields.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	
	/**
	 * Looks up a public no-argument WebView method by name through reflection and calls it. A
	 * missing method or a failed call is swallowed, so the call does nothing in those cases, and
	 * it also does nothing while webView is null.
	 */
	private void invokeWebViewMethod(String methodName)
	{
		if (webView != null)
		{
        	try
        	{
				WebView.class.getMethod(methodName).invoke(webView);
			}
        	catch (NoSuchMethodException e) {}
        	catch (IllegalAccessException e) {}
        	catch (InvocationTargetException e) {}
		}
	}
	
	@Override
	public final String[] getActivityClasses()
	{
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected final String getActivityTitle()
	{
		return "HTML Archive";
	}
	
	@Override
	protected final boolean shouldShowAds()
	{
		return checker.isEnabled(this, "none");
	}
	
	@Override
    protected final void setContentLayout()
	{
    	this.setContentView(R.layout.webview_main);
	}
    
    /**
     * Swaps the refresh button for an indeterminate progress view. The null check covers pages
     * that start loading before the menu exists; onCreateOptionsMenu checks the loading flag again
     * for that case.
     */
    protected final void showLoadingIndicator()
    {
        if (this.refreshItem != null)
        	MenuItemCompat.setActionView(this.refreshItem, R.layout.actionbar_indeterminate_progress);
    }
	
    @Override
    public void onBackPressed()
    {
    	super.onBackPressed();
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setActivityTitle(R.string.Html53351_activity_title);
        CookieSyncManager.createInstance(this);
        // Later methods such as onKeyDown and onSaveInstanceState use webView without a null
        // check, so this lookup must find the view in the layout.
        this.webView = (WebView)this.findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new ChromeClient());
        if (this.geolocationEnabled)
        	this.webView.getSettings().setGeolocationEnabled(true);
        this.webView.setWebViewClient(new PageClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Builds a path such as "/data/data/<package>/databases/" for the WebView's database
        // storage.
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // Plugin state is only set on API level 8 and above.
        if (Build.VERSION.SDK_INT > 7)
        {
        	this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        // Hides the on-screen zoom buttons while pinch zoom stays available whenever zoomEnabled
        // is true.
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        this.webView.setDownloadListener(new DownloadListener()
		{
			@Override
			public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
			{
				// Downloads first go to any app that can view this URL with its MIME type. If no
				// app can, ExternalLinks.openUrl is tried, and if that also finds nothing the
				// download is dropped without a message.
				Intent myIntent = new Intent(Intent.ACTION_VIEW);
				myIntent.setDataAndType(Uri.parse(url), mimetype);
				try
				{
					startActivity(myIntent);
				}
				catch (ActivityNotFoundException error)
				{
					//No application handles this type, open the URL externally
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
        
        // The extra may be missing, so navigationPage can be null here; the check below treats
        // null the same as empty.
        String navigationPage = "";
		Intent myIntent = getIntent();
		if (myIntent != null)
		{
			navigationPage = myIntent.getStringExtra("com.mivorio.dev531164.app555919.NAVIGATION_PAGE");
		}
		if ((navigationPage == null) || (navigationPage.equals("")))
		{
			String initURL = getString(R.string.Html53351_webview_content);
			//Restore the previous state (if available)
			if (savedInstanceState != null)
			{
				this.webView.restoreState(savedInstanceState);
			}
			else
			{
				this.webView.loadUrl(initURL);
			}
		}
		else
		{
			String pageURL = "file:///android_asset/Html53351" + navigationPage;
			this.webView.loadUrl(pageURL);
		}        
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), com.mivorio.dev531164.app555919.AdConfig.AdPlacement.CONTENT);
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	MenuInflater menuInflater = getMenuInflater();
    	menuInflater.inflate(R.menu.webview_options_menu, menu);
    	// Keeps the refresh item so page callbacks can swap its action view. If a page was already
    	// loading before the menu was built, the spinner is shown now instead.
    	this.refreshItem = menu.findItem(R.id.refresh);
        if (this.loading)
        {
        	this.showLoadingIndicator();
        }
    	return super.onCreateOptionsMenu(menu);
    }
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	boolean handled = false;
        // Back first walks the WebView's history, and only when there is none left does the
        // activity handle the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView.canGoBack())
        {
        	this.webView.goBack();
        	handled = true;
        }
        else
        {
        	handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;  //Unhandled by default
		switch (item.getItemId())
		{
			case R.id.refresh:
				if (this.webView != null)
				{
					// Reloading fires onPageStarted, which shows the spinner through
					// showLoadingIndicator.
					this.webView.reload();
				}
				handled = true;
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
    	// Pauses the WebView through reflection, then stops cookie syncing until onResume starts
    	// it again.
    	this.invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case GEOREQUEST_PERMISSION_LOCATION_CODE:
			// The result is used only while a geolocation prompt is pending; otherwise control
			// falls to the superclass. An empty grantResults array, as from a cancelled request,
			// counts as denied. The last argument false tells the WebView not to remember the
			// answer.
			if ((this.pendingGeoCallback != null) && (this.pendingGeoOrigin != null))
			{
				boolean granted = ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED));
				this.pendingGeoCallback.invoke(this.pendingGeoOrigin, granted, false);
				// Clearing both fields stops a later result from answering the same callback
				// twice.
				this.pendingGeoCallback = null;
				this.pendingGeoOrigin = null;
				break;
			}
			//No pending request, fall through to the default handling
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
    	// Mirrors onPause: the WebView resumes through reflection and cookie syncing restarts.
    	this.invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
    	super.onSaveInstanceState(outState);
    	// The WebView state is saved into the bundle too; onCreate restores it when no navigation
    	// page is given.
    	this.webView.saveState(outState);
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
	
    private final class PageClient extends WebViewClient
    {
    	/**
    	 * The last URL this client loaded or sent to another app; an about:blank request reloads
    	 * it in the else branch below.
    	 */
    	String lastUrl = "";
    	  
        @Override
        public final void onLoadResource(WebView view, String url)
        {
        }
        
        @Override
        public final void onPageFinished(WebView view, String url)
        {
        	// Clears the loading flag, restores the refresh icon and flushes cookies to storage
        	// once the page is done.
        	loading = false;
        	if (refreshItem != null)
        	{
        		MenuItemCompat.setActionView(refreshItem, null);
        	}
            CookieSyncManager.getInstance().sync();
        }
        
        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon)
        {
        	loading = true;
        	showLoadingIndicator();
        }
        
        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
        }
        
        @Override
        public final WebResourceResponse shouldInterceptRequest (WebView view, String url)
        {
             return super.shouldInterceptRequest(view, url);
        }
        
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url)
        {
        	// An empty URL skips the scheme handling and goes straight to the openExternally
        	// decision below.
        	if ((url != null) && (!url.equals("")))
        	{
		        Uri uri = Uri.parse(url);
        	
		        String scheme = null;
		        if (uri != null)
		        {
		        	scheme = uri.getScheme();
		        }
		        
		        // Special links come first; if handle reports failure, the URL still goes on to
		        // the scheme checks.
		        if ((ExternalLinks.canHandle(url)) && (ExternalLinks.handle(Html53351.this, url)))
		        {
		        	//Link was handled externally
					return true;
		        }
				else if (scheme != null)
		        {
					// A tel link opens the dialer with the number filled in rather than calling. A
					// toast appears if no dialer exists, and true is returned either way so the
					// WebView never tries to load a tel: URL.
					if (scheme.equals("tel"))
					{
						try
						{
							Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
							Html53351.this.startActivity(intent);
							lastUrl = url;
							
							return true;
						}
						catch (Exception e)
						{
							Toast.makeText(Html53351.this.getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
						}
						return true;
					}
					else if (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market"))
		        	{
		        		// mailto, geo and market links go to a viewing app; if none is installed,
		        		// the URL is loaded in the WebView instead.
		        		try
		        		{
		        			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		        			Html53351.this.startActivity(intent);
							lastUrl = url;
		        			return true;
		        		}
		        		catch (Exception e)
		        		{
		        			//Fallback is to attempt to open URL in webview
		        			view.loadUrl(url);
							lastUrl = url;
		        			return true;
		        		}
		        	}
					else if (scheme.equals("vnd.youtube"))
					{
						// YouTube app links follow the same pattern: open in an app if possible,
						// otherwise load in the WebView.
						try
						{
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		        			Html53351.this.startActivity(intent);
							lastUrl = url;
		        			return true;
						}
						catch (Exception e)
						{
		        			//Fallback is to attempt to open URL in webview
		        			view.loadUrl(url);
							lastUrl = url;
		        			return true;
						}
					}
		        }
        	}
	        
			// Returning false lets the WebView load the URL itself; true means this method already
			// dealt with it.
			boolean handled = false;
        	if (openExternally)
        	{
            	try
            	{
					if (!URLUtil.isAssetUrl(url))  //We only open external if this is not a local page
					{
						try
						{
				        	//This url is outside of android_asset, open externally
				        	ExternalLinks.openUrl(view.getContext(), url);
				        	handled = true;
							lastUrl = url;
						}
						catch (ActivityNotFoundException error)
						{
							//No application available, fallback to loading in the webview
							view.loadUrl(url);
							handled = true;
							lastUrl = url;
						}
					}
					else
					{
						//This is a local asset, load it in the webview
						view.loadUrl(url);
						handled = true;
						lastUrl = url;
					}
            	}
            	catch (Exception e)
            	{
					//Fallback is to attempt to open URL in webview
					view.loadUrl(url);
					handled = true;
					lastUrl = url;
				}
        	}
        	else
        	{
        		// The asset webkit folder URL is left for the WebView to load itself; about:blank
        		// is replaced by a reload of lastUrl.
        		if (url.equals("file:///android_asset/webkit/"))
        		{
        			handled = false;  //Unhandled, let the webview load it
        		}
        		else if (url.equals("about:blank"))
        		{
        			//Attempt to restore last address
        			view.loadUrl(lastUrl);
        			handled = true;
        		}
        		else
        		{
        			// Every other URL is loaded in the same WebView and remembered as lastUrl.
        			view.loadUrl(url);
        			lastUrl = url;
       				handled = true;
        		}
        	}
        	return handled;
        }
    }
    
    private final class ChromeClient extends WebChromeClient
    {
    	@Override
    	public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            // Grants twice the estimated size, e.g. an estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
       }
    	
    	@Override
    	public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
    	{
    		if (geolocationEnabled)
    		{
    			// If fine location is already granted, the callback is answered at once. Otherwise
    			// the callback and origin are stored and the system permission request starts,
    			// with a rationale dialog first when Android asks for one. The answer arrives in
    			// onRequestPermissionsResult.
    			if (ContextCompat.checkSelfPermission(Html53351.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
    			{
   	            	//Need to request permissions from user
   	            	pendingGeoCallback = callback;
   	            	pendingGeoOrigin = origin;
   	            	// True when the user has denied the permission before without choosing not to
   	            	// be asked again.
   	            	if (ActivityCompat.shouldShowRequestPermissionRationale(Html53351.this, android.Manifest.permission.ACCESS_FINE_LOCATION))
   	            	{
   	                    String message = getString(R.string.location_permission_request);
   	                    android.content.DialogInterface.OnClickListener listener = new android.content.DialogInterface.OnClickListener()
   	                    {
   							@Override
   							public void onClick(DialogInterface dialog, int which)
   							{
   								// OK starts the system permission request, whose answer arrives in
   								// onRequestPermissionsResult; Cancel denies the stored origin
   								// straight away.
   								switch (which)
   								{
   								case android.content.DialogInterface.BUTTON_POSITIVE:
   									ActivityCompat.requestPermissions(Html53351.this, new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION }, GEOREQUEST_PERMISSION_LOCATION_CODE);
								    break;
   								case android.content.DialogInterface.BUTTON_NEGATIVE:
   									pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
   									break;
   								}
   							}
   	                    };
   	                    // Dismissing the dialog without a button counts as a denial.
   	                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
   	                    {
   							@Override
   							public void onCancel(DialogInterface dialog)
   							{
   								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
   							}
   	                    };
   	            		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html53351.this)
   	                    	.setMessage(message)
   	                    	.setPositiveButton(android.R.string.ok, listener)
   	                    	.setNegativeButton(android.R.string.cancel, listener)
   	            			.setOnCancelListener(cancelListener);
   	            		builder.create().show();
   	            	}
   	            	else
   	            	{
   	                	// No rationale is needed, so the system permission dialog is requested
   	                	// directly.
   	                	ActivityCompat.requestPermissions(Html53351.this, new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION }, GEOREQUEST_PERMISSION_LOCATION_CODE);
   	            	}
    			}
    			else
    			{
    				//Location permission has already been granted for request, invoke callback
    				callback.invoke(origin, true, false);
    			}
    		}
    		else
    		{
    			//Geolocation is disabled, deny the request
    			callback.invoke(origin, false, false);
    		}
    	}
    }
}
