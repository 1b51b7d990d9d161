/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a broadcast. Each step writes a
 * PlaylistStatus both to a field and to shared preferences, so other components can poll it
 * through the static isLoading, isExpanding, isSaving and getStatus helpers. A successful load or
 * expand stores its result in the static currentPlaylist, which a later expand or save reads, so
 * expand needs a prior load or setCurrentPlaylist. A cancel intent is caught in onStartCommand on
 * the main thread, which flags the running loader or expander and stops the service.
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

public class Audio179808_PlaylistManager extends IntentService
{
	/**
	 * Status lives in this preferences file so it outlives the service instance and can be read
	 * without one.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev531164.app555919.Audio179808.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.mivorio.dev531164.app555919.Audio179808.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev531164.app555919.Audio179808.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.dev531164.app555919.Audio179808.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev531164.app555919.Audio179808.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531164.app555919.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE = "com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RESID = "com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RESID = "com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCS_RESID = "com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TYPES_RESID = "com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE = "com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev531164.app555919.Audio179808.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev531164.app555919.Audio179808.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev531164.app555919.Audio179808.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev531164.app555919.Audio179808.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev531164.app555919.Audio179808.PlaylistManager.broadcast.ERROR";

	/**
	 * 24*60*60*1000 = 86,400,000 ms, small enough that the int arithmetic does not overflow.
	 */
	private static final long DEFAULT_CACHE_MILLISECS = 24 * 60 * 60 * 1000;	//	one day

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel work in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static so a playlist loaded by one service instance is still there for an expand or save
	 * handled by a later one.
	 */
	private static Playlist currentPlaylist = null;
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * In-memory copy of the last status, read by onDestroy and put into broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by a cancel intent on the main thread and checked by the worker after each step.
	 */
	private volatile boolean cancelled;

	public Audio179808_PlaylistManager()
	{
		super("Audio179808_PlaylistManager");
	}

	// Loading

	static boolean isLoading(final ContextWrapper ctx)
    {
		final PlaylistStatus status = getStatus(ctx);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

	/**
	 * Returns the playlist only when loading succeeds and the cache is young enough; otherwise it
	 * returns null after setting STALE, ERROR_LOADING or NOT_FOUND. On cancel it leaves the status
	 * alone for the caller to report.
	 */
	private Playlist loadPlaylist(final String filename, final long maxCacheAge)
	{
		Playlist playlist = null;

		// Stored in the field rather than a local so a cancel or onDestroy on the main thread can
		// reach it mid-load.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before loading so time spent reading the file does not add to the cache
				// age.
				final long now = System.currentTimeMillis();

				loader.load(this, filename);

				if (!loader.isCancelled())
				{
					if (!loader.hasFailed())
					{
						final long age = now - loader.timestamp;
						// A maxCacheAge of zero or less turns the age check off. With the one-day
						// default and a timestamp two hours old, age is 7,200,000, which is fresh.
						// A timestamp later than now gives a negative age and is treated as stale.
						if ((maxCacheAge <= 0) || ((age >= 0) && (age <= maxCacheAge)))
						{
							playlist = loader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
						}
						else
						{
							//	Stale cache
							setStatus(PlaylistStatus.STALE);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}

			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	// Expanding

	static boolean isExpanding(final ContextWrapper ctx)
    {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

	// Saving

	static boolean isSaving(final ContextWrapper ctx)
    {
		final PlaylistStatus status = getStatus(ctx);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

	/**
	 * A null playlist or a null or empty filename fails straight away with ERROR_SAVING. Otherwise
	 * the playlist is written through a loader, and the result is sent as a SAVED broadcast or an
	 * error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if ((playlist == null) || (filename == null) || ("".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			// SAVING is set before the new loader is stored, so onDestroy will not cancel this
			// loader.
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					final Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(intent);
				}
				catch (IOException e)
				{
					e.printStackTrace();

					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	// Status

	private void setStatus(final PlaylistStatus newStatus)
	{
		// commit writes synchronously, so getStatus on another thread sees the new value as soon
		// as this returns.
		status = newStatus;

		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(KEY_STATUS, newStatus.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * A missing key gives UNKNOWN; a stored name that matches no enum constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(final ContextWrapper ctx)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(KEY_STATUS))
		{
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	// Broadcast

	private void broadcastError(final String filename, final String id)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		sendBroadcast(intent);
	}


	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		//	Do NOT cancel the loader if saving started

		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending()))
		{
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if ((expander != null) && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		// Runs on the worker thread, which takes queued intents one after another.
		if (intent != null)
		{
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				//	Load

				setStatus(PlaylistStatus.LOADING);

				Playlist playlist = null;

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxCacheAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_CACHE_MILLISECS);

				if ((filename == null) || ("".equals(filename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					playlist = loadPlaylist(filename, maxCacheAge);
					// The expander test also catches an expander cancelled during an earlier
					// expand.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						//	Loaded playlist is good, so broadcast

						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before sending so receivers can fetch the playlist through
						// getCurrentPlaylist.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}
					else
					{
						//	Failure loading

						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whichever of STALE, ERROR_LOADING or NOT_FOUND loadPlaylist set.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				//	Expand
				setStatus(PlaylistStatus.EXPANDING);

				// Null here means nothing has been loaded or set yet, which leads to the "nothing
				// to expand" branch.
				Playlist sourcePlaylist = currentPlaylist;

				if (sourcePlaylist != null)
				{
					Playlist playlist = null;

					final String sourcePlaylistId = sourcePlaylist.id;

					// Callers must supply all four array ids; the default 0 is not a valid
					// resource id, and getStringArray throws Resources.NotFoundException for it.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
					final int descsResId = intent.getIntExtra(EXTRA_DESCS_RESID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TYPES_RESID, 0);

					final String filename = intent.getStringExtra(EXTRA_FILENAME);

					// Saving needs a non-empty filename and the flag set to true. A null filename
					// gets through this test, but savePlaylist then rejects it with ERROR_SAVING.
					final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE, false);

					// If already cancelled, playlist stays null and the check below reports
					// CANCELLED_EXPANDING.
					if (cancelled)
					{
						//	Reported as cancelled after the expansion step below
					}
					else
					{
						Resources res = getResources();
						if (res != null)
						{
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (expander != null)
							{
								//	Get array resources

								final String[] tracks = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descs = res.getStringArray(descsResId);
								final String[] types = res.getStringArray(typesResId);

								// Local copy of the volatile field, so every step here works on
								// the same expander.
								final Playlist.PlaylistExpander playlistExpander = expander;
								playlistExpander.description = sourcePlaylist.description;
								playlistExpander.author = sourcePlaylist.author;
								playlistExpander.folder = sourcePlaylist.folder;
								playlistExpander.title = sourcePlaylist.title;

								playlist = playlistExpander.expand(tracks, titles, descs, types).build();
							}
						}
					}

					if (cancelled || ((expander != null) && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
					else if (playlist != null)
					{
						//	Success expanding

						setStatus(PlaylistStatus.EXPANDED);

						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						sendBroadcast(broadcast);

						// The save runs after the EXPANDED broadcast, so the status moves from
						// EXPANDED to SAVING to SAVED or ERROR_SAVING.
						if (save)
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						//	Failure expanding

						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				}
				else
				{
					//	Nothing to expand

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Save
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Saves whatever currentPlaylist holds now; a null playlist ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				//	Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is still busy instead of waiting its turn.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}

				// stopSelf leads to onDestroy, which also cancels any loader or expander that is
				// still pending.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
