/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread,
 * handling one queued intent at a time and reporting each outcome as a broadcast. onHandleIntent
 * dispatches the LOAD, EXPAND and SAVE actions; a successful LOAD or EXPAND replaces the static
 * currentPlaylist that getPlaylist exposes, and SAVE writes that playlist to a file. Status
 * changes go through setStatus, which keeps the value in a field and in SharedPreferences, so the
 * static getStatus helpers can read it from any context. A CANCEL action is handled in
 * onStartCommand on the main thread, so it can flag the running loader or expander while the
 * worker is busy.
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

public class Audio179750_PlaylistManager extends IntentService {
	/**
	 * Shared by all instances and null until a load, an expand or setPlaylist fills it; EXPAND
	 * then reports ERROR_EXPANDING and SAVE reports ERROR_SAVING.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent replaces them on the worker thread; savePlaylist also replaces loader, so it
	 * may hold a save rather than a load.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Nothing in this class resets the flag, so after a CANCEL every later LOAD or EXPAND handled
	 * by this instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status set, read by onDestroy and copied into broadcast extras.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio179750_PlaylistManager() {
		super("Audio179750_PlaylistManager");
	}

	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when the key was never written; only setStatus writes it, always as an enum
	 * constant name, so valueOf can map it back.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev531164.app555919.Audio179750.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Replaces the shared playlist without touching the stored status.
	 */
	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// This will ignore the load operation if we've already started saving!
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		// Unlike the loader, a running or pending expander is cancelled whatever the status.
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs before the intent is queued, so a cancel reaches work already running instead
			// of waiting behind it.
			if ("com.mivorio.dev531164.app555919.Audio179750.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				this.stopSelf();
			}
		}

		// Every intent, CANCEL included, is still queued; CANCEL matches no branch in
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.mivorio.dev531164.app555919.Audio179750.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME");
				final long maxAge = intent.getLongExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L); // Default is ONE day

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);

					// isCancelled on the loader or expander is read here as the cancelled state
					// that onStartCommand or onDestroy set, so a finished cancel outranks any
					// playlist that was returned.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null) {
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction("com.mivorio.dev531164.app555919.Audio179750.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS", status.name());
						notLoadedIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(notLoadedIntent);
					}
					else {
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.mivorio.dev531164.app555919.Audio179750.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist changes only on a successful load; the status
							// stays FRESH as loadPlaylist set it.
							currentPlaylist = playlist;
							loadedIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(loadedIntent);
						}
					}
				}
				else {
					// Reached for a missing or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}	
			}
			else if ("com.mivorio.dev531164.app555919.Audio179750.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Reads the static field once so every later step uses the same playlist even if
				// setPlaylist runs meanwhile.
				Playlist localPlaylist = currentPlaylist;
				if (localPlaylist != null) {
					final String playlistId = localPlaylist.id;
					// A missing extra gives id 0, which is not a valid resource id, so
					// getStringArray below throws Resources.NotFoundException.
					final int filesResId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME");
					// A null filename passes this check; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					final boolean save = !"".equals(filename) &&
							intent.getBooleanExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					Playlist playlist = null;

					if (!cancelled) {
						Resources res = getResources();
						if (res != null) {
							// Stored in the field before expanding so CANCEL and onDestroy can
							// reach it during expand.
							expander = new Playlist.PlaylistExpander(localPlaylist.id, localPlaylist.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								// The description, author, image and link of the current playlist carry over to
								// the expanded result.
								expander.description = localPlaylist.description;
								expander.author = localPlaylist.author;
								expander.imageUrl = localPlaylist.imageUrl;
								expander.link = localPlaylist.link;

								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					else {
						// Cancelled before starting: no expander is built and nothing else runs
						// for this intent.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, localPlaylist.id);
						return;
					}

					// A cancel during expand outranks any playlist that was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.mivorio.dev531164.app555919.Audio179750.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							expandedIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(expandedIntent);
						}

						// Saving runs after the EXPANDED broadcast, so the status moves on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						// Reached when getResources returned null or build gave no playlist.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// No current playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev531164.app555919.Audio179750.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME");
				// A null current playlist or a missing or empty filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
		}
	}

	/**
	 * Returns a playlist only when it loads without failure or cancel and is fresh enough; every
	 * other path returns null after setting a status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;		
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Taken before load, so time spent loading does not count toward the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// With maxAge 86400000 and a timestamp 100000000 ms before now, age exceeds
					// maxAge and the result is STALE and null; a timestamp in the future gives
					// negative age and is also stale, and maxAge of zero or less skips the check.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = playlist != null && filename != null && !"".equals(filename);
		if (saved) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing loader here means onDestroy finds status SAVING and does not mark this
			// loader cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);
				saved = true;
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction("com.mivorio.dev531164.app555919.Audio179750.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				saved = false;
			}
		}

		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;

		// Persist the status so other components can query it
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531164.app555919.Audio179750.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so the stored status is current before any
				// broadcast that follows is sent.
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the field, so callers set the status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.mivorio.dev531164.app555919.Audio179750.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		sendBroadcast(errorIntent);
	}
}
