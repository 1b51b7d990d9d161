package com.mivorio.dev531164.app555919;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HtmlScreensTest {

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
			String simple = name.substring(name.lastIndexOf('.') + 1);
			if (!simple.startsWith("Html")) {
				continue;
			}
			String title = launcher.getString(launcher.getResources().getIdentifier(simple + "_activity_title", "string", launcher.getPackageName()));
			String page = launcher.getString(launcher.getResources().getIdentifier(simple + "_webview_content", "string", launcher.getPackageName()));
			assertTrue(launcher.onOptionsItemSelected(itemTitled(menu, title)));
			Intent started = shadowOf(launcher).getNextStartedActivity();
			assertEquals(name, started.getComponent().getClassName());

			@SuppressWarnings("unchecked")
			Activity screen = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name), started).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(title, screen.getTitle().toString());
			assertEquals(page, ((WebView) screen.findViewById(R.id.webView1)).getUrl());
		}
	}
}
