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

public class Audio179801 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	private static boolean enabled = true;
	/**
	 * Static, so every instance of this activity shares one AdHelper; shouldShowAds asks it with
	 * the key "none".
	 */
	private static AdHelper adHelper = new AdHelper();

	/**
	 * Last text passed to setTrackTitle. It is saved under "StatusText" and put back on the title
	 * view in onCreate, and the stop handling compares it with the no_track string to decide
	 * whether to blank the title.
	 */
	private String statusText;
	/**
	 * Set only when applyThemeColors receives a controls background other than -1.
	 */
	private int backgroundColor;

	/**
	 * The playlist the list shows. It is replaced when the manager broadcasts a loaded or expanded
	 * playlist, and swapped for the service's own instance when onServiceConnected finds both are
	 * the same playlist.
	 */
	private Playlist playlist;
	/**
	 * The seek bar and text views are looked up lazily; onStop clears seekBar and titleView, so
	 * the next use finds them again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; every command path
	 * checks it for null, so controls used before the connection arrives do nothing.
	 */
	private AudioService audioService;
	/**
	 * Set by cacheConnection. When it is null, download and delete requests are sent to
	 * AudioCacheService as start intents instead of direct calls.
	 */
	private AudioCacheService cacheService;
	private boolean serviceBound = false;
	private boolean cacheBound = false;
	/**
	 * Set before bindService is called, so onStart does not bind a second time while a connection
	 * is still pending; onStop resets it together with serviceBound after unbinding.
	 */
	private boolean bindRequested = false;
	private ImageButton playButton;
	private ImageButton pauseButton;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private Audio179801.CacheRefreshTask cacheRefreshTask;
	private PlaylistLoader playlistLoader;

	private View trackInfoView;
	/**
	 * The item whose track info is being fetched. It is parcelled in onSaveInstanceState, so a
	 * fetch in progress is known after recreation, and it is cleared when the fetch finishes,
	 * fails or is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata task; cancelled in onDestroy and when the progress dialog is cancelled.
	 */
	Cancellable currentTask;
	/**
	 * Volatile because Audio179801$16.onFailure writes it from a task callback. isNewHtmlUrl
	 * compares a stream URI with it, so a stream whose metadata fetch failed is shown without
	 * fetching again; it survives recreation under "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track resources describe a playlist that needs the manager to load or expand
	 * it. It decides between loading and building in onCreate, and gates the reload in onRestart
	 * and the save in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Set false in onCreate. When true, refreshAdapter or onServiceConnected starts track 0 and
	 * then clears it.
	 */
	private boolean needsRefresh;

	private MenuItem refreshMenuItem;
	/**
	 * A progress request that arrived before the refresh menu item existed; onCreateOptionsMenu
	 * shows the progress once the item is created.
	 */
	private boolean progressStarted;
	/**
	 * Whether the refresh action stays in the options menu; saved across recreation.
	 */
	private boolean needRefreshAction;

	/**
	 * The track-info dialog state. These values fill TRACK_INFO_DIALOG in onPrepareDialog and are
	 * saved and restored so the dialog shows the same content after recreation; a null or empty
	 * string hides that section.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * -1 is passed to AdsConfig.getAppName to get the app label used in the fallback share text.
	 */
	int appNameId = -1;
	/**
	 * Request code (RINGTONE_REQUEST, NOTIFICATION_REQUEST or ALARM_REQUEST) and playlist index
	 * kept while the permission dialogs and the settings screen are open; -1 in both means nothing
	 * is pending.
	 */
	private int pendingType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast is reused by showToast, which replaces its text before showing it.
	 */
	private Toast toast = null;
	private int displayRotation = -1;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean retainedConfig;

	/**
	 * White with alpha 0xDF until applyThemeColors resolves the theme. The accent colour tints
	 * active controls, and iconColor tints the shuffle and repeat indicators when their mode is
	 * off.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int iconColor = 0xDFFFFFFF;

	/**
	 * Which optional context-menu entries onCreateItemContextMenu adds; the ringtone entry also
	 * needs a phone radio.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;

	/**
	 * Each BlinkTimer tick toggles the current-time label between visible and invisible. The timer
	 * is started when playback pauses and stopped on Preparing, Playing, Stopped and in onDestroy,
	 * and those handlers set the label visible again.
	 */
	private boolean blinkVisible = false;
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// currentTimeView is found lazily by setCurrentTimeText, so it can still be null on
			// the first tick.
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
	 * Updates the seek bar and current time once a second. It reposts itself only while the
	 * service reports playing, so the loop ends by itself after a pause or stop; updateSeekBar
	 * starts it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int currentPosition = audioService.getPosition();
				// A position of -1 is treated as unknown and shown as 0:00.
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				} else {
					seekBar.setProgress(currentPosition);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Created on the thread that constructs the activity. Task callbacks post their dialog changes
	 * through it so they run there.
	 */
	private final Handler handler = new Handler();

	@Override
	protected final String getActivityTitle() {
		return "Audio";
	}

	@Override
	public final String[] getActivityClasses() {
		// The activity class list comes from the activity_000_classes resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final boolean shouldShowAds() {
		return adHelper.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	// -1 takes the accent color from the toolbar theme
	private void applyThemeColors(int toolbarThemeColor) {
		if (toolbarThemeColor == -1) {
			int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				toolbarThemeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
				accentColor = toolbarThemeColor;
			}
		} else {
			accentColor = toolbarThemeColor;
		}

		iconColor = accentColor;
		// The toolbar theme is resolved again here because the branch above skips it when an
		// explicit colour is passed.
		int currentId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (currentId != 0) {
			iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, currentId), accentColor);
		}

		ImageView indicator;

		// Each view is null-checked because the control bar comes from a ViewStub and may not be
		// inflated.
		indicator = (ImageView) findViewById(R.id.play);
		if (indicator != null) {
			indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		indicator = (ImageView) findViewById(R.id.pause);
		if (indicator != null) {
			indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}

		indicator = (ImageView) findViewById(R.id.prev);
		if (indicator != null) {
			indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		indicator = (ImageView) findViewById(R.id.next);
		if (indicator != null) {
			indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		indicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}

	@Override
	protected final void applyThemeColors(int controlsBackground, int toolbarThemeColor) {
		// -1 means no background color, and the control bar background is left as it is.
		if (controlsBackground != -1) {
			backgroundColor = controlsBackground;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(backgroundColor);
			}
		}

		applyThemeColors(toolbarThemeColor);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// super.onCreate runs before any findViewById here, so the content view must already be in
		// place by then.
		super.onCreate(savedInstanceState);

		setActivityTitle(R.string.Audio179801_activity_title);

		// The control bar is a stub; inflating it here makes the transport buttons findable below.
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated view keeps whatever id its own layout gives it.
			musicControlsStub.setInflatedId(View.NO_ID);
			View inflatedView = musicControlsStub.inflate();
			if (inflatedView == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// playButton and pauseButton are cached because updatePlayPauseButtons toggles their
		// visibility on every state change.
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

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// The recycler view is used without a null check, so the audio_main layout must contain
		// it.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// True when a track-info fetch was running before recreation; it makes the playlist load
		// below accept no cached age.
		boolean gettingTrackMetadata = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The bad-URL marker, pending item, dialog texts, scroll offset and progress flags are
			// restored so a fetch or open dialog carries over a configuration change.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackMetadata = pendingItem != null;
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
			progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// When the manager is already loading or expanding, the playlist arrives later through
		// PlaylistManagerReceiver, so nothing is loaded here.
		needsRefresh = false;
		if (!Audio179801_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio179801_track_types, R.array.Audio179801_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The maximum age is one day, 24 × 60 × 60 × 1000 = 86,400,000 ms, and 0 when a
				// track-info dialog is shown or being fetched.
				long maxAgeMillis = showingTrackInfo ? 0 : (gettingTrackMetadata ? 0 : 86400000);
				loadPlaylist(maxAgeMillis);
			} else {
				// A playlist that needs no expansion is built synchronously from the four resource
				// arrays under a fixed path, with the stored shuffle and repeat modes, and shown
				// at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio179801/playlist_555919_531164_179801";
				expander = expander.fromResources(this, R.array.Audio179801_track_files, R.array.Audio179801_track_titles, R.array.Audio179801_track_descriptions, R.array.Audio179801_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.activityClassName = getClass().getName();
				playlist = expander.build();
				refreshAdapter();
			}
		} else {
			// On a fresh start the flags cannot come from saved state, so they are recomputed from
			// the resources.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio179801_track_types, R.array.Audio179801_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Restarts the refresh spinner for an expansion still running in the manager.
			if (Audio179801_PlaylistManager.isExpanding(this)) {
				showProgress();
			}
		}

		// Makes the volume keys control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);

		// The display rotation is recorded when the activity is created.
		final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 takes the accent from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStarted) {
				showProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;

		audioService = null;
		if (blinkTask != null) {
			blinkTask.stop();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu shuffleModeMenu = item.getSubMenu();
			if (shuffleModeMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int menuID = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem menuItem = shuffleModeMenu.findItem(menuID);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu repeatModeMenu = item.getSubMenu();
			if (repeatModeMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuID;
				switch (repeatMode) {
					case ONE_TRACK:
						menuID = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuID = R.id.repeat_mode_all;
						break;
					default:
						menuID = R.id.repeat_mode_off;
						break;
				}
				MenuItem menuItem = repeatModeMenu.findItem(menuID);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean menuItemHandled = false;
		int id = item.getItemId();
		switch (id) {
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					menuItemHandled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					menuItemHandled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					menuItemHandled = true;
				}
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				menuItemHandled = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					// The stop intent is built from the service's own action string and class, so
					// it only works once the service is bound.
					startService(new Intent(audioService.getStopAction(), null, Audio179801.this, audioService.getClass()));
				}
				menuItemHandled = true;
				break;

			case R.id.refresh:
				// The list position and player state are saved first, so refreshAdapter can scroll
				// back to the same row after the expanded playlist arrives.
				savePlaybackState();
				refreshPlaylist();
				Analytics.logEvent("Audio", "Refresh", "Audio179801");
				Analytics.logEvent("Audio", "Refresh", null);
				menuItemHandled = true;
				break;

			case R.id.share: {
				String nowPlaying = "";
				// Prefers the service's now-playing text, skipping the no_track placeholder, and
				// adds the URI when the current item is remote. Without a prepared service it
				// falls back to the activity playlist's current item.
				if (audioService != null && audioService.isPrepared()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0) {
						if(!trackTitle.equals(getString(R.string.no_track))){
							nowPlaying = getString(R.string.listening_to, trackTitle);
						}
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += currentItem.uri;
					}
				} else if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
					}
				}
				// When nothing was found, the text names the app label for appNameId.
				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, AdsConfig.getAppName(this, appNameId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(shareIntent);
				menuItemHandled = true;
				break;
			}
		}

		return menuItemHandled || super.onOptionsItemSelected(item);
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(TRACK_INFO_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && isPhoneAvailable()) {
				menu.add(RINGTONE_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(NOTIFICATION_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(ALARM_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(SHARE_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Group ids that select the context-menu action; the item id of each entry carries the
	 * playlist position.
	 */
	private static final int TRACK_INFO_MENU_GROUP_ID = 6;
	private static final int ALARM_MENU_GROUP_ID = 3;
	private static final int NOTIFICATION_MENU_GROUP_ID = 2;
	private static final int RINGTONE_MENU_GROUP_ID = 1;
	private static final int SHARE_MENU_GROUP_ID = 4;
	private static final int DOWNLOAD_AND_PLAY_MENU_GROUP_ID = 11;
	private static final int DOWNLOAD_MENU_GROUP_ID = 12;
	private static final int CANCEL_DOWNLOAD_MENU_GROUP_ID = 13;
	private static final int PLAY_NOW_MENU_GROUP_ID = 14;
	private static final int PLAY_ONLY_MENU_GROUP_ID = 15;
	private static final int PAUSE_NO_CLICK_MENU_GROUP_ID = 16;
	private static final int STOP_NO_CLICK_MENU_GROUP_ID = 17;
	private static final int RESET_NO_CLICK_MENU_GROUP_ID = 18;
	private static final int DELETE_SAVED_MENU_GROUP_ID = 19;

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean itemCustomHandled = false;
		final int menuItemID = item.getItemId();
		int itemIndex;
		// The item id carries the playlist position, because onCreateItemContextMenu adds every entry
		// with the position as its item id. An id of -1 skips every group.
		itemIndex = menuItemID != -1 ? menuItemID : -1;
		if (menuItemID != -1) {
			switch (item.getGroupId()) {
				// When settings can already be written, the flow goes straight to the storage
				// permission step; otherwise the user is first sent to the system write-settings
				// screen.
				case RINGTONE_MENU_GROUP_ID:
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							// The request codes passed here are later reused as permission request
							// codes.
							requestRingtonePermission(RINGTONE_REQUEST, itemIndex);
						} else {
							requestWriteSettingsPermission(RINGTONE_REQUEST, itemIndex);
						}
					}
					itemCustomHandled = true;
					break;

				case NOTIFICATION_MENU_GROUP_ID:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							requestRingtonePermission(NOTIFICATION_REQUEST, itemIndex);
						} else {
							requestWriteSettingsPermission(NOTIFICATION_REQUEST, itemIndex);
						}
					}
					itemCustomHandled = true;
					break;

				case ALARM_MENU_GROUP_ID:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							requestRingtonePermission(ALARM_REQUEST, itemIndex);
						} else {
							requestWriteSettingsPermission(ALARM_REQUEST, itemIndex);
						}
					}
					itemCustomHandled = true;
					break;

				// The share text for a row comes from buildNowPlayingText, with the app-name text
				// as the fallback; a missing playlist or item shows an error toast instead.
				case SHARE_MENU_GROUP_ID:
					if (shareAllowed) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem listItem = playlist.getItem(itemIndex);
							if (listItem != null) {
								String nowPlaying = buildNowPlayingText(listItem);
								shareIntent = new Intent(Intent.ACTION_SEND);
								if (nowPlaying.length() == 0) {
									nowPlaying = getString(R.string.listening_to, AdsConfig.getAppName(this, appNameId));
								}
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
					itemCustomHandled = true;
					break;

				// Stores the item and shows the progress dialog; the fetch itself starts in
				// onPrepareDialog for GETTING_TRACK_INFO_DIALOG.
				case TRACK_INFO_MENU_GROUP_ID:
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							pendingItem = audioItem;
							showDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
					itemCustomHandled = true;
					break;

				// Live streams and non-downloadable items are skipped. A bound cache service
				// downloads directly; otherwise a DOWNLOAD intent with autoplay true starts it.
				case DOWNLOAD_AND_PLAY_MENU_GROUP_ID:
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
							if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								if (cacheService != null) {
									cacheService.download(audioItem.uri, false, true);
								} else {
									Intent serviceIntent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									serviceIntent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", audioItem.uri);
									serviceIntent.putExtra("com.mivorio.dev531164.app555919.extra.AUTOPLAY", true);
									startService(serviceIntent);
								}
								Analytics.logEvent("Audio", "Play", "Audio179801");
							}
						}
					}
					itemCustomHandled = true;
					break;

				case PLAY_NOW_MENU_GROUP_ID:
					playTrack(itemIndex);
					Analytics.logEvent("Audio", "Play", "Audio179801");
					itemCustomHandled = true;
					break;

				case PLAY_ONLY_MENU_GROUP_ID:
					playTrack(itemIndex);
					Analytics.logEvent("Audio", "Play", "Audio179801");
					itemCustomHandled = true;
					break;

				// Pause, stop and reset act on the service only when it holds this playlist and
				// the row is its current track, so another row's menu cannot pause an unrelated
				// track.
				case PAUSE_NO_CLICK_MENU_GROUP_ID:
					if (audioService != null && playlist != null) {
						boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
						boolean validIndex = samePlaylist && playlist.isCurrentIndex(itemIndex);
						if (samePlaylist && validIndex) {
							// The retry count is reset to 0 before every command that targets the
							// service's playlist.
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, Audio179801.this, audioService.getClass()));
						}
					}
					itemCustomHandled = true;
					break;

				case STOP_NO_CLICK_MENU_GROUP_ID:
					if (audioService != null && playlist != null) {
						boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
						boolean validIndex = samePlaylist && playlist.isCurrentIndex(itemIndex);
						if (samePlaylist && validIndex) {
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, Audio179801.this, audioService.getClass()));
						}
					}
					itemCustomHandled = true;
					break;

				// For the playing track, the service seeks to 0 and the cached progress is
				// cleared. For any other row only the cached progress is cleared, which needs a
				// bound cache service. The rows are then redrawn to show the reset.
				case RESET_NO_CLICK_MENU_GROUP_ID:
					if (audioService != null && playlist != null) {
						boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
						boolean validIndex = samePlaylist && playlist.isCurrentIndex(itemIndex);
						boolean itemPositionReset = false;
						if (samePlaylist && validIndex) {
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setItemProgress(playlist.getUri(itemIndex), 0);
							}
							itemPositionReset = true;
						} else if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(itemIndex), 0);
							itemPositionReset = true;
						}
						if (itemPositionReset) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					itemCustomHandled = true;
					break;

				// Cancelling a download needs the bound cache service; there is no intent fallback
				// here.
				case CANCEL_DOWNLOAD_MENU_GROUP_ID:
					if (playlist != null) {
						if (cacheService != null) {
							AudioItem audioItem = playlist.getItem(itemIndex);
							if (audioItem != null) {
								cacheService.cancelDownload(audioItem.uri);
							}
						}
					}
					itemCustomHandled = true;
					break;

				// Same as download-and-play but with autoplay false.
				case DOWNLOAD_MENU_GROUP_ID:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
							if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								if (cacheService != null) {
									cacheService.download(audioItem.uri, false, false);
								} else {
									Intent serviceIntent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									serviceIntent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", audioItem.uri);
									serviceIntent.putExtra("com.mivorio.dev531164.app555919.extra.AUTOPLAY", false);
									startService(serviceIntent);
								}
							}

						}
					}
					itemCustomHandled = true;
					break;

				// Deletes the saved copy directly when the cache service is bound, else with a
				// DELETE intent.
				case DELETE_SAVED_MENU_GROUP_ID:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteItem(audioItem.uri);
							} else {
								Intent serviceIntent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", audioItem.uri);
								startService(serviceIntent);
							}
						}
					}
					itemCustomHandled = true;
					break;
			}
		}

		return itemCustomHandled || super.onContextItemSelected(item);
	}

	/**
	 * False when the service or the playlist is missing; otherwise true when the activity and the
	 * service hold the same playlist according to isSameAs.
	 */
	private boolean isCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position >= 0) {
			playTrack(position);
			Analytics.logEvent("Audio", "Play", "Audio179801");
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			final int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					Intent startIntent = new Intent(audioService.getPlayAction(), null, Audio179801.this, audioService.getClass());
					startIntent.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					startIntent.putExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
					startService(startIntent);
					Analytics.logEvent("Audio", "Play", "Audio179801");
				}

			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, Audio179801.this, audioService.getClass()));
				}

			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, Audio179801.this, audioService.getClass()));
				}

			} else if (id == R.id.prev) {
				if (isCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, Audio179801.this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

			} else if (id == R.id.next) {
				if (isCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, Audio179801.this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}

			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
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

	/**
	 * Ids for the managed dialogs passed to showDialog and removeDialog.
	 */
	private static final int GETTING_TRACK_INFO_DIALOG = 3;
	private static final int TRACK_INFO_DIALOG = 2;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d;
		switch (id) {
			case TRACK_INFO_DIALOG: {
				LayoutInflater mInflater = LayoutInflater.from(this);
				trackInfoView = mInflater.inflate(R.layout.audio_track_info, null);
				d = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			}

			case GETTING_TRACK_INFO_DIALOG: {
				ProgressDialog dlg = new ProgressDialog(this);
				dlg.setMessage(getString(R.string.getting_track_info));
				dlg.setIndeterminate(true);
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
				});
				d = dlg;
				break;
			}

			default:
				d = super.onCreateDialog(id);
				break;
		}

		return d;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv;
				tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						tv.setText(trackInfoTitle);
					} else {
						tv.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
				View artistSeparator = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistLabel != null) {
						artistLabel.setVisibility(View.VISIBLE);
					}
					if (artistSeparator != null) {
						artistSeparator.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistLabel != null) {
						artistLabel.setVisibility(View.GONE);
					}
					if (artistSeparator != null) {
						artistSeparator.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				View albumLabel = trackInfoView.findViewById(R.id.album_heading);
				View albumSeparator = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumLabel != null) {
						albumLabel.setVisibility(View.VISIBLE);
					}
					if (albumSeparator != null) {
						albumSeparator.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumLabel != null) {
						albumLabel.setVisibility(View.GONE);
					}
					if (albumSeparator != null) {
						albumSeparator.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				View yearLabel = trackInfoView.findViewById(R.id.year_heading);
				View yearSeparator = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearLabel != null) {
						yearLabel.setVisibility(View.VISIBLE);
					}
					if (yearSeparator != null) {
						yearSeparator.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearLabel != null) {
						yearLabel.setVisibility(View.GONE);
					}
					if (yearSeparator != null) {
						yearSeparator.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastLabel != null) {
						shoutcastLabel.setVisibility(View.VISIBLE);
					}
					if (shoutcastSeparator != null) {
						shoutcastSeparator.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastLabel != null) {
						shoutcastLabel.setVisibility(View.GONE);
					}
					if (shoutcastSeparator != null) {
						shoutcastSeparator.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
				View descriptionSeparator = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionLabel != null) {
						descriptionLabel.setVisibility(View.VISIBLE);
					}
					if (descriptionSeparator != null) {
						descriptionSeparator.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the dialog lays out;
						// trackInfoScrollY restores the offset saved before recreation.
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
					if (descriptionLabel != null) {
						descriptionLabel.setVisibility(View.GONE);
					}
					if (descriptionSeparator != null) {
						descriptionSeparator.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}

		} else if (id == GETTING_TRACK_INFO_DIALOG) {
			// Preparing GETTING_TRACK_INFO_DIALOG starts the fetch. A live stream uses
			// MetadataFetchTask unless its URI equals lastBadHtml, in which case the info is shown
			// at once with empty metadata. An asset uses AssetInfoTask on a file descriptor, and
			// anything else uses StreamInfoTask on the URI.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewHtmlUrl(item.uri)) {
						pendingItem = item;
						TrackInfoListener listener = new TrackInfoListener() {
							@Override
							public void onTrackInfo(TrackMetadata metadata) {
								showTrackInfo(item, metadata);
							}

							// On cancellation the fetch state is cleared and the progress dialog
							// is removed through the handler.
							public void loadCancelled() {
								currentTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(GETTING_TRACK_INFO_DIALOG);
										}
									});
								}
							}
						};
						MetadataFetchTask task = new MetadataFetchTask(listener);
						currentTask = task;
						task.execute(item.uri);

					} else {
						showTrackInfo(item, TrackMetadata.empty());
					}
				} else {
					pendingItem = item;
					TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackMetadata metadata) {
							showTrackInfo(item, metadata);
						}

						public void loadCancelled() {
							currentTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(GETTING_TRACK_INFO_DIALOG);
									}
								});
							}
						}
					};

					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						currentTask = task;
						try {
							String assetPath = item.uri;
							// The asset path is prefixed with the playlist folder, e.g. folder
							// "sounds" and URI "a.mp3" give "sounds/a.mp3".
							final String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								assetPath = folder + "/" + assetPath;
							}
							task.execute(getAssets().openFd(assetPath));
						} catch (IOException e) {
							e.printStackTrace();
							currentTask = null;
							pendingItem = null;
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
						StreamInfoTask task = new StreamInfoTask(listener);
						currentTask = task;
						task.execute(item.uri);
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					});
				}
				Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	/**
	 * An item without a title yields its url alone. An item with a title adds artist, album and
	 * year in parentheses when present, for example "Song (Artist, Album, 1999)", then a space and
	 * the url if the item is remote.
	 */
	private String buildNowPlayingText(AudioItem item) {
		// The result is passed through the listening_to string, even for a null item.
		String nowPlaying = "";
		if (item != null) {
			String trackTitle = item.title;
			if (trackTitle == null || trackTitle.length() <= 0) {
				final String trackUrl = item.uri;
				if (trackUrl != null && trackUrl.length() > 0) {
					nowPlaying = item.uri;
				}
			} else {
				nowPlaying = trackTitle;
				String trackArtist = item.artist;
				String trackAlbum = item.album;
				String trackYear = item.year;
				final boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
				final boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
				final boolean hasYear = trackYear != null && trackYear.length() > 0;
				// Only the parts present are joined, e.g. with no artist the result is "Song
				// (Album, 1999)", and with only a year it is "Song (1999)".
				if (hasArtist || hasAlbum || hasYear) {
					nowPlaying += " (";
					if (hasArtist) {
						nowPlaying += trackArtist;
						if (hasAlbum) {
							nowPlaying += ", " + trackAlbum;
						}
						if (hasYear) {
							nowPlaying += ", " + trackYear;
						}
					} else if (hasAlbum) {
						nowPlaying += trackAlbum;
						if (hasYear) {
							nowPlaying += ", " + trackYear;
						}
					} else if (hasYear) {
						nowPlaying += trackYear;
					}
					nowPlaying += ")";
				}
				if (item.isRemote()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += item.uri;
				}
			}
		}
		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * False for a null URL; otherwise true unless the URL equals lastBadHtml, so it is true for
	 * every non-null URL while lastBadHtml is null.
	 */
	private boolean isNewHtmlUrl(final String url) {
		boolean isNew = false;
		if (url != null) {
			isNew = !url.equals(lastBadHtml);
		}
		return isNew;
	}

	/**
	 * Clears the fetch state at once and posts the dialog swap through the handler, so it can be
	 * called from a task callback. Null or empty metadata gives just the item title; otherwise a
	 * non-empty song title is appended after a blank line, and the stream status, listeners, peak,
	 * maximum and bitrate fill the stream section. Artist, album and year are cleared.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		currentTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					if (metadata == null || metadata == TrackMetadata.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String newLine = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// A status other than 0 reads as online.
						String onlineText = metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
						trackInfoShoutcast = onlineText + newLine + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine + getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine + getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					// The logged label depends on whether the URI equals the last bad metadata
					// URL.
					if (isNewHtmlUrl(item.uri)) {
						Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
					} else {
						Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
					}
				}
			});
		}
	}

	/**
	 * Sets the current index on the activity's playlist, takes the item from the adapter, hands
	 * the playlist to the service and sends a play intent with that index. Without a bound service
	 * it binds with the same intent, and onServiceConnected updates the seek bar; otherwise the
	 * seek bar is updated now. Nothing is sent when the adapter has no item or no service is
	 * connected.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem item = adapter != null ? ((PlaylistAdapter) adapter).getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);
			Intent startIntent = new Intent(audioService.getPlayAction(), null, Audio179801.this, audioService.getClass());
			startIntent.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX", index);
			startService(startIntent);
			// updateSeekBar sets the title only when titleView is null, so clearing it makes the
			// new track's title appear.
			titleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * The service is taken from the binder's reference. An empty service playlist receives the
	 * activity's playlist. When both are the same playlist, the activity and adapter adopt the
	 * service's instance so both see one current index and state. A pending needsRefresh then
	 * starts track 0, and the indicators are refreshed.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			updateSeekBar();

			// A service that is already paused starts the blinking time label right away.
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTask != null) {
					blinkTask.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						((PlaylistAdapter) adapter).setPlaylist(servicePlaylist);
					}
				}

				if (needsRefresh) {
					playTrack(0);
					needsRefresh = false;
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

	/**
	 * Keeps the cache service and asks it to play from the Audio179801_cache.dat file;
	 * disconnecting also drops the playlist loader.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			cacheService.requestPlay("Audio179801_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			playlistLoader = null;
		}
	};

	/**
	 * The actions registered for AudioServiceReceiver in onStart: the first one builds the
	 * IntentFilter and the loop adds the rest.
	 */
	private static final String AUDIO_SERVICE_ACTIONS[] = new String[]{
			"com.mivorio.dev531164.app555919.broadcast.STATE_CHANGED",
			"com.mivorio.dev531164.app555919.broadcast.NOW_PLAYING_TEXT_CHANGED",
			"com.mivorio.dev531164.app555919.broadcast.POSITION_CHANGED",
			"com.mivorio.dev531164.app555919.broadcast.TRACK_CHANGED",
			"com.mivorio.dev531164.app555919.broadcast.ERROR",
	};

	/**
	 * Broadcasts are ignored unless the service is playing this activity's playlist, so another
	 * playlist's events do not change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isCurrentPlaylist()) {
				if ("com.mivorio.dev531164.app555919.broadcast.STATE_CHANGED".equals(action)) {
					String stateString = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.STATE");
					intent.getIntExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
					// A STATE extra that is missing or is not a PlaybackState name is ignored.
					if (stateString == null) {
						return;
					}
					final AudioService.PlaybackState state;
					try {
						state = AudioService.PlaybackState.valueOf(stateString);
					} catch (IllegalArgumentException e) {
						return;
					}
					switch (state) {
						// Preparing resets the seek bar and time to zero and shows the pause
						// button while the track loads.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (blinkTask != null && currentTimeView != null) {
								blinkTask.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;

						case Stopped:
							// onStop clears seekBar, so a broadcast arriving later finds it again.
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if (blinkTask != null && currentTimeView != null) {
								blinkTask.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// A stopped player blanks the title unless it shows the no_track
							// placeholder.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;

						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinkTask != null && currentTimeView != null) {
								blinkTask.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;

						case Paused:
							updatePlayPauseButtons(false);
							if (blinkTask != null) {
								blinkTask.start();
							}
							break;
					}
					// The rows are redrawn after every state change so their per-row playing state
					// stays current.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev531164.app555919.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int playPosition = intent.getIntExtra("com.mivorio.dev531164.app555919.extra.SEEK_POSITION", 0);
						seekBar.setProgress(playPosition);
						setCurrentTimeText(TimeFormatter.format(playPosition));
					}

				} else if ("com.mivorio.dev531164.app555919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String title = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.NOW_PLAYING_TEXT");
					// An empty title shows no_track. While the service is stopped, new text is
					// blanked unless the title shows the placeholder, matching the Stopped
					// handling above.
					if (title == null || title.length() == 0) {
						title = getString(R.string.no_track);
					} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							title = "";
						}
					}
					setTrackTitle(title);

				} else if ("com.mivorio.dev531164.app555919.broadcast.TRACK_CHANGED".equals(action)) {

				} else if ("com.mivorio.dev531164.app555919.broadcast.ERROR".equals(action)) {
					// An error message replaces the track title.
					String description = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.ERROR_MESSAGE");
					if (description != null) {
						setTrackTitle(description);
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

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev531164.app555919.Audio179801.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist is replaced: true when the service has no
				// playlist or the same one, false when there is no service. It decides whether the
				// service receives the new playlist.
				boolean isCurrentPlaylist = audioService == null ? false : (audioService.getPlaylist() == null ? true : audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio179801_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// The loaded playlist takes the stored modes, is synced with the service's
					// current track, shown, and saved back through the manager.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistState(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updateSeekBar();

					if (audioService != null) {
						if (isCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTask != null) {
								blinkTask.start();
							}
						}
					}
				}

			} else if ("com.mivorio.dev531164.app555919.Audio179801.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A playlist that could not be loaded is expanded from the resources instead.
				refreshPlaylist();

			} else if ("com.mivorio.dev531164.app555919.Audio179801.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isCurrentPlaylist;
				if (audioService != null) {
					isCurrentPlaylist = audioService.getPlaylist() == null ? true : audioService.getPlaylist().isSameAs(playlist);
				} else {
					isCurrentPlaylist = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio179801_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistState(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				hideProgress();

			} else if ("com.mivorio.dev531164.app555919.Audio179801.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.mivorio.dev531164.app555919.Audio179801.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// The status extra must be a PlaylistStatus name, as valueOf throws
					// IllegalArgumentException otherwise; only ERROR_EXPANDING hides the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							hideProgress();
							break;
					}
				}
			}
		}
	}

	/**
	 * Runs in the background and reconciles cache entries with the playlist, returning whether any
	 * entry changed; onPostExecute redraws the rows only then. The loops check isCancelled before
	 * each item, so onStop can stop the task part way.
	 */
	final class CacheRefreshTask extends AsyncTask<Object, Void, Boolean> {
		Audio179801 activity;

		@Override
		protected final Boolean doInBackground(Object[] params) {
			boolean cacheChanged = false;
			if (playlist != null && cacheService != null) {
				final boolean keepCached = CacheSettings.isCacheEnabled();
				boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
				if (audioService != null) {
					// With a service, each cached item is checked: a saved entry loses its saved
					// flag when keeping is off or its file is missing; queued items start
					// downloading when auto-download is on; PLAYING or STREAMING entries that are
					// not the service's current item become STOPPED; and the current item is
					// marked STREAMING, PLAYING or PAUSED from the service state.
					boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() is used as the
					// current item, and the branches for the current item also require
					// isCurrentPlaylist.
					AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int playlistSize = playlist.size();
					AudioItem item;
					for (int i = 0; i < playlistSize; i++) {
						if (isCancelled()) {
							break;
						}
						item = playlist.getItem(i);
						if (item != null) {
							final String url = item.uri;
							final boolean itemMatchesCurrent = item.matches(currentItem);
							if (cacheService.contains(url)) {
								CacheItem cachedItem = cacheService.getItem(url);
								// a saved entry whose file is gone (or keeping is off) is no longer saved
								if (cachedItem.saved) {
									if (!keepCached || cacheService == null || url == null || url.length() <= 0 || !(new File(cacheService.getPath(url)).exists())) {
										cacheService.setSaved(url, false);
										cacheChanged = true;
									}
								}
								CacheItem.CacheState status = cachedItem.state;
								if (downloadQueued && status == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										cacheService.download(item.uri, false, false);
									}
								} else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
									if (!isCurrentPlaylist || !itemMatchesCurrent) {
										cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										cacheChanged = true;
									}
								}
							}
							if (isCurrentPlaylist && itemMatchesCurrent) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
										cacheChanged = true;
									} else {
										cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
										cacheChanged = true;
									}
								} else if (audioService.isPaused()) {
									cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									cacheChanged = true;
								}
							}
						}
					}

				} else {
					// Without a service only the saved flags are checked, because the playback
					// states cannot be known.
					int playlistSize = playlist.size();
					AudioItem item;
					for (int i = 0; i < playlistSize; i++) {
						if (isCancelled()) {
							break;
						}
						item = playlist.getItem(i);
						if (item != null) {
							final String url = item.uri;
							if (cacheService.contains(url)) {
								CacheItem cachedItem = cacheService.getItem(url);
								if (cachedItem.saved) {
									if (!keepCached || cacheService == null || url == null || url.length() <= 0 || !(new File(cacheService.getPath(url)).exists())) {
										cacheService.setSaved(url, false);
										cacheChanged = true;
									}
								}
							}
						}
					}
				}

			} else {
				if (playlist != null) {
					AudioCacheService service = cacheService;
				}
				cacheChanged = false;
			}

			return new Boolean(cacheChanged);
		}

		@Override
		protected final void onCancelled() {

		}

		@Override
		protected final void onPostExecute(Boolean cacheChanged) {
			if (!isCancelled()) {
				if (cacheChanged && recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Asks the manager to load Audio179801_playlist.json no older than maxAgeMillis; the result is
	 * handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent startIntent = new Intent("com.mivorio.dev531164.app555919.Audio179801.PlaylistManager.action.LOAD", null, this, Audio179801_PlaylistManager.class);
		startIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179801_playlist.json");
		startIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(startIntent);
	}

	/**
	 * Gives the manager a seed playlist built from the path and current modes only; the four
	 * resource array ids go in the intent for the manager to expand, with saving requested
	 * afterwards. The spinner stays until PLAYLIST_EXPANDED or an expansion error arrives.
	 */
	private void refreshPlaylist() {
		Intent startIntent = new Intent("com.mivorio.dev531164.app555919.Audio179801.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio179801_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio179801/playlist_555919_531164_179801";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = getClass().getName();
		Audio179801_PlaylistManager.setCurrentPlaylist(expander.build());
		startIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio179801_track_files);
		startIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio179801_track_titles);
		startIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio179801_track_descriptions);
		startIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio179801_track_types);
		startIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179801_playlist.json");
		startIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(startIntent);
		showProgress();
	}

	// Carries the service's current track and player state over to a newly loaded copy of its playlist
	private void syncPlaylistState(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service plays a different playlist from the activity's old one and also
				// not the new one, the method returns without touching the service.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only when its item is still the service's
					// current track; otherwise the track is searched in the new playlist, first by
					// item and then by URI. For example, when index 5 no longer holds the playing
					// track, its position in the new list is used.
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							currentIndex = newPlaylist.indexOf(currentTrack);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentTrack.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new playlist takes over the player state and is handed to the service, so
				// later isCurrentPlaylist checks see the new instance; a service without a
				// playlist receives it directly.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * The playlist is published to the manager before the SAVE intent is sent, so the manager
	 * saves this instance to Audio179801_playlist.json.
	 */
	private void savePlaylist() {
		Intent startIntent = new Intent("com.mivorio.dev531164.app555919.Audio179801.PlaylistManager.action.SAVE", null, this, Audio179801_PlaylistManager.class);
		startIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179801_playlist.json");
		Audio179801_PlaylistManager.setCurrentPlaylist(playlist);
		startService(startIntent);
	}

	/**
	 * Reads the shared "AudioActivity" preferences, defaulting to SEQUENTIAL; a stored name that
	 * is not a ShuffleMode makes valueOf throw. The playlist, the service and SEQUENTIAL are
	 * consulted in that order only when no preferences object is available.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(SHUFFLE_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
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

	/**
	 * Same lookup as getShuffleMode for the repeat mode, defaulting to OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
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

	/**
	 * Creates the adapter the first time and afterwards swaps in the new playlist, then scrolls to
	 * the row saved by savePlaybackState in this activity's own preferences, or row 0. With
	 * needsRefresh set, track 0 starts when the service is stopped or paused on another playlist,
	 * and the flag is cleared either way.
	 */
	private void refreshAdapter() {
		if (recyclerView != null) {
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter == null) {
				adapter = new PlaylistAdapter(Audio179801.this, this, this, playlist, R.layout.audio_list_row_audio179801);
				recyclerView.setAdapter(adapter);
			} else {
				adapter = recyclerView.getAdapter();
				if (adapter != null) {
					((PlaylistAdapter) adapter).setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				final int index = prefs.getInt(LIST_INDEX_KEY, 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}

			if (needsRefresh && playlist != null && audioService != null) {
				boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
					playTrack(0);
				}
				needsRefresh = false;
			}
		}
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// NO_POSITION (-1) appears when no row is fully visible, and it is stored as row 0.
			int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstPosition == RecyclerView.NO_POSITION) {
				firstPosition = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt(LIST_INDEX_KEY, firstPosition);
					if (playlist != null) {
						prefsEditor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
						prefsEditor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are stored before onPause returns
					// or the refresh starts.
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * The list index, current track and player state live in this activity's own preferences; the
	 * shuffle and repeat keys live in the shared "AudioActivity" file.
	 */
	private static final String LIST_INDEX_KEY = "listIndex";
	private static final String CURRENT_TRACK_KEY = "currentTrack";
	private static final String PLAYER_STATE_KEY = "playerState";
	private static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio179801_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				final long maxAgeMillis = 86400000;
				loadPlaylist(maxAgeMillis);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		this.retainedConfig = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
		outState.putBoolean("StartProgressWhenActionReady", progressStarted);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev531164.app555919.audio.action.START", null, Audio179801.this, AudioService.class);
			intent.putExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(AUDIO_SERVICE_ACTIONS[0]);
			for (int i = 1; i < AUDIO_SERVICE_ACTIONS.length; ++i) {
				intentFilter.addAction(AUDIO_SERVICE_ACTIONS[i]);
			}
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerAppReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev531164.app555919.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerAppReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531164.app555919.Audio179801.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev531164.app555919.Audio179801.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev531164.app555919.Audio179801.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev531164.app555919.Audio179801.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev531164.app555919.Audio179801.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerAppReceiver(playlistReceiver, intentFilter);
			}
		}

		updateSeekBar();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio179801_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}

		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}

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

		titleView = null;
		seekBar = null;

		hideProgress();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * The activity's playlist is shuffled when SHUFFLE is chosen. The service's playlist is
	 * shuffled only when hasSameOrder reports a different order from the activity's, or when the
	 * activity has no playlist. The mode is then stored and a non-empty message is toasted.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(SHUFFLE_MODE_KEY, shuffleMode.name());
				prefsEditor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Applies the mode to the service and the activity's playlist, updates the indicator, stores
	 * it and toasts a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(REPEAT_MODE_KEY, repeatMode.name());
				prefsEditor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * The same listener serves OK and Cancel, so it must tell them apart by the which argument;
	 * dismissing the dialog goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		AlertDialog.Builder alertDialogBuilder;
		alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * The first three codes double as permission request codes, so onRequestPermissionsResult can
	 * tell the sound type from the code; 50 identifies the return from the write-settings screen.
	 */
	private static final int RINGTONE_REQUEST = 1;
	private static final int NOTIFICATION_REQUEST = 2;
	private static final int ALARM_REQUEST = 3;
	private static final int WRITE_SETTINGS_REQUEST = 50;

	/**
	 * Only the three RingtoneManager types have a name; any other type throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(final int type) {
		String name;
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * Needs mounted external storage and a valid index. Live streams are refused, and the ringtone
	 * type is refused without a phone radio. Otherwise SetRingtoneService receives the item, the
	 * playlist folder and the type, and reports back through broadcasts to SetRingtoneReceiver.
	 */
	private void setAsRingtone(int trackIndex, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The pending request is stored before the dialog opens. OK opens the system write-settings
	 * screen for this package with WRITE_SETTINGS_REQUEST, and onActivityResult continues the
	 * flow; Cancel or dismissal clears the pending request.
	 */
	private void requestWriteSettingsPermission(final int type, final int trackIndex) {
		pendingType = type;
		pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener listener;
		listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						final Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev531164.app555919"));
						startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener;
		cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * Without the storage permission, a rationale dialog may come first, and the permission is
	 * requested with the type as request code. With the permission, the type is mapped to its
	 * RingtoneManager type at once, e.g. ALARM_REQUEST to TYPE_ALARM, and the pending request is
	 * cleared.
	 */
	private void requestRingtonePermission(final int type, final int trackIndex) {
		pendingType = type;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener;
				listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingType was set on entry, so it equals the type passed in
								// unless a later request replaced it.
								ActivityCompat.requestPermissions(Audio179801.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener;
				cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingTrackIndex = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);

			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}

		} else {
			switch (type) {
				case RINGTONE_REQUEST:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case NOTIFICATION_REQUEST:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case ALARM_REQUEST:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Empty or null messages are not shown.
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

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.mivorio.dev531164.app555919.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * Removes the spinner from the refresh item and drops any deferred progress request.
	 */
	private void hideProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressStarted = false;
	}

	// Without a refresh item yet, the progress is shown once the options menu is created
	private void showProgress() {
		// Once the spinner is on the item there is nothing left to defer, so the flag is cleared.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			progressStarted = false;
		} else {
			progressStarted = true;
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with the accent; every other mode resets the
	 * plain shuffle icon in iconColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both in the accent; OFF
	 * and any other value show the repeat icon in iconColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			switch (repeatMode) {
				case ONE_TRACK:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * True when the device reports any phone type, and also when no TelephonyManager is available.
	 */
	private boolean isPhoneAvailable() {
		boolean available = false;
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			available = true;
		}
		return available;
	}

	/**
	 * Before Android 6.0 (API 23) there is no runtime write-settings check, so it returns true.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case WRITE_SETTINGS_REQUEST:
				if (canWriteSettings()) {
					if (pendingType != -1 && pendingTrackIndex != -1) {
						requestRingtonePermission(pendingType, pendingTrackIndex);
					}
				} else {
					pendingType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case RINGTONE_REQUEST: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case NOTIFICATION_REQUEST: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case ALARM_REQUEST: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Records the text for saving in statusText and looks the view up lazily, because onStop and
	 * playTrack clear titleView.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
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
	 * The pause button shows only when playing is true and the service holds this playlist; in
	 * every other case the play button shows.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean currentPlaylist = playing && isCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (currentPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (currentPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Finds the seek bar again on each call, because onStop clears it. The bar is enabled only
	 * when the service plays this playlist. For a prepared track it sets the maximum to the
	 * duration, shows the position and total time, and starts progressUpdater while playing.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int totalDuration = audioService.getDuration();
					if (totalDuration != -1) {
						setTotalTimeText(TimeFormatter.format(totalDuration));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
						// Only user drags seek. The updater's own setProgress calls have fromUser
						// false, so they do not send the player back.
						if (fromUser && audioService != null) {
							if (isCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * A metadata listener that keeps the activity and the track; it passes results to
	 * showTrackInfo.
	 */
	static final class Audio179801$16
		implements TrackInfoListener
	{
		final Audio179801 owner;

		final AudioItem track;

		Audio179801$16(Audio179801 activity, AudioItem audioItem)
		{
			owner = activity;
			track = audioItem;
		}

		@Override
		public final void onTrackInfo(TrackMetadata metadata)
		{
			owner.showTrackInfo(track, metadata);
		}

		/**
		 * Statuses -1 and -3 store html in lastBadHtml, so isNewHtmlUrl later refuses that value;
		 * -2 and any other status return without storing.
		 */
		public final void onFailure(String html, int status)
		{
			switch (status)
			{
			case -3: 
			case -1: 
				break;

			case -2: 
			default:
				return;
			}
			owner.lastBadHtml = html;
		}
	}

	/**
	 * Fills the info dialog from the metadata's artist, album and year, or blanks them for null
	 * metadata, then clears the stream section and shows the dialog.
	 */
	static final class Audio179801$17
		implements TrackInfoListener
	{
		final Audio179801 owner;

		final AudioItem track;

		Audio179801$17(Audio179801 activity, AudioItem audioItem)
		{
			owner = activity;
			track = audioItem;
		}

		@Override
		public final void onTrackInfo(TrackMetadata metadata)
		{
			owner.removeDialog(GETTING_TRACK_INFO_DIALOG);
			owner.trackInfoTitle = track.title;
			if (metadata != null)
			{
				owner.trackInfoArtist = metadata.artist;
				owner.trackInfoAlbum = metadata.album;
				owner.trackInfoYear = metadata.year;
			} else
			{
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
			}
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = track.description;
			owner.showingTrackInfo = true;
			owner.showDialog(TRACK_INFO_DIALOG);
			Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
		}
	}

	/**
	 * Shows the info dialog with only the title and description, logged as an asset descriptor
	 * error.
	 */
	static final class Audio179801$18
		implements Runnable
	{
		final Audio179801 owner;

		final AudioItem track;

		Audio179801$18(Audio179801 activity, AudioItem audioItem)
		{
			owner = activity;
			track = audioItem;
		}

		@Override
		public final void run()
		{
			owner.removeDialog(GETTING_TRACK_INFO_DIALOG);
			owner.trackInfoTitle = track.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = track.description;
			owner.showingTrackInfo = true;
			owner.showDialog(TRACK_INFO_DIALOG);
			Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
		}
	}

	/**
	 * Removes the progress dialog and reports that track info could not be loaded.
	 */
	static final class Audio179801$19
		implements Runnable
	{
		final Audio179801 owner;

		Audio179801$19(Audio179801 activity)
		{
			owner = activity;
		}

		@Override
		public final void run()
		{
			owner.removeDialog(GETTING_TRACK_INFO_DIALOG);
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
