/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread. Each outcome is reported as a broadcast, and a status name is kept in private shared
 * preferences so other components can poll progress through the static helpers. A load accepts a
 * cached copy only if it is young enough, and the accepted playlist becomes the process-wide
 * current playlist. An expand builds a new playlist from the current one plus four string-array
 * resources, replaces the current playlist and can chain a save. A cancel request is caught in
 * onStartCommand before it is queued, so it can flag work that is already running.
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

public class Audio179746_PlaylistManager extends IntentService
{
	/**
	 * Request actions sent to the service; the broadcast actions below are what it sends back.
	 */
	static final String ACTION_CANCEL = "com.mivorio.dev531164.app555919.Audio179746.PlaylistManager.action.CANCEL";
	static final String ACTION_EXPAND = "com.mivorio.dev531164.app555919.Audio179746.PlaylistManager.action.EXPAND";
	static final String ACTION_LOAD = "com.mivorio.dev531164.app555919.Audio179746.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE = "com.mivorio.dev531164.app555919.Audio179746.PlaylistManager.action.SAVE";

	public static final String EXTRA_STATUS = "com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME = "com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531164.app555919.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	static final String ACTION_ERROR = "com.mivorio.dev531164.app555919.Audio179746.PlaylistManager.broadcast.ERROR";
	static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev531164.app555919.Audio179746.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev531164.app555919.Audio179746.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev531164.app555919.Audio179746.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev531164.app555919.Audio179746.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Preference key under which setStatus stores the status name and getStatus reads it back.
	 */
	private static final String STATUS = "STATUS";
	/**
	 * Static, so it outlives any one service instance in the process. A successful load or expand
	 * replaces it, and expand and save read it.
	 */
	private static Playlist currentPlaylist;
	private static final String prefsFilename = "com.mivorio.dev531164.app555919.Audio179746.PlaylistManager";
	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread and cancel
	 * the loader or expander that onHandleIntent is using on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	public Audio179746_PlaylistManager()
	{
		super("Audio179746_PlaylistManager");
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when the cached copy is fresh, otherwise null. Status is left as
	 * FRESH, STALE, NOT_FOUND or ERROR_LOADING; if the load was cancelled it stays LOADING, and
	 * the caller detects the cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		store = new Playlist.PlaylistLoader();
		if (store != null)
		{
			try
			{
				// The time is taken before loading, so age is measured from the start of the
				// request. With maxAge 86400000, a timestamp 1000 ms before now is accepted, and a
				// timestamp in the future (negative age) is rejected.
				long now = System.currentTimeMillis();
				store.load(this, filename);
				if (!store.isCancelled() && !store.hasFailed())
				{
					long age = now - store.timestamp;

					// a non-positive max age accepts a cached copy of any age
					if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis)))
					{
						playlist = store.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
				else if (store.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. The stored string must be a constant
	 * name, because valueOf throws on any other value.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(prefsFilename, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static void setCurrentPlaylist(Playlist value)
	{
		currentPlaylist = value;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING plus an error broadcast. Success returns early after the SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistLoader(playlist);
			if (store == null)
				return;
			try
			{
				store.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(ACTION_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(intent);
				return;
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Keeps the field and the preference in step. commit writes synchronously, so a getStatus call
	 * right after this sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(prefsFilename, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(STATUS, newStatus.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * The current status name is included so receivers can tell which operation failed and how;
	 * filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(intent);
	}

	/**
	 * These helpers read the persisted status, so any component with a context can query progress
	 * without binding to the service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	/**
	 * A save in progress is left alone, but a pending or running load is marked cancelled. The
	 * expander is cancelled whatever the status.
	 */
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING)
		{
			if ((store != null) && (store.isPending() || store.isRunning()))
				store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			boolean saveAfterExpanding;
			Intent notLoadedIntent;
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is absent, the maximum age defaults to 86400000 ms, which is 24
				// hours.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((filename == null) || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

				// This is checked even when a playlist came back, so a cancel that lands during
				// loading discards the result and reports CANCELLED_LOADING.
				if ((cancelled) || ((store != null) && store.isCancelled()) || ((expander != null) && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				} else
				{
					if (playlist != null)
					{
						if (playlist != null)
						{
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast, so receivers
							// calling getCurrentPlaylist see the new one. Status stays FRESH as
							// set by loadPlaylist.
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(loadedIntent);
						}
					} else
					{
						notLoadedIntent = new Intent();
						notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status left by loadPlaylist (STALE, NOT_FOUND or
						// ERROR_LOADING) so receivers know why nothing was loaded.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(notLoadedIntent);
					}
				}

			} else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the shared current playlist, so a load or setCurrentPlaylist
				// must come first.
				final Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					final String playlistId = playlist.id;
					// A missing extra leaves an id at 0, which getStringArray cannot resolve.
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty check, so saveAfterExpanding can be true
					// with no name; savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Resources resources;
					final Playlist expanded;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else
					{
						if (playlist == null)
							expanded = null;
						else
						{
							resources = this.getResources();
							if (resources == null)
								expanded = null;
							else
							{
								// The expander is stored in the field before use so that
								// onStartCommand or onDestroy can cancel it mid-expansion.
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (expander == null)
									expanded = null;
								else
								{
									String[] files = resources.getStringArray(filesId);
									String[] titles = resources.getStringArray(titlesId);
									String[] descriptions = resources.getStringArray(descriptionsId);
									String[] trackTypes = resources.getStringArray(trackTypesId);
									// Playlist-level metadata is copied from the source onto the
									// expander before expand and build, so the expanded playlist
									// keeps it.
									Playlist.PlaylistExpander playlistExpander = expander;
									playlistExpander.description = playlist.description;
									playlistExpander.link = playlist.link;
									playlistExpander.author = playlist.author;
									playlistExpander.imageUrl = playlist.imageUrl;
									expanded = playlistExpander
											.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// This is checked after building, so a cancel during expansion discards the
					// built playlist.
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else
					{
						if (expanded != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							if (expanded != null)
							{
								Intent expandedIntent = new Intent();
								expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is swapped before the broadcast, which
								// carries only the id.
								currentPlaylist = expanded;
								expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
								sendBroadcast(expandedIntent);
							}

							// The save runs on the same worker thread after the broadcast, so
							// status goes EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
							if (saveAfterExpanding)
								savePlaylist(expanded, filename);
						} else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else
				{
					// Reached when no current playlist exists to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist sets SAVING again itself and reports failure if nothing is current.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action))
			{
			}
		}
	}

	/**
	 * This runs on the main thread as each start request arrives, before queuing. A CANCEL
	 * therefore reaches running work at once, and the copy still queued to onHandleIntent does
	 * nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (store != null)
				store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
