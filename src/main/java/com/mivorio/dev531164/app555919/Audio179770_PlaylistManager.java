/*
 * Loads, expands and saves one playlist held in a static field. It handles LOAD, EXPAND, SAVE and
 * CANCEL action intents one at a time on the IntentService worker thread. Each step records a
 * PlaylistStatus in a volatile field and in private SharedPreferences, so other components can
 * poll progress through readStatus and the is… helpers without a reference to the service.
 * Outcomes go out as broadcasts whose extras carry the filename, playlist id or status name.
 * EXPAND and SAVE use whatever playlist an earlier LOAD or setPlaylist stored, so that call must
 * come first.
 */
package com.mivorio.dev531164.app555919;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio179770_PlaylistManager extends IntentService {
	// State
	private static Playlist playlist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Most recent loader, from either a load or a save; kept in a field so onStartCommand and
	 * onDestroy, which run on the main thread, can mark it cancelled while the worker thread uses
	 * it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and never reset, so later loads and expansions handled by this
	 * instance report cancellation.
	 */
	private volatile boolean cancelled;
	
	// Key for saving status in shared preferences
	private final static String KEY_STATUS = "STATUS";

	public Audio179770_PlaylistManager() {
		super("Audio179770_PlaylistManager");
	}
	
	// Accessors and mutators
	static Playlist getPlaylist() {
		return playlist;
	}
	
	static void setPlaylist(Playlist playlist) {
		// The playlist is static, so it outlives a service instance and is shared with callers;
		// LOAD and EXPAND replace it only on success.
		Audio179770_PlaylistManager.playlist = playlist;
	}

	// Instrumented accessors and mutators
	private void setStatus(PlaylistStatus status) {
		// The field is updated first, then the name is persisted with commit, which writes
		// synchronously, so a readStatus call made after this returns sees the new value.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531164.app555919.Audio179770.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		// UNKNOWN is returned when nothing has been stored yet; a stored name that matches no
		// constant makes valueOf throw IllegalArgumentException.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev531164.app555919.Audio179770.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
				String statusName = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(statusName);
		}
		return result;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		// These helpers read the persisted value rather than the field, so they work from any
		// context without holding the service.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	// Broadcast methods
	private void broadcastError(String filename, String playlistID) {
		// Every failure uses this one action; the STATUS extra, taken from the status set just
		// before the call, tells receivers which failure occurred.
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev531164.app555919.Audio179770.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) broadcast.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", filename);
		if (playlistID != null) broadcast.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		sendBroadcast(broadcast);
	}
	
	// Helper methods
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and no
		// loader is created.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Save the playlist
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// Broadcast that we've saved the playlist
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev531164.app555919.Audio179770.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Returns the playlist only when the load finished without cancellation or failure and is
	 * fresh; otherwise returns null, with status left as STALE, ERROR_LOADING or NOT_FOUND, or
	 * unchanged if the load was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading so the age reflects when the request began, not
				// how long the read took.
				long before = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Assess whether the playlist loaded is fresh or stale
					long timeStamp = loader.timestamp;
					long age = before - timeStamp;
					// A max age of zero or less disables the check, and a future timestamp
					// (negative age) counts as stale. With the 86,400,000 ms default, a playlist
					// stamped 90,000,000 ms before the request exceeds the limit, so the status
					// becomes STALE and null is returned.
					if (maxAgeMilliSecs > 0L && (age < 0L || age > maxAgeMilliSecs)) {
						// Playlist is stale
						setStatus(PlaylistStatus.STALE);
					} else {
						// Playlist is fresh
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	// Override Service methods
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader is cancelled here only when no save is under way, by setting its state
		// directly; the expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev531164.app555919.Audio179770.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME");
				// Without the extra the limit is 24 × 60 × 60 × 1000 = 86,400,000 ms.
				final long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L /* 24 hrs */);
				if (filename != null && !"".equals(filename)) {
					// Load the playlist
					Playlist loaded = loadPlaylist(filename, maxAgeMilliSecs);
					// The result is dropped if the cancel flag is set, or the loader or an
					// expander left from an earlier EXPAND reports cancellation; CANCELLED_LOADING
					// then overwrites the status loadPlaylist set.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (loaded != null) {
							if (loaded != null) {
								// Broadcast that we've loaded the playlist
								Intent broadcast = new Intent();
								broadcast.setAction("com.mivorio.dev531164.app555919.Audio179770.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is replaced before the broadcast is sent, so
								// receivers calling getPlaylist see the new one.
								playlist = loaded;
								broadcast.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcast);
							}
						} else {
							// Broadcast that the playlist wasn't loaded
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev531164.app555919.Audio179770.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist left, so receivers can tell STALE,
							// NOT_FOUND and ERROR_LOADING apart.
							broadcast.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev531164.app555919.Audio179770.PlaylistManager.action.EXPAND".equals(action)) {
				Playlist expanded = null;
				setStatus(PlaylistStatus.EXPANDING);
				Playlist source = playlist;
				if (source != null) {
					String playlistID = source.id;
					// Expand the playlist
					final int filesResID = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResID = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResID = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResID = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME");
					// An empty filename disables saving, but a null one passes this test because
					// "".equals(null) is false, so savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					} else {
						if (source != null) {
							Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(source.id, source.title);
								if (expander != null) {
									String[] files = resources.getStringArray(filesResID);
									String[] titles = resources.getStringArray(titlesResID);
									String[] descriptions = resources.getStringArray(descriptionsResID);
									String[] trackTypes = resources.getStringArray(trackTypesResID);
									expander.author = source.author;
									expander.imageUrl = source.imageUrl;
									expander.description = source.description;
									expander.link = source.link;
									expanded = expander
											.expand(files, titles, descriptions, trackTypes)
											.build();
								}
							}
						}
					}
					// A cancellation reported by the expander takes precedence over any result it
					// produced.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
							// Broadcast that we've expanded the playlist
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev531164.app555919.Audio179770.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							playlist = expanded;
							broadcast.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							sendBroadcast(broadcast);
						}
						// Saving runs on the same worker thread, so the status moves from EXPANDED
						// to SAVING and then SAVED or ERROR_SAVING, each with its own broadcast.
						if (saveAfterExpanding) {
							// Save the playlist
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev531164.app555919.Audio179770.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("com.mivorio.dev531164.app555919.Audio179770.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as soon as the intent arrives, so CANCEL takes
		// effect while another intent is still being handled on the worker thread.
		if (intent != null && "com.mivorio.dev531164.app555919.Audio179770.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The superclass queues every intent, CANCEL included, for onHandleIntent, where CANCEL
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
