/*
 * Hosts a WebView that shows HTML pages bundled in the app's assets and sends links, downloads and
 * location prompts to other apps or to the system. onCreate configures the view and picks the
 * first page from an intent extra, saved state or a string resource. It also wires in two inner
 * clients: PageWebViewClient decides for each link whether the WebView or an outside app opens it,
 * and it drives the refresh spinner through the shared loading flag. ChromeWebClient answers
 * geolocation and storage-quota requests. A location prompt that needs a runtime permission parks
 * its callback and origin in fields until onRequestPermissionsResult answers and clears them.
 */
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

public class Html53385 extends MivorioActivity {
    int navigationIndex = -1;
    private int pendingIndex = -1;

    /**
     * When true, links that nothing else claims go to an outside app instead of the WebView,
     * except asset URLs, which stay in the WebView.
     */
    private boolean openExternally = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so that onCreateOptionsMenu can show the
     * spinner when a page began loading before the menu existed.
     */
    private boolean loading = false;

    WebView webView;
    MenuItem refreshItem;

    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;

    /**
     * Hold a pending geolocation prompt between the permission request and its result; both must
     * be set for onRequestPermissionsResult to answer it.
     */
    private GeolocationPermissions.Callback locationCallback = null;
    private String locationOrigin = null;

    /**
     * Static, so every instance of this activity shares one helper.
     */
    private static MivorioActivity.AdHelper adHelper = new MivorioActivity.AdHelper();

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int LOCATION_REQUEST = 1;

    // Calls a no-argument WebView method by name, ignoring it if unavailable
    private void invokeWebViewMethod(String methodName) {
        // Reflection lets onPause and onResume call WebView.onPause and WebView.onResume by name,
        // so a platform without them simply skips the call instead of failing.
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
                // Do nothing
            } catch (IllegalAccessException e) {
                // Do nothing
            } catch (InvocationTargetException e) {
                // Do nothing
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return "HTML Archive";
    }

    @Override
    protected final boolean shouldShowAds() {
        return Html53385.adHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    /**
     * Replaces the refresh item's icon with an indeterminate progress view until onPageFinished
     * sets the action view back to null; before the menu is inflated there is no item and nothing
     * happens.
     */
    protected final void showRefreshProgress() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.actionbar_indeterminate_progress);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Html53385_activity_title);

        // The instance must be created here, before onPause, onResume and onPageFinished call
        // CookieSyncManager.getInstance.
        @SuppressWarnings("deprecation")
        CookieSyncManager CookieSyncMgr = CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeWebClient());
        // Geolocation is switched on in WebView settings only when the flag is set;
        // ChromeWebClient checks the same flag before granting a prompt.
        if (this.geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new PageWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        String databasePath = getPackageName();
        // Builds the app's private database directory, e.g. package name "a.b" gives
        // "/data/data/a.b/databases/".
        databasePath = "/data/data/" + databasePath + "/databases/";
        webView.getSettings().setDatabasePath(databasePath);
        webView.getSettings().setDomStorageEnabled(true);
        // Plugin support is set only on API levels above ECLAIR_MR1, i.e. from API 8 onward.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        // Pinch zoom follows zoomEnabled, but the on-screen zoom buttons stay hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(this.zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        webView.getSettings().setUseWideViewPort(this.zoomEnabled);

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String origUrl, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // A download is handed to an app that views its URL and MIME type; if none exists,
                // ExternalLinks gets a second try, and if that fails too the download is silently
                // dropped.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(origUrl), mimetype);

                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    try {
                        ExternalLinks.openUrl(webView.getContext(), origUrl);
                    } catch (ActivityNotFoundException ignored) {
                        // no app can open this download either
                    }
                }
            }
        });

        String intentPage = "";

        Intent intent = getIntent();

        if (intent != null) {
            intentPage = intent.getStringExtra("com.mivorio.dev531164.app555919.NAVIGATION_PAGE");
        }

        if (intentPage != null && !(intentPage.equals(""))) {
            String htmlFile = "file:///android_asset/Html53385" + intentPage;
            webView.loadUrl(htmlFile);
        } else {
            // Without an extra, a recreated activity restores the history that onSaveInstanceState
            // saved; a fresh start loads the page named in the string resource.
            if (savedInstanceState != null)
                webView.restoreState(savedInstanceState);
            else {
                String htmlFile = getString(R.string.Html53385_webview_content);
                webView.loadUrl(htmlFile);
            }
        }

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        this.refreshItem = menu.findItem(R.id.refresh);
        // Covers the case where onPageStarted ran before the menu existed and its spinner call
        // found no item.
        if (this.loading == true)
            showRefreshProgress();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;

        // Back first steps through the WebView's own history and only leaves the activity when
        // there is nothing left to go back to.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();

            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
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

    @Override
    protected void onPause() {
        super.onPause();

        // Pauses the WebView before cookie syncing stops; onResume reverses both steps.
        invokeWebViewMethod("onPause");

        @SuppressWarnings("deprecation")
        CookieSyncManager CookieSyncMgr = CookieSyncManager.getInstance();
        CookieSyncMgr.stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case LOCATION_REQUEST:
                if (locationCallback != null && locationOrigin != null) {
                    // An empty result array, as after a cancelled request, counts as denied.
                    boolean allowed = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                    locationCallback.invoke(locationOrigin, allowed, false);
                    // Clearing the pair makes a later result with the same code fall to the
                    // default handling.
                    locationCallback = null;
                    locationOrigin = null;
                    break;
                }
                // Falls through to the default handling when no prompt is pending

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        invokeWebViewMethod("onResume");

        @SuppressWarnings("deprecation")
        CookieSyncManager CookieSyncMgr = CookieSyncManager.getInstance();
        CookieSyncMgr.startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with restoreState in onCreate, which uses this bundle only when no page extra is
        // given.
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

    private final class PageWebViewClient extends WebViewClient {
        /**
         * Last URL the client loaded or handed off; an "about:blank" request reloads it.
         */
        String lastUrl = "";

        @Override
        public final void onLoadResource(WebView view, String url) {

        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Clears the flag and the spinner, then flushes cookies so that anything set by the
            // page is stored.
            Html53385.this.loading = false;
            if (Html53385.this.refreshItem != null)
                MenuItemCompat.setActionView(Html53385.this.refreshItem, null);

            @SuppressWarnings("deprecation")
            CookieSyncManager CookieSyncMgr = CookieSyncManager.getInstance();
            CookieSyncMgr.sync();
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            Html53385.this.loading = true;
            Html53385.this.showRefreshProgress();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returns true when this method opened the URL itself or handed it off, and false to
            // let the WebView load it normally.
            boolean handled = false;

            Intent intent;

            if (url != null && !url.equals("")) {
                Uri uri = Uri.parse(url);
                String protocol = (uri != null ? uri.getScheme() : null);

                // ExternalLinks gets the first chance at every URL; only when it declines or fails
                // do the scheme checks below run.
                if (ExternalLinks.canHandle(url) && ExternalLinks.handle(Html53385.this, url)) {
                    handled = true;
                } else if (protocol != null) {
                    // A "tel" link opens the dialer; if no dialer exists, a toast is shown and the
                    // link is still treated as handled, so the WebView never loads it.
                    if (protocol.equals("tel")) {
                        try {
                            intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));

                            startActivity(intent);
                            lastUrl = url;
                            handled = true;
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();

                            handled = true;
                        }
                    } else if (protocol.equals("mailto") || protocol.equals("geo") || protocol.equals("market")) {
                        try {
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                            startActivity(intent);
                            lastUrl = url;
                            handled = true;
                        } catch (Exception e) {
                            view.loadUrl(url);
                            lastUrl = url;
                            handled = true;
                        }
                    } else if (protocol.equals("vnd.youtube")) {
                        try {
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                            lastUrl = url;
                            handled = true;
                        } catch (Exception e) {
                            view.loadUrl(url);
                            lastUrl = url;
                            handled = true;
                        }
                    }
                }
            }

            // Links still unhandled, such as plain http pages, land here.
            if (!handled) {
                if (Html53385.this.openExternally)  {
                    try {
                        // Asset URLs always stay in the WebView even when external opening is on,
                        // so bundled pages keep working in place.
                        if (!URLUtil.isAssetUrl(url)) {
                            try {
                                ExternalLinks.openUrl(view.getContext(), url);
                                lastUrl = url;
                                handled = true;
                            } catch (ActivityNotFoundException e) {
                                view.loadUrl(url);
                                lastUrl = url;
                                handled = true;
                            }
                        } else {
                            view.loadUrl(url);
                            lastUrl = url;
                            handled = true;
                        }
                    } catch (Exception e) {
                        view.loadUrl(url);
                        lastUrl = url;
                        handled = true;
                    }
                } else {
                    // The WebKit asset URL is left unhandled so the WebView loads it itself; every
                    // other URL is loaded explicitly and reported as handled.
                    if (!url.equals("file:///android_asset/webkit/")) {
                        if (!url.equals("about:blank")) {
                            view.loadUrl(url);
                            lastUrl = url;
                        } else {
                            // "about:blank" is not recorded in lastUrl; instead the previous page
                            // is loaded again. If nothing has loaded yet, this passes the initial
                            // empty string.
                            view.loadUrl(lastUrl);
                        }

                        handled = true;
                    }
                }
            }

            return handled;
        }
    }

    private final class ChromeWebClient extends WebChromeClient {
        @Override
        final public void  onGeolocationPermissionsShowPrompt  (String origin, GeolocationPermissions.Callback callback) {
            // With geolocation off, every origin is denied at once and nothing is remembered.
            if (geolocationEnabled) {
                // An already granted runtime permission answers the prompt right away, and retain
                // is false, so WebView asks again next time.
                if (ContextCompat.checkSelfPermission(Html53385.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // Stored so the rationale dialog or onRequestPermissionsResult can answer this
                    // prompt once the user decides.
                    locationCallback = callback;
                    locationOrigin = origin;

                    // When Android advises a rationale, a dialog explains the request first: OK
                    // asks the system, while Cancel or dismissing denies the origin straight away.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html53385.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        String msg = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html53385.this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, LOCATION_REQUEST);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        locationCallback.invoke(locationOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                locationCallback.invoke(locationOrigin, false, false);
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Html53385.this)
                            .setMessage(msg)
                            .setPositiveButton(android.R.string.ok, clickListener)
                            .setNegativeButton(android.R.string.cancel, clickListener)
                            .setOnCancelListener(cancelListener)
                            .create()
                            .show();
                    } else {
                        // No rationale needed, so the system prompt is shown directly and its
                        // answer arrives in onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(Html53385.this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, LOCATION_REQUEST);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }

        @Override
        final public void  onExceededDatabaseQuota  (String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Double the database quota any time we are asked to increase it
            quotaUpdater.updateQuota(2 * estimatedSize);
        }
    }
}
