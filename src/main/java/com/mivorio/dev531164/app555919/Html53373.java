/*
 * Hosts one WebView that shows bundled HTML pages and sets it up in onCreate for JavaScript, DOM
 * storage, databases and zoom. The first page comes from the NAVIGATION_PAGE intent extra,
 * resolved under the Html53373 asset folder. If that extra is not usable, the page comes from the
 * saved instance state, and failing that from a string resource. PageClient sets the loading flag
 * and swaps the refresh item's progress view; it also routes links, sending tel, mailto, geo,
 * market and vnd.youtube URLs to other apps and loading the rest in the WebView. ChromeClient
 * answers geolocation prompts, and when it must ask the user it parks the callback and origin in
 * pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult or the rationale dialog
 * answers. Lifecycle callbacks pause and resume the WebView and cookie syncing.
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
import android.support.v7.app.AlertDialog;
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

public class Html53373 extends MivorioActivity
{
    int pendingRequestCode = -1;
    private int pendingIndex = -1;
    /**
     * When true, shouldOverrideUrlLoading hands non-asset URLs to ExternalLinks.openUrl instead of
     * the WebView; it starts false and nothing in this class changes it.
     */
    private boolean openExternally = false;
    /**
     * True between onPageStarted and onPageFinished; onCreateOptionsMenu reads it so a load that
     * began before the menu existed still shows the spinner.
     */
    private boolean loading = false;
    /**
     * Null until onCreateOptionsMenu runs, so every use checks it for null first.
     */
    MenuItem refreshItem;
    /**
     * Controls both the WebView geolocation setting in onCreate and the prompt handling in
     * ChromeClient; while it is false, every page request for location is refused at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the zoom and viewport settings in onCreate together.
     */
    private boolean zoomEnabled = true;
    /**
     * Assigned in onCreate; callWebViewMethod and onOptionsItemSelected check it for null, while
     * onKeyDown and onSaveInstanceState use it directly and rely on onCreate having run.
     */
    WebView webView = null;
    
    /**
     * Static, so a single helper is shared by every instance of this activity.
     */
    private static AdHelper adHelper = new AdHelper();

    @Override
    public final String[] getActivityClasses()
    {
        // Returns the class names from the shared activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle()     
    {
        // Returns a fixed string; onCreate separately calls setActivityTitle with the
        // Html53373_activity_title resource.
        return "HTML Archive";
    }

    @Override
    protected final boolean shouldShowAds()
    {
        // Whether ads show depends on AdHelper.isEnabled, called with this activity and the key
        // "none".
        return adHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout()
    {
        // The layout must contain webView1 and contentAdLayout, because onCreate looks both up by
        // id.
        setContentView(R.layout.webview_main);
    }

    /**
     * Replaces the refresh action with an indeterminate progress layout. It does nothing before
     * the menu exists, which is why onCreateOptionsMenu repeats the call when loading is already
     * true.
     */
    protected final void showLoadingIndicator()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem,
                R.layout.actionbar_indeterminate_progress);
        }
    }

    @Override
    public void onBackPressed()
    {
        // Delegates unchanged; going back through page history is handled in onKeyDown, which
        // consumes the key while the WebView can go back.
        super.onBackPressed();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Html53373_activity_title);

        // The sync manager must exist before onResume, onPause and onPageFinished call
        // getInstance().
        CookieSyncManager.createInstance(this);


        // The final local lets the anonymous DownloadListener below reach the view, and the field
        // copy serves the other methods.
        final WebView webView = (WebView)findViewById(R.id.webView1);
        this.webView = webView;

        // ChromeClient handles the database quota and geolocation prompts; it is installed before
        // any load so the first page uses it.
        webView.setWebChromeClient(new ChromeClient());
        // Geolocation is switched on in the WebView only when the field is true; otherwise the
        // setting is left untouched.
        if (this.geolocationEnabled)
        {
            webView.getSettings().setGeolocationEnabled(true);
        }

        // PageClient is installed before the loadUrl calls below, so link routing and the loading
        // indicator already cover the first page.
        webView.setWebViewClient(new com.mivorio.dev531164.app555919.Html53373.PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name under the app's data directory; for example,
        // package a.b gives /data/data/a.b/databases/.
        webView.getSettings().setDatabasePath("/data/data/" +
    getPackageName() +
    "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // The plugin state is set only on API levels above ECLAIR_MR1 (API 7).
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
        {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Pinch zoom follows zoomEnabled, while setDisplayZoomControls(false) always hides the
        // on-screen zoom buttons.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        // Overview mode and the wide viewport also follow zoomEnabled, so when it is true pages
        // open zoomed out to fit their width.
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are never loaded into the WebView; the URL and MIME type go out as an
        // ACTION_VIEW intent for another app.
        webView.setDownloadListener(new DownloadListener()
        {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
            {

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try
                {
                    startActivity(intent);
                }
                catch (ActivityNotFoundException ex)
                {
                    // If no app accepts the typed intent, ExternalLinks.openUrl gets the bare URL;
                    // if that also finds no activity, the download is dropped without notice.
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
    
        // getStringExtra yields null when the extra is absent, so the check below tests for both
        // null and empty.
        String page = "";
        Intent intent = getIntent();
        if (intent != null)
        {
            page =
        intent.getStringExtra("com.mivorio.dev531164.app555919.NAVIGATION_PAGE");
        }
        if (page != null && !page.equals("")
                && isInAssetFolder("file:///android_asset/Html53373" + page))
        {
            String assetPage = "file:///android_asset/Html53373" + page;
            webView.loadUrl(assetPage);
        }
        else if (savedInstanceState != null)
        {
            // Without a usable extra, a recreated activity restores its history and current page
            // from the bundle written in onSaveInstanceState.
            webView.restoreState(savedInstanceState);
        }
        else
        {
            // On a fresh start with no usable extra, the default page URL comes from the
            // Html53373_webview_content string.
            webView.loadUrl(getString(R.string.Html53373_webview_content));
        }

        // Ad Layout
        AdManager.loadAd(this, 
            (LinearLayout)findViewById(R.id.contentAdLayout),
            AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Caches the refresh item for the loading indicator; if a page is already loading, the
        // spinner is shown at once, because onPageStarted may have run before this item existed.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.loading)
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

    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event)
    {
        // The back key first steps through the WebView history; only when there is no earlier page
        // does it reach the activity's default handling.
        if (keyCode == android.view.KeyEvent.KEYCODE_BACK && webView.canGoBack())
        {

            webView.goBack();


            // Returning true consumes the key, so the activity stays open.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.refresh:
                // Reloads the current page; the item counts as handled even when webView is null.
                if (webView != null)
                {
                    webView.reload();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // WebView.onPause is looked up by reflection, so the call is skipped where that method is
        // absent; super runs first.
        this.callWebViewMethod("onPause");
        // Cookie syncing stops while the activity is in the background, and onResume restarts it.
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            // Code 1 is the request code that ChromeClient passes to requestPermissions for
            // ACCESS_FINE_LOCATION.
            case 1:
                // Receive the result of the request for permission to use the ACCESS_FINE_LOCATION permission
                // If request is cancelled, the result arrays are empty.
                if (this.pendingGeoCallback != null && this.pendingGeoOrigin != null)
                {
                    // An empty grantResults, as on cancellation, counts as denied.
                    boolean granted = (grantResults.length > 0)
                            && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                    // The last argument false tells the WebView not to retain the decision for
                    // this origin, so a later prompt asks again.
                    this.pendingGeoCallback.invoke(this.pendingGeoOrigin, granted, false);
                    // Clearing both fields means a later code-1 result with nothing pending goes
                    // to the superclass instead.
                    this.pendingGeoCallback = null;
                    this.pendingGeoOrigin = null;
                    break;
                }
                // Without a pending request, fall through to the default handling
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Mirrors onPause: WebView.onResume is invoked through reflection if present, then cookie
        // syncing restarts.
        this.callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Writes the WebView history into the same bundle that onCreate later passes to
        // restoreState.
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

    // Returns whether the asset URL's path has no parent-directory segments
    private static boolean isInAssetFolder(String assetUrl)
    {
        // Uri.getPath returns the decoded path, so an encoded "%2e%2e" is also compared as "..". A
        // URI with no path is treated as outside the folder.
        Uri uri = Uri.parse(assetUrl);
        String path = uri.getPath();
        if (path == null)
        {
            return false;
        }
        // Backslashes become slashes before splitting, so "a\..\b" is rejected just like "a/../b".
        for (String segment : path.replace('\\', '/').split("/"))
        {
            if (segment.equals(".."))
            {
                return false;
            }
        }
        return true;
    }

    // Invokes a no-argument WebView method by name, ignoring it if unavailable
    private void callWebViewMethod(String methodName)
    {
        if (webView != null)
        {
            try
            {
                // getMethod finds only public methods, inherited ones included. All three
                // reflection exceptions are swallowed, so a missing method or a failure inside it
                // turns the lifecycle call into a no-op.
                Method wvMethod = WebView.class.getMethod(methodName);
                wvMethod.invoke(webView);
            }
            catch (NoSuchMethodException e)
            {
            }
            catch (IllegalAccessException e)
            {
            }
            catch (InvocationTargetException e)
            {
            }
        }
    }
    
/**
 * An inner class, so it reads geolocationEnabled and writes pendingGeoCallback and
 * pendingGeoOrigin, which the dialog listeners and onRequestPermissionsResult later use.
 */
private final class ChromeClient extends WebChromeClient 
    {  
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
        long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
        {

            // The new quota is twice the estimated size, whatever currentQuota is; for example, an
            // estimate of 5 MB yields a 10 MB quota.
            long newQuota = estimatedSize * 2;
            quotaUpdater.updateQuota(newQuota);
        }

        @SuppressLint("InlinedApi")
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
        {
            // There are three outcomes: with the feature off the request is denied at once, with
            // the permission already held it is granted at once, and otherwise the answer waits
            // for the dialog or the system permission request.
            if (geolocationEnabled)
            {
                // Check permissions
                if (ContextCompat.checkSelfPermission(com.mivorio.dev531164.app555919.Html53373.this,
                                          Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED)
                {
                    // Keep track of the callback and origin while waiting for response
                    pendingGeoCallback = callback;
                    // Each new prompt overwrites these fields, so the permission result is
                    // delivered to the most recent callback.
                    pendingGeoOrigin = origin;

                    // Should we show an explanation?
                    if (ActivityCompat.shouldShowRequestPermissionRationale(com.mivorio.dev531164.app555919.Html53373.this,
                            Manifest.permission.ACCESS_FINE_LOCATION))
                    {
                        // Show an explanation to the user *asynchronously* -- don't block
                        // this thread waiting for the user's response! After the user
                        // sees the explanation, try again to request the permission.
                        final String message = getString(R.string.location_permission_request);
                        // The positive button starts the system request with code 1, whose answer
                        // arrives in onRequestPermissionsResult; the negative button denies right
                        // away.
                        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() 
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // The denial is not retained, so the page may prompt again
                                        // later.
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(com.mivorio.dev531164.app555919.Html53373.this,
                                                new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                                                1);
                                        break;
                                }

                            }
                        };
                        
                        // Dismissing the dialog without a button, by the back key or an outside
                        // touch, also denies.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() 
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };
                        // One click listener serves both buttons and tells them apart by which.
                        AlertDialog.Builder builder = new AlertDialog.Builder(com.mivorio.dev531164.app555919.Html53373.this);
                        builder
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, clickListener)
                                .setNegativeButton(android.R.string.cancel, clickListener)
                                .setOnCancelListener(cancelListener).create().show();
                    }
                    else
                    {
                        // No explanation needed, we can request the permission.
                        ActivityCompat.requestPermissions(com.mivorio.dev531164.app555919.Html53373.this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                1);
                    }
                }
                else
                {
                    // Permission has already been granted
                    callback.invoke(origin, true, false);
                }
            }
            else
            {
                // Reject permission request
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Holds a geolocation request that is still waiting for an answer; these fields are shared
     * between ChromeClient and onRequestPermissionsResult.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Drives the loading indicator and decides, link by link, whether the WebView or another app
     * handles a URL.
     */
    private final class PageClient extends WebViewClient 
    {
        /**
         * Holds the last URL this client loaded or handed off, and is reloaded when navigation
         * targets about:blank.
         */
        String lastUrl = "";

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon)
        {
            // The flag is set before the spinner is shown, so if onCreateOptionsMenu runs mid-load
            // it shows the spinner too.
            loading = true;
            showLoadingIndicator();
        }
        
        @Override
        public void onPageFinished(WebView webView, String url) 
        {
            loading = false;
            if (refreshItem != null)
            {
                // Passing null restores the normal refresh icon.
                MenuItemCompat.setActionView(refreshItem, null);
            }

            // Flushes cookies to storage after each page finishes.
            CookieSyncManager.getInstance().sync();                
        }

        @Override
        public void onLoadResource(WebView webView, String url)
        {
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
        }

        @SuppressLint("NewApi")
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            // Defers to the default behaviour, so the WebView fetches every resource itself.
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url)
        {
            // Stays false when the WebView should load the URL itself; the method returns true
            // whenever it has loaded or dispatched the URL on its own.
            boolean override = false;
            
            
            // The scheme is parsed only for non-empty URLs.
            if (url != null && !url.equals(""))
            {
                Uri uri = Uri.parse(url);
                String scheme = null;
                if (uri != null)
                {
                    scheme = uri.getScheme();
                }

                // ExternalLinks gets the first chance; the method stops here only when it both
                // claims the URL and reports it handled.
                if (ExternalLinks.canHandle(url) && ExternalLinks.handle(com.mivorio.dev531164.app555919.Html53373.this, url))
                {
                    return true;
                }

                // Check for special URLs
                if (scheme != null)
                {
                    // Scheme comparisons here are case-sensitive, so an upper-case "TEL" takes the
                    // later branches.
                    if (scheme.equals("tel"))
                    {
                        // Check for tel: URLs
                        try
                        {
                            // ACTION_DIAL opens the dialer with the number filled in, without
                            // placing the call.
                            Intent dialerIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                            com.mivorio.dev531164.app555919.Html53373.this.startActivity(dialerIntent);
                            lastUrl = url;
                            override = true;
                            return override;
                        }
                        catch (Exception ex)
                        {
                            // With no dialer available, a toast is shown and the URL is still
                            // consumed, so the WebView does not try to load the tel: URL.
                            Toast
                                    .makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT)
                                    .show();
                            override = true;
                            return override;
                        }   
                    }
                    else if (scheme.equals("mailto")
                            // GEO Locations
                            || scheme.equals("geo")
                            // Market
                            || scheme.equals("market"))
                    {
                        try
                        {
                            // Any app that accepts ACTION_VIEW may open these; if none does, the
                            // URL loads in this WebView instead.
                            Intent mailIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            com.mivorio.dev531164.app555919.Html53373.this.startActivity(mailIntent);
                            lastUrl = url;
                            override = true;
                            return override;
                        }
                        catch (Exception ex)
                        {
                            // Try as web url
                            webView.loadUrl(url);
                            lastUrl = url;
                            override = true;
                            return override;
                        }    
                    }
                    // YouTube
                    else if (scheme.equals("vnd.youtube"))
                    {
                        try
                        {
                            // Uses the same pattern for YouTube links: another app first, then
                            // this WebView as the fallback.
                            Intent mailIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            com.mivorio.dev531164.app555919.Html53373.this.startActivity(mailIntent);
                            lastUrl = url;
                            override = true;
                            return override;
                        }
                        catch (Exception ex)
                        {
                            // Try as web url
                            webView.loadUrl(url);
                            lastUrl = url;
                            override = true;
                            return override;
                        }    
                    }
                }
            }            

            // Reached by URLs with no scheme or another scheme, such as http, https or file, and
            // by URLs that ExternalLinks did not handle.
            if (com.mivorio.dev531164.app555919.Html53373.this.openExternally)
            {
                try
                {
                    if (!URLUtil.isAssetUrl(url))
                    {
                        // Open the url outside of the browser
                        try
                        {
                            // If no app can open the URL, the catch below loads it in the WebView
                            // instead.
                            ExternalLinks.openUrl(webView.getContext(), url);
                            lastUrl = url;
                            override = true;
                            return override;
                        }
                        catch (ActivityNotFoundException ex)
                        {
                            // Open in browser
                            webView.loadUrl(url);
                            lastUrl = url;
                            override = true;
                            return override;
                        }
                    }
                    else
                    {
                        // Open in browser
                        webView.loadUrl(url);
                        lastUrl = url;
                        override = true;
                        return override;
                    }
                }
                catch (Exception ex)
                {
                    // Any other exception in this branch also falls back to loading the URL in the
                    // WebView.
                    webView.loadUrl(url);
                    lastUrl = url;
                    override = true;
                    return override;
                }
            }
            else
            {
                if (!url.equals("file:///android_asset/webkit/"))
                {
                    if (!url.equals("about:blank"))
                    {
                        webView.loadUrl(url);
                        lastUrl = url;
                    }
                    else
                    {
                        // A navigation to about:blank reloads the last recorded URL instead.
                        webView.loadUrl(lastUrl);
                    }
                    override = true;
                }
            }
            
            return override;
        }    
    }
}
