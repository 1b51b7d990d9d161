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

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the transport buttons and as the adapter's item-click and
 * context-menu listener, so button presses, row taps and long-press menus all end up in this
 * class.
 */
public class Audio179798 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

	/**
	 * Dialog ids for the managed-dialog calls: onCreateDialog builds each dialog once, and
	 * onPrepareDialog runs on every showDialog, either filling the track info view or starting the
	 * fetch that the progress dialog waits on.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to carry on
	 * with the ringtone permission chain.
	 */
	private static final int ACTIVITY_REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * Name of the preferences file holding REPEAT_MODE and PLAYLIST_MODE. It is a different file
	 * from the per-activity one returned by getPreferences, which holds listIndex, playerState and
	 * currentTrack.
	 */
	private static final String ACTIVITY_PREFERENCES_NAME = "com.mivorio.dev531164.app555919.AudioActivity";
	private static final String INSTANCE_STATE_PREFIX = "Audio179798";
	/**
	 * Joined with INSTANCE_STATE_PREFIX and a slash to form the path of every playlist built here,
	 * both in onCreate and in expandPlaylist.
	 */
	private static final String PLAYLIST_GUID = "playlist_555919_531164_179798";
	/**
	 * The single file name the playlist manager is told to load from, save to and write after
	 * expanding.
	 */
	private static final String PLAYLIST_FILENAME = "Audio179798_playlist.json";
	/**
	 * Passed to the cache service's requestPlay as soon as that service connects.
	 */
	private static final String CACHE_FILENAME = "Audio179798_cache.dat";

	private static boolean isFirstLaunch = true;

	private static AdHelper adHelper = new AdHelper();

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	
	private ImageButton playButton;
	private ImageButton pauseButton;

	private String statusText;
	/**
	 * Passed to AdsConfig.getAppName when share text falls back to the app name.
	 */
	int appNameId = -1;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;

	private int controlsColor;
	
	/**
	 * Text for the rows of the track info dialog. showTrackInfo or the listener classes fill it,
	 * onPrepareDialog reads it, and onSaveInstanceState and onCreate carry it across re-creation
	 * so an open dialog comes back with the same content.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched behind the progress dialog. onPrepareDialog reads it to
	 * start the fetch, showTrackInfo and the cancel listener clear it, and onSaveInstanceState
	 * parcels it only while it is set.
	 */
	AudioItem pendingTrackItem;
	
	private View trackInfoView;
	/**
	 * Fetch currently running for a track info request. The progress dialog's cancel listener and
	 * onDestroy cancel it.
	 */
	Cancellable trackInfoTask;
	boolean showingTrackInfo;
	/**
	 * Value stored by TrackInfoLoadListener.onError and compared with an item's uri in
	 * isDifferentFromLastBad; a live stream whose uri equals it skips the metadata fetch. Saved
	 * and restored under "LastBad7Html".
	 */
	volatile String lastBadInfoHtml;
	
	/**
	 * Result of Playlist.isExpandable for the track resources. When true, the playlist goes
	 * through the playlist manager (load, expand and save by broadcast) instead of being built
	 * directly in onCreate, and onRestart and onStop act on it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next refreshListAdapter or service connection that finds both a playlist and
	 * a service starts track 0; onCreate sets it to false.
	 */
	private boolean pendingPlaylistRefresh;
	private boolean retainingInstance;
	
	private PlaylistLoader cacheLoader;
	private CacheSyncTask cacheTask;
	
	private MenuItem refreshMenuItem;
	/**
	 * Set when a progress spinner is requested before the refresh menu item exists;
	 * onCreateOptionsMenu starts the spinner once the item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists and
	 * carried across re-creation.
	 */
	private boolean needRefreshAction;

	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	
	private boolean cacheServiceBound;
	
	/**
	 * The ringtone request code (1 ringtone, 2 notification, 3 alarm) and track position held
	 * across permission dialogs and the settings screen; -1 in either means nothing is pending.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;
	
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	
	/**
	 * Start values only; applyThemeColors replaces both from the theme during onCreate.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * serviceBound is set once the connection arrives, while serviceBindingRequested is set as
	 * soon as bindService is called, so onStart does not bind a second time while a bind is still
	 * in flight.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindingRequested = false;
	
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;
	
	/**
	 * Flipped on each blink tick to alternate the current-time view between visible and invisible.
	 */
	private boolean blinkState = false;
	
	private final Handler handler = new Handler();
	private int screenRotation = -1;

	/**
	 * Mirrors AudioService broadcasts onto this screen. Registered in onStart and unregistered in
	 * onStop, so it only acts while the activity is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Every action is ignored unless the service holds this activity's playlist, so
			// broadcasts about another list never touch these views.
			if (isCurrentPlaylistPlaying()) {
				if ("com.mivorio.dev531164.app555919.broadcast.STATE_CHANGED".equals(action)) {
					final String state = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.STATE");
					intent.getIntExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
					// A state extra that is missing or names no constant is ignored.
					if (state == null) {
						return;
					}
					final AudioService.PlaybackState playbackState;
					try {
						playbackState = AudioService.PlaybackState.valueOf(state);
					} catch (IllegalArgumentException e) {
						return;
					}
					switch (playbackState) {
						// A track is being prepared: the title is taken from the service, the seek
						// bar and time go back to zero, and the time view begins blinking.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (visibilityBlinker != null && currentTimeView != null) {
								visibilityBlinker.start();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;

						case Playing:
							// Service is playing track
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (visibilityBlinker != null && currentTimeView != null) {
								visibilityBlinker.start();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;

						case Paused:
							// Service has paused playback
							updatePlayPauseButtons(false);
							if (visibilityBlinker != null) {
								visibilityBlinker.stop();
							}
							break;

						case Stopped:
							// Service has stopped playback
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if (visibilityBlinker != null && currentTimeView != null) {
								visibilityBlinker.start();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// A stop clears a title that shows a track or an error, but a title
							// already showing the no-track label is left alone.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;

						default:
							break;
					}
					// Redraws every row so the play state shown for each track follows the new
					// playback state; recyclerView is set in onCreate before this receiver is
					// registered.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev531164.app555919.broadcast.POSITION_CHANGED".equals(action)) {
					// The service has played to a new current position
					if (seekBar != null) {
						// Positions use the same units as the seek bar's maximum, which
						// updateSeekBar sets from getDuration, so the value is applied without
						// conversion.
						final int seekPos = intent.getIntExtra("com.mivorio.dev531164.app555919.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormatter.format(seekPos));
					}
				} else if ("com.mivorio.dev531164.app555919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.NOW_PLAYING_TEXT");
					// Empty or missing text becomes the no-track label. While the service is
					// stopped, non-empty text is replaced by an empty title unless the title
					// already shows the no-track label.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else {
						if (audioService != null) {
							if (audioService.getState() == AudioService.PlaybackState.Stopped) {
								if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
									nowPlayingText = "";
								}
							}
						}
					}
					setTrackTitle(nowPlayingText);
				} else if ("com.mivorio.dev531164.app555919.broadcast.TRACK_CHANGED".equals(action)) {
					// The service has changed to a new track or URL
				} else if ("com.mivorio.dev531164.app555919.broadcast.ERROR".equals(action)) {
					// Error text replaces the track title; an error broadcast without a message
					// changes nothing.
					final String error = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.ERROR_MESSAGE");
					if (error != null) {
						setTrackTitle(error);
					}
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev531164.app555919.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles the playlist manager's results. PLAYLIST_LOADED and PLAYLIST_EXPANDED adopt the
	 * manager's cached playlist, PLAYLIST_NOT_LOADED falls back to expanding from resources, and
	 * an expansion error ends the progress spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev531164.app555919.Audio179798.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, because afterwards the comparison would be
				// made against the new list. A service with no playlist counts as current.
				boolean isCurrent = (audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs(playlist)));
				
				// Modes are read from preferences first, so the loaded list takes the user's
				// current shuffle and repeat choices instead of the ones stored in the file.
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();

				// The manager passes its result through this static cache rather than in the
				// broadcast extras.
				Playlist loaded = Audio179798_PlaylistManager.getCachedPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					
					syncServicePlaylist(playlist);
					refreshListAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Writes the adopted playlist, now carrying the current modes and track index,
					// back to PLAYLIST_FILENAME.
					savePlaylist();

					if (isCurrent) {
						// Loaded playlist is also current playlist
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updateSeekBar();

					if (audioService != null) {
						if (isCurrentPlaylistPlaying()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (visibilityBlinker != null) {
									visibilityBlinker.stop();
								}
							}
						}
					}
				}
			} else if ("com.mivorio.dev531164.app555919.Audio179798.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand original playlist
				expandPlaylist();
			} else if ("com.mivorio.dev531164.app555919.Audio179798.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as PLAYLIST_LOADED except that nothing is saved here, since expansion
				// is started with SAVE_AFTER_EXPANDING set.
				boolean isCurrent = (audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist)));
				
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();

				Playlist loaded = Audio179798_PlaylistManager.getCachedPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					syncServicePlaylist(playlist);
					refreshListAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (isCurrent) {
						// Loaded playlist is also current playlist
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				// Runs even when no playlist came back, so the spinner started by expandPlaylist
				// always ends on this broadcast.
				stopProgressIndicator();
			} else if ("com.mivorio.dev531164.app555919.Audio179798.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev531164.app555919.Audio179798.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Of the statuses, only ERROR_EXPANDING has an effect: it ends the spinner that
				// expandPlaylist started.
				final String statusStr = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
						case ERROR_EXPANDING:
							stopProgressIndicator();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Hands a loaded playlist to the audio service, keeping the service's
	 * current track position when the service plays the same list.
	 */
	private void syncServicePlaylist(Playlist loaded) {
		// Returns early only when the service holds a list that neither matches the current
		// playlist nor is the same list as the loaded one; every other path ends by handing loaded
		// to the service.
		if (audioService != null && loaded != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.prepare();
				// If the service list matches the activity's current playlist, the index search is
				// skipped and only the player state is copied.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(loaded)) {
						return;
					}
					// Trusts the service index only if the item at that index is the service's
					// current item. Otherwise the current item is looked up in the loaded list,
					// first by item and then by uri; for example, if it sits at position 5 in the
					// loaded list, loaded's current index becomes 5.
					int idx = servicePlaylist.getCurrentIndex();
					if (idx == -1 ||
							!AudioItem.areSame(
									servicePlaylist.getItem(idx), 
									audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							// Search for current track by URL/resource
							idx = loaded.indexOf(currentItem);
							if (idx == -1) {
								// If no track matched then search for
								// current URL in the loaded track list
								idx = loaded.indexOfUri(currentItem.uri);
							}
						} else {
							// Could not get current track
							idx = -1;
						}
					}
					// Update current track position
					if (loaded.isValidIndex(idx)) {
						loaded.setCurrentIndex(idx);
					}
				}
				// Copies the live player state so savePlaybackState records what the service is
				// actually doing.
				loaded.playerState = audioService.getState();
			}
			audioService.setPlaylist(loaded);
			audioService.retryCount = 0;
		}
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Takes the service instance from the binder; every later call in this class goes
			// straight to this object.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// The seek bar can only be enabled and sized once the service is available.
			updateSeekBar();
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (visibilityBlinker != null) {
					visibilityBlinker.stop();
				}
			}
			
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// An empty service receives this list without autoplay; if the service already
				// holds the same list, the activity adopts the service's object so both share one
				// index and state, and the adapter is pointed at it.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// Update service to this list
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					// Update active list to service list
					playlist = servicePlaylist;
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// A refresh that waited for the service starts track 0 now that both exist.
				if (pendingPlaylistRefresh) {
					playTrack(0);
					pendingPlaylistRefresh = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Keeps the service instance so the context menu and CacheSyncTask can call it
			// directly rather than through intents.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;

			// Load cache manifest stored in file
			cacheService.requestPlay(CACHE_FILENAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// Drops the loader along with the bound flag.
			cacheLoader = null;
		}
	};

	/**
	 * Each tick flips the current-time view between visible and invisible. It is started for
	 * Preparing, Playing and Stopped states and stopped for Paused and in onDestroy.
	 */
	private BlinkTimer visibilityBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkState) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Refreshes the seek bar and time text, then posts itself again after 1000 ms only while the
	 * service reports playing, so the loop ends on its own at pause or stop.
	 */
	private Runnable positionUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// -1 means the service has no position, so the time text shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Update position every second
						seekBar.postDelayed(Audio179798.this.positionUpdater, 1000);
					}
				}
			}
		}
	};
	
	/**
	 * Creates the text describing the current playing status.
	 * 
	 * @param item
	 * @return 
	 */
	private String formatNowPlaying(AudioItem item) {
		// Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". A
		// remote item then has its uri appended after one space. With no title the uri alone is
		// used. The result is always wrapped in the listening_to string, even when nowPlaying
		// stays empty.
		String nowPlaying = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				nowPlaying = title;
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					StringBuilder buff = new StringBuilder();
					buff.append(title);
					buff.append(" (");
					if (hasArtist) {
						buff.append(artist);
						if (hasAlbum) {
							buff.append(", ");
							buff.append(album);
						}
						if (hasYear) {
							buff.append(", ");
							buff.append(year);
						}
					} else if (hasAlbum) {
						buff.append(album);
						if (hasYear) {
							buff.append(", ");
							buff.append(year);
						}
					} else if (hasYear) {
						buff.append(year);
					}
					buff.append(")");
					
					title = buff.toString();
				}
				nowPlaying = title;
				
				// For a remote item, the URL goes after the title with a single space between
				// them.
				if (item.isRemote()) {
					StringBuilder buff = new StringBuilder();
					if (nowPlaying.length() > 0) {
						buff.append(nowPlaying);
						buff.append(" ");
					}
					buff.append(item.uri);
					nowPlaying = buff.toString();
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					nowPlaying = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, nowPlaying);
	}
	
	/**
	 * Asks the playlist manager to load PLAYLIST_FILENAME if it is no older than expireMillis; the
	 * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long expireMillis) {
		Intent loadIntent = new Intent(
				"com.mivorio.dev531164.app555919.Audio179798.PlaylistManager.action.LOAD", 
				null, this, Audio179798_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		loadIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS", expireMillis);

		startService(loadIntent);
	}

	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		// Clears the task and pending item first, so onSaveInstanceState stops parcelling the item
		// and the progress dialog's cancel listener finds no task.
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			// The listener may call in from a fetch task, so dialog work is posted to the handler,
			// which belongs to the thread that created the activity.
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String trackInfo = null;
					// TrackMetadata.empty() is compared by identity; metadata equal to it but held
					// in another object would still count as present.
					if (metadata != null && metadata != TrackMetadata.empty()) {
						trackInfo = metadata.getSongTitle();
					} else {
						trackInfo = "";
					}
					final String lineSeparator = System.getProperty("line.separator");
					if (trackInfo.length() > 0) {
						// Example: title "Track" with song title "Live Song" gives "Track", two
						// line separators, then "Live Song"; without a song title only "Track" is
						// used.
						trackTitle = item.title + lineSeparator + lineSeparator + trackInfo;
					} else {
						trackTitle = item.title;
					}
					if (metadata != null && metadata != TrackMetadata.empty()) {
						StringBuilder buff = new StringBuilder();
						// Builds the stream block one line each: online or offline when status is
						// nonzero or zero, current and unique listeners, peak, maximum, then
						// bitrate.
						buff.append(metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
						buff.append(lineSeparator);
						buff.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
						buff.append(lineSeparator);
						buff.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
						buff.append(lineSeparator);
						buff.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
						buff.append(lineSeparator);
						buff.append(getString(R.string.metadata_bitrate, metadata.bitrate));
						trackShoutcast = buff.toString();
					} else {
						trackShoutcast = "";
					}
					// Artist, album and year are blanked, so onPrepareDialog hides those rows for
					// this path.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					// Logs whether the item's uri equals the value last recorded by onError.
					if (isDifferentFromLastBad(item.uri)) {
						Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
					} else {
						Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
					}
				}
			});
		}
	}
	
	/**
	 * Records the mode on the local and service playlists, refreshes the indicator, stores
	 * PLAYLIST_MODE and shows the message. Choosing SEQUENTIAL only records the mode; no
	 * reordering happens here.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;		// Save shuffle mode in playlist
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// Shuffle the playlist tracks
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;		// Save shuffle mode in service playlist
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service list is shuffled on its own only when it does not already have the
				// local list's order.
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					// Shuffle the service playlist tracks
					servicePlaylist.shuffle();
				}
			}
		}
		// Update shuffle button
		updateShuffleIndicator(mode);

		// Save playlist shuffle state preference
		SharedPreferences settings = getSharedPreferences(ACTIVITY_PREFERENCES_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so getShuffleMode right after sees the new value.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	@SuppressWarnings("deprecation")
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			switch (mode) {
			case SEQUENTIAL:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the mode to the service and local playlist, refreshes the indicator, stores
	 * REPEAT_MODE and shows the message when one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);

		// Save playlist repeat state preference
		SharedPreferences settings = getSharedPreferences(ACTIVITY_PREFERENCES_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	@SuppressWarnings("deprecation")
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (mode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * A null url counts as not different, so a live item without a uri goes straight to empty
	 * metadata in onPrepareDialog.
	 */
	private boolean isDifferentFromLastBad(String url) {
		return (url != null && !url.equals(lastBadInfoHtml));
	}
	
	private void showConfirmDialog(String message, 
			DialogInterface.OnClickListener listener, 
			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by its which argument; the
		// cancel listener covers back presses and touches outside the dialog.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}
	
	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only when playback is running and the service holds this list; in
		// every other case the play button shows.
		boolean isPlayingCurrentPlaylist = isPlaying && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingCurrentPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingCurrentPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is made and reused, so quick repeated presses replace its text instead of
			// queueing new toasts.
			if (toast == null) {
				toast = Toast.makeText(Audio179798.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * Stores the request and index first so the permission result callbacks know which track and
	 * type to set. Without permission it shows a rationale dialog or asks directly; with
	 * permission it sets the sound at once and clears both pending values.
	 */
	private void requestStoragePermission(final int request, final int index) {
		pendingPermissionRequest = request;
		pendingTrackIndex = index;

		if (ContextCompat.checkSelfPermission(Audio179798.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio179798.this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case Dialog.BUTTON_POSITIVE:
										// Show permission prompt after user
										// has confirmed they want to save file
										ActivityCompat.requestPermissions(Audio179798.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionRequest);
										break;

									case Dialog.BUTTON_NEGATIVE:
									default:
										pendingPermissionRequest = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(Audio179798.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						request);
			}
		} else {
			// Permission has already been granted
			switch (request) {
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
				break;
			}
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}
	
	/**
	 * Stores the pending values, then after the user confirms opens the system write-settings
	 * screen for this package; onActivityResult picks the chain back up. Declining or cancelling
	 * clears both values.
	 */
	private void requestWriteSettingsPermission(int request, final int index) {
		pendingPermissionRequest = request;
		pendingTrackIndex = index;
		
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								// Open the Write Settings permission screen
								// after the user has confirmed
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev531164.app555919"));
								startActivityForResult(intent, ACTIVITY_REQUEST_CODE_WRITE_SETTINGS);
								break;

							case Dialog.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	private void setTotalTimeText(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	private void applyThemeColors(final int color) {
		// -1 means no explicit color: the text color of the toolbar theme is used. If that theme
		// attribute does not resolve, activeColor keeps its earlier value.
		if (color == -1) {
			int res = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (res != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, res));
			}
		} else {
			activeColor = color;
		}

		// The inactive color starts equal to the active one and is replaced by a theme-derived
		// variant when the toolbar theme resolves.
		inactiveColor = activeColor;
		int res = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (res != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, res), activeColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat start with the inactive tint; their update methods retint them for
		// the current mode afterwards.
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Checks run in order: external storage mounted, a playlist exists, the index gives an item,
	 * the item is not a live stream, and a ringtone needs telephony. Only then does
	 * SetRingtoneService receive the item, playlist folder and type.
	 */
	private void setAsRingtone(int index, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG)
					.show();
			return;
		}

		AudioItem item = null;
		if (playlist != null) {
			// An invalid index leaves item null, which reaches the could-not-get-selected-item
			// toast.
			if (playlist.isValidIndex(index)) {
				item = playlist.getItem(index);
			}
		} else {
			Toast.makeText(
					this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG)
					.show();
			return;
		}
		if (item != null) {
			if (item.type.isLiveStream()) {
				Toast.makeText(
						this,
						getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
						Toast.LENGTH_LONG)
						.show();
			} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(
						this,
						R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG)
						.show();
			} else {
				// Can set ringtone
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
			}
		} else {
			Toast.makeText(
					this,
					R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG)
					.show();
		}
	}

	private void setCurrentTimeText(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	private void setTrackTitle(String title) {
		// Stored so it is saved with the instance state and compared against the no-track label by
		// the receiver.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	/**
	 * Moves the local index, then, if the adapter has an item there and the service exists, hands
	 * the list to the service and starts playback at that index. With no service only the local
	 * index changes.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(position);
		}
		if (item != null && audioService != null) {

			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(),
					null, Audio179798.this, audioService.getClass());
			intent.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX", position);
			startService(intent);

			// Cleared so the next updateSeekBar finds the view again and reloads the title from
			// the service.
			trackTitleView = null;

			// When the service is not bound yet, the play intent is also used to bind;
			// onServiceConnected then refreshes the seek bar.
			if (!serviceBound) {
				serviceBindingRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}


	/**
	 * Only the three RingtoneManager types used by setAsRingtone have names; any other value
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String ringtoneName = null;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneName = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneName = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				ringtoneName = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return ringtoneName;
	}

	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev531164.app555919.Audio179798.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio179798_PlaylistManager.class);
		
		// Seeds the manager's static cache with a builder that only has the path and modes; the
		// manager fills in the tracks from the four resource arrays passed below.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = INSTANCE_STATE_PREFIX + "/" + PLAYLIST_GUID;
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = getClass().getName();
		Audio179798_PlaylistManager.setCachedPlaylist(builder.build());

		intent.putExtra(
				"com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio179798_track_files);
		intent.putExtra(
				"com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio179798_track_titles);
		intent.putExtra(
				"com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio179798_track_descriptions);
		intent.putExtra(
				"com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio179798_track_types);
		intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The manager saves after expanding, which is why the PLAYLIST_EXPANDED handler does not
		// save again.
		intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);

		// The spinner ends when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
		startProgressIndicator();
	}
	
	private void refreshListAdapter() {
		if (recyclerView != null) {
			// The adapter is created once and later only handed the new playlist, keeping the same
			// adapter and listeners.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(
						Audio179798.this,
						Audio179798.this,
						Audio179798.this,
						playlist, R.layout.audio_list_row_audio179798));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			final SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				// Scrolls back to the row stored under listIndex by savePlaybackState, or to row 0
				// when none was stored.
				int index = settings.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}
			if (pendingPlaylistRefresh) {
				if (playlist != null && audioService != null) {
					boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
					
					// A pending refresh starts track 0 only when the service is stopped, or paused
					// on another list; a service that is playing is not interrupted. The flag is
					// cleared only once both playlist and service exist, otherwise
					// onServiceConnected handles it.
					if (audioService.isStopped()) {
						playTrack(0);
					} else if (audioService.isPaused() && !isCurrent) {
						playTrack(0);
					}
					pendingPlaylistRefresh = false;
				}
			}
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences settings = getSharedPreferences(ACTIVITY_PREFERENCES_NAME, MODE_PRIVATE);
		if (settings != null) {
			// The stored name defaults to OFF, so the fallbacks below apply only when the
			// preferences object is null.
			repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences settings = getSharedPreferences(ACTIVITY_PREFERENCES_NAME, MODE_PRIVATE);
		if (settings != null) {
			// The stored name defaults to SEQUENTIAL; the fallbacks apply only when the
			// preferences object is null.
			shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// NO_POSITION, as with an empty list or no fully visible row, is stored as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}

			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					// Player state and current index are stored only when a playlist exists;
					// listIndex is always stored.
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	private boolean isCurrentPlaylistPlaying() {
		// True whenever the service holds the same list, including when it is paused or stopped.
		return audioService != null && 
				playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}
	
	private boolean canWriteSettings() {
		// Below API 23 there is no runtime grant for writing settings, so it is treated as
		// allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}
	
	private boolean hasTelephony() {
		TelephonyManager phone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports
		// false.
		return (phone == null || phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void startProgressIndicator() {
		// The refresh item exists only after onCreateOptionsMenu, so an earlier request is stored
		// in startProgressWhenReady and applied there.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}
	
	private void stopProgressIndicator() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	private void updateSeekBar() {
		// Looked up on each call because onStop drops the reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					// The maximum is set from the duration before progress, so position values
					// from the service fit the bar's range.
					seekBar.setMax(audioService.getDuration());
	
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					final int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					final int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					// Starts the once-a-second positionUpdater loop while playing.
					if (audioService.isPlaying()) {
						// Update position every second
						seekBar.postDelayed(positionUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only drags by the user seek, and only when the service holds this list;
						// the time text follows the drag either way.
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying()) {						
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				// Called only when the service holds this list, so the buttons track the service's
				// playing state.
				updatePlayPauseButtons(audioService.isPlaying());	
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	private void savePlaylist() {
		Intent saveIntent = new Intent(
				"com.mivorio.dev531164.app555919.Audio179798.PlaylistManager.action.SAVE", 
				null, this, Audio179798_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The manager reads the playlist to save from its static cache, so it is set before the
		// service starts.
		Audio179798_PlaylistManager.setCachedPlaylist(playlist);

		startService(saveIntent);
	}

	/**
	 * Background pass over the playlist that brings the cache service's entries in line with
	 * settings and the playback state, returning true when any entry changed.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		
		Audio179798 activity;

		@Override
		protected void onCancelled() {
		}
		
		@Override
		protected Boolean doInBackground(Void... args) {
			boolean refresh = false;
			if (activity.playlist != null && activity.cacheService != null) {

				final boolean keepSaved = CacheSettings.isCacheEnabled();
				final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean isPlayingPlaylist = 
							activity.playlist.isSameAs(activity.audioService.getPlaylist());
					
					AudioItem nowPlaying = isPlayingPlaylist ? 
							activity.audioService.getCurrentItem() : AudioItem.empty();
					
					final int count = activity.playlist.size();
					// Each item is checked against isCancelled, so cancel(true) in onStop stops
					// the loop between items.
					for (int idx = 0; idx < count && !isCancelled(); ++idx) {
						final AudioItem item = activity.playlist.getItem(idx);
						if (item != null) {
							final String url = item.uri;
							final boolean isNowPlaying = item.matches(nowPlaying);
							if (activity.cacheService.contains(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								// A saved flag stays only when caching is enabled and the cached
								// file exists at the service's path; otherwise it is cleared.
								if (cacheItem.saved) {
									boolean shouldKeep = false;
									if (keepSaved) {
										if (activity.cacheService != null) {
											if (url != null && url.length() > 0) {
												File file = new File(activity.cacheService.getPath(url));
												if (file.exists()) {
													shouldKeep = true;
												}
											}
										}
									}
									if (!shouldKeep) {
										activity.cacheService.setSaved(url, false);
										refresh = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, queued items are downloaded when they are
								// downloadable and not live streams.
								if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri, false, false);
									}
								} else if (state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) {
									// When the service holds another list, every PLAYING or
									// STREAMING entry is stopped and none is marked current,
									// whatever matches returns.
									boolean autoStop = 
											(!isPlayingPlaylist) ||
											(!isNowPlaying);
									if (autoStop) {
										activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										refresh = true;
									}
								}
							}
							// The item now playing is marked STREAMING or PLAYING while the
							// service plays, or PAUSED while it is paused.
							if (isPlayingPlaylist && isNowPlaying) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
										refresh = true;
									} else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
										refresh = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									refresh = true;
								}
							}
						}
					}
				} else {
					// Without a service only the saved-flag check runs.
					final int count = activity.playlist.size();
					for (int idx = 0; idx < count && !isCancelled(); ++idx) {
						final AudioItem item = activity.playlist.getItem(idx);
						if (item != null) {
							final String url = item.uri;
							if (activity.cacheService.contains(url)) {
								final CacheItem cacheItem = activity.cacheService.getItem(url);
								if (cacheItem.saved) {
									boolean shouldKeep = false;
									if (keepSaved) {
										if (activity.cacheService != null) {
											if (url != null && url.length() > 0) {
												File file = new File(activity.cacheService.getPath(url));
												if (file.exists()) {
													shouldKeep = true;
												}
											}
										}
									}
									if (!shouldKeep) {
										activity.cacheService.setSaved(url, false);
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
		
		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the main thread and redraws the list only when the pass changed something
			// and was not cancelled.
			if (!isCancelled() && result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
			
			case R.id.play:
				if (audioService != null) {
					// Play hands this list to the service, then starts at the playlist's current
					// index, or 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					
					Intent intent = new Intent(audioService.getPlayAction(),
							null, Audio179798.this, audioService.getClass());
					intent.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX",
							(playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
					
					startService(intent);

					Analytics.logEvent("Audio", "Play", "Audio179798");
				}
				break;

			case R.id.pause:
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.prev:
				// When the service holds this list it moves to the previous track; otherwise only
				// the local index moves and the rows redraw, with no playback.
				if (isCurrentPlaylistPlaying()) {
					final Intent intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(
							Audio179798.this,
							R.string.error_no_playlist, 
							Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.next:
				// Same split as previous: the service advances when it holds this list; otherwise
				// the local playlist advances with MANUAL as the reason.
				if (isCurrentPlaylistPlaying()) {
					final Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(
							Audio179798.this,
							R.string.error_no_playlist, 
							Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.indicator_shuffle:
				// Toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, 
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, 
							getString(R.string.audio_shuffle_is_off));
				}
				break;

			case R.id.indicator_repeat:
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast each time.
				switch (getRepeatMode()) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 
							getString(R.string.repeating_current_song));
					break;
					
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
							getString(R.string.repeating_all_songs));
					break;
					
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, 
							getString(R.string.repeat_is_off));
					break;
					
				default:
					break;
				}
				break;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case ACTIVITY_REQUEST_CODE_WRITE_SETTINGS:
				// Once writing settings is allowed, the chain continues with the storage
				// permission for the same request and track.
				if (canWriteSettings()) {
					// User should now have allowed ability to set ringtone
					if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
						requestStoragePermission(pendingPermissionRequest, pendingTrackIndex);
					}
				} else {
					// User did not grant ability to set ringtone
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
				}
				break;
				
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
								 int[] grantResults) {
		// Codes 1 to 3 are the ones requestStoragePermission uses; a grant sets the matching sound
		// type for pendingTrackIndex. Both pending values are cleared after any result, including
		// codes passed to super.
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// Write external storage permission was granted
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// Write external storage permission was granted
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// Write external storage permission was granted
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = false;
		// The item id carries the track position, and the group id carries the action. Group ids
		// must match the numbers used in onCreateItemContextMenu.
		int position = item.getItemId();
		// Rows added with -1 as item id go to the superclass.
		if (position != -1) {
			result = true;
			switch (item.getGroupId()) {
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						// Settings permission comes first; with it already granted the chain
						// starts at the storage permission.
						requestStoragePermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;

			case 2:
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;

			case 3:
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;

			case 4:
				if (shareEnabled) {
					// Builds a plain-text share intent from formatNowPlaying; a missing playlist
					// or item shows a toast and no intent is started.
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String extraText = formatNowPlaying(audioItem);
							if (extraText.length() == 0) {
								// Fall back to the default label
								extraText = getString(R.string.listening_to, AdsConfig.getAppName(
										this, appNameId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, extraText);
						} else {
							Toast.makeText(
									this, 
									R.string.error_could_not_get_selected_item, 
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(
								this, 
								R.string.error_no_playlist, 
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						// Stores the item and shows the progress dialog; onPrepareDialog then
						// starts the fetch for it.
						pendingTrackItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;

			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// Groups 11 and 12 download only downloadable non-live items, directly
						// through the bound cache service or by a DOWNLOAD intent; 11 asks for
						// autoplay and 12 does not.
						boolean shouldAllow = audioItem.isDownloadable();
						if (audioItem.type.isLiveStream()) {
							shouldAllow = false;
						}
						if (shouldAllow) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true);
							} else {
								Intent intent = new Intent(
										"com.mivorio.dev531164.app555919.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev531164.app555919.extra.AUTOPLAY", true);
								startService(intent);
							}
							Analytics.logEvent("Audio", "Play", "Audio179798");
						}
					}
				}
				break;

			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						boolean shouldAllow = audioItem.isDownloadable();
						if (audioItem.type.isLiveStream()) {
							shouldAllow = false;
						}
						if (shouldAllow) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, false);
							} else {
								Intent intent = new Intent(
										"com.mivorio.dev531164.app555919.AudioCache.action.DOWNLOAD", 
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev531164.app555919.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;

			case 13:
				// Cancelling a download needs the bound cache service; without it nothing happens.
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			case 14:
				playTrack(position);
				Analytics.logEvent("Audio", "Play", "Audio179798");
				break;

			case 15:
				playTrack(position);
				Analytics.logEvent("Audio", "Play", "Audio179798");
				break;

			case 16:
				if (audioService != null && playlist != null) {
					// Pause and stop apply only when the row is the service's current track in
					// this list.
					boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position);
					if (isCurrentTrack) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						final Intent intent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case 17:
				if (audioService != null && playlist != null) {
					boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position);
					if (isCurrentTrack) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						final Intent intent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case 18:
				if (audioService != null && playlist != null) {
					boolean updated = false;

					// Restart seeks the current track to 0 and resets its cached progress; for
					// other rows only the cached progress is reset. The list redraws only when
					// something changed.
					boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position);
					if (isCurrentTrack) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						updated = true;
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(position), 0);
							updated = true;
						}
					} else {
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(position), 0);
							updated = true;
						}
					}
					if (updated) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// Deleting goes straight to the bound cache service, or else through a
						// DELETE intent.
						if (cacheService != null) {
							cacheService.deleteItem(audioItem.uri);
						} else {
							Intent intent = new Intent(
									"com.mivorio.dev531164.app555919.AudioCache.action.DELETE", 
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;

			default:
				result = super.onContextItemSelected(item);
				break;
			}
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	/**
	 * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				MenuItem selectedMode = submenu.findItem(
						(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on));
				if (selectedMode != null) {
					selectedMode.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int resId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						resId = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;
				}
				MenuItem selectedMode = submenu.findItem(resId);
				if (selectedMode != null) {
					selectedMode.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setActivityTitle(R.string.Audio179798_activity_title);

		// The controls layout is inflated into the stub; if inflation returns nothing, the stub is
		// hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			// The controls are inflated into the stub. With NO_ID, the controls keep their own
			// layout id, which applyThemeColors looks up.
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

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

		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		// The list view is set up before state restore because setTrackTitle and
		// refreshListAdapter below use views and the recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean gettingTrackInfo;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadInfoHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// True when the info dialog was open or a fetch was pending, so a reload does not
			// disturb its restore.
			gettingTrackInfo = showingTrackInfo || pendingTrackItem != null;

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// Restore pending progress indicator action
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}

		pendingPlaylistRefresh = false;

		// If the manager is already loading or expanding, no new request is made; the running one
		// will broadcast its result.
		if (!Audio179798_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, 
					R.array.Audio179798_track_types, R.array.Audio179798_track_files);
			
			if (playlistExpandable) {
				needRefreshAction = true;
				// An expandable list is loaded with a maximum age of 86400000 ms (24 hours), or 0
				// when a track info dialog is being restored; otherwise the list is built straight
				// from the resource arrays and shown.
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = INSTANCE_STATE_PREFIX + "/" + PLAYLIST_GUID;
				builder = builder.fromResources(this,
						R.array.Audio179798_track_files, R.array.Audio179798_track_titles,
						R.array.Audio179798_track_descriptions, R.array.Audio179798_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.activityClassName = getClass().getName();

				this.playlist = builder.build();
				refreshListAdapter();
			}
		} else {
			// On re-creation the restored playlistExpandable and needRefreshAction are kept; only
			// a fresh launch computes them again.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, 
						R.array.Audio179798_track_types, R.array.Audio179798_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio179798_PlaylistManager.isExpanding(this)) {
				startProgressIndicator();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Show advertisement banner
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			screenRotation = display.getRotation();
		}

		// Runs last because it looks up the controls inflated from the stub above.
		applyThemeColors(-1);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// The pending item is parcelled only when set, so onCreate reads null when no fetch was
		// running.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadInfoHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// Scroll position is taken only while the info dialog is showing and its view exists.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollingContainer = trackInfoView.findViewById(R.id.scrollview);
			if (scrollingContainer != null) {
				trackInfoScrollY = scrollingContainer.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
		// For expandable lists, a restart re-expands when the stored status is EXPANDED, or
		// reloads with a 24-hour maximum age when it is SAVED; any other status does nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio179798_PlaylistManager.getStoredStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service unless already bound or binding
		boolean shouldCreate = false;
		// Binds only when neither bound nor already binding; onStop resets both flags so the next
		// start binds again.
		if (!serviceBound && !serviceBindingRequested) {
			shouldCreate = true;
			serviceBindingRequested = true;
		}
		if (shouldCreate) {
			Intent serviceIntent = new Intent(
					"com.mivorio.dev531164.app555919.audio.action.START", 
					null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null; onStop unregisters it and sets
		// the field back to null, so each start registers it once.
		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555919.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev531164.app555919.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev531164.app555919.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev531164.app555919.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev531164.app555919.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerAppReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev531164.app555919.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerAppReceiver(setRingtoneReceiver, filter);
			}
		}

		// Register for playlist manager results
		if (playlistManagerReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555919.Audio179798.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev531164.app555919.Audio179798.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev531164.app555919.Audio179798.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev531164.app555919.Audio179798.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev531164.app555919.Audio179798.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerAppReceiver(playlistManagerReceiver, filter);
			}
		}

		// Brings the seek bar up to date when the service is already bound; otherwise
		// onServiceConnected does it.
		updateSeekBar();
	}
	
	@Override
	protected void onResume() {
		super.onResume();	
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Stores the list scroll position and playback state whenever the activity leaves the
		// foreground.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			// Saves the playlist on stop unless the manager is already saving or expanding.
			if (!Audio179798_PlaylistManager.isSavingOrExpanding(this)) {
				// Save original playlist state when app is stopped
				savePlaylist();
			}
		}
		// Cancelling the sync task stops its loop between items and skips its onPostExecute
		// redraw.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindingRequested = false;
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
		// Dropped so the next start finds these views again.
		trackTitleView = null;
		seekBar = null;

		// Removes the spinner and clears any deferred start.
		stopProgressIndicator();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancels a running info fetch so it does not report into a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;

		audioService = null;
		if (visibilityBlinker != null) {
			visibilityBlinker.stop();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = false;

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is forced into the action bar with its icon; when sharing is disabled the
		// item is removed.
		if (shareActionEnabled) {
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
		// Keeps a reference to the refresh item so the spinner can be attached, and starts a
		// spinner deferred from before the menu existed.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startProgressIndicator();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		result = super.createOptionsMenu(inflater, menu);

		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
			
		case R.id.stop:
			if (audioService != null) {
				final Intent intent = new Intent(
						audioService.getStopAction(), 
						null, this, audioService.getClass());
				startService(intent);
			}
			result = true;
			break;

		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			Analytics.logEvent("Audio", "Refresh", "Audio179798");
			Analytics.logEvent("Audio", "Refresh", null);
			result = true;
			break;

		case R.id.goto_current_track:
			Toast.makeText(
					this,
					R.string.no_current_track, 
					Toast.LENGTH_LONG).show();
			result = true;
			break;

		case R.id.share:
			String extraText = "";
			// Share text comes from the service's now-playing text when it is prepared, skipping
			// the no-track label, with the uri added for remote items; otherwise from the
			// playlist's current item; otherwise from the app name.
			if (audioService != null && audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 &&
						!title.equals(getString(R.string.no_track))) {
					extraText = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					StringBuilder buff = new StringBuilder();
					if (extraText.length() > 0) {
						buff.append(extraText);
						buff.append(" ");
					}
					buff.append(currentItem.uri);
					extraText = buff.toString();
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				extraText = formatNowPlaying(playlist.getCurrentItem());
			}
			if (extraText.length() == 0) {
				// Fall back to the default label
				extraText = getString(R.string.listening_to, AdsConfig.getAppName(
						this, appNameId));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, extraText);
			startActivity(intent);
			result = true;
			break;

		// Shuffle entries leave result false, so the item is also passed to
		// super.onOptionsItemSelected.
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
			
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
			
		case R.id.repeat_mode_off:
			// Repeat entries take effect only when a playlist exists.
			if (playlist != null) {
				result = true;
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				result = true;
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				result = true;
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			break;
		}
		return result || super.onOptionsItemSelected(item);
	}
	
	@Override 
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Each optional row shows its heading, line and text when its value is non-empty, and
		// hides all three otherwise; an empty title shows the no-title string.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackTitle != null && trackTitle.length() > 0) {
						textView.setText(trackTitle);
					} else{
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Scrolling is posted so it runs after the new text is laid out,
							// restoring the position saved in onSaveInstanceState.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				// A live stream fetches stream metadata unless its uri matches the last recorded
				// bad value; other items are read from assets or as a stream. Each path reports
				// through showTrackInfo.
				if (item.type.isLiveStream()) {
					if (isDifferentFromLastBad(item.uri)) {
						pendingTrackItem = item;
						MetadataFetchTask metadataTask = new MetadataFetchTask(
								new TrackInfoListener() {
									@Override
									public void onTrackInfo(TrackMetadata metadata) {
										showTrackInfo(item, metadata);
									}
								});
						trackInfoTask = metadataTask;
						metadataTask.execute(item.uri);
					} else {
						showTrackInfo(item, TrackMetadata.empty());
					}
				} else {
					pendingTrackItem = item;

					TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackMetadata metadata) {
							showTrackInfo(item, metadata);
						}
					};
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						try {
							String assetPath = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null
							// or empty folder opens "a.mp3".
							String path = folder != null && !"".equals(folder) ? folder + "/" + assetPath : assetPath;
							assetTask.execute(getAssets().openFd(path));
						} catch (IOException e) {
							// If the asset cannot be opened, the dialog still appears, with empty
							// metadata, posted through the handler.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, TrackMetadata.empty());
									}
								});
							}
						}
					} else {
						StreamInfoTask streamTask = new StreamInfoTask(listener);
						trackInfoTask = streamTask;
						streamTask.execute(item.uri);
					}
				}
			} else {
				// With no pending item, removing the progress dialog is posted so it happens after
				// showDialog returns.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
				Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	@SuppressWarnings("deprecation")
	@Override 
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read
				// its scroll position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = 
						new android.support.v7.app.AlertDialog.Builder(this);
				dialog = builder.setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dlg, int which) {
							// OK and cancel both clear the flag, so the dialog is not treated as
							// showing after re-creation.
							showingTrackInfo = false;
						}
					})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dlg) {
							showingTrackInfo = false;
						}
					})
				.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = 
						new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(
						getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dlg) {
						// Cancelling stops the fetch, clears the pending item and removes the
						// dialog, so the next request builds a fresh one; nothing happens if no
						// fetch is running.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions such as NO_POSITION are ignored.
		if (position >= 0) {
			playTrack(position);
			Analytics.logEvent("Audio", "Play", "Audio179798");
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each entry uses the row position as item id and the action as group id, the pair that
		// onContextItemSelected decodes. The ringtone entry also needs telephony.
		if (playlist != null && playlist.isValidIndex(position)) {
			final AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// See if external ringtone can be set
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			
			if (notificationSoundEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return "Audio";
	}

	@Override
	protected final void applyThemeColors(int backgroundColor, int textColor) {
		// -1 leaves the controls background unchanged; the text color goes to the one-argument
		// form, where -1 means a color taken from the theme.
		if (backgroundColor != -1) {
			controlsColor = backgroundColor;
			
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(controlsColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected final boolean shouldShowAds() {
		// The helper is static, so every instance of this activity shares it.
		return adHelper.isEnabled(this, "none");
	}

	/**
	 * Listener that forwards metadata to showTrackInfo and records the value passed to onError for
	 * statuses -1 and -3; other statuses are ignored.
	 */
	static final class TrackInfoLoadListener implements TrackInfoListener
	{

		final Audio179798 activity;

		final AudioItem item;

		TrackInfoLoadListener(Audio179798 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackMetadata metadata)
		{
			activity.showTrackInfo(item, metadata);
		}

		public final void onError(String html, int status)
		{
			switch (status)
			{
			case -3: 
			case -1: 
				activity.lastBadInfoHtml = html;
				break;

			default:
				break;
			}
		}
	}

	static final class TrackMetadataCallback
		implements TrackInfoListener
	{

		final Audio179798 activity;

		final AudioItem item;

		/**
		 * Runs the same steps as ShowTrackInfoErrorTask, but uses the artist, album and year when
		 * metadata is present.
		 */
		@Override
		public final void onTrackInfo(TrackMetadata metadata)
		{
			// Unlike showTrackInfo, this does not post to the handler or clear trackInfoTask and
			// pendingTrackItem. Null artist, album or year from metadata count as empty in
			// onPrepareDialog.
			activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
			activity.trackTitle = item.title;
			if (metadata != null)
			{
				activity.trackArtist = metadata.artist;
				activity.trackAlbum = metadata.album;
				activity.trackYear = metadata.year;
			} else
			{
				activity.trackArtist = "";
				activity.trackAlbum = "";
				activity.trackYear = "";
			}
			activity.trackShoutcast = "";
			activity.trackDescription = item.description;
			activity.showingTrackInfo = true;
			activity.showDialog(DIALOG_TRACK_INFO);
			Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
		}

		TrackMetadataCallback(Audio179798 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}
	}

	/**
	 * Shows the info dialog with only the title and description rows filled, all other rows blank.
	 */
	static final class ShowTrackInfoErrorTask
		implements Runnable
	{

		final Audio179798 activity;

		final AudioItem item;

		@Override
		public final void run()
		{
			activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
			activity.trackTitle = item.title;
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
			activity.trackShoutcast = "";
			activity.trackDescription = item.description;
			activity.showingTrackInfo = true;
			activity.showDialog(DIALOG_TRACK_INFO);
			Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
		}

		ShowTrackInfoErrorTask(Audio179798 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}
	}

	/**
	 * Removes the progress dialog and shows a toast instead of the info dialog; pendingTrackItem
	 * and trackInfoTask are left unchanged.
	 */
	static final class UnableToGetInfoTask
		implements Runnable
	{

		final Audio179798 activity;

		@Override
		public final void run()
		{
			activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}

		UnableToGetInfoTask(Audio179798 activity)
		{
			this.activity = activity;
		}
	}
}
