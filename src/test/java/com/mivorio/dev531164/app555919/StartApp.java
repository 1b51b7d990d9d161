/*
 * Boots the launcher activity from the manifest's launch intent, prints its title, page and menu,
 * and draws its decor view into a PNG. For a named screen, open picks the launcher's menu item
 * whose title is that screen's title string and builds the activity that item started. It then
 * plays the system's part for services: a bind to AudioService is answered by one instance created
 * here, and every service started along the way is run by hand until none are left.
 */
package com.mivorio.dev531164.app555919;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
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
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app as Android would (the manifest's launcher), prints what its screen shows and
 * saves a picture of it to target/screenshots/launcher.png. Run: mvn -B -ntp test -Dtest=StartApp
 * With -Dscreen=NAME (e.g. Audio179758) it then opens that screen from the launcher's menu, with
 * the local stand-in server running, and saves target/screenshots/NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	/** The manifest's launcher, started with its launch intent and brought to the screen. */
	static Activity launch() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// Resolves the manifest's main launcher activity; a manifest without one gives null, and
		// the next line fails.
		Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
		// Runs tasks posted to the main looper during setup, so the screen has settled before it
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** The options menu as the screen builds it. */
	static Menu optionsMenu(Activity activity) {
		Menu menu = shadowOf(activity).getOptionsMenu();
		return menu;
	}

	static void save(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		// The decor view has a size only because setup() made the activity visible and laid it
		// out; a zero width or height makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screenshots");
		dir.mkdirs();
		File png = new File(dir, name + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality value of 100 is ignored.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: " + png.getAbsolutePath());
	}

	/** Opens the screen picked from the launcher's menu; Android's part: the services it starts run. */
	static Activity open(Activity launcher, String name) throws Exception {
		Menu menu = optionsMenu(launcher);
		// A name with no matching string resource gives id 0, and getString then throws.
		String title = launcher.getString(launcher.getResources().getIdentifier(name + "_activity_title", "string", launcher.getPackageName()));
		for (int i = 0; i < menu.size(); i++) {
			if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
				launcher.onOptionsItemSelected(menu.getItem(i));
			}
		}
		// Null when no menu item matched, which fails at the next use.
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		Application app = RuntimeEnvironment.getApplication();
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		// Robolectric starts no real service on bindService; registering this binder connects the
		// screen's bind to the same instance the loop below sends start commands to.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(intent));
		// Every data source reports a 60000 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		@SuppressWarnings("unchecked")
		Activity screen = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// Started services queue up; each is taken in order, and the looper idles after it, so
		// services started by another service run too, while services of other kinds are skipped.
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
			Class<?> cls = Class.forName(started.getComponent().getClassName());
			if (cls == AudioService.class) {
				service.onStartCommand(started, 0, 1);
			} else if (android.app.IntentService.class.isAssignableFrom(cls)) {
				Object worker = Robolectric.buildService(cls.asSubclass(android.app.Service.class), started).create().get();
				// getDeclaredMethod finds onHandleIntent only if the class declares it itself; it
				// is protected, hence the reflection, and here it runs synchronously on the test
				// thread.
				java.lang.reflect.Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(worker, started);
			}
		}
		return screen;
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

		save(activity, "launcher");

		assertEquals(activity.getString(R.string.Html50152_activity_title), activity.getTitle().toString());
		assertEquals(activity.getString(R.string.Html50152_webview_content), webView.getUrl());

		String name = System.getProperty("screen");
		if (name != null && !name.isEmpty()) {
			LocalAudioServer.start();
			Activity screen = open(activity, name);
			System.out.println("Screen: " + screen.getClass().getSimpleName());
			System.out.println("Title:  " + screen.getTitle());
			RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
			// Screens without a recycler print no tracks.
			for (int i = 0; list != null && i < list.getAdapter().getItemCount(); i++) {
				AudioItem item = ((PlaylistAdapter) list.getAdapter()).getItem(i);
				System.out.println("Track:  " + item.title + "  (" + item.uri + ")");
			}
			save(screen, name);
		}
	}
}
