package com.mivorio.dev531164.app555919;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * {@link IntentService} that loads, expands and saves playlists on a
 * background thread and reports the results through broadcasts.
 */
public class Audio179803_PlaylistManager extends IntentService {
	// Global instance of the Playlist
	private static Playlist					currentPlaylist;
	// Playlist loader
	private volatile Playlist.PlaylistLoader			loader;
	// Playlist expander
	private volatile Playlist.PlaylistExpander	expander;
	// Flag used to indicate that the playlist manager has been cancelled
	private volatile boolean		cancelled;
	// Current status of the playlist manager service
	private volatile PlaylistStatus			status	= PlaylistStatus.UNKNOWN;


	public Audio179803_PlaylistManager() {
		super("Audio179803_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return (currentPlaylist);
	}

	/**
	 * Load playlist from a file.
	 * 
	 * @param filename
	 *            String the playlist filename
	 * @param maxAgeMillis
	 *            long the maximum age (in milliseconds) of the file; older
	 *            files are reported as stale and not loaded
	 * 
	 * @return Playlist the loaded playlist
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Stays null on stale, missing, failed or cancelled loads, which the caller reports as
		// PLAYLIST_NOT_LOADED.
		Playlist loadedPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Sampled before the load, so the time the load takes is not added to the file's
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load leaves the status at LOADING and returns null; a failed one
				// returns null as ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// A timestamp later than now gives a negative age and counts as stale, as does
					// any age above the limit; a max age of zero or less turns the age check off.
					// With the 86400000 ms default, a file saved 90000000 ms ago is stale.
					long fileAgeMillis = now - loader.timestamp;
					if (maxAgeMillis > 0
							&& (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						loadedPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				// Playlist file does not exist
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return (loadedPlaylist);
	}

	/**
	 * Get the global status for all playlist managers
	 * 
	 * @return PlaylistStatus the global playlist manager status
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		// UNKNOWN is returned until a status has first been stored.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				"com.mivorio.dev531164.app555919.Audio179803.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// valueOf throws if the stored name no longer matches a constant, for example
				// after a constant is renamed.
				result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return (result);
	}

	/**
	 * Update the global copy of the current playlist
	 * 
	 * @param playlist
	 *            Playlist the new playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Save playlist to a file
	 * 
	 * @param playlist
	 *            Playlist the playlist to save
	 * @param filename
	 *            String the filename to save the playlist to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename, or no playlist, fails with ERROR_SAVING before any file task
		// is created.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// This replaces the loader reference, so a cancel that comes in while saving reaches the
		// save task.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			// Notify anyone listening that the playlist was saved
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev531164.app555919.Audio179803.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(
					"com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME",
					filename);
			sendBroadcast(intent);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Update the current global status for the playlist manager
	 * 
	 * @param newStatus
	 *            PlaylistStatus the new status to set
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The status is kept both in this instance and in shared preferences, so that static
		// callers without a service instance can read it through getStatus.
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev531164.app555919.Audio179803.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so a status read right after this call sees the new
				// value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev531164.app555919.Audio179803.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				"com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null) {
			intent.putExtra(
					"com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlistId != null) {
			intent.putExtra(
					"com.mivorio.dev531164.app555919.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING counts as both loading and saving, because an expand may end in a save.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// do not cancel the loader while it is saving
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isRunning() || loader.isPending())) {
			// signal cancel for any loader that may be still running
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			// signal cancel for any expander that still may be running
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev531164.app555919.Audio179803.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME");
				final long maxAgeMillis = intent.getLongExtra(
						"com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000);// 24 hours
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					// loadPlaylist sets the final status, except on cancel, which is checked next.
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation takes priority over the result, so a playlist loaded before the
					// cancel arrived is thrown away.
					if (cancelled || (loader != null && loader.isCancelled()) || 
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (loadedPlaylist != null) {
							// Playlist loaded successfully
							if (loadedPlaylist != null) {
								Intent returnedIntent = new Intent();
								returnedIntent
										.setAction("com.mivorio.dev531164.app555919.Audio179803.PlaylistManager.broadcast.PLAYLIST_LOADED");
								returnedIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced before the broadcast, so
								// receivers that read getCurrentPlaylist see the new one.
								setCurrentPlaylist(loadedPlaylist);
								returnedIntent
										.putExtra(
												"com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME",
												filename);
								sendBroadcast(returnedIntent);
							}
						}
						else {
							// Playlist was stale, not found, or could not be
							// loaded
							Intent returnedIntent = new Intent();
							returnedIntent
									.setAction("com.mivorio.dev531164.app555919.Audio179803.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							returnedIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							returnedIntent
									.putExtra(
											"com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS",
											status.name());
							returnedIntent
									.putExtra(
											"com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME",
											filename);
							sendBroadcast(returnedIntent);
						}
					}
				}
			}
			else if ("com.mivorio.dev531164.app555919.Audio179803.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null) {
					final String currentPlaylistId = currentPlaylist.id;
					// A missing resource ID defaults to 0, which getStringArray will not resolve.
					final int filesResId = intent
							.getIntExtra(
									"com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID",
									0);
					final int titlesResId = intent
							.getIntExtra(
									"com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID",
									0);
					final int descriptionsResId = intent
							.getIntExtra(
									"com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					final int trackTypeResId = intent
							.getIntExtra(
									"com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					final String filename = intent
							.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, and savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent
									.getBooleanExtra(
											"com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
						return;
					}
					else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (expander != null) {
								String[] files = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypeResId);
								expander.description = currentPlaylist.description;
								expander.imageUrl = currentPlaylist.imageUrl;
								expander.author = currentPlaylist.author;
								expander.link = currentPlaylist.link;
								expandedPlaylist = expander.expand(files, titles, descriptions,
										trackTypes).build();
							}
						}
					}
					// The cancel check comes after the build, so a cancel during expansion
					// discards the result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Notify anyone listening that the playlist was expanded
						if (expandedPlaylist != null) {
							Intent returnedIntent = new Intent();
							returnedIntent
									.setAction("com.mivorio.dev531164.app555919.Audio179803.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							returnedIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast
							// and before any save.
							setCurrentPlaylist(expandedPlaylist);
							returnedIntent
									.putExtra(
											"com.mivorio.dev531164.app555919.PlaylistManager.extra.PLAYLIST_ID",
											expandedPlaylist.id);
							sendBroadcast(returnedIntent);
						}
						if (saveAfterExpanding) {
							// Saving changes the status from EXPANDED to SAVING and then to SAVED
							// or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev531164.app555919.Audio179803.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist currentPlaylist = getCurrentPlaylist();
				final String filename = intent
						.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			}
			else if ("com.mivorio.dev531164.app555919.Audio179803.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here on the main thread, because onHandleIntent runs requests one at a
		// time on the worker thread and would only see it after the current task ends.
		if (intent != null && "com.mivorio.dev531164.app555919.Audio179803.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				// signal cancel for any running loader
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				// signal cancel for any running expander
				expander.cancel();
			}
			stopSelf();
		}
		// CANCEL is still queued, and does nothing when it reaches onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

}
