/*
 * Runs playlist work on a background IntentService: LOAD reads a saved playlist file and rejects
 * it if older than a maximum age, EXPAND builds a fuller playlist from string-array resources, and
 * SAVE writes the current playlist to a file. Results are announced by broadcasts, and the loaded
 * or expanded playlist is kept in a static field that other components read through getPlaylist.
 * Each step records a status both in memory and in SharedPreferences, so the static query methods
 * can check progress from any ContextWrapper. CANCEL is caught in onStartCommand on the main
 * thread, so it can stop a loader or expander that the worker thread is still running.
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

public class Audio179745_PlaylistManager extends IntentService
{
	/**
	 * Shared by every caller of getPlaylist and setPlaylist; it is set only after a successful
	 * load or expand, and it stays as long as the process lives, even after the service is
	 * destroyed.
	 */
	private static Playlist playlist;
	/**
	 * Written by the worker thread and read by onDestroy and broadcastError; setStatus keeps it
	 * equal to the value stored in preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set to true only by a CANCEL in onStartCommand; it is checked after loading and before
	 * expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader of the current load or save, so a cancel from the main thread reaches the
	 * one that is running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	public Audio179745_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audio179745_PlaylistManager");
	}

	static Playlist getPlaylist()
	{
		return playlist;
	}
	
	/**
	 * Returns null on stale, missing, unreadable or cancelled data; every path except cancellation
	 * inside the loader also records a status.
	 */
	private Playlist loadPlaylist(String p_filename, long p_maxAgeMillis)
	{
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before loading, so age is measured from when this call began, not from
				// when the load finished.
				final long now = System.currentTimeMillis();
				loader.load(this, p_filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// A maximum age of zero or less turns the staleness check off.
					if (p_maxAgeMillis > 0)
					{
						// Example: now 100000, timestamp 40000, maximum 50000 gives age 60000,
						// which is over the limit, so STALE. A timestamp later than now gives a
						// negative age and is also treated as stale.
						long age = now - loader.timestamp;
						if ((age < 0) || (age > p_maxAgeMillis))
						{
							setStatus(PlaylistStatus.STALE);
							return null;
						}
						else
						{
							playlist = loader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							return playlist;
						}
					}
					else
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						return playlist;
					}
				}
				else if (!loader.isCancelled())
				{
					// A cancelled loader leaves the status at LOADING here; onHandleIntent then
					// records CANCELLED_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// Caught before IOException because FileNotFoundException is a subclass of it, so
				// a missing file is reported apart from other read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
				return null;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
		}
		
		return null;
	}

	/**
	 * Reads only the stored value, so it works without a running service; it returns UNKNOWN if no
	 * status was ever written. valueOf throws IllegalArgumentException if the stored text is not a
	 * constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper p_wrapper)
	{
		PlaylistStatus playlist_status = PlaylistStatus.UNKNOWN; // default

		SharedPreferences prefs = p_wrapper.getSharedPreferences("com.mivorio.dev531164.app555919.Audio179745.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				playlist_status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return playlist_status;
	}

	static void setPlaylist(Playlist playlist)
	{
		Audio179745_PlaylistManager.playlist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, or a null or empty filename, skips the save and ends in ERROR_SAVING
		// with an error broadcast.
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;

			try
			{
				loader.save(this, filename);

				// SAVED is stored before the broadcast, so a receiver that calls getStatus sees
				// the final state.
				setStatus(PlaylistStatus.SAVED);

				// broadcast intent
				Intent intent = new Intent();
				intent.setAction("com.mivorio.dev531164.app555919.Audio179745.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		// Reached on invalid arguments or on an IOException from save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status)
	{
		// store status in memory
		this.status = status;

		// store status in preferences
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531164.app555919.Audio179745.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString("STATUS", status.name());
				// commit writes synchronously, unlike apply, so the status is stored before any
				// broadcast that follows.
				edit.commit();
			}
		}
	}

	/**
	 * Sends the in-memory status, so the caller must call setStatus first; every call shown here
	 * does.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		// broadcast intent
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev531164.app555919.Audio179745.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS", status.name());

		if (filename != null)
			intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", filename);

		if (playlistId != null)
			intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.PLAYLIST_ID", playlistId);

		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper p_wrapper)
	{
		// Relies on the stored status, so a status left behind when the process was killed stays
		// until the next setStatus.
		return (getStatus(p_wrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper p_wrapper)
	{
		PlaylistStatus playlist_status = getStatus(p_wrapper);

		return (playlist_status == PlaylistStatus.LOADING) || (playlist_status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper p_wrapper)
	{
		PlaylistStatus playlist_status = getStatus(p_wrapper);

		return (playlist_status == PlaylistStatus.SAVING) || (playlist_status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// A running save is not interrupted; only a pending or running load is stopped, by setting
		// its state field.
		if (status != PlaylistStatus.SAVING)
		{
			// stop loader
			if ((loader != null) && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Runs on the worker thread, one queued intent at a time.
		if (intent != null)
		{
			// read action
			String action = intent.getAction();

			//-----------------------------------------------------------------------------------------------------------------
			//
			// ACTION = LOAD
			//
			//-----------------------------------------------------------------------------------------------------------------

			if ("com.mivorio.dev531164.app555919.Audio179745.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				// read extras
				String filename = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME");
				// The default maximum age is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
				long max_age_millis = intent.getLongExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

				if ((filename == null) || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, max_age_millis);

				// A cancel from any of the three sources wins over a successful load, so the
				// result ends as CANCELLED_LOADING.
				if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled()))
				{
					if (playlist != null)
					{
						if (playlist != null)
						{
							// broadcast intent
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev531164.app555919.Audio179745.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast goes out, so receivers
							// that call getPlaylist get the new one.
							setPlaylist(playlist);
							broadcastIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// broadcast intent
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev531164.app555919.Audio179745.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status gives the reason for the failure: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
			}

			//-----------------------------------------------------------------------------------------------------------------
			//
			// ACTION = EXPAND
			//
			//-----------------------------------------------------------------------------------------------------------------

			else if ("com.mivorio.dev531164.app555919.Audio179745.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// get playlist to expand
				Playlist playlist = getPlaylist();
				if (playlist != null)
				{
					// The id is kept because the playlist variable is replaced by the expansion
					// result, which may be null.
					String playlistId = playlist.id;
	
					// read extras
					int files_res_id = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID", 0);
					int titles_res_id = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptions_res_id = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int track_types_res_id = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME");
					boolean savePlaylist = false;
					// A null filename passes this check; savePlaylist then refuses it and reports
					// ERROR_SAVING.
					if (!"".equals(filename))
						savePlaylist = intent.getBooleanExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	
					// expand playlist
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else
					{
						playlist = expandPlaylist(playlist, files_res_id, titles_res_id, descriptions_res_id, track_types_res_id);
					}

					// The expander is checked for cancellation first, so a cancelled expansion is
					// thrown away even if it returned a playlist.
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null)
						{
							// broadcast intent
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev531164.app555919.Audio179745.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setPlaylist(playlist);
							broadcastIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcastIntent);
						}
	
						// The save runs after the EXPANDED broadcast, and it moves the status on
						// to SAVING and then SAVED or ERROR_SAVING.
						if (savePlaylist)
						{
							savePlaylist(playlist, filename);
						}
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
					broadcastError(null, null);
				}
			}

			//-----------------------------------------------------------------------------------------------------------------
			//
			// ACTION = SAVE
			//
			//-----------------------------------------------------------------------------------------------------------------

			else if ("com.mivorio.dev531164.app555919.Audio179745.PlaylistManager.action.SAVE".equals(action))
			{
				// savePlaylist sets SAVING again itself; this earlier call also covers the case
				// where it returns early.
				setStatus(PlaylistStatus.SAVING);

				// get playlist to save
				Playlist playlist = getPlaylist();
				
				// save playlist
				savePlaylist(playlist, intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME"));
			}

			//-----------------------------------------------------------------------------------------------------------------
			//
			// ACTION = CANCEL
			//
			//-----------------------------------------------------------------------------------------------------------------

			else if ("com.mivorio.dev531164.app555919.Audio179745.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a cancel takes effect while
		// earlier work is still running. The CANCEL intent is still passed on and does nothing in
		// onHandleIntent.
		if ((intent != null) && "com.mivorio.dev531164.app555919.Audio179745.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;

			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

			if (expander != null)
				expander.cancel();

			stopSelf();
		}

		// The superclass queues the intent for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Copies the source playlist's id, title and metadata into a new expander, feeds it the four
	 * resource arrays and returns the built playlist. It returns null only when getResources gives
	 * null.
	 */
	private Playlist expandPlaylist(Playlist p_playlist, int files_res_id, int titles_res_id, int descriptions_res_id, int track_types_res_id)
	{
		Playlist result = null;

		// get app resources
		Resources res = getResources();
		
		if (res != null)
		{
			// The expander is stored in the field before it runs, so CANCEL or onDestroy can
			// cancel it partway through.
			expander = new Playlist.PlaylistExpander(p_playlist.id, p_playlist.title);
			if (expander != null)
			{
				String[] files = res.getStringArray(files_res_id);
				String[] titles = res.getStringArray(titles_res_id);
				String[] descriptions = res.getStringArray(descriptions_res_id);
				String[] trackTypes = res.getStringArray(track_types_res_id);
				
				expander.author = p_playlist.author;
				expander.link = p_playlist.link;
				expander.description = p_playlist.description;
				expander.imageUrl = p_playlist.imageUrl;

				// expand playlist
				result = expander.expand(files, titles, descriptions, trackTypes).build();
			}
		}

		return result;
	}
}
