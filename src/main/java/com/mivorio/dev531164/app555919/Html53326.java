/*
 * Shows bundled HTML pages in a WebView, choosing the first page from an intent extra, then from
 * saved state, then from a string resource. The nested WebClient routes every link: URLs that
 * ExternalLinks claims and handles stop there, phone, mail, map, store and video links go to other
 * apps through intents, and the rest load in place. Its page callbacks also flip the loading flag
 * that drives the refresh item's spinner. ChromeClient answers geolocation prompts, parking the
 * callback and origin in fields until the dialog or onRequestPermissionsResult, with request code
 * 1, settles them. The lifecycle methods pause and resume the WebView and start and stop cookie
 * syncing.
 */
package com.mivorio.dev531164.app555919;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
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

public class Html53326 extends MivorioActivity {
	private final class ChromeClient extends WebChromeClient
	{
		@Override
		public final void onExceededDatabaseQuota(String url,
				String databaseIdentifier, long currentQuota,
				long estimatedSize, long totalUsedQuota,
				WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the site's estimate, so a 5 MB estimate yields a 10 MB quota whatever
			// the current quota is.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
		
		/**
		 * With geolocationEnabled false, its only value in this class, every prompt is refused at
		 * once; the last argument false means the answer is not remembered.
		 */
		@Override
		public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			// Don't give away geolocation without permission, let's ask the user
			if (!geolocationEnabled)
				callback.invoke(origin, false, false);
			else
			{
				int fine = android.support.v4.content.ContextCompat.checkSelfPermission(Html53326.this, android.Manifest.permission.ACCESS_FINE_LOCATION);
				if (fine != PackageManager.PERMISSION_GRANTED)
				{
					// If permission already denied once, display a dialog with some explanation
					// then ask for permission only when the user clicks "Ok"
					geoCallback = callback;
					// Kept so the dialog buttons or onRequestPermissionsResult can answer later; a
					// second prompt before the first is settled overwrites both fields.
					geoOrigin = origin;
					// True once the user has denied the permission before, so an explanation is
					// shown before asking again.
					if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(Html53326.this, android.Manifest.permission.ACCESS_FINE_LOCATION))
					{
						String message = getString(R.string.location_permission_request);
						final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
						{
							public final void onClick(DialogInterface dialog, int which) {
								switch(which)
								{
								case DialogInterface.BUTTON_POSITIVE:
									// Request code 1 must match the case in
									// onRequestPermissionsResult that answers the parked callback.
									android.support.v4.app.ActivityCompat.requestPermissions(Html53326.this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									geoCallback.invoke(geoOrigin, false, false);
									break;
								}
							}
						};
						
						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html53326.this);
						builder.setMessage(message);
						builder.setPositiveButton(android.R.string.ok, clickListener);
						builder.setNegativeButton(android.R.string.cancel, clickListener);
						// Dismissing the dialog without a button also refuses, so the page's
						// request is not left waiting.
						builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public final void onCancel(DialogInterface dialog) {
								geoCallback.invoke(geoOrigin, false, false);
							}
						});
						builder.create().show();
					}
					else
						// Directly ask for permission
						android.support.v4.app.ActivityCompat.requestPermissions(Html53326.this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);
				}
				else
					callback.invoke(origin, true, false);
			}
		}
	}
	
	/**
	 * lastUrl holds the most recent URL this client loaded or handed off, and stands in for
	 * about:blank navigations.
	 */
	private final class WebClient extends WebViewClient {
		String lastUrl = "";
		
		@Override
		public final void onLoadResource(WebView loader, String url) {
			
		}
		/**
		 * Restores the refresh item and flushes cookies to storage after each page.
		 */
		@Override
		public final void onPageFinished(WebView loader, String url) {
			loading = false;
			if (refreshItem != null)
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
			CookieSyncManager.getInstance().sync();
		}
		/**
		 * loading is set before the spinner call so a menu built later still shows progress.
		 */
		@Override
		public final void onPageStarted(WebView loader, String url, Bitmap icon) {
			loading = true;
			showRefreshProgress();
		}
		@Override
		public final void onReceivedError(WebView loader, int code, String description, String url) {
		}
		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView loader, String url) {
			return super.shouldInterceptRequest(loader, url);
		}
		/**
		 * Returning true tells the WebView the navigation was consumed. Checks run in order:
		 * ExternalLinks, then tel, then the app schemes, then the openExternally branch or
		 * in-place loading.
		 */
		@Override
		public final boolean shouldOverrideUrlLoading(WebView loader, String url)
		{
			String scheme = null;
			boolean handled = false;
			// Dispatch urls
			if (url != null && !url.equals(""))
			{
				Uri uri = Uri.parse(url);
				if (uri != null)
					scheme = uri.getScheme();
				if (ExternalLinks.canHandle(url) && ExternalLinks.handle(Html53326.this, url))
					return true;
				if (scheme != null)
				{
					// For "tel:123" the dialer opens with the number; if no dialer exists a toast
					// is shown and true is still returned so the WebView never tries to load the
					// tel URL.
					if (scheme.equals("tel"))
					{
						try {
							Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
							startActivity(dialIntent);
							lastUrl = url;
							return true;
						}
						catch(Exception ex)
						{
							Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
							return true;
						}
					}
					// Opens in another app when one exists; otherwise the URL is loaded into the
					// WebView itself.
					if (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market") || scheme.equals("vnd.youtube"))
					{
						Intent handleIntent;
						try {
							handleIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(handleIntent);
							lastUrl = url;
							return true;
						}
						catch(Exception ex)
						{
							loader.loadUrl(url);
							lastUrl = url;
							return true;
						}
					}
				}
			}
			// openExternally starts false and is never set here, so links normally take the else
			// branch; when true, non-asset URLs go to ExternalLinks.openUrl and fall back to
			// loading in place.
			if (openExternally)
			{
				try
				{
					if (!URLUtil.isAssetUrl(url))
					{
						try
						{
							ExternalLinks.openUrl(loader.getContext(), url);
							lastUrl = url;
							handled = true;
						}
						catch(ActivityNotFoundException ex)
						{
							loader.loadUrl(url);
							lastUrl = url;
							handled = true;
						}
					}
					else
					{
						loader.loadUrl(url);
						lastUrl = url;
						handled = true;
					}
				}
				catch(Exception ex)
				{
					loader.loadUrl(url);
					lastUrl = url;
					handled = true;
				}
			}
			else
				if (!url.equals("file:///android_asset/webkit/")) {
					if (!url.equals("about:blank"))
					{
						loader.loadUrl(url);
						lastUrl = url;
					}
					else
						loader.loadUrl(lastUrl);
					handled = true;
				}
					
			return handled;
		}
	    
	}
	
 	/**
 	 * Static, so one helper is shared by every instance; shouldShowAds asks it with "none".
 	 */
 	private static MivorioActivity.AdHelper licenseChecker = new MivorioActivity.AdHelper();

 	/**
 	 * Looks up a public no-argument WebView method by name and calls it on webView; a missing or
 	 * failing method is ignored, making the call a no-op.
 	 */
 	private void callWebViewMethod(String name)
 	{
 		if (this.webView != null)
 		{
			try {
				WebView.class.getMethod(name).invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
 		}
    }

 	/**
 	 * Rejects the URL when any path part is "..", after treating backslashes as separators; a
 	 * segment "a\..\b" splits into a, .., b and fails.
 	 */
 	private static boolean isAssetPage(String url)
 	{
 		for (String segment : Uri.parse(url).getPathSegments())
 			for (String part : segment.replace('\\', '/').split("/"))
 				if (part.equals(".."))
 					return false;
 		return true;
 	}

 	int savedIndex = -1;
    private int pendingIndex = -1;

    @Override
	public final String[] getActivityClasses() { return getResources().getStringArray(R.array.activity_000_classes); }

	@Override
	protected final String getActivityTitle() { return "HTML Archive"; }

	@Override
	protected final boolean shouldShowAds() { return licenseChecker.isEnabled(this, "none"); }

	@Override
	protected final void setContentLayout() { setContentView(R.layout.webview_main); }

	/**
	 * Only loading changes after construction: the page callbacks set and clear it and
	 * onCreateOptionsMenu reads it. zoomEnabled feeds the zoom settings in onCreate.
	 */
	private boolean openExternally = false;
	private boolean loading = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	
	/**
	 * refreshItem is null until the menu exists, so a page start before that shows nothing until
	 * onCreateOptionsMenu catches up.
	 */
	protected final void showRefreshProgress()
	{
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
	}
 
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	WebView webView;
	MenuItem refreshItem;
	/**
	 * Pending geolocation request, set in ChromeClient and cleared in onRequestPermissionsResult.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		
		setActivityTitle(R.string.Html53326_activity_title);
		// Must run before the CookieSyncManager.getInstance calls in the page callbacks, onPause
		// and onResume.
		CookieSyncManager.createInstance(this);
		webView = (WebView)findViewById(R.id.webView1);
		// Both clients are attached before any URL is loaded below, so the first navigation
		// already passes through them.
		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new WebClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Keeps web databases in the app's own databases folder.
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Plugin state is set only on API levels above 7.
		if (android.os.Build.VERSION.SDK_INT > 7)
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		// Every zoom-related setting follows zoomEnabled; on-screen zoom buttons stay hidden,
		// leaving pinch zoom.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// A download is offered to any app that views its URL and MIME type, then to
		// ExternalLinks.openUrl; if both find no activity it is dropped.
		webView.setDownloadListener(new DownloadListener() {

			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				Intent viewer = new Intent(Intent.ACTION_VIEW);
				viewer.setDataAndType(android.net.Uri.parse(url), mimetype);
				try
				{
					startActivity(viewer);
				}
				catch(ActivityNotFoundException ex)
				{
					try
					{
						// A second ActivityNotFoundException here is swallowed so the download
						// listener never throws.
						ExternalLinks.openUrl(webView.getContext(), url);
					}
					catch (ActivityNotFoundException ignored)
					{
						// no app can open this download either
					}
				}
			}
			
		});
		
		// Get Page parameter
		String page = "";
		// The NAVIGATION_PAGE extra names a page inside this activity's asset folder.
		Intent intent = getIntent();
		if (intent != null)
		{
			page = intent.getStringExtra("com.mivorio.dev531164.app555919.NAVIGATION_PAGE");
		}
		
		String pageUrl = null;
		if (page != null && !page.equals(""))
			pageUrl = "file:///android_asset/" + "Html53326".replace(" ", "").replace("/", "").replace("\\", "") + page;
		
		// A page containing ".." fails isAssetPage and falls through to saved state, then to the
		// default content URL.
		if (pageUrl != null && isAssetPage(pageUrl))
		{
			// We have a page
			webView.loadUrl(pageUrl);
		}
		else if (savedInstanceState != null)
			webView.restoreState(savedInstanceState);
		else
			webView.loadUrl(getString(R.string.Html53326_webview_content));
		// Load ad block
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	/**
	 * Captures the refresh item for the spinner; if a page began loading before the menu existed,
	 * progress is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		// Catches up on an onPageStarted that ran while refreshItem was still null.
		if (loading)
			showRefreshProgress();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Back steps through WebView history first; only with no history left does the superclass get
	 * the key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Go back in WebView history
			if (webView.canGoBack())
			{
				webView.goBack();
				handled = true;
			}
		}
		if (!handled)
			handled = super.onKeyDown(keyCode, event);
		return handled;
	}

	/**
	 * Refresh counts as handled even when webView is null.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.refresh: {
			if (webView != null)
				webView.reload();
			handled = true;
		} break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	/**
	 * The WebView is paused by name through callWebViewMethod, and cookie syncing stops until
	 * onResume starts it again.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	/**
	 * Request code 1 answers a parked geolocation prompt; with none parked, control falls through
	 * to the default case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Deal with permission requests
		switch (requestCode)
		{
		case 1:
			if (geoCallback != null && geoOrigin != null)
			{
				// An empty result array, as when the request is interrupted, counts as denied.
				boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
				geoCallback.invoke(geoOrigin, granted, false);
				// Cleared so a later result with code 1 goes to the superclass instead of a stale
				// callback.
				geoCallback = null;
				geoOrigin = null;
				break;
			}
			// No pending geolocation request: let the superclass handle it
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	/**
	 * The WebView history saved here is restored in onCreate only when no page extra is given.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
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
