/*
 * Runs one WebView screen that shows bundled HTML pages and chooses, per link, whether a URL stays
 * in the view or goes to another app. onCreate sets up the WebView and installs PageClient for
 * navigation and ChromeClient for storage quota and location prompts. It then loads a page from an
 * intent extra, saved state or a string resource, in that order. PageClient and the activity share
 * loadingPage and refreshMenuItem, so the refresh spinner appears however page start and menu
 * creation are ordered. A pending location prompt waits in geolocationCallback and
 * geolocationOrigin until onRequestPermissionsResult answers it under request code 1.
 */
package com.mivorio.dev531164.app555919;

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
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Html53337 extends MivorioActivity {
       /**
        * Static, so all instances of this activity share one helper; only shouldShowAds reads it.
        */
       private static MivorioActivity.AdHelper helper = new MivorioActivity.AdHelper();
        WebView webView;
        MenuItem refreshMenuItem;
        int initialState;
        private int lastIndex;
        private boolean openExternally;
        /**
         * True between onPageStarted and onPageFinished, letting onCreateOptionsMenu restore the
         * spinner when the menu is built during a load.
         */
        private boolean loadingPage;
        /**
         * Controls both the WebView geolocation setting in onCreate and every location prompt;
         * while false, ChromeClient denies each prompt immediately.
         */
        private boolean geolocationEnabled;
        /**
         * A single switch for built-in zoom, zoom support, overview mode and wide viewport, all
         * set together in onCreate.
         */
        private boolean zoomEnabled;
        /**
         * With geolocationOrigin, keeps the page prompt that waits for the system permission
         * answer; both are cleared only after a request-code-1 result.
         */
        private GeolocationPermissions.Callback geolocationCallback;
        private String geolocationOrigin;

        // Calls a no-argument WebView method by name, ignoring any failure.
        private void invokeWebViewMethod(String name) {
            // No effect until onCreate sets webView. A method absent from this WebView by name
            // ends in NoSuchMethodException and is skipped, so the lifecycle call carries on.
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
                // The instance initializer runs before the constructor body, so onCreate sees
                // these defaults for geolocationEnabled and zoomEnabled; 0xffffffff is -1 as an
                // int.
                initialState = 0xffffffff;
                lastIndex = 0xffffffff;
                openExternally = false;
                loadingPage = false;
                geolocationEnabled = false;
                zoomEnabled = true;
                geolocationCallback = null;
                geolocationOrigin = null;
            }
                /**
                 * Decides where each navigation request goes and records load start and finish for
                 * the refresh spinner.
                 */
                private final class PageClient extends WebViewClient {
                        /**
                         * Empty from the constructor and set on each routed link, except when
                         * ExternalLinks.handle consumes it, when the dialer fails, for the webkit
                         * asset URL, and for about:blank.
                         */
                        String lastUrl;
                            @Override
                            public final void onLoadResource(WebView view, String url) {
                                return;
                            }

                            @Override
                            public final void onPageFinished(WebView view, String url) {
                                // Taking the action view off removes the spinner from the refresh
                                // item. The cookie sync writes this load's cookies to storage.
                                loadingPage = false;
                                if (refreshMenuItem != null)
                                    MenuItemCompat.setActionView(refreshMenuItem, null);
                                CookieSyncManager.getInstance().sync();
                            }

                            @Override
                            public final void onPageStarted(WebView view, String url, Bitmap favicon) {
                                // The flag comes before the spinner call, so a menu created later
                                // still learns that a load is in progress.
                                loadingPage = true;
                                showRefreshProgress();
                            }

                            @Override
                            public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                                return;
                            }

                            @Override
                            public final boolean shouldOverrideUrlLoading(WebView view, String url) {
                                // Null or empty URLs bypass the ExternalLinks and scheme checks
                                // and reach the openExternally and fallback rules below.
                                if (url != null && !url.equals("")) {
                                    Uri uri = Uri.parse(url);
                                    String scheme = null;
                                    if (uri != null)
                                        scheme = uri.getScheme();
                                    // ExternalLinks sees every non-empty URL before any scheme
                                    // rule. It consumes the link only when canHandle and handle
                                    // both return true; otherwise routing continues.
                                    if (ExternalLinks.canHandle(url) && ExternalLinks.handle(Html53337.this, url))
                                        return true;
                                    if (scheme != null) {
                                        // A tel: link opens the dial screen through ACTION_DIAL,
                                        // which shows the number but does not place the call.
                                        if (scheme.equals("tel")) {
                                            try {
                                                Intent dialIntent = new Intent("android.intent.action.DIAL", Uri.parse(url));
                                                startActivity(dialIntent);
                                                lastUrl = url;
                                                return true;
                                            } catch (Exception e) {
                                                // If no dialer can take the intent, the link is
                                                // dropped with a short toast and the page stays
                                                // put.
                                                Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
                                                return true;
                                            }
                                        }
                                        // These schemes are offered to any app that can view them.
                                        // If starting one throws, the WebView loads the URL
                                        // instead.
                                        if (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market")) {
                                            try {
                                                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                                                startActivity(intent);
                                                lastUrl = url;
                                                return true;
                                            } catch (Exception e) {
                                                // Fallback when no app took the URL: the WebView
                                                // tries it, and it is recorded as lastUrl.
                                                view.loadUrl(url);
                                                lastUrl = url;
                                                return true;
                                            }
                                        }
                                        // Handled like mailto, geo and market: a viewer app first,
                                        // with the WebView as fallback.
                                        if (scheme.equals("vnd.youtube")) {
                                            try {
                                                Intent youtubeIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                                                startActivity(youtubeIntent);
                                                lastUrl = url;
                                                return true;
                                            } catch (Exception e) {
                                                view.loadUrl(url);
                                                lastUrl = url;
                                                return true;
                                            }
                                        }
                                    }
                                }
                                // With openExternally on, every URL is consumed here. Non-asset
                                // URLs go to ExternalLinks.openUrl, and asset URLs or any
                                // exception are loaded in the WebView.
                                if (openExternally) {
                                    try {
                                        if (!URLUtil.isAssetUrl(url)) {
                                            try {
                                                ExternalLinks.openUrl(view.getContext(), url);
                                                lastUrl = url;
                                                return true;
                                            } catch (ActivityNotFoundException e) {
                                                view.loadUrl(url);
                                                lastUrl = url;
                                                return true;
                                            }
                                        }
                                        view.loadUrl(url);
                                        lastUrl = url;
                                        return true;
                                    } catch (Exception e) {
                                        view.loadUrl(url);
                                        lastUrl = url;
                                        return true;
                                    }
                                }
                                // Returning false lets the WebView load this URL by itself, and
                                // lastUrl stays as it was.
                                if (url.equals("file:///android_asset/webkit/"))
                                    return false;
                                if (!url.equals("about:blank")) {
                                    view.loadUrl(url);
                                    lastUrl = url;
                                } else {
                                    view.loadUrl(lastUrl);
                                }
                                return true;
                            }

                            private PageClient() {
                                super();
                                lastUrl = "";
                            }

                            /**
                             * Deferring to the default result leaves every resource fetch on the
                             * WebView's normal path.
                             */
                            @Override
                            public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                                return super.shouldInterceptRequest(view, url);
                            }
                }

                /**
                 * Handles the WebView's storage quota and location permission prompts for this
                 * activity.
                 */
                private final class ChromeClient extends WebChromeClient {
                        @Override
                        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
                            // Grants twice the estimated need on every overflow. Example: an
                            // estimatedSize of 2,000,000 bytes sets the quota to 4,000,000.
                            quotaUpdater.updateQuota(estimatedSize * 2L);
                        }

                        @Override
                        public final void onGeolocationPermissionsShowPrompt(String origin, final GeolocationPermissions.Callback callback) {
                            // Geolocation off means an immediate denial, and the false third
                            // argument stops the WebView from remembering it.
                            if (!geolocationEnabled) {
                                callback.invoke(origin, false, false);
                                return;
                            }
                            // This branch runs when fine location is not yet granted.
                            if (ContextCompat.checkSelfPermission(Html53337.this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                                // Kept before asking, so the later answer from
                                // onRequestPermissionsResult or the dialog listeners reaches the
                                // page that asked. A newer prompt overwrites an unanswered one.
                                geolocationCallback = callback;
                                geolocationOrigin = origin;
                                // The explanatory dialog appears only when ActivityCompat says a
                                // rationale is due. Otherwise the permission is requested directly
                                // below.
                                if (ActivityCompat.shouldShowRequestPermissionRationale(Html53337.this, "android.permission.ACCESS_FINE_LOCATION")) {
                                    String message = getString(R.string.location_permission_request);
                                    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

                                        @Override
                                        public final void onClick(DialogInterface dialog, int which) {
                                            switch (which) {
                                            // The page is denied and the stored callback stays set.
                                            case DialogInterface.BUTTON_NEGATIVE:
                                                geolocationCallback.invoke(geolocationOrigin, false, false);
                                                break;
                                            // The result comes back in onRequestPermissionsResult
                                            // under request code 1.
                                            case DialogInterface.BUTTON_POSITIVE:
                                                ActivityCompat.requestPermissions(Html53337.this, new String[] {
                                                    "android.permission.ACCESS_FINE_LOCATION"
                                                }, 1);
                                                break;
                                            default:
                                                break;
                                            }
                                        }

                                    };
                                    // Closing the dialog without a button counts as a denial for
                                    // the stored origin.
                                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                                        @Override
                                        public final void onCancel(DialogInterface dialog) {
                                            geolocationCallback.invoke(geolocationOrigin, false, false);
                                        }

                                    };
                                    (new android.support.v7.app.AlertDialog.Builder(Html53337.this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
                                    return;
                                }
                                // Request code 1 matches the dialog's OK path, so either route
                                // ends in the same onRequestPermissionsResult branch.
                                ActivityCompat.requestPermissions(Html53337.this, new String[] {
                                    "android.permission.ACCESS_FINE_LOCATION"
                                }, 1);
                                return;
                            } else {
                                // The permission is already granted, so the origin is allowed
                                // immediately, without the WebView retaining the choice.
                                callback.invoke(origin, true, false);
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
                    // Asks the shared helper with the fixed key "none" and returns its answer.
                    return helper.isEnabled(this, "none");
                }

                @Override
                protected final void setContentLayout() {
                    // The layout must hold the views webView1 and contentAdLayout, which onCreate
                    // finds by id.
                    setContentView(R.layout.webview_main);
                }

                protected final void showRefreshProgress() {
                    // refreshMenuItem stays null until onCreateOptionsMenu runs, so an earlier
                    // page start is carried only by loadingPage.
                    if (refreshMenuItem != null)
                        MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
                }

                @Override
                public void onBackPressed() {
                    super.onBackPressed();
                }

                @Override
                public void onCreate(Bundle savedInstanceState) {
                    String page;
                    Intent intent;
                    super.onCreate(savedInstanceState);
                    setActivityTitle(R.string.Html53337_activity_title);
                    // An instance must exist before onPageFinished, onPause and onResume call
                    // CookieSyncManager.getInstance.
                    CookieSyncManager.createInstance(this);
                    webView = (WebView)findViewById(R.id.webView1);
                    // While geolocationEnabled is false, the WebView's geolocation setting keeps
                    // its default, and ChromeClient still denies any prompt.
                    webView.setWebChromeClient(new ChromeClient());
                    if (geolocationEnabled)
                        webView.getSettings().setGeolocationEnabled(true);
                    webView.setWebViewClient(new PageClient());
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                    webView.getSettings().setLightTouchEnabled(true);
                    webView.getSettings().setDatabaseEnabled(true);
                    // Example: for package com.example.app the path becomes
                    // /data/data/com.example.app/databases/.
                    String path = "/data/data/" + getPackageName() + "/databases/";
                    webView.getSettings().setDatabasePath(path);
                    webView.getSettings().setDomStorageEnabled(true);
                    // The plugin state is applied only on API levels above 7.
                    if (android.os.Build.VERSION.SDK_INT > 7)
                        webView.getSettings().setPluginState(android.webkit.WebSettings.PluginState.ON);
                    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
                    // The on-screen zoom buttons are hidden regardless of zoomEnabled; pinch zoom
                    // follows the flag.
                    webView.getSettings().setDisplayZoomControls(false);
                    webView.getSettings().setSupportZoom(zoomEnabled);
                    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
                    webView.getSettings().setUseWideViewPort(zoomEnabled);
                    // A download goes first to an app that views the URL with its MIME type, then
                    // to ExternalLinks.openUrl. If both fail, it is ignored without notice.
                    webView.setDownloadListener(new DownloadListener() {

                        @Override
                        public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                            Intent intent = new Intent("android.intent.action.VIEW");
                            intent.setDataAndType(Uri.parse(url), mimetype);
                            try {
                                startActivity(intent);
                                return;
                            } catch (ActivityNotFoundException e) {
                                try {
                                    ExternalLinks.openUrl(webView.getContext(), url);
                                } catch (ActivityNotFoundException ignored) {
                                    // no app can open this download either
                                }
                                return;
                            }
                        }

                    });
                    // page is empty when there is no intent. getStringExtra returns null for an
                    // absent extra, which the next test treats like empty.
                    page = "";
                    intent = getIntent();
                    if (intent != null)
                        page = intent.getStringExtra("com.mivorio.dev531164.app555919.NAVIGATION_PAGE");
                    if (page != null && !page.equals("")) {
                        String pageUrl = "file:///android_asset/Html53337" + page;
                        webView.loadUrl(pageUrl);
                    } else if (savedInstanceState != null)
                        webView.restoreState(savedInstanceState);
                    else
                        webView.loadUrl(getString(R.string.Html53337_webview_content));
                    // Puts the content ad into contentAdLayout from the content view.
                    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
                }

                @Override
                public boolean onCreateOptionsMenu(Menu menu) {
                    MenuInflater inflater = getMenuInflater();
                    inflater.inflate(R.menu.webview_options_menu, menu);
                    // Kept so the page callbacks can change its action view. A load already in
                    // progress gets its spinner right away.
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
                public boolean onKeyDown(int keyCode, KeyEvent event) {
                    // Back walks the WebView history first and only leaves the activity when there
                    // is no page to go back to.
                    if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
                        webView.goBack();
                        return true;
                    }
                    return super.onKeyDown(keyCode, event);
                }

                @Override
                public boolean onOptionsItemSelected(MenuItem item) {
                    switch (item.getItemId()) {
                    // A null webView skips the reload, but the item still counts as handled.
                    case R.id.refresh:
                        if (webView != null)
                            webView.reload();
                        return true;
                    default:
                        return super.onOptionsItemSelected(item);
                    }
                }

                @Override
                protected void onPause() {
                    super.onPause();
                    // Pauses the WebView by reflection and stops cookie sync, the reverse of
                    // onResume.
                    invokeWebViewMethod("onPause");
                    CookieSyncManager.getInstance().stopSync();
                }

                @Override
                public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[]) {
                    // Only code 1 with a stored prompt is answered here. Code 1 with nothing
                    // stored has no break, so it falls through to default and super.
                    switch (requestCode) {
                    case 1:
                        if (geolocationCallback != null && geolocationOrigin != null) {
                            boolean granted;
                            // An empty grantResults, which happens when the request is
                            // interrupted, counts as denied.
                            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                                granted = true;
                            else
                                granted = false;
                            geolocationCallback.invoke(geolocationOrigin, granted, false);
                            // Clearing after the answer sends any repeated code-1 result to super
                            // instead of invoking the callback again.
                            geolocationCallback = null;
                            geolocationOrigin = null;
                            return;
                        }
                    default:
                        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                        break;
                    }
                }

                @Override
                protected void onResume() {
                    super.onResume();
                    // The WebView's onResume is called by name through invokeWebViewMethod, and
                    // then cookie sync restarts.
                    invokeWebViewMethod("onResume");
                    CookieSyncManager.getInstance().startSync();
                }

                @Override
                public void onSaveInstanceState(Bundle outState) {
                    super.onSaveInstanceState(outState);
                    // onCreate restores this state only when no page extra arrives in the intent.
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
