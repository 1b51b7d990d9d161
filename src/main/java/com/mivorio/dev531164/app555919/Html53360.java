/*
 * Shows HTML content in a WebView, starting from an asset page named by an intent extra, from
 * saved WebView state, or from a URL held in a string resource, in that order of preference.
 * onCreate configures the WebView and attaches ChromeClient, which answers database quota and
 * geolocation prompts, and UrlClient, which routes clicked links to other apps or back into the
 * view. UrlClient's page callbacks share the loading flag and refreshItem with the activity, so
 * the refresh menu item shows a spinner while a page loads, even when the menu is built mid-load.
 * A geolocation prompt that needs runtime permission parks its callback and origin in fields until
 * onRequestPermissionsResult answers it under request code 1. onPause and onResume pause and
 * resume the WebView and cookie syncing together.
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
import android.support.v7.app.AlertDialog;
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

public class Html53360 extends MivorioActivity {
   private static MivorioActivity.AdHelper adHelper = new MivorioActivity.AdHelper();
   WebView webView;
   MenuItem refreshItem;
   int sentinelIndex = -1;
   private int index = -1;
   /**
    * When true, shouldOverrideUrlLoading sends links that are not asset URLs to other apps instead
    * of loading them here; nothing in this class changes it after initialization.
    */
   private boolean openExternally = false;
   /**
    * Set true by UrlClient.onPageStarted and false by onPageFinished; onCreateOptionsMenu reads it
    * so a menu created during a load still shows the spinner.
    */
   private boolean loading = false;
   /**
    * Gates both the WebView geolocation setting in onCreate and the answer in ChromeClient; while
    * false, each origin's location request is denied at once.
    */
   private boolean geolocationEnabled = false;
   private boolean zoomEnabled = true;
   /**
    * Set together with pendingGeoOrigin when a site's location request must wait for the runtime
    * permission dialog; onRequestPermissionsResult invokes it and clears both.
    */
   private GeolocationPermissions.Callback pendingGeoCallback = null;
   private String pendingGeoOrigin = null;

   // Calls a no-argument WebView method by name; failures are ignored.
   private void invokeWebViewMethod(String methodName) {
      if(this.webView != null) {
         try {
            // getMethod sees only public methods, so "onPause" resolves to WebView.onPause() with
            // no arguments; onPause and onResume are the callers.
            WebView.class.getMethod(methodName, new Class[0]).invoke(this.webView, new Object[0]);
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
   public final String[] getActivityClasses() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected final String getActivityTitle() {
      return "HTML Archive";
   }

   @Override
   protected final boolean shouldShowAds() {
      return adHelper.isEnabled(this, "none");
   }

   @Override
   protected final void setContentLayout() {
      this.setContentView(R.layout.webview_main);
   }

   /**
    * Replaces the refresh item's icon with an indeterminate progress layout, which onPageFinished
    * removes. Before the menu exists refreshItem is null and nothing happens, which is why
    * onCreateOptionsMenu calls this again.
    */
   protected final void showLoadingIndicator() {
      if(this.refreshItem != null) {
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
      this.setActivityTitle(R.string.Html53360_activity_title);
      // The sync manager must exist before getInstance() is used in onPause, onResume and
      // onPageFinished, so it is created before any page can load.
      CookieSyncManager.createInstance(this);
      this.webView = (WebView)this.findViewById(R.id.webView1);
      this.webView.setWebChromeClient(new Html53360.ChromeClient());
      if(this.geolocationEnabled) {
         this.webView.getSettings().setGeolocationEnabled(true);
      }

      this.webView.setWebViewClient(new Html53360.UrlClient());
      this.webView.getSettings().setJavaScriptEnabled(true);
      this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
      this.webView.getSettings().setLightTouchEnabled(true);
      this.webView.getSettings().setDatabaseEnabled(true);
      // The path is built from the package name, e.g. package "com.example.app" gives
      // "/data/data/com.example.app/databases/".
      this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
      this.webView.getSettings().setDomStorageEnabled(true);
      // PluginState was added in API level 8, so the check keeps older devices from calling a
      // method they lack.
      if(Build.VERSION.SDK_INT > 7) {
         this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
      }

      this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
      this.webView.getSettings().setDisplayZoomControls(false);

      this.webView.getSettings().setSupportZoom(this.zoomEnabled);
      this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
      this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
      this.webView.setDownloadListener(new DownloadListener() {
         @Override
         public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
            // A download is offered first to any app that can view the URL with the server's MIME
            // type; if none exists, ExternalLinks.openUrl tries with the URL alone, and if that
            // also finds no app the download is dropped without notice.
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setDataAndType(Uri.parse(url), mimeType);

            try {
               Html53360.this.startActivity(intent);
            } catch (ActivityNotFoundException e) {
               try {
                  ExternalLinks.openUrl(Html53360.this.webView.getContext(), url);
               } catch (ActivityNotFoundException ignored) {
                  // no app can open this download either
               }
            }

         }
      });
      // getStringExtra returns null when the extra is absent, so the check below accepts both null
      // and the empty string.
      String navigationPage = "";
      Intent intent = this.getIntent();
      if(intent != null) {
         navigationPage = intent.getStringExtra("com.mivorio.dev531164.app555919.NAVIGATION_PAGE");
      }

      // An explicit page wins over saved state, and saved state wins over the default content URL;
      // a restart that still carries the extra reloads that page instead of restoring history.
      if(navigationPage == null || navigationPage.equals("")) {
         if(savedInstanceState != null) {
            this.webView.restoreState(savedInstanceState);
         } else {
            this.webView.loadUrl(this.getString(R.string.Html53360_webview_content));
         }
      } else {
         String assetUrl = "file:///android_asset/Html53360" + navigationPage;
         this.webView.loadUrl(assetUrl);
      }

      AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
      this.refreshItem = menu.findItem(R.id.refresh);
      if(this.loading) {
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
      boolean handled;
      // Back steps back through WebView history first and leaves the activity only when there is
      // no history.
      if(keyCode == KeyEvent.KEYCODE_BACK && this.webView.canGoBack()) {
         this.webView.goBack();
         handled = true;
      } else {
         handled = super.onKeyDown(keyCode, event);
      }

      return handled;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      switch(item.getItemId()) {
         case R.id.refresh:
            if(this.webView != null) {
               this.webView.reload();
            }

            return true;
         default:
            return super.onOptionsItemSelected(item);
      }
   }

   @Override
   protected void onPause() {
      super.onPause();
      this.invokeWebViewMethod("onPause");
      CookieSyncManager.getInstance().stopSync();
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch(requestCode) {
         // Code 1 is the one both requestPermissions calls in ChromeClient use.
         case 1:
            // With nothing pending, this case falls through into default and the superclass
            // handles the result.
            if(this.pendingGeoCallback != null && this.pendingGeoOrigin != null) {
               boolean granted;
               // An empty result array, as when the request is interrupted, counts as a denial.
               if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                  granted = true;
               } else {
                  granted = false;
               }

               // The last argument false means the WebView does not remember the answer, so the
               // origin's next request prompts again.
               this.pendingGeoCallback.invoke(this.pendingGeoOrigin, granted, false);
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
      // The WebView history is saved too. onCreate restores it when no navigation page is given.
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
    * Answers WebView requests for more database space and for location access, reading and writing
    * the activity's geolocation fields.
    */
   private final class ChromeClient extends WebChromeClient {
      private ChromeClient() {
      }

      // Grants twice the estimated database size.
      @Override
      public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
         // The current quota and totalQuota are ignored: a database estimated at 3 MB gets a 6 MB
         // quota.
         quotaUpdater.updateQuota(2L * estimatedDatabaseSize);
      }

      @Override
      public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
         if(Html53360.this.geolocationEnabled) {
            // When not granted, the callback and origin are stored until the user answers.
            if(ContextCompat.checkSelfPermission(Html53360.this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
               Html53360.this.pendingGeoCallback = callback;
               Html53360.this.pendingGeoOrigin = origin;
               // True when the user has denied before without choosing not to be asked again; the
               // explanatory dialog then runs before the system prompt.
               if(ActivityCompat.shouldShowRequestPermissionRationale(Html53360.this, "android.permission.ACCESS_FINE_LOCATION")) {
                  String message = Html53360.this.getString(R.string.location_permission_request);
                  DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                     @Override
                     public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                           // The negative button denies without asking the system.
                           case DialogInterface.BUTTON_NEGATIVE:
                              Html53360.this.pendingGeoCallback.invoke(Html53360.this.pendingGeoOrigin, false, false);
                              return;
                           // The positive button asks the system. The answer arrives in
                           // onRequestPermissionsResult.
                           case DialogInterface.BUTTON_POSITIVE:
                              ActivityCompat.requestPermissions(Html53360.this, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 1);
                           default:
                        }
                     }
                  };
                  DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                     @Override
                     public final void onCancel(DialogInterface dialog) {
                        // Pressing back or touching outside the dialog counts as a denial, like
                        // the negative button.
                        Html53360.this.pendingGeoCallback.invoke(Html53360.this.pendingGeoOrigin, false, false);
                     }
                  };
                  (new AlertDialog.Builder(Html53360.this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
               } else {
                  ActivityCompat.requestPermissions(Html53360.this, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 1);
               }
            } else {
               callback.invoke(origin, true, false);
            }
         } else {
            callback.invoke(origin, false, false);
         }

      }
   }

   /**
    * Decides where each clicked link goes and keeps the spinner and cookie sync in step with page
    * loads.
    */
   private final class UrlClient extends WebViewClient {
      /**
       * Last URL loaded or sent to another app through this client; an about:blank request reloads
       * it. Starts as the empty string.
       */
      String lastUrl;

      private UrlClient() {
         this.lastUrl = "";
      }

      @Override
      public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
         return super.shouldInterceptRequest(view, url);
      }

      @Override
      public final boolean shouldOverrideUrlLoading(WebView view, String url) {
         if(url != null && !url.equals("")) {
            // For "tel:123" the scheme is "tel"; a URL without a scheme leaves it null and skips
            // each scheme branch below.
            Uri uri = Uri.parse(url);
            String scheme = null;
            if(uri != null) {
               scheme = uri.getScheme();
            }

            // ExternalLinks gets the first claim. The URL stops here only when it both accepts and
            // handles it.
            if(ExternalLinks.canHandle(url) && ExternalLinks.handle(Html53360.this, url)) {
               return true;
            }

            // DIAL opens the dialer with the number filled in rather than placing the call. The
            // method returns true even on failure, so the WebView never loads a tel URL itself.
            if(scheme != null && scheme.equals("tel")) {
               try {
                  Intent intent = new Intent("android.intent.action.DIAL", Uri.parse(url));
                  Html53360.this.startActivity(intent);
                  this.lastUrl = url;
               } catch (Exception e) {
                  Toast.makeText(Html53360.this.getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
               }

               return true;
            }

            // Mail, map and store links go to an app that can view them; if none is installed, the
            // WebView loads the URL instead.
            if(scheme != null && (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market"))) {
               try {
                  Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                  Html53360.this.startActivity(intent);
                  this.lastUrl = url;
               } catch (Exception e) {
                  view.loadUrl(url);
                  this.lastUrl = url;
               }

               return true;
            }

            // Same handling as the group above, for YouTube app links.
            if(scheme != null && scheme.equals("vnd.youtube")) {
               try {
                  Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                  Html53360.this.startActivity(intent);
                  this.lastUrl = url;
               } catch (Exception e) {
                  view.loadUrl(url);
                  this.lastUrl = url;
               }

               return true;
            }
         }

         boolean handled;
         if(Html53360.this.openExternally) {
            try {
               // Asset URLs stay in the WebView; any other URL goes to another app, falling back
               // to the WebView when no app accepts it. The outer catch gives the same fallback
               // for any other exception.
               if(URLUtil.isAssetUrl(url)) {
                  view.loadUrl(url);
                  this.lastUrl = url;
                  handled = true;
               } else {
                  try {
                     ExternalLinks.openUrl(view.getContext(), url);
                     this.lastUrl = url;
                     handled = true;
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
         } else if(!url.equals("file:///android_asset/webkit/")) {
            // A blank page reloads the last visited URL instead.
            if(!url.equals("about:blank")) {
               // Loads through the view and returns true rather than returning false, so lastUrl
               // can record the URL.
               view.loadUrl(url);
               this.lastUrl = url;
            } else {
               // lastUrl itself is not updated here; before any URL has gone through this client
               // it is still the empty string.
               view.loadUrl(this.lastUrl);
            }

            handled = true;
         } else {
            handled = false;
         }

         return handled;
      }

      @Override
      public final void onLoadResource(WebView view, String url) {
      }

      @Override
      public final void onPageFinished(WebView view, String url) {
         Html53360.this.loading = false;
         if(Html53360.this.refreshItem != null) {
            MenuItemCompat.setActionView(Html53360.this.refreshItem, null);
         }

         // Flushes cookies set by the finished page to storage without waiting for the periodic
         // sync.
         CookieSyncManager.getInstance().sync();
      }

      @Override
      public final void onPageStarted(WebView view, String url, Bitmap favicon) {
         Html53360.this.loading = true;
         Html53360.this.showLoadingIndicator();
      }

      @Override
      public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      }
   }
}
