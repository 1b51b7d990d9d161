/*
 * Checks each group-2 screen end to end. The launcher's menu opens it with a fresh AudioService
 * bound, its first row must play when tapped, and asking for that row's track info must show a
 * dialog titled with the track. runStartedServices stands in for the framework by passing each
 * started intent to the bound player or to a new playlist manager. The test sets the shared app
 * and audioService fields before any helper reads them. The media provider gives every source a
 * 2000 ms duration, so any URL can be prepared.
 */
package com.mivorio.dev531164.app555919;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Audio group 2: each screen opens from the launcher's menu, plays a track and shows its info. */
@RunWith(RobolectricTestRunner.class)
public class AudioGroup2Test {
	/**
	 * Simple class names of the screens; each names its <name>_activity_title menu label and must
	 * match the class the menu starts.
	 */
	private static final String[] SCREENS = {"Audio179757", "Audio179759", "Audio179766", "Audio179770", "Audio179776", "Audio179782", "Audio179789", "Audio179791"};

	/**
	 * Assigned at the start of the test, before runStartedServices reads it.
	 */
	private Application app;
	private AudioService audioService;

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the services the screen started: its playlist manager's requests and the player's. */
	private void runStartedServices() throws Exception {
		// The looper is idled only after each intent, so the caller must have idled first, as
		// openFromLauncher does; each idle picks up services started by the previous intent.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
			Class<?> cls = Class.forName(intent.getComponent().getClassName());
			if (cls == AudioService.class) {
				audioService.onStartCommand(intent, 0, 1);
			} else if (cls.getSimpleName().endsWith("_PlaylistManager")) {
				Object manager = Robolectric.buildService(cls.asSubclass(android.app.Service.class)).create().get();
				Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(manager, intent);
			}
		}
	}

	/** Opens the screen titled title from the launcher's options menu. */
	private Activity openFromLauncher(String title) throws Exception {
		Activity launcher = StartApp.launch();
		Menu menu = StartApp.optionsMenu(launcher);
		// The last matching entry wins; if none matches, the assertion fails with the title as its
		// message.
		MenuItem entry = null;
		for (int i = 0; i < menu.size(); i++)
			if (title.contentEquals(menu.getItem(i).getTitle()))
				entry = menu.getItem(i);
		assertNotNull(title, entry);
		launcher.onOptionsItemSelected(entry);
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// Built from the launcher's intent so the screen gets its extras; setup runs create
		// through resume.
		Activity screen = Robolectric.buildActivity(cls, intent).setup().get();
		idle();
		return screen;
	}

	/** The list's row at index, laid out anew (a changed list has no positions until then). */
	private static View row(RecyclerView list, int index) {
		// measure(0, 0) passes UNSPECIFIED specs, so the list takes the height its rows need
		// before the 480 by 800 layout gives each row a position.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		return list.findViewHolderForAdapterPosition(index).itemView;
	}

	@Test
	public void eachScreenOpensFromTheMenuPlaysAndShowsTrackInfo() throws Exception {
		app = RuntimeEnvironment.getApplication();
		LocalAudioServer.start();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		for (String name : SCREENS) {
			audioService = Robolectric.buildService(AudioService.class).create().get();
			// Registered for the component, not for a particular intent, so any bind to
			// AudioService receives this player's binder.
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
					audioService.onBind(new Intent()));
			String title = app.getString(app.getResources().getIdentifier(name + "_activity_title", "string", app.getPackageName()));
			Activity screen = openFromLauncher(title);
			assertEquals(name, screen.getClass().getSimpleName());
			runStartedServices();

			RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
			// Six rows are expected on every screen in this group.
			assertEquals(name, 3 + 3, list.getAdapter().getItemCount());
			View row = row(list, 0);
			assertEquals("Tone A 440", ((TextView) row.findViewById(R.id.row_title)).getText().toString());

			row.performClick();
			runStartedServices();
			assertTrue(name, audioService.isPlaying());
			// Row 0 must now be the playlist's current index, not only some playing item.
			assertEquals(name, 0, audioService.getPlaylist().getCurrentIndex());
			assertEquals(name, View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

			// The context menu is built straight into a ContextMenuBuilder rather than by a long
			// click, so no menu dialog is shown and the item is chosen through
			// onContextItemSelected.
			ContextMenuBuilder menu = new ContextMenuBuilder(screen);
			row(list, 0).createContextMenu(menu);
			MenuItem info = null;
			for (int i = 0; i < menu.size(); i++)
				if (menu.getItem(i).getTitle().toString().equals(screen.getString(R.string.audio_context_menu_track_info)))
					info = menu.getItem(i);
			screen.onContextItemSelected(info);
			Dialog dialog = null;
			// Polls for up to 20 seconds at 20 ms steps, skipping any ProgressDialog the screen
			// shows while the info loads.
			for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
				idle();
				dialog = ShadowDialog.getLatestDialog();
				if (dialog != null && !(dialog instanceof ProgressDialog) && dialog.isShowing())
					break;
			}
			TextView shown = (TextView) dialog.findViewById(R.id.title_text);
			assertTrue(name + ": " + shown.getText(), shown.getText().toString().startsWith("Tone A 440"));
			// Dismissing and finishing leave no showing dialog from this screen to be mistaken for
			// the next screen's.
			dialog.dismiss();
			screen.finish();
			idle();
		}
	}
}
