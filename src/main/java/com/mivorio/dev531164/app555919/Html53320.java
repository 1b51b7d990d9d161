/*
 * Shows bundled HTML pages in a WebView and keeps the user inside them, sending phone, mail, map,
 * store and video links, and downloads, to other apps. onCreate sets up the WebView and picks the
 * first page: an asset page named in the launching intent, then any saved state, then a URL from a
 * string resource. PageViewClient decides per link whether the WebView or another app opens it,
 * and shows or hides a loading spinner on the refresh menu item. ChromeClient answers page
 * location requests, handing off to the runtime permission flow and finishing in
 * onRequestPermissionsResult.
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

/**
 * Lifecycle callbacks forward to the WebView and the cookie sync manager, so that page timers and
 * cookies follow the activity between resume and pause.
 */
public class Html53320 extends MivorioActivity {
    /**
     * One static helper is shared by every instance of this activity; shouldShowAds asks it with
     * the fixed key "none".
     */
    private static MivorioActivity.AdHelper helper = new MivorioActivity.AdHelper();
    /**
     * Stays null until onCreate finds the view, so lifecycle methods that run before it must
     * tolerate null, as invokeWebViewMethod and the refresh handler do.
     */
    WebView webView = null;
    MenuItem refreshItem;
    int menuIndex = -1;
    private int pendingIndex = -1;
    private boolean openExternally = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so a menu created while a page loads can
     * still show the spinner.
     */
    private boolean pageLoading = false;
    /**
     * Only assigned here in this class; it decides whether page location requests are denied
     * outright or go through the permission flow.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Holds the page's location callback from the prompt until the permission result arrives,
     * together with the origin it must be answered for.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    @Override
    public final String[] getActivityClasses() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return "HTML Archive";
    }

    @Override
    protected final boolean shouldShowAds() {
        return helper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        this.setContentView(R.layout.webview_main);
    }

    /**
     * Swaps the refresh item's icon for an indeterminate progress view; before the options menu
     * exists refreshItem is null and nothing happens.
     */
    protected final void showLoadingIndicator() {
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
        this.setActivityTitle(R.string.Html53320_activity_title);
        // The cookie sync manager has to exist before onResume, onPause and onPageFinished call
        // getInstance on it.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView) this.findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new ChromeClient());
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }

        this.webView.setWebViewClient(new PageViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Storage goes under the app's own data folder, built from the package name.
        this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // Plugin state is set only above API level 7.
        if (Build.VERSION.SDK_INT > 7) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // A single flag drives built-in zoom, zoom support, overview mode and wide viewport
        // together, while the on-screen zoom buttons stay hidden.
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // A download first tries an app that can view the URL with its MIME type, then the generic
        // URL opener, and is dropped silently if neither exists.
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), mimetype);

                try {
                    Html53320.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    try {
                        ExternalLinks.openUrl(Html53320.this.webView.getContext(), url);
                    } catch (ActivityNotFoundException ignored) {
                        // no app can open this download either
                    }
                }

            }
        });
        // getStringExtra can return null, so the check below treats null and empty alike as no
        // page requested.
        String page = "";
        Intent intent = this.getIntent();
        if (intent != null) {
            page = intent.getStringExtra("com.mivorio.dev531164.app555919.NAVIGATION_PAGE");
        }

        String url;
        if (page != null && !page.equals("")) {
            url = "file:///android_asset/Html53320" + page;
            this.webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            // Restores the history written by onSaveInstanceState, but only when no page was
            // requested.
            this.webView.restoreState(savedInstanceState);
        } else {
            url = this.getString(R.string.Html53320_webview_content);
            this.webView.loadUrl(url);
        }

        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // The item is kept so page callbacks can change its action view later. If a load is
        // already running, the spinner is applied at once, because onPageStarted may have fired
        // before the menu existed.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.pageLoading) {
            this.showLoadingIndicator();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // Back steps back through page history first, and the activity only handles it once
        // the history is exhausted.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.webView.canGoBack()) {
            this.webView.goBack();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.refresh:
                if (this.webView != null) {
                    // Reloading fires onPageStarted again, which puts the spinner back on this
                    // same item.
                    this.webView.reload();
                }

                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    // Calls a no-argument WebView method by name; failures are ignored.
    private void invokeWebViewMethod(String name) {
        if (this.webView != null) {
            try {
                Class<?> clazz = WebView.class;
                // getMethod finds public methods, inherited ones included; if the running platform
                // lacks the method, the exception is swallowed and the call does nothing.
                Method method = clazz.getMethod(name);
                method.invoke(this.webView);
            } catch (NoSuchMethodException e) {
                ;
            } catch (IllegalAccessException e) {
                ;
            } catch (InvocationTargetException e) {
                ;
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // The WebView is paused by name through reflection, then cookie syncing stops until
        // onResume starts it again.
        this.invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Request code 1 matches both requestPermissions calls in ChromeClient. When no
            // callback is pending, the break inside the if is skipped and control falls through to
            // the superclass handler.
            case 1:
                if (this.pendingGeoCallback != null && this.pendingGeoOrigin != null) {
                    boolean allow = false;
                    // An empty results array, which the system gives when the request is
                    // interrupted, counts as a denial.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        allow = true;
                    }

                    // The third argument is false, so the WebView does not remember the answer.
                    // The pending fields are then cleared, so a later result cannot answer the
                    // same request twice.
                    this.pendingGeoCallback.invoke(this.pendingGeoOrigin, allow, false);
                    this.pendingGeoCallback = null;
                    this.pendingGeoOrigin = null;
                    break;
                }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the WebView's back/forward history into the bundle, which onCreate reads back
        // with restoreState.
        this.webView.saveState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Each location prompt ends in one of three ways: denied outright when the feature is off,
     * allowed when permission is already held, or deferred to a rationale dialog or a permission
     * request.
     */
    private final class ChromeClient extends WebChromeClient {
        private ChromeClient() {
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (!Html53320.this.geolocationEnabled) {
                callback.invoke(origin, false, false);
            } else if (android.support.v4.content.ContextCompat.checkSelfPermission(Html53320.this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                // The callback and origin are stored before any dialog or request, since the
                // answer comes later through onRequestPermissionsResult.
                Html53320.this.pendingGeoCallback = callback;
                Html53320.this.pendingGeoOrigin = origin;
                // If the system says a rationale should be shown, the user sees an explanation
                // dialog first. Otherwise the permission is requested directly.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Html53320.this, "android.permission.ACCESS_FINE_LOCATION")) {
                    String message = Html53320.this.getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                // Declining answers the page directly, while accepting hands off
                                // to the system permission request.
                                case DialogInterface.BUTTON_NEGATIVE:
                                    Html53320.this.pendingGeoCallback.invoke(Html53320.this.pendingGeoOrigin, false, false);
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Html53320.this, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 1);
                            }

                        }
                    };
                    // Dismissing the dialog without pressing a button counts as a denial, like the
                    // negative button.
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            Html53320.this.pendingGeoCallback.invoke(Html53320.this.pendingGeoOrigin, false, false);
                        }
                    };
                    (new android.support.v7.app.AlertDialog.Builder(Html53320.this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
                } else {
                    ActivityCompat.requestPermissions(Html53320.this, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 1);
                }
            } else {
                // Permission is already held, so the page is allowed without a prompt, again
                // without the WebView remembering the answer.
                callback.invoke(origin, true, false);
            }

        }

        /**
         * With an estimated size of 1,048,576 bytes the quota becomes 2,097,152; currentQuota and
         * totalUsedQuota play no part.
         */
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grant twice the estimated size requested by the page.
            quotaUpdater.updateQuota(2L * estimatedSize);
        }
    }

    private final class PageViewClient extends WebViewClient {
        /**
         * Records the last URL opened in or out of the WebView, so that a navigation to
         * about:blank can load it again instead.
         */
        String lastUrl = "";

        private PageViewClient() {
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        /**
         * Checks run in order: the ExternalLinks helper, then tel, then mailto, geo, market and
         * vnd.youtube through a VIEW intent, then the openExternally policy, and last in-WebView
         * loading. Returning true means this method dealt with the URL itself.
         */
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean handled;
            // A null or empty URL skips all scheme handling.
            if (url != null && !url.equals("")) {
                Uri uri = Uri.parse(url);
                String scheme = null;
                if (uri != null) {
                    scheme = uri.getScheme();
                }

                // If the helper claims the URL but fails to handle it, the scheme checks below
                // still run.
                if (ExternalLinks.canHandle(url)) {
                    handled = ExternalLinks.handle(Html53320.this, url);
                    if (handled) {
                        return true;
                    }
                }

                if (scheme != null) {
                    Intent nav;
                    // tel links open the dialer. If no dialer exists a toast is shown, and true is
                    // returned either way, so the WebView never tries to load a tel URL.
                    if (scheme.equals("tel")) {
                        try {
                            nav = new Intent("android.intent.action.DIAL", Uri.parse(url));
                            Html53320.this.startActivity(nav);
                            this.lastUrl = url;
                        } catch (Exception e) {
                            Toast.makeText(Html53320.this.getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
                        }

                        return true;
                    }

                    // The condition is inverted: mailto, geo and market go to the else branch, and
                    // vnd.youtube is handled here. For example "mailto:a@b" fires a VIEW intent,
                    // while an http URL matches neither branch and goes on to the policy below.
                    if (!scheme.equals("mailto") && !scheme.equals("geo") && !scheme.equals("market")) {
                        if (scheme.equals("vnd.youtube")) {
                            try {
                                nav = new Intent("android.intent.action.VIEW", Uri.parse(url));
                                Html53320.this.startActivity(nav);
                                this.lastUrl = url;
                            } catch (Exception e) {
                                view.loadUrl(url);
                                this.lastUrl = url;
                            }

                            return true;
                        }
                    } else {
                        try {
                            nav = new Intent("android.intent.action.VIEW", Uri.parse(url));
                            Html53320.this.startActivity(nav);
                            this.lastUrl = url;
                        } catch (Exception e) {
                            // When no app can take the link, the WebView tries to load it itself.
                            view.loadUrl(url);
                            this.lastUrl = url;
                        }

                        return true;
                    }
                }
            }

            // In external mode, asset pages still load in the WebView, other URLs go to an
            // external opener, and any failure falls back to loading in the WebView.
            if (Html53320.this.openExternally) {
                try {
                    if (URLUtil.isAssetUrl(url)) {
                        view.loadUrl(url);
                        this.lastUrl = url;
                        handled = true;
                    } else {
                        try {
                            ExternalLinks.openUrl(view.getContext(), url);
                            handled = true;
                            this.lastUrl = url;
                        } catch (ActivityNotFoundException e) {
                            view.loadUrl(url);
                            this.lastUrl = url;
                            handled = true;
                        }
                    }
                } catch (Exception e) {
                    view.loadUrl(url);
                    this.lastUrl = url;
                    handled = true;
                }
            } else if (!url.equals("file:///android_asset/webkit/")) {
                if (!url.equals("about:blank")) {
                    view.loadUrl(url);
                    this.lastUrl = url;
                } else {
                    // A blank page is replaced by the last recorded URL, and lastUrl is left
                    // unchanged.
                    view.loadUrl(this.lastUrl);
                }

                handled = true;
            } else {
                handled = false;
            }

            return handled;
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The flag lets onCreateOptionsMenu show the spinner even when the menu is built after
            // loading starts.
            Html53320.this.pageLoading = true;
            Html53320.this.showLoadingIndicator();
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Clearing the action view brings back the refresh item's normal icon. The following
            // sync then writes cookies to storage.
            Html53320.this.pageLoading = false;
            if (Html53320.this.refreshItem != null) {
                MenuItemCompat.setActionView(Html53320.this.refreshItem, null);
            }

            CookieSyncManager.getInstance().sync();
        }

        /**
         * The empty body means load errors get no handling here, so the spinner is cleared only by
         * onPageFinished.
         */
        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }
    }
}
