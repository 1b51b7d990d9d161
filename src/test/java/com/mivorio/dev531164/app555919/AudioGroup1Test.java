/*
 * Drives each group-1 audio screen through Robolectric the way a user would. The launcher's
 * options menu starts the screen, and a fresh AudioService is bound to it. runStartedServices then
 * stands in for the framework: it hands each started intent either to a newly built playlist
 * manager's onHandleIntent or to the bound player's onStartCommand. The audioService field is set
 * before each screen is built, so the binding and the started commands reach the same player. Two
 * more tests use open to check a rotation during a track-info read, and that the time view stays
 * visible after a paused screen is destroyed.
 */
package com.mivorio.dev531164.app555919;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** Audio screens of group 1: each opens from the launcher's menu, lists its playlist, plays a row and shows track info. */
@RunWith(RobolectricTestRunner.class)
public class AudioGroup1Test {
	/**
	 * Simple class names of the screens; each also names the string resource <name>_activity_title
	 * that labels its entry in the launcher's menu.
	 */
	private static final String[] SCREENS = {"Audio179738", "Audio179742", "Audio179744", "Audio179745", "Audio179746", "Audio179750", "Audio179751", "Audio179755"};

	private final Application app = RuntimeEnvironment.getApplication();
	private AudioService audioService;

	/**
	 * Returns the first item whose title, turned to a string, equals title exactly, so a missing
	 * or differently worded entry fails the test instead of returning null.
	 */
	private static MenuItem itemTitled(Menu menu, String title) {
		for (int i = 0; i < menu.size(); i++)
			if (title.equals(String.valueOf(menu.getItem(i).getTitle())))
				return menu.getItem(i);
		throw new AssertionError("no menu item " + title);
	}

	/**
	 * Runs every task already due on the paused main looper, without moving the clock forward.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs what the screen started: its playlist manager's jobs and the player's commands. */
	private void runStartedServices() throws Exception {
		// Idling first lets intents posted during the screen's startup reach the started-service
		// queue before the loop reads it.
		idle();
		// The loop idles after each intent, so services started by a handled intent are picked up
		// in the same call. It ends once the queue is empty, and intents for any other component
		// are taken off the queue and ignored.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
			String name = intent.getComponent().getClassName();
			if (name.endsWith("_PlaylistManager")) {
				Class<?> cls = Class.forName(name);
				// Each intent gets a new manager, created through its lifecycle so its context is
				// attached. onHandleIntent is then called directly on the test thread.
				Object manager = Robolectric.buildService(cls.asSubclass(android.app.Service.class)).create().get();
				Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(manager, intent);
			} else if (name.equals(AudioService.class.getName())) {
				// Flags 0 and start id 1 for every command; this is the player bound to the
				// screen, so its state is what the assertions read.
				audioService.onStartCommand(intent, 0, 1);
			}
		}
	}

	/** Picks "Track info" in the row's context menu and waits for the info dialog on the row's track. */
	private static Dialog trackInfo(Activity screen, RecyclerView list, int row) throws Exception {
		// The row's title is read first so the matching info dialog can be recognised by the start
		// of its title text.
		String title = ((PlaylistAdapter) list.getAdapter()).getItem(row).title;
		assertTrue(list.findViewHolderForAdapterPosition(row).itemView.performLongClick());
		// The long click shows the context menu as an AlertDialog, and its item 0 is clicked as
		// the track-info entry.
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		items.performItemClick(null, 0, 0);
		// Polls up to 2000 times with a 5 ms sleep, so about ten seconds plus idle time, because
		// the info reaches the main thread from other work.
		for (int i = 0; i < 2000; i++) {
			Thread.sleep(5);
			idle();
			Dialog latest = ShadowDialog.getLatestDialog();
			// A showing dialog without a title_text view, such as the context menu, yields null
			// and keeps the loop polling.
			TextView shown = latest != null && latest.isShowing() ? (TextView) latest.findViewById(R.id.title_text) : null;
			if (shown != null && shown.getText().toString().startsWith(title)) {
				((android.support.v7.app.AlertDialog) latest).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				// Lets the positive button's dismissal run before the dialog is removed.
				idle();
				// Android prepares a dialog on every showDialog, Robolectric only when it creates it
				screen.removeDialog(2);
				return latest;
			}
		}
		throw new AssertionError(screen.getClass().getSimpleName() + ": no track info for row " + row);
	}

	@Test
	public void eachScreenOpensFromTheLaunchersMenuPlaysARowAndShowsTrackInfo() throws Exception {
		// The base URL is built from the port the server actually got, so the media info below is
		// registered for the exact source the remote row plays.
		String server = "http://localhost:" + LocalAudioServer.start().getPort();
		// Gives the shadow player a 4000 ms duration for that file, which ShadowMediaPlayer needs
		// before it can prepare the source.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server + "/audio/tone-c523.mp3"), new ShadowMediaPlayer.MediaInfo(4000, 0));
		Activity launcher = StartApp.launch();
		Menu menu = StartApp.optionsMenu(launcher);
		for (String simple : SCREENS) {
			String title = launcher.getString(launcher.getResources().getIdentifier(simple + "_activity_title", "string", launcher.getPackageName()));
			assertTrue(launcher.onOptionsItemSelected(itemTitled(menu, title)));
			// The launcher only records the intent; the screen is built from it below, so it
			// receives the same component and extras.
			Intent started = shadowOf(launcher).getNextStartedActivity();

			// A new player for each screen, registered as the binder that a bindService with this
			// intent receives.
			audioService = Robolectric.buildService(AudioService.class).create().get();
			Intent bind = new Intent("com.mivorio.dev531164.app555919.audio.action.START", null, app, AudioService.class);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, AudioService.class), audioService.onBind(bind));
			@SuppressWarnings("unchecked")
			ActivityController<? extends Activity> controller = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(started.getComponent().getClassName()), started).setup();
			Activity screen = controller.get();
			runStartedServices();
			assertEquals(simple, title, screen.getTitle().toString());

			// the list: the bundled track, the remote file, the live stream and the feed's three episodes
			RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
			// An exact 480 by 1600 layout binds view holders for the rows used below; without a
			// layout, findViewHolderForAdapterPosition has no positions to return.
			list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
			list.layout(0, 0, 480, 1600);
			assertEquals(simple, 6, list.getAdapter().getItemCount());

			// a tap on the remote file's row plays it
			list.findViewHolderForAdapterPosition(1).itemView.performClick();
			runStartedServices();
			// Playing is only reached after runStartedServices has delivered the tap's command to
			// the bound player.
			assertEquals(simple, AudioService.PlaybackState.Playing, audioService.getState());
			assertEquals(simple, "Tone C 523", audioService.getCurrentItem().title);

			// the context menu's track info: the live stream's status page, the bundled track's details
			TextView status = (TextView) trackInfo(screen, list, 2).findViewById(R.id.shoutcast_text);
			assertEquals(simple, View.VISIBLE, status.getVisibility());
			assertTrue(simple, status.getText().toString().contains(screen.getString(R.string.metadata_status_online)));
			TextView description = (TextView) trackInfo(screen, list, 0).findViewById(R.id.description_text);
			assertEquals(simple, "A bundled track", description.getText().toString());

			// Tears the screen down before the next iteration builds and binds another.
			controller.pause().stop().destroy();
		}
	}

	/** Opens a screen bound to a new player, with its playlist listed. */
	private ActivityController<? extends Activity> open(Class<? extends Activity> screenClass) throws Exception {
		// Only a running server is needed here, not its port.
		LocalAudioServer.start();
		audioService = Robolectric.buildService(AudioService.class).create().get();
		Intent bind = new Intent("com.mivorio.dev531164.app555919.audio.action.START", null, app, AudioService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, AudioService.class), audioService.onBind(bind));
		// Built without an intent, unlike the launcher path in the first test.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(screenClass).setup();
		runStartedServices();
		RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1600);
		return controller;
	}

	@Test
	public void rotationWhileABundledTracksInfoIsFetchedBeforeThePlaylistLoads() throws Exception {
		ActivityController<? extends Activity> controller = open(Audio179746.class);
		RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
		// the bundled track's details are still being read when the screen turns
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		assertTrue(list.findViewHolderForAdapterPosition(0).itemView.performLongClick());
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		// recreate destroys this instance and builds a new one through the same controller, so the
		// list must be looked up again afterwards.
		controller.recreate();
		Activity screen = controller.get();
		// Android shows again the managed progress dialog (Robolectric keeps no managed dialogs,
		// so the test does the framework's part) while the playlist is still loading
		screen.showDialog(3);
		runStartedServices();
		list = (RecyclerView) screen.findViewById(R.id.recycler);
		// The new instance must still list all six rows despite the pending read and the progress
		// dialog shown again.
		assertEquals(6, list.getAdapter().getItemCount());
	}

	@Test
	public void theTimeStopsBlinkingWhenAPausedScreenIsClosed() throws Exception {
		String server = "http://localhost:" + LocalAudioServer.start().getPort();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server + "/audio/tone-c523.mp3"), new ShadowMediaPlayer.MediaInfo(4000, 0));
		ActivityController<? extends Activity> controller = open(Audio179751.class);
		Activity screen = controller.get();
		((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(1).itemView.performClick();
		runStartedServices();
		screen.findViewById(R.id.pause).performClick();
		runStartedServices();
		assertEquals(AudioService.PlaybackState.Paused, audioService.getState());
		View time = screen.findViewById(R.id.time_current);
		controller.pause().stop().destroy();
		// Four steps of 250 ms, one second in all; the view must be visible after every step, not
		// only after the last.
		for (int i = 0; i < 4; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			assertEquals(View.VISIBLE, time.getVisibility());
		}
	}
}
