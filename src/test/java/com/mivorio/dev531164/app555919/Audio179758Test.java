/*
 * Drives the Audio179758 screen end to end: each test opens it through the launcher and then
 * clicks, taps rows, picks options and context items as a user would. The screen only starts
 * services by intent, and runServices hands each intent to the matching service on the test
 * thread, then runs the main looper so replies and broadcasts arrive. One AudioService instance,
 * bound in setUp, and one lazily built AudioCacheService are kept in fields, so assertions read
 * the same objects the screen talks to. Work that ends on other threads is waited for with await.
 */
package com.mivorio.dev531164.app555919;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio179758's jobs, each through the screen opened from the launcher's menu and driven as a
 * user drives it, against the local stand-in server (LocalAudioServer) and the bundled tracks.
 * Its tracks: a bundled tone, a remote file, a live stream and a podcast feed of the server's
 * three files, so the expanded list holds six tracks.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio179758Test {
	private static final String P = "com.mivorio.dev531164.app555919.";
	/**
	 * The second row's uri; the download test expects its bytes to equal the bundled asset
	 * audio/tone-c523.mp3.
	 */
	private static final String REMOTE = "http://localhost:8089/audio/tone-c523.mp3";
	/**
	 * Length every media source reports through the provider set in setUp: the seek bar's max is
	 * 60000 and the total time reads "1:00" (60000 / 1000 = 60 s = 1 min 0 s).
	 */
	private static final int DURATION = 60000;

	private Application app;
	/**
	 * Built once in setUp; bindService returns its binder and runServices forwards its start
	 * intents, so the screen and the assertions share this one instance.
	 */
	private AudioService service;
	/**
	 * Null at each test's start, since JUnit makes a new test object per test; built on the first
	 * cache intent and then reused so its entries last through the test.
	 */
	private AudioCacheService cache;
	/**
	 * Kept so a test can pause, stop, destroy or recreate the screen; each open replaces it.
	 */
	private ActivityController<Audio179758> controller;
	private Audio179758 screen;

	@Before
	public void setUp() throws Exception {
		LocalAudioServer.start();
		app = RuntimeEnvironment.getApplication();
		// The current playlist is static, so it is cleared to keep one test's playlist out of the
		// next.
		Audio179758_PlaylistManager.setCurrentPlaylist(null);
		// Duration DURATION and no preparation delay, so every track is prepared at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
		service = Robolectric.buildService(AudioService.class).create().get();
		// Any bindService to AudioService gets this service's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(new Intent()));
	}

	/** Android's part: each intent a screen or service started goes to its service; the main looper runs. */
	private void runServices() {
		idle();
		// Intents are taken in the order they were started; idling after each can start more, and
		// the loop ends only when none is left.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
			String name = intent.getComponent().getClassName();
			if (name.equals(Audio179758_PlaylistManager.class.getName())) {
				// A new instance per intent, with onHandleIntent called directly, so its work is
				// done before the next intent is taken.
				Robolectric.buildService(Audio179758_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
			} else if (name.equals(AudioService.class.getName())) {
				service.onStartCommand(intent, 0, 1);
			} else if (name.equals(AudioCacheService.class.getName())) {
				if (cache == null) {
					cache = Robolectric.buildService(AudioCacheService.class).create().get();
				}
				cache.onStartCommand(intent, 0, 1);
			} else if (name.equals(FileDownloader.class.getName())) {
				// Intents for any other component are dropped without running.
				Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
			}
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the background work a job started has shown its result. */
	private static void await(Callable<Boolean> done) throws Exception {
		// Gives up after 20 seconds of wall time, failing the test with "timed out".
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
		while (!done.call()) {
			assertTrue("timed out", System.nanoTime() < end);
			// The sleep lets other threads progress; the idle then delivers whatever they posted
			// to the main thread.
			Thread.sleep(20);
			idle();
		}
	}

	private static MenuItem titled(Menu menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			// String.valueOf turns a missing title into "null" rather than throwing.
			if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
				return menu.getItem(i);
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	/** Opens the screen from the launcher's options menu and lets its playlist manager fill it. */
	private Audio179758 open() throws Exception {
		Activity launcher = StartApp.launch();
		// The menu item must report itself handled; it starts the screen's activity, whose intent
		// is then built and taken through setup.
		assertTrue(launcher.onOptionsItemSelected(titled(StartApp.optionsMenu(launcher), "Audio 179758")));
		controller = Robolectric.buildActivity(Audio179758.class, shadowOf(launcher).getNextStartedActivity()).setup();
		// Lets the playlist manager started by the screen load and expand the playlist before the
		// test looks at it.
		runServices();
		return screen = controller.get();
	}

	private RecyclerView list() {
		return (RecyclerView) screen.findViewById(R.id.recycler);
	}

	private View row(int index) {
		// getChildAt counts laid-out children from the first one shown, so the index names the
		// adapter row only while the list shows its start.
		return list().getChildAt(index);
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private boolean visible(int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		runServices();
	}

	/** Picks an item of the screen's options menu (also one of a submenu). */
	private void option(int id) {
		screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(id));
		runServices();
	}

	/** Long-presses a row and picks the context menu's item with this title. */
	private void contextItem(int index, String title) {
		row(index).performLongClick();
		idle();
		Dialog menu = ShadowDialog.getLatestDialog();
		// The long press shows the context menu as a dialog whose list entries are the MenuItems
		// themselves, so they are matched by title and clicked by position.
		ListView items = ((android.app.AlertDialog) menu).getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (title.equals(String.valueOf(((MenuItem) items.getAdapter().getItem(i)).getTitle()))) {
				shadowOf((android.app.AlertDialog) menu).clickOnItem(i);
				runServices();
				return;
			}
		}
		throw new AssertionError("no context menu item " + title);
	}

	/** The screen's context-menu action of this group (download 12, delete 19), which no menu offers. */
	private void contextAction(int group, int index) {
		// The row index travels as the item's id and the action as its group; the screen must
		// return true to show it handled the item.
		RoboMenuItem item = new RoboMenuItem(index);
		item.setGroupId(group);
		assertTrue(screen.onContextItemSelected(item));
		runServices();
	}

	private void tap(int index) {
		row(index).performClick();
		runServices();
	}

	@Test
	public void listsItsPlaylistWithTheFeedsEpisodes() throws Exception {
		open();
		assertEquals("Audio 179758", screen.getTitle().toString());
		PlaylistAdapter adapter = (PlaylistAdapter) list().getAdapter();
		String[] titles = new String[adapter.getItemCount()];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = adapter.getItem(i).title;
		}
		// Four playlist tracks give six rows: the bundled tone, the remote file, the live stream,
		// then the feed's three episodes in its place.
		assertArrayEquals(new String[] {"Tone A 440", "Tone C 523", "Live tone", "Tone A 440", "Tone C 523", "Tone E 659"}, titles);
		assertEquals("Tone A 440", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
		assertEquals("A remote tone", ((TextView) row(1).findViewById(R.id.row_description)).getText().toString());
	}

	@Test
	public void tappingARowPlaysIt() throws Exception {
		open();
		tap(1);
		assertTrue(service.isPlaying());
		assertEquals(REMOTE, service.getCurrentItem().uri);
		assertEquals("Tone C 523", text(R.id.track_title));
		assertTrue(visible(R.id.pause));
		assertFalse(visible(R.id.play));
		// Only the current track's row shows its indicator.
		assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_current).getVisibility());
	}

	@Test
	public void playPauseAndStopFollowTheService() throws Exception {
		open();
		// With no track chosen, play starts at the first row.
		click(R.id.play);
		assertTrue(service.isPlaying());
		assertEquals("Tone A 440", service.getCurrentItem().title);
		assertTrue(visible(R.id.pause));

		click(R.id.pause);
		assertTrue(service.isPaused());
		assertTrue(visible(R.id.play));
		assertFalse(visible(R.id.pause));

		click(R.id.play);
		assertTrue(service.isPlaying());

		// Stop is an options item, not a button; afterwards the time, seek bar and title are all
		// reset.
		option(R.id.stop);
		assertTrue(service.isStopped());
		assertTrue(visible(R.id.play));
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
		assertEquals("", text(R.id.track_title));
	}

	@Test
	public void previousAndNextMoveThroughThePlaylist() throws Exception {
		open();
		tap(0);
		click(R.id.next);
		assertEquals(REMOTE, service.getCurrentItem().uri);
		assertEquals("Tone C 523", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Tone A 440", service.getCurrentItem().title);
		assertTrue(service.isPlaying());
	}

	@Test
	public void seekBarAndTimeViewsFollowTheService() throws Exception {
		open();
		tap(0);
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		assertEquals(DURATION, seekBar.getMax());
		assertEquals("1:00", text(R.id.time_total));

		// Advances the looper's clock by 3.5 s; the time view shows "0:03" because 3500 / 1000
		// truncates to 3 s.
		shadowOf(Looper.getMainLooper()).idleFor(3500, TimeUnit.MILLISECONDS);
		assertEquals("0:03", text(R.id.time_current));
		assertEquals(3000, seekBar.getProgress(), 1000);

		// Called as a user drag (fromUser true), so the service seeks to 30000 ms and the time
		// view reads "0:30".
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		idle();
		assertEquals(30000, service.getPosition());
		assertEquals("0:30", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatAreShownAndKept() throws Exception {
		open();
		tap(0);
		ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
		ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
		// The shuffle indicator's filter before any change, used below to tell on from off.
		PorterDuffColorFilter off = (PorterDuffColorFilter) shuffle.getColorFilter();

		option(R.id.shuffle_mode_on);
		option(R.id.repeat_mode_single);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		assertNotEquals(off, shuffle.getColorFilter());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		// The shuffle mode is kept under PLAYLIST_MODE in the preferences file P +
		// "AudioActivity".
		assertEquals("SHUFFLE", app.getSharedPreferences(P + "AudioActivity", 0).getString("PLAYLIST_MODE", null));

		controller.pause().stop().destroy();
		// A destroyed and reopened screen must show the same modes in its indicators and menu
		// checks.
		open();
		shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
		repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
		assertNotEquals(off, shuffle.getColorFilter());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		Menu menu = shadowOf(screen).getOptionsMenu();
		// Called by hand so the menu's checked states are set before they are read.
		screen.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());

		option(R.id.shuffle_mode_off);
		option(R.id.repeat_mode_off);
		assertEquals(off, shuffle.getColorFilter());
		assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		assertEquals("OFF", app.getSharedPreferences(P + "AudioActivity", 0).getString("REPEAT_MODE", null));
	}

	@Test
	public void refreshExpandsThePlaylistAgain() throws Exception {
		Playlist saved = new Playlist("Audio179758/playlist_555919_531164_179758", null, Arrays.asList(
				new AudioItem("Tone A 440", "A bundled tone", "tone-a440.mp3", AudioItem.TrackType.ASSET),
				new AudioItem("Tone podcast", "A podcast feed", "http://localhost:8089/feed.xml", AudioItem.TrackType.FILE)));
		// Saved under the name the screen reads its playlist from, so open shows these two rows
		// unexpanded.
		new Playlist.PlaylistLoader(saved).save(app, "Audio179758_playlist.json");
		open();
		assertEquals(2, list().getAdapter().getItemCount());

		MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
		screen.onOptionsItemSelected(refresh);
		// While the refresh runs its item shows an action view, and it is cleared once the
		// services have run.
		assertNotNull(refresh.getActionView());
		runServices();
		assertNull(refresh.getActionView());
		// After the refresh the list holds the six rows the first test sees, with the feed's last
		// episode at index 5.
		assertEquals(6, list().getAdapter().getItemCount());
		assertEquals("Tone E 659", ((PlaylistAdapter) list().getAdapter()).getItem(5).title);
	}

	@Test
	public void goToCurrentTrackSaysNoneIsPlaying() throws Exception {
		open();
		option(R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSendsThePlayingOrTheChosenTrack() throws Exception {
		open();
		tap(1);
		option(R.id.share);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// The share text is "Listening to", the title, then the uri for a remote track; for the
		// bundled row below, only the title follows.
		assertEquals("Listening to Tone C 523 " + REMOTE, sent.getStringExtra(Intent.EXTRA_TEXT));

		contextItem(0, "Share");
		assertEquals("Listening to Tone A 440", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	/** The file the cache keeps a remote track in. */
	private static File cached(String uri) {
		// The same path SetRingtoneService reads a downloaded track from.
		return new File(new AudioCacheMap().createPath(uri));
	}

	@Test
	public void downloadKeepsTheTrackToPlayFromTheCache() throws Exception {
		// Without mounted external storage the cache has nowhere to write.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		open();
		contextAction(12, 1);
		// FileDownloader ran on the test thread inside runServices, so the whole file is there by
		// now.
		assertArrayEquals(Files.readAllBytes(new File("src/main/assets/audio/tone-c523.mp3").toPath()), Files.readAllBytes(cached(REMOTE).toPath()));
		assertTrue(cache.getItem(REMOTE).saved);
		tap(1);
		assertTrue(service.isPlaying());
		// Played from the downloaded file, not streamed.
		assertFalse(service.isStreaming());
	}

	@Test
	public void deleteRemovesTheDownloadedTrack() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		open();
		contextAction(12, 1);
		assertTrue(cached(REMOTE).exists());
		contextAction(19, 1);
		// Polled rather than checked once: the test does not rely on the deletion being finished
		// when runServices returns.
		await(() -> !cached(REMOTE).exists());
		await(() -> !cache.getItem(REMOTE).saved);
	}

	/** Picks Track info on a row and waits for the dialog it fills. */
	private Dialog trackInfo(int index) throws Exception {
		contextItem(index, "Track info");
		// The tags are read in a background task, so the test waits until the dialog with its
		// fields is showing.
		await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog dialog, int id) {
		View view = dialog.findViewById(id);
		// Null for a hidden field, so assertNull checks that the dialog left it out.
		return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
	}

	@Test
	public void trackInfoShowsABundledTracksTags() throws Exception {
		open();
		Dialog info = trackInfo(0);
		assertEquals("Tone A 440", text(info, R.id.title_text));
		assertEquals("Tone Generator", text(info, R.id.artist_text));
		assertEquals("Bundled Tones", text(info, R.id.album_text));
		assertEquals("2024", text(info, R.id.year_text));
		assertEquals("A bundled tone", text(info, R.id.description_text));
		// A file has no stream status, so that section stays hidden.
		assertNull(text(info, R.id.shoutcast_text));
	}

	@Test
	public void trackInfoShowsARemoteFilesTags() throws Exception {
		open();
		Dialog info = trackInfo(1);
		assertEquals("Tone C 523", text(info, R.id.title_text));
		assertEquals("Tone Generator", text(info, R.id.artist_text));
		assertEquals("A remote tone", text(info, R.id.description_text));
	}

	@Test
	public void trackInfoShowsALiveStreamsStatus() throws Exception {
		open();
		Dialog info = trackInfo(2);
		String nl = System.getProperty("line.separator");
		// For a stream the title field holds the track's title, a blank line, then the song the
		// server's status page names.
		assertEquals("Live tone" + nl + nl + "Tone A 440", text(info, R.id.title_text));
		assertTrue(text(info, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online) + nl));
		// The status text ends with the stream's bitrate, here 16.
		assertTrue(text(info, R.id.shoutcast_text).endsWith(screen.getString(R.string.metadata_bitrate, 16)));
		assertNull(text(info, R.id.artist_text));
	}

	@Test
	public void rotationKeepsWhatTheScreenShows() throws Exception {
		open();
		tap(0);
		Dialog before = trackInfo(1);
		controller.recreate();
		screen = controller.get();
		// Lets the recreated screen bind and get the service's state again.
		runServices();
		assertEquals("Tone A 440", text(R.id.track_title));
		assertTrue(visible(R.id.pause));
		assertEquals(6, list().getAdapter().getItemCount());
		// Android shows again the managed dialog the old screen showed (Robolectric's showDialog
		// keeps no managed dialogs, so the test does the framework's part).
		screen.showDialog(2);
		Dialog info = ShadowDialog.getLatestDialog();
		// A new dialog object that still shows row 1's tags, so the screen kept across recreation
		// which track the info was about.
		assertNotEquals(before, info);
		assertEquals("Tone C 523", text(info, R.id.title_text));
		assertEquals("Tone Generator", text(info, R.id.artist_text));
	}
}
