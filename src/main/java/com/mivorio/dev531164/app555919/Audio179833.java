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
import android.support.v7.app.AlertDialog;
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

import java.io.File;
import java.io.IOException;

/**
 * An activity that shows a music folder.
 *
 * Also shows music playback controls and metadata for the current track loaded
 * in the music controls.
 */
public class Audio179833 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	private static boolean refreshSeekBarOnPlay = true;
	/**
	 * Static, so every instance of this activity shares one helper; shouldShowAds asks it whether
	 * ads are on.
	 */
	private static MivorioActivity.AdHelper commonNavAdHelper = new MivorioActivity.AdHelper();

	/**
	 * Passed to AdsConfig.getAppName when share text falls back to the app name; -1 is handed
	 * through unchanged.
	 */
	int appNameId = -1;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy. Most handlers
     * null-check it because broadcasts and clicks can arrive before the bind completes.
     */
    private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * serviceBound becomes true once the connection arrives. serviceBindRequested stops onStart
	 * and playTrack from binding a second time while a bind is still pending. onStop resets both
	 * after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * These flags gate the context menu entries and the matching groups in onContextItemSelected.
	 * While a flag is false, its entry is not added and its group does nothing.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareAsActionEnabled = true;
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Set by applyThemeColors. The two colors below start at the literal value and are replaced by
	 * applyColors, which onCreate calls at its end.
	 */
	private int controlsBackgroundColor;
	private int defaultIconColor = 0xdfffffff;
	private int accentColor = 0xdfffffff;
	/**
	 * When true, the next service connection or adapter refresh starts track 0 and then clears the
	 * flag. onCreate resets it to false.
	 */
	private boolean pendingPlaylistRefresh;
	private MenuItem refreshMenuItem;
	/**
	 * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item.
	 * playlistExpandable marks a playlist that goes through the playlist manager.
	 * progressWhenReady records a spinner request made before the menu existed. All three survive
	 * recreation through the instance state bundle.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	private boolean progressWhenReady;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private PlaylistLoader cacheWatcher;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Mirrors the text last put in the title view, so it can be restored after recreation and
	 * compared with the no_track string by the service receiver.
	 */
	private String statusText;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private boolean blinkVisible = false;
	/**
	 * Created on the activity's construction thread. Task callbacks post dialog removal and track
	 * info display through it, so the dialog calls run on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Set true while a configuration change retains the instance and reset in onPause. Only those
	 * two places touch it.
	 */
	private boolean retainingInstance;
	/**
	 * Display rotation recorded at the end of onCreate; -1 until then.
	 */
	private int lastRotation = -1;

	/**
	 * Handed to the playlist manager as the playlist file, and to the cache service in
	 * requestPlay.
	 */
	private String PLAYLIST_FILE_NAME = "Audio179833_playlist.json";
	private String CACHE_FILE_NAME = "Audio179833_cache.dat";

	/**
	 * Ids for the legacy showDialog and onCreateDialog pair. REQUEST_WRITE_SETTINGS marks the
	 * return from the system write-settings screen in onActivityResult, apart from the permission
	 * request codes 1 to 3.
	 */
	private static final int DIALOG_STREAM_INFO = 2;
	private static final int DIALOG_LOADING_TRACK_INFO = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Dialog view inflated once in onCreateDialog. onPrepareDialog fills it, and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is parcelled under "GettingTrackInfo" so a
	 * recreated activity knows a fetch was in progress.
	 */
	AudioItem pendingTrackItem;
	Cancellable trackInfoTask;
	/**
	 * Volatile because Audio179833$16.onError can write it from a task thread while isNewTrackInfo
	 * reads it on the UI thread.
	 */
	volatile String lastBadTrackInfoHtml;
	boolean showingTrackInfo;

	/**
	 * The ringtone type (1 to 3) and playlist index held across the permission dialogs and system
	 * screens; -1 in both means nothing is pending.
	 */
	int pendingRequestType = -1;
	int pendingTrackIndex = -1;

    /**
	 * The service interface for accessing playback properties and sending
	 * service actions.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		// The service may already be playing a playlist from an earlier session. If that playlist
		// isSameAs this one, the activity adopts the service's instance, so both share one current
		// index and state. If the service has no playlist or an empty one, it receives this
		// activity's playlist. If it holds a different non-empty playlist, that playlist is left
		// alone.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries a reference to the service. The cast assumes the binder is a
			// ServiceBinder holding an AudioService.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;

			// Must follow the assignment above, because refreshSeekBar reads audioService to
			// enable the bar and set its range.
			refreshSeekBar();
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						// Resetting the retry count and turning off auto-play here keeps the
						// hand-over from starting playback by itself.
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				}
				
				// A refresh requested before the service was bound could not start playback then,
				// so it starts track 0 now.
				if (pendingPlaylistRefresh) {
					playTrack(0);
					pendingPlaylistRefresh = false;
				}
			}

			updateModeIndicators();
		}

		@Override
        public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
    
	/**
	 * The service interface for accessing the audio cache.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// Same binder pattern as the audio service. Once bound, the cache service is asked to
			// work from this screen's cache file.
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheServiceBound = true;

			audioCacheService.requestPlay(CACHE_FILE_NAME);
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Dropping cacheWatcher here means a later reconnection does not reuse a watcher tied
			// to the lost service.
			cacheServiceBound = false;
			cacheWatcher = null;
		}
	};

	/** Blinks the current time while playback is paused. */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		// Each tick toggles the current-time label between visible and invisible, so it flashes
		// while paused. The blink phase lives in blinkVisible.
		@Override
		public void run() {
			// The label is looked up lazily by setTimeCurrent, so a tick can run before it exists.
			if (timeCurrentView != null) {
	        	if (blinkVisible) {
		        	timeCurrentView.setVisibility(View.VISIBLE);
	        	}
	        	else {
		        	timeCurrentView.setVisibility(View.INVISIBLE);
	        	}
	        	blinkVisible = !blinkVisible;
	        }
		}
	});

	/**
	 * Polls the service position once a second and re-posts itself only while the service is
	 * playing, so pause or stop ends the loop. A position of -1 means unknown and shows "0:00".
	 * refreshSeekBar starts the loop.
	 */
	private Runnable seekBarRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPos = audioService.getPosition();
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						setTimeCurrent(TimeFormatter.format(seekPos));
					}
					else {
						seekBar.setProgress(seekPos);
						setTimeCurrent("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekBarRunnable, 1000);
					}
				}
			}
		}
	};

    /** A receiver for PlaylistManager broadcasts. */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * PLAYLIST_LOADED and PLAYLIST_EXPANDED install the playlist the manager left in its
		 * static slot. The user's current shuffle and repeat modes are kept on it, the service is
		 * synced, and the list is redrawn. NOT_LOADED starts an expansion instead, and an
		 * ERROR_EXPANDING status only stops the spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev531164.app555919.Audio179833.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it compares against the old
				// playlist. It is also true when the service has no playlist yet.
				boolean playingThisPlaylist = audioService != null && 
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// Read before the swap and copied onto the loaded playlist, so loading never
				// changes the modes the user picked.
				Playlist.RepeatMode existingRepeatMode = getRepeatMode();
				Playlist.ShuffleMode existingShuffleMode = getPlaylistMode();
		        Playlist loadedPlaylist = Audio179833_PlaylistManager.getLoadedPlaylist();
		        if (loadedPlaylist != null) {
		        	playlist = loadedPlaylist;
		        	playlist.repeatMode = existingRepeatMode;
		        	playlist.shuffleMode = existingShuffleMode;

		        	// syncServicePlaylist runs after the field is replaced, because it compares
		        	// the service playlist with this.playlist.
		        	syncServicePlaylist(playlist);

		        	refreshAdapter();

		        	updateModeIndicators();

		        	// Writes the loaded playlist back through the manager, so the file reflects
		        	// the modes just applied.
		        	savePlaylist();

		        	if (playingThisPlaylist) {
		        		audioService.setPlaylist(playlist);
		        		audioService.retryCount = 0;
		        	}
					
					refreshSeekBar();
					
					// A paused track on this playlist gets its blinking time back after the
					// refresh.
					if (audioService != null && 
							isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
		        }
			}
			else if ("com.mivorio.dev531164.app555919.Audio179833.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist was usable, so the playlist is rebuilt from the resource
				// arrays; a PLAYLIST_EXPANDED broadcast follows.
				expandPlaylist();
			}
			else if ("com.mivorio.dev531164.app555919.Audio179833.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as the loaded case, without the save. expandPlaylist already asked
				// the manager to save after expanding.
				boolean playingThisPlaylist = audioService != null && 
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				
				Playlist.RepeatMode existingRepeatMode = getRepeatMode();
				Playlist.ShuffleMode existingShuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Audio179833_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
		        	playlist.repeatMode = existingRepeatMode;
		        	playlist.shuffleMode = existingShuffleMode;
		        	
		        	syncServicePlaylist(playlist);

					refreshAdapter();

		        	updateModeIndicators();
					
		        	if (playingThisPlaylist) {
		        		audioService.setPlaylist(playlist);
		        		audioService.retryCount = 0;
		        	}
				}
				
				// Runs whether or not a playlist came back, so the refresh spinner never stays on
				// after an expansion ends.
				hideProgressSpinner();
			}
			else if ("com.mivorio.dev531164.app555919.Audio179833.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev531164.app555919.Audio179833.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status travels as an enum name and is parsed with valueOf. Only
				// ERROR_EXPANDING has an effect here; it clears the spinner that expandPlaylist
				// showed.
				String statusString = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch(status) {
						case ERROR_EXPANDING:
							hideProgressSpinner();
							break;
						default:
							// Do nothing
							break;
					}
				}
			}
		}
	}

	/** A receiver for AudioService broadcasts. */
	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Nothing is handled unless the service is playing this screen's playlist, so events from
		 * another playlist never touch these controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist()) {
				if ("com.mivorio.dev531164.app555919.broadcast.STATE_CHANGED".equals(action)) {
					String playStateString = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.STATE");
					intent.getIntExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
					// A missing or unknown state extra is ignored.
					if (playStateString == null) {
						return;
					}
					AudioService.PlaybackState state;
					try {
						state = AudioService.PlaybackState.valueOf(playStateString);
					} catch (IllegalArgumentException e) {
						return;
					}
					// Preparing shows the title and the pause button and zeroes the bar. Stopped
					// resets the bar and shows play. Playing restarts position polling through
					// refreshSeekBar. Paused shows play and blinks the time.
					switch(state) {
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayControls(true);
							stopBlinking();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeCurrent("0:00");
							break;
						case Stopped:
							resetSeekBar();
							updatePlayControls(false);
							stopBlinking();
							
							// A stopped player blanks the title unless it already reads the
							// no_track text, which stays visible.
							if (statusText != null && 
									!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						case Playing:
							refreshSeekBar();
							updatePlayControls(true);
							stopBlinking();
							break;
						case Paused:
							updatePlayControls(false);
							startBlinking();
							break;
						default:
							break;
					}
					// Every row is redrawn after a state change, since rows can show the playing
					// item's status.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.mivorio.dev531164.app555919.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// A missing position extra counts as 0. The label is formatted from the
						// same value, so bar and text agree.
						int seekPosition = intent.getIntExtra("com.mivorio.dev531164.app555919.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setTimeCurrent(TimeFormatter.format(seekPosition));
					}
				}
				else if ("com.mivorio.dev531164.app555919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.NOW_PLAYING_TEXT");
					// An empty or missing text becomes the no_track string. While the service is
					// stopped, any other text is blanked, unless the title already shows no_track.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					}
					else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && 
								!statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}

					setTrackTitle(nowPlayingText);
				}
				else if ("com.mivorio.dev531164.app555919.broadcast.TRACK_CHANGED".equals(action)) {
				}
				else if ("com.mivorio.dev531164.app555919.broadcast.ERROR".equals(action)) {
					// The error text takes the title slot and is kept in statusText like any other
					// title.
					String errorMessage = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
    }
    
    /** A receiver for AudioCacheService broadcasts. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

            @Override
            public void onReceive(Context context, Intent intent) {
            }
    }

	/**
	 * Registered in onStart for the ringtone service's result and error actions.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev531164.app555919.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
    
	/**
	 * Class to sync cache items with playlist changes or service state changes.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be assigned before execute, since doInBackground and onPostExecute read everything
		 * through it.
		 */
		Audio179833 activity;
		
		@Override
		protected final void onCancelled() {
		}

		@Override
	    protected final void onPostExecute(Object result) {
			// The Boolean from doInBackground tells whether any cache entry changed. The list is
			// redrawn only then, and only if the task was not cancelled and the list still exists.
			Boolean refresh = (Boolean)result;
			if (!isCancelled() && refresh && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean refresh = false;
			// With no playlist or no bound cache service there is nothing to reconcile, and the
			// result is false.
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean autoDeleteDownloaded = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				
				if (activity.audioService != null) {
					boolean playingActivityPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service is playing another playlist, none of this playlist's items
					// can be current; AudioItem.empty() stands in for the current item.
					AudioItem currentItem = playingActivityPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					
					int itemCount = activity.playlist.size();
					// The loop checks isCancelled on each step, so cancelling in onStop ends the
					// scan early.
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String filePath = item.uri;
							boolean itemIsCurrent = item.matches(currentItem);
							if (activity.audioCacheService.contains(filePath)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(filePath);
								// A saved entry keeps its flag only when the cache setting is on
								// and the cached file exists. For example, with the setting on and
								// the file present it stays saved; with the file missing it is
								// unmarked and the list is redrawn.
								if (cacheItem.saved) {
									boolean deleteOnly = autoDeleteDownloaded && activity.isCachedFileAvailable(filePath);
									if (!deleteOnly) {
										activity.audioCacheService.setSaved(filePath, false);
										refresh = true;
									}
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued entries are downloaded automatically only when
								// auto-download is on and the item is downloadable and not a live
								// stream.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable()) {
										if (!(item.type.isLiveStream())) {
											activity.audioCacheService.download(item.uri, false, false);
										}
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									// An entry marked playing or streaming that is no longer the
									// service's current item is set back to STOPPED.
									if (!playingActivityPlaylist || !itemIsCurrent) {
										activity.audioCacheService.setStatus(filePath, CacheItem.CacheState.STOPPED);
										refresh = true;
									}
								}
							}
							
							// The current item gets STREAMING, PLAYING or PAUSED from the service,
							// whether or not the cache already held an entry for it.
							if (playingActivityPlaylist && itemIsCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(filePath, CacheItem.CacheState.STREAMING);
										refresh = true;
									}
									else {
										activity.audioCacheService.setStatus(filePath, CacheItem.CacheState.PLAYING);
										refresh = true;
									}
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(filePath, CacheItem.CacheState.PAUSED);
									refresh = true;
								}
							}
						}
					}
				}
				else {
					// Without the audio service only the saved-flag pass runs; playback statuses
					// are left as they are.
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String filePath = item.uri;
							if (activity.audioCacheService.contains(filePath)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(filePath);
								if (cacheItem.saved) {
									boolean deleteOnly = autoDeleteDownloaded && activity.isCachedFileAvailable(filePath);
									if (!deleteOnly) {
										activity.audioCacheService.setSaved(filePath, false);
										refresh = true;
									}
								}
							}
						}
					}
				}
			}
			return new Boolean(refresh);
		}
	}

	private boolean isCachedFileAvailable(String filePath) {
		// Needs the cache service, a non-empty path, and an existing file at the location the
		// cache service maps the path to. Any missing part gives false before the disk is checked.
		return audioCacheService != null && filePath != null && filePath.length() > 0
				&& new File(audioCacheService.getPath(filePath)).exists();
	}

	/**
	 * Hands the loaded playlist to the service, keeping the current track when
	 * the service is already playing the same playlist.
	 */
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		// Nothing happens without a service or a loaded playlist. When the service holds no
		// playlist, the loaded one is handed over directly.
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service playlist no longer matches this.playlist but isSameAs the
				// loaded one, the current position moves to the loaded copy. A service playlist
				// unrelated to the loaded one is left in place, and the method returns without
				// replacing it.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(loadedPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service playlist's index is kept only if it still points at the
					// service's current item. Otherwise the item is looked up in the loaded
					// playlist by indexOf, then by URI; without a current item the index becomes
					// -1.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = loadedPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}

					// An index of -1, or one past the loaded playlist's end, is not applied, and
					// the loaded playlist keeps its own position.
					if (loadedPlaylist.isValidIndex(index)) {
						loadedPlaylist.setCurrentIndex(index);
					}
				}
				// The loaded copy takes the service's playback state, so rows and saved state show
				// playing or paused correctly.
				loadedPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(loadedPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * The adapter is created only once and reused through setPlaylist afterwards. The list scrolls
	 * to the row saved by savePlayerState, or row 0 if none was saved.
	 */
	private void refreshAdapter() {
        if (recyclerView != null) {
        	if (recyclerView.getAdapter() == null) {
	        	PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, 
	            		R.layout.audio_list_row_audio179833);
		        recyclerView.setAdapter(adapter);
        	}
        	else {
        		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        		if (adapter != null) {
        			adapter.setPlaylist(playlist);
        		}
        	}

    		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    		if (preferences != null) {
    			int listIndex = preferences.getInt("listIndex", 0);
    			if (layoutManager != null) {
    				layoutManager.scrollToPosition(listIndex);
    			}
    		}
        	
    		// Because && binds tighter than ||, track 0 starts when the service is stopped, or
    		// when it is paused on another playlist. A service playing another playlist is not
    		// interrupted, and the flag is cleared either way.
    		if (pendingPlaylistRefresh && playlist != null && audioService != null) {
    			boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
    			if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist) {
    				playTrack(0);
    			}
        		pendingPlaylistRefresh = false;
    		}
        }
	}

	/**
	 * Reads the mode name stored under "REPEAT_MODE", with OFF when the key is absent. valueOf
	 * needs the exact constant name, which setRepeatMode writes. The playlist, service and OFF
	 * fallbacks apply only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Returns the shuffle mode, not a playlist. It reads "PLAYLIST_MODE" from the same shared file
	 * as the repeat mode, with SEQUENTIAL when the key is absent, and uses the same fallback chain
	 * as getRepeatMode.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Both indicators are drawn from the persisted modes, not from the playlist objects.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getPlaylistMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * SHUFFLE reshuffles the activity playlist. The service playlist is shuffled only if it is
	 * missing its order match with the activity playlist; when both are the same object after
	 * onServiceConnected adopted it, one shuffle serves both. The mode is then committed to
	 * preferences, and the toast shows only for a non-empty message, so menu paths that pass null
	 * stay silent.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String snackMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIndicator(shuffleMode);
		
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (snackMessage != null && snackMessage.length() > 0) {
			showToast(snackMessage);
		}
	}
	
	/**
	 * SEQUENTIAL, and any other value, draws the shuffle icon in the dimmer accent color. SHUFFLE
	 * keeps the current drawable and tints it with the full icon color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch(shuffleMode) {
	        case SEQUENTIAL:
	        	shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	        	shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
	        	break;
	        case SHUFFLE:
	        	shuffleIndicator.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
	            break;
	        default:
	        	shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	        	shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
	            break;
			}
		}
	}
	
	/**
	 * The service gets the mode first, so the track playing now follows it, then the activity
	 * playlist. After that the indicator is redrawn and the name is committed under "REPEAT_MODE".
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String snackMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		
		updateRepeatIndicator(repeatMode);
		
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (snackMessage != null && snackMessage.length() > 0) {
			showToast(snackMessage);
		}
	}
	
	/**
	 * OFF shows the repeat icon in the accent color, ONE_TRACK the repeat-one icon, and ALL_TRACKS
	 * the repeat icon, both in the full icon color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch(repeatMode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * OK and Cancel share one listener that tells them apart by the button argument. The cancel
	 * listener covers a dialog dismissed with back or a touch outside.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The type and index are stored first, because the rationale dialog and
	 * onRequestPermissionsResult read them later. The type (1 ringtone, 2 notification, 3 alarm)
	 * doubles as the permission request code. With the permission already granted, it sets the
	 * sound right away and clears the pending pair.
	 */
	private void requestWritePermission(int ringtoneType, int index) {
		pendingRequestType = ringtoneType;
		pendingTrackIndex = index;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) 
	    		!= PackageManager.PERMISSION_GRANTED) {

			boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
	    			Manifest.permission.WRITE_EXTERNAL_STORAGE);

	    	if (shouldShowRationale) {
	    		// A rationale is due, so the user confirms first. The positive button reads the
	    		// fields because the listener runs later. Negative or cancel clears the pending
	    		// pair.
	    		showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
	    
		    		@Override
					public void onClick(DialogInterface di, int which) {
					    switch(which) {
					    case Dialog.BUTTON_POSITIVE:
					    	// Request permission
					    	ActivityCompat.requestPermissions(
					    			Audio179833.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
					    	break;
					    default:
					    	pendingRequestType = -1;
					    	pendingTrackIndex = -1;
					    	break;
					    }
				    }
				},
				new DialogInterface.OnCancelListener() {
	
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				});
	    	}
	    	else {
	    		// Request permission
		    	ActivityCompat.requestPermissions(
		    			this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
	    	}
		}
		else {
            // Maps the menu type to a RingtoneManager constant, for example 2 to
            // TYPE_NOTIFICATION. Other values do nothing.
            switch(ringtoneType) {
    		case 1:
                setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
    			break;
    		case 2:
    	        setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
    			break;
    		case 3:
                setAsRingtone(index, RingtoneManager.TYPE_ALARM);
    			break;
    		default:
    			// Do nothing
    	    	break;
    		}
	    	pendingRequestType = -1;
	    	pendingTrackIndex = -1;
		}
	}

	/**
	 * From API 23 (M) on, writing system settings needs a separate user grant that
	 * Settings.System.canWrite reports. Older releases count it as granted.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	        return Settings.System.canWrite(this);
		}
		else {
	        return true;
		}
	}

	/**
	 * Needs mounted external storage, a playlist, and an item at a valid index. Live streams are
	 * refused, and so are phone ringtones on devices without telephony. Otherwise
	 * SetRingtoneService gets the item, the playlist folder and the type, and answers through the
	 * broadcasts SetRingtoneReceiver listens for.
	 */
	private void setAsRingtone(int index, int ringtoneType) {
		String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
	    	AudioItem toneItem = null;
	    	if (playlist != null) {
		    	if (playlist.isValidIndex(index)) {
		    		toneItem = playlist.getItem(index);
		    	}
		    	
		    	if (toneItem != null) {
		    		if (toneItem.type.isLiveStream()) {
		    			Toast.makeText(Audio179833.this, 
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		    		}
		    		else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
		    			Toast.makeText(Audio179833.this, 
								R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
		    		}
		    		else {
		            	// Start the service
						Intent intent = new Intent(Audio179833.this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_ITEM", toneItem);
						intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
		    		}
		    	}
		    	else {
					Toast.makeText(Audio179833.this, 
								R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		    	}
	    	}
	    	else {
				Toast.makeText(Audio179833.this, 
						R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    	}
        }
        else {
			Toast.makeText(Audio179833.this, 
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only the three RingtoneManager types and throws for anything else. Every call here
	 * passes one of those three.
	 */
	private String getRingtoneTypeLabel(int ringtoneType) {
		String result; 
		switch(ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			result = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			result = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			result = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return result;
	}
	
	/**
	 * Request codes 1 to 3 are the ringtone types passed to requestPermissions. A grant sets the
	 * pending item, and an empty result array, as from a cancelled request, does nothing. The
	 * pending pair is cleared afterwards in every case, including codes passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    switch (requestCode) {
	    case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
	    	break;
	    case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
	    	break;
	    case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
	    	break;
	    default:
	        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	        break;
	    }
	    pendingRequestType = -1;
	    pendingTrackIndex = -1;
	}

	/**
	 * The first link of the chain when settings cannot be written. After the user confirms, the
	 * system write-settings screen for this package opens, and onActivityResult carries on with
	 * the storage permission step.
	 */
	private void requestSettingsPermission(int ringtoneType, int index) {
    	pendingRequestType = ringtoneType;
    	pendingTrackIndex = index;
    	
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

    		@Override
			public void onClick(DialogInterface di, int which) {
			    switch(which) {
			    case Dialog.BUTTON_POSITIVE:
					// Open the system page for granting write settings
			        Intent request = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
			        request.setData(Uri.parse("package:com.mivorio.dev531164.app555919"));
			        startActivityForResult(request, REQUEST_WRITE_SETTINGS);
			    	break;
			    default:
			    	pendingRequestType = -1;
			    	pendingTrackIndex = -1;
			    	break;
			    }
		    }
		},
		new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
		    	pendingRequestType = -1;
		    	pendingTrackIndex = -1;
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the settings screen, the chain goes on to the storage permission only if the
		// grant now holds and a request is still pending. Otherwise the pending pair is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingTrackIndex != -1) {
					requestWritePermission(pendingRequestType, pendingTrackIndex);
				}
			}
			else {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * The manager loads PLAYLIST_FILE_NAME, given the age limit in milliseconds; 86400000 is 24 ×
	 * 60 × 60 × 1000, one day. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED,
	 * which PlaylistManagerReceiver handles.
	 */
	private void loadPlaylist(long validDuration) {
        Intent intent = new Intent("com.mivorio.dev531164.app555919.Audio179833.PlaylistManager.action.LOAD", null,
        		this, Audio179833_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS", validDuration);
        startService(intent);
	}
	
	/**
	 * The playlist must be put in the manager's static slot before startService, because the
	 * manager reads it from there rather than from the intent.
	 */
	private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev531164.app555919.Audio179833.PlaylistManager.action.SAVE", null,
        		this, Audio179833_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);

        Audio179833_PlaylistManager.setLoadedPlaylist(playlist);
        
        startService(intent);
	}

	/**
	 * Asks the playlist manager to expand the playlist.
	 * <p/>
	 * When the playlist is expanded, the playlist manager will send a broadcast to
	 * the receiver.
	 */
	private void expandPlaylist() {
		// A fresh playlist is built from this screen's path and current modes and placed in the
		// manager's slot before the service starts. The intent passes the four resource array ids
		// to expand from and asks for a save afterwards. The spinner shown here is cleared by
		// PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
		Intent intent = new Intent("com.mivorio.dev531164.app555919.Audio179833.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio179833_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio179833/playlist_555919_531164_179833";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio179833_PlaylistManager.setLoadedPlaylist(expander.build());
        
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio179833_track_files);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio179833_track_titles);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio179833_track_descriptions);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio179833_track_types);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        
        startService(intent);
        
        showProgressSpinner();
	}

	@Override
	protected final String getActivityTitle() {
		return "Audio";
	}

	/**
	 * The base class calls this to decide on ads; the answer comes from the shared static helper.
	 */
	@Override
	protected final boolean shouldShowAds() {
		return commonNavAdHelper.isEnabled(this, "none");
	}

	/**
	 * A background of -1 leaves the controls bar color unchanged. applyColors handles -1 for the
	 * icon color.
	 */
	@Override
	protected final void applyThemeColors(int controlsBackground, int iconColor) {
        if (controlsBackground != -1) {
        	controlsBackgroundColor = controlsBackground;
    		LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
        	if (controlsLayout != null) {
        		controlsLayout.setBackgroundColor(controlsBackgroundColor);
        	}
        }

        applyColors(iconColor);
	}

	/**
	 * An icon color of -1 takes the text color of the toolbar theme, keeping the previous value
	 * when the theme cannot be resolved. The accent is derived from it as the theme's inactive
	 * variant. Shuffle and repeat get the accent here until updateShuffleIndicator and
	 * updateRepeatIndicator recolor them by mode.
	 */
	private void applyColors(int iconColor) {
		if (iconColor == -1) {
			int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				defaultIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		}
		else {
			defaultIconColor = iconColor;
		}
		accentColor = defaultIconColor;
		int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), defaultIconColor);
		}

		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(defaultIconColor);
		}
		TextView currentView = (TextView)findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(defaultIconColor);
		}
		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView)findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalView = (TextView)findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(defaultIconColor);
		}
	}

	@Override
    protected final void setContentLayout() {
    	setContentView(R.layout.audio_main);
    }

	/**
	 * A single Toast is reused, so toggling quickly replaces the text on screen instead of
	 * queueing a new toast per tap.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * The view is looked up on first use and then cached, so calls before the layout holds the
	 * view are ignored.
	 */
	private void setTimeCurrent(String text) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}
	
	private void setTimeTotal(String text) {
		if (timeTotalView == null)
			timeTotalView = (TextView)findViewById(R.id.time_total);
		if (timeTotalView != null)
			timeTotalView.setText(text);
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * The view is shown again because the timer can stop during a hidden phase. This runs only
	 * when the label has been looked up already.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && timeCurrentView != null) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Zeroes both the bar and its label; used when playback stops.
	 */
	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setTimeCurrent("0:00");
	}
    
	/**
	 * Play hands the activity playlist to the service and requests its current index, or 0 without
	 * a playlist. Previous and next go to the service when it is playing this playlist. Otherwise
	 * they only move the local cursor and redraw the rows. Repeat cycles OFF, ONE_TRACK,
	 * ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int vId = v.getId();
			if (vId == R.id.play) {
				if (audioService != null) {
					
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, 
							this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					serviceIntent.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX", trackIndex);
					serviceIntent.putExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);
					
					Analytics.logEvent("Audio", "Play", "Audio179833");
				}
			}
			else if (vId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, 
							this, audioService.getClass()));
				}
			}
			else if (vId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, 
							this, audioService.getClass()));
				}
			}
			else if (vId == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, 
							this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(Audio179833.this, 
							R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (vId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, 
							this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(Audio179833.this, 
							R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (vId == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE based on the persisted mode, with
				// a toast naming the new state.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (vId == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch(repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Audio179833_activity_title);

		// The stub is replaced by the controls layout. With the inflated id set to NO_ID, the
		// inflated root keeps the id from its own layout. If inflation yields nothing, the stub is
		// hidden.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			View inflatedView = viewStub.inflate();
			if (inflatedView == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		
        if (playButton == null) {
        	playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
        	pauseButton.setOnClickListener(this);
        }
        
        // Pass clicks to button view
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
        	prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
        	nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
        	shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
        	repeatIndicator.setOnClickListener(this);
        }

        // Used without a null check, so the content layout must contain this RecyclerView.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean trackInfoPending = false;
        
		// A track info dialog that was showing, or a fetch that was in progress, marks
		// trackInfoPending. The dialog fields and controls flags are restored under the same keys
		// onSaveInstanceState writes.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoPending = showingTrackInfo;
			if (pendingTrackItem != null) {
				trackInfoPending = true;
			}
			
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
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		pendingPlaylistRefresh = false;
		// When the manager is idle, an expandable playlist is loaded from its saved file. The
		// maximum age is one day, or 0 while a track info dialog is pending. Any other playlist is
		// built right away from the resource arrays and bound to the list.
		if (!Audio179833_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio179833_track_types, R.array.Audio179833_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			}
	        else {
	        	Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		        expander.path = "Audio179833/playlist_555919_531164_179833";
		        
		        Playlist.PlaylistExpander trackExpander = expander.fromResources(this, 
		        		R.array.Audio179833_track_files, 
		        		R.array.Audio179833_track_titles, 
		        		R.array.Audio179833_track_descriptions, 
		        		R.array.Audio179833_track_types);
		        trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		        trackExpander.shuffleMode = getPlaylistMode();
		        trackExpander.repeatMode = getRepeatMode();
		        trackExpander.activityClassName = getClass().getName();
		        playlist = trackExpander.build();
		        refreshAdapter();
	        }

		}
		else {
			// The manager is busy, so its broadcast will deliver the playlist. On a fresh start
			// the expandable flag is worked out again, and an expansion in progress shows the
			// spinner.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio179833_track_types, R.array.Audio179833_track_files);
			}
			if (Audio179833_PlaylistManager.isExpanding(this)) {
				showProgressSpinner();
			}
		}
        
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Theme colors are applied last, after the controls layout has been inflated.
		applyColors(-1);
    }

    /**
     * Cancels any track info fetch still in progress and stops the blink timer. Binding and
     * receivers were already released in onStop.
     */
    @Override
	protected void onDestroy() {
		super.onDestroy();
        if (trackInfoTask != null) {
        	trackInfoTask.cancel(true);
        	trackInfoTask = null;
        }
        pendingTrackItem = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        audioService = null;
	}
    
	/**
	 * Scroll position and player state are saved on every pause, so refreshAdapter can restore
	 * them later.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlayerState();
        retainingInstance = false;
	}

	/**
	 * True only when the service exists and holds a playlist isSameAs this one; receivers, the
	 * seek bar and the controls all gate on it.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null 
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Saves player list scroll position and player state information.
	 */
	private void savePlayerState() {
    	// The saved row is the first fully visible one, or 0 when none is fully visible. It goes
    	// to the activity's own preferences, apart from the shared file used for the modes.
    	if (layoutManager != null) {
			int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		    if (firstIndex == -1) {
		    	firstIndex = 0;
		    }
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstIndex);
					
					// Also save current player state.
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					editor.commit();
				}
			}
    	}
	}
    
	@Override
	public void onBackPressed() {
    	super.onBackPressed();
	}
    
	/**
	 * The text is kept in statusText even when the view is not found yet, so it can still be saved
	 * and compared.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Play track at position in playlist
	 */
	private void playTrack(int index) {
		// The playlist index is set before the item is read from the adapter. Playback needs both
		// the item and a service. Clearing trackTitleView makes the next refreshSeekBar load the
		// title from the service. Without a binding, the play intent is also used to bind.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem)adapter.getItem(index);
		}

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, 
					this, audioService.getClass());
			serviceIntent.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX", index);
			startService(serviceIntent);

			trackTitleView = null;
			
			if (!serviceBound) {
				serviceBindRequested = true;
	            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	        }
			else {
				refreshSeekBar();
			}
		}
	}
	
	private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        // Only drags by the user seek. The service seeks only when it is playing this playlist,
        // but the label follows the thumb either way.
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	        if (fromUser) {
	        	if (audioService != null) {
		        	if (isPlayingCurrentPlaylist()) {
		        		audioService.seekTo(progress);
		        	}
			        setTimeCurrent(TimeFormatter.format(progress));
	        	}
	        }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
	};

	/**
	 * The seek bar is looked up on every call, since onStop drops it. It is enabled only while the
	 * service plays this playlist and has a prepared track. A duration or position of -1 shows
	 * "0:00", and polling starts when playback is running.
	 */
	private void refreshSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
	    	if (audioService != null && isPlayingCurrentPlaylist()) {
	    		seekBar.setEnabled(true);
	    		if (audioService.isPrepared()) {
		            seekBar.setMax(audioService.getDuration());
		            if (trackTitleView == null) {
		            	setTrackTitle(audioService.getNowPlayingText());
		            }
		            int seekPosition = audioService.getPosition();
		            if (seekPosition != -1) {
			    		seekBar.setProgress(seekPosition);
				        setTimeCurrent(TimeFormatter.format(seekPosition));
		            }
		            else {
			    		seekBar.setProgress(0);
				        setTimeCurrent("0:00");
		            }

		            int totalTime = audioService.getDuration();
		            if (totalTime != -1) {
				        setTimeTotal(TimeFormatter.format(totalTime));
		            }
		            else {
				        setTimeTotal("0:00");
		            }

		            if (audioService.isPlaying()) {
		            	seekBar.postDelayed(seekBarRunnable, 1000);
		            }
	    		}
	    		else {
	    			seekBar.setProgress(0);
	    		}

	    		seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
		        
		        updatePlayControls(audioService.isPlaying());
	    	}
	    	else {
	    		seekBar.setEnabled(false);
	    	}
        }
	}
	
	/**
	 * The pause button shows only when asked for and the service is playing this playlist. Play
	 * and pause are never visible together.
	 */
	private void updatePlayControls(boolean showPause) {
		boolean pause = showPause && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
        if (playButton != null) {
	        if (pause) {
	            playButton.setVisibility(View.GONE);
	        }
	        else {
	            playButton.setVisibility(View.VISIBLE);
	        }
        }
        if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
	        if (pause) {
	            pauseButton.setVisibility(View.VISIBLE);
	        }
	        else {
	            pauseButton.setVisibility(View.GONE);
	        }
        }
	}
    
	/**
	 * Share is pinned to the action bar or removed, depending on shareAsActionEnabled. The refresh
	 * item is kept only for playlists that use the manager, and a spinner requested before the
	 * menu existed is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.audio_list_options_menu, menu);
    	if (shareAsActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
			    	shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			    	shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
    	}
    	else {
       		menu.removeItem(R.id.share);
    	}
    	
    	if (needRefreshAction) {
        	refreshMenuItem = menu.findItem(R.id.refresh);
    		if (progressWhenReady) {
    			showProgressSpinner();
    		}
    	}
    	else {
    		refreshMenuItem = null;
    		menu.removeItem(R.id.refresh);
    	}
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Before the menu exists there is no refresh item to swap, so the request waits in
	 * progressWhenReady until onCreateOptionsMenu.
	 */
	private void showProgressSpinner() {
    	if (refreshMenuItem != null) {
    		MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
    		progressWhenReady = false;
    	}
    	else {
    		progressWhenReady = true;
    	}
	}
	
	private void hideProgressSpinner() {
    	if (refreshMenuItem != null) {
    		MenuItemCompat.setActionView(refreshMenuItem, null);
    	}
    	progressWhenReady = false;
	}

	/**
	 * Share prefers the prepared service's now-playing text wrapped in listening_to, with the URI
	 * appended for remote items. Next come the playlist's current item via trackLabel, then the
	 * app name. Refresh saves state before expanding. The shuffle items leave result false, so
	 * super also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch(item.getItemId()) {
		case R.id.share:
			String trackTitle = "";
			if (audioService != null && audioService.isPrepared()) {
		        trackTitle = audioService.getNowPlayingText();
		        if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
			        trackTitle = getString(R.string.listening_to, trackTitle);
		        }
		        else {
		        	trackTitle = "";
		        }

		        AudioItem currentItem = audioService.getCurrentItem();
		        if (currentItem != null) {
					if (currentItem.isRemote()) {
			        	if (trackTitle.length() > 0) {
			        		trackTitle = trackTitle + " ";
			        	}
						trackTitle = trackTitle + currentItem.uri;
					}
		        }
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				trackTitle = trackLabel(playlist.getCurrentItem());
			}

	        if (trackTitle.length() == 0) {
		        trackTitle = getString(R.string.listening_to, AdsConfig.getAppName(this, appNameId));
	        }

		    Intent sendIntent = new Intent(Intent.ACTION_SEND);
		    sendIntent.setType("text/plain");
		    sendIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
		    startActivity(sendIntent);
		    result = true;
	    	break;

		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, 
						this, audioService.getClass()));
			}
	    	result = true;
	    	break;

		case R.id.refresh:
			savePlayerState();
			expandPlaylist();
			Analytics.logEvent("Audio", "Refresh", "Audio179833");
			Analytics.logEvent("Audio", "Refresh", null);
	    	result = true;
	    	break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
	    	break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
	    	break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
		    	result = true;
			}
	    	break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
		    	result = true;
			}
	    	break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
		    	result = true;
			}
	    	break;

		case R.id.goto_current_track:
		    Toast.makeText(Audio179833.this, 
						R.string.no_current_track, Toast.LENGTH_LONG).show();
	    	result = true;
	    	break;

		default:
			break;
    	}
		
    	return result || super.onOptionsItemSelected(item);
    }
    
    /**
     * Checks the submenu entries that match the persisted modes, so the menu agrees with the
     * indicators.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	MenuItem shuffleModeSubmenu = menu.findItem(R.id.shuffle_mode);
    	if (shuffleModeSubmenu != null) {
    		SubMenu shuffleMode = shuffleModeSubmenu.getSubMenu();
    		if (shuffleMode != null) {
    			MenuItem item = shuffleMode.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
    					? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
		    	if (item != null) {
		    		item.setChecked(true);
		    	}
    		}
    	}

    	MenuItem repeatModeSubmenu = menu.findItem(R.id.repeat_mode);
    	if (repeatModeSubmenu != null) {
    		SubMenu repeatMode = repeatModeSubmenu.getSubMenu();
    		if (repeatMode != null) {
    			Playlist.RepeatMode playlistRepeatMode = getRepeatMode();
    			int findItemId;
    			switch(playlistRepeatMode) {
    			case OFF:
    				findItemId = R.id.repeat_mode_off;
    				break;
    			case ONE_TRACK:
    				findItemId = R.id.repeat_mode_single;
    				break;
    			case ALL_TRACKS:
    				findItemId = R.id.repeat_mode_all;
    				break;
    			default:
    				findItemId = R.id.repeat_mode_off;
    				break;
    			}
	    		MenuItem item = repeatMode.findItem(findItemId);
		    	if (item != null) {
		    		item.setChecked(true);
		    	}
    		}
    	}
    	
    	return super.onPrepareOptionsMenu(menu);
    }

	@Override
    public final String[] getActivityClasses() {
    	String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
    	return classNames;
    }
	
	/**
	 * The player type is read again on every start. The service is bound at most once per start
	 * cycle, and each receiver is registered only if not already held. refreshSeekBar runs before
	 * the bind completes, so it disables the bar until onServiceConnected refreshes it.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
	        Intent serviceIntent = new Intent("com.mivorio.dev531164.app555919.audio.action.START", null, this,
	        		AudioService.class);
	        serviceIntent.putExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);

	        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		
        if (audioServiceReceiver == null) {
            IntentFilter stateFilter = new IntentFilter("com.mivorio.dev531164.app555919.broadcast.STATE_CHANGED");
            stateFilter.addAction("com.mivorio.dev531164.app555919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter.addAction("com.mivorio.dev531164.app555919.broadcast.POSITION_CHANGED");
            stateFilter.addAction("com.mivorio.dev531164.app555919.broadcast.TRACK_CHANGED");
            stateFilter.addAction("com.mivorio.dev531164.app555919.broadcast.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerAppReceiver(audioServiceReceiver, stateFilter);
            }
        }

        if (setRingtoneReceiver == null) {
        	IntentFilter ringtoneServiceFilter = new IntentFilter("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_SET");
        	ringtoneServiceFilter.addAction("com.mivorio.dev531164.app555919.SetRingtoneService.ERROR");
        	ringtoneServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerAppReceiver(setRingtoneReceiver, ringtoneServiceFilter);
            }
        }

        if (playlistManagerReceiver == null) {
        	IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555919.Audio179833.PlaylistManager.broadcast.PLAYLIST_LOADED");
        	filter.addAction("com.mivorio.dev531164.app555919.Audio179833.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        	filter.addAction("com.mivorio.dev531164.app555919.Audio179833.PlaylistManager.broadcast.PLAYLIST_SAVED");
        	filter.addAction("com.mivorio.dev531164.app555919.Audio179833.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        	filter.addAction("com.mivorio.dev531164.app555919.Audio179833.PlaylistManager.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
        	playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerAppReceiver(playlistManagerReceiver, filter);
            }
        }
        
        refreshSeekBar();
	}

	/**
	 * A playlist from the manager is saved unless a save is already running. The cache sync is
	 * cancelled, the service unbound and each receiver unregistered. Cached views are dropped so
	 * the next onStart finds them again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio179833_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        
        trackTitleView = null;
        seekBar = null;
        
        hideProgressSpinner();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Only manager-backed playlists refresh here. An EXPANDED status expands again, SAVED reloads
	 * with the one-day limit, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus loadStatus = Audio179833_PlaylistManager.readStatus(this);
			if (loadStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (loadStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * The flag marks a configuration-change restart until onPause resets it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys onCreate reads back. The dialog's scroll offset is captured only while the
	 * info dialog is showing and its scroll view exists.
	 */
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);

    	if (pendingTrackItem != null) {
        	state.putParcelable("GettingTrackInfo", pendingTrackItem);
    	}
    	state.putString("LastBad7Html", lastBadTrackInfoHtml);
    	state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
		    	state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
    	state.putString("TrackInfoTitle", trackInfoTitle);
    	state.putString("TrackInfoAlbum", trackInfoAlbum);
    	state.putString("TrackInfoArtist", trackInfoArtist);
    	state.putString("TrackInfoYear", trackInfoYear);
    	state.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	state.putString("TrackInfoDescription", trackInfoDescription);
    	state.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    	state.putBoolean("NeedRefreshAction", needRefreshAction);
    	state.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	state.putString("StatusText", statusText);
	}

	/**
	 * The item id carries the playlist index and the group id selects the action. Groups 1 to 3
	 * start the ringtone chain, settings grant first if needed. Group 4 shares, 6 shows track
	 * info, 11 and 12 download with or without autoplay, and 13 cancels a download. Groups 14 and
	 * 15 play, 16 and 17 pause or stop the current item, 18 rewinds it, and 19 deletes the cached
	 * copy.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result;
		int index = item.getItemId();
		if (index != -1) {
			switch(item.getGroupId()) {
			case 1:
				if (ringtoneEnabled) {
	                if (canWriteSettings()) {
	                	requestWritePermission(1, index);
	                }
	                else {
	                	requestSettingsPermission(1, index);
	                }
				}
				break;
			case 2:
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						requestWritePermission(2, index);
					}
					else {
						requestSettingsPermission(2, index);
					}
				}
				break;
			case 3:
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						requestWritePermission(3, index);
					}
					else {
						requestSettingsPermission(3, index);
					}
				}
				break;
			case 4:
				if (shareEnabled) {
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index); 
						if (audioItem != null) {
					    
						    String itemLabel = trackLabel(audioItem);
						    if (itemLabel.length() == 0) {
						    	itemLabel = getString(R.string.listening_to, AdsConfig.getAppName(this, appNameId));
						    }
	
						    sendIntent = new Intent(Intent.ACTION_SEND);
						    sendIntent.setType("text/plain");
						    sendIntent.putExtra(Intent.EXTRA_TEXT, itemLabel);
						}
						else {
							Toast.makeText(Audio179833.this, 
									R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(Audio179833.this, 
								R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index); 
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingTrackItem = audioItem;
						showDialog(DIALOG_LOADING_TRACK_INFO);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable()) {
						if (!(audioItem.type.isLiveStream())) {
							if (audioCacheService != null) {
								// A bound cache service is called directly; otherwise the same
								// request goes to the service as a DOWNLOAD intent. Group 11 sets
								// autoplay, group 12 does not.
								audioCacheService.download(audioItem.uri, false, true);
							}
							else {
					            Intent intent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DOWNLOAD", null, 
					                    getApplicationContext(), AudioCacheService.class);
					            intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", audioItem.uri);
					            intent.putExtra("com.mivorio.dev531164.app555919.extra.AUTOPLAY", true);
					            startService(intent);
							}
							
							Analytics.logEvent("Audio", "Play", "Audio179833");
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable()) {
						if (!(audioItem.type.isLiveStream())) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, false);
							}
							else {
					            Intent intent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DOWNLOAD", null, 
					                    getApplicationContext(), AudioCacheService.class);
					            intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", audioItem.uri);
					            intent.putExtra("com.mivorio.dev531164.app555919.extra.AUTOPLAY", false);
					            startService(intent);
							}
						}
					}
				}
				break;
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
				playTrack(index);
				Analytics.logEvent("Audio", "Play", "Audio179833");
				break;
			case 15:
				playTrack(index);
				Analytics.logEvent("Audio", "Play", "Audio179833");
				break;
			case 16:
				// Pause and stop act only on the item the service is currently playing from this
				// playlist; any other row is ignored.
				if (audioService != null && playlist != null) {
					boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (playingThisPlaylist) {
						if (playlist.isCurrentIndex(index)) {
			        		audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, 
									this, audioService.getClass()));
					    }
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (playingThisPlaylist) {
						if (playlist.isCurrentIndex(index)) {
			        		audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, 
									this, audioService.getClass()));
					    }
					}
				}
				break;
			case 18:
				if (audioService != null && playlist != null) {
					// For the playing item, playback seeks to 0 and the saved progress resets. For
					// any other item only the saved progress resets, which needs the cache
					// service.
					boolean playingThisItem = playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index);
					boolean itemNeedsRedraw = false;
					if (playingThisItem) {
		        		audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(index), 0);
						}
						itemNeedsRedraw = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(index), 0);
						itemNeedsRedraw = true;
					}
					
					if (itemNeedsRedraw) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(audioItem.uri);
						}
						else {
				            Intent intent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DELETE", null, 
				                    getApplicationContext(), AudioCacheService.class);
				            intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", audioItem.uri);
				            startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			result = true;
		}
		else {
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	/**
	 * Builds "title (album, artist, year)" from whichever parts are non-empty. For example, title
	 * "Song", album "A", artist "B" and no year give "Song (A, B)". A remote item appends its URI,
	 * and an item without a title uses the URI alone. The result is always wrapped in the
	 * listening_to string.
	 */
	private String trackLabel(AudioItem item) {
		String trackTitle = "";
		if (item != null && item.title != null && item.title.length() > 0) {
			trackTitle = item.title;
			String album = item.album;
			String artist = item.artist;
			String year = item.year;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasYear = year != null && year.length() > 0;
			
	        if (hasAlbum || hasArtist || hasYear) {
	        	trackTitle = trackTitle + " (";
				if (hasAlbum) {
		        	trackTitle = trackTitle + album;
			        if (hasArtist) {
			        	trackTitle = trackTitle + ", " + artist;
			        }
			        if (hasYear) {
			        	trackTitle = trackTitle + ", " + year;
			        }
				}
				else if (hasArtist) {
		        	trackTitle = trackTitle + artist;
			        if (hasYear) {
			        	trackTitle = trackTitle + ", " + year;
			        }
				}
				else if (hasYear) {
		        	trackTitle = trackTitle + year;
				}
	        	trackTitle = trackTitle + ")";
	        }
	        
			if (item.isRemote()) {
	        	if (trackTitle.length() > 0) {
	        		trackTitle = trackTitle + " ";
	        	}
				trackTitle = trackTitle + item.uri;
			}
		}
		else {
			if (item != null && item.uri != null && item.uri.length() > 0) {
				trackTitle = item.uri;
			}
		}
		trackTitle = getString(R.string.listening_to, trackTitle);
		return trackTitle;
	}

	/**
	 * The info dialog keeps its inflated view in trackInfoView; OK or cancel clears
	 * showingTrackInfo. Cancelling the loading dialog cancels the running fetch and removes the
	 * dialog, so the next showDialog builds it fresh.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch(id) {
        case DIALOG_STREAM_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
        			.setCancelable(true)
        			.setView(trackInfoView)
        			;
	        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
				public void onClick(DialogInterface dialog, int which) {
                	showingTrackInfo = false;
		        }
			});
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
				public void onCancel(DialogInterface dialog) {
                	showingTrackInfo = false;
		        }
			});
        	result = builder.create();
        	break;
        case DIALOG_LOADING_TRACK_INFO:
        	ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
        	progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

    			@Override
				public void onCancel(DialogInterface dialog) {
    				if (trackInfoTask != null) {
    					trackInfoTask.cancel(true);
    					trackInfoTask = null;
    					pendingTrackItem = null;
    					removeDialog(DIALOG_LOADING_TRACK_INFO);
    				}
    			}
			});
			result = progress;
        	break;
        default:
        	result = super.onCreateDialog(id);
        	break;
        }
        return result;
    }

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
        case DIALOG_STREAM_INFO:
			// Each section shows only when its text is non-empty, and an empty title falls back to
			// track_has_no_title. The description's scroll offset is restored in a posted
			// runnable, so it applies after layout.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					}
					else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
					            public void run() {
					                scrollView.scrollTo(0, trackInfoScrollY);
					            }
							});
						}
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
        	break;
        case DIALOG_LOADING_TRACK_INFO:
        	// Showing the loading dialog starts the fetch for pendingTrackItem. A live stream
        	// whose URI failed last time skips the fetch and shows empty metadata. Assets are read
        	// through an asset descriptor, and other items are fetched as streams.
        	final AudioItem item = pendingTrackItem;
        	if (item != null) {
            	if (item.type.isLiveStream()) {
            		if (isNewTrackInfo(item.uri)) {
                    	pendingTrackItem = item;
                    	
                    	TrackInfoListener metadataListener = new TrackInfoListener() {

							@Override
    						public void onTrackInfo(TrackMetadata metadata) {
    								showTrackInfo(item, metadata);
    						}
                    	};
                    	MetadataFetchTask metadataTask = new MetadataFetchTask(metadataListener);
                		trackInfoTask = metadataTask;
                		metadataTask.execute(new String[] { item.uri });
            		}
            		else {
            			showTrackInfo(item, TrackMetadata.empty());
            		}
            	}
            	else {
                	pendingTrackItem = item;
                	
                	// Not a live stream
					TrackInfoListener callback = new TrackInfoListener() {

						@Override
						public void onTrackInfo(TrackMetadata metadata) {
		                		showTrackInfo(item, metadata);
						}
    				};
    				
    				if (item.isAsset()) {
                    	// Asset
                		AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                		trackInfoTask = assetInfoTask;
                		try {
                			// Asset paths are relative to the playlist folder; for example folder
                			// "music" and URI "a.mp3" open "music/a.mp3".
                			String filename = item.uri;
                			String playlistFolder = playlist != null ? playlist.folder : null;
                			if (playlistFolder != null && !("".equals(playlistFolder))) {
                				filename = playlistFolder + "/" + filename;
                			}
							assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
						} catch (IOException e) {
							e.printStackTrace();
		                	trackInfoTask = null;
		                	pendingTrackItem = null;
		                	
		            		// If the asset cannot be opened, the fetch state is cleared, and the
		            		// dialog removal is posted so it runs after onPrepareDialog returns.
		            		if (handler != null) {
		            			handler.post(new Runnable() {
		            				@Override
			    					public void run() {
			    		        		removeDialog(DIALOG_LOADING_TRACK_INFO);
			    					}
			            		});
		    				}
						}
                	}
                	else {
    					// Stream
						StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
	                	trackInfoTask = streamInfoTask;
                		streamInfoTask.execute(new String[] { item.uri });
                	}
            	}
        	}
        	else {
        		// No item means nothing to fetch, so the loading dialog is removed after this call
        		// and the case is logged.
        		if (handler != null) {
        			handler.post(new Runnable() {
        				@Override
    					public void run() {
    		        		removeDialog(DIALOG_LOADING_TRACK_INFO);
    					}
            		});
				}
        		Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        	}
        	break;
        default:
        	break;
        }
    }

	/**
	 * The fetch references are cleared right away. The dialog work is posted through the handler,
	 * since the callback can come from a task thread. With metadata, the song title is added two
	 * line breaks below the item title, and the stream block lists status, listeners, peak,
	 * maximum and bitrate, one per line.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
		    		removeDialog(DIALOG_LOADING_TRACK_INFO);

		    		String line_separator = System.getProperty("line.separator");
		    		if (metadata == null || metadata == TrackMetadata.empty()) {
		    			trackInfoTitle = item.title;
		    			trackInfoShoutcast = "";
	            	}
	                else {
				    	if (metadata.getSongTitle().length() > 0) {
			    			trackInfoTitle = item.title + line_separator + line_separator + metadata.getSongTitle();
				    	}
				    	else {
			    			trackInfoTitle = item.title;
				    	}
			            
			            trackInfoShoutcast = getString(metadata.status != 0 ? 
			            		R.string.metadata_status_online : R.string.metadata_status_offline) + line_separator;
			            trackInfoShoutcast = trackInfoShoutcast + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + line_separator;
			            trackInfoShoutcast = trackInfoShoutcast + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + line_separator;
			            trackInfoShoutcast = trackInfoShoutcast + getString(R.string.metadata_max_listeners, metadata.maxListeners) + line_separator;
			            trackInfoShoutcast = trackInfoShoutcast + getString(R.string.metadata_bitrate, metadata.bitrate);
	                }
	                trackInfoArtist = "";
	                trackInfoAlbum = "";
	                trackInfoYear = "";
	                trackInfoDescription = item.description;
	                
	            	trackInfoScrollY = 0;
	                showingTrackInfo = true;
					showDialog(DIALOG_STREAM_INFO);

					if (isNewTrackInfo(item.uri)) {
	                    Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
					}
					else {
	                    Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
					}
				}
			});
		}
	}
	
    /**
     * False for a null URL and for the URL recorded by the last failed fetch, so that stream skips
     * a fetch and shows only basic info.
     */
    private boolean isNewTrackInfo(String url) {
    	return url != null && !(url.equals(lastBadTrackInfoHtml));
	}

	/**
	 * The track info entry is added only for a non-null item. Ringtone also needs telephony, and
	 * each sound or share entry needs its flag. The item index becomes the menu item id that
	 * onContextItemSelected reads back.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
			    menu.setHeaderTitle(item.title);
			    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else {
			    menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
	        if (ringtoneEnabled) {
	        	if (hasTelephony()) {
	        		menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
	        	}
	        }
	        if (notificationSoundEnabled) {
		    	menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
	        }
	        if (alarmSoundEnabled) {
		    	menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
	        }
	        if (shareEnabled) {
		    	menu.add(4, index, 0, R.string.audio_context_menu_share);
	        }
	    }
	}

	/**
	 * Counts a device as having telephony when the TelephonyManager is unavailable or reports a
	 * phone type other than NONE.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Negative indexes are ignored; any other index starts that track and logs a play.
	 */
	@Override
	public final void onItemClick(int index) {
		if (index >= 0) {
			playTrack(index);
			Analytics.logEvent("Audio", "Play", "Audio179833");
		}
	}

	/**
	 * Forwards fetched metadata to showTrackInfo. An error with code -1 or -3 stores its message
	 * as lastBadTrackInfoHtml, which isNewTrackInfo later compares with the item URI. Other codes
	 * are ignored.
	 */
	static final class Audio179833$16
	implements TrackInfoListener {
	    final Audio179833 activity;
	    final AudioItem item;

	    Audio179833$16(Audio179833 activity, AudioItem audioItem) {
	        this.activity = activity;
	        this.item = audioItem;
	    }

	    @Override
	    public final void onTrackInfo(TrackMetadata trackMetadata) {
	        this.activity.showTrackInfo(this.item, trackMetadata);
	    }

	    public final void onError(String message, int code) {
	        switch (code) {
	            case -1: 
	            case -3: {
	                this.activity.lastBadTrackInfoHtml = message;
	                return;
	            }
	        }
	    }
	}

	/**
	 * Fills the info fields from fetched media metadata, with empty artist, album and year when
	 * none came back, and shows the dialog. It calls removeDialog and showDialog directly, without
	 * the handler, so it must be invoked on the UI thread.
	 */
	static final class Audio179833$17
	implements TrackInfoListener {
	    final Audio179833 activity;
	    final AudioItem item;

	    Audio179833$17(Audio179833 activity, AudioItem audioItem) {
	        this.activity = activity;
	        this.item = audioItem;
	    }

	    @Override
	    public final void onTrackInfo(TrackMetadata mediaMetadata) {
	        this.activity.removeDialog(DIALOG_LOADING_TRACK_INFO);
	        this.activity.trackInfoTitle = this.item.title;
	        if (mediaMetadata != null) {
	            this.activity.trackInfoArtist = mediaMetadata.artist;
	            this.activity.trackInfoAlbum = mediaMetadata.album;
	            this.activity.trackInfoYear = mediaMetadata.year;
	        } else {
	            this.activity.trackInfoArtist = "";
	            this.activity.trackInfoAlbum = "";
	            this.activity.trackInfoYear = "";
	        }
	        this.activity.trackInfoShoutcast = "";
	        this.activity.trackInfoDescription = this.item.description;
	        this.activity.showingTrackInfo = true;
	        this.activity.showDialog(DIALOG_STREAM_INFO);
	        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	    }
	}

	/**
	 * Fallback when asset metadata cannot be read: only the item's title and description are
	 * shown, and the error case is logged.
	 */
	static final class Audio179833$18
	implements Runnable {
	    final Audio179833 activity;
	    final AudioItem item;

	    Audio179833$18(Audio179833 activity, AudioItem audioItem) {
	        this.activity = activity;
	        this.item = audioItem;
	    }

	    @Override
	    public final void run() {
	        this.activity.removeDialog(DIALOG_LOADING_TRACK_INFO);
	        this.activity.trackInfoTitle = this.item.title;
	        this.activity.trackInfoArtist = "";
	        this.activity.trackInfoAlbum = "";
	        this.activity.trackInfoYear = "";
	        this.activity.trackInfoShoutcast = "";
	        this.activity.trackInfoDescription = this.item.description;
	        this.activity.showingTrackInfo = true;
	        this.activity.showDialog(DIALOG_STREAM_INFO);
	        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	    }
	}

	/**
	 * Removes the loading dialog and shows a toast that track info could not be obtained.
	 */
	static final class Audio179833$19
	implements Runnable {
	    final Audio179833 activity;

	    Audio179833$19(Audio179833 activity) {
	        this.activity = activity;
	    }

	    @Override
	    public final void run() {
	        this.activity.removeDialog(DIALOG_LOADING_TRACK_INFO);
	        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	    }
	}
}
