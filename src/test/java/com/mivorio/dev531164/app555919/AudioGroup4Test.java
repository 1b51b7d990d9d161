package com.mivorio.dev531164.app555919;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Audio group 4: each screen opens from the launcher's menu, lists its playlist, plays a row and shows track info. */
@RunWith(RobolectricTestRunner.class)
public class AudioGroup4Test {

	private static final String[] SCREENS = {"Audio179804", "Audio179808", "Audio179809", "Audio179810", "Audio179814", "Audio179830", "Audio179833"};

	private final Application app = RuntimeEnvironment.getApplication();
	private AudioService audio;

	/** Hands the services the screen started their intents, as Android would, until none is left. */
	private void runStartedServices() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			Class<?> cls = Class.forName(intent.getComponent().getClassName());
			if (cls == AudioService.class) {
				audio.onStartCommand(intent, 0, 1);
			} else if (cls.getSimpleName().endsWith("_PlaylistManager")) {
				Object manager = Robolectric.buildService(cls.asSubclass(android.app.Service.class), intent).create().get();
				Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(manager, intent);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The latest dialog once the track-info tasks have delivered. */
	private static Dialog awaitDialog(String title) throws Exception {
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
				return dialog;
			}
		}
		throw new AssertionError("no track info for " + title);
	}

	private static void choose(ListView list, String label) {
		for (int i = 0; i < list.getCount(); i++) {
			if (label.equals(String.valueOf(list.getAdapter().getItem(i)))) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
				return;
			}
		}
		throw new AssertionError("no menu entry " + label);
	}

	@Test
	public void eachScreenOpensFromTheMenuPlaysATrackAndShowsTrackInfo() throws Exception {
		int port = LocalAudioServer.start().getPort();
		assertEquals(8089, port);
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		Activity launcher = StartApp.launch();
		Menu menu = StartApp.optionsMenu(launcher);
		for (String simple : SCREENS) {
			String title = launcher.getString(launcher.getResources().getIdentifier(simple + "_activity_title", "string", launcher.getPackageName()));
			int entry = -1;
			for (int i = 0; i < menu.size(); i++) {
				if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) entry = i;
			}
			assertTrue(title, entry >= 0 && launcher.onOptionsItemSelected(menu.getItem(entry)));
			Intent started = shadowOf(launcher).getNextStartedActivity();
			assertEquals(simple, started.getComponent().getShortClassName().substring(1));

			audio = Robolectric.buildService(AudioService.class).create().get();
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(new Intent()));
			@SuppressWarnings("unchecked")
			ActivityController<? extends Activity> controller = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(started.getComponent().getClassName()), started).setup();
			Activity screen = controller.get();
			runStartedServices();
			assertEquals(title, screen.getTitle().toString());

			RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
			list.measure(0, 0);
			list.layout(0, 0, 1000, 2000);
			assertEquals(simple, 3 + 3, list.getAdapter().getItemCount());
			list.getChildAt(0).performClick();
			runStartedServices();
			assertTrue(simple, audio.isPlaying());
			assertEquals(simple, "tone-a440.mp3", audio.getCurrentItem().uri);
			assertEquals(simple, "Tone A 440", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

			assertTrue(list.getChildAt(2).performLongClick());
			choose(((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView(), screen.getString(R.string.audio_context_menu_track_info));
			Dialog info = awaitDialog(simple);
			String shown = ((TextView) info.findViewById(R.id.title_text)).getText().toString();
			assertTrue(simple + ": " + shown, shown.startsWith("Live tone"));
			info.dismiss();
			controller.pause().stop().destroy();
		}
	}
}
