/*
 * An Android activity that lists a playlist of audio tracks and controls playback through a bound
 * AudioService. Broadcast receivers mirror the service's state, position and now-playing text in
 * the seek bar, time labels, title and play/pause buttons. The playlist is either built at once
 * from resource arrays or requested from a playlist manager service, which loads a saved JSON copy
 * or expands a new one and answers by broadcast; syncServicePlaylist then hands the result to the
 * audio service. Shuffle and repeat modes live in shared preferences and are applied to both the
 * activity's and the service's playlist. A per-track context menu leads to ringtone setting behind
 * permission checks, sharing, cache actions and a track info dialog filled by background fetch
 * tasks. onStart binds the service and registers the receivers, and onStop saves, unbinds and
 * unregisters them, so broadcasts are handled only between those two calls.
 */
package com.mivorio.dev531164.app555919;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev531164.app555919.AudioService.PlaybackState;
import com.mivorio.dev531164.app555919.Playlist.AdvanceReason;
import com.mivorio.dev531164.app555919.Playlist.ExpandMode;
import com.mivorio.dev531164.app555919.Playlist.RepeatMode;
import com.mivorio.dev531164.app555919.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio179742 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	private static boolean keepAlive = true;
	/**
	 * One instance is shared by every instance of this activity; shouldShowAds asks it whether ads
	 * are enabled under the key "none".
	 */
	private static AdHelper helper = new AdHelper();

	/**
	 * Cancelled with cancel(true) and cleared in onStop, so a background sync never keeps running
	 * after the activity stops.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Holds the last background color passed to applyThemeColors that was not -1; -1 means keep
	 * the current color.
	 */
	private int musicControlsColor;
	/**
	 * Holds the last text given to setTrackTitle, even when the title view could not be found; the
	 * Stopped and now-playing handlers compare it with the no_track string, and it survives
	 * restarts through the "StatusText" key.
	 */
	private String statusText;

	// ***** Track info *****
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info dialog; onSaveInstanceState reads it from the live
	 * dialog and onPrepareDialog scrolls back to it.
	 */
	int trackInfoScrollY;
	/**
	 * These strings fill the sections of dialog 2; onPrepareDialog hides the heading, divider and
	 * text of any section whose string is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose track info is being fetched; null means no fetch is pending or the progress
	 * dialog was cancelled, and every fetch callback checks it first and does nothing when it is
	 * null.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running info fetch; the progress dialog's cancel listener and onDestroy cancel it, and
	 * showTrackInfo clears it once results arrive.
	 */
	Cancellable trackInfoTask;
	/**
	 * Volatile because fetch callbacks may write it off the main thread; a live stream whose uri
	 * equals this value skips the network fetch and shows empty metadata at once.
	 */
	volatile String lastBadTrackInfoHtml;
	// ***********************

    // Playlist UI
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshPlaylistView call starts track 0 and then
     * resets this flag, so the automatic start happens at most once per request.
     */
    private boolean needsPlaylistRefresh;
    /**
     * Set when a configuration change retains state and reset in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, or null when the menu has not been built yet or needRefreshAction
     * removed it; showRefreshProgress and hideRefreshProgress swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before refreshMenuItem existed, so onCreateOptionsMenu can
     * show the spinner later; it is also saved across restarts.
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps the refresh item; it is set to true only when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be showing; onPrepareDialog fills the dialog only when this
     * is set, and both OK and cancel reset it.
     */
    boolean showingTrackInfo;
    
	// Audio
	private AudioService audioService;
	/**
	 * Non-null only between onStart and onStop, and it is registered only when null, which avoids
	 * a double registration.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * The activity's playlist; after a service connection or a shared refresh it may be the very
	 * same object the service plays, so changes to it reach the service too.
	 */
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private PlaylistLoader playlistHolder;
    
	// Cache
	private boolean cacheBound;
	private AudioCacheService cacheService;

    // Ringtone
    private SetRingtoneReceiver ringtoneReceiver;

	// Playlist manager
	private PlaylistManagerReceiver playlistReceiver;
	
	// Playback UI
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	// State info
	int fallbackTextId = -1;
	/**
	 * Pending ringtone request: 1 means ringtone, 2 notification sound, 3 alarm, and -1 means
	 * none; the type also serves as the permission request code, and every outcome resets both
	 * fields to -1.
	 */
	private int pendingType = -1;
	/**
	 * Index of the track that the pending ringtone request applies to, or -1 when no request is
	 * pending.
	 */
	private int pendingTrackIndex = -1;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused by showToast, so a new message replaces the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;

	// Color scheme
    private int activeTint = -536870913;
    private int inactiveTint = -536870913;
	
	// Internal state
	private boolean serviceBound = false;
	/**
	 * Stops onStart from issuing a second bindService while an earlier bind has not connected yet;
	 * onStop resets it together with serviceBound.
	 */
	private boolean bindRequested = false;
	
	// Menu state
	private boolean ringtoneAllowed = false;
	/**
	 * These flags, together with ringtoneAllowed above, control both whether the context menu adds
	 * the matching entry and whether selecting that entry does anything.
	 */
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * When false, onCreateOptionsMenu removes the share item; when true, the share item is forced
	 * into the action bar.
	 */
	private boolean shareMenuEnabled = true;
	
	// Blinker
	private boolean blinkVisible = false;
	/**
	 * Each tick shows the current-time label if blinkVisible is set and hides it otherwise, then
	 * flips the flag, so the time blinks while playback is paused; every handler that stops the
	 * blinker also forces the label visible so it never stays hidden.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
	 		if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
	 		}
		}
	});
	
	/**
	 * Created on the thread that builds the activity, which is the main thread, so fetch callbacks
	 * post their dialog and toast work through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Screen rotation captured in onCreate; it stays -1 if the default display is null.
	 */
	private int displayRotation = -1;

	/**
	 * Runs when bindService from onStart or playTrack connects; it links the activity's playlist
	 * with the service's playlist and brings the controls up to date.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder is expected to be a ServiceBinder that carries a reference to the
			// service; any other binder type would make this cast throw.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// Update UI
			updatePlaybackUi();

			// If the service is already paused when the activity reconnects, the blinker starts at
			// once, because no Paused broadcast will arrive to start it.
			if (audioService.getState() == PlaybackState.Paused) {
				if (blinker != null) {
			    	blinker.start();
			    }
			}

			// Validate playlist
	    	if (playlist != null && audioService != null) {
	    		Playlist servicePlaylist = audioService.getPlaylist();
	    		// An empty service is handed this activity's playlist. If the service already
	    		// holds a playlist that passes isSameAs, the activity adopts the service's
	    		// instance so both share one object. A different playlist in the service is left
	    		// as it is.
	    		if (servicePlaylist == null || servicePlaylist.size() == 0) {
	    			audioService.setPlaylist(playlist);
	    			// Handing over a playlist also resets the service's retry counter and turns
	    			// auto-play off, the same steps playTrack takes.
	    			audioService.retryCount = 0;
	    			audioService.setAutoPlay(false);
	    		} else {
	    			if (playlist.isSameAs(servicePlaylist)) {
	    				playlist = servicePlaylist;
	    				audioService.retryCount = 0;
	    				audioService.setAutoPlay(false);
	    				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
	    				if (adapter != null) {
	    					adapter.setPlaylist(servicePlaylist);
	    				}
	    			}
	    		}
	    		
	    		// Start the first track if a refresh was requested
	    		if (needsPlaylistRefresh) {
	    			// playTrack reads the track through the RecyclerView's adapter, so this start
	    			// does nothing if the adapter has not been set yet.
	    			playTrack(0);
	    			needsPlaylistRefresh = false;
	    		}
	    	}
	    	
			// The indicators take their values from the preferences, not from the service, so they
			// match what the menus show.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
	    public void onServiceDisconnected(ComponentName name)
		{
	    	// Only the bound flag is reset; audioService keeps its last reference until onDestroy
	    	// clears it.
	    	serviceBound = false;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// Same binder pattern as the audio connection; once connected, the cache service is
			// told which cache file to use.
			cacheService =(AudioCacheService) ((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			
			// Pass the cache filename to the service
			cacheService.requestPlay("Audio179742_cache.dat");
		}
	
		@Override
	    public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
	    	// Losing the cache service also drops the held playlist loader.
	    	playlistHolder = null;
		}
	};

	/**
	 * Handles the five audio service actions registered in onStart; each broadcast is ignored
	 * unless this activity's playlist isSameAs the service's playlist, so events from another
	 * playlist never change this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// If the current playlist is playing, update the UI
			if (isPlayingCurrentPlaylist()) {
				if ("com.mivorio.dev531164.app555919.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.STATE");
					intent.getIntExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
					// A missing or unknown state is ignored.
					if (stateName == null) {
						return;
					}
					PlaybackState state;
					try {
						// valueOf throws for any name that is not a PlaybackState constant; that
						// case returns without touching the UI, the same as a missing state.
						state = PlaybackState.valueOf(stateName);
					} catch (IllegalArgumentException e) {
						return;
					}
					
					// Playing refreshes all controls, Preparing shows the new title and resets the
					// time to 0:00, Paused starts the blinking time, and Stopped resets the
					// position; Playing, Preparing and Stopped also stop the blinker and force the
					// time label visible.
					switch (state) {
						case Playing:
							updatePlaybackUi();
							updatePlayPauseButtons(true);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (blinker != null && currentTimeView != null) {
					            blinker.stop();
					            currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
						    	seekBar.setProgress(0);
							}
	    					setCurrentTimeText("0:00");
							break;
						case Paused:
							updatePlayPauseButtons(false);
							if (blinker != null) {
					            blinker.start();
							}
							break;
						case Stopped:
							// After onStop has cleared the cached seek bar, it is looked up again
							// here so the reset still reaches the screen.
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
						    	seekBar.setProgress(0);
							}
	    					setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if (blinker != null && currentTimeView != null) {
					            blinker.stop();
					            currentTimeView.setVisibility(View.VISIBLE);
					        }
							
							// The title is blanked only when it does not already show the no_track
							// text; for example, a title still reading "no track" is kept, while a
							// finished song's name is cleared.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						default:
							break;
					}

					// Update the current track icon
				    RecyclerView.Adapter adapter = recyclerView.getAdapter();
				    // Redrawing every row lets the adapter move the current-track icon to match
				    // the new state.
				    if (adapter != null) {
				    	adapter.notifyDataSetChanged();
				    }
					
				} else if ("com.mivorio.dev531164.app555919.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
		            	// The same value moves the seek bar and is formatted for the time label,
		            	// so both stay in the unit that the service reports.
		            	int position = intent.getIntExtra("com.mivorio.dev531164.app555919.extra.SEEK_POSITION", 0);
		            	seekBar.setProgress(position);
		    	    	setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.mivorio.dev531164.app555919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.NOW_PLAYING_TEXT");
					// Missing or empty text is replaced by the no_track string; otherwise the text
					// is blanked when the service is stopped and the title does not already show
					// no_track.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else if (audioService != null) {
						// If playback has stopped then clear the text
						if (audioService.getState() == PlaybackState.Stopped && statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								nowPlayingText = "";
							}
						}
					}
					setTrackTitle(nowPlayingText);
				} else if ("com.mivorio.dev531164.app555919.broadcast.TRACK_CHANGED".equals(action)) {
					// Nothing to do
				} else if ("com.mivorio.dev531164.app555919.broadcast.ERROR".equals(action)) {
					// An error message replaces the title; a broadcast without a message leaves
					// the title as it is.
					String errorText = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.ERROR_MESSAGE");
					if (errorText != null) {
						setTrackTitle(errorText);
					}
				}
			}
	    }
	}	

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	/**
	 * Registered in onStart for the ringtone service's two result actions; neither branch changes
	 * anything.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Do nothing
			} else if ("com.mivorio.dev531164.app555919.SetRingtoneService.ERROR".equals(action)) {
				// Do nothing
			}
		}
	}
	
	/**
	 * Receives the playlist manager's results: a loaded or expanded playlist replaces the
	 * activity's one, a failed load starts an expansion, and an expansion error stops the refresh
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev531164.app555919.Audio179742.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist field is replaced: it is true when the service
				// has no playlist or is playing the old one, so the service is switched to the new
				// list only in those two cases.
				boolean updateIfChanged = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				// The modes are read from the preferences before the swap, and those stored values
				// then replace whatever modes the loaded copy carries.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				// The manager passes its result through a static slot, not through the intent.
				Playlist loadedPlaylist = Audio179742_PlaylistManager.getCurrentPlaylist();
				
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// At this point the field already points at loadedPlaylist, so inside
					// syncServicePlaylist the activity playlist and the new playlist are the same
					// object.
					syncServicePlaylist(playlist);
			    	refreshPlaylistView();
			    	updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
			    	// Writes the loaded list back through the manager, including the modes just
			    	// applied.
			    	savePlaylist();
    				if (updateIfChanged) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
    				}
			    	updatePlaybackUi();
			    	if (audioService != null) {
						if (isPlayingCurrentPlaylist()) {
		            		if (audioService.getState() == PlaybackState.Paused) {
								if (blinker != null) {
							    	blinker.start();
								}
							}
						}
					}
				}
			} else if ("com.mivorio.dev531164.app555919.Audio179742.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved copy was found, so a fresh playlist is expanded from the
				// resource arrays; expandPlaylist also shows the refresh spinner.
				expandPlaylist();
			} else if ("com.mivorio.dev531164.app555919.Audio179742.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as the loaded case, except that nothing is saved here, because the
				// expand request already asked the manager to save after expanding.
				boolean updateIfChanged = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio179742_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
			    	refreshPlaylistView();
			    	updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
			    	
    				if (updateIfChanged) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
    				}
				}
				
				// The spinner is hidden even when the manager returned no playlist.
				hideRefreshProgress();
			} else if ("com.mivorio.dev531164.app555919.Audio179742.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Do nothing
	    	} else if ("com.mivorio.dev531164.app555919.Audio179742.PlaylistManager.broadcast.ERROR".equals(action)) {
	    		String statusName = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS");
				if (statusName != null) {
		    		// valueOf throws for a name that is not a PlaylistStatus constant; of the
		    		// valid statuses, only ERROR_EXPANDING is acted on, by stopping the spinner.
		    		PlaylistStatus status = PlaylistStatus.valueOf(statusName);
		    		switch (status) {
		    		case ERROR_EXPANDING:
		    			hideRefreshProgress();
		    			break;
		    		default:
		    			break;
		    		}
				}
	    	}
		}		
	}
	
	/**
	 * Builds the share text for one item: the title followed by a bracketed album, artist and
	 * genre list of the parts that are present, plus the uri for remote items. For example, title
	 * "Song", album "A", artist "B" and an empty genre give "Song (A, B)". A null item formats the
	 * listening_to string with an empty value.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String listeningTo = "";

		if (item != null) {
			String titleAndArtist = "";
			String title = item.title;
			String album = item.album;
			String albumArtist = item.artist;
			String genre = item.genre;
			boolean hasTitle = (title != null && title.length() > 0);
			boolean hasAlbum = (album != null && album.length() > 0);
			boolean hasAlbumArtist = (albumArtist != null && albumArtist.length() > 0);
			boolean hasGenre = (genre != null && genre.length() > 0);
			
			// Without a title the uri alone is used, and the remote suffix below is not added.
			if (hasTitle) {
				titleAndArtist = title;
				if (hasAlbum || hasAlbumArtist || hasGenre) {
					titleAndArtist += " (";
					
					if (hasAlbum) {
						titleAndArtist += album;
						if (hasAlbumArtist) {
							titleAndArtist += ", " + albumArtist;
						}
						if (hasGenre) {
							titleAndArtist += ", " + genre;
						}
					} else if (hasAlbumArtist) {
						titleAndArtist += albumArtist;
						if (hasGenre) {
							titleAndArtist += ", " + genre;
						}
					} else if (hasGenre) {
						titleAndArtist += genre;
					}
					
					titleAndArtist += ")";
				}

				// For remote items the uri is appended after a space, for example "Song (A)
				// http-uri", so the shared text can point at the stream.
				if (item.isRemote()) {
					if (titleAndArtist.length() > 0) {
						titleAndArtist += " ";
					}
					titleAndArtist += item.uri;
				}
			} else {
				if (item.uri != null && item.uri.length() > 0) {
					titleAndArtist = item.uri;
				} else {
					titleAndArtist = "";
				}
			}

			listeningTo = titleAndArtist;
		}

		return getString(R.string.listening_to, listeningTo);		
	}
	

	// ****************************************
	// Utilities
	// ****************************************
	private void loadPlaylistWithMaxAge(long maxAgeMilliseconds) {
		// Load the playlist, if available
		Intent intent = new Intent("com.mivorio.dev531164.app555919.Audio179742.PlaylistManager.action.LOAD",
				null, 
				Audio179742.this, 
				Audio179742_PlaylistManager.class);
		// Loads a saved copy only if it is no older than maxAgeMilliseconds. A value of 0
		// accepts a saved copy of any age.
		intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179742_playlist.json");
		intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		// The manager works asynchronously; this activity learns the outcome only through the
		// broadcasts that PlaylistManagerReceiver handles.
		startService(intent);
	}

	/**
	 * Places a new playlist, with this activity's id and current modes, in the manager's static
	 * slot before asking the manager to expand it; the track data goes along only as resource
	 * array ids.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev531164.app555919.Audio179742.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio179742_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// This id must match the id used in onCreate, because isSameAs comparisons depend on
		// it.
		expander.path = "Audio179742/playlist_555919_531164_179742";
		expander.expandMode = ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = getClass().getName();
		Audio179742_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio179742_track_files);
		intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio179742_track_titles);
		intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio179742_track_descriptions);
		intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio179742_track_types);
		intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179742_playlist.json");
		// Because of this flag, the EXPANDED handler does not call savePlaylist itself.
		intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The spinner stays up until an EXPANDED broadcast, an ERROR_EXPANDING status or onStop
		// hides it.
		showRefreshProgress();
	}

	// Hands a newly loaded playlist to the audio service, keeping the current track where possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens without a bound service or a new list. When the service already holds a
		// playlist that neither matches the activity's nor isSameAs the new one, the method
		// returns early and the service keeps its own list.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// If the service's playlist matches the activity's, the new list keeps its own
				// current index; otherwise the index is carried over from what the service is
				// playing.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's index is reused only if it still points at the item the
					// service is playing; otherwise that item is searched in the new list, first
					// as an item and then by uri. For example, a current item that moved from
					// index 4 to index 2 gives 2, and an item that is gone gives -1.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or one out of range leaves the new list's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's playback state into the list, so savePlaylistState later
				// stores the real state.
				newPlaylist.playerState = audioService.getState();
			}
			// Also reached when the service had no playlist at all, in which case the new list is
			// handed over with its index unchanged.
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * True only with a bound cache service, a non-empty uri and an existing file at the cache
	 * path; it touches the disk, and CacheSyncTask calls it from its background thread.
	 */
	private boolean isCachedFilePresent(String uri) {
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
	}
	
	/**
	 * A null value never counts as different, so a null uri is treated like the last bad one.
	 */
	private boolean isDifferentFromLastBad(String html) {
		return (html != null && !html.equals(lastBadTrackInfoHtml));
	}
	
	/**
	 * Maps the three RingtoneManager types to display names; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String typeName = "";
		
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
				
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		return typeName;
	}

	private boolean hasCellularPhone() {
		TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE, as on
		// Wi-Fi-only devices, returns false.
		boolean hasCellular = (telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return hasCellular;
	}
	
	private boolean canWriteSettings() {
		boolean canWrite = false;
		
		// Permission to write system settings is checked at runtime only from API 23; older
		// versions grant it at install, so the method returns true there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(Audio179742.this);
		} else {
			canWrite = true;
		}
		
		return canWrite;
	}
	
	/**
	 * Stores the request, then either asks for the storage permission, with a rationale dialog
	 * when Android suggests one, or sets the ringtone right away if the permission is already
	 * granted. Type 1, 2 or 3 is used as the request code, and onRequestPermissionsResult maps
	 * that code back to a ringtone type.
	 */
	private void ensureStoragePermission(final int type, final int index) {
		pendingType = type;
		pendingTrackIndex = index;
		
	    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// pendingType is still the type stored above, so the request code
								// matches what onRequestPermissionsResult expects.
								ActivityCompat.requestPermissions(Audio179742.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
								break;
							}
							default:
							case DialogInterface.BUTTON_NEGATIVE:
								// Any button other than OK falls through to the negative case and
								// drops the pending request.
								pendingType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingTrackIndex = -1;
					}
				};
				
				showConfirmDialog(message, listener, cancelListener);
				
			} else {
				// No explanation needed, we can request the permission.
	            ActivityCompat.requestPermissions(Audio179742.this,
	                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
	                    type);
			}
			
	    } else {
	        // Permission has already been granted
	    	switch (type) {
			case 1:
				setRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			
			pendingType = -1;
			pendingTrackIndex = -1;
	    }
	}
	
	/**
	 * Shows a dialog whose OK button opens the system screen where the user can let this package
	 * modify system settings; onActivityResult with code 50 checks again and continues to the
	 * storage step.
	 */
	private void requestWriteSettingsPermission(final int type, final int index) {
		pendingType = type;
		pendingTrackIndex = index;

		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						// Request code 50 is the one that onActivityResult handles.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev531164.app555919"));
						startActivityForResult(intent, 50);
						break;
					}
					default:
					case DialogInterface.BUTTON_NEGATIVE:
						pendingType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingTrackIndex = -1;
			}
		};
		
		showConfirmDialog(message, listener, cancelListener);
	}

	/**
	 * Applies the shuffle mode to the activity's playlist and to the service's playlist, stores it
	 * in the preferences, and shows a toast if a message is given.
	 */
	private void setPlaylistMode(ShuffleMode newMode, String message) {
		// Set the new mode
		if (playlist != null) {
			playlist.shuffleMode = newMode;

    		// Switching to SHUFFLE reorders the list at once; switching back to SEQUENTIAL only
    		// changes the mode field here.
    		if (newMode == ShuffleMode.SHUFFLE) {
    			playlist.shuffle();
    		}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = newMode;
			if (newMode == ShuffleMode.SHUFFLE) {
				// The service's list is shuffled only when hasSameOrder reports that its order
				// differs from the activity's, or when the activity has no playlist; this keeps a
				// shared list from being shuffled twice.
				if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(newMode);
    	    	
		// Save the setting in case the service is restarted later
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}

		// The options menu passes null, so its mode changes show no toast; the indicator buttons
		// pass text.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	private void setRepeatMode(RepeatMode newMode, String message) {
        if (audioService != null) {
        	// Repeat mode reaches the service through its setter, while the activity's playlist
        	// field is set directly.
        	audioService.setRepeatMode(newMode);
        }
    	if (playlist != null) {
    		playlist.repeatMode = newMode;
    	}
		updateRepeatIndicator(newMode);
    	
		// Save the setting in case the service is restarted later
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * Stores the first fully visible row, with NO_POSITION mapped to 0, together with the
	 * playlist's state and current index in the activity's own preferences, which are separate
	 * from the named mode preferences; refreshPlaylistView scrolls back to that row.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
		    int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
		    if (firstVisibleItem == RecyclerView.NO_POSITION) {
		    	firstVisibleItem = 0;
		    }
		    
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
				    editor.putInt("listIndex", firstVisibleItem);
				    if (playlist != null) {
				    	// playerState must be non-null here, because name() is called on it.
				    	editor.putString("playerState", playlist.playerState.name());
				    	editor.putInt("currentTrack", playlist.getCurrentIndex());
				    }
				    editor.commit();
				}
			}
		}
	}
	
	/**
	 * The stored preference decides the mode and SEQUENTIAL is the default; valueOf throws if a
	 * stored name is not a constant. The fallback below runs only when getSharedPreferences
	 * returns null.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}
		
		// If the prefs calls failed then get the internal value
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = ShuffleMode.SEQUENTIAL;
				}
			}
		}
		
		return shuffleMode;
	}
	
	/**
	 * Same pattern as getShuffleMode, with OFF as the default.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		
		// If the prefs calls failed then get the internal value
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = RepeatMode.OFF;
				}
			}
		}

		return repeatMode;
	}
	
	/**
	 * If the refresh item exists, its action view becomes an indeterminate spinner; otherwise the
	 * request is remembered so onCreateOptionsMenu can show the spinner once the item exists.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}
	
	/**
	 * Always clears the remembered request, even when there is no item to restore.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		refreshInProgress = false;
	}
	
	/**
	 * Compares playlists with isSameAs rather than by identity, so a reloaded copy of the same
	 * list still counts as the current one.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}
	
	/**
	 * The manager saves whatever sits in its static slot, so the slot is filled before the service
	 * is started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev531164.app555919.Audio179742.PlaylistManager.action.SAVE",
				null, 
				Audio179742.this, 
				Audio179742_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179742_playlist.json");
		Audio179742_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Selects the index in the playlist and, when the adapter has an item there and the service is
	 * connected, hands the playlist over and starts playback of that index. Without a connected
	 * service only the selection changes.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
	    // The item is read through the adapter, so the index follows the adapter's row order.
	    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
	    AudioItem audioItem = null;
	    if (adapter != null) {
	    	audioItem = adapter.getItem(index);
	    }
	    
    	if (audioItem != null) {
    		if (audioService != null) {
    			audioService.setPlaylist(playlist);
    		    audioService.retryCount = 0;
				audioService.setAutoPlay(false);
	    		// The play action with the track index is sent to whichever class the service
	    		// instance reports.
	    		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	    		intent.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX", index);
	    		startService(intent);
	    		// Clearing the cached title view makes updatePlaybackUi set the new title, because
	    		// it fills the title only when this field is null.
	    		trackTitleView = null;
				// If the connection was lost, the same intent is used to bind again, and the
				// connection callback then refreshes the UI.
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
    		}
    	}
	}
	
	/**
	 * Looks the view up only once and caches it; the text is remembered in statusText even when
	 * the view is missing.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}
	
	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}
	
	/**
	 * Updates the seek bar and time label from the service, then posts itself again after 1000 ms
	 * while the service is playing, so updates stop at the first tick after playback stops. A
	 * position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable()
	{
	    @Override
	    public void run()
	    {
	    	if (audioService != null && seekBar != null) {
	            int position = audioService.getPosition();

	            if (position != -1) {
	            	seekBar.setProgress(position);

	            	setCurrentTimeText(TimeFormatter.format(position));
	    		} else {
	            	seekBar.setProgress(position);

	            	setCurrentTimeText("0:00");
	    		}

	            if (audioService.isPlaying()) {
	            	seekBar.postDelayed(progressUpdater, 1000L);
	            }
	    	}
	    }
	};

	// Playback UI functions
	private void updatePlayPauseButtons(boolean playing) {
	    // The pause button is shown only when playback is running and the service plays this
	    // activity's playlist; in every other case the play button is shown.
	    boolean showPause = (playing && isPlayingCurrentPlaylist());
	    
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Checks in order that external storage is mounted, that a playlist exists, that the index is
	 * valid and has an item, that the item is not a live stream, and that a phone is present for
	 * ringtones; the first failing check shows a long toast, and if all pass, SetRingtoneService
	 * gets the item, the playlist folder and the type.
	 */
	private void setRingtone(int index, int type) {
		String storageState = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			if (playlist != null) {
		    	AudioItem audioItem = null;
		    	if (playlist.isValidIndex(index)) {
		    		audioItem = playlist.getItem(index);
		    	}
		    	if (audioItem != null) {
		    		if (!audioItem.type.isLiveStream()) {
			    		// Only the ringtone type needs a cellular phone; notification and alarm
			    		// sounds are allowed on any device.
			    		if (hasCellularPhone() || type != RingtoneManager.TYPE_RINGTONE) {
			    			Intent intent = new Intent(Audio179742.this, SetRingtoneService.class);
			    			intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_ITEM", audioItem);
			    			intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			    			intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_TYPE", type);
			    			
			    			Audio179742.this.startService(intent);
			    		} else {
			    			String text = getString(R.string.unable_to_set_ringtone_on_wifi);
			    	    	Toast toast = Toast.makeText(Audio179742.this, text, Toast.LENGTH_LONG);
			    	    	toast.show();
			    		}
		    		} else {
		    			String text = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
		    	    	Toast toast = Toast.makeText(Audio179742.this, text, Toast.LENGTH_LONG);
		    	    	toast.show();
		    		}
		    	} else {
		    		String text = getString(R.string.error_could_not_get_selected_item);
		    		Toast toast = Toast.makeText(Audio179742.this, text, Toast.LENGTH_LONG);
			    	toast.show();
		    	}
			} else {
				String text = getString(R.string.error_no_playlist);
				Toast toast = Toast.makeText(Audio179742.this, text, Toast.LENGTH_LONG);
		    	toast.show();
			}
		} else {
			String ringtoneText = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
	    	Toast toast = Toast.makeText(Audio179742.this, ringtoneText, Toast.LENGTH_LONG);
	    	toast.show();
		}
	}

	/**
	 * OK and Cancel go to the same listener, which tells them apart by the button id; a back press
	 * or an outside tap reaches the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}
	
	/**
	 * Clears the pending fetch so that late callbacks do nothing, then posts to the handler
	 * because callers may run on a fetch thread. The posted code removes the progress dialog,
	 * fills the info fields and shows dialog 2.
	 */
	private void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
    	trackInfoTask = null;
    	pendingTrackInfoItem = null;
    	
    	if (handler != null) {
	    	handler.post(new Runnable()
			{
				@Override
				public void run()
				{
		        	removeDialog(3);
	
					// TrackMetadata.empty() is compared by identity, so only that exact instance
					// counts as no metadata.
					if (metadata != null && metadata != TrackMetadata.empty()) {
						String newLine = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = audioItem.title + newLine + newLine + metadata.getSongTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}
						
						// status 0 is shown as offline and any other value as online.
						trackInfoShoutcast = (metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine
								+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine
								+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine
								+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine
								+ getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					// Starts a new dialog at the top of its scroll view rather than at an old
					// offset.
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
					
					showDialog(2);
					
					// The analytics label depends on whether the item's uri equals the last bad
					// value.
					if (isDifferentFromLastBad(audioItem.uri)) {
						Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
					} else {
						Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
					}
				}
			});
    	}
	}
	
	/**
	 * Null or empty text is ignored.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator  = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			// SHUFFLE only changes the tint and keeps the current icon; SEQUENTIAL and any other
			// mode reset the shuffle icon with the inactive tint.
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * OFF uses the plain repeat icon with the inactive tint, ONE_TRACK uses the repeat-one icon,
	 * and ALL_TRACKS uses the plain icon, both with the active tint.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView repeatIndicator  = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}		
	}
	
	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist, scrolls back
	 * to the saved row, and, if a refresh was requested, starts track 0 when the service is
	 * stopped or paused on a different list.
	 */
	private void refreshPlaylistView() {
		if (recyclerView != null) {
			// Update the description adapter
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio179742));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Restore the previous scroll position
    		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    		
    		if (prefs != null) {
    		    // Row index saved by savePlaylistState; 0 when nothing was saved.
    		    int listIndex = prefs.getInt("listIndex", 0);
    		    if (layoutManager != null) {
    		    	layoutManager.scrollToPosition(listIndex);
    		    }
    		}
    		
			// The flag is reset even when no track was started, so the automatic start is tried
			// only once.
			if (needsPlaylistRefresh && playlist != null && audioService != null) {
				boolean listsAreEqual = playlist.isSameAs(audioService.getPlaylist());
				
				// A service paused on this same list is left alone, so a refresh does not restart
				// a track the user paused.
				if (audioService.isStopped() || (audioService.isPaused() && !listsAreEqual)) {
					playTrack(0);
				}
				
				needsPlaylistRefresh = false;
			}
		}
	}
	
	/**
	 * Looks up the seek bar on every call, enables it only while the service plays this playlist,
	 * and, once the player is prepared, sets range, position, total time and title and starts the
	 * progress updater if playing. A position or duration of -1 shows "0:00".
	 */
	private void updatePlaybackUi() {
    	seekBar = (SeekBar)findViewById(R.id.seekbar);
    	if (seekBar != null) {
    		if (audioService != null && isPlayingCurrentPlaylist()) {
    			seekBar.setEnabled(true);

    			if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					// The title is filled only when no title view is cached, which is the case
					// after onStop or playTrack cleared it.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
	
					int position = audioService.getPosition();
	   	            if (position != -1) {
	   	            	seekBar.setProgress(position);

	   	            	setCurrentTimeText(TimeFormatter.format(position));
	   	    		} else {
	   	            	seekBar.setProgress(0);

	   	            	setCurrentTimeText("0:00");
	   	    		}

	   	            int duration = audioService.getDuration();
	   	            if (duration != -1) {
	   	            	setTotalTimeText(TimeFormatter.format(duration));
	   	    		} else {
	   	            	setTotalTimeText("0:00");
	   	    		}
	   	            
	   	            // Every call with playback running posts another progressUpdater tick.
	   	            if (audioService.isPlaying()) {
	   	            	seekBar.postDelayed(progressUpdater, 1000L);
	   	            }
    			} else {
	            	seekBar.setProgress(0);
    			}

	            // A new listener is installed on each call; a drag by the user moves the time
	            // label, but reaches the service only when it plays this playlist.
	            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		    	{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && Audio179742.this.audioService != null) {
			            	if (isPlayingCurrentPlaylist()) {
			            		Audio179742.this.audioService.seekTo(progress);
			            	}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
		    	});

				// Reached only when the service is non-null, because of the check above.
				updatePlayPauseButtons(audioService.isPlaying());
    		} else {
    			seekBar.setEnabled(false);
    		}
    	}
	}
	
	/**
	 * A background color of -1 keeps the current controls color; the text color is passed on to
	 * applyColorScheme, where -1 selects theme colors.
	 */
	@Override
	protected final void applyThemeColors(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
	        musicControlsColor = backgroundColor;
	    	LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
	    	if (musicControls != null) {
	    		musicControls.setBackgroundColor(musicControlsColor);
	    	}
		}
		
		applyColorScheme(textColor);
	}

	private void applyColorScheme(int textColor) {
		// With -1, the active tint comes from the text color of the toolbar theme when that
		// attribute resolves; otherwise the given color is used.
		if (textColor == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
	            activeTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			activeTint = textColor;
		}

        // The inactive tint starts equal to the active one and is derived from it only when a
        // toolbar theme exists.
        inactiveTint = activeTint;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
            inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeTint);
		}
		
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(activeTint);
		}
		TextView currentView = (TextView)findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(activeTint);
		}
		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		TextView totalView = (TextView)findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(activeTint);
		}
	}

	/**
	 * The activity class list comes from a string array resource.
	 */
	@Override
	public final String[] getActivityClasses() {
		Resources resources = getResources();
		return resources.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final boolean shouldShowAds() {
		return helper.isEnabled(this, "none");
	}

	@Override
	protected final String getActivityTitle() {
		return "Audio";
	}
	
	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Code 50 returns from the system write-settings screen; if writing is now allowed and a
	 * request is pending, the flow moves on to the storage permission step, and otherwise the
	 * pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingType != -1 && pendingTrackIndex != -1) {
						ensureStoragePermission(pendingType, pendingTrackIndex);
					}
				} else {
					pendingType = -1;
					pendingTrackIndex = -1;
				}
				break;
			default:
				break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the playlist to the service and plays the current index; pause and stop send
	 * service actions; previous and next go to the service when it plays this list, and otherwise
	 * only move the local selection.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			
    		if (viewId == R.id.play) {
    			if (audioService != null) {
    				audioService.setPlaylist(playlist);
    			    audioService.retryCount = 0;
	    			Intent intent = new Intent(audioService.getPlayAction(), null, Audio179742.this, audioService.getClass());
		    		// Plays the current index, or index 0 when there is no playlist.
		    		intent.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
		    		intent.putExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
		    		startService(intent);
		    		
		    		Analytics.logEvent("Audio", "Play", "Audio179742");
    			}
    		} else if (viewId == R.id.pause) {
    			if (audioService != null) {
		    		Intent intent = new Intent(audioService.getPauseAction(), null, Audio179742.this, audioService.getClass());
		    		startService(intent);
    			}
    		} else if (viewId == R.id.stop) {
    			if (audioService != null) {
    				Intent intent = new Intent(audioService.getStopAction(), null, Audio179742.this, audioService.getClass());
    				startService(intent);
    			}
    		} else if (viewId == R.id.prev) {
    			// When another playlist is playing, previous and next only change this list's
    			// selection and redraw the rows; nothing is sent to the service.
    			if (isPlayingCurrentPlaylist()) {
    				// Update the player
		    		Intent intent = new Intent(audioService.getPreviousAction(), null, Audio179742.this, audioService.getClass());
		    		startService(intent);
    			} else {
    				if (playlist != null) {
    					// Update the playlist
    					playlist.previous();
    					
    					// Update the UI
		    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
		    			if (adapter != null) {
		    				adapter.notifyDataSetChanged();
		    			}
    				} else {
    					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    				}
    			}
    		} else if (viewId == R.id.next) {
    			if (isPlayingCurrentPlaylist()) {
    				// Update the player
		    		Intent intent = new Intent(audioService.getNextAction(), null, Audio179742.this, audioService.getClass());
		    		startService(intent);
    			} else {
    				if (playlist != null) {
    					// Update the playlist
    					playlist.next(AdvanceReason.MANUAL);

    					// Update the UI
		    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
		    			if (adapter != null) {
		    				adapter.notifyDataSetChanged();
		    			}
    				} else {
    					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    				}
    			}
			} else if (viewId == R.id.indicator_shuffle) {
				// The indicator toggles between the two modes, using the stored preference as the
				// current state.
				ShuffleMode shuffleMode = getShuffleMode();
	    		if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					String message = getString(R.string.audio_shuffle_is_on);
					setPlaylistMode(ShuffleMode.SHUFFLE, message);
	    		} else {
					String message = getString(R.string.audio_shuffle_is_off);
					setPlaylistMode(ShuffleMode.SEQUENTIAL, message);
	    		}
			} else if (viewId == R.id.indicator_repeat) {
				RepeatMode repeatMode = getRepeatMode();
				// Each tap cycles the repeat mode: OFF becomes ONE_TRACK, ONE_TRACK becomes
				// ALL_TRACKS, and ALL_TRACKS becomes OFF.
				switch (repeatMode) {
					case OFF:
						String repeatTrack = getString(R.string.repeating_current_song);
						setRepeatMode(RepeatMode.ONE_TRACK, repeatTrack);
						break;
					case ONE_TRACK:
						String repeatAll = getString(R.string.repeating_all_songs);
						setRepeatMode(RepeatMode.ALL_TRACKS, repeatAll);
						break;
					case ALL_TRACKS:
						String repeatOff = getString(R.string.repeat_is_off);
						setRepeatMode(RepeatMode.OFF, repeatOff);
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position >= 0) {
			playTrack(position);
    		Analytics.logEvent("Audio", "Play", "Audio179742");
		}
	}
	
	/**
	 * Each entry carries its action as the group id and the track index as the item id, and
	 * onContextItemSelected reads both back; invalid indexes get no entries.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
    	if (playlist != null && playlist.isValidIndex(index)) {
	    	AudioItem audioItem = playlist.getItem(index);
	    	if (audioItem != null) {
	        	menu.setHeaderTitle(audioItem.title);

	        	// Group 6, track info, is added only when the index has an item.
	        	menu.add(6, index, 0, R.string.audio_context_menu_track_info);
	    	} else {
	        	menu.setHeaderTitle(R.string.audio_context_menu_title);
	    	}

    		// Besides the allowed flag, a ringtone entry also needs a cellular phone.
    		if (ringtoneAllowed) {
    			if (hasCellularPhone()) {
	    			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
    			}
    		}
    		if (notificationAllowed) {
    			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
    		}
    		if (alarmAllowed) {
    			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
    		}
    		if (shareAllowed) {
    			menu.add(4, index, 0, R.string.audio_context_menu_share);
    		}
    	}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onCreateItemContextMenu. A value of -1 goes to the
        // superclass.
        int selectedIndex = item.getItemId();
        // Groups 1 to 3 start the ringtone flow, 4 shares, 6 shows track info, 11 to 13 download
        // or cancel through the cache, 14 to 17 control playback, 18 resets saved progress and 19
        // deletes the cached copy.
        AudioItem audioItem = null;

        if (selectedIndex != -1) {
			switch (item.getGroupId()) {
				case 1:
	    	    	if (ringtoneAllowed) {
	        			// Writing system settings is checked first; without it the write-settings
	        			// dialog runs before the storage permission step. Both paths store the
	        			// type and index as the pending request.
	        			if (canWriteSettings()) {
	        				ensureStoragePermission(1, selectedIndex);
	        			} else {
	        				requestWriteSettingsPermission(1, selectedIndex);
	        			}
		    	    }
					break;
				
				case 2:
	    	    	if (notificationAllowed) {
	        			if (canWriteSettings()) {
	        				ensureStoragePermission(2, selectedIndex);
	        			} else {
	        				requestWriteSettingsPermission(2, selectedIndex);
	        			}
		    	    }
					break;

				case 3:
					if (alarmAllowed) {
	        			if (canWriteSettings()) {
	        				ensureStoragePermission(3, selectedIndex);
	        			} else {
	        				requestWriteSettingsPermission(3, selectedIndex);
	        			}
		    	    }
					break;
				
				case 4:
					if (shareAllowed) {
						Intent shareIntent = null;
						String shareMessage = "";

						if (playlist != null) {
							audioItem = playlist.getItem(selectedIndex);
							if (audioItem != null) {
						    	shareMessage = buildNowPlayingText(audioItem);
						    	// An empty message falls back to the app name formatted into the
						    	// listening_to string.
						    	if (shareMessage.length() == 0) {
						    		shareMessage = getString(R.string.listening_to, AdsConfig.getAppName(Audio179742.this, fallbackTextId));
						    	} 

					    		shareIntent = new Intent(Intent.ACTION_SEND);
					    		shareIntent.setType("text/plain");
					    		shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
					
				case 6:
					if (playlist != null) {
						audioItem = playlist.getItem(selectedIndex);
						if (audioItem != null) {
			        		if (audioItem.type.isLiveStream()) {
			        			// Live streams only get Shoutcast info
			        		}
		        			// Show a progress dialog and get the track info
		        			pendingTrackInfoItem = audioItem;
		        			// Dialog 3 is the progress dialog; its onPrepareDialog starts the
		        			// fetch for the pending item.
		        			showDialog(3);
						}
					}
		    		break;

		    	case 11: // Download and play
					if (playlist != null) {
						audioItem = playlist.getItem(selectedIndex);
						if (audioItem != null) {
				    		// Only downloadable items that are not live streams are downloaded. A
				    		// bound cache service gets a direct call whose third argument matches
				    		// the AUTOPLAY flag that the intent path sends; without a binding, the
				    		// service is started with a DOWNLOAD intent.
				    		if (audioItem.isDownloadable()) {
				    			if (!audioItem.type.isLiveStream()) {
			    					// Download this only and play the track when done
				    				if (cacheService != null) {
				    					cacheService.download(audioItem.uri, false, true);
				    				} else {
										Intent intent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DOWNLOAD", null,
												getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", audioItem.uri);
										intent.putExtra("com.mivorio.dev531164.app555919.extra.AUTOPLAY", true);
										startService(intent);
				    				}
					    			
									Analytics.logEvent("Audio", "Play", "Audio179742");
				    			}
				    		}
						}
					}
					break;

		    	case 12: // Download
					if (playlist != null) {
						audioItem = playlist.getItem(selectedIndex);
						if (audioItem != null) {
				    		if (audioItem.isDownloadable()) {
				    			if (!audioItem.type.isLiveStream()) {
			    					// Download this only and do not autoplay
				    				if (cacheService != null) {
				    					cacheService.download(audioItem.uri, false, false);
				    				} else {
										Intent intent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DOWNLOAD", null,
												getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", audioItem.uri);
										intent.putExtra("com.mivorio.dev531164.app555919.extra.AUTOPLAY", false);
										startService(intent);
				    				}
					    			
				    				break;
				    			}
				    		}
						}
					}
					break;

		    	case 13: // Cancel
		    		if (playlist != null && cacheService != null) {
		    			audioItem = playlist.getItem(selectedIndex);
		    			if (audioItem != null) {
		    				cacheService.cancelDownload(audioItem.uri);
		    			}
		    		}
					break;
		    	
	    	    // Play
	    	    case 14:
	    			playTrack(selectedIndex);
	    			
		    		Analytics.logEvent("Audio", "Play", "Audio179742");
	    			break;

	    	    case 15:
	    			playTrack(selectedIndex);
	    			
		    		Analytics.logEvent("Audio", "Play", "Audio179742");
	    			break;
	    			
	    	    // Pause
	    	    case 16:
	    			// Pause and stop act only when the indexed track is the current one of the
	    			// playlist the service is playing.
	    			if (audioService != null && playlist != null
	    			&& (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex))) {
	            		audioService.retryCount = 0;
	    	    		audioService.setAutoPlay(false);
	        			startService(new Intent(audioService.getPauseAction(), null, Audio179742.this, audioService.getClass()));
	    			}
					break;

	    	    // Stop
	    	    case 17:
	    			if (audioService != null && playlist != null
	    			&& (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex))) {
	            		audioService.retryCount = 0;
	    	    		audioService.setAutoPlay(false);
	        			startService(new Intent(audioService.getStopAction(), null, Audio179742.this, audioService.getClass()));
	    			}
					break;
					
	    	    // Reset
	    	    case 18:
	    	    	if (audioService != null && playlist != null) {
		    	    	boolean updateView = false;
		    			// If the track is the current one being played, playback also seeks to 0.
		    			// In either case the stored progress is reset only when the cache service
		    			// is bound, and the rows are redrawn only if something changed.
		    			if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
		            		audioService.retryCount = 0;
		    	    		audioService.setAutoPlay(false);
		    	    		audioService.seekTo(0);
			    			if (cacheService != null) {
			    				cacheService.setItemProgress(playlist.getUri(selectedIndex), 0);
			    			}
			    			updateView = true;
			    		} else {
			    			if (cacheService != null) {
			    				cacheService.setItemProgress(playlist.getUri(selectedIndex), 0);
			    				updateView = true;
			    			}
			    		}
		    	    	
		    	    	if (updateView) {
		    			    RecyclerView.Adapter adapter = recyclerView.getAdapter();
		    			    if (adapter != null) {
		    			    	adapter.notifyDataSetChanged();
		    			    }
		    	    	}
	    	    	}
	    	    	
					break;
					
		    	// Delete
		    	case 19:
		    		if (playlist != null) {
		    			audioItem = playlist.getItem(selectedIndex);
						if (audioItem != null) {
							// Deletion uses the bound cache service or, if none is bound, a
							// started DELETE intent.
							if (cacheService != null) {
								cacheService.deleteItem(audioItem.uri);
							} else {
								Intent intent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
		    		}
					break;

				// Unknown groups go to the superclass.
				default:
					return super.onContextItemSelected(item);
			}


        	// Every known group reports the selection as handled, even when its checks let nothing
        	// happen.
        	return true;
        } else {
        	return super.onContextItemSelected(item);
        }
	}
	
	/**
	 * Builds dialog 2, which shows track info, and dialog 3, the progress dialog shown during a
	 * fetch; removeDialog(3) throws the progress dialog away, so it is rebuilt the next time it is
	 * shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
	    switch (id) {
	    	case 2: // Track Info
	    		// The inflated view is kept, so onPrepareDialog and onSaveInstanceState can reach
	    		// the text and scroll views inside it.
	    		trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
	    		dialog = new android.support.v7.app.AlertDialog.Builder(this)
	    				.setCancelable(true)
	    				.setView(trackInfoView)
	    				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				    	{
	    					@Override
    					    public void onClick(DialogInterface dialog, int whichButton)
	    				    {
							showingTrackInfo = false;
	    				    }
				    	})
				    	.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
				    	.create();
	    		break;
	    		
	    	case 3:	{ // Getting track info
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling acts only when a fetch task exists: it stops the task and
						// clears the pending item, so the task's callback sees null and does
						// nothing.
						if (Audio179742.this.trackInfoTask != null) {
							Audio179742.this.trackInfoTask.cancel(true);
							Audio179742.this.trackInfoTask = null;
				    		Audio179742.this.pendingTrackInfoItem = null;
				    		removeDialog(3);
						}
					}
				});
	    	} break;
	    	
	    	default:
		    	dialog = super.onCreateDialog(id);
		    	break;
	    }

		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Process the action bar options and add the menus
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// Make sure the share menu item is visible if enabled
		if (shareMenuEnabled) {
			// The share item is forced into the action bar with the share icon.
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
			    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem != null) {
				    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Set up the refresh action
		if (needRefreshAction) {
			// The spinner requested before the menu existed is applied now.
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshInProgress) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Finishes through the base class's createOptionsMenu rather than the framework's
		// onCreateOptionsMenu.
		return super.createOptionsMenu(inflater, menu);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setActivityTitle(R.string.Audio179742_activity_title);

		// Initialize the playback UI
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		// The controls are inflated from the stub before the buttons are looked up, because the
		// buttons live in the music_controls layout.
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID, the inflated view keeps the id from its own layout instead of taking an
			// id from the stub.
			controlsStub.setInflatedId(View.NO_ID);
			View inflatedStub = controlsStub.inflate();
			if (inflatedStub == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		
		// Play and pause are cached in fields; the other buttons are only wired to the click
		// listener.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}
		
		// Set up the RecyclerView
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The recycler view is used without a null check here and in many handlers, so the layout
		// must contain it.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// Restore the saved state
		boolean getTrackInfo = false;
		// Restores the fields that onSaveInstanceState wrote, using the same keys.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending fetch or a dialog being shown both count as restoring track info, which
			// affects the maximum age of the playlist load below.
			getTrackInfo = (pendingTrackInfoItem != null) || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// The spinner request is restored and applied once the options menu is built.
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// Load or expand the playlist
		needsPlaylistRefresh = false;
        // If the manager is already loading or expanding, no new request is sent; the manager's
        // broadcast will deliver the playlist.
        if (!Audio179742_PlaylistManager.isLoadingOrExpanding(this)) {
        	// Expand a new playlist
        	playlistExpandable = Playlist.isExpandable(this, R.array.Audio179742_track_types, R.array.Audio179742_track_files);
        	// Expandable playlists come through the manager asynchronously; all others are built
        	// here from the four resource arrays and shown at once.
        	if (playlistExpandable) {
        		needRefreshAction = true;
        		// A saved copy is reused for up to one day (86,400,000 ms). When track info is
        		// being restored, the age is 0, so a saved copy of any age is accepted.
        		long loadPlaylistAge = 86400000L;
        		if (showingTrackInfo || getTrackInfo) {
        			loadPlaylistAge = 0L;
        		}
        		loadPlaylistWithMaxAge(loadPlaylistAge);
        	} else {
        		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        		expander.path = "Audio179742/playlist_555919_531164_179742";
        		// fromResources returns the expander that is used from here on.
        		expander = expander.fromResources(this, R.array.Audio179742_track_files, R.array.Audio179742_track_titles, R.array.Audio179742_track_descriptions, R.array.Audio179742_track_types);
        		
        		expander.expandMode = ExpandMode.AUTOMATIC;
        		expander.shuffleMode = getShuffleMode();
    			expander.repeatMode = getRepeatMode();
    			expander.activityClassName = getClass().getName();
    			
        		// The modes come from the preferences, so a rebuilt list keeps the user's choices.
        		playlist = expander.build();
        		
        		refreshPlaylistView();
        	}
        } else {
        	// Restore an existing playlist
        	if (savedInstanceState == null) {
            	// Only a fresh start computes these here; after a restart, the values restored
            	// above are kept.
            	playlistExpandable = Playlist.isExpandable(this, R.array.Audio179742_track_types, R.array.Audio179742_track_files);
            	needRefreshAction = playlistExpandable;
            }               
    		
    		// While an expansion is running, the spinner is requested so it shows as soon as the
    		// menu exists.
    		if (Audio179742_PlaylistManager.isExpanding(this)) {
    			showRefreshProgress();
    		}
        }
        
        // Set the volume control stream to the music channel
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Initialize the content ad
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The content ad is loaded into the contentAdLayout container.
        AdManager.loadBanner(this, contentAdLayout);
        
        // Save the current rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
        	displayRotation = display.getRotation();
        }

        // -1 selects the colors from the toolbar theme.
        applyColorScheme(-1);
	}

	/**
	 * Share builds its text from the service when a track is prepared and from the playlist's
	 * current item otherwise; mode items update the preferences, and refresh saves the scroll row
	 * before expanding again.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		
		switch (item.getItemId()) {
			case R.id.share: {
				String message = "";
				
				// A prepared service supplies the now-playing text, unless it is empty or the
				// no_track string.
				if (audioService != null && audioService.isPrepared()) {
	    			String nowPlayingText = audioService.getNowPlayingText();
	    			if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
	    				message = getString(R.string.listening_to, nowPlayingText);
	    			}
	    			
	    			AudioItem audioItem = audioService.getCurrentItem();
	    			// Remote items also get their uri appended after a space.
	    			if (audioItem != null && audioItem.isRemote()) {
	    				if (message.length() > 0) {
	    					message += " ";
	    				}
	    				message += audioItem.uri;
	    			}
				} else {
					// Without a prepared service, the text comes from the playlist's current item;
					// an index of -1 leaves the message empty.
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem audioItem = playlist.getCurrentItem();
				    	message = buildNowPlayingText(audioItem);
					}
				}

		    	// An empty message falls back to the app name formatted into listening_to.
		    	if (message.length() == 0) {
		    		message = getString(R.string.listening_to, AdsConfig.getAppName(Audio179742.this, fallbackTextId));
		    	} 

	    		Intent shareIntent = new Intent(Intent.ACTION_SEND);
	    		shareIntent.setType("text/plain");
	    		shareIntent.putExtra(Intent.EXTRA_TEXT, message);
	
	    		startActivity(shareIntent);
    		} break;

			case R.id.stop:
    			if (audioService != null) {
    				Intent intent = new Intent(audioService.getStopAction(), null, Audio179742.this, audioService.getClass());
    				startService(intent);
    			}
				break;
			case R.id.refresh:
				// The row is saved first, so refreshPlaylistView restores it after the expanded
				// list arrives.
				savePlaylistState();
				expandPlaylist();
	    		Analytics.logEvent("Audio", "Refresh", "Audio179742");
	    		Analytics.logEvent("Audio", "Refresh", null);
				break;
			case R.id.shuffle_mode_on: {
				setPlaylistMode(ShuffleMode.SHUFFLE, null);
				// Shuffle changes are reported as not handled, so the superclass also receives the
				// item.
				handled = false;
				} break;
			case R.id.shuffle_mode_off: {
				setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
				handled = false;
				} break;
			case R.id.repeat_mode_off: {
				// Repeat items count as handled only when a playlist exists; without one they go
				// to the superclass and the mode is not changed.
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				} break;
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				} break;
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				} break;
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				} break;
			default:
				handled = false;
				break;
		}

		// The superclass is asked only for items that were not handled above.
		return (handled || super.onOptionsItemSelected(item));
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// The scroll row and player state are saved on every pause, so a later refreshPlaylistView
		// can restore them.
		savePlaylistState();
		
		configChanging = false;
	}

	/**
	 * For dialog 2, each of the artist, album, year, stream and description sections is shown with
	 * its heading and divider only when its text is non-empty. For dialog 3, the fetch for the
	 * pending item is started.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == 2) {
			// Nothing is filled unless a track info display is active and the dialog view exists.
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						// An empty title shows the track_has_no_title text.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleTextView.setText(trackInfoTitle);
						} else {
							titleTextView.setText(getString(R.string.track_has_no_title));
						}
					}
					
					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// The other sections below follow this pattern: the heading, line and text
					// become VISIBLE with the text set, or all three become GONE.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.GONE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}
					
					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.GONE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}
					
					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.GONE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}
					
					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.GONE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}
					
					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView trackDescriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if (trackDescriptionView != null) {
							trackDescriptionView.setText(trackInfoDescription);
							trackDescriptionView.setVisibility(View.VISIBLE);

							// The scroll is posted because the dialog has not been laid out while
							// it is prepared, and scrolling before layout would not move.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
								    public void run() {
								    	scrollView.scrollTo(0, trackInfoScrollY);
								    }
								});
							}
						}
					} else {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.GONE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.GONE);
						}
						if (trackDescriptionView != null) {
							trackDescriptionView.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == 3) {
			// Live streams fetch stream metadata unless their uri equals the last bad one. Bundled
			// assets are read through an asset file descriptor, and other items are read from
			// their uri. Without a pending item, an error toast is shown.
			if (pendingTrackInfoItem != null) {
				final AudioItem audioItem = pendingTrackInfoItem;

				if (audioItem.type.isLiveStream()) {
					// Live streams can only have shoutcast info
					if (isDifferentFromLastBad(audioItem.uri)) {
						// The item is kept pending so the progress dialog's cancel listener can
						// tell the callback to do nothing.
						pendingTrackInfoItem = audioItem;
				    	TrackInfoListener fetchable = new TrackInfoListener() {
							@Override
							public void onTrackInfo(TrackMetadata result) {
								// A pending item of null means the fetch was cancelled, so the
								// result is dropped.
								if (pendingTrackInfoItem == null) {
									// The track info dialog was cancelled so do nothing
								} else if (result == null) {
									removeDialog(3);
						    		pendingTrackInfoItem = null;
									if (handler != null) {
										handler.post(new Runnable()
										{
											@Override
											public void run()
											{
												String text = getString(R.string.error_getting_metadata);
												showToast(text);
											}
										});
									}
								} else {
									// The empty instance, compared by identity, shows a
									// not-available toast and then the dialog without a stream
									// section.
									if (result == TrackMetadata.empty()) {
										if (handler != null) {
											handler.post(new Runnable()
											{
												@Override
												public void run()
												{
													String text = getString(R.string.metadata_not_available);
													showToast(text);
												}
											});
										}

										showTrackInfo(audioItem, TrackMetadata.empty());
									} else if (result == null) {
										removeDialog(3);
							    		pendingTrackInfoItem = null;
										if (handler != null) {
											handler.post(new Runnable()
											{
												@Override
												public void run()
												{
													String text = getString(R.string.audio_connection_error);
													showToast(text);
												}
											});
										}
									} else {
										TrackMetadata metadata = result;
							    		if (metadata == null) {
											lastBadTrackInfoHtml = audioItem.uri;
							    			if (handler != null) {
							    				handler.post(new Runnable()
												{
													@Override
													public void run()
													{
														String text = getString(R.string.error_getting_metadata);
														showToast(text);
													}
												});
							    			}
								    		pendingTrackInfoItem = null;
								    		RecyclerView.Adapter adapter = recyclerView.getAdapter();
								    		if (adapter != null) {
								    			adapter.notifyDataSetChanged();
								    		}
									    	showTrackInfo(audioItem, TrackMetadata.empty());
							    		} else {
								    		showTrackInfo(audioItem, metadata);
								    		RecyclerView.Adapter adapter = recyclerView.getAdapter();
								    		if (adapter != null) {
								    			adapter.notifyDataSetChanged();
								    		}
								    	}
									}
								}
							}
				    	};
				    	
						// The task is stored so it can be cancelled, and it receives the stream
						// uri as its only argument.
						trackInfoTask = new MetadataFetchTask(fetchable);
						((MetadataFetchTask)trackInfoTask).execute(new String[]{audioItem.uri});
					} else {
						// A uri that failed before skips the fetch and shows the dialog with empty
						// metadata.
						showTrackInfo(audioItem, TrackMetadata.empty());
					}
				} else {
					// Non-stream items use the same callback shape, minus the empty-metadata
					// branch.
					pendingTrackInfoItem = audioItem;
			    	TrackInfoListener fetchable = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackMetadata result) {
							if (pendingTrackInfoItem == null) {
								// The track info dialog was cancelled so do nothing
							} else if (result == null) {
								removeDialog(3);
					    		pendingTrackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											String text = getString(R.string.error_getting_metadata);
											showToast(text);
										}
									});
								}
							} else {
								TrackMetadata metadata = result;
					    		if (metadata == null) {
									lastBadTrackInfoHtml = audioItem.uri;
					    			if (handler != null) {
					    				handler.post(new Runnable()
										{
											@Override
											public void run()
											{
												String text = getString(R.string.error_getting_metadata);
												showToast(text);
											}
										});
					    			}
						    		pendingTrackInfoItem = null;
						    		RecyclerView.Adapter adapter = recyclerView.getAdapter();
						    		if (adapter != null) {
						    			adapter.notifyDataSetChanged();
						    		}
							    	showTrackInfo(audioItem, TrackMetadata.empty());
					    		} else {
						    		showTrackInfo(audioItem, metadata);
						    		RecyclerView.Adapter adapter = recyclerView.getAdapter();
						    		if (adapter != null) {
						    			adapter.notifyDataSetChanged();
						    		}
						    	}
							}
						}
			    	};
				    	
					if (audioItem.isAsset()) {
						// Read the info from the bundled asset
						trackInfoTask = new AssetInfoTask(fetchable);
						
						try {
							// A relative asset path is built from the playlist folder; for
							// example, folder "audio" and uri "t1.mp3" become "audio/t1.mp3", and
							// an empty or missing folder leaves the uri unchanged.
							String fileLocation = audioItem.uri;
							
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								fileLocation = folder + "/" + fileLocation;
							}
							
							// If the asset cannot be opened, the task and the pending item are
							// cleared and a toast reports the error.
							AssetFileDescriptor assetFileDescriptor = getAssets().openFd(fileLocation);
							((AssetInfoTask)trackInfoTask).execute(new AssetFileDescriptor[]{assetFileDescriptor});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
                    		pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										String text = getString(R.string.audio_error_getting_asset_info);
										showToast(text);
									}
								});
							}
								
						}
					} else {
						// Read the info from the stream
						trackInfoTask = new StreamInfoTask(fetchable);
						((StreamInfoTask)trackInfoTask).execute(new String[]{audioItem.uri});
					}
				}
			} else {
				// No pending item means nothing can be fetched, so an error toast is shown and the
				// problem is logged.
				if (handler != null) {
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							String text = getString(R.string.audio_error_badtrackinfo);
							showToast(text);
						}
					});
				}
				Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	/**
	 * Marks the submenu items that match the stored modes each time the menu is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check the current shuffle mode
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
			if (shuffleMenu != null) {
		    	// Any mode other than SEQUENTIAL checks the shuffle-on item.
		    	MenuItem item = shuffleMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
		    	if (item != null) {
		    		item.setChecked(true);
		    	}
			}
		}		

		// Check the current repeat mode
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			if (repeatMenu != null) {
		    	RepeatMode repeatMode = getRepeatMode();
		    	int menuId = R.id.repeat_mode_off;
		    	// An unknown mode checks the off item, the same as OFF.
		    	switch (repeatMode) {
		    		case OFF:
		    			menuId = R.id.repeat_mode_off;
		    			break;
		    		case ONE_TRACK:
		    			menuId = R.id.repeat_mode_single;
		    			break;
		    		case ALL_TRACKS:
		    			menuId = R.id.repeat_mode_all;
		    			break;
		    		default:
		    			menuId = R.id.repeat_mode_off;
		    			break;
		    	}
		    	MenuItem item = repeatMenu.findItem(menuId);
		    	if (item != null) {
		    		item.setChecked(true);
		    	}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1, 2 and 3 are the ringtone types chosen in ensureStoragePermission; a grant
	 * sets the ringtone for the stored index.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// An empty result array means the request was cancelled and counts as a
					// denial.
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
	            }
	            break;
			}
			case 2: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
	            }
	            break;
			}
			case 3: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
	            }
	            break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		// The pending request is cleared after every result, including codes handed to the
		// superclass.
		pendingType = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * Only expandable playlists are refreshed on restart: status EXPANDED triggers a new
	 * expansion, SAVED reloads a copy up to 86,400,000 ms, which is one day, old, and any other
	 * status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
        if (playlistExpandable) {
	        AdManager.refresh();
	        
	        PlaylistStatus playlistStatus = Audio179742_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
    		} else if (playlistStatus == PlaylistStatus.SAVED) {
    			loadPlaylistWithMaxAge(86400000L);
    		}
        }
	}
	
	@Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
    protected void onResume() {
    	super.onResume();
    }

	/**
	 * Marks a configuration change in progress; the next onPause resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the values that onCreate restores under the same keys; the pending item is stored
	 * only when present, and the scroll offset only while the dialog view exists and is showing.
	 */
	@Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
	    	outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
    	
    	outState.putString("LastBad7Html", lastBadTrackInfoHtml);
    	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    	// The scroll offset is read from the live dialog, so a restart returns to the same spot.
    	if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
    	}

    	outState.putString("TrackInfoTitle", trackInfoTitle);
    	outState.putString("TrackInfoAlbum", trackInfoAlbum);
    	outState.putString("TrackInfoArtist", trackInfoArtist);
    	outState.putString("TrackInfoYear", trackInfoYear);
    	outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	outState.putString("TrackInfoDescription", trackInfoDescription);
    	outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
    	outState.putBoolean("NeedRefreshAction", needRefreshAction);
    	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	outState.putString("StatusText", statusText);
    }

	@Override
	protected void onStart() {
    	super.onStart();

    	// The player type is read again from the preferences on each start.
    	playerType = PodcastPreferences.getPlayerType(Audio179742.this);

    	// Bind to the audio service
    	if (!serviceBound && !bindRequested) {
			// Binding uses the START action with player type 0; the connection callback then links
			// the playlists.
			bindRequested = true;

			Intent intent = new Intent("com.mivorio.dev531164.app555919.audio.action.START", null, this, AudioService.class);
    		intent.putExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
    		bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    	}
    	
    	// Register the receivers
	    if (audioServiceReceiver == null) {
	        // Each receiver is created and registered only when its field is null, so a start
	        // never registers the same receiver twice.
	        IntentFilter filter = new IntentFilter();
	        filter.addAction("com.mivorio.dev531164.app555919.broadcast.STATE_CHANGED");
	        filter.addAction("com.mivorio.dev531164.app555919.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter.addAction("com.mivorio.dev531164.app555919.broadcast.POSITION_CHANGED");
	        filter.addAction("com.mivorio.dev531164.app555919.broadcast.TRACK_CHANGED");
	        filter.addAction("com.mivorio.dev531164.app555919.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
		    
		    audioServiceReceiver = new AudioServiceReceiver();
		    if (audioServiceReceiver != null) {
		    	// Registration goes through the base class's registerAppReceiver, and onStop
		    	// unregisters the receiver directly.
		    	registerAppReceiver(audioServiceReceiver, filter);
		    }
	    }
	    
	    if (ringtoneReceiver == null) {
	        IntentFilter ringtoneFilter = new IntentFilter();
	        ringtoneFilter.addAction("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_SET");
	        ringtoneFilter.addAction("com.mivorio.dev531164.app555919.SetRingtoneService.ERROR");
	        ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

		    ringtoneReceiver = new SetRingtoneReceiver();
		    if (ringtoneReceiver != null) {
		    	registerAppReceiver(ringtoneReceiver, ringtoneFilter);
		    }
	    }
	    
	    if (playlistReceiver == null) {
	        IntentFilter playlistFilter = new IntentFilter();
	        playlistFilter.addAction("com.mivorio.dev531164.app555919.Audio179742.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        playlistFilter.addAction("com.mivorio.dev531164.app555919.Audio179742.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        playlistFilter.addAction("com.mivorio.dev531164.app555919.Audio179742.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        playlistFilter.addAction("com.mivorio.dev531164.app555919.Audio179742.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        playlistFilter.addAction("com.mivorio.dev531164.app555919.Audio179742.PlaylistManager.broadcast.ERROR");
	        playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        

	        playlistReceiver = new PlaylistManagerReceiver();
		    if (playlistReceiver != null) {
		    	registerAppReceiver(playlistReceiver, playlistFilter);
		    }
	    }
	    
		// Update the UI
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
    	super.onStop();
    	
    	if (playlistExpandable && !Audio179742_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
    	}
    	
    	// Cancel any cache sync task
    	if (cacheSyncTask != null) {
    		// A running sync is cancelled so it stops touching the playlist after the activity
    		// stops.
    		cacheSyncTask.cancel(true);
    		cacheSyncTask = null;
    	}
    	
    	// Unbind from the audio service
    	if (serviceBound) {
    		// Unbinding leaves audioService set; the field is cleared only in onDestroy.
    		unbindService(audioConnection);
    		serviceBound = false;
    		bindRequested = false;
    	}
    	  	
    	// Unregister the receivers
    	if (audioServiceReceiver != null) {
    		unregisterReceiver(audioServiceReceiver);
    		audioServiceReceiver = null;
    	}
    	if (ringtoneReceiver != null) {
    		unregisterReceiver(ringtoneReceiver);
    		ringtoneReceiver = null;
    	}
    	if (playlistReceiver != null) {
    		unregisterReceiver(playlistReceiver);
    		playlistReceiver = null;
    	}
    	
		// The cached views are cleared so the next lookup finds the views that are current at that
		// time; updatePlaybackUi also relies on a null title view to fill the title again.
		trackTitleView = null;
		seekBar = null;

		// A spinner cannot survive the stop, because the menu item may be gone by the next start.
		hideRefreshProgress();
	}

	/**
	 * Cancels any info fetch, drops the pending item and the service reference, and stops the
	 * blinker so it no longer touches the time label.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;
		// Only the reference is dropped; the binding was already released in onStop.
		audioService = null;
		if (blinker != null) {
			blinker.stop();
		}
	}
	
	@Override
	protected void onUserLeaveHint() {
	}

	// Brings the cache states of the playlist's tracks in line with the files and the player
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute, because doInBackground reads the activity's fields through
		 * it.
		 */
		Audio179742 activity;

		/**
		 * For each track of the playlist, clears the saved flag when caching is off or the file is
		 * missing, starts queued downloads when auto-download is on, stops a playing or streaming
		 * state on tracks that are not current, and marks the current track as streaming, playing
		 * or paused. Without a service, only the saved flags are checked. The result tells whether
		 * any cache entry changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean storageAvailable = CacheSettings.isCacheEnabled();
				boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When another playlist is playing, a placeholder item stands in as the
					// current item, and the isCurrent checks further down also require
					// playingThisPlaylist.
					AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					changed = false;
					// The loop checks for cancellation on each pass, so a cancel from onStop ends
					// it early.
					for (int index = 0; index < trackCount && !isCancelled(); index++) {
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrent = audioItem.matches(currentItem);
							if (activity.cacheService.contains(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// For example, an entry marked saved whose file is gone, with
								// caching enabled, is set to not saved and counts as a change.
								if (cacheItem.saved && !(storageAvailable && activity.isCachedFilePresent(uri))) {
									activity.cacheService.setSaved(uri, false);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items are downloaded only if they are downloadable and
								// not live streams, and the download is started without autoplay.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.cacheService.download(audioItem.uri, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's state follows the service: STREAMING or PLAYING
							// while playing, depending on whether the service streams, PAUSED
							// while paused, and unchanged otherwise.
							if (playingThisPlaylist && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					int trackCount = activity.playlist.size();
					changed = false;
					for (int index = 0; index < trackCount && !isCancelled(); index++) {
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).saved
									&& !(storageAvailable && activity.isCachedFilePresent(uri))) {
								activity.cacheService.setSaved(uri, false);
								changed = true;
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.cacheService;
				}
				changed = false;
			}
			// The flag is boxed because the untyped AsyncTask returns Object.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// A cancelled task or one with no changes does not redraw the rows.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * A fetch listener that passes metadata to showTrackInfo for its item and records the html
	 * given on failure for codes -1 and -3.
	 */
	final class Audio179742$16
	  implements TrackInfoListener
	{
	  final Audio179742 audio;
	  final AudioItem item;

	  Audio179742$16(Audio179742 audio, AudioItem item)
	  {
	    this.audio = audio;
	    this.item = item;
	  }

	  @Override
	  public final void onTrackInfo(TrackMetadata metadata)
	  {
	    this.audio.showTrackInfo(this.item, metadata);
	  }

	  /**
	   * Only codes -3 and -1 leave the switch to reach the assignment; every other code returns
	   * without recording anything.
	   */
	  public final void onLoadFailed(String html, int code)
	  {
	    switch (code)
	    {
	    default:
	      return;
	    case -3:
	    case -1:
	    }
	    this.audio.lastBadTrackInfoHtml = html;
	  }
	}

	/**
	 * A fetch listener that fills the artist, album and year from media metadata, or blanks them
	 * for null, clears the stream section and shows dialog 2.
	 */
	final class Audio179742$17
	  implements TrackInfoListener
	{
	  final Audio179742 audio;
	  final AudioItem item;

	  Audio179742$17(Audio179742 audio, AudioItem item)
	  {
	    this.audio = audio;
	    this.item = item;
	  }

	  @Override
	  public final void onTrackInfo(TrackMetadata metadata)
	  {
	    this.audio.removeDialog(3);
	    this.audio.trackInfoTitle = this.item.title;
	    // Null metadata still opens the dialog, with only the title and description filled.
	    if (metadata != null)
	    {
	      this.audio.trackInfoArtist = metadata.artist;
	      this.audio.trackInfoAlbum = metadata.album;
	      this.audio.trackInfoYear = metadata.year;
	    }
	    else
	    {
	      this.audio.trackInfoArtist = "";
	      this.audio.trackInfoAlbum = "";
	      this.audio.trackInfoYear = "";
	    }
	    this.audio.trackInfoShoutcast = "";
	    this.audio.trackInfoDescription = this.item.description;
	    this.audio.showingTrackInfo = true;
	    this.audio.showDialog(2);
	    Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	  }
	}

	/**
	 * A runnable that shows dialog 2 with only the item's title and description, used when no
	 * asset descriptor is available.
	 */
	final class Audio179742$18
	  implements Runnable
	{
	  final Audio179742 audio;
	  final AudioItem item;

	  Audio179742$18(Audio179742 audio, AudioItem item)
	  {
	    this.audio = audio;
	    this.item = item;
	  }

	  @Override
	  public final void run()
	  {
	    this.audio.removeDialog(3);
	    this.audio.trackInfoTitle = this.item.title;
	    this.audio.trackInfoArtist = "";
	    this.audio.trackInfoAlbum = "";
	    this.audio.trackInfoYear = "";
	    this.audio.trackInfoShoutcast = "";
	    this.audio.trackInfoDescription = this.item.description;
	    this.audio.showingTrackInfo = true;
	    this.audio.showDialog(2);
	    Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	  }
	}

	/**
	 * A runnable that removes the progress dialog and reports with a long toast that the track
	 * info could not be obtained.
	 */
	final class Audio179742$19
	  implements Runnable
	{
	  final Audio179742 audio;

	  Audio179742$19(Audio179742 audio)
	  {
	    this.audio = audio;
	  }

	  @Override
	  public final void run()
	  {
	    this.audio.removeDialog(3);
	    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	  }
	}
}
