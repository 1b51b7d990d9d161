/*
 * Hosts a WebView that shows bundled HTML pages and passes links, downloads, geolocation prompts
 * and lifecycle events between the page and the rest of the app. onCreate configures the view,
 * attaches the inner ChromeClient and WebClient, and picks the first page from an intent extra,
 * from saved state or from a string resource. WebClient decides for each link whether to load it
 * in place or hand it to another app. It also sets the shared loading flag that drives the spinner
 * on the refresh action. ChromeClient answers storage-quota and geolocation requests, parking a
 * pending geolocation callback in fields that onRequestPermissionsResult completes later.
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

public class Html53364 extends MivorioActivity
{
    /**
     * Request code passed to requestPermissions for fine location; onRequestPermissionsResult
     * matches on it to tie a result to a pending geolocation prompt.
     */
    private static final int LOCATION_PERMISSION_REQUEST = 1;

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

    private static AdHelper adHelper = new AdHelper();
    @Override
    protected final boolean shouldShowAds()
    {
        return adHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.webview_main);
    }

    int resumeState = -1;
    private int unusedIndex = -1;

    /**
     * Swaps the refresh action for an indeterminate progress layout; it does nothing until
     * onCreateOptionsMenu has stored refreshItem, which is why that method checks loading again.
     */
    protected final void showRefreshProgress()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
        }
    }


    // Calls a no-argument WebView method by name through reflection, ignoring failures
    private void invokeWebViewMethod(String methodName)
    {
        if (webView != null)
        {
            try
            {
                // getMethod finds only public methods, inherited ones included, so a name that
                // matches no public no-argument WebView method lands in the empty
                // NoSuchMethodException branch.
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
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
     * Set in onCreate; onKeyDown and onSaveInstanceState use it without a null check, so they rely
     * on onCreate having run first.
     */
    WebView webView;

    /**
     * Chooses which branch of shouldOverrideUrlLoading handles links that the scheme checks did
     * not catch; false keeps them in the WebView.
     */
    private boolean openExternally = false;
    /**
     * Written by WebClient's page callbacks and read by onCreateOptionsMenu, so a menu built
     * during a load still shows the spinner.
     */
    private boolean loading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the answer to every geolocation
     * prompt; while it is false, prompts are denied without asking the user.
     */
    private boolean geolocationEnabled = false;
    /**
     * Feeds four settings in onCreate, so this one flag switches zoom support, built-in zoom,
     * overview mode and wide viewport together.
     */
    private boolean zoomEnabled = true;

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @SuppressLint(
            {"NewApi", "SetJavaScriptEnabled"})
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Html53364_activity_title);

        // Must run before any CookieSyncManager.getInstance call, and onPause, onResume and
        // onPageFinished all make one; getInstance throws IllegalStateException if no instance was
        // created.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled)
        {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new WebClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Builds the app's databases directory from the package name: package a.b gives
        // /data/data/a.b/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // The plugin state is set only on API level 8 and above.
        if (Build.VERSION.SDK_INT > 7)
        {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Hides the on-screen zoom buttons while pinch zoom stays on whenever zoomEnabled is true.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        webView.setDownloadListener(new DownloadListener()
        {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
            {
                // Hands the download to any app that can view this URL with its MIME type; the
                // WebView does not fetch the file itself.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try
                {
                    startActivity(intent);
                }
                catch (ActivityNotFoundException e)
                {
                    try
                    {
                        // Fallback when no app matches the URL and type together; a second
                        // ActivityNotFoundException drops the download without any message.
                        ExternalLinks.openUrl(webView.getContext(), url);
                    }
                    catch (ActivityNotFoundException ignored)
                    {
                        // no app can open this download either
                    }
                }
            }
        });

        String pageUrl = "";
        Intent intent = getIntent();
        if (intent != null)
        {
            // getStringExtra returns null when the extra is absent, and the next check treats null
            // the same as an empty string.
            pageUrl = intent.getStringExtra("com.mivorio.dev531164.app555919.NAVIGATION_PAGE");
        }
        // Order of preference: a page path from the intent, then the WebView state saved before
        // the activity was recreated, then the default page from resources.
        if (pageUrl != null && !pageUrl.equals(""))
        {
            pageUrl = "file:///android_asset/Html53364" + pageUrl;
            webView.loadUrl(pageUrl);
        }
        else if (savedInstanceState != null)
        {
            // Restores the back/forward history and the current page that onSaveInstanceState
            // stored.
            webView.restoreState(savedInstanceState);
        }
        else
        {
            String url = getString(R.string.Html53364_webview_content);
            webView.loadUrl(url);
        }

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Kept so that showRefreshProgress and onPageFinished can swap this item's action view
        // later.
        refreshItem = menu.findItem(R.id.refresh);
        // A page may have started loading before the menu existed, when showRefreshProgress had no
        // item to change; this shows the spinner it missed.
        if (loading)
        {
            showRefreshProgress();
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
        // Back steps through the WebView history first; only when there is no earlier page does
        // the key reach the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
        {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    MenuItem refreshItem;

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.refresh:
                if (webView != null)
                {
                    // The reload fires onPageStarted, which shows the spinner, and then
                    // onPageFinished, which removes it.
                    webView.reload();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Pauses the WebView's own processing through the reflective call; if no public onPause is
        // found, this does nothing.
        invokeWebViewMethod("onPause");
        // Stops cookie syncing while the activity is in the background; onResume starts it again.
        CookieSyncManager.getInstance().stopSync();
    }

    /**
     * Pending geolocation request parked by ChromeClient while the system permission dialog is
     * open; ChromeClient sets both fields together and onRequestPermissionsResult clears both
     * after answering.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case LOCATION_PERMISSION_REQUEST:
                // With no pending prompt the break below is not reached, so control falls through
                // to default and the result goes to the superclass.
                if (geoCallback != null && geoOrigin != null)
                {
                    // If request is cancelled, the result arrays are empty.
                    boolean allow = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                    // The third argument, false, tells the WebView not to keep this answer, so the
                    // page's next request prompts again.
                    geoCallback.invoke(geoOrigin, allow, false);
                    // Clearing these means a later result with the same code falls through to the
                    // superclass instead of answering the same callback twice.
                    geoCallback = null;
                    geoOrigin = null;
                    break;
                }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Called after super so the bundle holds both the activity state and the WebView history
        // that onCreate restores.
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
     * Handles page requests that reach the browser chrome: database quota increases and
     * geolocation prompts.
     */
    private final class ChromeClient extends WebChromeClient
    {
        ChromeClient()
        {
            super();
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota,
                                                  WebStorage.QuotaUpdater quotaUpdater)
        {
            // Grants twice the page's estimate; for example, a 5 MB estimate yields a 10 MB quota.
            // currentQuota and totalUsedQuota play no part.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
        {
            // Each branch answers callback either right away or later, through
            // onRequestPermissionsResult or the dialog listeners.
            if (geolocationEnabled)
            {
                // Do we already have permission?
                if (ContextCompat.checkSelfPermission(Html53364.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                {
                    // Parked because onRequestPermissionsResult receives neither the origin nor
                    // the callback; a newer prompt overwrites an older pending one.
                    geoCallback = callback;
                    geoOrigin = origin;

                    // True when the user has declined before, so an explanation dialog comes first
                    // and the system request waits for OK.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html53364.this, Manifest.permission.ACCESS_FINE_LOCATION))
                    {
                        // Show an explanation to the user *asynchronously* -- don't block
                        // this thread waiting for the user's response! After the user
                        // sees the explanation, try again to request the permission.
                        String permissionRequest = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Both buttons share this listener; which tells the positive
                                // button (OK) from the negative one (Cancel).
                                switch (which)
                                {
                                    case android.content.DialogInterface.BUTTON_NEGATIVE:
                                        // Deny permission
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                    case android.content.DialogInterface.BUTTON_POSITIVE:
                                        // The result arrives in onRequestPermissionsResult, which
                                        // answers and clears the parked callback.
                                        ActivityCompat.requestPermissions(Html53364.this, new String[]
                                                {
                                                        Manifest.permission.ACCESS_FINE_LOCATION
                                                }, LOCATION_PERMISSION_REQUEST);
                                        break;
                                }
                            }
                        };

                        // Show request explanation
                        new AlertDialog.Builder(Html53364.this).setMessage(permissionRequest).setPositiveButton(android.R.string.ok, clickListener)
                                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            // Pressing back or touching outside the dialog cancels it, and a
                            // cancel counts as a denial, just like the Cancel button.
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                //Deny permission
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        }).create().show();
                    }
                    else
                    {

                        // Request the permission, the result will be sent to {@link #onRequestPermissionsResult}
                        ActivityCompat.requestPermissions(Html53364.this, new String[]
                                {
                                        Manifest.permission.ACCESS_FINE_LOCATION
                                }, LOCATION_PERMISSION_REQUEST);
                    }
                }
                else
                {
                    // Permission is already held, so the origin is allowed at once and nothing is
                    // parked.
                    callback.invoke(origin, true, false);
                }
            }
            else
            {
                // Geolocation is switched off, so every origin is denied at once.
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Tracks page loads for the refresh spinner and decides, for each link, whether the WebView or
     * another app opens it.
     */
    private final class WebClient extends WebViewClient
    {
        /**
         * Last URL this client loaded or handed off; a navigation to about:blank reloads it
         * instead. It starts empty.
         */
        String lastUrl = "";

        @Override
        public final void onLoadResource(WebView view, String url)
        {

        }

        @Override
        public final void onPageFinished(WebView view, String url)
        {
            // Cleared before the menu is touched, so a menu built later shows no stale spinner.
            loading = false;
            if (refreshItem != null)
            {
                // A null action view brings back the plain refresh icon.
                MenuItemCompat.setActionView(refreshItem, null);
            }

            // Writes the cookies set by the finished page to storage now instead of waiting for
            // the periodic sync.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // Set even before the menu exists, so onCreateOptionsMenu can show the spinner once
            // the menu is built.
            loading = true;
            showRefreshProgress();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Returning true means this method dealt with the URL, by handing it to another app or by
         * calling loadUrl itself; false lets the WebView load it normally. The checks run in
         * order: ExternalLinks, then the tel, mailto/geo/market and vnd.youtube schemes, then the
         * split on openExternally.
         */
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Check if the URL is known to force open in the browser
            if (url != null && !url.equals(""))
            {
                // Find the URL's scheme
                Uri uri = Uri.parse(url);
                String scheme = null;
                // getScheme is null for a relative string such as "page.html", and then every
                // scheme branch is skipped.
                if (uri != null)
                {
                    scheme = uri.getScheme();
                }

                // ExternalLinks gets the first look; if handle returns false, the scheme checks
                // still run.
                if (ExternalLinks.canHandle(url))
                {
                    if (ExternalLinks.handle(Html53364.this, url))
                    {
                        return true;
                    }
                }

                if (scheme != null)
                {
                    if (scheme.equals("tel"))
                    {
                        try
                        {
                            // ACTION_DIAL only fills in the dialer: tel:123 shows 123 without
                            // placing the call.
                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                            startActivity(intent);
                            lastUrl = url;
                        }
                        catch (Exception x)
                        {
                            // With no dialer a short notice appears, and the URL still counts as
                            // handled so the WebView never tries to load tel: itself.
                            Toast toast = Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT);
                            toast.show();
                        }
                        return true;
                    }
                    else if (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market"))
                    {
                        try
                        {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                            lastUrl = url;
                        }
                        catch (Exception x)
                        {
                            // If no app takes the scheme, the WebView tries the URL itself.
                            view.loadUrl(url);
                            lastUrl = url;
                        }
                        return true;
                    }
                    else if (scheme.equals("vnd.youtube"))
                    {
                        try
                        {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                            lastUrl = url;
                        }
                        catch (Exception x)
                        {
                            view.loadUrl(url);
                            lastUrl = url;
                        }

                        return true;
                    }
                }
            }

            // With openExternally true, every remaining URL is consumed here: asset URLs stay in
            // the WebView, other URLs go through ExternalLinks.openUrl, and any exception falls
            // back to loadUrl.
            if (openExternally)
            {
                try
                {
                    if (!URLUtil.isAssetUrl(url))
                    {
                        // Otherwise allow the OS to handle it
                        try
                        {
                            ExternalLinks.openUrl(view.getContext(), url);
                            lastUrl = url;
                        }
                        catch (ActivityNotFoundException e)
                        {
                            view.loadUrl(url);
                            lastUrl = url;
                        }
                    }
                    else
                    {
                        view.loadUrl(url);
                        lastUrl = url;
                    }
                }
                catch (Exception e)
                {
                    view.loadUrl(url);
                    lastUrl = url;
                }
                return true;
            }
            else
            {
                // On this path, the webkit asset base URL is the only URL left to the WebView by
                // returning false.
                if (!url.equals("file:///android_asset/webkit/"))
                {
                    if (!url.equals("about:blank"))
                    {
                        view.loadUrl(url);
                        lastUrl = url;
                    }
                    else
                    {
                        view.loadUrl(lastUrl);
                    }
                    return true;
                }
            }
            return false;
        }
    }

}
