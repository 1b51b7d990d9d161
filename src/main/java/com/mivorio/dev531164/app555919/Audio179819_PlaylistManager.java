/*
 * Background service that loads, expands and saves playlists, one queued intent at a time, on the
 * IntentService worker thread. The service keeps the working playlist in a static field shared by
 * every instance. A successful LOAD sets it (or callers use setCurrentPlaylist), EXPAND then reads
 * it and replaces it with the expanded result, and SAVE writes it out. Each step records its
 * status both in memory and in SharedPreferences, so other components can poll it through
 * getStatus and its helpers. Results go out as broadcasts. CANCEL is handled in onStartCommand on
 * the main thread so it can reach work that is already running.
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

public class Audio179819_PlaylistManager extends IntentService
{
	/**
	 * Shared by all service instances and readable from elsewhere; a successful load or expand
	 * replaces it just before its broadcast is sent.
	 */
	private static Playlist currentPlaylist =
		null;

	/**
	 * Set on the main thread in onStartCommand and read on the worker thread, hence volatile; once
	 * set it is never cleared for this service instance.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader fileLoader;

	/**
	 * In-memory copy of the last status passed to setStatus; the error and not-loaded broadcasts
	 * send its name.
	 */
	private volatile PlaylistStatus status =
		PlaylistStatus.UNKNOWN;

	static Playlist getCurrentPlaylist()
		{ return currentPlaylist; }

	/**
	 * Reads the status persisted by setStatus and returns UNKNOWN when none has been stored yet; a
	 * stored name that is not a PlaylistStatus constant makes valueOf throw.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus browserStatus =
			PlaylistStatus.UNKNOWN;

		SharedPreferences pref =
			context.getSharedPreferences
				("com.mivorio.dev531164.app555919.Audio179819.PlaylistManager", Context.MODE_PRIVATE);

		if (pref != null) {
			if (pref.contains("STATUS")) {
				String statusName =
					pref.getString("STATUS", PlaylistStatus.UNKNOWN.name());

				browserStatus = PlaylistStatus.valueOf(statusName);
			}
		}

		return browserStatus;
	}

	static boolean isExpanding(ContextWrapper context) {
		return
			getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Each helper re-reads preferences, so it reflects the latest committed status, even one
	 * written by a different service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status =
			getStatus(context);

		return
			status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status =
			getStatus(context);

		return
			status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist)
		{ currentPlaylist = playlist; }

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio179819_PlaylistManager() {
		super
			("Audio179819_PlaylistManager");
	}

	/**
	 * Sends the ERROR action carrying the current status name, adding the filename and playlist id
	 * only when they are non-null.
	 */
	private void broadcastError
		(String filename, String playlistId)
	{
		Intent intent =
			new Intent();

		intent.setAction
			("com.mivorio.dev531164.app555919.Audio179819.PlaylistManager.broadcast.ERROR");
		intent.addCategory
			(Intent.CATEGORY_DEFAULT);
		intent.putExtra
			(EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra
				(EXTRA_FILENAME, filename);
		}

		if(playlistId != null) {
			intent.putExtra
				(EXTRA_PLAYLIST_ID, playlistId);
		}

		sendBroadcast(intent);
	}

	/**
	 * Returns the playlist only when the file loads without cancellation or failure and is not
	 * stale. Otherwise it returns null with status set to STALE, ERROR_LOADING or NOT_FOUND. After
	 * a cancellation it leaves the status at LOADING for the caller to resolve.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist =
			null;

		fileLoader =
			new Playlist.PlaylistLoader();

		if (fileLoader != null) {
			try {
				// Captured before loading so the age check uses the request time. Example: with
				// maxAge 86400000 and a file timestamp 90000000 ms old, the age exceeds maxAge, so
				// the status becomes STALE and the method returns null. A maxAge of zero or less
				// skips the check.
				long currentTime =
					System.currentTimeMillis();

				fileLoader.load
					(this, filename);

				if (! fileLoader.isCancelled() && ! fileLoader.hasFailed()) {
					// a file dated in the future or older than maxAge counts as stale
					if (maxAge > 0L && (currentTime - fileLoader.timestamp < 0L || currentTime - fileLoader.timestamp > maxAge)) {
						setStatus
							(PlaylistStatus.STALE);
					}
					else {
						playlist =
							fileLoader.getPlaylist(this);

						setStatus
							(PlaylistStatus.FRESH);
					}
				}
				else if (! fileLoader.isCancelled()) {
					setStatus
						(PlaylistStatus.ERROR_LOADING);
				}
			}

			catch (FileNotFoundException e) {
				setStatus
					(PlaylistStatus.NOT_FOUND);
			}

			catch (IOException e) {
				e.printStackTrace();

				setStatus
					(PlaylistStatus.ERROR_LOADING);
			}
		}

		return
			playlist;
	}

	@Override public void onCreate() {
		super.onCreate();
	}

	/**
	 * A loader that is still pending or running is cancelled unless a save is in progress, so
	 * shutdown never interrupts writing a file; a live expander is always cancelled.
	 */
	@Override public void onDestroy() {
		if
			(
				status != PlaylistStatus.SAVING &&
					fileLoader != null && (fileLoader.isPending() || fileLoader.isRunning())
			)
			fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

		if
			(
				expander != null && (expander.isPending() || expander.isRunning())
			)
			expander.cancel();

		super.onDestroy();
	}

	/**
	 * Called on the worker thread once per queued intent; a null intent or an unrecognised action
	 * such as CANCEL does nothing here.
	 */
	@Override protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action =
				intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus
					(PlaylistStatus.LOADING);

				String filename =
					intent.getStringExtra
						(EXTRA_FILENAME);

				long maxAge =
					intent.getLongExtra
						(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MSECS);

				// A missing or empty filename fails immediately with ERROR_LOADING, and the error
				// broadcast carries the filename, which may be null.
				if (filename != null && ! "".equals(filename)) {
					Playlist playlist =
						loadPlaylist
							(filename, maxAge);

					// Cancellation is checked before the result so that a cancelled load reports
					// CANCELLED_LOADING rather than the LOADING status loadPlaylist left behind.
					if
						(
							cancelled || (fileLoader != null && fileLoader.isCancelled()) ||
								(expander != null && expander.isCancelled())
						)
					{
						setStatus
							(PlaylistStatus.CANCELLED_LOADING);

						broadcastError
							(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent =
								new Intent();

							broadcastIntent.setAction
								("com.mivorio.dev531164.app555919.Audio179819.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory
								(Intent.CATEGORY_DEFAULT);

							// Stored before the broadcast so receivers can fetch it through
							// getCurrentPlaylist.
							currentPlaylist = playlist;

							broadcastIntent.putExtra
								(EXTRA_FILENAME, filename);

							sendBroadcast(broadcastIntent);
						}
					}
					else {
						// The status here is the one loadPlaylist set, for example STALE or
						// NOT_FOUND, so receivers can tell why nothing loaded.
						Intent broadcastIntent =
							new Intent();

						broadcastIntent.setAction
							("com.mivorio.dev531164.app555919.Audio179819.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory
							(Intent.CATEGORY_DEFAULT);

						broadcastIntent.putExtra
							(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra
							(EXTRA_FILENAME, filename);

						sendBroadcast(broadcastIntent);
					}
				}
				else {
					setStatus
						(PlaylistStatus.ERROR_LOADING);

					broadcastError
						(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus
					(PlaylistStatus.EXPANDING);

				// Expansion works on the playlist left by a previous load or by
				// setCurrentPlaylist; without one it ends with ERROR_EXPANDING and an error
				// broadcast carrying no ids.
				Playlist playlistUnexpanded =
					getCurrentPlaylist();

				if(playlistUnexpanded != null) {
					String id =
						playlistUnexpanded.id;

					// All four array resource ids must be supplied, because each is passed to
					// getStringArray; the default of 0 is not a valid resource id.
					int filesId =
						intent.getIntExtra
							(EXTRA_FILES_RES_ID, 0);

					int titlesId =
						intent.getIntExtra
							(EXTRA_TITLES_RES_ID, 0);

					int descriptionsId =
						intent.getIntExtra
							(EXTRA_DESCRIPTIONS_RES_ID, 0);

					int tracktypesId =
						intent.getIntExtra
							(EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename =
						intent.getStringExtra
							(EXTRA_FILENAME);

					// A null filename still passes the empty-string test, but savePlaylist then
					// rejects it, reporting ERROR_SAVING after the expanded broadcast.
					boolean save =
						! "".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist playlist =
						null;

					// A cancel that arrived before expansion started ends the intent here without
					// building anything.
					if (cancelled) {
						setStatus
							(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError
							(null, playlistUnexpanded.id);
						return;
					}
					else if (playlistUnexpanded != null) {
						Resources res =
							getResources();

						if (res != null) {
							expander = new Playlist.PlaylistExpander
								(playlistUnexpanded.id, playlistUnexpanded.title);

							if (expander != null) {
								String[] files =
									res.getStringArray(filesId);
								String[] titles =
									res.getStringArray(titlesId);
								String[] descriptions =
									res.getStringArray(descriptionsId);
								String[] tracktypes =
									res.getStringArray(tracktypesId);

								Playlist.PlaylistExpander playlistExpander =
									expander;
								playlistExpander.author = playlistUnexpanded.author;
								playlistExpander.description = playlistUnexpanded.description;
								playlistExpander.imageUrl = playlistUnexpanded.imageUrl;
								playlistExpander.link = playlistUnexpanded.link;

								playlist =
									playlistExpander.expand(files, titles, descriptions, tracktypes).build();
							}
						}
					}

					// Expander cancellation takes precedence over a null result, so a cancelled
					// expansion reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
					if
						(
							expander != null && expander.isCancelled()
						)
					{
						setStatus
							(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError
							(null, id);
					}
					else if (playlist == null) {
						setStatus
							(PlaylistStatus.ERROR_EXPANDING);

						broadcastError
							(null, id);
					}
					else {
						setStatus
							(PlaylistStatus.EXPANDED);

						if (playlist != null) {
							Intent broadcastIntent =
								new Intent();

							broadcastIntent.setAction
								("com.mivorio.dev531164.app555919.Audio179819.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory
								(Intent.CATEGORY_DEFAULT);

							// The expanded playlist replaces the unexpanded one before the
							// broadcast, and any save happens afterwards, so PLAYLIST_EXPANDED is
							// sent before PLAYLIST_SAVED.
							currentPlaylist = playlist;

							broadcastIntent.putExtra
								(EXTRA_PLAYLIST_ID, playlist.id);

							sendBroadcast(broadcastIntent);
						}

						if(save)
							savePlaylist
								(playlist, filename);
					}
				}
				else {
					setStatus
						(PlaylistStatus.ERROR_EXPANDING);

					broadcastError
						(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus
					(PlaylistStatus.SAVING);

				// Saves whatever the static current playlist holds; if it is null, savePlaylist
				// reports ERROR_SAVING.
				String filename =
					intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist
					(currentPlaylist, filename);
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, which lets CANCEL flag the running
	 * loader and expander right away. The cancel intent is still handed to super, and
	 * onHandleIntent ignores it.
	 */
	@Override public int onStartCommand
		(Intent intent, int flags, int startId)
	{
		if(intent != null) {
			String action =
				intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled =
					true;

				if (fileLoader != null)
					fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

				if (expander != null)
					expander.cancel();

				stopSelf();
			}
		}

		return
			super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Wraps the playlist in a new loader and writes it to filename. Success sets SAVED, broadcasts
	 * PLAYLIST_SAVED and returns. A null playlist, a null or empty filename, or an IOException
	 * falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist
		(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && ! "".equals(filename)) {
			setStatus
				(PlaylistStatus.SAVING);

			// Replacing fileLoader while the status is SAVING keeps onDestroy from marking this
			// loader cancelled.
			fileLoader = new Playlist.PlaylistLoader
				(playlist);

			if (fileLoader != null) {
				try {
					fileLoader.save
						(this, filename);

					setStatus
						(PlaylistStatus.SAVED);

					Intent intent =
						new Intent();

					intent.setAction
						("com.mivorio.dev531164.app555919.Audio179819.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory
						(Intent.CATEGORY_DEFAULT);

					intent.putExtra
						(EXTRA_FILENAME, filename);

					sendBroadcast(intent);

					return;
				}

				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		setStatus
			(PlaylistStatus.ERROR_SAVING);

		broadcastError
			(filename, null);
	}

	/**
	 * Updates the in-memory status first, then persists it with commit, which writes
	 * synchronously, so a getStatus call made after this returns sees the new value.
	 */
	private void setStatus
		(PlaylistStatus newStatus)
	{
		status = newStatus;

		SharedPreferences pref =
			getSharedPreferences
				("com.mivorio.dev531164.app555919.Audio179819.PlaylistManager", Context.MODE_PRIVATE);

		if (pref != null) {
			SharedPreferences.Editor editor =
				pref.edit();

			if (editor != null) {
				editor.putString
					("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * 86400000 ms is 24 hours, the age limit used when a LOAD intent has no max-age extra.
	 */
	private final static long
		DEFAULT_MAX_AGE_MSECS = 86400000L;

	/**
	 * Senders and receivers must use these exact strings; the action names carry the Audio179819
	 * segment, while the extra keys do not.
	 */
	private final static String
		ACTION_CANCEL = "com.mivorio.dev531164.app555919.Audio179819.PlaylistManager.action.CANCEL",
		ACTION_EXPAND = "com.mivorio.dev531164.app555919.Audio179819.PlaylistManager.action.EXPAND",
		ACTION_LOAD = "com.mivorio.dev531164.app555919.Audio179819.PlaylistManager.action.LOAD",
		ACTION_SAVE = "com.mivorio.dev531164.app555919.Audio179819.PlaylistManager.action.SAVE",
		EXTRA_FILENAME = "com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME",
		EXTRA_PLAYLIST_ID = "com.mivorio.dev531164.app555919.PlaylistManager.extra.PLAYLIST_ID",
		EXTRA_FILES_RES_ID = "com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID",
		EXTRA_TITLES_RES_ID = "com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS",
		EXTRA_STATUS = "com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS",
		EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
}
