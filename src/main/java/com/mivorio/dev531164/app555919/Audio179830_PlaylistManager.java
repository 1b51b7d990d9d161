/*
 * An IntentService that loads, expands and saves one shared Playlist, driven by LOAD, EXPAND, SAVE
 * and CANCEL intent actions handled one at a time on a worker thread. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so the static readers
 * such as isLoading can query progress from any ContextWrapper. Outcomes go out as broadcasts:
 * PLAYLIST_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED, PLAYLIST_NOT_LOADED, or ERROR carrying the
 * status name. EXPAND and SAVE work on the playlist a prior LOAD or EXPAND stored in the static
 * field, so a load has to come first.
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

public class Audio179830_PlaylistManager
extends IntentService {

	/**
	 * Mirrors the last value passed to setStatus; broadcastError and onDestroy read it, the latter
	 * on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Kept so onStartCommand and onDestroy can cancel whichever job is running; loader is replaced
	 * by every load and every save.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Static, so it outlives service instances; LOAD and EXPAND replace it, and EXPAND and SAVE
	 * read it.
	 */
	private static Playlist currentPlaylist = null;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio179830_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	public Audio179830_PlaylistManager() {
		// Intent service
		super("Audio179830_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader in use for a save is left to finish, so a save is not cut off when the service
		// is destroyed.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Returns UNKNOWN when nothing has been stored; stored strings come only from setStatus via
	 * name(), so valueOf maps them back to the same constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev531164.app555919.Audio179830.PlaylistManager", Context.MODE_PRIVATE);
		if ((preferences != null) && preferences.contains("STATUS")) {
			String sStatus = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			readStatus = PlaylistStatus.valueOf(sStatus);
		}

		return readStatus;
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, since an expand may end in
	 * a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus readStatus = readStatus(context);
		return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus readStatus = readStatus(context);
		return readStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus readStatus = readStatus(context);
		return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * commit writes synchronously on the worker thread, so the stored status is updated before any
	 * broadcast that follows it.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;

		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev531164.app555919.Audio179830.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", value.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast always carries the current status name, and carries filename and playlist id
	 * only when they are non-null.
	 */
	private void broadcastError(String pFilename, String pPlaylistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.mivorio.dev531164.app555919.Audio179830.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS", status.name());
		if (pFilename != null) {
			errorIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", pFilename);
		}
		if (pPlaylistId != null) {
			errorIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.PLAYLIST_ID", pPlaylistId);
		}
		sendBroadcast(errorIntent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev531164.app555919.Audio179830.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME");
				// Default max age is 86400000 ms, which is 24 hours.
				long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// An empty or missing filename fails at once with ERROR_LOADING, without creating
				// a loader.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

				// Cancellation is checked after loadPlaylist returns, so a cancelled load reports
				// CANCELLED_LOADING even if a playlist came back.
				if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction("com.mivorio.dev531164.app555919.Audio179830.PlaylistManager.broadcast.PLAYLIST_LOADED");
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio179830_PlaylistManager.currentPlaylist = playlist;
						loadedIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(loadedIntent);
					}
				} else {
					// The status sent here is whatever loadPlaylist left, such as STALE, NOT_FOUND
					// or ERROR_LOADING.
					Intent failedIntent = new Intent();
					failedIntent.setAction("com.mivorio.dev531164.app555919.Audio179830.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					failedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					failedIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS", status.name());
					failedIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(failedIntent);
				}
			} else if ("com.mivorio.dev531164.app555919.Audio179830.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist unexpanded = Audio179830_PlaylistManager.currentPlaylist;
				if (unexpanded == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// Resource ids default to 0; getStringArray throws Resources.NotFoundException for
				// an id that does not exist.
				int arraysId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME");

				Playlist expanded = null;

				boolean saveAfterExpanding = false;
				// A null filename passes this check; savePlaylist then rejects it and broadcasts
				// ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				}

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpanded.id);
					return;
				} else {
					Resources resources = getResources();
					if (resources != null) {
						// The expander is built from the loaded playlist's id and title, and its
						// other settings are copied just below.
						expander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.title);
						if (expander != null) {
							String[] files = resources.getStringArray(arraysId);
							String[] titles = resources.getStringArray(titlesId);
							String[] descriptions = resources.getStringArray(descriptionsId);
							String[] trackTypes = resources.getStringArray(trackTypesId);
							Playlist.PlaylistExpander builder = expander;
							builder.shuffleMode = unexpanded.shuffleMode;
							builder.description = unexpanded.description;
							builder.repeatMode = unexpanded.repeatMode;
							builder.author = unexpanded.author;
							expanded = builder.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Checks the expander itself, so a CANCEL arriving during expand takes precedence
				// over a built result.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpanded.id);
				} else if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (expanded != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction("com.mivorio.dev531164.app555919.Audio179830.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio179830_PlaylistManager.currentPlaylist = expanded;
						expandedIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
						sendBroadcast(expandedIntent);
					}
					// Saving happens after the EXPANDED broadcast, so receivers see the expanded
					// playlist before the save status changes.
					if (saveAfterExpanding) {
						savePlaylist(expanded, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, unexpanded.id);
				}
			} else if ("com.mivorio.dev531164.app555919.Audio179830.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME");
				// With no current playlist, savePlaylist ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.mivorio.dev531164.app555919.Audio179830.PlaylistManager.action.CANCEL".equals(action)) {
				// Nothing to do here; cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before it is queued, so a CANCEL can
		// reach the job onHandleIntent is running right now.
		if (intent != null) {
			if ("com.mivorio.dev531164.app555919.Audio179830.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf(); // If there's no work being done by onHandleIntent(), the service will stop.
							// If there *is* work being done by onHandleIntent(), the service will stop when
							// onHandleIntent() finishes its current work item.
			}
		}
		// The superclass queues every intent, so a CANCEL also reaches onHandleIntent later, where
		// it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist retVal = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Time is taken before load, so the load duration does not count toward the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = (now - loader.timestamp);
					// A max age of zero or less disables the check; a negative age means a future
					// timestamp and counts as stale. Example: timestamp 1000, now 5000, max 3000
					// gives age 4000, so STALE and a null result.
					if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs))) {
						retVal = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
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
		return retVal;
	}

	/**
	 * Only a non-null playlist with a non-empty filename gets a new loader that wraps it for
	 * writing.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.mivorio.dev531164.app555919.Audio179830.PlaylistManager.broadcast.PLAYLIST_SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(savedIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached on invalid arguments or after an IOException, because a successful save returns
		// early.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

}
