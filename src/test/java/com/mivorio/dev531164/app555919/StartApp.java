package com.mivorio.dev531164.app555919;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android would (the manifest's launcher), prints what its screen shows and
 * saves a picture of it to target/screenshots/launcher.png. Run: mvn -B -ntp test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	/** The manifest's launcher, started with its launch intent and brought to the screen. */
	static Activity launch() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** The options menu as the screen builds it. */
	static Menu optionsMenu(Activity activity) {
		Menu menu = shadowOf(activity).getOptionsMenu();
		return menu;
	}

	@Test
	public void start() throws Exception {
		Activity activity = launch();
		WebView webView = (WebView) activity.findViewById(R.id.webView1);

		System.out.println("Screen: " + activity.getClass().getSimpleName());
		System.out.println("Title:  " + activity.getTitle());
		System.out.println("Page:   " + webView.getUrl());
		Menu menu = optionsMenu(activity);
		for (int i = 0; i < menu.size(); i++) {
			System.out.println("Menu:   " + menu.getItem(i).getTitle());
		}

		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screenshots");
		dir.mkdirs();
		File png = new File(dir, "launcher.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: " + png.getAbsolutePath());

		assertEquals(activity.getString(R.string.Html50152_activity_title), activity.getTitle().toString());
		assertEquals(activity.getString(R.string.Html50152_webview_content), webView.getUrl());
	}
}
