/*
 * Checks the HTML screens against their resources. The launcher must be entry 0 of
 * activity_000_classes, and each Html class in that array must open from the launcher's menu with
 * the title and page URL its resources name. Link handling is tried through the screen's
 * WebViewClient with and without an app to take each link; otherAppAnswers installs those apps
 * into Robolectric's package manager. Further tests cover the back key walking the recorded page
 * history, the refresh item's progress view, and where a download listener sends a file.
 */
package com.mivorio.dev531164.app555919;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HtmlScreensTest {

	/**
	 * Returns the first item whose title matches exactly; no match fails the test.
	 */
	private static MenuItem itemTitled(Menu menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
				return menu.getItem(i);
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	@Test
	public void launcherOpensFromTheManifestWithItsPage() throws Exception {
		Activity launcher = StartApp.launch();
		// The launcher's class must be entry 0 of activity_000_classes, and its page the Html50152
		// index asset.
		assertEquals(launcher.getResources().getStringArray(R.array.activity_000_classes)[0], launcher.getClass().getName());
		assertEquals(launcher.getString(R.string.Html50152_activity_title), launcher.getTitle().toString());
		assertEquals("file:///android_asset/Html50152/index.html", ((WebView) launcher.findViewById(R.id.webView1)).getUrl());
	}

	@Test
	public void everyScreenOpensFromTheLaunchersMenuWithItsPage() throws Exception {
		Activity launcher = StartApp.launch();
		Menu menu = StartApp.optionsMenu(launcher);
		String[] classes = launcher.getResources().getStringArray(R.array.activity_000_classes);
		for (String name : classes) {
			// For example, a name ending in .Html50152 gives Html50152; names whose simple part
			// does not start with Html are skipped.
			String simple = name.substring(name.lastIndexOf('.') + 1);
			if (!simple.startsWith("Html")) {
				continue;
			}
			// Resource names come from the simple name, such as Html50152_activity_title and
			// Html50152_webview_content. A missing one gives id 0, and getString then throws and
			// fails the test.
			String title = launcher.getString(launcher.getResources().getIdentifier(simple + "_activity_title", "string", launcher.getPackageName()));
			String page = launcher.getString(launcher.getResources().getIdentifier(simple + "_webview_content", "string", launcher.getPackageName()));
			assertTrue(launcher.onOptionsItemSelected(itemTitled(menu, title)));
			Intent started = shadowOf(launcher).getNextStartedActivity();
			assertEquals(name, started.getComponent().getClassName());

			@SuppressWarnings("unchecked")
			Activity screen = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name), started).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(title, screen.getTitle().toString());
			// The _webview_content string must be exactly the URL the WebView loaded.
			assertEquals(page, ((WebView) screen.findViewById(R.id.webView1)).getUrl());
		}
	}

	/**
	 * Gives each installed app its own package name; it is incremented before use, so the first
	 * name ends in 1.
	 */
	private static int apps;

	/**
	 * Installs another app that answers the action for the URL's scheme (and the type, if given).
	 * By default nothing answers: with checkActivities on, starting an intent then throws.
	 */
	private static void otherAppAnswers(String action, String url, String type) throws Exception {
		IntentFilter filter = new IntentFilter(action);
		// An implicit startActivity matches only filters that include CATEGORY_DEFAULT; without it
		// the installed app would never answer.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Only the scheme is matched, for example tel for a tel: URL, so any URL with that scheme
		// resolves to this app.
		filter.addDataScheme(Uri.parse(url).getScheme());
		if (type != null) {
			// addDataType throws for a malformed MIME type, which is why the method declares
			// throws Exception.
			filter.addDataType(type);
		}
		ComponentName app = new ComponentName("org.example.other" + ++apps, "org.example.other.Viewer");
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		// The activity must exist before its filter is added; from then on intents resolve against
		// this filter.
		pm.addActivityIfNotPresent(app);
		pm.addIntentFilterForActivity(app, filter);
	}

	@Test
	public void linksGoToTheAppThatTakesThem() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Activity screen = StartApp.launch();
		WebView webView = (WebView) screen.findViewById(R.id.webView1);
		WebViewClient client = shadowOf(webView).getWebViewClient();

		// tel: no dialer answers -> a toast, and the WebView stays on its page; then a dialer answers
		assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+15550100"));
		// The client returns true, so it has handled the link itself, even when all it can do is
		// show the toast.
		assertEquals(screen.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getNextStartedActivity());
		otherAppAnswers(Intent.ACTION_DIAL, "tel:+15550100", null);
		assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+15550100"));
		Intent dial = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+15550100", dial.getDataString());

		for (String url : new String[] {"mailto:someone@example.org", "geo:0,0?q=Main+Street",
				"market://details?id=org.example", "vnd.youtube:abc"}) {
			// Each URL gets its own installed app for its scheme before the client is asked to
			// open it.
			otherAppAnswers(Intent.ACTION_VIEW, url, null);
			assertTrue(client.shouldOverrideUrlLoading(webView, url));
			Intent started = shadowOf(screen).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, started.getAction());
			assertEquals(url, started.getDataString());
		}

		// a web link: the WebView loads it while no app takes it, another app once one does
		String web = "https://www.example.org/";
		// Returns true here too; with no app for https, the client loads the link in this WebView
		// itself.
		assertTrue(client.shouldOverrideUrlLoading(webView, web));
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertEquals(web, webView.getUrl());
		otherAppAnswers(Intent.ACTION_VIEW, web, null);
		// Returns to the asset page, so the getUrl check below shows the WebView did not load the
		// link once an app took it.
		webView.loadUrl("file:///android_asset/Html50152/index.html");
		assertTrue(client.shouldOverrideUrlLoading(webView, web));
		assertEquals(web, shadowOf(screen).getNextStartedActivity().getDataString());
		assertEquals("file:///android_asset/Html50152/index.html", webView.getUrl());
	}

	@Test
	public void backWalksThePageHistoryBeforeLeaving() throws Exception {
		Activity screen = StartApp.launch();
		WebView webView = (WebView) screen.findViewById(R.id.webView1);
		String page2 = "file:///android_asset/Html50152/page2.html";
		// Robolectric's WebView keeps no history of its own: the test records each page it shows
		shadowOf(webView).pushEntryToHistory(webView.getUrl());
		// An asset link loads in place; the entry pushed next gives the WebView two recorded pages
		// to go back through.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, page2));
		assertEquals(page2, webView.getUrl());
		shadowOf(webView).pushEntryToHistory(page2);

		// The first back goes to the previous page and keeps the screen; with one page left, the
		// second back finishes it.
		pressBack(screen);
		assertEquals("file:///android_asset/Html50152/index.html", webView.getUrl());
		assertFalse(screen.isFinishing());
		pressBack(screen);
		assertTrue(screen.isFinishing());
	}

	private static void pressBack(Activity screen) {
		// A full press, down then up, and then an idle so any work the press posted runs.
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void refreshReloadsWithTheProgressViewWhileLoading() throws Exception {
		Activity screen = StartApp.launch();
		WebView webView = (WebView) screen.findViewById(R.id.webView1);
		WebViewClient client = shadowOf(webView).getWebViewClient();
		MenuItem refresh = StartApp.optionsMenu(screen).findItem(R.id.refresh);

		assertTrue(screen.onOptionsItemSelected(refresh));
		assertEquals(1, shadowOf(webView).getReloadInvocations());
		client.onPageStarted(webView, webView.getUrl(), null);
		// Between page start and finish the refresh item shows a ProgressBar as its action view,
		// and none afterwards.
		assertTrue(refresh.getActionView() instanceof ProgressBar);
		client.onPageFinished(webView, webView.getUrl());
		assertNull(refresh.getActionView());
	}

	@Test
	public void aDownloadGoesToAViewerElseToExternalLinks() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Activity screen = StartApp.launch();
		WebView webView = (WebView) screen.findViewById(R.id.webView1);
		String file = "https://www.example.org/report.pdf";
		// no app for the type nor for the URL: nothing starts and the screen stays
		Activity other = Robolectric.buildActivity(Html53325.class).setup().get();
		// A separate Html53325 screen receives the download. Its arguments are the URL, an empty
		// user agent and disposition, the MIME type and a length of 100.
		shadowOf((WebView) other.findViewById(R.id.webView1)).getDownloadListener().onDownloadStart(file, "", "", "application/pdf", 100);
		assertNull(shadowOf(other).getNextStartedActivity());
		assertFalse(other.isFinishing());

		// no viewer for the type: ExternalLinks hands the URL on
		otherAppAnswers(Intent.ACTION_VIEW, file, null);
		// An app registered for the URL's scheme only: the started intent carries the data but no
		// type.
		shadowOf(webView).getDownloadListener().onDownloadStart(file, "", "", "application/pdf", 100);
		Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertNull(started.getType());

		// a viewer for the type takes it
		otherAppAnswers(Intent.ACTION_VIEW, file, "application/pdf");
		// Once an app also matches application/pdf, the started intent carries both the type and
		// the URL.
		shadowOf(webView).getDownloadListener().onDownloadStart(file, "", "", "application/pdf", 100);
		started = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("application/pdf", started.getType());
		assertEquals(file, started.getDataString());
	}
}
