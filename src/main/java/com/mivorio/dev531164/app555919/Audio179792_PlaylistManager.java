/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, reporting each
 * outcome through broadcasts and through a status string persisted in shared preferences.
 * onHandleIntent dispatches on the intent action: LOAD reads a file through
 * Playlist.PlaylistLoader and checks its age, EXPAND rebuilds the held playlist from four
 * string-array resources, and SAVE writes the held playlist to a file. The held playlist sits in a
 * static field that all three actions share, so EXPAND and SAVE report an error unless a LOAD or
 * setLoadedPlaylist has filled it first. CANCEL is acted on in onStartCommand on the main thread,
 * where it sets flags that the worker checks after each step.
 */
package com.mivorio.dev531164.app555919;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio179792_PlaylistManager extends IntentService
{	
	/**
	 * Actions that callers put on the start intent; the broadcast actions below tell receivers
	 * which step ended and how.
	 */
	public static final String ACTION_LOAD_PLAYLIST     = "com.mivorio.dev531164.app555919.Audio179792.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST   = "com.mivorio.dev531164.app555919.Audio179792.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST     = "com.mivorio.dev531164.app555919.Audio179792.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL_PLAYLIST   = "com.mivorio.dev531164.app555919.Audio179792.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED        = "com.mivorio.dev531164.app555919.Audio179792.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED    = "com.mivorio.dev531164.app555919.Audio179792.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED      = "com.mivorio.dev531164.app555919.Audio179792.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED         = "com.mivorio.dev531164.app555919.Audio179792.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_ERROR         = "com.mivorio.dev531164.app555919.Audio179792.PlaylistManager.broadcast.ERROR";
	/**
	 * Extra keys for both the request intents and the outgoing broadcasts; EXTRA_STATUS carries a
	 * PlaylistStatus name.
	 */
	public static final String EXTRA_FILENAME                   = "com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS                     = "com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID                = "com.mivorio.dev531164.app555919.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID               = "com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID              = "com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID        = "com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID         = "com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING       = "com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS          = "com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String PREFS_NAME = "com.mivorio.dev531164.app555919.Audio179792.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";
	/**
	 * Static, so it outlives each service instance and is shared with other components through
	 * getLoadedPlaylist and setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Replaced by each load or save, so cancellation always reaches the loader created most
	 * recently.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	
	public Audio179792_PlaylistManager()
	{
		super("Audio179792_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	
	/**
	 * Returns null on a stale, missing or failed file, or when the loader reports cancellation;
	 * every case except cancellation sets a matching status first. The time is taken before the
	 * load, so the age is measured from the start of the read. With the default maximum age of
	 * 86400000 ms, a file whose timestamp is 90000000 ms old is STALE, and so is one timestamped
	 * in the future, which gives a negative age. A maxAgeMillisecs of zero or less skips the age
	 * check.
	 */
	private Playlist loadPlaylist(final String sFilename, final long maxAgeMillisecs)
	{
		Playlist retPlaylist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null)
		{
			try
			{
				long now = System.currentTimeMillis();
				playlistFile.load(this, sFilename);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
				{
					if (maxAgeMillisecs > 0L)
					{
						long age = now - playlistFile.timestamp;
						if ((age < 0L) || (age > maxAgeMillisecs))
						{
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}
					retPlaylist = playlistFile.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
				else if (playlistFile.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
				retPlaylist = null;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				retPlaylist = null;
			}
		}
		return retPlaylist;
	}
	
	/**
	 * Reports UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
	 * the stored string is not the name of a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null)
		{
			if (settings.contains(PREFS_KEY_STATUS))
			{
				String sStatus = settings.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				retVal = PlaylistStatus.valueOf(sStatus);
			}
		}
		return retVal;
	}
		
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}
	
	/**
	 * Needs a non-null playlist and a filename that is neither null nor empty. On success it
	 * broadcasts SAVED with the filename and returns early. A rejected argument or an IOException
	 * falls through to ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String sFilename)
	{
		if ((playlist != null) && (sFilename != null) && (!"".equals(sFilename)))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile != null)
			{
				try
				{
					playlistFile.save(this, sFilename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, sFilename);
					this.sendBroadcast(intent);
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(sFilename, null);
	}
	
	/**
	 * Keeps the in-memory copy for broadcasts and writes the same value under PREFS_KEY_STATUS.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		// Persist the status so that readStatus() can report it to other components.
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(PREFS_KEY_STATUS, status.name());
				// commit writes synchronously, so a readStatus call that runs after this returns
				// sees the new value.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String sFileName, String sPlaylistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status was set most recently, so each caller sets the specific error
		// status before it calls this method.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (sFileName != null) intent.putExtra(EXTRA_FILENAME, sFileName);
		if (sPlaylistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, sPlaylistId);
		this.sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as loading, and isSaving counts it as saving too, because an expansion can
	 * end with a save.
	 */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
    @Override
	public void onCreate()
    {
    	super.onCreate();
    }
    
    /**
     * IntentService destroys itself once its queue is empty, and stopSelf in onStartCommand also
     * leads here, so work that is still pending or running gets its cancel flag set.
     */
    @Override
	public void onDestroy()
    {
        // A running save is not interrupted
        if (status != PlaylistStatus.SAVING)
		{
			if ((playlistFile != null) && (playlistFile.isRunning() || playlistFile.isPending()))
			{
				// Setting the loader state directly is the shown way to cancel it; the expander
				// below uses cancel() instead.
				playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		
        if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending()))
		{
        	playlistExpander.cancel();
		}
    	super.onDestroy();
	}
    
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				// Load raw playlist
				final String sFilename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is 24 h, which is 86400000 ms.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L*60L*60L*1000L);
				if ((sFilename == null) || ("".equals(sFilename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(sFilename, null);
				}
				else
				{
					Playlist playlistLoaded = loadPlaylist(sFilename, maxAgeMillisecs);
					// Cancellation is checked only after loadPlaylist returns. The expander test
					// also catches an expander from an earlier EXPAND handled by this instance.
					if ((cancelled) || ((playlistFile != null) && (playlistFile.isCancelled())) ||
						((playlistExpander != null) && (playlistExpander.isCancelled())))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(sFilename, null);
					}
					else
					{
						if (playlistLoaded != null)
						{
							if (playlistLoaded != null)
							{
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast goes out, so a receiver can call
								// getLoadedPlaylist at once.
								loadedPlaylist = playlistLoaded;
								broadcastIntent.putExtra(EXTRA_FILENAME, sFilename);
								this.sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status that loadPlaylist set, such as STALE, NOT_FOUND
							// or ERROR_LOADING, so receivers can tell why nothing loaded.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, sFilename);
							this.sendBroadcast(broadcastIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				boolean playlistExpanded = false;
				Playlist playlist = loadedPlaylist;
				String sPlaylistId = null;
				if (playlist != null)
				{
					sPlaylistId = playlist.id;
					// Expand previously-loaded playlist and save expanded version
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String sFilename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// Saving needs both the flag and a filename other than the empty string. A
					// null filename still passes this test, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					if ((!"".equals(sFilename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)))
					{
						saveAfterExpanding = true;
					}
					
					Playlist expandedPlaylist = null;
					// A cancel that arrived before expansion began ends the request here, without
					// building anything or saving.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						Resources resources = this.getResources();
						if (resources != null)
						{
							// The expander gets the id and title through its constructor; the
							// other metadata is copied onto it next, so the expanded playlist
							// keeps them.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.author = playlist.author;
								playlistExpander.description = playlist.description;
								playlistExpander.link = playlist.link;
								playlistExpander.imageUrl = playlist.imageUrl;
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}			
					
					// Cancellation wins even if build() returned a playlist, and that result is
					// then discarded rather than broadcast or saved.
					if ((playlistExpander != null) && (playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						playlistExpanded = true;
						if (expandedPlaylist != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one, so a later SAVE or
							// EXPAND works on the expanded version.
							loadedPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							this.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist.id);
					}
					
					// Save expanded playlist if requested to do so
					if (playlistExpanded && saveAfterExpanding)
					{
						// Runs after the EXPANDED broadcast, so the status moves from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						savePlaylist(expandedPlaylist, sFilename);
					}
				}
				else
				{
					// sPlaylistId is still null at this point, so the error broadcast carries
					// neither an id nor a filename.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, sPlaylistId);
				}
					
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Save loaded playlist
				final String sFilename = intent.getStringExtra(EXTRA_FILENAME);
				// If nothing has been loaded, the playlist is null and savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, sFilename);
			}
			else if (ACTION_CANCEL_PLAYLIST.equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL can flag work that the worker
	 * is still doing. The intent is then passed on and later reaches onHandleIntent, where it does
	 * nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if ((intent != null) && (ACTION_CANCEL_PLAYLIST.equals(intent.getAction())))
		{
			cancelled = true;
			if (playlistFile != null) playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (playlistExpander != null) playlistExpander.cancel();
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
