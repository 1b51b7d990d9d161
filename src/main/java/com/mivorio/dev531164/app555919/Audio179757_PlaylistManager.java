/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, handling one
 * intent at a time and reporting each outcome by broadcast. The last playlist loaded or expanded
 * is kept in a static field, so EXPAND and SAVE act on whatever the last successful LOAD or EXPAND
 * stored there. Each step records its status in a volatile field and in private SharedPreferences,
 * and the static readStatus helpers read the stored copy from any context. CANCEL is acted on in
 * onStartCommand on the main thread, setting flags that the worker checks once its current step
 * returns.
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

public class Audio179757_PlaylistManager extends IntentService
{
	/**
	 * Preference key under which setStatus stores the status enum's name; readStatus turns it back
	 * into the enum with valueOf.
	 */
	static final String KEY_STATUS = "STATUS";	
	static final String ACTION_LOAD 			= "com.mivorio.dev531164.app555919.Audio179757.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND			= "com.mivorio.dev531164.app555919.Audio179757.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE				= "com.mivorio.dev531164.app555919.Audio179757.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL			= "com.mivorio.dev531164.app555919.Audio179757.PlaylistManager.action.CANCEL";
	static final String BROADCAST_PLAYLIST_EXPANDED		= "com.mivorio.dev531164.app555919.Audio179757.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_LOADED		= "com.mivorio.dev531164.app555919.Audio179757.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED	= "com.mivorio.dev531164.app555919.Audio179757.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED		= "com.mivorio.dev531164.app555919.Audio179757.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR			= "com.mivorio.dev531164.app555919.Audio179757.PlaylistManager.broadcast.ERROR";
	static final String EXTRA_SAVE_AFTER_EXPANDING	= "com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_FILES_RES_ID		= "com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID		= "com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID	= "com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID	= "com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_FILENAME		= "com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS	= "com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS			= "com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID		= "com.mivorio.dev531164.app555919.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Static, so it outlives any one service instance. It is written after a successful load or
	 * expansion and through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by CANCEL. Once set, later LOAD and EXPAND intents handled by the same instance are
	 * reported as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in fields so the main thread can cancel work the worker thread is still running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audio179757_PlaylistManager() 
	{
		// Name given to the IntentService worker thread.
		super("Audio179757_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

	}

	@Override
	public void onDestroy()
	{
		// Cancel loads and expansions. Do not cancel saves as this may result in 
		// an incompletely written file.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
				if (loader.isRunning() || loader.isPending())
				{
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
		}
		// The expander is cancelled whatever the status, including during a save that follows an
		// expansion.
		if (expander != null)
			if (expander.isRunning() || expander.isPending())
			{
				expander.cancel();
			}

		super.onDestroy();

	}


	/**
	 * Runs on the main thread, so CANCEL can take effect while onHandleIntent is still busy with
	 * an earlier intent. The intent is still passed to super, which queues it, and onHandleIntent
	 * then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null && status != PlaylistStatus.SAVING)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}

		return super.onStartCommand(intent,flags,startId);
	}


	/**
	 * Runs on the worker thread, one queued intent at a time. Every branch ends by setting a
	 * status and sending a broadcast.
	 */
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is 24*60*60*1000 = 86,400,000 ms, which is one day.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
				// A null or empty filename goes straight to ERROR_LOADING without creating a
				// loader.
				if (filename != null && !"".equals(filename))
				{
					// loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself. On
					// success FRESH stays as the final status.
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// A cancelled load or expansion is reported as an error rather than as a result.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left behind, such as STALE, NOT_FOUND or
						// ERROR_LOADING, so receivers can tell why nothing loaded.
						broadcastIntent.putExtra(EXTRA_STATUS,status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expansion starts from the static current playlist. Without an earlier successful
				// LOAD or EXPAND it ends in ERROR_EXPANDING with no playlist id.
				Playlist playlistToExpand = getCurrentPlaylist();
				String playlistId = null;
				if (playlistToExpand != null)
				{
					playlistId = playlistToExpand.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String savedFileName = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename passes this test, and
					// savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(savedFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					}
					else if (playlistToExpand != null)
					{
						final Resources resources = this.getResources();
						if (resources != null)
						{
							// Assigned to the field before expand runs, so CANCEL or onDestroy can
							// reach it during the expansion.
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.author);
							if (expander != null)
							{
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Copies the header fields so the expanded playlist keeps the
								// original's title, description, author and image. Only the tracks
								// come from the four resource arrays.
								expander.title = playlistToExpand.title;
								expander.description = playlistToExpand.description;
								expander.author = playlistToExpand.author;
								expander.imageUrl = playlistToExpand.imageUrl;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}			
						}
					}
					// Cancellation is checked first, so a cancelled expansion is reported as an
					// error even if build still returned a playlist.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						// The EXPANDED broadcast is sent before the optional save. The save then
						// moves the status on to SAVING, then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding)
							savePlaylist(playlist, savedFileName);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else 
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);					
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	/**
	 * Reads the same preferences file that setStatus writes, so it returns the last status stored
	 * even after the service is gone. It returns UNKNOWN if nothing has been written yet.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev531164.app555919.Audio179757.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(KEY_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS,PlaylistStatus.UNKNOWN.name()));

		return status;

	}


	static boolean isExpanding(final ContextWrapper context){
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}


	/**
	 * All three helpers share readStatus, so each answer comes from the stored copy, not from a
	 * live service instance.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}


	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}


	/**
	 * Returns a playlist only when the load succeeds and is not too old. Otherwise it returns null
	 * and leaves a status explaining why.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
			try 
		{
				// The time is taken before the load, so time spent loading does not count toward
				// the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long age = now - loader.timestamp;
					// Example: with maxAgeMillis 86,400,000 and a timestamp 30 hours old, age is
					// 108,000,000, so the result is STALE and null. A timestamp in the future
					// gives a negative age, which also counts as STALE. A maxAgeMillis of 0 or
					// less turns the check off.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
		} 
		catch (FileNotFoundException fnfe)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) 
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}


	/**
	 * The field is written first, then the preference. commit() is synchronous, so readStatus sees
	 * the new value once this returns.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531164.app555919.Audio179757.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString(KEY_STATUS, status.name());
				ed.commit();
			}
		}
	}


	/**
	 * It ends in exactly one of two ways: SAVED with a SAVED broadcast, or ERROR_SAVING with an
	 * error broadcast. A null playlist, a null or empty filename, or an IOException all fall
	 * through to the error tail.
	 */
	private void savePlaylist(Playlist playlist, String filename) 
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			// Replaces the load-side loader; onDestroy and CANCEL leave it alone while the status
			// is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try 
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
					// Returning here skips the error tail below.
					return;
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
	
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}


	/**
	 * The broadcast carries the current status field, so callers set the status before calling.
	 * Filename and playlist id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcastIntent);
	}

}
