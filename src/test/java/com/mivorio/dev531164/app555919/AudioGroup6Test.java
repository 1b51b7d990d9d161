/*
 * Drives each screen in SCREENS from the launcher's options menu against one AudioService, built
 * in setUp and returned for every bind to its component, so playback state carries from one screen
 * to the next. openFromMenu finds the entry, builds the started screen and runs what it started
 * through runServices. The test then taps row 0 and checks playback and the pause control. Next it
 * reads the track-info dialog for rows 0 to 2 through trackInfo, and pauses before destroying the
 * screen. Text checks read only visible views, through text and showsTags.
 */
package com.mivorio.dev531164.app555919;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio group 6: each screen opens from the launcher's menu, lists its playlist (its feed
 * expanded by its playlist manager), plays a tapped row and shows the track info of a bundled
 * track, a remote file and a live stream, all from the local stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioGroup6Test {
	private static final String[] SCREENS = {"Audio179853", "Audio179855", "Audio179858", "Audio179860", "Audio179861", "Audio179862", "Audio179863"};

	private Application app;
	private AudioService audioService;

	@Before
	public void setUp() throws Exception {
		LocalAudioServer.start();
		app = RuntimeEnvironment.getApplication();
		// The isPlaying checks below depend on this: every source finishes preparing at once, so
		// play commands succeed without decoding any file.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(3000, 0);
			}
		});
		audioService = Robolectric.buildService(AudioService.class).create().get();
		// Any bindService to AudioService's component gets this binder, whatever the intent's
		// action, so every screen shares this instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				audioService.onBind(new Intent()));
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs what the screen started: its playlist manager's jobs and the player's commands. */
	private void runServices() throws Exception {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// Each started intent is expected to name its component explicitly.
			String name = intent.getComponent().getClassName();
			if (name.endsWith("_PlaylistManager")) {
				Class<?> cls = Class.forName(name);
				Object manager = Robolectric.buildService(cls.asSubclass(android.app.Service.class)).create().get();
				// getDeclaredMethod looks only at the manager class itself, so each manager must
				// declare onHandleIntent; the job then runs synchronously on the test thread.
				cls.getDeclaredMethod("onHandleIntent", Intent.class).invoke(manager, intent);
			} else if (name.equals(AudioService.class.getName())) {
				audioService.onStartCommand(intent, 0, 1);
			}
			// Delivers what the job posted, which can queue further services for the next pass of
			// the loop.
			idle();
		}
	}

	private ActivityController<? extends Activity> openFromMenu(Activity launcher, String screen) throws Exception {
		Menu menu = shadowOf(launcher).getOptionsMenu();
		MenuItem entry = null;
		// Keeps the last entry titled "Audio " plus the name from its sixth character, for example
		// "Audio 179853" for "Audio179853"; no match fails the assertion below.
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals("Audio " + screen.substring(5)))
				entry = menu.getItem(i);
		assertNotNull(screen + " in the launcher's menu", entry);
		launcher.onOptionsItemSelected(entry);
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		// The start is only recorded, so the screen is built from that intent and setup() takes it
		// through create, start and resume.
		ActivityController<? extends Activity> screenController = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		idle();
		// Runs the playlist manager so the list holds its expanded feed before the caller counts
		// rows.
		runServices();
		return screenController;
	}

	/** The track-info dialog the screen shows for its row, after the task is done. */
	private View trackInfo(Activity activity, int row) throws Exception {
		// A working ContextMenu implementation, so the items onCreateItemContextMenu adds can be
		// searched and selected.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		((PlaylistAdapter.ContextMenuListener) activity).onCreateItemContextMenu(menu, row);
		MenuItem info = null;
		// The entry is matched by its shown title, the audio_context_menu_track_info string; with
		// several matches the last one wins.
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals(activity.getString(R.string.audio_context_menu_track_info)))
				info = menu.getItem(i);
		activity.onContextItemSelected(info);
		// Up to 400 rounds of 50 ms, about 20 s, idling each time so results posted from a worker
		// thread reach the dialog.
		for (int i = 0; i < 400; i++) {
			idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog instanceof AlertDialog && dialog.isShowing()) {
				// The view is taken before the positive button dismisses the dialog; the returned
				// reference can still be read afterwards.
				View view = dialog.findViewById(R.id.scrollview);
				((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				// Robolectric's showDialog prepares a managed dialog only when it creates it
				activity.removeDialog(2);
				idle();
				return view;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no track info from " + activity.getClass().getSimpleName() + " row " + row);
	}

	private static String text(View view, int id) {
		View v = view.findViewById(id);
		// A field that is not VISIBLE reads as empty, so a hidden artist or title can never match.
		// A view that is not a TextView would fail the cast.
		return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : "";
	}

	/** A file's tags, as the screen shows them: its artist, or its song title beside the track's. */
	private static boolean showsTags(View info, String songTitle) {
		// Either tag is enough: an artist equal to the tone generator's name, or a title
		// containing the song title.
		return text(info, R.id.artist_text).equals("Tone Generator") || text(info, R.id.title_text).contains(songTitle);
	}

	@Test
	public void eachScreenOpensPlaysAndShowsTrackInfo() throws Exception {
		Activity launcher = StartApp.launch();
		for (String screen : SCREENS) {
			ActivityController<? extends Activity> screenController = openFromMenu(launcher, screen);
			Activity activity = screenController.get();
			RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
			// Three tracks plus three feed items, present only because openFromMenu already ran
			// the playlist manager.
			assertEquals(screen, 3 + 3, list.getAdapter().getItemCount());

			list.findViewHolderForAdapterPosition(0).itemView.performClick();
			idle();
			runServices();
			assertTrue(screen, audioService.isPlaying());
			assertEquals(screen, "Bundled tone", audioService.getNowPlayingText());
			// While playing, the screen shows its pause control; after the pause below it must
			// show play instead.
			assertEquals(screen, View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

			// Rows 0 and 1 are files whose tags the dialog shows. Row 2 is the stream, whose
			// status line must begin with the online text.
			assertTrue(screen, showsTags(trackInfo(activity, 0), "Tone A 440"));
			assertTrue(screen, showsTags(trackInfo(activity, 1), "Tone C 523"));
			assertTrue(screen, text(trackInfo(activity, 2), R.id.shoutcast_text)
					.startsWith(activity.getString(R.string.metadata_status_online)));

			activity.findViewById(R.id.pause).performClick();
			idle();
			runServices();
			assertTrue(screen, audioService.isPaused());
			assertEquals(screen, View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
			// Only the screen is torn down; the shared service stays paused until the next
			// screen's row-0 click starts it again.
			screenController.pause().stop().destroy();
		}
	}
}
