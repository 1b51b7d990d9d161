/*
 * Shows HTML pages in an embedded WebView. The first page comes from a path named in the launching
 * intent, else from a restored state bundle, else from a default URL in resources. Two inner
 * clients steer the view: the chrome client answers storage-quota and geolocation prompts, and the
 * page client sends each navigation to another app by URL scheme or keeps it in this view. A
 * geolocation prompt that needs a runtime permission keeps its callback in two fields until
 * onRequestPermissionsResult answers it under request code 1. Load state and the refresh menu item
 * are shared, so the spinner shows whichever of page start and menu creation happens first.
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

public class Html53339 extends MivorioActivity {

    /**
     * Static, so one helper is shared by all instances; shouldShowAds queries it with the key
     * "none".
     */
    private static AdHelper adHelper = new AdHelper();

    WebView webView;
    int savedIndex = -1;
    private int savedPosition = -1;

    /**
     * Null until onCreateOptionsMenu runs, which is why each use checks it first.
     */
    MenuItem refreshItem;
    /**
     * onPageStarted sets it and onPageFinished clears it; onCreateOptionsMenu reads it so a load
     * begun before the menu existed still shows progress.
     */
    private boolean isLoading = false;

    /**
     * Installed in onCreate; grants database quota and decides geolocation prompts from the page.
     */
    private final class PageChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url,
                                            String databaseIdentifier,
                                            long currentQuota,
                                            long estimatedSize,
                                            long totalQuota,
                                            WebStorage.QuotaUpdater quotaUpdater) {
            // Grants double the page's estimate, regardless of the current or total quota: an
            // estimate of 3 MB yields 6 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // geolocationEnabled starts false below, so as it stands every prompt takes the outer
            // else and is denied without asking.
            if (geolocationEnabled) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html53339.this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    // We don't have permission yet, store out callback info for later
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    
                    // Check if a rationale needs to be displayed
                    if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(Html53339.this,
                            android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                        // Show an explanation to the user *asynchronously* -- don't block
                        // this thread waiting for the user's response! After the user
                        // sees the explanation, try again to request the permission.
                        String text = getString(R.string.location_permission_request);

                        // Serves both dialog buttons: positive launches the system request with
                        // code 1, handled in onRequestPermissionsResult, and negative denies the
                        // page immediately.
                        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        android.support.v4.app.ActivityCompat.requestPermissions(Html53339.this,
                                                new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION }, 1 );
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // The final false tells the WebView not to remember the
                                        // decision, so the page may ask again.
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        // Back or an outside touch dismisses the dialog and counts as refusal, so
                        // the page's callback is still answered.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        new android.support.v7.app.AlertDialog.Builder(Html53339.this).
                                setMessage(text).
                                setPositiveButton(android.R.string.ok, clickListener).
                                setNegativeButton(android.R.string.cancel, clickListener).
                                setOnCancelListener(cancelListener).
                                create().show();
                    } else {
                        // No explanation needed, we can request the permission.
                        android.support.v4.app.ActivityCompat.requestPermissions(Html53339.this,
                                new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION }, 1 );
                    }
                } else {
                    // The permission is already granted, so the page is allowed at once and
                    // nothing is stored as pending.
                    callback.invoke(origin, true, false);
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }

    }

    /**
     * Populated only while a system permission request is outstanding; onRequestPermissionsResult
     * uses and clears both at once.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Code 1 is the request code the chrome client passes to requestPermissions.
        switch (requestCode) {
            case 1:
                // Report the result to the pending geolocation request, if any
                if ((pendingGeoCallback != null) && (pendingGeoOrigin != null)) {
                    // Check the results
                    boolean granted = false;
                    // An empty result array, which the platform sends when the request is
                    // interrupted, is treated as denial.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        granted = true;
                    }
                    // Notify the webview
                    pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);

                    // clear out pending data
                    pendingGeoCallback = null;
                    // With both cleared, another code-1 result finds nothing pending and falls
                    // through to the superclass.
                    pendingGeoOrigin = null;
                    break;
                }
                // no pending request: fall through to the default handling
            default:
                // Handles other codes and code 1 with no pending request.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    /**
     * Installed in onCreate; drives the spinner from load events and chooses, for each link,
     * between another app and this view.
     */
    private final class PageWebClient extends WebViewClient {

        /**
         * Most recent URL loaded or handed off; about:blank navigations reload it, and it is the
         * empty string until the first link.
         */
        String lastUrl = "";

        @Override
        public void onLoadResource(WebView view, String url) {
            ;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Html53339.this.isLoading = false;

            if (refreshItem != null) {
                MenuItemCompat.setActionView(refreshItem, null);
            }

            // Writes cookies from the finished page to storage; the periodic sync is stopped in
            // onPause and restarted in onResume.
            CookieSyncManager.getInstance().sync();
        }
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Html53339.this.isLoading = true;

            // Nothing changes on screen until the options menu has supplied refreshItem.
            showRefreshProgress();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            ;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            // Only non-empty URLs get scheme handling; null or empty ones go straight to the
            // general routing below.
            if ((url != null) && !url.equals("")) {
                Uri urlUri = Uri.parse(url);
                String scheme = null;

                if (urlUri != null) {
                    scheme = urlUri.getScheme();
                }

                // handle external webview url's
                if (ExternalLinks.canHandle(url)) {
                    // If the helper reports it handled the URL, the view stays put; otherwise the
                    // scheme checks still apply.
                    if (ExternalLinks.handle(Html53339.this, url)) {
                        return true;
                    }
                }

                if (scheme != null) {
                    // Opens the dial screen with the number filled in, without calling: tel:123
                    // shows 123.
                    if (scheme.equals("tel")) {
                        try {
                            Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                            Html53339.this.startActivity(dialIntent);
                            lastUrl = url;
                            return true;
                        } catch (Exception ex) {
                            // No dialer available: a short toast appears, the page stays, and
                            // lastUrl is not updated.
                            Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
                            return true;
                        }
                    } else if (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market")) {
                        // mailto, geo and market links are offered to an ACTION_VIEW handler; if
                        // none starts, this view loads the URL itself.
                        try {
                            Intent mapCall = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            Html53339.this.startActivity(mapCall);
                            lastUrl = url;
                            return true;
                        } catch (Exception e) {
                            // could not start activity; let WebView attempt to handle this URL instead
                            view.loadUrl(url);
                            lastUrl = url;
                            return true;
                        }
                    } else if (scheme.equals("vnd.youtube")) {
                        // vnd.youtube links follow the same pattern: an external app first, this
                        // view as fallback.
                        try {
                            Intent youTubeCall = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            Html53339.this.startActivity(youTubeCall);
                            lastUrl = url;
                            return true;
                        } catch (Exception e) {
                            // could not start activity; let WebView attempt to handle this URL instead
                            view.loadUrl(url);
                            lastUrl = url;
                            return true;
                        }
                    }
                }
            }

            // Reached for http, https, file and any other scheme not caught above.
            boolean handled = false;

            // With openExternally set, non-asset URLs go to another app and asset URLs stay here;
            // any other exception on that path falls back to loading in this view. The flag starts
            // false, so the else branch runs.
            if (Html53339.this.openExternally) {
                try {
                    if (!URLUtil.isAssetUrl(url)) {
                        try {
                            ExternalLinks.openUrl(view.getContext(), url);
                            lastUrl = url;
                            handled = true;
                        } catch (ActivityNotFoundException e) {
                            // could not start activity; let WebView attempt to handle this URL instead
                            view.loadUrl(url);
                            lastUrl = url;
                            handled = true;
                        }
                    } else {
                        // this is an asset URL, just let WebView load it
                        view.loadUrl(url);
                        lastUrl = url;
                        handled = true;
                    }
                } catch (Exception e) {
                    // let WebView attempt to handle this URL instead
                    view.loadUrl(url);
                    lastUrl = url;
                    handled = true;
                }
            } else if (!url.equals("file:///android_asset/webkit/")) {
                if (!url.equals("about:blank")) {
                    view.loadUrl(url);
                    lastUrl = url;
                } else {
                    view.loadUrl(lastUrl);
                }
                handled = true;
            }

            // True marks the navigation as handled here. False comes back only for the WebKit
            // asset directory URL while openExternally is off, so the WebView loads that URL
            // itself.
            return handled;
        }

    }

    private boolean openExternally = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;

    @Override
    public final String[] getActivityClasses() {
        // Reads the class list from a shared resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return "HTML Archive";
    }

    @Override
    protected final boolean shouldShowAds() {
        // Ads are shown only if the static helper enables them for the key "none".
        return adHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    /**
     * Replaces the refresh icon with an indeterminate progress layout; onPageFinished puts the
     * icon back by clearing the action view.
     */
    protected final void showRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Html53339_activity_title);

        // Has to come before the CookieSyncManager.getInstance calls in onPageFinished, onPause
        // and onResume, because getInstance throws until an instance exists.
        CookieSyncManager.createInstance(this);

        // All remaining setup in onCreate works on this view, so the content layout must contain
        // webView1.
        webView = (WebView)findViewById(R.id.webView1);

        webView.setWebChromeClient(new PageChromeClient());

        // The settings enable geolocation only when the flag is on; the chrome client denies
        // prompts regardless while it is off.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new PageWebClient());

        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);

        // Web SQL data is kept in the app's private databases directory; for a package
        // com.example.app that is /data/data/com.example.app/databases/.
        String databasePath = "/data/data/" + this.getPackageName() + "/databases/";
        webView.getSettings().setDatabasePath(databasePath);

        webView.getSettings().setDomStorageEnabled(true);

        // Plugin state is set only when the API level is above 7.
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // One flag controls built-in zoom, zoom support, overview mode and wide viewport together.
        // When true, pages open zoomed out to fit the width and allow pinch zoom.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);

        // Zoom buttons stay hidden on screen even with pinch zoom on.
        webView.getSettings().setDisplayZoomControls(false);

        webView.getSettings().setSupportZoom(zoomEnabled);

        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);

        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are never saved here. Each goes to an app that can view the URL with its MIME
        // type, then to the external link helper, and is dropped quietly if neither can open it.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                        String mimeType, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // no viewer for this type; hand the URL to the external link handler
                    try {
                        ExternalLinks.openUrl(webView.getContext(), url);
                    } catch (ActivityNotFoundException ignored) {
                        // no app can open this download either
                    }
                }
            }
        });

        String pageParam = "";

        // get the URI of the file to display, if specified in the intent
        Intent intent = getIntent();
        if (intent != null) {
            pageParam = intent.getStringExtra("com.mivorio.dev531164.app555919.NAVIGATION_PAGE");
        }

        // if a specific file is requested, open it, otherwise restore the saved state or open the default page
        if ((pageParam == null) || (pageParam.equals(""))) {
            // A page named in the intent overrides saved state. Without one, a recreated screen
            // restores its history and a new one loads the default page from resources.
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Html53339_webview_content));
            }
        } else {
            String pageUrl = "file:///android_asset/Html53339" + pageParam;

            webView.loadUrl(pageUrl);
        }

        // Places the content ad in its layout slot once the first load has begun.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Stored so the page callbacks can change its action view; it is null if the menu has no
        // refresh item.
        refreshItem = menu.findItem(R.id.refresh);
        // if loading, show progress indicator
        if (isLoading) {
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
        // Back first steps through the WebView's own history and closes the screen only when none
        // remains.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        // The refresh item counts as handled even if there is no view to reload.
        case R.id.refresh:
            if (webView != null) {
                webView.reload();
            }
            handled = true;
            break;
        default:
            handled = super.onOptionsItemSelected(item);
            break;
        }
        return handled;
    }

    // invokes a no-argument WebView method by name, ignoring failures
    private void callWebViewMethod(String methodName) {
        // Returns quietly if a lifecycle callback runs before onCreate has set the view.
        if (webView == null) {
            return;
        }
        try {
            // getMethod sees only public methods, including inherited ones; a missing no-argument
            // method is ignored, but unchecked exceptions still propagate.
            java.lang.reflect.Method method = android.webkit.WebView.class.getMethod(methodName);
            method.invoke(webView);
        } catch (NoSuchMethodException e) {
            // ignore: reflected method not found
        } catch (java.lang.IllegalAccessException e) {
            // ignore: reflected method cannot be invoked
        } catch (java.lang.reflect.InvocationTargetException e) {
            // ignore: reflected method threw
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView after the activity pauses and halts cookie syncing until onResume.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes the WebView and restarts cookie syncing halted in onPause.
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores WebView history in the bundle that onCreate restores when no page extra is
        // present.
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
