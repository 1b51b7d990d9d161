/*
 * Runs playlist work on an IntentService worker thread, driven by LOAD, EXPAND, SAVE and CANCEL
 * action intents. onHandleIntent dispatches each action, keeps the result in the static
 * currentPlaylist and announces the outcome with broadcasts. Every status change goes through
 * setStatus, which both updates a volatile field and commits the value to private
 * SharedPreferences, so the static query helpers can read it from any ContextWrapper. CANCEL is
 * intercepted in onStartCommand, which flags cancellation and cancels the active loader or
 * expander before stopping the service. EXPAND and SAVE work on currentPlaylist, so they need an
 * earlier LOAD or a call to setCurrentPlaylist.
 */
package com.mivorio.dev531164.app555919;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio179766_PlaylistManager extends IntentService {

	/**
	 * Set only by onStartCommand on the main thread and read on the worker thread; volatile makes
	 * the write visible there.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the most recent loader, used for both loading and saving, so onStartCommand and
	 * onDestroy can mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * In-memory copy of the last status set; broadcastError and the not-loaded broadcast put its
	 * name in the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// The currently loaded playlist, shared with other classes.
	private static Playlist currentPlaylist;

	public Audio179766_PlaylistManager() {
		super("Audio179766_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null unless the file loads and is young enough. The age is measured from a time
	 * taken before loading; with the default one-day maxAgeMS of 86,400,000, a timestamp 25 hours
	 * old gives age 90,000,000, so the status becomes STALE and nothing is returned. A negative
	 * age also counts as stale, and maxAgeMS of zero or less turns the check off. A cancelled
	 * loader leaves the status untouched.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAgeMS) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null) {
			try {
				long now = System.currentTimeMillis();
				playlistLoader.load(this, playlistFileName);

				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = (now - playlistLoader.timestamp);
					if ((maxAgeMS > 0) && ((age < 0) || (age > maxAgeMS))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	// Returns UNKNOWN if no status has been stored.
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		// PlaylistStatus.valueOf throws IllegalArgumentException if the stored text is not a
		// constant name.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev531164.app555919.Audio179766.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS"))) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Lets other classes supply the playlist that EXPAND and SAVE then act on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException falls through to ERROR_SAVING
	 * and an error broadcast; only a successful save returns early and broadcasts PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String playlistFileName) {
		if ((playlist != null) && (playlistFileName != null) && (!"".equals(playlistFileName))) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}

			try {
				playlistLoader.save(this, playlistFileName);
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction("com.mivorio.dev531164.app555919.Audio179766.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", playlistFileName);
				sendBroadcast(intent);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFileName, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531164.app555919.Audio179766.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows, and readers of getStatus see it.
				prefsEditor.commit();
			}
		}
	}

	// Broadcasts the current status as an error, with the filename or playlist id involved.
	// Pass null for any parameter if the parameter is not relevant.
	private void broadcastError(String playlistFileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev531164.app555919.Audio179766.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS", status.name());
		if (playlistFileName != null) {
			intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", playlistFileName);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		// Reads the persisted status rather than the instance field, so it works without a
		// reference to the running service.
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A running save is left alone; only a load still pending or running is marked cancelled.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev531164.app555919.Audio179766.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistFileName = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME");
				// When the extra is absent, the maximum age defaults to one day.
				final long maxAgeMS = intent.getLongExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if ((playlistFileName != null) && (!"".equals(playlistFileName))) {
					Playlist playlist = loadPlaylist(playlistFileName, maxAgeMS);

					// Cancellation wins even if a playlist was loaded, so currentPlaylist is not
					// replaced after a cancel.
					if (cancelled || ((playlistLoader != null) && (playlistLoader.isCancelled())) || ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFileName, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev531164.app555919.Audio179766.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", playlistFileName);
							sendBroadcast(broadcastIntent);
						}
					} else {
						// The STATUS extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING
						// as set by loadPlaylist.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev531164.app555919.Audio179766.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", playlistFileName);
						sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
				}
			} else if ("com.mivorio.dev531164.app555919.Audio179766.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works on a snapshot, so a concurrent setCurrentPlaylist does not change the
				// source midway.
				Playlist sourcePlaylist = currentPlaylist;

				if (sourcePlaylist != null) {
					String playlistId = sourcePlaylist.id;
					Playlist expandedPlaylist = null;

					// An absent resource-id extra yields 0, so callers must supply all four array
					// ids for getStringArray to find them.
					final int filesResId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String playlistFileName = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME");
					// Only an empty filename disables saving here; a null filename still sets the
					// flag, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!("".equals(playlistFileName)) && intent.getBooleanExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id,
									sourcePlaylist.title);
							if (playlistExpander != null) {
								String[] mediaFiles = res.getStringArray(filesResId);
								String[] mediaTitles = res.getStringArray(titlesResId);
								String[] mediaDescriptions = res.getStringArray(descriptionsResId);
								String[] mediaTrackTypes = res.getStringArray(trackTypesResId);
								playlistExpander.description = sourcePlaylist.description;
								playlistExpander.author = sourcePlaylist.author;
								playlistExpander.link = sourcePlaylist.link;
								playlistExpander.imageUrl = sourcePlaylist.imageUrl;
								expandedPlaylist = playlistExpander.expand(mediaFiles, mediaTitles, mediaDescriptions, mediaTrackTypes)
										.build();
							}
						}
					}

					// playlistId was taken before expansion, so the error names the source
					// playlist.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev531164.app555919.Audio179766.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						// Saving runs after the expanded broadcast, so the status moves EXPANDED,
						// then SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, playlistFileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev531164.app555919.Audio179766.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// If no playlist is current, savePlaylist gets null and reports ERROR_SAVING with
				// the requested filename.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev531164.app555919.Audio179766.PlaylistManager.action.CANCEL".equals(action)) {
				// Do nothing. The cancel Intent is handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
		// effect while the worker is still busy with an earlier intent.
		if ((intent != null) && ("com.mivorio.dev531164.app555919.Audio179766.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// Stopping leads to onDestroy, which repeats the cancellation for any loader or
			// expander still pending or running.
			stopSelf();
		}

		// The CANCEL intent is still queued to the superclass and reaches onHandleIntent, where no
		// branch acts on it.
		return super.onStartCommand(intent, flags, startId);
	}

}
