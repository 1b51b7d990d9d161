/*
 * Runs playlist work on a background queue. It loads a saved playlist and judges it fresh or stale
 * by its age, expands the current playlist from four string-array resources, and saves a playlist
 * to a file. Each request arrives as an Intent action and is handled one at a time in
 * onHandleIntent, and each outcome is sent as a broadcast carrying the filename, playlist id or
 * status name. The loaded or expanded playlist is kept in a static field that other code reads
 * through getCurrentPlaylist. Every status change is written to shared preferences so the static
 * status queries can read it from any context, while cancel requests skip the queue in
 * onStartCommand and reach the running work through volatile fields.
 */
package com.mivorio.dev531164.app555919;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio179783_PlaylistManager extends IntentService {
  public static final String ACTION_LOAD = "com.mivorio.dev531164.app555919.Audio179783.PlaylistManager.action.LOAD";
  public static final String ACTION_SAVE = "com.mivorio.dev531164.app555919.Audio179783.PlaylistManager.action.SAVE";
  public static final String ACTION_EXPAND = "com.mivorio.dev531164.app555919.Audio179783.PlaylistManager.action.EXPAND";
  public static final String ACTION_CANCEL = "com.mivorio.dev531164.app555919.Audio179783.PlaylistManager.action.CANCEL";
  
  public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev531164.app555919.Audio179783.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev531164.app555919.Audio179783.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev531164.app555919.Audio179783.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev531164.app555919.Audio179783.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_ERROR = "com.mivorio.dev531164.app555919.Audio179783.PlaylistManager.broadcast.ERROR";
  
  public static final String EXTRA_STATUS = "com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS";
  public static final String EXTRA_FILENAME = "com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531164.app555919.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  
  public static final String PREF_STATUS = "STATUS";
  
  /**
   * Shared by all instances of the service and set just before each LOADED or EXPANDED broadcast,
   * so a receiver that reads it on that broadcast finds the new playlist.
   */
  private static Playlist currentPlaylist;
  
  static Playlist getCurrentPlaylist() {
	return currentPlaylist;  
  }

  static void setCurrentPlaylist(Playlist playlist) {
	currentPlaylist = playlist;  
  }
  
  /**
   * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
   * hence volatile; loader holds whichever loader ran last, either the one that loaded or the one
   * that saved.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set only by a cancel request and never cleared, so for the rest of this service instance every
   * later load or expand is reported as cancelled.
   */
  private volatile boolean cancelled;
  /**
   * Mirrors the last value given to setStatus; broadcasts read it for EXTRA_STATUS, and onDestroy
   * reads it to decide whether to cancel the loader.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio179783_PlaylistManager() {
      super("Audio179783_PlaylistManager");
  }

  @Override
  public void onCreate() {
	  super.onCreate();
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
	  // Runs on the IntentService worker thread, so a long load, expansion or save holds up the
	  // next queued request but not the main thread.
	  if (intent != null) {
		  final String action = intent.getAction();
		  if (ACTION_LOAD.equals(action)) {
			  setStatus(PlaylistStatus.LOADING);
			  final String filename = intent.getStringExtra(EXTRA_FILENAME);
			  // Default maximum age is one day
			  final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			  if (filename != null && !"".equals(filename)) {
				  Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				  // Cancellation can come from the flag, from onStartCommand marking the loader
				  // cancelled, or from an expander cancelled earlier; any of them discards the
				  // result even if the file was read successfully.
				  boolean cancellationRequested = cancelled || 
						  (loader != null && loader.isCancelled()) ||
						  (expander != null && expander.isCancelled());
				  if (!cancellationRequested) {
					  if (playlist != null) {
						  // Saved playlist is usable so broadcast it back
						  Intent broadcastIntent = new Intent();
						  broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						  setCurrentPlaylist(playlist);
						  broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						  sendBroadcast(broadcastIntent);
					  } else {
						  // No usable saved playlist
						  Intent broadcastIntent = new Intent();
						  broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						  // Status here is STALE, NOT_FOUND or ERROR_LOADING, depending on why no
						  // playlist came back.
						  broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						  broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						  sendBroadcast(broadcastIntent);
					  }
				  } else {
					  setStatus(PlaylistStatus.CANCELLED_LOADING);
					  broadcastError(filename, null);
				  }
			  } else {
				  // No filename to load from
				  setStatus(PlaylistStatus.ERROR_LOADING);
				  broadcastError(filename, null);
			  }
		  } else if (ACTION_EXPAND.equals(action)) {
			  setStatus(PlaylistStatus.EXPANDING);
			  Playlist playlist = getCurrentPlaylist();  
			  if (playlist != null) {
				  String playlistId = playlist.id;
				  int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				  int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				  int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				  int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				  String filename = intent.getStringExtra(EXTRA_FILENAME);
				  // A missing filename still passes this test; savePlaylist then reports
				  // ERROR_SAVING.
				  boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				  Playlist expandedPlaylist = null;

				  // A cancel that arrived before expansion began skips the expansion and reports
				  // CANCELLED_EXPANDING with the playlist id.
				  if (cancelled) {
					  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					  broadcastError(null, playlist.id);
					  return;
				  } else {
					  expandedPlaylist = playlist != null ? expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId) : null;
				  }
				  
				  // Checked after expansion because the expander can be cancelled from the main
				  // thread while expand is running.
				  boolean cancellationRequested = expander != null && expander.isCancelled();
				  if (cancellationRequested) {
					  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					  broadcastError(null, playlistId);
				  } else if (expandedPlaylist != null) {
					  setStatus(PlaylistStatus.EXPANDED);
					  
					  if (expandedPlaylist != null) {
						  Intent broadcastIntent = new Intent();
						  broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						  setCurrentPlaylist(expandedPlaylist);
						  broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						  sendBroadcast(broadcastIntent);
					  }
					  
					  // Saving runs after the EXPANDED broadcast, so listeners get EXPANDED first
					  // and then SAVED or an error, and status moves on to SAVING and then SAVED
					  // or ERROR_SAVING.
					  if (saveAfterExpanding) {
						  savePlaylist(expandedPlaylist, filename);
					  }
				  } else {
					  // Error expanding this playlist
					  setStatus(PlaylistStatus.ERROR_EXPANDING);
					  broadcastError(null, playlistId);
				  }
			  } else {
				  // No current playlist to expand
				  setStatus(PlaylistStatus.ERROR_EXPANDING);
				  broadcastError(null, null);
			  }
		  } else if (ACTION_SAVE.equals(action)) {
			  setStatus(PlaylistStatus.SAVING);
			  // Saves whatever playlist is current; with no playlist or no filename, savePlaylist
			  // reports ERROR_SAVING.
			  Playlist playlist = getCurrentPlaylist();  
			  final String filename = intent.getStringExtra(EXTRA_FILENAME);
			  savePlaylist(playlist, filename);
		  } else if (ACTION_CANCEL.equals(action)) {
			  // Ignore here - handled in onStartCommand() below
		  }
	  }
  }
  
  /*
   * Cancel requests are handled as soon as they arrive, not in the queued worker
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
	  if (intent != null) {
		  final String action = intent.getAction();
		  if (ACTION_CANCEL.equals(action)) {
			  // This runs on the main thread while the worker may be partway through a load or
			  // expansion; the worker checks these flags once that step returns.
			  cancelled = true;
			  if (loader != null) {
				  loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			  }
			  if (expander != null) {
				  expander.cancel();
			  }
			  stopSelf();
		  }
	  }
	  // The cancel intent is still passed on and queued, so onHandleIntent later receives it and
	  // does nothing with it.
	  return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
	  // Status SAVING means loader is the one created in savePlaylist, and this check leaves it
	  // alone; a loading loader is marked cancelled only if it is still pending or running.
	  if (status != PlaylistStatus.SAVING) {
		  // Need to let saves finish - no cancellation here
		  if (loader != null && (loader.isPending() || loader.isRunning())) {
			  loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		  }
	  }
	  if (expander != null && (expander.isPending() || expander.isRunning())) {
		  expander.cancel();
	  }
	  
	  super.onDestroy();
  }
  
  /**
   * Returns the saved playlist only when loading was neither cancelled nor failed and the playlist
   * is not older than maxAgeMillisecs. Otherwise it returns null with status STALE, NOT_FOUND or
   * ERROR_LOADING, or with status still LOADING if the loader was cancelled, leaving the caller's
   * cancellation check to report that case.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
	  Playlist playlist = null;
	  loader = new Playlist.PlaylistLoader();
	  if (loader != null) {
		  try {
			  // Taken before loading, so the time spent reading the file does not count toward the
			  // playlist's age.
			  final long currentMillisecs = System.currentTimeMillis();
			  loader.load(this, filename);
			  
			  if (!loader.isCancelled() && !loader.hasFailed()) {
				  // OK we weren't cancelled at this stage or error'd out - check if data was saved recently
				  long savedAtMillisecs = loader.timestamp;
				  long saveAgeMillisecs = currentMillisecs - savedAtMillisecs;
				  // Example: with the default one day (86400000 ms) and a playlist saved two days
				  // ago, the age is 172800000 ms, which is over the limit, so it is STALE; a
				  // timestamp in the future gives a negative age and is also STALE.
				  if (maxAgeMillisecs > 0 && (saveAgeMillisecs < 0 || saveAgeMillisecs > maxAgeMillisecs)) {
					  // Saved too long ago (or clock changed)
					  setStatus(PlaylistStatus.STALE);
				  } else {
					  playlist = loader.getPlaylist(this);
					  setStatus(PlaylistStatus.FRESH);
				  }
			  } else if (loader.hasFailed()) {
				  setStatus(PlaylistStatus.ERROR_LOADING);
			  }
		  } catch (FileNotFoundException fnfe) {
			  setStatus(PlaylistStatus.NOT_FOUND);
		  } catch (IOException ioe) {
			  ioe.printStackTrace();
			  setStatus(PlaylistStatus.ERROR_LOADING);
		  }
	  }
	  
	  return playlist;
  }
  
  private Playlist expandPlaylist(final Playlist playlist, final int filesResId, final int titlesResId, final int descriptionsResId, final int trackTypesResId) {
	  // Builds a new playlist that keeps the source's id, title, author, image URL, description
	  // and link, with tracks taken from the four string arrays; it returns null when getResources
	  // gives null.
	  Playlist result = null;
	  Resources resources = getResources();
	  if (resources != null) {
		  expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
		  if (expander != null) {
			  String[] files = resources.getStringArray(filesResId);
			  String[] titles = resources.getStringArray(titlesResId);
			  String[] descriptions = resources.getStringArray(descriptionsResId);
			  String[] trackTypes = resources.getStringArray(trackTypesResId);
			  // The expander stays in the field so a cancel from the main thread can reach it
			  // while expand runs.
			  Playlist.PlaylistExpander playlistExpander = expander;
			  playlistExpander.author = playlist.author;
			  playlistExpander.imageUrl = playlist.imageUrl;
			  playlistExpander.description = playlist.description;
			  playlistExpander.link = playlist.link;
			  result = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
		  }
	  }
	  
	  return result;
  }
  
  private void savePlaylist(Playlist playlist, String filename) {
	  // A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
	  // broadcast.
	  if (playlist != null && filename != null && !"".equals(filename)) {
		  setStatus(PlaylistStatus.SAVING);
		  // Replaces any loading loader in the shared field, which is why onDestroy leaves the
		  // loader alone while status is SAVING.
		  loader = new Playlist.PlaylistLoader(playlist);
		  if (loader == null) {
			  return;
		  }
		  try {
			  if (false) {
				  throw new IOException();
			  }
			  
			  loader.save(this, filename);
				  
			  setStatus(PlaylistStatus.SAVED);
			  
			  Intent broadcastIntent = new Intent();
			  broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			  broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			  sendBroadcast(broadcastIntent);
			  return;
		  } catch (IOException ioe) {
			  // An IOException from save falls through to ERROR_SAVING below; the success path
			  // returns before reaching it.
			  ioe.printStackTrace();
		  }
	  }
	  
	  setStatus(PlaylistStatus.ERROR_SAVING);
	  broadcastError(filename, null);
  }
  
  private void setStatus(PlaylistStatus status) {
	  this.status = status;
	  
	  final SharedPreferences preferences = getSharedPreferences("com.mivorio.dev531164.app555919.Audio179783.PlaylistManager", MODE_PRIVATE);
	  if (preferences != null) {
		  SharedPreferences.Editor editor = preferences.edit();
		  if (editor != null) {
			  editor.putString(PREF_STATUS, status.name());
			  // commit writes synchronously, so the new status is stored before the worker goes on
			  // to its next step.
			  editor.commit();
		  }
	  }
  }
  
  static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
	  // Reads the status setStatus last stored and gives UNKNOWN if none was ever stored; valueOf
	  // can parse it because setStatus stores enum names.
	  PlaylistStatus status = PlaylistStatus.UNKNOWN;
	  final SharedPreferences preferences = contextWrapper.getSharedPreferences("com.mivorio.dev531164.app555919.Audio179783.PlaylistManager", MODE_PRIVATE);
	  if (preferences != null && preferences.contains(PREF_STATUS)) {
		  status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
	  }
	  return status;
  }
  
  static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
	  final PlaylistStatus status = getStatus(contextWrapper);
	  return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }
  
  static boolean isExpanding(final ContextWrapper contextWrapper) {
	  return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
	  final PlaylistStatus status = getStatus(contextWrapper);
	  return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }
  
  /*
   * Remember - status is actually the value of the status *after* the error
   */
  private void broadcastError(String filename, String id) {
	  // EXTRA_STATUS carries the status set just before this call, such as CANCELLED_LOADING or
	  // ERROR_SAVING, so receivers can tell which step failed.
	  Intent broadcastIntent = new Intent();
	  broadcastIntent.setAction(BROADCAST_ERROR);
	  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	  broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	  if (filename != null) {
		  broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	  }
	  if (id != null) {
		  broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
	  }
	  sendBroadcast(broadcastIntent);
  }
}
