/*
 * Shows bundled HTML pages in a WebView inside a MivorioActivity screen, picking the start page
 * from an intent extra, saved state or a string resource. onCreate configures the WebView and
 * attaches ChromeClient, PageClient and a download listener, and the lifecycle methods then pause,
 * resume and save that same WebView. PageClient sends each navigated URL either to another app,
 * through intents or ExternalLinks, or back into the WebView. It also drives the refresh item's
 * progress spinner through the shared loading flag and refreshItem field. ChromeClient answers
 * geolocation prompts, keeping the callback and origin in fields until onRequestPermissionsResult
 * or the rationale dialog settles them.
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

public class Html53382 extends MivorioActivity {
	/**
	 * One helper is shared by every instance of this class, and shouldShowAds asks it whether ads
	 * are on for the key "none".
	 */
	private static MivorioActivity.AdHelper appChecker = new MivorioActivity.AdHelper();
	  int lastIndex = -1;
	  private int currentIndex = -1;

	  /**
	   * When true, PageClient sends non-asset links out through ExternalLinks.openUrl instead of
	   * loading them in the WebView.
	   */
	  private boolean openExternally = false;
	  private boolean loading = false;
	  /**
	   * Gates geolocation: it turns on the WebView setting in onCreate, and while it is false
	   * ChromeClient denies every origin without asking the user.
	   */
	  private boolean geolocationEnabled = false;
	  /**
	   * Drives five zoom and viewport settings together in onCreate.
	   */
	  private boolean zoomEnabled = true;

	  /**
	   * Holds a pending geolocation request from the prompt until the permission result or the
	   * dialog answers it, and onRequestPermissionsResult clears both fields after answering.
	   */
	  private GeolocationPermissions.Callback geoCallback = null;
	  private String geoOrigin = null;

	  WebView webView;
	  MenuItem refreshItem;

	  // Calls a no-argument WebView method by name, ignoring it when unavailable.
	  private void invokeWebViewMethod(String methodName)
	  {
	    if (this.webView == null)
	      return;
	    try
	    {
	      // Reflection lets onPause and onResume call WebView methods that may not exist on every
	      // platform level. A missing or inaccessible method is skipped, and an exception thrown
	      // inside the method is swallowed too.
	      WebView.class.getMethod(methodName, new Class[0]).invoke(this.webView, new Object[0]);
	      return;
	    }
	    catch (NoSuchMethodException e)
	    {
	      return;
	    }
	    catch (IllegalAccessException e)
	    {
	      return;
	    }
	    catch (InvocationTargetException e)
	    {
	    }
	  }

	  // Tells whether a file URL's path has no parent-folder segment, so it stays below its asset folder.
	  private static boolean isWithinAssetFolder(String url)
	  {
	    String path = Uri.parse(url).getPath();
	    // When parsing yields no path, the URL is rejected.
	    if (path == null)
	      return false;
	    // Backslashes become slashes first, so both "/a/../b.html" and "/a\..\b.html" yield a ".."
	    // segment and return false, while "/docs/page.html" returns true.
	    for (String segment : path.replace('\\', '/').split("/"))
	    {
	      if (segment.equals(".."))
	        return false;
	    }
	    return true;
	  }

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

	  @Override
	  protected final boolean shouldShowAds()
	  {
	    boolean bool = appChecker.isEnabled(this, "none");
	    return bool;
	  }

	  @Override
	  protected final void setContentLayout()
	  {
	    setContentView(R.layout.webview_main);
	  }

	  protected final void showProgressIndicator()
	  {
	    // The menu may not exist yet when a page starts loading, so onCreateOptionsMenu calls this
	    // again once it does, guided by the loading flag.
	    if (this.refreshItem != null)
	      MenuItemCompat.setActionView(this.refreshItem, R.layout.actionbar_indeterminate_progress);
	  }

	  @Override
	  public void onBackPressed()
	  {
	    super.onBackPressed();
	  }

	  @Override
	  public void onCreate(Bundle savedInstanceState)
	  {
	    super.onCreate(savedInstanceState);
	    setActivityTitle(R.string.Html53382_activity_title);
	    // The CookieSyncManager instance must be created here, before onResume, onPause and
	    // PageClient call getInstance on it.
	    CookieSyncManager.createInstance(this);
	    this.webView = ((WebView)findViewById(R.id.webView1));
	    this.webView.setWebChromeClient(new ChromeClient());
	    if (this.geolocationEnabled)
	      this.webView.getSettings().setGeolocationEnabled(true);
	    this.webView.setWebViewClient(new PageClient());
	    this.webView.getSettings().setJavaScriptEnabled(true);
	    this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
	    this.webView.getSettings().setLightTouchEnabled(true);
	    this.webView.getSettings().setDatabaseEnabled(true);
	    // For this app the path is "/data/data/com.mivorio.dev531164.app555919/databases/".
	    this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
	    this.webView.getSettings().setDomStorageEnabled(true);
	    // Plugin state exists only from API level 8, so older platforms skip it.
	    if (Build.VERSION.SDK_INT > 7)
	      this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
	    this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
	    // Built-in zoom stays on for pinch gestures while the on-screen zoom buttons are hidden.
	    this.webView.getSettings().setDisplayZoomControls(false);
	    this.webView.getSettings().setSupportZoom(this.zoomEnabled);
	    this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
	    this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
	    // Downloads go to whichever app can view the URL with its MIME type. If none can,
	    // ExternalLinks.openUrl gets the bare URL, and a second failure leaves the download
	    // unhandled.
	    this.webView.setDownloadListener(new DownloadListener()   {
	      @Override
	      public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)  {
	        Intent intent = new Intent("android.intent.action.VIEW");
	        intent.setDataAndType(Uri.parse(url), mimetype);
	        try	  {
	          Html53382.this.startActivity(intent);
	        }
	        catch   (ActivityNotFoundException e)
	        {
	          try
	          {
	            ExternalLinks.openUrl(Html53382.this.webView.getContext(), url);
	          }
	          catch (ActivityNotFoundException ignored)
	          {
	            // no app can open this download either
	          }
	        }
	      }
	    });
	    String page = "";
	    Intent intent = getIntent();
	    if (intent != null)
	      page = intent.getStringExtra("com.mivorio.dev531164.app555919.NAVIGATION_PAGE");
	    if ((page != null) && (!page.equals("")) && isWithinAssetFolder("file:///android_asset/Html53382" + page))
	    {
	      page = "file:///android_asset/Html53382" + page;
	      this.webView.loadUrl(page);
	    }
	    else
	    {
	      // Without a usable extra, WebView history saved by onSaveInstanceState wins over the
	      // default URL held in a string resource.
	      if (savedInstanceState != null)
	        this.webView.restoreState(savedInstanceState);
	      else
	        this.webView.loadUrl(getString(R.string.Html53382_webview_content));
	    }
	    // Fills the content ad slot after the page load has been started.
	    com.mivorio.dev531164.app555919.AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	  }

	  @Override
	  public boolean onCreateOptionsMenu(Menu menu)
	  {
	    getMenuInflater().inflate(R.menu.webview_options_menu, menu);
	    // Keeps the refresh item for the progress spinner, and if a page started loading before
	    // the menu existed, the spinner is shown now.
	    this.refreshItem = menu.findItem(R.id.refresh);
	    if (this.loading)
	      showProgressIndicator();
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
	    boolean result = false;
	    // Back walks the WebView history first and is consumed; only with no history, or for other
	    // keys, does the activity handle it.
	    if ((keyCode != KeyEvent.KEYCODE_BACK) || (!this.webView.canGoBack()))
	      result = super.onKeyDown(keyCode, event);
	    else {
	      this.webView.goBack();
	      result = true;
	    }
	    return result;
	  }

	  @Override
	  public boolean onOptionsItemSelected(MenuItem item)
	  {
	    boolean result;
	    switch (item.getItemId())
	    {
	    default:
	      result = super.onOptionsItemSelected(item);
	      break;
	    // Refresh reloads the current page, and onPageStarted then swaps the item for the spinner.
	    case R.id.refresh:
	      if (this.webView != null)
	        this.webView.reload();
	      result = true;
	      break;
	    }
	    return result;
	  }

	  @Override
	  protected void onPause()
	  {
	    super.onPause();
	    // Pausing the WebView and stopping cookie sync mirror onResume, which starts both again.
	    invokeWebViewMethod("onPause");
	    CookieSyncManager.getInstance().stopSync();
	  }

	  @Override
	  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	  {
	    switch (requestCode)
	    {
	    // Code 1 is the request code ChromeClient passes to requestPermissions for fine location.
	    case 1:
	      if ((this.geoCallback != null) && (this.geoOrigin != null))
	      {
	        // An empty result array counts as denied, and the final false tells the WebView not to
	        // remember the answer.
	        boolean granted = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
	        this.geoCallback.invoke(this.geoOrigin, granted, false);
	        // Clearing the pending pair makes a later result with code 1 fall through to the
	        // default handling.
	        this.geoCallback = null;
	        this.geoOrigin = null;
	        break;
	      }
	      // no pending geolocation request: fall through to the default handling
	    default:
	      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	      break;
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
	    // Saves the back and forward history into the bundle that onCreate restores when no page
	    // extra is given.
	    this.webView.saveState(outState);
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

	  private final class ChromeClient extends WebChromeClient
	  {
	    private ChromeClient()
	    {
	    }

	    @Override
	    public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
	    {
	      // Grants twice the estimated size, so a database estimated at 5,000,000 bytes gets a
	      // 10,000,000-byte quota.
	      quotaUpdater.updateQuota(2L * estimatedSize);
	    }

	    @Override
	    public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
	    {
	      if (!Html53382.this.geolocationEnabled)
	      {
	        callback.invoke(origin, false, false);
	        return;
	      }
	      // When the app already holds fine location permission, the origin is allowed at once and
	      // the callback is not stored.
	      if (ContextCompat.checkSelfPermission(Html53382.this,"android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED)
	      {
	        callback.invoke(origin, true, false);
	      }
	      else
	      {
	        // remember the request until the permission result arrives
	        Html53382.this.geoCallback = callback;
	        Html53382.this.geoOrigin = origin;
	        // If the user denied before, a dialog explains the need first, and only its positive
	        // button leads to the system request.
	        if (ActivityCompat.shouldShowRequestPermissionRationale(Html53382.this,"android.permission.ACCESS_FINE_LOCATION"))
	        {
	          String message = Html53382.this.getString(R.string.location_permission_request);
	          DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
	          {
	            @Override
	            public final void onClick(DialogInterface dialog, int which)
	            {
	              // The negative button denies the origin. The positive button falls out of the
	              // switch to the permission request below.
	              switch (which)
	              {
	              default:
	                return;
	              case DialogInterface.BUTTON_NEGATIVE:
	                Html53382.this.geoCallback.invoke(Html53382.this.geoOrigin, false, false);
	                return;
	              case DialogInterface.BUTTON_POSITIVE:
	              }
	              // Reached only from the positive button, after the switch.
	              ActivityCompat.requestPermissions(Html53382.this, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 1);
	            }
	          };
	          // Dismissing the dialog without pressing a button denies the origin.
	          DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
	          {
	            @Override
	            public final void onCancel(DialogInterface dialog)
	            {
	              Html53382.this.geoCallback.invoke(Html53382.this.geoOrigin, false, false);
	            }
	          };
	          // Both buttons share one click listener, which tells them apart by the which
	          // argument.
	          new android.support.v7.app.AlertDialog.Builder(Html53382.this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	        }
	        else
	        {
	          ActivityCompat.requestPermissions(Html53382.this, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 1);
	        }
	      }
	    }
	  }

	  private final class PageClient extends WebViewClient
	  {
	    /**
	     * Last URL this client loaded or handed to another app, and an about:blank navigation
	     * reloads it.
	     */
	    String lastUrl = "";

	    private PageClient()
	    {
	    }

	    @Override
	    public final void onLoadResource(WebView view, String url)
	    {
	    }

	    @Override
	    public final void onPageFinished(WebView view, String url)
	    {
	      // Clears the loading flag and restores the refresh icon, then flushes cookies to
	      // storage.
	      Html53382.this.loading = false;
	      if (Html53382.this.refreshItem != null)
	        MenuItemCompat.setActionView(Html53382.this.refreshItem, null);
	      CookieSyncManager.getInstance().sync();
	    }

	    @Override
	    public final void onPageStarted(WebView view, String url, Bitmap favicon)
	    {
	      // Setting the flag lets onCreateOptionsMenu show the spinner if the menu is built
	      // mid-load.
	      Html53382.this.loading = true;
	      Html53382.this.showProgressIndicator();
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

	    @Override
	    public final boolean shouldOverrideUrlLoading(WebView view, String url)
	    {
	      // Returning true tells the WebView the URL was dealt with here, and false lets the
	      // WebView load it itself.
	      if ((url != null) && (!url.equals("")))
	      {
	        Uri uri = Uri.parse(url);
	        String scheme = null;
	        if (uri != null)
	          scheme = uri.getScheme();
	        // ExternalLinks gets first claim. The method stops here only when canHandle accepts
	        // the URL and handle reports success; otherwise the scheme checks run.
	        if (ExternalLinks.canHandle(url) && ExternalLinks.handle(Html53382.this, url))
	          return true;
	        if (scheme != null)
	        {
	          // tel links open the dialer with the number filled in rather than placing a call.
	          // With no dialer a toast is shown, and the link is still consumed.
	          if (scheme.equals("tel"))
	          {
	            try
	            {
	              Intent intent = new Intent("android.intent.action.DIAL", Uri.parse(url));
	              Html53382.this.startActivity(intent);
	              this.lastUrl = url;
	              return true;
	            }
	            catch (Exception e)
	            {
	              Toast.makeText(Html53382.this.getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
	              return true;
	            }
	          }

	          // These schemes go to a viewing app, and if none can be started, the WebView tries
	          // to load the URL itself.
	          if ((scheme.equals("mailto")) || (scheme.equals("geo")) || (scheme.equals("market")))
	          {
	            try
	            {
	              Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
	              Html53382.this.startActivity(intent);
	              this.lastUrl = url;
	              return true;
	            }
	            catch (Exception e)
	            {
	              view.loadUrl(url);
	              this.lastUrl = url;
	              return true;
	            }
	          }

	          // vnd.youtube follows the same path: try an app first, then fall back to the
	          // WebView.
	          if (scheme.equals("vnd.youtube"))
	          {
	            try
	            {
	              Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
	              Html53382.this.startActivity(intent);
	              this.lastUrl = url;
	              return true;
	            }
	            catch (Exception e)
	            {
	              view.loadUrl(url);
	              this.lastUrl = url;
	              return true;
	            }
	          }
	        }
	      }
	      boolean handled;
	      // With openExternally set, asset URLs stay in the WebView and everything else goes to
	      // ExternalLinks.openUrl. It falls back to loading in the view if no app takes the URL or
	      // anything throws.
	      if (Html53382.this.openExternally)
	      {
	        try
	        {
	          if (!URLUtil.isAssetUrl(url))
	          {
	            try
	            {
	              ExternalLinks.openUrl(view.getContext(), url);
	              this.lastUrl = url;
	              handled = true;
	            }
	            catch (ActivityNotFoundException e)
	            {
	              view.loadUrl(url);
	              this.lastUrl = url;
	              handled = true;
	            }
	          }
	          else
	          {
	            view.loadUrl(url);
	            this.lastUrl = url;
	            handled = true;
	          }
	        }
	        catch (Exception e)
	        {
	          view.loadUrl(url);
	          this.lastUrl = url;
	          handled = true;
	        }
	      }
	      else if (!url.equals("file:///android_asset/webkit/"))
	      {
	        // With openExternally off, URLs other than the webkit asset folder land here.
	        // about:blank is replaced by lastUrl, and any other URL is loaded and remembered.
	        if (!url.equals("about:blank"))
	        {
	          view.loadUrl(url);
	          this.lastUrl = url;
	        }
	        else
	        {
	          // a blank page goes back to the last loaded address
	          view.loadUrl(this.lastUrl);
	        }
	        handled = true;
	      }
	      else
	      {
	        // The webkit asset folder URL returns false, leaving the WebView to load it by its own
	        // rules.
	        handled = false;
	      }
	      return handled;
	    }
	  }
}
