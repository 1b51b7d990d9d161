/*
 * Shows bundled HTML pages in a WebView inside the app's activity framework, picking the first
 * page from an intent extra, then saved state, then a string resource. PageClient routes every
 * link: URLs that ExternalLinks accepts, and tel, mailto, geo, market and vnd.youtube links, go to
 * other apps, while the rest are loaded in the same WebView and remembered in lastUrl.
 * ChromeClient enlarges the web database quota and answers geolocation prompts, parking the
 * callback in pendingCallback and pendingOrigin until onRequestPermissionsResult delivers the
 * runtime permission answer. A loading flag shared by PageClient and the options menu swaps the
 * refresh item for a spinner while a page loads, and the lifecycle overrides pause and resume both
 * the WebView and cookie syncing.
 */
package com.mivorio.dev531164.app555919;

import android.Manifest;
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

public class Html53358 extends MivorioActivity {
      // ---------------------------------------------------------------
      // MivorioFramework
         
      @Override
      public final String[] getActivityClasses()
      {
          // Reads the class list from the activity_000_classes array resource on every call, so
          // changes to the list belong in that resource rather than here.
          return getResources().getStringArray(R.array.activity_000_classes);
      }
      
      /**
       * Static, so a single AdHelper is shared by every instance of this activity, including
       * instances recreated after rotation.
       */
      private static MivorioActivity.AdHelper adChecker = new MivorioActivity.AdHelper();
      
      @Override
      protected final String getActivityTitle(){ return "HTML Archive"; }
      
      /**
       * Hands the ad decision to the shared adChecker, passing this activity and the literal
       * "none".
       */
      @Override
      protected final boolean shouldShowAds(){ return adChecker.isEnabled(this,"none"); }
      
      @Override
      protected final void setContentLayout()
      {
          // The inflated layout must contain webView1 and contentAdLayout, because onCreate looks
          // up both by id and casts them.
          setContentView(R.layout.webview_main);
      }
  // ---------------------------------------------------------------
      
      WebView webView;
      int selectedIndex = -1;
      private int pendingIndex = -1;
      
      /**
       * Kept false here, so shouldOverrideUrlLoading takes its in-WebView branch for any link not
       * claimed by the scheme checks.
       */
      private boolean openExternally = false;
      /**
       * Set true by PageClient.onPageStarted and false by onPageFinished; onCreateOptionsMenu
       * reads it so that a menu built mid-load still shows the spinner.
       */
      private boolean loading = false;
      /**
       * False as declared, so onCreate leaves WebView geolocation off and ChromeClient denies each
       * geolocation prompt at once.
       */
      private boolean geolocationEnabled = false;
      /**
       * One switch for built-in zoom, zoom support, overview mode and wide viewport, which
       * onCreate sets together from this value.
       */
      private boolean zoomEnabled = true;
       
       
      @Override
      public void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
      
            setActivityTitle(R.string.Html53358_activity_title);
      
      // CookieSyncManager.getInstance() is called later in onResume, onPause and onPageFinished,
      // so the instance is created here before any of them can run.
      CookieSyncManager.createInstance(this);

      // The chrome client is attached before the first load so that database quota and geolocation
      // callbacks reach ChromeClient from the start.
      this.webView = (WebView) findViewById(R.id.webView1);
      webView.setWebChromeClient(new ChromeClient());

      // Geolocation
      if(geolocationEnabled){ 
           webView.getSettings().setGeolocationEnabled(true); 
      }
      
      // Set WebViewClient
      webView.setWebViewClient(new PageClient());
      
      // Set Webview Settings
      webView.getSettings().setJavaScriptEnabled(true);
      // Lets page scripts open new windows without a user gesture.
      webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
      webView.getSettings().setLightTouchEnabled(true);
      webView.getSettings().setDatabaseEnabled(true);
      // Web databases are kept under the app's own data directory, built from the package name as
      // /data/data/<package>/databases/.
      webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
      webView.getSettings().setDomStorageEnabled(true);

      // Plugins
      if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) { webView.getSettings().setPluginState(WebSettings.PluginState.ON); }

      // Zoom
      webView.getSettings().setBuiltInZoomControls(zoomEnabled);
      // On-screen zoom buttons stay hidden even with built-in zoom on, so pinch gestures are the
      // only way to zoom.
      webView.getSettings().setDisplayZoomControls(false);
      webView.getSettings().setSupportZoom(zoomEnabled);
      webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
      webView.getSettings().setUseWideViewPort(zoomEnabled);

      // The WebView saves no download itself: each URL is offered first to an app that views its
      // MIME type, then to ExternalLinks.openUrl, and dropped without notice if neither finds an
      // activity.
      webView.setDownloadListener(new DownloadListener()
      {
          @Override
          public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
          {	
              Intent openResource = new Intent(Intent.ACTION_VIEW);
              // Data and type are set in one call so the MIME type reported for the download is
              // kept and narrows which apps can match.
              openResource.setDataAndType(Uri.parse(url), mimetype);
              try {
                  startActivity(openResource);
              }catch(ActivityNotFoundException anf){
                  try {
                      ExternalLinks.openUrl(Html53358.this.webView.getContext(),url);
                  }catch(ActivityNotFoundException ignored){
                      // no app can open this download either
                  }
              }
          }
      });
      
      // Load the page passed in the intent, else the saved state, else the default content
      String urlToLoad = "";
      Intent intent = getIntent();
      if (intent != null) {
          // getStringExtra gives null when the extra is absent, which the next check treats the
          // same as an empty string.
          urlToLoad = intent.getStringExtra("com.mivorio.dev531164.app555919.NAVIGATION_PAGE");
      }
      if (urlToLoad != null && !urlToLoad.equals(""))
      {
          String loadPage = "file:///android_asset/Html53358" + urlToLoad;
          webView.loadUrl(loadPage);
      }
      else if(savedInstanceState != null) {
          // Saved history is used only when no page was requested; after recreation getIntent
          // still returns the launching intent, so an activity opened with a page extra reloads
          // that page instead.
          webView.restoreState(savedInstanceState);
      }
      else
          webView.loadUrl(getString(R.string.Html53358_webview_content));
      
      // The content ad goes into contentAdLayout once the WebView is fully set up and its first
      // load has been started.
      com.mivorio.dev531164.app555919.AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
      }
        
      /**
       * Null until onCreateOptionsMenu runs; each use checks for null because page callbacks can
       * arrive before the menu exists.
       */
      MenuItem refreshItem;
    
      /**
       * Replaces the refresh item's icon with an indeterminate progress layout;
       * PageClient.onPageFinished undoes this by clearing the action view.
       */
      protected final void showRefreshProgress() {
        if(refreshItem != null)
            MenuItemCompat.setActionView(refreshItem,R.layout.actionbar_indeterminate_progress);
    }
          
      @Override
      public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // The first page may already be loading when the menu is built, so the spinner is restored
        // from the loading flag.
        if(loading)
            showRefreshProgress();
        return super.onCreateOptionsMenu(menu);
      }

      @Override
      public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // Only refresh is handled here and returns true; any other item goes to the superclass,
        // whose result is returned.
        switch(item.getItemId()) {
          case R.id.refresh:
              if(webView != null)
                  webView.reload();
              break;
          
          default:
              result = super.onOptionsItemSelected(item);
        } 
        return result;
      }
      
      /** Capture the device's back button */
      @Override
      public boolean onKeyDown(int keyCode, KeyEvent event) {
          boolean result = true;
          // Back steps through the WebView's history first and leaves the activity through the
          // superclass only when there is nothing to go back to; true marks the key as consumed.
          if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
              webView.goBack();
          } else {
              result = super.onKeyDown(keyCode, event);
          }
          return result;
      }
      
      /**
       * Event handling for all WebViews in the app
       * 
       */
      private final class PageClient extends WebViewClient {
          /**
           * Last URL this client loaded itself or sent to another app; a link to about:blank
           * reloads it instead.
           */
          String lastUrl = "";

          public PageClient(){}
          
          @Override
          public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
              // Returns the default result, so no request is answered with local content.
              return super.shouldInterceptRequest(view,url);
          }
          
          /** Set loading progress */
          @Override
          public final void onPageStarted(WebView view, String url, Bitmap favicon) {
              // The flag is set before the spinner is shown so a menu created during this load
              // also picks up the loading state.
              Html53358.this.loading = true;
              showRefreshProgress();
          }

          @Override
          public final void onPageFinished(WebView view, String url) {
              Html53358.this.loading = false;
              if(refreshItem != null)
                  MenuItemCompat.setActionView(refreshItem,null);
              // Flushes cookies to storage after each finished page.
              CookieSyncManager.getInstance().sync();
          }
          
          /**
           * Load errors get no handling beyond what the WebView does on its own.
           */
          @Override
          public final void onReceivedError (WebView view, int errorCode, String description, String failingUrl)
          {}
          
          @Override
          public final void onLoadResource (WebView view, String url) {}
          
          @Override
          public final boolean shouldOverrideUrlLoading(WebView view, String url)
          {
      // Null or empty URLs skip the scheme checks and go straight to the branch below.
      if (url != null && !url.equals("")) {
          Uri uri = Uri.parse(url);
          String urlScheme = null;
          if(uri != null)
              urlScheme = uri.getScheme();
          // ExternalLinks gets the first chance; when it both accepts and handles the URL,
          // returning true keeps the WebView from loading it.
          if(ExternalLinks.canHandle(url) && ExternalLinks.handle(Html53358.this, url))
              return true;

          if(urlScheme != null) {
              // tel links open the dialer with the number filled in rather than placing a call;
              // with no dialer a toast is shown, the page stays put and lastUrl is unchanged.
              if(urlScheme.equals("tel")) {
                  try {
                      Intent callIntent = new Intent( Intent.ACTION_DIAL, Uri.parse(url));
                      Html53358.this.startActivity(callIntent);
                    lastUrl = url;
                      return true;
                  }catch(Exception e) {
                      Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
                      return true;
                  }
              }else if(urlScheme.equals("mailto") || urlScheme.equals("geo") || urlScheme.equals("market")) {
                  // mailto, geo and market links go to whatever app views them; if starting it
                  // throws, the WebView is asked to load the URL itself.
                  try {
                      Intent actionIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                      Html53358.this.startActivity(actionIntent);
                    lastUrl = url;
                      return true;
                  }catch(Exception e) {
                      view.loadUrl(url);
                    lastUrl = url;
                      return true;
                  }
              }else if(urlScheme.equals("vnd.youtube")) {
                  // YouTube app links follow the same rule: open them in a viewer app, or load
                  // them in place if that fails.
                  try {
                      Intent actionIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                      Html53358.this.startActivity(actionIntent);
                    lastUrl = url;
                      return true;
                  }catch(Exception e) {
                      view.loadUrl(url);
                    lastUrl = url;
                      return true;
                  }
              }
          }
      }
               
      // Reached only when no check above returned. With openExternally set, non-asset URLs go to
      // ExternalLinks.openUrl and asset URLs stay in the WebView, and any failure falls back to
      // loading in place.
      if(Html53358.this.openExternally) {
          try {
              if(!URLUtil.isAssetUrl(url)) {
                      try {
                          ExternalLinks.openUrl(view.getContext(),url);
                      lastUrl = url;
                          return true;
                      }catch(ActivityNotFoundException anf){
                      view.loadUrl(url);
                    lastUrl = url;
                          return true;
                      }
                  
              }else {
                  view.loadUrl(url);
                lastUrl = url;
                  return true;
              }
          }catch(Exception e) {
              view.loadUrl(url);
            lastUrl = url;
              return true;
          }
      }else {
      // Every other link is loaded here and true returned, so this client drives each load and can
      // record lastUrl; only the webkit asset directory URL returns false and is left to the
      // WebView.
      if(!url.equals("file:///android_asset/webkit/")) {
          if(!url.equals("about:blank")) {
              view.loadUrl(url);
              lastUrl = url;
          } else {
              // An about:blank link reloads the page recorded last, e.g. after loading a.html a
              // link to about:blank shows a.html again.
              view.loadUrl(lastUrl);
          }
          return true;
      }
      return false;
      } 
              
          }
      }
      
         private final class ChromeClient extends WebChromeClient {
          public ChromeClient(){}
          
          @Override
          public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, e.g. an estimate of 5,000,000 bytes gives a quota
            // of 10,000,000, leaving headroom before the next quota request.
            quotaUpdater.updateQuota(estimatedSize * 2);
          }

          @Override
          public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
              // If geolocation is disabled, deny the permission
              if(!Html53358.this.geolocationEnabled){ 
                  // The final false means the WebView does not retain this answer, so the same
                  // origin can prompt again.
                  callback.invoke(origin, false, false);
                  return; 
              }

              if (ContextCompat.checkSelfPermission(Html53358.this, Manifest.permission.ACCESS_FINE_LOCATION)
                       != PackageManager.PERMISSION_GRANTED) {

                  // The callback and origin are kept in activity fields because the answer comes
                  // later, from onRequestPermissionsResult or the dialog listeners.
                  pendingCallback = callback;
                  pendingOrigin = origin;

                  // When Android asks for a rationale, a dialog explains the request first: OK
                  // starts the system request, while Cancel or dismissing denies the page without
                  // retaining.
                  if (ActivityCompat.shouldShowRequestPermissionRationale(Html53358.this,
                          Manifest.permission.ACCESS_FINE_LOCATION)) {

                      String message = getString(R.string.location_permission_request);

                      DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        
                          @Override
                          public final void onClick(DialogInterface dialog, int button) {
                              switch(button) {
                              case DialogInterface.BUTTON_POSITIVE:
                                  // Request code 1 is the value onRequestPermissionsResult matches
                                  // to find the pending geolocation callback.
                                  ActivityCompat.requestPermissions(Html53358.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},1);
                                  break;

                              case DialogInterface.BUTTON_NEGATIVE:
                                  pendingCallback.invoke(pendingOrigin, false, false);
                                  break;
                              }
                          }
                      };

                      DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener(){
                        
                          @Override
                          public final void onCancel(DialogInterface dialog) {
                              pendingCallback.invoke(pendingOrigin, false, false);
                          }};

                      new AlertDialog.Builder(Html53358.this)
                          .setMessage(message)
                          .setPositiveButton(android.R.string.ok, listener)
                          .setNegativeButton(android.R.string.cancel, listener)
                          .setOnCancelListener(cancelListener)
                          .create()
                          .show();
                  } else {
                      // No rationale needed, so the system request starts at once with the same
                      // request code.
                      ActivityCompat.requestPermissions(Html53358.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},1);
                  }
              } else {
                  // Permission already held: allow the origin, again without retaining, so it is
                  // checked on each prompt.
                  callback.invoke(origin, true, false);
              }
          }
       }
      /**
       * Invokes a public no-argument WebView method by name, ignoring any failure.
       */
   
      private void invokeWebViewMethod(String name) {
          // Does nothing before webView is assigned; getMethod finds only public methods, and
          // lookup or invocation failures are swallowed so that lifecycle callbacks carry on.
          if(this.webView != null) {
              try {
                  Method method = WebView.class.getMethod(name);
                  method.invoke(this.webView);
              } catch (NoSuchMethodException e) {
                  //Invoke Failed, just don't do anything. There's nothing
                  //meaningful we can do here
              } catch (IllegalAccessException e) {
              } catch (InvocationTargetException e) { }
          }
      }
      
      @SuppressWarnings("deprecation")
      @Override
      protected void onResume() {
          super.onResume();
          // The WebView resumes after the activity does, and the cookie syncing stopped in onPause
          // starts again.
          invokeWebViewMethod("onResume");
          CookieSyncManager.getInstance().startSync();
      }
      
      @Override
      protected void onPause() {
          super.onPause();
          // Pauses the WebView through the same reflective helper and stops cookie syncing until
          // the next onResume.
          invokeWebViewMethod("onPause");
          CookieSyncManager.getInstance().stopSync();
      }
      
      @Override
      public void onSaveInstanceState(Bundle outState) {
          super.onSaveInstanceState(outState);
          // Stores the WebView's history in the bundle that onCreate restores from when no page
          // extra is present.
          webView.saveState(outState);
      }

      @Override
      public void onBackPressed() {
          super.onBackPressed();
          
      }
      

             @Override
             protected void onDestroy()
             {
                 super.onDestroy();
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
             * Geolocation request waiting for a runtime permission answer; ChromeClient sets both
             * fields, onRequestPermissionsResult answers and clears them, and the rationale
             * dialog's deny paths answer without clearing.
             */
            private GeolocationPermissions.Callback pendingCallback = null;
            private String pendingOrigin = null;

            @Override
          public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
              // Request code 1 belongs to the geolocation flow; other codes, and code 1 with
              // nothing pending, fall through to the superclass.
              switch (requestCode) {
              case 1:

                  if (pendingCallback != null && pendingOrigin != null) {
                      
                      // An empty grantResults array, as when the request is interrupted, counts as
                      // denied.
                      boolean granted = grantResults.length > 0 
                              && grantResults[0] == PackageManager.PERMISSION_GRANTED;

                      pendingCallback.invoke(pendingOrigin, granted, false);

                      // Clearing both fields means a later code-1 result with nothing pending goes
                      // to the superclass instead of answering an old callback twice.
                      pendingCallback = null;
                      pendingOrigin = null;

                      break;
                  }
                  // without a pending request, fall through to the default handling
                  default:
                      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
              }
          }
      
}
