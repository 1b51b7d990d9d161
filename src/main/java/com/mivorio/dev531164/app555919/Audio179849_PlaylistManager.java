/*
 * An IntentService that, on its single worker thread, loads, expands and saves one shared cached
 * Playlist and reports each outcome through broadcasts. onHandleIntent dispatches by action. A
 * load reads a file through PlaylistLoader and keeps the result only if it is recent enough. An
 * expand builds a new playlist from four string-array resources through PlaylistExpander, and a
 * save writes the cached playlist through a new PlaylistLoader. Every step records a
 * PlaylistStatus in a field and in private shared preferences, which the static helpers read back,
 * while cancel requests are handled early in onStartCommand.
 */
package com.mivorio.dev531164.app555919;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev531164.app555919.Playlist.PlaylistExpander;
import com.mivorio.dev531164.app555919.Playlist.PlaylistLoader;
import com.mivorio.dev531164.app555919.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio179849_PlaylistManager extends IntentService {
		
	// application intent actions and extras
	public static final String ACTION_LOAD = "com.mivorio.dev531164.app555919.Audio179849.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.mivorio.dev531164.app555919.Audio179849.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.mivorio.dev531164.app555919.Audio179849.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.mivorio.dev531164.app555919.Audio179849.PlaylistManager.action.CANCEL";

	/**
	 * Broadcast actions use this prefix, while extras use broadcast_EXTRA_PREFIX, which lacks the
	 * Audio179849 segment, so receivers must match each string exactly as written.
	 */
	public static final String broadcast_PREFIX = "com.mivorio.dev531164.app555919.Audio179849.PlaylistManager.broadcast.";
	
	public static final String broadcast_PLAYLIST_LOADED = broadcast_PREFIX + "PLAYLIST_LOADED";
	public static final String broadcast_PLAYLIST_NOT_LOADED = broadcast_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String broadcast_PLAYLIST_SAVED = broadcast_PREFIX + "PLAYLIST_SAVED";
	public static final String broadcast_PLAYLIST_EXPANDED = broadcast_PREFIX + "PLAYLIST_EXPANDED";
	public static final String broadcast_ERROR = broadcast_PREFIX + "ERROR";

	public static final String broadcast_EXTRA_PREFIX = "com.mivorio.dev531164.app555919.PlaylistManager.";
	
	public static final String EXTRA_STATUS = broadcast_EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_FILENAME = broadcast_EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = broadcast_EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = broadcast_EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = broadcast_EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = broadcast_EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = broadcast_EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = broadcast_EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/**
	 * Read only when EXTRA_FILENAME is not the empty string, and that same name is then used for
	 * the save.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = broadcast_EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	// file to store preferences
	public static final String PLAYLIST_MANAGER_SHARED_PREFS = "com.mivorio.dev531164.app555919.Audio179849.PlaylistManager";
		
	// worker object
	private volatile PlaylistLoader playlistLoader;
	/**
	 * The workers are volatile because onStartCommand and onDestroy run on the main thread and
	 * reach into these fields to cancel work that onHandleIntent started on the worker thread.
	 */
	private volatile PlaylistExpander playlistExpander;

    // current playlists (cached)
	private static Playlist currentPlaylist = null;

	// status of the service	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// cancellation flag to signal threads
	private volatile boolean cancelled;

	public Audio179849_PlaylistManager() {
		super("Audio179849_PlaylistManager"); // worker thread name
	}

	// get/set loaded playlist
	static Playlist getCurrentPlaylist() {
		// currentPlaylist is static, so it outlives each service instance; loads and expands
		// replace it, and saves and expands read it.
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	// обработка действий сервиса
	@Override
	protected void onHandleIntent(Intent theIntent) {

		if (theIntent == null) return;
		String actionCommand = theIntent.getAction();
		
		if (ACTION_LOAD.equals(actionCommand)) {
				
			setStatus(PlaylistStatus.LOADING);
						
			// init the loading
				
			String theFileName = theIntent.getStringExtra(EXTRA_FILENAME);
			// The default age limit is 1000*60*60*24 = 86,400,000 ms, one day; a value of 0 or
			// less turns the age check off in loadPlaylist.
			long maxAge = theIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
	        
			// A missing or empty name fails at once with ERROR_LOADING; a null name is simply left
			// out of the error broadcast.
			if (theFileName == null || "".equals(theFileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(theFileName, null);
				return;
			}        
			// load
			Playlist loaded = loadPlaylist(theFileName, maxAge);

			// interrupted?
			if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
				// Cancellation is checked after loading, so a playlist that loaded successfully is
				// still discarded once a cancel has been seen.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(theFileName, null);
				return;
			}
			
			// A null result means not found, stale or failed; the status set by loadPlaylist
			// travels in the broadcast so receivers can tell, for example, STALE from NOT_FOUND.
			if (loaded == null) {
				// signal not found to registered apps
				Intent broadcast = new Intent();
				broadcast.setAction(broadcast_PLAYLIST_NOT_LOADED);
			    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, status.name());
			    broadcast.putExtra(EXTRA_FILENAME, theFileName);
			    sendBroadcast(broadcast);
			    return;
			}

			if (loaded != null) {
				    	
	           	// signal loaded to registered apps
	           	Intent broadcast = new Intent();
	           	broadcast.setAction(broadcast_PLAYLIST_LOADED);
	         	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	  			// The cache is replaced before the broadcast goes out, so a receiver calling
	  			// getCurrentPlaylist sees the new playlist; the status stays FRESH as set by
	  			// loadPlaylist.
	  			currentPlaylist = loaded;
		        broadcast.putExtra(EXTRA_FILENAME, theFileName);
	         	sendBroadcast(broadcast);
	         	return;
			}
		}
			
		if (ACTION_EXPAND.equals(actionCommand)) {

			setStatus(PlaylistStatus.EXPANDING);

			// Expanding works on whatever an earlier load or expand cached, read once into a local
			// for the rest of this request.
			Playlist playlist = currentPlaylist;

			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			String playlistId = playlist.id;

			// Each ID must name a string-array resource; Resources.getStringArray throws
			// Resources.NotFoundException for an ID that does not exist, such as the default 0,
			// and nothing here catches it.
			int filesResId = theIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = theIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = theIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int typesResId = theIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = theIntent.getStringExtra(EXTRA_FILENAME);

			boolean saveAfter = false;				
			// A null filename is not equal to "", so the flag is still read; savePlaylist then
			// rejects the null name with ERROR_SAVING.
			if (!"".equals(filename)) saveAfter = theIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

           	Playlist ep = null;
           	Resources resources = null;
           	
			// interrupted?
			if (cancelled) {
				// A cancel that arrived before expansion started ends the request with the
				// playlist id in the error broadcast.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}
			// expand
			else if (playlist != null && (resources = getResources()) != null) {
           		// A fresh expander is made for each request from the id and title; the remaining
           		// metadata is copied below so the expanded playlist keeps link, author,
           		// description and image.
           		playlistExpander = new PlaylistExpander(playlist.id, playlist.title);
           		if (playlistExpander != null) {

					String[] files = resources.getStringArray(filesResId);
					String[] titles = resources.getStringArray(titlesResId);
					String[] descriptions = resources.getStringArray(descriptionsResId);
					String[] types = resources.getStringArray(typesResId);

					// copy the playlist settings to the expander
					playlistExpander.link = playlist.link;
					playlistExpander.author = playlist.author;
					playlistExpander.description = playlist.description;
					playlistExpander.imageUrl = playlist.imageUrl;
				
               		// The four arrays are passed in the same order they were read, and build
               		// produces the new Playlist; if getResources gave null, ep stays null and the
               		// request ends as ERROR_EXPANDING.
               		ep = playlistExpander.expand(
							files, 
							titles, 
							descriptions,
							types
               					).build();
               	}
			}

			// interrupted?
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				// The expander can be cancelled from onStartCommand or onDestroy while expand
				// runs; its result is then dropped.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

           	if (ep != null) {

           		setStatus(PlaylistStatus.EXPANDED);

           		if (ep != null) {
           			// signal expanded to registered apps
           			Intent broadcast = new Intent();
           			broadcast.setAction(broadcast_PLAYLIST_EXPANDED);
           			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
           			// The expanded playlist replaces the cache, and the broadcast carries its id
           			// instead of a file name.
           			currentPlaylist = ep;
           			broadcast.putExtra(EXTRA_PLAYLIST_ID, ep.id);
           			sendBroadcast(broadcast);
           		}
           		
           		// The save runs after the EXPANDED broadcast and sends its own SAVED or error
           		// broadcast, so listeners get two notifications.
           		if (saveAfter) {
           			savePlaylist(ep, filename);
           		}
				
           		return;
           	}
           	else {
           		setStatus(PlaylistStatus.ERROR_EXPANDING);
           		broadcastError(null, playlistId);
           		return;
           	}
		}

		if (ACTION_SAVE.equals(actionCommand)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves the cached playlist; status SAVING is set first so that onDestroy leaves the
			// save loader running.
			savePlaylist(currentPlaylist, theIntent.getStringExtra(EXTRA_FILENAME));
			return;
		}
			
		// Cancel has already taken effect in onStartCommand; when the queued intent arrives here
		// nothing remains to do.
		if (ACTION_CANCEL.equals(actionCommand)) {
			// handled in onStartCommand
		}
			
	}
	
	/**
	 * Loads the current playlist
	 */
	private Playlist loadPlaylist(String filename, long maxAgeDelta) {       	
			
		// Stays null unless the load neither failed nor was cancelled and the data is recent
		// enough; the status is set on every path before returning.
		Playlist playlist = null;

		// load
		playlistLoader = new PlaylistLoader();

		if (playlistLoader == null) return null;

		try {
			// The clock is read before loading, so time spent reading the file does not count
			// toward the age.
			long timeNow = System.currentTimeMillis();

			playlistLoader.load(this, filename);

			// A cancelled or failed load returns null. A failure sets ERROR_LOADING, and the caller
			// then sends NOT_LOADED with that status.
			if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
				// nothing to return
				if (playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			}
			else {
				// cache not expired?
				long age = timeNow - playlistLoader.timestamp;
				// With the default limit of 86,400,000 ms, a timestamp 90,000,000 ms old gives age
				// > limit and STALE; a timestamp in the future gives a negative age and is also
				// treated as STALE.
				if (maxAgeDelta > 0 && (age < 0 || age > maxAgeDelta)) {
					setStatus(PlaylistStatus.STALE);
					// discard
				}
				else {
					// convert and notify
           			playlist = playlistLoader.getPlaylist(this);
            		
					setStatus(PlaylistStatus.FRESH);
				}
			}
		}
		catch (FileNotFoundException fnfe) {
			// FileNotFoundException is a subclass of IOException, so it must be caught first to
			// report NOT_FOUND instead of ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
            
		return playlist;
	}

	/**
	 * Saves the given playlist
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Nothing is written without both a playlist and a non-empty name; the error broadcast
		// carries the name only if it is non-null.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
			
		setStatus(PlaylistStatus.SAVING);

		// The save loader replaces the field, so onDestroy sees it, but the SAVING status keeps
		// onDestroy from cancelling it.
		playlistLoader = new PlaylistLoader(playlist);

		if (playlistLoader == null) return;

		try {
			playlistLoader.save(this, filename);

			setStatus(PlaylistStatus.SAVED);

			// signal saved to registered apps
			Intent broadcast = new Intent();
			broadcast.setAction(broadcast_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(broadcast);
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
            
	}
	
	/////////////////////////////////////////////////////////////////////////
	// с/робщения о событиях и сохраняется в настройки

	private void setStatus(PlaylistStatus theStatus) {
		// The field feeds this instance's broadcasts; the preferences copy under STATUS lets other
		// components read it, and commit writes synchronously, so the value is visible once this
		// returns.
		status = theStatus;
		SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS, MODE_PRIVATE);
		if (preferences == null) return;

		SharedPreferences.Editor editor = preferences.edit();
		if (editor == null) return;
		editor.putString("STATUS", theStatus.name());
		editor.commit();
	}

	/**
	 * Returns UNKNOWN when nothing was stored; valueOf throws IllegalArgumentException for a
	 * stored name that is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus theStatus = PlaylistStatus.UNKNOWN;		
		SharedPreferences preferences = ctx.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS, Context.MODE_PRIVATE); // only app
		if (preferences != null && preferences.contains("STATUS"))
			theStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return theStatus;
	}
	
    // отбобщаем что есть ошибки
	private void broadcastError(String fileName, String playlistId) {
		// signal error to registered apps
		Intent broadcast = new Intent();
		broadcast.setAction(broadcast_ERROR);
	    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
	    if (fileName != null) broadcast.putExtra(EXTRA_FILENAME, fileName);
	    if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    sendBroadcast(broadcast);
	}

	/**
	 * These helpers report the last persisted status, not whether a worker thread is actually
	 * running.
	 */
	static boolean isExpanding(ContextWrapper ctx) { return PlaylistStatus.EXPANDING == readStatus(ctx); }

	static boolean isLoadingOrExpanding(ContextWrapper ctx) { 
		PlaylistStatus current = readStatus(ctx);
		return PlaylistStatus.LOADING == current || PlaylistStatus.EXPANDING == current;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) { 
		PlaylistStatus current = readStatus(ctx);
		return PlaylistStatus.SAVING == current || PlaylistStatus.EXPANDING == current;
	}

	/////////////////////////////////////////////////////////////////////////
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A running or pending load is marked cancelled unless a save is in progress, so a write
		// is allowed to finish; a running or pending expander is always cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) // not saving
			playlistLoader.state = LoadState.CANCELLED;
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	// перехватываем действия сервиса
	@Override
	public int onStartCommand(Intent theIntent, int flags, int startId) {

		// onStartCommand runs on the main thread before the intent is queued, so cancel reaches
		// the workers while an earlier intent is still being handled.
		if (theIntent!=null && ACTION_CANCEL.equals(theIntent.getAction())) {
			cancelled = true;
			if (playlistLoader != null)
				playlistLoader.state = LoadState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			// IntentService's onDestroy quits its looper, so intents still waiting in the queue
			// are not handled after this.
			stopSelf();
		}
		
		return super.onStartCommand(theIntent, flags, startId);
	}

}
