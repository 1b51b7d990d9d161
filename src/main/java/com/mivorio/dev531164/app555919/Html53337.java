package com.mivorio.dev531164.app555919;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

/**
 * Shows one HTML page set in a WebView, routes links with special schemes to other apps, and asks
 * for location permission only when the page requests it and geolocation is switched on.
 */
public class Html53337 extends MivorioActivity {
       /**
        * Static, so every instance of this activity shares one ad helper.
        */
       private static MivorioActivity.AdHelper helper = new MivorioActivity.AdHelper();
        WebView webView;
        MenuItem refreshMenuItem;
        int initialState;
        private int lastIndex;
        private boolean openExternally;
        private boolean loadingPage;
        private boolean geolocationEnabled;
        private boolean zoomEnabled;
        /**
         * Held between the page's location prompt and the answer to the runtime permission
         * request; cleared once that answer is passed on.
         */
        private GeolocationPermissions.Callback geolocationCallback;
        /**
         * Origin paired with geolocationCallback; both must be set for a permission result to
         * reach the page.
         */
        private String origin;

        // Calls a no-argument WebView method by name, ignoring any failure.
        private void invokeWebViewMethod(String name) {
            // Looked up by name, so a WebView lacking the method or a call that throws is skipped
            // and the lifecycle step goes on.
            if (webView != null) {
                try {
                    WebView.class.getMethod(name).invoke(webView);
                } catch (NoSuchMethodException e) {
                } catch (IllegalAccessException e) {
                } catch (InvocationTargetException e) {
                }
            }
        }
            {
                // 0xffffffff is the int -1.
                initialState = 0xffffffff;
                lastIndex = 0xffffffff;
                openExternally = false;
                loadingPage = false;
                geolocationEnabled = false;
                // Read once in onCreate; changing these flags later does not touch an already
                // configured WebView.
                zoomEnabled = true;
                geolocationCallback = null;
                origin = null;
            }
                private final class PageClient extends WebViewClient {
                        /**
                         * Starts empty, so an about:blank navigation before any tracked link
                         * reloads an empty URL.
                         */
                        String lastUrl;
                            @Override
                            public final void onLoadResource(WebView webview, String s) {
                                return;
                            }

                            @Override
                            public final void onPageFinished(WebView webview, String s) {
                                // Clears the spinner set in onPageStarted, then syncs cookies so
                                // the finished page's cookies are written.
                                loadingPage = false;
                                if (refreshMenuItem != null)
                                    MenuItemCompat.setActionView(refreshMenuItem, null);
                                CookieSyncManager.getInstance().sync();
                            }

                            @Override
                            public final void onPageStarted(WebView webview, String s, Bitmap bitmap) {
                                loadingPage = true;
                                // Does nothing until the menu exists; onCreateOptionsMenu checks
                                // loadingPage to show the spinner for a load that began earlier.
                                showRefreshProgress();
                            }

                            @Override
                            public final void onReceivedError(WebView webview, int i, String s, String s1) {
                                return;
                            }

                            @Override
                            public final boolean shouldOverrideUrlLoading(WebView webview, String s) {
                                if (s != null && !s.equals("")) {
                                    Uri uri = Uri.parse(s);
                                    String scheme = null;
                                    if (uri != null)
                                        scheme = uri.getScheme();
                                    // The ExternalLinks handler gets first pick of every non-empty
                                    // URL, ahead of the scheme checks below.
                                    if (ExternalLinks.canHandle(s) && ExternalLinks.handle(Html53337.this, s))
                                        return true;
                                    // A URL with no scheme skips these checks and falls through to
                                    // the openExternally and plain load handling.
                                    if (scheme != null) {
                                        if (scheme.equals("tel")) {
                                            try {
                                                Intent dialIntent = new Intent("android.intent.action.DIAL", Uri.parse(s));
                                                startActivity(dialIntent);
                                                lastUrl = s;
                                                return true;
                                            } catch (Exception exception) {
                                                // If no dialer can take the intent, the link is
                                                // dropped with a short toast (duration 0) and the
                                                // page stays put.
                                                Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
                                                return true;
                                            }
                                        }
                                        if (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market")) {
                                            try {
                                                Intent i = new Intent("android.intent.action.VIEW", Uri.parse(s));
                                                startActivity(i);
                                                lastUrl = s;
                                                return true;
                                            } catch (Exception exception1) {
                                                // If no app handles mailto, geo or market, the
                                                // WebView tries to load the URL itself.
                                                webview.loadUrl(s);
                                                lastUrl = s;
                                                return true;
                                            }
                                        }
                                        if (scheme.equals("vnd.youtube")) {
                                            try {
                                                Intent youtubeIntent = new Intent("android.intent.action.VIEW", Uri.parse(s));
                                                startActivity(youtubeIntent);
                                                lastUrl = s;
                                                return true;
                                            } catch (Exception exception) {
                                                webview.loadUrl(s);
                                                lastUrl = s;
                                                return true;
                                            }
                                        }
                                    }
                                }
                                // When set, every link except asset URLs goes to
                                // ExternalLinks.openUrl, and the WebView is the fallback.
                                if (openExternally) {
                                    try {
                                        if (!URLUtil.isAssetUrl(s)) {
                                            try {
                                                ExternalLinks.openUrl(webview.getContext(), s);
                                                lastUrl = s;
                                                return true;
                                            } catch (ActivityNotFoundException activitynotfoundexception) {
                                                webview.loadUrl(s);
                                                lastUrl = s;
                                                return true;
                                            }
                                        }
                                        webview.loadUrl(s);
                                        lastUrl = s;
                                        return true;
                                    } catch (Exception exception2) {
                                        webview.loadUrl(s);
                                        lastUrl = s;
                                        return true;
                                    }
                                }
                                // Left to the WebView by returning false; reached with a null URL,
                                // these equals calls would throw.
                                if (s.equals("file:///android_asset/webkit/"))
                                    return false;
                                if (!s.equals("about:blank")) {
                                    webview.loadUrl(s);
                                    lastUrl = s;
                                } else {
                                    // about:blank is swapped for the last tracked URL.
                                    webview.loadUrl(lastUrl);
                                }
                                return true;
                            }

                            private PageClient() {
                                super();
                                lastUrl = "";
                            }

                            @Override
                            public final WebResourceResponse shouldInterceptRequest(WebView webview, String s) {
                                return super.shouldInterceptRequest(webview, s);
                            }
                }

                private final class ChromeClient extends WebChromeClient {
                        @Override
                        public final void onExceededDatabaseQuota(String s, String s1, long l, long l1, long l2, WebStorage.QuotaUpdater quotaupdater) {
                            // Grants twice the estimated size the database asked for: an estimate
                            // of 5 MB gives a 10 MB quota.
                            quotaupdater.updateQuota(l1 * 2L);
                        }

                        @Override
                        public final void onGeolocationPermissionsShowPrompt(String s, final GeolocationPermissions.Callback callback) {
                            // With geolocation off, every origin is denied at once and nothing is
                            // remembered.
                            if (!geolocationEnabled) {
                                callback.invoke(s, false, false);
                                return;
                            }
                            // 0 is PERMISSION_GRANTED, so this branch runs when fine location is
                            // not yet granted.
                            if (ContextCompat.checkSelfPermission(Html53337.this, "android.permission.ACCESS_FINE_LOCATION") != 0) {
                                geolocationCallback = callback;
                                origin = s;
                                // Shows an explanation dialog first when the system says the user
                                // needs a rationale; the request only goes out on the positive
                                // button.
                                if (ActivityCompat.shouldShowRequestPermissionRationale(Html53337.this, "android.permission.ACCESS_FINE_LOCATION")) {
                                    s = getString(R.string.location_permission_request);
                                    DialogInterface.OnClickListener onclicklistener = new DialogInterface.OnClickListener() {

                                        @Override
                                        public final void onClick(DialogInterface dialoginterface, int i) {
                                            switch (i) {
                                            // -2 is the negative dialog button; the page is denied
                                            // and the stored callback stays set.
                                            case -2: // negative button
                                                geolocationCallback.invoke(origin, false, false);
                                                break;
                                            // -1 is the positive dialog button; the result comes
                                            // back in onRequestPermissionsResult under request
                                            // code 1.
                                            case -1: // positive button
                                                ActivityCompat.requestPermissions(Html53337.this, new String[] {
                                                    "android.permission.ACCESS_FINE_LOCATION"
                                                }, 1);
                                                break;
                                            default:
                                                break;
                                            }
                                        }

                                    };
                                    DialogInterface.OnCancelListener oncancellistener = new DialogInterface.OnCancelListener() {

                                        @Override
                                        public final void onCancel(DialogInterface dialoginterface) {
                                            geolocationCallback.invoke(origin, false, false);
                                        }

                                    };
                                    (new android.support.v7.app.AlertDialog.Builder(Html53337.this)).setMessage(s).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
                                    return;
                                }
                                // Request code 1 must match the case in
                                // onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Html53337.this, new String[] {
                                    "android.permission.ACCESS_FINE_LOCATION"
                                }, 1);
                                return;
                            } else {
                                // Already granted: allow this origin without asking the system to
                                // remember the choice.
                                callback.invoke(s, true, false);
                                return;
                            }
                        }

                        private ChromeClient() {
                            super();
                        }
                }


            public Html53337() {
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
                    // Ads are shown only if the helper enables them for the key "none".
                    return helper.isEnabled(this, "none");
                }

                @Override
                protected final void setContentLayout() {
                    setContentView(R.layout.webview_main);
                }

                protected final void showRefreshProgress() {
                    if (refreshMenuItem != null)
                        MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
                }

                @Override
                public void onBackPressed() {
                    super.onBackPressed();
                }

                @Override
                public void onCreate(Bundle bundle) {
                    String s;
                    Intent i;
                    super.onCreate(bundle);
                    setActivityTitle(R.string.Html53337_activity_title);
                    CookieSyncManager.createInstance(this);
                    webView = (WebView)findViewById(R.id.webView1);
                    ChromeClient chromeclient = new ChromeClient();
                    webView.setWebChromeClient(chromeclient);
                    // Stays false because of the instance initializer, so this line has no effect
                    // unless that default changes.
                    if (geolocationEnabled)
                        webView.getSettings().setGeolocationEnabled(true);
                    webView.setWebViewClient(new PageClient());
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                    webView.getSettings().setLightTouchEnabled(true);
                    webView.getSettings().setDatabaseEnabled(true);
                    // Keeps the WebView databases under the app's private databases folder.
                    String path = (new StringBuilder()).append("/data/data/").append(getPackageName()).append("/databases/").toString();
                    webView.getSettings().setDatabasePath(path);
                    webView.getSettings().setDomStorageEnabled(true);
                    // The plugin setting is applied only on API levels above 7.
                    if (android.os.Build.VERSION.SDK_INT > 7)
                        webView.getSettings().setPluginState(android.webkit.WebSettings.PluginState.ON);
                    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
                    // Pinch zoom stays available while the on-screen zoom buttons are hidden.
                    webView.getSettings().setDisplayZoomControls(false);
                    webView.getSettings().setSupportZoom(zoomEnabled);
                    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
                    webView.getSettings().setUseWideViewPort(zoomEnabled);
                    webView.setDownloadListener(new DownloadListener() {

                        @Override
                        public final void onDownloadStart(String s, String s3, String s4, String s5, long l) {
                            Intent intent = new Intent("android.intent.action.VIEW");
                            intent.setDataAndType(Uri.parse(s), s5);
                            try {
                                startActivity(intent);
                                return;
                            } catch (ActivityNotFoundException activitynotfoundexception) {
                                try {
                                    ExternalLinks.openUrl(webView.getContext(), s);
                                } catch (ActivityNotFoundException ignored) {
                                    // no app can open this download either
                                }
                                return;
                            }
                        }

                    });
                    s = "";
                    i = getIntent();
                    if (i != null)
                        s = i.getStringExtra("com.mivorio.dev531164.app555919.NAVIGATION_PAGE");
                    if (s != null && !s.equals("")) {
                        String s1;
                        s1 = (new StringBuilder()).append("file:///android_asset/Html53337").append(s).toString();
                        webView.loadUrl(s1);
                    } else if (bundle != null)
                        webView.restoreState(bundle);
                    else
                        webView.loadUrl(getString(R.string.Html53337_webview_content));
                    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
                }

                @Override
                public boolean onCreateOptionsMenu(Menu menu) {
                    MenuInflater menuinflater = getMenuInflater();
                    menuinflater.inflate(R.menu.webview_options_menu, menu);
                    // Kept so the page callbacks can swap the refresh item between the spinner and
                    // its normal look.
                    refreshMenuItem = menu.findItem(R.id.refresh);
                    if (loadingPage)
                        showRefreshProgress();
                    return super.onCreateOptionsMenu(menu);
                }

                @Override
                protected void onDestroy() {
                    super.onDestroy();
                }

                @Override
                public boolean onKeyDown(int i, KeyEvent keyevent) {
                    // Key code 4 is BACK; it walks the WebView history first and only leaves the
                    // activity when there is no page to go back to.
                    if (i == 4 && webView.canGoBack()) {
                        webView.goBack();
                        return true;
                    }
                    return super.onKeyDown(i, keyevent);
                }

                @Override
                public boolean onOptionsItemSelected(MenuItem menuitem) {
                    switch (menuitem.getItemId()) {
                    case R.id.refresh:
                        // Always reports the refresh item as handled, even when there is no
                        // WebView to reload.
                        if (webView != null)
                            webView.reload();
                        return true;
                    default:
                        return super.onOptionsItemSelected(menuitem);
                    }
                }

                @Override
                protected void onPause() {
                    super.onPause();
                    invokeWebViewMethod("onPause");
                    // Cookie syncing is paused while in the background and started again in
                    // onResume.
                    CookieSyncManager.getInstance().stopSync();
                }

                @Override
                public void onRequestPermissionsResult(int i, String as[], int ai[]) {
                    switch (i) {
                    // If no location prompt is pending, case 1 falls through to the default
                    // handling.
                    case 1:
                        if (geolocationCallback != null && origin != null) {
                            GeolocationPermissions.Callback callback = geolocationCallback;
                            String s = origin;
                            boolean flag;
                            // An empty result array, such as from a cancelled request, counts as a
                            // denial.
                            if (ai.length > 0 && ai[0] == 0)
                                flag = true;
                            else
                                flag = false;
                            callback.invoke(s, flag, false);
                            // Cleared so that a later result cannot answer the same prompt twice.
                            geolocationCallback = null;
                            origin = null;
                            return;
                        }
                    default:
                        super.onRequestPermissionsResult(i, as, ai);
                        break;
                    }
                }

                @Override
                protected void onResume() {
                    super.onResume();
                    invokeWebViewMethod("onResume");
                    CookieSyncManager.getInstance().startSync();
                }

                @Override
                public void onSaveInstanceState(Bundle bundle) {
                    super.onSaveInstanceState(bundle);
                    // Pairs with restoreState in onCreate, which reads the same bundle.
                    webView.saveState(bundle);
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
