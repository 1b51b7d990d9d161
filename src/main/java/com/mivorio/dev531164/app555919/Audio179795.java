/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, previous, next, shuffle and
 * repeat controls, and drives playback through a bound AudioService. The playlist is either built
 * at once from resource arrays or obtained from Audio179795_PlaylistManager, which loads, expands
 * and saves it and answers with broadcasts that PlaylistManagerReceiver handles. Player broadcasts
 * reach AudioServiceReceiver, which updates the seek bar, time labels, title and buttons only
 * while the service is playing this activity's playlist. Shuffle and repeat modes are kept in
 * shared preferences and copied into both the local and the service playlist. Context menu entries
 * open a track info dialog, share a track, drive cache downloads or set a ringtone after the
 * write-settings and storage permissions are granted. onStart binds the service and registers the
 * receivers, and onStop undoes both.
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
import android.graphics.Color;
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

public class Audio179795 extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.ContextMenuListener,
		PlaylistAdapter.ItemClickListener {
	/**
	 * Registered in onStart and unregistered and nulled in onStop, so a non-null value means the
	 * receiver is currently registered.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private PlaylistLoader playlistLoader;
	/**
	 * Local list shown by the adapter; when it isSameAs the service's list it may be replaced by
	 * the service's own object, so both then share one index and state.
	 */
	private Playlist playlist;
	/**
	 * Item whose track info is being fetched for the progress dialog (id 3); it is saved as a
	 * parcelable so the fetch can start again after the activity is recreated.
	 */
	AudioItem pendingItem;
	/**
	 * Running track info task, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	Cancellable currentInfoTask;
	/**
	 * Created with the activity, so posted runnables run on the thread that built it; listener
	 * callbacks post dialog changes through it.
	 */
	private final Handler handler = new Handler();
	private Toast toast = null;
	private AudioServiceReceiver audioServiceReceiver;
	private int backgroundColor;
	/**
	 * activeColor tints the main controls and text; inactiveColor tints shuffle and repeat when
	 * they are off. Both are recomputed by applyColors.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * Whether the refresh menu item is kept; it is saved across recreation and set only for
	 * expandable playlists.
	 */
	private boolean needsRefresh;
	/**
	 * Set when showProgressIndicator runs before the options menu exists, so onCreateOptionsMenu
	 * can show the spinner once the refresh item is available.
	 */
	private boolean startProgressWhenReady;
	private MenuItem refreshMenuItem;
	/**
	 * When true, the first track is played once the service connects or the list is refreshed; it
	 * is reset right after.
	 */
	private boolean pendingPlay;
	private CacheSyncTask cacheSyncTask;
	private AudioServiceConnection playerConnection = new AudioServiceConnection();
	private AudioCacheServiceConnection cacheConnection = new AudioCacheServiceConnection();
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * serviceBound follows the connection callbacks; bindRequested stops onStart from calling
	 * bindService again before the connection arrives. onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean cacheBound;
	private boolean bindRequested = false;
	private TextView elapsedText;
	private TextView totalText;
	private TextView titleText;
	/**
	 * Contents of the track info dialog (id 2), filled before showDialog(2) and saved in
	 * onSaveInstanceState so the dialog can be refilled after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	private View trackInfoView;
	/**
	 * These flags decide which context menu entries onCreateItemContextMenu adds and which
	 * onContextItemSelected acts on.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;
	private boolean configRetained;
	/**
	 * True while the track info dialog is open; the OK button and cancel both clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * Keys for the instance state bundle written in onSaveInstanceState and read in onCreate.
	 */
	private static final String SHOWING_TRACK_INFO_PARAM = "ShowingTrackInfo";
	private static final String GETTING_TRACK_INFO_PARAM = "GettingTrackInfo";
	private static final String LAST_BAD_7_HTML_PARAM = "LastBad7Html";
	private static final String TRACK_INFO_TITLE_PARAM = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_PARAM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_PARAM = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_PARAM = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_PARAM = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_PARAM = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y_PARAM = "TrackInfoScrollY";
	private static final String PLAYLIST_IS_EXPANDABLE_PARAM = "PlaylistIsExpandable";
	private static final String START_PROGRESS_WHEN_ACTION_READY_PARAM = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION_PARAM = "NeedRefreshAction";
	private static final String STATUS_TEXT_PARAM = "StatusText";
	/**
	 * Passed to AdsConfig.getAppName when a share text falls back to the app name.
	 */
	int appNameId = -1;
	private boolean blinkState = false;
	/**
	 * Each tick flips the elapsed time label between visible and invisible; it is started when
	 * playback is paused and stopped on Preparing, Stopped and Playing.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Toggles the elapsed time text to make it blink while paused
			if (elapsedText != null) {
				// When blinkState is true the label is shown, then the flag flips, so successive
				// ticks alternate visible and invisible.
				if (blinkState)
					elapsedText.setVisibility(View.VISIBLE);
				else
					elapsedText.setVisibility(View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});
	/**
	 * URI of the last live stream that returned no metadata; isNewHtmlUrl compares against it so
	 * that stream is not fetched again. volatile makes a write from one thread visible to readers
	 * on another.
	 */
	volatile String lastBadHtml;
	/**
	 * Whether the resource playlist needs expansion through the playlist manager; computed in
	 * onCreate and saved across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * Read from PodcastPreferences each time onStart runs.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Intent actions and extras exchanged with the playlist manager, cache, ringtone and audio
	 * services; each string has to match the one the other side uses exactly.
	 */
	private static final String EXPAND_PLAYLIST_ACTION = "com.mivorio.dev531164.app555919.Audio179795.PlaylistManager.action.EXPAND";
	private static final String LOAD_PLAYLIST_ACTION = "com.mivorio.dev531164.app555919.Audio179795.PlaylistManager.action.LOAD";
	private static final String SAVE_PLAYLIST_ACTION = "com.mivorio.dev531164.app555919.Audio179795.PlaylistManager.action.SAVE";
	private static final String ACTION_CACHE_DOWNLOAD = "com.mivorio.dev531164.app555919.AudioCache.action.DOWNLOAD";
	private static final String ACTION_CACHE_DELETE = "com.mivorio.dev531164.app555919.AudioCache.action.DELETE";
	private static final String PLAYLIST_FILENAME_PARAM = "com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME";
	private static final String PLAYLIST_MAX_AGE_PARAM = "com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String PLAYLIST_FILES_PARAM = "com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID";
	private static final String PLAYLIST_TITLES_PARAM = "com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID";
	private static final String PLAYLIST_DESCRIPTIONS_PARAM = "com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String PLAYLIST_TRACK_TYPES_PARAM = "com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String PLAYLIST_SAVE_AFTER_EXPANDING_PARAM = "com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PLAYLIST_STATUS_PARAM = "com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS";
	private static final String PLAYLIST_LOADED = "com.mivorio.dev531164.app555919.Audio179795.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev531164.app555919.Audio179795.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_SAVED = "com.mivorio.dev531164.app555919.Audio179795.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_EXPANDED = "com.mivorio.dev531164.app555919.Audio179795.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_ERROR = "com.mivorio.dev531164.app555919.Audio179795.PlaylistManager.broadcast.ERROR";
	private static final String RINGTONE_SET = "com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_SET";
	private static final String RINGTONE_ERROR = "com.mivorio.dev531164.app555919.SetRingtoneService.ERROR";
	private static final String RINGTONE_AUDIO_ITEM_PARAM = "com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_ITEM";
	private static final String RINGTONE_AUDIO_FOLDER_PARAM = "com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_FOLDER";
	private static final String RINGTONE_TYPE_PARAM = "com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_TYPE";
	private final static String TRACK_INDEX_PARAM = "com.mivorio.dev531164.app555919.extra.TRACK_INDEX";
	private final static String PLAYER_TYPE_PARAM = "com.mivorio.dev531164.app555919.extra.PLAYER_TYPE";
	private final static String ACTION_START = "com.mivorio.dev531164.app555919.audio.action.START";
    private final static String EXTRA_FROM_URI = "com.mivorio.dev531164.app555919.extra.FROM_URI";
    private final static String EXTRA_AUTOPLAY = "com.mivorio.dev531164.app555919.extra.AUTOPLAY";
	private final static String POSITION_CHANGED = "com.mivorio.dev531164.app555919.broadcast.POSITION_CHANGED";
	private final static String NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev531164.app555919.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private final static String STATE_CHANGED = "com.mivorio.dev531164.app555919.broadcast.STATE_CHANGED";
	private final static String TRACK_CHANGED = "com.mivorio.dev531164.app555919.broadcast.TRACK_CHANGED";
	private final static String BROADCAST_ERROR = "com.mivorio.dev531164.app555919.broadcast.ERROR";
	private final static String STATE_PARAM = "com.mivorio.dev531164.app555919.extra.STATE";
	private final static String NOW_PLAYING_TEXT_PARAM = "com.mivorio.dev531164.app555919.extra.NOW_PLAYING_TEXT";
	private final static String ERROR_MESSAGE_PARAM = "com.mivorio.dev531164.app555919.extra.ERROR_MESSAGE";
	private final static String BROADCAST_SEEK_POSITION_PARAM = "com.mivorio.dev531164.app555919.extra.SEEK_POSITION";
	/**
	 * Preference file and keys for the shuffle and repeat modes read by getShuffleMode and
	 * getRepeatMode.
	 */
	private final static String PREFS_KEY = "com.mivorio.dev531164.app555919.AudioActivity";
	private final static String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	private final static String REPEAT_MODE_KEY = "REPEAT_MODE";
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Ringtone request waiting on a permission: type 1 ringtone, 2 notification sound, 3 alarm; -1
	 * means none. The type doubles as the permission request code.
	 */
	private int pendingRequestType = -1;
	private int pendingRequestTrack = -1;
	private static final String activityName = "Audio179795";
	private static final int titleStringId = R.string.Audio179795_activity_title;
	private static boolean initialized = true;
	/**
	 * Shared by every instance of the activity and consulted by shouldShowAds.
	 */
	private static MivorioActivity.AdHelper activityHelper = new MivorioActivity.AdHelper();
	/**
	 * File names handed to the playlist manager and to the cache service.
	 */
	private static final String PLAYLIST_FILENAME = "Audio179795_playlist.json";
	private static final String CACHE_FILENAME = "Audio179795_cache.dat";
    
	@Override
	protected final String getActivityTitle() { return "Audio"; }

	@Override
	protected final boolean shouldShowAds() {
		// Ads are shown only when the helper reports them enabled for the key "none".
		return activityHelper.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}
    
	@Override
	protected final void applyThemeColors(int bgColor, int textColor) {
		if (bgColor != Color.WHITE) {
			backgroundColor = bgColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(backgroundColor);
		}
		applyColors(textColor);
	}
	
	/**
	 * Computes activeColor and inactiveColor and tints the player controls. White means "use the
	 * theme": activeColor is then the toolbar theme's text color, if that theme attribute
	 * resolves.
	 */
	private void applyColors(int color) {
		if (color == Color.WHITE) {
			int toolbarStyleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarStyleId != 0) {
				Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarStyleId);
				activeColor = ThemeUtils.getTextColor(toolbarContext);
			}
		} else {
			activeColor = color;
		}
		// Starts equal to activeColor, so without a toolbar theme the shuffle and repeat
		// indicators look the same as the other controls.
		inactiveColor = activeColor;
		int toolbarStyleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarStyleId != 0) {
			Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarStyleId);
			inactiveColor = ThemeUtils.getInactiveColor(toolbarContext, activeColor);
		}
		// Play, pause, previous, next and the time and title labels take activeColor; shuffle and
		// repeat take inactiveColor until updateShuffleIndicator or updateRepeatIndicator recolors
		// them.
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(activeColor);
		}
		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeColor);
		}
	}
    
	/**
	 * Receives the bound AudioService, syncs the controls with it and hands over this activity's
	 * playlist when the service has none.
	 */
	private class AudioServiceConnection implements ServiceConnection {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder is expected to be a ServiceBinder; any other binder type makes this cast
			// throw.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			bindPlayerState();
			// Binding to an already paused player starts the blink at once, so the paused state
			// shows without waiting for a broadcast.
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null)
					blinker.start();
			}

			if (playlist != null && audioService != null) {
				// Check for a playlist from the service
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// Service playlist is null or empty; put ours in the service
					audioService.setPlaylist(playlist);
					// The retry count is reset and autoplay turned off so that handing over the
					// list does not start playback by itself.
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				} else {
					// Check for a playlist loaded from an intent
					if (playlist.isSameAs(servicePlaylist)) {
						// Adopting the service's object keeps the local list and the service in
						// step; the adapter is repointed so rows draw from the same list.
						playlist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)
								recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// A play request queued before the connection starts the first track now.
				if (pendingPlay) {
					playTrack(0);
					pendingPlay = false;
				}
			}
			// Indicators are redrawn from the stored preferences, since the connection may arrive
			// after onCreate drew them.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	}
    
	/**
	 * On connection stores the cache service and asks it to use CACHE_FILENAME through
	 * requestPlay.
	 */
	private class AudioCacheServiceConnection implements ServiceConnection {
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.requestPlay(CACHE_FILENAME);
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// Dropping the loader here ties its lifetime to the cache connection.
			playlistLoader = null;
		}
	}
    
	/**
	 * Turns player broadcasts into UI updates; every action is ignored unless the service is
	 * playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingThisPlaylist()) {
				if (STATE_CHANGED.equals(action)) {
					String state = intent.getStringExtra(STATE_PARAM);
					intent.getIntExtra(PLAYER_TYPE_PARAM, 0);

					// A missing or unknown state is ignored.
					if (state == null)
						return;
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaybackState, and such broadcasts are dropped.
					AudioService.PlaybackState playbackState;
					try {
						playbackState = AudioService.PlaybackState.valueOf(state);
					} catch (IllegalArgumentException e) {
						return;
					}
					switch (playbackState) {
					// Preparing shows the pause button, stops the blink with the label visible and
					// resets progress to 0:00 before the new track starts.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						if (blinker != null) {
							if (elapsedText != null) {
								blinker.stop();
								elapsedText.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setElapsedTime("0:00");
						break;
					case Stopped:
						// onStop nulls seekBar, so it is looked up again here before being reset.
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setElapsedTime("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null) {
							if (elapsedText != null) {
								blinker.stop();
								elapsedText.setVisibility(View.VISIBLE);
							}
						}
						// The title is blanked unless it already shows the "no track" text, which
						// is left in place.
						if (statusText != null &&
								!statusText.equals(
										getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						// bindPlayerState rereads duration and position and starts the
						// once-a-second progress updater.
						bindPlayerState();
						updatePlayPauseButtons(true);
						if (blinker != null) {
							if (elapsedText != null) {
								blinker.stop();
								elapsedText.setVisibility(View.VISIBLE);
							}
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null)
							blinker.start();
						break;
					default:
						break;
					}

					// Rows are redrawn after every state change so they reflect the new player
					// state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else if (POSITION_CHANGED.equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra(
								BROADCAST_SEEK_POSITION_PARAM, 0);
						seekBar.setProgress(position);
						setElapsedTime(TimeFormatter.format(position));
					}
				} else if (NOW_PLAYING_TEXT_CHANGED.equals(action)) {
					String title =
							intent.getStringExtra(NOW_PLAYING_TEXT_PARAM);
					// A missing or empty title shows the "no track" text; while stopped with other
					// text already showing, the new title is replaced by an empty string.
					if (title == null || title.length() == 0) {
						title = getString(R.string.no_track);
					} else {
						if (audioService != null &&
								audioService.getState()
								== AudioService.PlaybackState.Stopped &&
								statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							title = "";
						}
					}
					setTrackTitle(title);
				} else if (!TRACK_CHANGED.equals(action) && BROADCAST_ERROR.equals(action)) {
					String errorMessage = intent.getStringExtra(ERROR_MESSAGE_PARAM);
					if (errorMessage != null)
						setTrackTitle(errorMessage);
				}
			}
		}
	}
    
	/**
	 * Broadcast receiver for the cache service whose onReceive takes no action.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
    
	/**
	 * Background pass that reconciles cache entries with the files on disk and with the player's
	 * state, returning whether anything changed so onPostExecute can redraw the list. activity
	 * must be assigned before execute, because doInBackground dereferences it.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio179795 activity;
        
		@Override
		protected final Object doInBackground(Object args[]) {
			boolean changed = false;
			// Nothing is checked without both a playlist and a cache service; the result is then
			// false.
			if (activity.playlist != null && activity.cacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoStart = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isPlayingThisPlaylist =
							activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When this list is not the one playing, the empty item is the comparison
					// target for isCurrentItem.
					AudioItem currentItem = AudioItem.empty();
					if (isPlayingThisPlaylist) {
						currentItem = activity.audioService.getCurrentItem();
					}
					int itemCount = activity.playlist.size();
					// The loop stops as soon as the task is cancelled; changes made so far still
					// count in the result.
					for (int i = 0; i < itemCount && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;
						String filePath = item.uri;
						boolean isCurrentItem =
								item.matches(currentItem);
						if (activity.cacheService.contains(filePath)) {
							CacheItem cachedItem =
									activity.cacheService.getItem(filePath);
							// A saved entry is reset when its local file is missing; with the
							// cache disabled fileExists stays false, so every saved entry is
							// reset.
							if (cachedItem.saved) {
								// A downloaded item whose local file is gone is marked as not downloaded
								boolean fileExists = false;
								if (cacheEnabled &&
										activity.cacheService != null &&
										filePath != null &&
										filePath.length() > 0) {
									String localFilename =
											activity.cacheService.getPath(filePath);
									File file = new File(localFilename);
									fileExists = file.exists();
								}
								if (!fileExists) {
									activity.cacheService.setSaved(filePath,
											false);
									changed = true;
								}
							}
							CacheItem.CacheState state = cachedItem.state;
							// With auto download on, a QUEUED entry starts downloading unless the
							// item is not downloadable or is a live stream; the download is
							// started with both flags false.
							if (autoStart &&
									state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.cacheService.download(item.uri,
											false, false);
								}
							} else if ((
									state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING)
									&& (!isPlayingThisPlaylist ||
											!isCurrentItem)) {
								activity.cacheService.setStatus(filePath,
										CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// The current item's status mirrors the service: STREAMING or PLAYING
						// while playing, PAUSED while paused; any other player state leaves it
						// untouched.
						if (isPlayingThisPlaylist && isCurrentItem) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setStatus(
											filePath, CacheItem.CacheState.STREAMING);
									changed = true;
								} else {
									activity.cacheService.setStatus(
											filePath, CacheItem.CacheState.PLAYING);
									changed = true;
								}
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setStatus(
										filePath, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// Without a player only the saved-file check runs; statuses are left alone.
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;
						String filePath = item.uri;
						if (activity.cacheService.contains(filePath)) {
							CacheItem cachedItem =
									activity.cacheService.getItem(filePath);
							if (cachedItem.saved) {
								boolean fileExists = false;
								if (cacheEnabled &&
										activity.cacheService != null &&
										filePath != null &&
										filePath.length() > 0) {
									String localFilename =
											activity.cacheService.getPath(filePath);
									File file = new File(localFilename);
									fileExists = file.exists();
								}
								if (!fileExists) {
									activity.cacheService.setSaved(filePath,
											false);
									changed = true;
								}
							}
						}
					}
				}
			}
			// Boxed so the untyped AsyncTask can pass it to onPostExecute, which unboxes it.
			return new Boolean(changed);
		}
        
		@Override
		protected final void onCancelled() {
		}
        
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// A cancelled task or an unchanged cache leaves the list as is.
			if (!isCancelled() && changed.booleanValue()) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView
							.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}
    
	/**
	 * Handles the playlist manager's replies: a loaded or expanded list is adopted and pushed to
	 * the service, a failed load starts an expansion, and an expansion error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// serviceFollowsPlaylist is true when the service has no playlist or an equivalent one;
			// only then is the reloaded list pushed into the service again.
			boolean serviceFollowsPlaylist = true;
			String action = intent.getAction();
			if (PLAYLIST_LOADED.equals(action)) {
				serviceFollowsPlaylist = true;
				// With no service there is nothing to follow, so the later push is skipped.
				if (audioService == null) {
					serviceFollowsPlaylist = false;
				} else {
					Playlist serviceList = audioService.getPlaylist();
					if (serviceList != null && !serviceList.isSameAs(playlist))
						serviceFollowsPlaylist = false;
				}
				// Modes come from preferences before the saved list is adopted, so the user's
				// stored choice overrides the modes stored in the list.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager hands over the resulting list through a static getter, not through
				// the intent.
				Playlist savedList =
						Audio179795_PlaylistManager.getCurrentPlaylist();

				if (savedList != null) {
					playlist = savedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Carries the current track index and player state over from the service's
					// list before the adapter is refreshed.
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list, with the current modes applied, is written back through the
					// manager.
					savePlaylist();

					// serviceFollowsPlaylist can only be true when audioService is non-null, so
					// this dereference is guarded.
					if (serviceFollowsPlaylist) {
						// Make sure the selected track will play
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					// After the list change the seek bar and buttons are rebound, and the blink
					// resumes if this list is paused.
					bindPlayerState();
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() ==
								AudioService.PlaybackState.Paused) {
							if (blinker != null)
								blinker.start();
						}
					}
				}
			} else if (PLAYLIST_NOT_LOADED.equals(action)) {
				// No stored list could be used, so the playlist is rebuilt from resources by
				// expansion.
				expandPlaylist();
			} else if (PLAYLIST_EXPANDED.equals(action)) {
				// Same adoption as for a loaded list, except that no save is started here because
				// the expand request already asks the manager to save afterwards.
				serviceFollowsPlaylist = true;
				if (audioService == null) {
					serviceFollowsPlaylist = false;
				} else {
					Playlist serviceList = audioService.getPlaylist();
					if (serviceList != null && !serviceList.isSameAs(playlist))
						serviceFollowsPlaylist = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist savedList =
						Audio179795_PlaylistManager.getCurrentPlaylist();

				if (savedList != null) {
					playlist = savedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (serviceFollowsPlaylist) {
						// Make sure the selected track will play
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				// The spinner is hidden even when the manager returned no list.
				hideProgressIndicator();
			} else if (!PLAYLIST_SAVED.equals(action) && PLAYLIST_ERROR.equals(action)) {
				String status = intent.getStringExtra(PLAYLIST_STATUS_PARAM);
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
					case ERROR_EXPANDING:
						hideProgressIndicator();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Installs newPlaylist in the service, first copying the service's current track and player
	 * state into it. If the service holds a list that neither matches the field playlist nor
	 * isSameAs newPlaylist, it returns without installing anything.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist listFromService = audioService.getPlaylist();
			if (listFromService != null) {
				Playlist.prepare();
				// The comparison is against the playlist field; callers in this class assign that
				// field to newPlaylist before calling.
				if (!listFromService.matches(playlist)) {
					if (!listFromService.isSameAs(newPlaylist))
						return;
					// Refreshing playlist, update index and track
					int index = listFromService.getCurrentIndex();
					// Check if playing the same track
					if (index == -1 || !AudioItem.areSame(
							listFromService.getItem(index), audioService.getCurrentItem())) {
						// Not playing the same track; find the correct index
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							// Check URI
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								// Next check all items for same URI
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// Set current track in local list if needed
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// Save player state
				newPlaylist.playerState = audioService.getState();
			}

			// Put the new playlist in the service
			audioService.setPlaylist(newPlaylist);
			// Reached whenever the service and newPlaylist are non-null, unless the early return
			// above was taken.
			audioService.retryCount = 0;
		}
	}

	/**
	 * Before API 23 there is no runtime write-settings grant, so the answer is always true there.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Check for permission to write system settings
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackPosition) {
		if (playlist != null && playlist.isValidIndex(trackPosition)) {
			AudioItem item = playlist.getItem(trackPosition);
			if (item != null) {
				// The track info entry (group 6) is offered only when the position resolves to an
				// item.
				menu.setHeaderTitle(item.title);
				menu.add(6, trackPosition, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasCellularRadio()) {
				// A ringtone only makes sense on a device that can receive calls
				menu.add(1, trackPosition, 0, R.string.audio_context_menu_ringtone);
			}
			// Notification, alarm and share entries depend only on their flags; ringtone also
			// needs a phone radio.
			if (notificationAllowed)
				menu.add(2, trackPosition, 0, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed)
				menu.add(3, trackPosition, 0, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed)
				menu.add(4, trackPosition, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode,
			Intent data) {
		// 50 is the request code requestWriteSettingsPermission uses for the system settings
		// screen; once write access is granted the remembered request goes on to the storage
		// permission step.
		if (requestCode == 50) {
			// Handle return from Settings.ACTION_MANAGE_WRITE_SETTINGS
			if (canWriteSettings()) {
				if (pendingRequestType != -1 &&
						pendingRequestTrack != -1) {
					requestStoragePermission(pendingRequestType, pendingRequestTrack);
				}
			} else {
				// Without write access the remembered request is dropped.
				pendingRequestType = -1;
				pendingRequestTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Asks the playlist manager to load the saved playlist file, passing a maximum age in
	 * milliseconds that the manager applies.
	 */
	private void requestPlaylistLoad(long maxAgeMillisecs) {
		Intent loadPlaylist = new Intent(LOAD_PLAYLIST_ACTION, null, this,
				Audio179795_PlaylistManager.class);
		loadPlaylist.putExtra(PLAYLIST_FILENAME_PARAM, PLAYLIST_FILENAME);
		loadPlaylist.putExtra(PLAYLIST_MAX_AGE_PARAM, maxAgeMillisecs);
		startService(loadPlaylist);
	}

	@Override
	public void onClick(View v) {
		if (v == null)
			return;

		int itemId = v.getId();

		if (itemId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				Intent playIntent = new Intent(
						audioService.getPlayAction(), null, this,
						audioService.getClass());
				playIntent.putExtra(TRACK_INDEX_PARAM, playlist != null ?
						playlist.getCurrentIndex() : 0);
				playIntent.putExtra(PLAYER_TYPE_PARAM, 0);
				startService(playIntent);
				Analytics.logEvent(getActivityTitle(), "Play", activityName);
			}
		} else if (itemId == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent =
						new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass());
				startService(pauseIntent);
			}
		} else if (itemId == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent =
						new Intent(audioService.getStopAction(), null, this,
								audioService.getClass());
				startService(stopIntent);
			}
		} else if (itemId == R.id.prev) {
			// While this list is playing, previous and next go to the service; otherwise only the
			// local selection moves and the rows are redrawn.
			if (isPlayingThisPlaylist()) {
				Intent prevIntent =
						new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevIntent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (itemId == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent nextIntent =
						new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (itemId == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, showing a toast for the new mode.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (itemId == R.id.indicator_repeat) {
			Playlist.RepeatMode currentMode = getRepeatMode();
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
			switch (currentMode) {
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

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		boolean handled;
		if (itemId != -1) {
			switch (menuItem.getGroupId()) {
			// Groups 1 to 3 set ringtone, notification or alarm sounds; when system settings are
			// not writable, write access is requested first and the storage permission follows
			// afterwards.
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(1, itemId);
					} else {
						requestWriteSettingsPermission(1, itemId);
					}
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(2, itemId);
					} else {
						requestWriteSettingsPermission(2, itemId);
					}
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(3, itemId);
					} else {
						requestWriteSettingsPermission(3, itemId);
					}
				}
				break;
			// Group 4 shares the track label as plain text through ACTION_SEND; a missing playlist
			// or item only shows a toast.
			case 4:
				if (shareAllowed) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(itemId);
						if (item != null) {
							String shareString = buildTrackLabel(item);
							if (shareString.length() == 0) {
								shareString = getString(R.string.listening_to,
										AdsConfig.getAppName(this, appNameId));
							}
							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(
									android.content.Intent.EXTRA_TEXT,
									shareString);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null)
						startActivity(shareIntent);
				}
				break;
			// Group 6 stores the item and opens the progress dialog; onPrepareDialog for id 3 then
			// starts the metadata fetch.
			case 6:
				// Get track info
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemId);
					if (item != null) {
						boolean isLiveStream = item.type.isLiveStream();
						pendingItem = item;
						showDialog(3);
					}
				}
				break;
			// Group 11 downloads through the cache with autoplay on; without a bound cache service
			// the same request is sent as an ACTION_CACHE_DOWNLOAD intent. Live streams and
			// non-downloadable items are skipped.
			case 11:
				// Play remote track
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemId);
					if (item != null && item.isDownloadable()) {
						if (!item.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(item.uri,
										false, true);
							} else {
								Intent downloadIntent = new Intent(ACTION_CACHE_DOWNLOAD,
										null, getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra(EXTRA_FROM_URI, item.uri);
								downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
								startService(downloadIntent);
							}
							Analytics.logEvent(getActivityTitle(), "Play", activityName);
						}
					}
				}
				break;
			// Group 12 is the same download without autoplay.
			case 12:
				// Download remote track
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemId);
					if (item != null && item.isDownloadable()) {
						if (!item.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(item.uri,
										false, false);
							} else {
								Intent downloadIntent = new Intent(ACTION_CACHE_DOWNLOAD,
										null, getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra(EXTRA_FROM_URI, item.uri);
								downloadIntent.putExtra(EXTRA_AUTOPLAY, false);
								startService(downloadIntent);
							}
						}
					}
				}
				break;
			// Group 13 cancels a download, and only when the cache service is bound.
			case 13:
				// Cancel downloading remote track
				if (playlist != null && cacheService != null) {
					AudioItem item = playlist.getItem(itemId);
					if (item != null) {
						cacheService.cancelDownload(item.uri);
					}
				}
				break;
			// Groups 14 and 15 both play the chosen track.
			case 14:
				playTrack(itemId);
				Analytics.logEvent(getActivityTitle(), "Play", activityName);
				break;
			case 15:
				playTrack(itemId);
				Analytics.logEvent(getActivityTitle(), "Play", activityName);
				break;
			// Groups 16 and 17 pause or stop, and only when the chosen row is the current item of
			// the list the service is playing.
			case 16:
				if (audioService != null && playlist != null) {
					boolean isCurrentItem = playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(itemId);
					if (isCurrentItem) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						Intent pauseIntent =
								new Intent(audioService.getPauseAction(),
										null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					boolean isCurrentItem = playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(itemId);
					if (isCurrentItem) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						Intent pauseIntent =
								new Intent(audioService.getStopAction(),
										null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
			// Group 18 rewinds to zero: the player seeks only when the row is the current item,
			// but the cached progress is reset in either case if the cache service is bound.
			case 18:
				if (audioService != null && playlist != null) {
					boolean isCurrentItem = playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(itemId);
					boolean resetViews = false;
					if (isCurrentItem) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null)
							cacheService.setItemProgress(
									playlist.getUri(itemId), 0);
						resetViews = true;
					} else if (cacheService != null) {
						cacheService.setItemProgress(
								playlist.getUri(itemId), 0);
						resetViews = true;
					}
					if (resetViews) {
						RecyclerView.Adapter adapter =
								recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			// Group 19 deletes the cached copy, directly or through an ACTION_CACHE_DELETE intent
			// when the cache service is not bound.
			case 19:
				// Delete remote track
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemId);
					if (item != null) {
						if (cacheService != null) {
							cacheService.deleteItem(item.uri);
						} else {
							Intent deleteIntent = new Intent(ACTION_CACHE_DELETE,
									null, getApplicationContext(),
									AudioCacheService.class);
							deleteIntent.putExtra(EXTRA_FROM_URI, item.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
			}
			// Every handled group returns true.
			handled = true;
		} else {
			handled = super.onContextItemSelected(menuItem);
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActivityTitle(titleStringId);

		ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlStub != null) {
			controlStub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root's own id in place instead of giving it the stub's id.
			controlStub.setInflatedId(View.NO_ID);
			View inflatedControls = controlStub.inflate();
			if (inflatedControls == null)
				controlStub.setVisibility(View.GONE);
		}

		// The buttons may already be cached from an earlier lookup, so they are looked up only
		// when null.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleModeButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleModeButton != null)
			shuffleModeButton.setOnClickListener(this);

		ImageButton repeatModeButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatModeButton != null)
			repeatModeButton.setOnClickListener(this);

		// The layout has to provide this RecyclerView; it is used without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean gettingTrackInfo;
		if (savedInstanceState != null) {
			showingTrackInfo =
					savedInstanceState.getBoolean(SHOWING_TRACK_INFO_PARAM);
			lastBadHtml = 
					savedInstanceState.getString(LAST_BAD_7_HTML_PARAM);
			pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_PARAM);
			// A pending fetch or an open dialog both count as track info in progress, which shapes
			// the load request below.
			gettingTrackInfo = pendingItem != null ? true : showingTrackInfo;
			trackInfoTitle =
					savedInstanceState.getString(TRACK_INFO_TITLE_PARAM);
			trackInfoAlbum =
					savedInstanceState.getString(TRACK_INFO_ALBUM_PARAM);
			trackInfoArtist =
					savedInstanceState.getString(TRACK_INFO_ARTIST_PARAM);
			trackInfoYear =
					savedInstanceState.getString(TRACK_INFO_YEAR_PARAM);
			trackInfoShoutcast =
					savedInstanceState.getString(TRACK_INFO_SHOUTCAST_PARAM);
			trackInfoDescription =
					savedInstanceState.getString(TRACK_INFO_DESCRIPTION_PARAM);
			trackInfoScrollY =
					savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_PARAM, 0);
			// Restoring the title also records it in statusText through setTrackTitle.
			statusText = savedInstanceState.getString(STATUS_TEXT_PARAM);
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady =
					savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_PARAM);
			needsRefresh =
					savedInstanceState.getBoolean(NEED_REFRESH_ACTION_PARAM);
			playlistExpandable =
					savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_PARAM);
		} else {
			gettingTrackInfo = false;
		}

		pendingPlay = false;
		// When the manager is idle, an expandable playlist is requested with a one-day maximum age
		// (86400000 ms), or 0 while track info is being restored; otherwise the list is built
		// synchronously from the resource arrays.
		if (!Audio179795_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio179795_track_types,
					R.array.Audio179795_track_files);
			if (playlistExpandable) {
				needsRefresh = true;
				requestPlaylistLoad(!showingTrackInfo && !gettingTrackInfo ?
						86400000L : 0L);
			} else {
				Playlist.PlaylistExpander expander =
						new Playlist.PlaylistExpander(this);
				expander.path = "Audio179795/playlist_555919_531164_179795";
				expander = expander.fromResources(this,
						R.array.Audio179795_track_files, R.array.Audio179795_track_titles,
						R.array.Audio179795_track_descriptions, R.array.Audio179795_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.activityClassName = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		} else {
			// While the manager is busy, expandability is computed only on a fresh start; after
			// recreation the saved value is kept. The spinner is shown if an expansion is running.
			if (savedInstanceState == null) {
				playlistExpandable =
						Playlist.isExpandable(this, R.array.Audio179795_track_types,
								R.array.Audio179795_track_files);
				needsRefresh = playlistExpandable;
			}
			if (Audio179795_PlaylistManager.isExpanding(this)) {
				showProgressIndicator();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The current display rotation is recorded in lastRotation.
		if (display != null)
			lastRotation = display.getRotation();
		// White selects the theme-derived colors in applyColors.
		applyColors(Color.WHITE);
	}
    
	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Fills the track info fields from live stream metadata and swaps the progress dialog for the
	 * info dialog. The work is posted to the handler, so it runs on that thread even when called
	 * from a task callback.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata md) {
		currentInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
                                        // Missing or empty metadata shows just the item title and
                                        // no stream details; the check against
                                        // TrackMetadata.empty() compares references.
                                        if (md == null || md == TrackMetadata.empty()) {
                                                trackInfoTitle = item.title;
                                                trackInfoShoutcast = "";
                                            } else {
                                                String nl =
                                                        System.getProperty("line.separator");
                                                // A song title is appended after a blank line: item
                                                // title "Radio" and song "Tune" give "Radio", an
                                                // empty line, then "Tune".
                                                if (md.getSongTitle().length() > 0) {
                                                    trackInfoTitle =
                                                            item.title + nl + nl +
                                                            md.getSongTitle();
                                                } else {
                                                    trackInfoTitle = item.title;
                                                }
                                                // The stream block has five lines: online or offline
                                                // status, current and unique listeners, peak
                                                // listeners, maximum listeners and bitrate.
                                                trackInfoShoutcast =
                                                        (md.status != 0 ?
                                                        getString(R.string.metadata_status_online) :
                                                        getString(R.string.metadata_status_offline)) + nl +
                                                        getString(R.string.metadata_current_listeners, md.currentListeners, md.uniqueListeners) + nl +
                                                        getString(R.string.metadata_peak_listeners, md.peakListeners) + nl +
                                                        getString(R.string.metadata_max_listeners, md.maxListeners) + nl +
                                                        getString(R.string.metadata_bitrate, md.bitrate);
                                            }
                                            
					// Live streams carry no artist, album or year, so those sections are hidden in
					// the dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					// isNewHtmlUrl is false once this URI has already returned no metadata, which
					// lets the analytics label tell known-bad streams apart.
					if (isNewHtmlUrl(item.uri)) {
						Analytics.logEvent(getActivityTitle(),
								"Show Track Info", "Valid 7.html");
					} else {
						Analytics.logEvent(getActivityTitle(),
								"Show Track Info", "Invalid 7.html");
					}
				}
			});
		}
	}
	
	/**
	 * Builds the share text for one track. An item with no title falls back to its URI; a null
	 * item gives an empty label. Only year and album give "Song (Year, Album)", and only an album
	 * gives "Song (Album)".
	 */
	private String buildTrackLabel(AudioItem item) {
		String title = "";
		if (item != null) {
			if (item.title != null &&
					item.title.length() > 0) {
				title = item.title;
                String artistName = item.artist;
                String year = item.year;
                String albumTitle = item.album;

                boolean haveArtistName = true;
                if (artistName == null ||
                        artistName.length() == 0) {
                    haveArtistName = false;
                }
                boolean haveYear = true;
                if (year == null ||
                        year.length() == 0) {
                    haveYear = false;
                }
                boolean haveAlbumTitle = true;
                if (albumTitle == null ||
                        albumTitle.length() == 0) {
                    haveAlbumTitle = false;
                }

                if (haveArtistName || haveYear || haveAlbumTitle) {
                    title += " (";
                }

                if (haveArtistName) {
                    title += artistName;
                    if (haveYear) {
                        title += ", " + year;
                    }
                    if (haveAlbumTitle) {
                        title += ", " + albumTitle;
                    }
                } else if (haveYear) {
                    title += year;
                    if (haveAlbumTitle) {
                        title += ", " + albumTitle;
                    }
                } else if (haveAlbumTitle) {
                    title += albumTitle;
                }

                if (haveArtistName || haveYear || haveAlbumTitle) {
                    title += ")";
                }

                // Remote items get their URI appended after a space, so the shared text points to
                // the stream.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
			} else if (item.uri != null &&
					item.uri.length() > 0) {
				title = item.uri;
			}
		}
		// The result is always wrapped in the "listening to" text, even when it is empty; when
		// title, artist, year and album are all present it reads e.g. "Song (Artist, Year, Album)
		// uri".
		title = getString(R.string.listening_to, title);
		return title;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
			.setCancelable(true)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					// The OK button and cancel both clear showingTrackInfo, so the dialog is not
					// reopened or saved as open afterwards.
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					showingTrackInfo = false;
				}
			})
			.create();
			break;
		case 3:
			ProgressDialog pd = new ProgressDialog(this);
			dialog = pd;
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			// Cancelling the progress dialog stops the fetch; removeDialog makes the next
			// showDialog(3) build a fresh dialog.
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// Cancel the AsyncTask if it exists
					if (currentInfoTask != null) {
						currentInfoTask.cancel(true);
						currentInfoTask = null;
						pendingItem = null;
						removeDialog(3);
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
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needsRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showProgressIndicator();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (currentInfoTask != null) {
			currentInfoTask.cancel(true);
			currentInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		if (blinker != null)
			blinker.stop();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.share:
			String shareString = "";
			// With a prepared player the share text is the now-playing title plus the URI for
			// remote items; otherwise the playlist's current track label is used, and the app name
			// is the last fallback.
			if (audioService != null && audioService.isPrepared()) {
				String playingTitle = audioService.getNowPlayingText();
				if (playingTitle != null && playingTitle.length() > 0 &&
						!playingTitle.equals(getString(R.string.no_track))) {
					shareString = getString(R.string.listening_to,
							playingTitle);
				}
				AudioItem metadataItem = audioService.getCurrentItem();
				if (metadataItem != null && metadataItem.isRemote()) {
					if (shareString.length() > 0)
						shareString += " ";
					shareString += metadataItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem currentItem = playlist.getCurrentItem();
				shareString = buildTrackLabel(currentItem);
			}
			if (shareString.length() == 0) {
				shareString = getString(R.string.listening_to,
						AdsConfig.getAppName(this, appNameId));
			}
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareString);
			startActivity(shareIntent);
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(stopIntent);
			}
			break;
		case R.id.refresh:
			// The scroll position is saved before the list is rebuilt by expansion.
			savePosition();
			expandPlaylist();
			Analytics.logEvent(getActivityTitle(),
					"Refresh", activityName);
			Analytics.logEvent(getActivityTitle(), "Refresh", null);
			break;
        // The shuffle entries apply the mode and then still pass the item to the superclass.
        case R.id.shuffle_mode_on:
        	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
            break;
        case R.id.shuffle_mode_off:
        	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
            break;
		// Repeat modes are set from the menu only when a playlist exists; otherwise the item goes
		// to the superclass.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		default:
			handled = false;
			break;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Returns true only for a non-null URL that differs from the last stream that gave no
	 * metadata.
	 */
	private boolean isNewHtmlUrl(String url) {
		boolean result = false;
		if (url != null && !url.equals(lastBadHtml)) {
			result = true;
		}
		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePosition();
		configRetained = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView title = (TextView) trackInfoView
							.findViewById(R.id.title_text);
					if (title != null) {
						if (trackInfoTitle != null &&
								trackInfoTitle.length() > 0)
							title.setText(trackInfoTitle);
						else
							title.setText(getString(R.string.track_has_no_title));
					}
					// Each of the artist, album, year, stream and description sections is shown
					// with its heading and divider only when its text is non-empty, otherwise all
					// three are hidden.
					View artistHeading =
							trackInfoView.findViewById(R.id.artist_heading);
					View artistLine =
							trackInfoView.findViewById(R.id.artist_line);
					TextView artist =
							(TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null &&
							trackInfoArtist.length() > 0) {
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (artist != null) {
							artist.setText(trackInfoArtist);
							artist.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (artist != null)
							artist.setVisibility(View.GONE);
					}
					View albumHeading =
							trackInfoView.findViewById(R.id.album_heading);
					View albumLine =
							trackInfoView.findViewById(R.id.album_line);
					TextView album =
							(TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null &&
							trackInfoAlbum.length() > 0) {
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (album != null) {
							album.setText(trackInfoAlbum);
							album.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (album != null)
							album.setVisibility(View.GONE);
					}
					View yearHeading =
							trackInfoView.findViewById(R.id.year_heading);
					View yearLine =
							trackInfoView.findViewById(R.id.year_line);
					TextView year =
							(TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null &&
							trackInfoYear.length() > 0) {
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if (year != null) {
							year.setText(trackInfoYear);
							year.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (year != null)
							year.setVisibility(View.GONE);
					}
					View shoutcastHeading =
							trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine =
							trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcast =
							(TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null &&
							trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcast != null) {
							shoutcast.setText(trackInfoShoutcast);
							shoutcast.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if (shoutcast != null)
							shoutcast.setVisibility(View.GONE);
					}
					View descriptionHeading =
							trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine =
							trackInfoView.findViewById(R.id.description_line);
					TextView description =
							(TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null &&
							trackInfoDescription.length() > 0) {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						if (description != null) {
							description.setText(trackInfoDescription);
							description.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)
									trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted to the scroll view's queue so the saved offset is applied
								// after the text has been set and laid out.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(
												0,
												trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (description != null)
							description.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// With no pending item the dialog cannot fetch anything; its removal is posted so it
			// runs after the current showDialog call finishes.
			if (pendingItem == null) {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
						}
					});
				}
				Analytics.logEvent(getActivityTitle(),
						"Show Track Info", "Error (AudioItem null)");
			} else  {
				final AudioItem item = pendingItem;
				// Live streams are fetched only for a URI not known to give empty metadata; a null
				// result records the URI in lastBadHtml before the basic info is shown.
				if (item.type.isLiveStream()) {
					if (isNewHtmlUrl(item.uri)) {
						pendingItem = item;
						TrackInfoListener listener =
								new TrackInfoListener() {
									@Override
									public final void onTrackInfo(TrackMetadata metadata) {
										if (metadata == null) {
											lastBadHtml = item.uri;
											showTrackInfo(item,
													TrackMetadata.empty());
										} else {
											showTrackInfo(item, metadata);
										}
									}
								};
						MetadataFetchTask metadataTask =
								new MetadataFetchTask(listener);
						currentInfoTask = metadataTask;
						metadataTask.execute(item.uri);
					} else {
						showTrackInfo(item, TrackMetadata.empty());
					}
				} else {
					// Files are read for embedded tags: assets through a file descriptor and
					// AssetInfoTask, other URIs through StreamInfoTask.
					pendingItem = item;
					TrackInfoListener listener =
							new TrackInfoListener() {
						@Override
						public final void onTrackInfo(final TrackMetadata info) {
							currentInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
										// With tag info the dialog shows the tag title, artist,
										// album and year plus the item description; without it
										// only the item title is shown and every other section is
										// blank.
										if (info != null) {
											trackInfoTitle = info.getSongTitle();
											trackInfoArtist = info.artist;
											trackInfoAlbum = info.album;
											trackInfoYear = info.year;
											trackInfoShoutcast = "";
											trackInfoDescription = item.description;
										} else {
											trackInfoTitle = item.title;
											trackInfoArtist = "";
											trackInfoAlbum = "";
											trackInfoYear = "";
											trackInfoShoutcast = "";
											trackInfoDescription = "";
										}
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					};
					if (item.isAsset()) {
						AssetInfoTask assetTask =
								new AssetInfoTask(listener);
						currentInfoTask = assetTask;
						try {
							String filename = item.uri;
							// Assets live under the playlist folder when it is set: folder "music"
							// and URI "a.mp3" open "music/a.mp3".
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null &&
									!"".equals(folder)) {
								filename = folder + "/" + filename;
							}
							AssetFileDescriptor afd = getAssets().openFd(filename);
							assetTask.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							currentInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										showTrackInfo(item, TrackMetadata.empty());
									}
								});
							}
						}
					} else {
						StreamInfoTask streamTask =
								new StreamInfoTask(listener);
						currentInfoTask = streamTask;
						streamTask.execute(item.uri);
					}
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int modeItemId = R.id.shuffle_mode_on;
				Playlist.ShuffleMode currentMode = getShuffleMode();
				if (currentMode == Playlist.ShuffleMode.SEQUENTIAL)
					modeItemId = R.id.shuffle_mode_off;
				else
					modeItemId = R.id.shuffle_mode_on;
				MenuItem modeItem = subMenu.findItem(modeItemId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int modeItemId = R.id.repeat_mode_off;
				Playlist.RepeatMode currentMode = getRepeatMode();
				switch (currentMode) {
				case OFF:
					modeItemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					modeItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					modeItemId = R.id.repeat_mode_all;
					break;
				default:
					modeItemId = R.id.repeat_mode_off;
					break;
				}
				MenuItem modeItem = subMenu.findItem(modeItemId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1:
			// Ringtone
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Ringtone permission granted
				setRingtone(pendingRequestTrack,
						RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			// Notification Sound
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Notification sound permission granted
				setRingtone(pendingRequestTrack,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			// Alarm Sound
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Alarm Sound permission granted
				setRingtone(pendingRequestTrack,
						RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		pendingRequestType = -1;
		pendingRequestTrack = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status =
					Audio179795_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(86400000L);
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being retained across a configuration change; onPause clears
		// the mark.
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
			outState.putParcelable(GETTING_TRACK_INFO_PARAM,
					pendingItem);

		outState.putString(LAST_BAD_7_HTML_PARAM, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO_PARAM,
				showingTrackInfo);
		// The scroll offset is written only while the info dialog is open; otherwise the key is
		// missing and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView =
					trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y_PARAM,
						trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE_PARAM,
				trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM_PARAM,
				trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST_PARAM,
				trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR_PARAM,
				trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_PARAM,
				trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_PARAM,
				trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_PARAM,
				startProgressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION_PARAM,
				needsRefresh);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE_PARAM,
				playlistExpandable);
		outState.putString(STATUS_TEXT_PARAM, statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Bind the service
		if (!serviceBound && !bindRequested) {
			// The flag is set before bindService so that a second onStart before the connection
			// arrives does not bind twice.
			bindRequested = true;
			Intent intent = new Intent(
					ACTION_START, null, this, AudioService.class);
			intent.putExtra(PLAYER_TYPE_PARAM, 0);
			bindService(intent, playerConnection,
					Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter(STATE_CHANGED);
			audioServiceFilter.addAction(NOW_PLAYING_TEXT_CHANGED);
			audioServiceFilter.addAction(POSITION_CHANGED);
			audioServiceFilter.addAction(TRACK_CHANGED);
			audioServiceFilter.addAction(BROADCAST_ERROR);
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerAppReceiver(audioServiceReceiver, audioServiceFilter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter ringtoneFilter =
					new IntentFilter(RINGTONE_SET);
			ringtoneFilter.addAction(RINGTONE_ERROR);
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				registerAppReceiver(setRingtoneReceiver, ringtoneFilter);
		}

		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter(
					PLAYLIST_LOADED);
			playlistFilter.addAction(PLAYLIST_NOT_LOADED);
			playlistFilter.addAction(PLAYLIST_SAVED);
			playlistFilter.addAction(PLAYLIST_EXPANDED);
			playlistFilter.addAction(PLAYLIST_ERROR);
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerAppReceiver(playlistReceiver, playlistFilter);
		}

		// Until the service connects and plays this list, this leaves the seek bar disabled.
		bindPlayerState();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio179795_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping the cached views makes later updates look them up again, and a null titleText
		// makes bindPlayerState reset the title.
		titleText = null;
		seekBar = null;
		hideProgressIndicator();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Makes trackPosition current, hands the playlist to the service and starts playback at that
	 * index. The item is fetched through the adapter, so nothing plays before refreshList has set
	 * one.
	 */
	private void playTrack(int trackPosition) {
		if (playlist != null)
			playlist.setCurrentIndex(trackPosition);
		PlaylistAdapter adapter = (PlaylistAdapter)
				recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
			item = adapter.getItem(trackPosition);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);

			// Start the player
			Intent playIntent =
					new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra(TRACK_INDEX_PARAM, trackPosition);
			startService(playIntent);

			// Clearing titleText makes bindPlayerState refresh the title from the service.
			titleText = null;
			// If not yet bound, the play intent is reused to bind; the connection callback then
			// syncs the controls.
			if (!serviceBound) {
				bindRequested = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				// Bind layout elements
				bindPlayerState();
			}
		}
	}

	/**
	 * Creates the adapter on first use or swaps its list, restores the saved scroll row and starts
	 * a queued play request.
	 */
	private void refreshList() {
		int index = 0;

		if (recyclerView != null) {
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter == null) {
				PlaylistAdapter playlistAdapter = new PlaylistAdapter(
						this, this, this, playlist, R.layout.audio_list_row_audio179795);
				recyclerView.setAdapter(playlistAdapter);
			} else {
				PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
				if (playlistAdapter != null)
					playlistAdapter.setPlaylist(playlist);
			}

			// Restore last position
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				// "listIndex" is the first fully visible row written by savePosition; 0 when
				// nothing was saved.
				index = settings.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}

			if (pendingPlay && playlist != null &&
					audioService != null) {
				boolean isCurrentList =
						playlist.isSameAs(audioService.getPlaylist());
				// A queued play starts the first track only when the player is stopped, or paused
				// on a different list.
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isCurrentList))
					playTrack(0);
				pendingPlay = false;
			}
		}
	}

	/**
	 * True only when the service exists and its playlist isSameAs the local one; this gates most
	 * player UI updates.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean isPlayingThisPlaylist = false;
		if (audioService != null && playlist != null) {
			isPlayingThisPlaylist =
					playlist.isSameAs(audioService.getPlaylist());
		}
		return isPlayingThisPlaylist;
	}

	/**
	 * The list is placed in the manager's static slot before the save request is started, since
	 * the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent savePlaylist = new Intent(SAVE_PLAYLIST_ACTION, null,
				this, Audio179795_PlaylistManager.class);
		savePlaylist.putExtra(PLAYLIST_FILENAME_PARAM, PLAYLIST_FILENAME);
		Audio179795_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylist);
	}

	/**
	 * Seeds the manager with a list built from the path and modes alone, then asks it to expand
	 * the resource arrays and save the result. The answer comes back as PLAYLIST_EXPANDED or
	 * PLAYLIST_ERROR in PlaylistManagerReceiver.
	 */
	private void expandPlaylist() {
		Intent expandPlaylist = new Intent(EXPAND_PLAYLIST_ACTION, null,
				getApplicationContext(), Audio179795_PlaylistManager.class);
		Playlist.PlaylistExpander expander =
				new Playlist.PlaylistExpander(this);
		expander.path = "Audio179795/playlist_555919_531164_179795";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = getClass().getName();
		Audio179795_PlaylistManager.setCurrentPlaylist(expander.build());
		expandPlaylist.putExtra(PLAYLIST_FILES_PARAM, R.array.Audio179795_track_files);
		expandPlaylist.putExtra(PLAYLIST_TITLES_PARAM, R.array.Audio179795_track_titles);
		expandPlaylist.putExtra(PLAYLIST_DESCRIPTIONS_PARAM, R.array.Audio179795_track_descriptions);
		expandPlaylist.putExtra(PLAYLIST_TRACK_TYPES_PARAM, R.array.Audio179795_track_types);
		expandPlaylist.putExtra(PLAYLIST_FILENAME_PARAM, PLAYLIST_FILENAME);
		expandPlaylist.putExtra(PLAYLIST_SAVE_AFTER_EXPANDING_PARAM, true);
		startService(expandPlaylist);
		// The spinner stays until the receiver hides it.
		showProgressIndicator();
	}
    
    private int lastRotation = -1;
	/**
	 * Last text passed to setTrackTitle; it is saved across recreation and compared to the "no
	 * track" text.
	 */
	private String statusText;
    
	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored.
		if (position >= 0) {
			playTrack(position);
			Analytics.logEvent(getActivityTitle(), "Play", activityName);
		}
	}

	/**
	 * Syncs the seek bar, time labels, title and buttons with the service. The seek bar is
	 * disabled unless the service is playing this list.
	 */
	private void bindPlayerState() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null)
			return;
		if (audioService == null || !isPlayingThisPlaylist()) {
			seekBar.setEnabled(false);
			return;
		}
		seekBar.setEnabled(true);
		// A position or duration of -1 is shown as 0:00; while playing, the progress updater is
		// scheduled one second later.
		if (audioService.isPrepared()) {
			seekBar.setMax(audioService.getDuration());
			if (titleText == null)
				setTrackTitle(audioService.getNowPlayingText());
			int elapsedTime = audioService.getPosition();
			if (elapsedTime != -1) {
				seekBar.setProgress(elapsedTime);
				setElapsedTime(TimeFormatter.format(elapsedTime));
			} else {
				seekBar.setProgress(0);
				setElapsedTime("0:00");
			}
			int totalTime = audioService.getDuration();
			if (totalTime != -1) {
				setTotalTime(TimeFormatter.format(totalTime));
			} else {
				setTotalTime("0:00");
			}
			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000L);
		} else {
			seekBar.setProgress(0);
		}
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public final void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Only user drags seek, and only while this list is playing; the label follows the
				// thumb either way.
				if (fromUser && audioService != null) {
					if (isPlayingThisPlaylist())
						audioService.seekTo(progress);
					setElapsedTime(TimeFormatter.format(progress));
				}
			}

			@Override
			public final void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public final void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		// Buttons are updated even when the player is not prepared yet.
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Shows pause and hides play only when playing is true and the service is playing this list;
	 * in every other case play is shown.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean playingThis = false;
		if (playing) {
			playingThis = isPlayingThisPlaylist();
		}
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (playingThis)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playingThis)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
    
	/**
	 * Moves the seek bar and elapsed label once a second, rescheduling itself only while the
	 * player is playing, so it stops after a pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int elapsedTime = audioService.getPosition();
					if (elapsedTime != -1) {
						seekBar.setProgress(elapsedTime);
						setElapsedTime(TimeFormatter.format(elapsedTime));
					} else {
						seekBar.setProgress(elapsedTime);
						setElapsedTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
    
	/**
	 * With the refresh item present the spinner is shown at once; otherwise the request is
	 * remembered for onCreateOptionsMenu.
	 */
	private void showProgressIndicator() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem,
					R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideProgressIndicator() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Remembers the request and asks for confirmation; OK opens the system screen for writing
	 * settings for this package with request code 50, and Cancel or dismissing clears the request.
	 */
	private void requestWriteSettingsPermission(final int requestType,
			final int trackIndex) {
		pendingRequestType = requestType;
		pendingRequestTrack = trackIndex;

		showConfirmDialog(getString(
				R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							// Ask for permission to write system settings
							Intent writeSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package URI must name this app so the settings screen opens its
							// entry.
							writeSettings.setData(Uri.parse("package:com.mivorio.dev531164.app555919"));
							startActivityForResult(writeSettings, 50);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestType = -1;
							pendingRequestTrack = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingRequestTrack = -1;
					}
				});
	}

	/**
	 * Remembers the request and asks for external storage write access, explaining first when the
	 * platform says a rationale is due. The request type is the permission request code. With
	 * access already granted the sound is set at once and the request cleared.
	 */
	private void requestStoragePermission(final int requestType,
			final int trackIndex) {
		pendingRequestType = requestType;
		pendingRequestTrack = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(
						R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// Ask for permission to write external storage
									ActivityCompat.requestPermissions(Audio179795.this,
											new String[] {
												Manifest.permission.WRITE_EXTERNAL_STORAGE
									}, pendingRequestType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestType = -1;
									pendingRequestTrack = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestType = -1;
								pendingRequestTrack = -1;
							}
						});
			} else {
				// Ask for permission to write external storage
				ActivityCompat.requestPermissions(this, new String[] {
						Manifest.permission.WRITE_EXTERNAL_STORAGE
				}, requestType);
			}
		} else {
			switch (requestType) {
			case 1:
				setRingtone(pendingRequestTrack,
						RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(pendingRequestTrack,
						RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(pendingRequestTrack,
						RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestType = -1;
			pendingRequestTrack = -1;
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		String name = "";
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException(
					"Invalid type: " + ringtoneType);
		}
		return name;
	}

	/**
	 * Starts SetRingtoneService for the chosen track once external storage is mounted. Live
	 * streams are refused, and so is the phone ringtone on a device without a cellular radio; each
	 * refusal shows a toast.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		boolean hasSdCard = false;
		if (Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState())) {
			hasSdCard = true;
		}

		if (hasSdCard) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(
								R.string.unable_to_set_live_stream,
								ringtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if (!hasCellularRadio() &&
							ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						// This device doesn't ring without a cellular
						// radio, so don't let them set it as the ringtone
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						// Start the SetRingtoneService
						Intent setRingtoneIntent = new Intent(
								this, SetRingtoneService.class);
						setRingtoneIntent.putExtra(RINGTONE_AUDIO_ITEM_PARAM,
								item);
						setRingtoneIntent.putExtra(
								RINGTONE_AUDIO_FOLDER_PARAM,
								playlist.folder);
						setRingtoneIntent.putExtra(RINGTONE_TYPE_PARAM,
								ringtoneType);
						startService(setRingtoneIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			String message =
					getString(R.string.unable_to_set_no_external_storage,
							ringtoneTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The label is looked up once and cached.
	 */
	private void setElapsedTime(String time) {
		if (elapsedText == null)
			elapsedText = (TextView) findViewById(R.id.time_current);
		if (elapsedText != null)
			elapsedText.setText(time);
	}

	private void setTotalTime(String time) {
		if (totalText == null)
			totalText = (TextView) findViewById(R.id.time_total);
		if (totalText != null)
			totalText.setText(time);
	}

	/**
	 * statusText is updated even when the title view cannot be found.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleText == null)
			titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null)
			titleText.setText(title);
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// Reuse one toast so that quick changes replace each other
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void savePosition() {
		// Stores the first fully visible row (0 when none) and, with a playlist, its player state
		// and current index; commit writes synchronously.
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
				index = 0;
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor prefsEditor = settings.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", index);
					if (playlist != null) {
						prefsEditor.putString("playerState",
								playlist.playerState.name());
						prefsEditor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}
    
	/**
	 * Applies the mode to the local and service lists, saves it and shows the optional toast. The
	 * service's list is shuffled only when its order differs from the local list's, or when there
	 * is no local list.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist serviceList = audioService != null ?
				audioService.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist != null ? !serviceList.hasSameOrder(playlist) : true))
				serviceList.shuffle();
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PLAYLIST_MODE_KEY, mode.name());
				prefsEditor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}
    
	/**
	 * Applies the mode to the service and the local list, saves it under REPEAT_MODE and shows the
	 * optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(REPEAT_MODE_KEY, mode.name());
				prefsEditor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}
	
    /**
     * The same click listener serves OK and Cancel and switches on the button id.
     */
    private void showConfirmDialog(final String question,
            final DialogInterface.OnClickListener clickListener,
            final DialogInterface.OnCancelListener cancelListener) {
    	new AlertDialog.Builder(this)
				.setMessage(question)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}
	
	/**
	 * SHUFFLE only recolors the current drawable to activeColor; other modes reset the drawable
	 * and use inactiveColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton == null)
			return;
		
		switch (mode) {
		case SEQUENTIAL:
			shuffleButton.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_shuffle_black_24dp));
			shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			break;
		case SHUFFLE:
			shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			break;
		default:
			shuffleButton.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_shuffle_black_24dp));
			shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			break;
		}
	}
	
	/**
	 * ONE_TRACK uses the repeat-one drawable, ALL_TRACKS the plain one; both end tinted with
	 * activeColor because the second setColorFilter call replaces the first.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator == null)
			return;
		
		switch (mode) {
		case OFF:
			repeatIndicator.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_repeat_black_24dp));
			repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			break;
		case ONE_TRACK:
			repeatIndicator.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_repeat_one_black_24dp));
			repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			break;
		case ALL_TRACKS:
			repeatIndicator.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_repeat_black_24dp));
			int accentColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
			repeatIndicator.setColorFilter(accentColor);
			repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			break;
		default:
			repeatIndicator.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_repeat_black_24dp));
			repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			break;
		}
	}

	/**
	 * Returns the stored shuffle mode, SEQUENTIAL when none is stored. valueOf throws if the
	 * stored string is not a ShuffleMode name.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Returns the stored repeat mode, OFF when none is stored; a stored string that is not a
	 * RepeatMode name makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences(PREFS_KEY,
				MODE_PRIVATE);
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY,
					Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}
	
	/**
	 * Reports a radio unless the TelephonyManager says PHONE_TYPE_NONE; without a TelephonyManager
	 * it assumes one.
	 */
	private boolean hasCellularRadio() {
		boolean hasCellular = true;
		TelephonyManager telephony =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony != null) {
			if (telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
				hasCellular = false;
		}
		return hasCellular;
	}

	/**
	 * Registered for RINGTONE_SET and RINGTONE_ERROR; onReceive reads the action and takes no
	 * further step.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!RINGTONE_SET.equals(action)) {
				RINGTONE_ERROR.equals(action);
			}
		}
	}

	/**
	 * Track info listener that forwards metadata to showTrackInfo and records the failing HTML in
	 * lastBadHtml for load error status -3 or -1.
	 */
	static final class Audio179795$16 implements TrackInfoListener {
		final Audio179795 outer;
		final AudioItem item;

		Audio179795$16(Audio179795 activity, AudioItem audioItem) {
			outer = activity;
			item = audioItem;
		}

		@Override
		public final void onTrackInfo(TrackMetadata metadata) {
			outer.showTrackInfo(item, metadata);
		}

		public final void onLoadError(String html, int status) {
			switch (status) {
			case -3:
			case -1:
				outer.lastBadHtml = html;
				return;

			default:
				return;
			}
		}
	}

	/**
	 * Track info listener that fills the dialog from media metadata under the item's own title,
	 * clearing artist, album and year when metadata is null, then logs the event.
	 */
	static final class Audio179795$17 implements TrackInfoListener {
		final Audio179795 outer;
		final AudioItem item;

		Audio179795$17(Audio179795 activity, AudioItem audioItem) {
			outer = activity;
			item = audioItem;
		}

		@Override
		public final void onTrackInfo(TrackMetadata metadata) {
			outer.removeDialog(3);
			outer.trackInfoTitle = item.title;
			if (metadata != null) {
				outer.trackInfoArtist = metadata.artist;
				outer.trackInfoAlbum = metadata.album;
				outer.trackInfoYear = metadata.year;
			} else {
				outer.trackInfoArtist = "";
				outer.trackInfoAlbum = "";
				outer.trackInfoYear = "";
			}
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			outer.showingTrackInfo = true;
			outer.showDialog(2);
			Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
		}
	}

	/**
	 * Runnable that shows the info dialog with only the item title and description, for when the
	 * asset file descriptor cannot be opened.
	 */
	static final class Audio179795$18 implements Runnable {
		final Audio179795 outer;
		final AudioItem item;

		Audio179795$18(Audio179795 activity, AudioItem audioItem) {
			outer = activity;
			item = audioItem;
		}

		@Override
		public final void run() {
			outer.removeDialog(3);
			outer.trackInfoTitle = item.title;
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			outer.showingTrackInfo = true;
			outer.showDialog(2);
			Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
		}
	}

	/**
	 * Runnable that closes the progress dialog and shows a toast saying track info is unavailable.
	 */
	static final class Audio179795$19 implements Runnable {
		final Audio179795 outer;

		Audio179795$19(Audio179795 activity) {
			outer = activity;
		}

		@Override
		public final void run() {
			outer.removeDialog(3);
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
