/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a saved playlist and checks
 * its age, EXPAND builds a new playlist from the current one plus string-array resources, and SAVE
 * writes the current playlist to a file. The result of a load or expand is kept in a static field
 * that other components read and write through getCurrentPlaylist and setCurrentPlaylist. Each
 * step records a status both in a volatile field and in private SharedPreferences, so readStatus
 * and the is… helpers can query progress from elsewhere. Outcomes go out as broadcasts carrying
 * filename, status or playlist-id extras. CANCEL is handled in onStartCommand, on the main thread
 * while a job may be running, by flagging the active loader or expander.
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

public class Audio179751_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives any one service instance; replaced only after a successful load or
	 * expand, and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Last value passed to updateStatus; volatile because onDestroy reads it on the main thread
	 * while the worker writes it, and broadcasts copy it into their status extra.
	 */
	private volatile PlaylistStatus status;

	/**
	 * Loader of the current load or save, held in a field so onStartCommand and onDestroy can set
	 * its state to CANCELLED from the main thread.
	 */
	private volatile Playlist.PlaylistLoader store;

	/**
	 * Expander of the current expansion, held in a field so cancel() can reach it from the main
	 * thread.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Only ever set to true, by a CANCEL in onStartCommand; checked after a load and before an
	 * expansion starts.
	 */
	private volatile boolean cancelled;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when the key is absent; valueOf throws IllegalArgumentException if the
	 * stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev531164.app555919.Audio179751.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus playlistStatus = readStatus(context);
		// EXPANDING counts here and in isSavingOrExpanding, since an expand may be followed by a
		// save.
		return ((playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus playlistStatus = readStatus(context);
		return ((playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING));
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/*
	 * The IntentService super class does not have a default constructor
	 */
	public Audio179751_PlaylistManager() {

		super("Audio179751_PlaylistManager");

		status = PlaylistStatus.UNKNOWN;

	}

	/**
	 * Returns a playlist only when the file loads without failure and is fresh enough, otherwise
	 * null with the reason left in status. A cancelled load sets no status here; the caller
	 * detects it through store.isCancelled().
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;

		store = new Playlist.PlaylistLoader();
		if (store != null) {

			// Load the supplied file, if it exists

			try {
				// Taken before load so time spent reading the file does not add to the age.
				long now = System.currentTimeMillis();

				store.load(this, filename);

				if (!store.isCancelled() && !store.hasFailed()) {

					long age = now - store.timestamp;

					// A maxAge of zero or less turns the age check off. With the default
					// 86,400,000 ms, a file written 25 hours ago gives age 90,000,000, which is
					// over the limit, so the result is STALE. A timestamp in the future gives a
					// negative age and also counts as stale.
					if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
						// Data too old
						updateStatus(PlaylistStatus.STALE);
					} else {

						// Load what we need
						playlist = store.getPlaylist(this);

						updateStatus(PlaylistStatus.FRESH);
					}
				} else if (store.hasFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}

		}

		return playlist;
	}

	/**
	 * Intents are handled one at a time on the worker thread, so a LOAD, EXPAND and SAVE never
	 * overlap within one instance.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		boolean saveAfterExpanding;

		// Sanity

		if (intent == null) {
			return;
		}

		String action = intent.getAction();

		if ("com.mivorio.dev531164.app555919.Audio179751.PlaylistManager.action.LOAD".equals(action)) {

			updateStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME");
			// Defaults to 1000 × 60 × 60 × 24 = 86,400,000 ms, one day.
			long maxAge = intent.getLongExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS", (1000L * (60L * (60L * 24L))));

			// Sanity

			if ((filename == null) || "".equals(filename)) {
				// A missing or empty filename is reported as a load error before any loader is
				// created.
				updateStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAge);

			// Check for cancellation

			if (cancelled || (store != null && store.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				// Cancellation is checked before the result is reported, so a cancelled load
				// broadcasts an error even if a playlist was read.
				updateStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// Fire off a message to the app

			if ((null != playlist)) {
				if (null != playlist) {
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev531164.app555919.Audio179751.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before sendBroadcast so receivers calling getCurrentPlaylist already see
					// the new playlist.
					currentPlaylist = playlist;
					broadcast.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
				}
			} else {
				Intent broadcast = new Intent();
				broadcast.setAction("com.mivorio.dev531164.app555919.Audio179751.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The status tells receivers why nothing was loaded, for example STALE or
				// NOT_FOUND.
				broadcast.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS", status.name());
				broadcast.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcast);
			}
		} else if ("com.mivorio.dev531164.app555919.Audio179751.PlaylistManager.action.EXPAND".equals(action)) {

			updateStatus(PlaylistStatus.EXPANDING);

			Playlist playlist = null;
			// A local copy, so this branch keeps working on one playlist even if
			// setCurrentPlaylist runs meanwhile.
			Playlist existingPlaylist = currentPlaylist;

			if (null != existingPlaylist) {
				String playlistId = existingPlaylist.id;
				// All four array resource IDs must be supplied; each is passed to getStringArray
				// below.
				int filenamesResId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME");
				// An empty filename turns saving off. A null filename still reads the flag, and
				// savePlaylist then reports ERROR_SAVING.
				if ("".equals(filename)) {
					saveAfterExpanding = false;
				} else {
					saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				}

				// Sanity

				if (cancelled) {
					// A CANCEL that arrived earlier stops the expansion before any resources are
					// read.
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, existingPlaylist.id);
					return;
				} else if (existingPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The new playlist keeps the existing id and title; stored in the field so
						// onStartCommand can cancel it.
						expander = new Playlist.PlaylistExpander(existingPlaylist.id, existingPlaylist.title);
						if (expander != null) {

							// Expand the data at the supplied resource IDs

							String[] filenames = resources.getStringArray(filenamesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] types = resources.getStringArray(trackTypesResId);

							// The link, description, author and image are copied from the existing
							// playlist.
							Playlist.PlaylistExpander activeExpander = expander;
							activeExpander.link = existingPlaylist.link;
							activeExpander.description = existingPlaylist.description;
							activeExpander.author = existingPlaylist.author;
							activeExpander.imageUrl = existingPlaylist.imageUrl;
							playlist = activeExpander
									.expand(filenames, titles, descriptions, types)
									.build();
						}
					}
				}

				// Check for cancellation

				if ((expander != null && expander.isCancelled())) {
					// Checked after build, so a cancel during expansion discards the result and
					// leaves currentPlaylist unchanged.
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (playlist != null) {
					updateStatus(PlaylistStatus.EXPANDED);

					// Fire off a message to the app

					if (null != playlist) {
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev531164.app555919.Audio179751.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast so receivers see the expanded playlist.
						currentPlaylist = playlist;
						broadcast.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						sendBroadcast(broadcast);
					}

					// Save

					if (saveAfterExpanding) {
						// Runs on the same worker thread after the EXPANDED broadcast; status then
						// moves on to SAVING and then SAVED or ERROR_SAVING.
						savePlaylist(playlist, filename);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				// Nothing to expand without a current playlist, so the error carries neither
				// filename nor id.
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}

		} else if ("com.mivorio.dev531164.app555919.Audio179751.PlaylistManager.action.SAVE".equals(action)) {
			updateStatus(PlaylistStatus.SAVING);
			// Saves whatever currentPlaylist holds at this moment, from an earlier load, expand or
			// setCurrentPlaylist.
			savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME"));
		} else if ("com.mivorio.dev531164.app555919.Audio179751.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}

	/**
	 * Wraps the playlist in a new loader and writes it to the file, broadcasting SAVED on success.
	 * A null playlist, a null or empty filename, or an IOException ends in ERROR_SAVING plus an
	 * error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {

		// Sanity

		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// Set here as well for the expand-then-save path; while it is SAVING, onDestroy leaves the
		// loader alone.
		updateStatus(PlaylistStatus.SAVING);

		store = new Playlist.PlaylistLoader(playlist);
		if (store == null) {
			return;
		}

		try {
			store.save(this, filename);
			updateStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction("com.mivorio.dev531164.app555919.Audio179751.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(broadcast);
			// Returns early so the error path below runs only after an exception.
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Fall through on error

		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so readStatus in another component sees the new value once
	 * this returns.
	 */
	private void updateStatus(final PlaylistStatus newStatus) {

		// Set in-memory status

		status = newStatus;

		// Store status in SharedPreferences so it can be accessed from other components

		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531164.app555919.Audio179751.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}

		}
	}

	/**
	 * The status extra is whatever was set last, so callers update the status before calling this;
	 * filename and id extras are added only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {

		// Fire off a message to the app

		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev531164.app555919.Audio179751.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS", status.name());

		if (null != filename) {
			broadcast.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", filename);
		}

		if (null != playlistId) {
			broadcast.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		sendBroadcast(broadcast);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {

		// Runs on the main thread before the intent is queued, so a CANCEL can reach work that
		// onHandleIntent is running right now.
		String action = ((intent != null) ? intent.getAction() : null);

		if ("com.mivorio.dev531164.app555919.Audio179751.PlaylistManager.action.CANCEL".equals(action)) {

			cancelled = true;

			if (store != null) {
				// The running load sees this through store.isCancelled(), which loadPlaylist and
				// onHandleIntent check.
				store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}

		// Every intent, CANCEL included, is still passed on to IntentService; onHandleIntent does
		// nothing for CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {

		/*
		 * Cancel any outstanding load, unless a save is in progress
		 */
		if (status != PlaylistStatus.SAVING) {
			// Only loaders that are still running or pending are marked cancelled.
			if (store != null) {
				if (store.isRunning() || store.isPending()) {
					store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}

		/*
		 * Cancel any outstanding expansion
		 */

		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

}
