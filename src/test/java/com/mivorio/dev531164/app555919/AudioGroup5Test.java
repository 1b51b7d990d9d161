/*
 * Opens each audio screen in SCREENS from the launcher's options menu. It checks that the screen's
 * playlist fills, that tapping the first row plays through AudioService, and that the context
 * menu's track-info entry shows a dialog naming the track. Robolectric records started activities
 * and services instead of running them. So the test builds each screen itself and drains the
 * started-service queue by hand: playlist-manager jobs go to a freshly built manager, and player
 * commands go to the current AudioService. One launcher and its menu serve every screen, while a
 * new AudioService is built and bound for each one.
 */
package com.mivorio.dev531164.app555919;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The audio screens of group 5, each opened from the launcher's menu as a user would. */
@RunWith(RobolectricTestRunner.class)
public class AudioGroup5Test {

	private static final String[] SCREENS = {"Audio179838", "Audio179840", "Audio179843", "Audio179844", "Audio179845", "Audio179847", "Audio179849", "Audio179850"};

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Replaced for every screen; runStartedServices hands AudioService intents to whichever
	 * instance is current.
	 */
	private AudioService audioService;

	@Test
	public void eachScreenOpensFromTheMenuPlaysATrackAndShowsItsInfo() throws Exception {
		LocalAudioServer.start();
		// Robolectric's player plays nothing: every source lasts 3 s and is prepared at once
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		// The launcher and its options menu are created once and reused by every pass of the loop.
		Activity launcher = StartApp.launch();
		Menu menu = StartApp.optionsMenu(launcher);
		for (String name : SCREENS) {
			audioService = Robolectric.buildService(AudioService.class).create().get();
			// A bind with an intent of exactly this action and component now returns this pass's
			// binder, so the screen drives the same service the assertions read.
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
					new Intent("com.mivorio.dev531164.app555919.audio.action.START", null, app, AudioService.class),
					new ComponentName(app, AudioService.class), audioService.onBind(new Intent()));

			// The entry's title is "Audio " followed by the name from its sixth character on:
			// "Audio179838" gives "Audio 179838".
			MenuItem entry = itemTitled(menu, "Audio " + name.substring(5));
			assertTrue(launcher.onOptionsItemSelected(entry));
			// The start is only recorded, so the screen is built from that intent and setup()
			// takes it through create, start and resume.
			Intent started = shadowOf(launcher).getNextStartedActivity();
			assertEquals("com.mivorio.dev531164.app555919." + name, started.getComponent().getClassName());
			@SuppressWarnings("unchecked")
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(
					(Class<? extends Activity>) Class.forName(started.getComponent().getClassName()), started).setup();
			Activity screen = controller.get();
			// The item count below is checked only after this has run whatever the screen started,
			// the playlist manager included.
			runStartedServices();

			// the playlist: three tracks and the feed's three episodes
			RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
			assertEquals(name, 6, list.getAdapter().getItemCount());

			// a row plays
			list.measure(0, 0);
			// Without a measure and layout pass RecyclerView has bound no rows, and
			// findViewHolderForAdapterPosition would return null.
			list.layout(0, 0, 480, 800);
			list.findViewHolderForAdapterPosition(0).itemView.performClick();
			runStartedServices();
			assertTrue(name, audioService.isPlaying());
			assertEquals(name, "Tone A 440", audioService.getCurrentItem().title);

			// the context menu's track info, read from the bundled track
			MenuItem info = contextMenuItem(screen, 0, 6);
			assertTrue(screen.onContextItemSelected(info));
			// The wait accepts only a showing dialog that contains title_text, so an older dialog
			// without that view does not end it.
			Dialog dialog = awaitDialogWith(R.id.title_text);
			assertTrue(name, ((TextView) dialog.findViewById(R.id.title_text)).getText().toString().startsWith("Tone A 440"));
			dialog.dismiss();

			// Playback is stopped through the same command path the screen uses, before the screen
			// is paused, stopped and destroyed.
			audioService.onStartCommand(new Intent(audioService.getStopAction()), 0, 1);
			controller.pause().stop().destroy();
			idle();
		}
	}

	/**
	 * Runs every task already due on the main looper; posted callbacks and broadcast deliveries
	 * happen only when this is called.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs what the screen asked of its playlist manager and of the player, till nothing is left. */
	private void runStartedServices() throws Exception {
		// Main-thread work is flushed first, since that work may be what starts the services.
		idle();
		Intent intent;
		// Handling one intent can start another, so the loop ends only when Robolectric's queue of
		// started services is empty.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// An intent with no component yields null and falls through both branches, so it is
			// dropped.
			String cls = intent.getComponent() == null ? null : intent.getComponent().getClassName();
			if (cls != null && cls.endsWith("_PlaylistManager")) {
				@SuppressWarnings("unchecked")
				IntentService manager = Robolectric.buildService((Class<? extends IntentService>) Class.forName(cls), intent).create().get();
				Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(manager, intent);
			} else if (AudioService.class.getName().equals(cls)) {
				audioService.onStartCommand(intent, 0, 1);
			}
			idle();
		}
	}

	/**
	 * Returns the first item whose title matches exactly; String.valueOf turns a null title into
	 * the text null, and no match fails the test.
	 */
	private static MenuItem itemTitled(Menu menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
				return menu.getItem(i);
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	/** The item of group in the context menu the screen builds for the row at index. */
	private MenuItem contextMenuItem(Activity screen, int index, int group) {
		RoboMenu items = new RoboMenu(screen);
		// Menu calls are forwarded to the RoboMenu, which records the added items. Methods
		// declared on ContextMenu itself return the proxy, so chained header calls keep working.
		// The cast below requires the screen to implement PlaylistAdapter.ContextMenuListener.
		ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ContextMenu.class},
				(proxy, method, args) -> method.getDeclaringClass() == ContextMenu.class ? proxy : method.invoke(items, args));
		((PlaylistAdapter.ContextMenuListener) screen).onCreateItemContextMenu(menu, index);
		for (int i = 0; i < items.size(); i++) {
			if (items.getItem(i).getGroupId() == group) {
				return items.getItem(i);
			}
		}
		throw new AssertionError("no context menu item of group " + group);
	}

	/** Waits for the track-info task and the dialog it fills. */
	private static Dialog awaitDialogWith(int viewId) throws InterruptedException {
		// Up to 400 rounds of 50 ms, about 20 s. The looper is idled each round so work posted
		// back from another thread is delivered.
		for (int i = 0; i < 400; i++) {
			idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing() && dialog.findViewById(viewId) != null) {
				return dialog;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no track info");
	}
}
