/*
 * Runs the group-3 screens one after another from one launcher. Each is opened from the options
 * menu with a newly bound AudioService. Its first row must carry the first entry of the screen's
 * <name>_track_titles array and play when tapped, and the first three rows must each show track
 * info through their context menus. pump stands in for the framework's service delivery,
 * trackInfoDialog waits for the info dialog, and the audioService field is set anew for each
 * screen before either runs. Every media source gets a 60000 ms duration from the provider.
 */
package com.mivorio.dev531164.app555919;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Audio screens of group 3, each opened from the launcher's menu: it plays a row and shows track info. */
@RunWith(RobolectricTestRunner.class)
public class AudioGroup3Test {

	/**
	 * Simple class names; each screen also has <name>_activity_title and <name>_track_titles
	 * resources looked up by that name.
	 */
	private static final String[] SCREENS = {"Audio179792", "Audio179795", "Audio179796", "Audio179798", "Audio179799", "Audio179800", "Audio179801", "Audio179803"};

	private final Application app = RuntimeEnvironment.getApplication();
	private AudioService audioService;

	/** Runs the main looper and hands the services the screen starts to the audio service and the playlist manager. */
	private void pump() throws Exception {
		// At most 50 rounds, so services that keep starting others cannot hang the test; it
		// returns as soon as no started intent is left.
		for (int round = 0; round < 50; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent started = shadowOf(app).getNextStartedService();
			if (started == null) return;
			Class<?> cls = Class.forName(started.getComponent().getClassName());
			if (cls == AudioService.class) {
				audioService.onStartCommand(started, 0, 1);
			} else if (cls.getSimpleName().endsWith("_PlaylistManager")) {
				Object manager = Robolectric.buildService(cls.asSubclass(android.app.Service.class)).create().get();
				Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(manager, started);
			}
		}
	}

	/** The track-info dialog, once the screen's task has delivered (it runs off the main thread). */
	private Dialog trackInfoDialog() throws Exception {
		// 200 polls with 50 ms sleeps, about ten seconds. Either AlertDialog class is accepted,
		// but only one that is showing and holds title_text counts, which excludes the context
		// menu.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Dialog d = ShadowDialog.getLatestDialog();
			if (d instanceof android.support.v7.app.AlertDialog || d instanceof AlertDialog) {
				if (d.isShowing() && d.findViewById(R.id.title_text) != null) return d;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no track info");
	}

	@Test
	public void eachScreenOpensFromTheMenuPlaysARowAndShowsTrackInfo() throws Exception {
		LocalAudioServer.start();
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(60000, 0);
			}
		});
		Activity launcher = StartApp.launch();
		Menu menu = StartApp.optionsMenu(launcher);
		for (String screen : SCREENS) {
			audioService = Robolectric.buildService(AudioService.class).create().get();
			Intent bind = new Intent("com.mivorio.dev531164.app555919.audio.action.START", null, app, AudioService.class);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
					new ComponentName(app, AudioService.class), audioService.onBind(bind));

			String title = launcher.getString(launcher.getResources().getIdentifier(screen + "_activity_title", "string", launcher.getPackageName()));
			MenuItem entry = null;
			for (int i = 0; i < menu.size(); i++)
				if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) entry = menu.getItem(i);
			assertNotNull(screen, entry);
			assertTrue(launcher.onOptionsItemSelected(entry));
			Intent intent = shadowOf(launcher).getNextStartedActivity();
			// The started component must be the screen's class in this test's package.
			assertEquals(getClass().getPackage().getName() + "." + screen, intent.getComponent().getClassName());
			Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
			pump();
			assertEquals(title, activity.getTitle().toString());

			RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
			// The array is found by name at run time, so each screen needs a <name>_track_titles
			// array resource.
			String[] titles = activity.getResources().getStringArray(activity.getResources().getIdentifier(screen + "_track_titles", "array", activity.getPackageName()));
			assertEquals(titles[0], text(list.getChildAt(0), R.id.row_title));

			list.getChildAt(0).performClick();
			pump();
			assertTrue(screen, audioService.isPlaying());
			assertEquals(titles[0], audioService.getCurrentItem().title);

			// track info of the bundled track, the remote file and the live stream, from the row's context menu
			for (int row = 0; row < 3; row++) {
				// Rows are taken as the list's child views, so child i stands for row i here.
				list.getChildAt(row).performLongClick();
				shadowOf(Looper.getMainLooper()).idle();
				AlertDialog contextMenu = ShadowAlertDialog.getLatestAlertDialog();
				ListAdapter items = contextMenu.getListView().getAdapter();
				int trackInfo = -1;
				// The menu's adapter items are MenuItems, and the one titled with the track-info
				// string is clicked.
				for (int i = 0; i < items.getCount(); i++)
					if (activity.getString(R.string.audio_context_menu_track_info).equals(((MenuItem) items.getItem(i)).getTitle().toString())) trackInfo = i;
				shadowOf(contextMenu).clickOnItem(trackInfo);
				Dialog info = trackInfoDialog();
				// what the screen read: the live stream's status page, else the file's tags
				String shown = text(info, R.id.title_text) + text(info, R.id.artist_text) + text(info, R.id.shoutcast_text);
				// Row 2 must be titled with titles[2] and report the online status. Rows 0 and 1
				// pass on their tone's name or on the text Tone Generator.
				assertTrue(screen + " " + row + ": " + shown, row == 2 ? shown.startsWith(titles[2]) && shown.contains(activity.getString(R.string.metadata_status_online))
						: shown.contains(row == 0 ? "Tone A 440" : "Tone C 523") || shown.contains("Tone Generator"));
				// Robolectric's showDialog prepares a dialog only when it creates it: removed, the next one is prepared anew
				activity.removeDialog(2);
			}
		}
	}

	/**
	 * Looks the id up in a Dialog or a View and returns the TextView's text; any other type of in
	 * fails the cast.
	 */
	private static String text(Object in, int id) {
		return ((TextView) (in instanceof Dialog ? ((Dialog) in).findViewById(id) : ((android.view.View) in).findViewById(id))).getText().toString();
	}
}
