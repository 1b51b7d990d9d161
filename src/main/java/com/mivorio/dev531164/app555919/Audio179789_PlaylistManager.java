/*
 * An IntentService that loads, expands and saves one playlist on its worker thread and reports
 * each result as a broadcast. Every status change is also written to SharedPreferences, so other
 * components can poll it through readStatus and the is… helpers. LOAD reads a file through
 * Playlist.PlaylistLoader, rejects it if it is too old, and keeps the result in the static
 * currentPlaylist. EXPAND rebuilds that playlist from four string-array resources and can then
 * save it, while SAVE writes currentPlaylist to a file. EXPAND and SAVE need a playlist that an
 * earlier LOAD or setCurrentPlaylist put in place, and CANCEL acts in onStartCommand rather than
 * waiting in the queue.
 */
package com.mivorio.dev531164.app555919;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio179789_PlaylistManager extends IntentService {
	public Audio179789_PlaylistManager() {
		super("Audio179789_PlaylistManager");
		// The in-memory status starts as UNKNOWN, but the preferences keep whatever status an
		// earlier instance last wrote until setStatus runs again.
		this.status = PlaylistStatus.UNKNOWN;
	}
	
	// Intents
	public static final String ACTION_LOAD   = "com.mivorio.dev531164.app555919.Audio179789.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE   = "com.mivorio.dev531164.app555919.Audio179789.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.mivorio.dev531164.app555919.Audio179789.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.mivorio.dev531164.app555919.Audio179789.PlaylistManager.action.CANCEL";
	/**
	 * FILENAME names the file for LOAD and SAVE and the save target for EXPAND, and it is echoed
	 * back in the load, save and error broadcasts.
	 */
	public static final String EXTRA_FILENAME                  = "com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS                    = "com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID              = "com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID             = "com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID       = "com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID        = "com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING      = "com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID               = "com.mivorio.dev531164.app555919.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * When this extra is absent the age limit is 86400000 ms (one day); a value of zero or below
	 * turns the age check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS         = "com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	// Broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED    = "com.mivorio.dev531164.app555919.Audio179789.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Carries EXTRA_STATUS so receivers can tell STALE, NOT_FOUND and ERROR_LOADING apart.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED= "com.mivorio.dev531164.app555919.Audio179789.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED  = "com.mivorio.dev531164.app555919.Audio179789.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED     = "com.mivorio.dev531164.app555919.Audio179789.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Always carries EXTRA_STATUS, plus the filename or playlist id when the failing step knew
	 * one.
	 */
	public static final String BROADCAST_ERROR              = "com.mivorio.dev531164.app555919.Audio179789.PlaylistManager.broadcast.ERROR";

	// Persisted data
	public static final String PREFS_NAME       = "com.mivorio.dev531164.app555919.Audio179789.PlaylistManager";
	
	/**
	 * Holds an enum constant name, which readStatus turns back into a value with valueOf.
	 */
	public static final String PREFS_STATUS     = "STATUS";

	/**
	 * These fields are written on the main thread by onStartCommand and onDestroy and read on the
	 * worker thread, so they are volatile.
	 */
	private volatile PlaylistStatus status;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives each service instance and stays reachable through
	 * getCurrentPlaylist after the service stops.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/**
	 * Returns null unless the file loads and is fresh. The status becomes STALE, NOT_FOUND,
	 * ERROR_LOADING or FRESH, and stays as it was when the load is cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
        // A new loader is made for each load, and the field always points at it so that cancel
        // requests reach the load in progress.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
    		try {
    			// The time is taken before the load, so the age is measured from when loading
    			// began.
    			long now = System.currentTimeMillis();
    			playlistLoader.load(this, filename);
    			// A cancelled load sets no status here, leaving LOADING in place, and returns
    			// null; onHandleIntent then notices the cancel.
    			if (playlistLoader.isCancelled())
    				;
    			else if (playlistLoader.hasFailed())
    				this.setStatus(PlaylistStatus.ERROR_LOADING);
    			else {
    				long elapsed = now - playlistLoader.timestamp;
    				// A timestamp in the future (negative elapsed) also counts as stale; for
    				// example, with a limit of 3600000 and an elapsed time of 7200000, the status
    				// becomes STALE and null is returned.
    				if (maxAgeMillis > 0 && (elapsed < 0 || elapsed > maxAgeMillis))
    					this.setStatus(PlaylistStatus.STALE);
    				else {
    					playlist = playlistLoader.getPlaylist(this);
        	    		this.setStatus(PlaylistStatus.FRESH);
    				}
    			}
    		}
    		catch (FileNotFoundException e) {
        		this.setStatus(PlaylistStatus.NOT_FOUND);
    		}
    		catch (IOException e) {
    			e.printStackTrace();
        		this.setStatus(PlaylistStatus.ERROR_LOADING);
    		}
        }
		return playlist;
	}
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	// The contains check makes sure valueOf only sees a name that was actually stored, so the
    	// default argument is never used.
    	if (settings != null && settings.contains(PREFS_STATUS))
    		status = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
    	return status;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
    	// A null playlist or a null or empty filename skips the write and falls through to
    	// ERROR_SAVING.
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		this.setStatus(PlaylistStatus.SAVING);
    		playlistLoader = new Playlist.PlaylistLoader(playlist);
    		if (playlistLoader != null)
    			try {
        			playlistLoader.save(this, filename);
        			success = true;
        			this.setStatus(PlaylistStatus.SAVED);
        			Intent broadcastIntent = new Intent();
        			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        			sendBroadcast(broadcastIntent);
        		} catch (IOException e) {
        			e.printStackTrace();
        		}
    	}
    	// Both a failed precondition and an IOException reach this point with success still false.
    	if (!success) {
    		this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
    	}
	}
	private void setStatus(PlaylistStatus status) {
		this.status = status;
        // commit writes synchronously, so a readStatus call in another component sees the new
        // status once this returns.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                // Commit the edits
                editor.commit();
            }
        }
	}
	private void broadcastError(String filename, String playlistId) {
	    Intent broadcastIntent = new Intent();
	    broadcastIntent.setAction(BROADCAST_ERROR);
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    // Reports whatever error status the caller set just before this call.
	    broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
	    if(filename != null)
	    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    if(playlistId != null)
	    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(broadcastIntent);
	}
	static boolean isExpanding(ContextWrapper context) {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	@Override
	public void onCreate() {
		super.onCreate();
	}
	@Override
	public void onDestroy() {
		// A save in progress is left to finish, but a running expander is still cancelled below.
		if (status == PlaylistStatus.SAVING)
			; // Don't interrupt
		else if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
		super.onDestroy();
	}
	/**
	 * Runs intents one at a time on the worker thread, so LOAD, EXPAND and SAVE never overlap one
	 * another.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// A cancel from any source gives CANCELLED_LOADING, even if a playlist was
					// returned.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
					else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced before the broadcast is sent, so
								// receivers can read the new playlist through getCurrentPlaylist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						        sendBroadcast(broadcastIntent);
							}
						}
						else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Here status is whatever loadPlaylist left behind: STALE, NOT_FOUND
							// or ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					        sendBroadcast(broadcastIntent);
						}
					}
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// A local copy of the static field keeps this run on one playlist even if
				// setCurrentPlaylist is called meanwhile.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
			    	// Each id is 0 when its extra is missing; all four are passed to
			    	// getStringArray below.
			    	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			    	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			    	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			    	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
			    	// A null filename passes this test, because "".equals(null) is false;
			    	// savePlaylist then reports ERROR_SAVING instead of writing.
			    	final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			    	Playlist expandedPlaylist = null;
					// Set by a CANCEL handled in onStartCommand before this intent began.
					if (cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander receives only id and title, so the other metadata is
							// copied across field by field before expand runs.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.description = playlist.description;
								playlistExpander.imageUrl = playlist.imageUrl;
								playlistExpander.author = playlist.author;
								playlistExpander.link = playlist.link;
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// The cancel check comes before the result check, so an expansion that was
					// cancelled is reported as cancelled even if it built a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one before the broadcast,
							// just as in LOAD.
							currentPlaylist = expandedPlaylist;
					    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					        sendBroadcast(broadcastIntent);
						}
						// Saving happens after the EXPANDED broadcast, so status then moves on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (save)
							savePlaylist(expandedPlaylist, filename);
					}
					else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				}
				else {
					// No playlist was loaded yet, so neither a filename nor a playlist id can be
					// reported.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// This status is set here and then set again inside savePlaylist when its checks
				// pass.
				this.setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before it is queued, so a CANCEL can
		// reach a load or expansion that is already running; the CANCEL intent later reaches
		// onHandleIntent, which does nothing with it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				// Stopping the service leads to onDestroy, which repeats the cancel for any loader
				// or expander that is still running or pending.
				stopSelf();
			}
		}
    	// The superclass queues every intent, CANCEL included, for onHandleIntent.
    	return super.onStartCommand(intent, flags, startId);
    }
}
