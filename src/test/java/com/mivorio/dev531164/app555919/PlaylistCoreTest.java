/*
 * Drives the playlist manager service through LOAD, EXPAND, SAVE and CANCEL intents and checks the
 * broadcasts it sends, the status it stores and the current playlist it leaves, then tests
 * Playlist's navigation, shuffle and lookup rules directly. Each test builds its manager through
 * manager(), whose getResources answers four made-up array ids from this test's fields.
 * onHandleIntent runs on the test thread, and the newest broadcast is read back from the
 * application's shadow. The current playlist lives statically on the manager class, so setUp
 * clears it before each test.
 */
package com.mivorio.dev531164.app555919;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The playlist jobs through Audio179789's manager, and the Playlist rules the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistCoreTest {
	private static final String P = "com.mivorio.dev531164.app555919.";
	private static final String MANAGER = P + "Audio179789.PlaylistManager.";
	private static final String EXTRA = P + "PlaylistManager.extra.";
	private static final String FILE = "Audio179789_playlist.json";
	private static final String ID = "Audio179789/playlist_555919_531164_179789";
	/**
	 * Made-up ids that only arrays() answers; every other id goes to the real resources.
	 */
	private static final int FILES = 1, TITLES = 2, DESCRIPTIONS = 3, TYPES = 4;

	private Application app;
	/**
	 * JUnit makes a new instance per test, so edits to files or types stay within one test;
	 * arrays() reads these fields at call time.
	 */
	private String[] files = {"tone-a440.mp3", "http://127.0.0.1:8089/audio/tone-c523.mp3", "http://127.0.0.1:8089/live"};
	private String[] types = {"asset", "file", "stream"};

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		Audio179789_PlaylistManager.setCurrentPlaylist(null);
	}

	/** Resources whose four track arrays are the fields above. */
	private Resources arrays() {
		Resources base = app.getResources();
		// Shares the real assets, metrics and configuration and changes only getStringArray, so
		// other resource lookups inside the manager keep working.
		return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
			@Override
			public String[] getStringArray(int id) {
				switch (id) {
				case FILES: return files;
				case TITLES: return new String[] {"A", "C", "Live", "Feed"};
				case DESCRIPTIONS: return new String[] {"a", "c", "live", "feed"};
				case TYPES: return types;
				default: return base.getStringArray(id);
				}
			}
		};
	}

	private Audio179789_PlaylistManager manager() {
		Audio179789_PlaylistManager manager = new Audio179789_PlaylistManager() {
			@Override
			public Resources getResources() {
				return arrays();
			}
		};
		// create() attaches a base context and runs onCreate, which onHandleIntent needs before it
		// can read resources, write files and broadcast.
		return ServiceController.of(manager, null).create().get();
	}

	private Intent request(String action) {
		return new Intent(MANAGER + "action." + action, null, app, Audio179789_PlaylistManager.class);
	}

	private Intent lastBroadcast() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Throws if nothing has been broadcast yet, so callers run a job first.
		return sent.get(sent.size() - 1);
	}

	private Playlist playlist(int size) {
		List<AudioItem> items = new ArrayList<AudioItem>();
		for (int i = 0; i < size; i++)
			items.add(new AudioItem("T" + i, "d", "u" + i, AudioItem.TrackType.FILE));
		return new Playlist(ID, "title", items);
	}

	private void write(String text) throws Exception {
		FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	private Intent load(long maxAge) {
		Intent intent = request("LOAD");
		intent.putExtra(EXTRA + "FILENAME", FILE);
		intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
		manager().onHandleIntent(intent);
		return lastBroadcast();
	}

	@Test
	public void loadsAFreshPlaylistAndReportsWhyOthersAreNotLoaded() throws Exception {
		Playlist saved = playlist(3);
		saved.setCurrentIndex(2);
		saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		new Playlist.PlaylistLoader(saved).save(app, FILE);

		Intent loaded = load(86400000L);
		assertEquals(MANAGER + "broadcast.PLAYLIST_LOADED", loaded.getAction());
		assertEquals(FILE, loaded.getStringExtra(EXTRA + "FILENAME"));
		Playlist playlist = Audio179789_PlaylistManager.getCurrentPlaylist();
		assertTrue(playlist.isSameAs(saved) && playlist.hasSameOrder(saved));
		assertEquals(2, playlist.getCurrentIndex());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
		assertEquals(PlaylistStatus.FRESH, Audio179789_PlaylistManager.readStatus(app));

		// 90000000 ms is 25 hours, past the one-day (86400000 ms) limit, so the status is STALE;
		// with a limit of 0 the same file is expected to load.
		write("{\"timestamp\":" + (System.currentTimeMillis() - 90000000L) + ",\"tracks\":[]}");
		assertEquals("STALE", load(86400000L).getStringExtra(EXTRA + "STATUS"));
		assertEquals(MANAGER + "broadcast.PLAYLIST_LOADED", load(0L).getAction());
		// Text that is not JSON must come back as a broadcast carrying ERROR_LOADING, not as an
		// exception.
		write("not json");
		Intent unreadable = load(86400000L);
		assertEquals(MANAGER + "broadcast.PLAYLIST_NOT_LOADED", unreadable.getAction());
		assertEquals("ERROR_LOADING", unreadable.getStringExtra(EXTRA + "STATUS"));
		app.deleteFile(FILE);
		assertEquals("NOT_FOUND", load(86400000L).getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.NOT_FOUND, Audio179789_PlaylistManager.readStatus(app));
	}

	private Intent expand() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.path = ID;
		Audio179789_PlaylistManager.setCurrentPlaylist(expander.build());
		Intent intent = request("EXPAND");
		intent.putExtra(EXTRA + "FILES_RES_ID", FILES);
		intent.putExtra(EXTRA + "TITLES_RES_ID", TITLES);
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", DESCRIPTIONS);
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", TYPES);
		intent.putExtra(EXTRA + "FILENAME", FILE);
		// With saving on, success sends EXPANDED and then SAVED, so the value returned is the
		// SAVED broadcast.
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		manager().onHandleIntent(intent);
		return lastBroadcast();
	}

	@Test
	public void expandsTheArraysWithAFeedFromThisMachineAndSavesThem() throws Exception {
		int port = LocalAudioServer.start().getPort();
		// The feed entry uses the port the server really bound, which may differ from the 8089
		// written into the other entries.
		files = new String[] {files[0], files[1], files[2], "http://127.0.0.1:" + port + "/feed.xml"};
		types = new String[] {"asset", "file", "stream", "feed"};

		Intent saved = expand();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		Intent expanded = sent.get(sent.size() - 2);
		assertEquals(MANAGER + "broadcast.PLAYLIST_EXPANDED", expanded.getAction());
		assertEquals(ID, expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(MANAGER + "broadcast.PLAYLIST_SAVED", saved.getAction());
		assertEquals(PlaylistStatus.SAVED, Audio179789_PlaylistManager.readStatus(app));

		Playlist playlist = Audio179789_PlaylistManager.getCurrentPlaylist();
		// The three non-feed entries stay, and the feed entry gives way to its episodes, one per
		// .mp3 the server lists, three here.
		assertEquals(3 + 3, playlist.size());
		assertTrue(playlist.getItem(0).isAsset());
		assertEquals("audio", playlist.folder);
		assertTrue(playlist.getItem(1).isDownloadable() && playlist.getItem(1).isRemote());
		assertTrue(playlist.getItem(2).type.isLiveStream());
		AudioItem episode = playlist.getItem(3);
		assertTrue(episode.isDownloadable());
		assertEquals("http://localhost:" + port + "/audio/tone-a440.mp3", episode.uri);
		assertTrue(episode.title.length() > 0);

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(app, FILE);
		assertTrue(loader.getPlaylist(app).hasSameOrder(playlist));

		// The server answers 404 for this path, which must end as ERROR with ERROR_EXPANDING.
		files[3] = "http://127.0.0.1:" + port + "/missing.xml";
		Intent failed = expand();
		assertEquals(MANAGER + "broadcast.ERROR", failed.getAction());
		assertEquals("ERROR_EXPANDING", failed.getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void savesTheCurrentPlaylist() throws Exception {
		Audio179789_PlaylistManager.setCurrentPlaylist(playlist(2));
		Intent intent = request("SAVE");
		intent.putExtra(EXTRA + "FILENAME", FILE);
		manager().onHandleIntent(intent);
		assertEquals(MANAGER + "broadcast.PLAYLIST_SAVED", lastBroadcast().getAction());
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(app, FILE);
		assertEquals(2, loader.getPlaylist(app).size());
		assertTrue(System.currentTimeMillis() - loader.timestamp < 60000L);
	}

	@Test
	public void cancelStopsTheNextLoad() throws Exception {
		new Playlist.PlaylistLoader(playlist(1)).save(app, FILE);
		Audio179789_PlaylistManager manager = manager();
		// CANCEL takes onStartCommand, the route startService uses, and LOAD then runs on the same
		// instance; the load must stop before any playlist becomes current.
		manager.onStartCommand(request("CANCEL"), 0, 1);
		Intent intent = request("LOAD");
		intent.putExtra(EXTRA + "FILENAME", FILE);
		manager.onHandleIntent(intent);
		assertEquals(MANAGER + "broadcast.ERROR", lastBroadcast().getAction());
		assertEquals("CANCELLED_LOADING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
		assertNull(Audio179789_PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void cancelStopsTheNextExpansionWithOneError() {
		Audio179789_PlaylistManager.setCurrentPlaylist(playlist(1));
		Audio179789_PlaylistManager manager = manager();
		manager.onStartCommand(request("CANCEL"), 0, 1);
		int before = shadowOf(app).getBroadcastIntents().size();
		Intent intent = request("EXPAND");
		intent.putExtra(EXTRA + "FILES_RES_ID", FILES);
		intent.putExtra(EXTRA + "TITLES_RES_ID", TITLES);
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", DESCRIPTIONS);
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", TYPES);
		manager.onHandleIntent(intent);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Exactly one new broadcast: no EXPANDED or SAVED follows the cancel, and the one-item
		// playlist stays as it was.
		assertEquals(before + 1, sent.size());
		assertEquals(MANAGER + "broadcast.ERROR", lastBroadcast().getAction());
		assertEquals("CANCELLED_EXPANDING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio179789_PlaylistManager.readStatus(app));
		assertEquals(1, Audio179789_PlaylistManager.getCurrentPlaylist().size());
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode() {
		Playlist playlist = playlist(3);
		playlist.setCurrentIndex(2);
		// At the last of three tracks with the default repeat mode, a completed track has no next
		// one and the index stays 2.
		assertFalse(playlist.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(2, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK replays the finished track, so next succeeds without moving.
		assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(2, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// ALL_TRACKS wraps both ways: 2 goes to 0 on next, and 0 goes back to 2 on previous.
		assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.previous());
		assertEquals(2, playlist.getCurrentIndex());
		playlist.setCurrentIndex(0);
		playlist.repeatMode = Playlist.RepeatMode.OFF;
		// With OFF, previous fails at the first track, while a manual next still moves from 0 to
		// 1.
		assertFalse(playlist.previous());
		assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL) && playlist.isCurrentIndex(1));
	}

	@Test
	public void shufflePlaysEveryTrackOnceStartingWithTheCurrentOne() {
		Playlist playlist = playlist(5);
		Playlist copy = playlist(5);
		playlist.setCurrentIndex(3);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.shuffle();
		Integer[] played = new Integer[5];
		for (int i = 0; i < 5; i++) {
			played[i] = playlist.getCurrentIndex();
			playlist.next(Playlist.AdvanceReason.MANUAL);
		}
		assertEquals(3, (int) played[0]);
		Arrays.sort(played);
		// Sorted, the five recorded indices are 0 to 4 once each, and the first is 3, so shuffling
		// keeps the current track first and plays every other track once.
		assertEquals(Arrays.asList(0, 1, 2, 3, 4), Arrays.asList(played));
		// The list itself is not reordered; the indices stay positions in the original order.
		assertEquals("T0", playlist.getItem(0).title);
		playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		playlist.setCurrentIndex(1);
		playlist.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(2, playlist.getCurrentIndex());
		// isSameAs holds against the unshuffled copy with equal items, but matches holds only for
		// the playlist itself.
		assertTrue(playlist.isSameAs(copy) && !playlist.matches(copy) && playlist.matches(playlist));
	}

	@Test
	public void lookupsFindARebuiltItemByItemThenByUri() {
		Playlist playlist = playlist(3);
		AudioItem rebuilt = new AudioItem("T2", "other", "u2", AudioItem.TrackType.FILE);
		// Only the description differs, yet indexOf finds the item, so the description takes no
		// part in the match.
		assertEquals(2, playlist.indexOf(rebuilt));
		assertTrue(AudioItem.areSame(rebuilt, playlist.getItem(2)));
		rebuilt.title = "renamed";
		// A changed title defeats indexOf, while indexOfUri still finds the uri.
		assertEquals(-1, playlist.indexOf(rebuilt));
		assertEquals(2, playlist.indexOfUri(rebuilt.uri));
		assertEquals(-1, playlist.indexOf(AudioItem.empty()));
	}

	@Test
	public void aPlaylistIsExpandableWhereAnEntryIsAFeed() {
		Context context = new ContextWrapper(app) {
			@Override
			public Resources getResources() {
				return arrays();
			}
		};
		// Asset, file and stream include no feed, so the playlist is not expandable; a feed at
		// index 1 makes it so.
		assertFalse(Playlist.isExpandable(context, TYPES, FILES));
		types = new String[] {"asset", "feed", "stream"};
		assertTrue(Playlist.isExpandable(context, TYPES, FILES));
	}
}
