package com.mivorio.dev531164.app555919;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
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

/**
 * This is the content viewer for a general HTML page.
 */
public class Html53330 extends MivorioActivity {


    @Override
    protected final boolean shouldShowAds() {
        return activityHelper.isEnabled(this, "none");
    }

    private static MivorioActivity.AdHelper activityHelper = new MivorioActivity.AdHelper();

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(com.mivorio.dev531164.app555919.R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle()
    {
        return "HTML Archive";
    }

    /**
     * If location services are enabled for a page, the location permission request callback will be saved here so that
     * it can be used after the permission is granted.
     */
    private GeolocationPermissions.Callback geoCallback = null;

    /**
     * If location services are enabled for a page, the page's origin will be stored here so that it can be used after
     * the permission is granted.
     */
    private String geoOrigin = null;

    /**
     * Invokes a web view method via reflection.
     *
     * @param methodName - The name of the method to call.
     */
    private void invokeWebViewMethod(String methodName)
    {
        // Called from onPause and onResume, which can run before or after the view exists, so a
        // missing view is skipped.
        if (webView != null)
        {
            try
            {
                // Reflection keeps the class loadable where WebView lacks the method; any failure
                // is swallowed and the call becomes a no-op.
                WebView.class.getMethod(methodName)
                        .invoke(webView);
            }
            catch (NoSuchMethodException ignore)
            {
            }
            catch (IllegalAccessException ignore)
            {
            }
            catch (InvocationTargetException ignore)
            {
            }
        }
    }

    /**
     * Not read or written anywhere in this class; kept alongside the other per-page fields.
     */
    int loadIndex = -1;
    private int index = -1;
    /**
     * When false, every non-asset navigation stays inside this WebView instead of going to another
     * app.
     */
    private boolean openExternally = false;
    private boolean loading = false;
    /**
     * Fixed at false here, so the WebView never enables geolocation and every page prompt is
     * denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives all four zoom and viewport settings in onCreate together, so flipping it changes them
     * as a set.
     */
    private boolean zoomEnabled = true;

    // Fields.
    WebView webView;
    MenuItem refreshItem;

    /**
     * Shows the progress indicator
     */
    protected final void showProgress()
    {
        // The menu may not be inflated yet when a page starts loading; onCreateOptionsMenu calls
        // this again once refreshItem is set.
        if (refreshItem != null) MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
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
     * Sets the view for the activity.
     */
    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize the page title
        setActivityTitle(R.string.Html53330_activity_title);

        // Indicate that this is the start of the cookies sync
        CookieSyncManager.createInstance(this);

        // Initialize the web view.
        webView = (WebView) findViewById(R.id.webView1);
        // The chrome client goes on before any load so quota and geolocation prompts from the
        // first page reach it.
        webView.setWebChromeClient(new PromptChromeClient());

        // Enable geolocation if appropriate
        if (geolocationEnabled)
        {
            webView.getSettings()
                    .setGeolocationEnabled(true);
        }

        // Setup the client for the page.
		webView.setWebViewClient(new PageViewClient());

        // Set web settings.
		webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        String databasePath = getPackageName();
        // Built from the package name, e.g. a package "a.b" gives "/data/data/a.b/databases/".
        databasePath = "/data/data/" + databasePath + "/databases/";
        webView.getSettings().setDatabasePath(databasePath);
        webView.getSettings().setDomStorageEnabled(true);
		// Plugin state only exists above API level 7, so older platforms skip the call.
		if (android.os.Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

        webView.getSettings()
               .setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom still works when enabled; only the on-screen zoom buttons are hidden.
        webView.getSettings()
                .setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings()
               .setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        webView.setDownloadListener(new DownloadListener()
        {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
            {
                // The download's MIME type is passed along so a matching viewer app can be chosen.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try
                {
                    startActivity(intent);
                }
                catch (ActivityNotFoundException e)
                {
                    // With no app registered for that type, the URL is opened through the link
                    // handler instead.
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

        // Load the page from the intent, the saved state or the default content.
        String asset = "";
        Intent srcIntent = getIntent();
        if (srcIntent != null)
        {
            asset = srcIntent.getStringExtra("com.mivorio.dev531164.app555919.NAVIGATION_PAGE");
        }

        // A navigation extra wins over saved state, so a relaunch with an extra reloads that page
        // rather than restoring history.
        if ((asset != null) && (!asset.equals("")))
        {
            String page = "file:///android_asset/Html" + "53330" + asset;
            webView.loadUrl(page);
        }
        else if (savedInstanceState != null)
		{
			// Restores back history and the current page saved by onSaveInstanceState.
			webView.restoreState(savedInstanceState);
		}
        else
        {
            // Reached on a fresh start with no extra; the start URL comes from a string resource.
            webView.loadUrl(getString(R.string.Html53330_webview_content));
		}

        // Display an ad in the content ad layout.
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout, AdConfig.AdPlacement.CONTENT);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // Cache reference to refresh item
        refreshItem = menu.findItem(R.id.refresh);

        // If we started loading before creating, go ahead and show progress
        if (loading) showProgress();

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
        boolean retval = false;

        // Back first walks WebView history; only when none remains does the activity handle it and
        // usually close.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
        {
            webView.goBack();
            retval = true;
        }

        // Other keys, and back with no history, fall through to the activity.
        if (!retval) retval = super.onKeyDown(keyCode, event);

        return retval;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean retval = true;

        switch(item.getItemId()) {
            case R.id.refresh:
                if (webView != null) webView.reload();
                break;
            default:
                retval = super.onOptionsItemSelected(item);
                break;
        }

        return retval;
    }

    @Override
    protected void onPause()
    {
        // Pause the web view and the cookie sync
        super.onPause();
        invokeWebViewMethod("onPause");
        // Paired with startSync in onResume so cookie syncing runs only while visible.
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        switch (requestCode) {
            // Code 1 matches the requestPermissions calls made for location in the chrome client.
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (geoCallback == null || geoOrigin == null)
                {
                    // No pending geolocation prompt means the result is not ours, so it goes to
                    // the base class.
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
                else
                {
                    boolean allowed = false;
                    // An empty result array means the request was cancelled, which counts as a
                    // denial.
                    if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    {
                        allowed = true;
                    }
                    // The last argument false means the decision is not remembered, so the page
                    // asks again next time.
                    geoCallback.invoke(geoOrigin, allowed,false);
                    // Cleared so a later result with code 1 cannot answer an already answered
                    // prompt.
                    geoCallback = null;
                    geoOrigin = null;
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume()
    {
        // Resume the web view and the cookie sync.
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Save the current state of the web view.
        webView.saveState(outState);
    }

    /**
     * A client used for control of the browser window.
     */
	private final class PageViewClient extends WebViewClient {
        /**
         * The last URL we navigated to.
         */
        String lastUrl = "";

        /**
         * Returns true when this client has handled the url or false when the WebView should handle it.
         *
         * @param view - The current web view.
         * @param url - The URL to load.
         * @return True if its handled the navigation
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Null or empty URLs skip scheme handling and go straight to the external or in-view
            // rules below.
            if ((url != null) && !url.equals(""))
            {
                String scheme = null;
                Uri uri = Uri.parse(url);
                if (uri != null)
                {
                    scheme = uri.getScheme();
                }

                // Let the link handler take URLs it recognizes
                if (ExternalLinks.canHandle(url) && ExternalLinks.handle(Html53330.this, url)) return true;

                if (scheme != null)
                {
                    Intent intent;
                    if (scheme.equals("tel"))
                    {
                        // Try to open dialer
                        try
                        {
                            intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                            startActivity(intent);
                            // lastUrl only changes on success; a failed dial keeps the previous
                            // page for the about:blank fallback.
                            lastUrl = url;
                            return true;
                        }
                        catch (Exception e)
                        {
                            // Returns true even on failure so the WebView does not try to render
                            // the tel URL.
                            Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
                            return true;
                        }
                    }
                    if (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market"))
                    {
                        // Let other programs which can handle the Uri scheme for this URL have a go at things
                        try
                        {
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                            lastUrl = url;
                            return true;
                        }
                        catch (Exception e)
                        {
                            // With no app for the scheme, the WebView tries to load it itself.
                            view.loadUrl(url);
                            lastUrl = url;
                            return true;
                        }
                    }
                    if (scheme.equals("vnd.youtube"))
                    {
                        // Let other programs which can handle the Uri scheme for this URL have a go at things
                        try
                        {
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                            lastUrl = url;
                            return true;
                        }
                        catch (Exception e)
                        {
                            view.loadUrl(url);
                            lastUrl = url;
                            return true;
                        }
                    }
                }
            }
            // If this is an external URL, try to open it in another program.
            // If that fails, load it into the browser.
            if (openExternally)
            {
                try
                {
                    // Bundled asset pages always stay in the WebView even when external opening is
                    // on.
                    if (URLUtil.isAssetUrl(url))
                    {
                        view.loadUrl(url);
                        lastUrl = url;
                        return true;
                    }
                    else
                    {
                        try
                        {
                            // Other URLs go to another app; if none can take them the WebView
                            // loads them instead.
                            ExternalLinks.openUrl(view.getContext(), url);
                            lastUrl = url;
                            return true;
                        }
                        catch (ActivityNotFoundException e)
                        {
                            view.loadUrl(url);
                            lastUrl = url;
                            return true;
                        }
                    }
                }
                catch (Exception e)
                {
                    view.loadUrl(url);
                    lastUrl = url;
                    return true;
                }
            }
            else
            {
                // Any URL but this asset base is loaded here and handled; the base alone returns
                // false so the WebView loads it.
                if (!url.equals("file:///android_asset/webkit/"))
                {
                    if (!url.equals("about:blank"))
                    {
                        view.loadUrl(url);
                        lastUrl = url;
                    }
                    else
                    {
                        // about:blank is replaced by a reload of the last loaded URL, keeping the
                        // view off a blank page.
                        view.loadUrl(lastUrl);
                    }
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onLoadResource(WebView view, String url)
        {
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // Indicate that we are currently loading a page
            loading = true;

            // Show the progress indicator
            showProgress();
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            // Indicate that the page is finished loading
            loading = false;

            // Hide the loading indicator
            if (refreshItem != null) MenuItemCompat.setActionView(refreshItem, null);

			// Pushes cookies set during the page to storage right away.
			CookieSyncManager.getInstance().sync();
		}

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            return super.shouldInterceptRequest(view, url);
        }
    }

    /**
     * This chrome client handles database quota and geolocation permission requests.
     */
    private final class PromptChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url,
				String databaseIdentifier, long currentQuota,
				long estimatedSize, long totalUsedQuota,
				WebStorage.QuotaUpdater quotaUpdater) {
			// Grant twice the estimated size.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
        {
            // Only allow geolocation when it is enabled for this activity.
            if (geolocationEnabled)
            {
                // Request permission if we don't have it yet
                if (ContextCompat.checkSelfPermission(Html53330.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                {
                    // Save the callback so it can be used after the permission is granted
                    geoCallback = callback;
                    geoOrigin = origin;

                    // Check to see if we need to display the rationale for the permission
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html53330.this,
                            Manifest.permission.ACCESS_FINE_LOCATION))
                    {
                        // Show an explanation and then request the permission
                        String message = getString(R.string.location_permission_request);

                        // Handle click on buttons
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Prompt for permission
                                        ActivityCompat.requestPermissions(Html53330.this,
                                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                                1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // A declined rationale dialog denies without ever asking
                                        // the system for the permission.
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        };

                        // Prompt user
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html53330.this);
                        builder.setMessage(message)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public void onCancel(DialogInterface dialog)
                                    {
                                        // Dismissing the dialog counts as a denial so the page is
                                        // not left waiting for an answer.
                                        geoCallback.invoke(geoOrigin, false, false);
                                    }
                                })
                                .create()
                                .show();
                    }
                    else
                    {
                        // Request the permission
                        ActivityCompat.requestPermissions(Html53330.this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                1);
                    }
                }
                else
                {
                    // Go ahead grant because we have permission
                    callback.invoke(origin, true, false);
                }
            }
            else
            {
                // Deny geolocation because we aren't configured to use it
                callback.invoke(origin, false, false);
            }
        }
    }
}
