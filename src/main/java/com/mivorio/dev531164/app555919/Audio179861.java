/*
 * Runs a screen that lists audio tracks in a RecyclerView and drives playback through a bound
 * AudioService. onStart binds the service and registers three receivers, and onStop saves the
 * playlist, unbinds and unregisters them. The activity builds its playlist from track resources,
 * or gets it loaded or expanded by Audio179861_PlaylistManager. The manager's broadcasts swap in a
 * new `playlist`, sync it with the service's current track and hand it to the service. Shuffle and
 * repeat modes live in a shared preferences file, so the activity playlist, the service playlist
 * and the indicator icons follow one stored value. Track details go through dialog 3, which shows
 * progress while a task fetches metadata, and then dialog 2, which shows the result; setting a
 * ringtone first passes through WRITE_SETTINGS and storage permission steps.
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
import com.mivorio.dev531164.app555919.Playlist.RepeatMode;
import com.mivorio.dev531164.app555919.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Buttons reach the activity through onClick, which dispatches on view id, while list rows report
 * taps and context menus through the PlaylistAdapter listener interfaces this class implements.
 */
public class Audio179861 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	private static boolean firstRun = true;
	/**
	 * One static helper is shared by every instance of this screen, and shouldShowAds asks it
	 * whether ads are enabled for the key "none".
	 */
	private static MivorioActivity.AdHelper sharedHelper = new MivorioActivity.AdHelper();

	/**
	 * Passed to AdsConfig.getAppName to build the fallback share text when no track description is
	 * available.
	 */
	int appNameId = -1;

	/**
	 * Context-menu group code (1 ringtone, 2 notification, 3 alarm) kept while the permission
	 * dialogs and system screens run asynchronously; -1 means nothing is pending.
	 */
	private int pendingPermissionCode = -1;
	/**
	 * Row position paired with pendingPermissionCode; every path that ends the permission flow
	 * resets both to -1.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * The activity's own playlist. It is replaced whenever the playlist manager reports a load or
	 * expansion, and onServiceConnected may swap it for the service's own instance.
	 */
	private Playlist playlist;
	private PlaylistLoader pendingPlaylistTask;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private int controlsColor;
	/**
	 * Colour for active icons and text; applyTheme replaces it with the toolbar theme's text
	 * colour or a supplied colour.
	 */
	private int iconColor = 0xdfffffff;
	/**
	 * Colour for inactive indicators (shuffle off, repeat off), derived from iconColor by
	 * ThemeUtils.getInactiveColor.
	 */
	private int tintColor = 0xdfffffff;

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set only in onServiceConnected and cleared in onStop or onServiceDisconnected.
	 */
	private boolean serviceBound = false;
	/**
	 * Set before bindService so a second onStart does not bind again while the first bind is still
	 * pending; onStop clears it together with serviceBound.
	 */
	private boolean serviceBinding = false;

	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;

	/**
	 * The ringtone, notification and alarm flags gate the matching context-menu entries. With
	 * these initial values only the share entry appears.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuShown = true;
	/**
	 * Alternates on each blink tick and decides whether the current-time view is shown or hidden
	 * on the next tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * True when the track resources describe entries that need expanding through the playlist
	 * manager. It is saved in instance state so a restart while the manager is busy keeps the
	 * earlier answer.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next refreshList or service connection starts playback at track 0 and then
	 * clears the flag; onCreate starts it at false.
	 */
	private boolean reloadOnResume;
	private boolean retainingInstance;
	private int displayRotation = -1;

	/**
	 * Metadata task currently running for dialog 3; cancelling the progress dialog or destroying
	 * the activity cancels it.
	 */
	Cancellable infoTask;
	/**
	 * Track whose details dialog 3 is fetching. It is parcelled into instance state, so a
	 * recreated activity refetches it when the dialog is prepared again.
	 */
	AudioItem pendingTrack;
	boolean showingTrackInfo;
	/**
	 * Uri of the last live stream whose metadata came back unusable; isDifferentFromLastBad
	 * compares against it so that stream skips a refetch.
	 */
	volatile String lastBadHtml;
	/**
	 * The trackInfo fields are the text shown by dialog 2; onPrepareDialog hides any section whose
	 * string is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the track-info scroll view, captured on save and reapplied after
	 * the description is laid out.
	 */
	int trackInfoScrollY;
	private View trackInfoView;

	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * One Toast is reused so a new message replaces the visible one instead of queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * Mirror of the title text, kept even when the view is missing so it survives recreation
	 * through instance state.
	 */
	private String statusText;

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheRefreshTask cacheTask;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Exists only after onCreateOptionsMenu has run and only when needRefreshAction is true.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show the refresh spinner made before the menu item existed;
	 * onCreateOptionsMenu honours it.
	 */
	private boolean refreshPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item or removes it.
	 */
	private boolean needRefreshAction;

	// Declare the layout manager and recycler view
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as an adapter's no-position value of -1, are ignored so they
		// never reach playTrack.
		if (position >= 0) {
			playTrack(position);
			Analytics.logEvent("Audio", "Play", "Audio179861");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setActivityTitle(R.string.Audio179861_activity_title);

		// The controls come from a ViewStub. Setting the inflated id to NO_ID keeps whatever id
		// the music_controls layout gives its own root, which applyThemeColors then looks up by
		// R.id.music_controls.
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View controlsView = controlsStub.inflate();
			if (controlsView == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		// The transport buttons are cached in fields because updatePlayPauseButtons toggles their
		// visibility later.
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

		ImageButton prev = (ImageButton)findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}

		ImageButton next = (ImageButton)findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}

		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}

		ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}

		// Initialize recycler view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// Calling this allows Recycler view to be optimized... size of a RV will not change
		recyclerView.setHasFixedSize(true);

		// A vertical linear layout; savePlaybackPosition reads the first fully visible row from
		// it, and refreshList scrolls it back there.
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Becomes true when a track-info fetch was pending at save time, so the playlist must be
		// loaded again, with no age allowance, before the fetch can use it.
		boolean requirePlaylist = false;
		// Restores every key written by onSaveInstanceState; missing keys yield false, null or the
		// given default.
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingTrack != null) {
				requirePlaylist = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				// Puts the saved now-playing text back at once, before the service reconnects.
				setTrackTitle(this.statusText);
			}

			this.refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		this.reloadOnResume = false;

		// Need to save or load the playlist?
		if (!Audio179861_PlaylistManager.isLoadingOrExpanding(this)) {
			// Only load or expand the playlist if it is loadable
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio179861_track_types, R.array.Audio179861_track_files);
			// For an expandable playlist, the saved copy is requested from the manager. The answer
			// arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
			if (this.playlistExpandable) {
				// Always make the refresh action available and try to load the playlist
				needRefreshAction = true;
				// The age allowance is 0 while track info is showing or pending, otherwise 24 *
				// 3600 * 1000 = 86,400,000 ms, one day.
				requestPlaylistLoad(showingTrackInfo || requirePlaylist ? 0 : 24 * 3600 * 1000);
			} else {
				// No expansion triggers so load the embedded playlist
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio179861/playlist_555919_531164_179861";
				expander = expander.fromResources(this, R.array.Audio179861_track_files, R.array.Audio179861_track_titles,
						R.array.Audio179861_track_descriptions, R.array.Audio179861_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = this.getPlaylistMode();
				expander.repeatMode = this.getRepeatMode();
				expander.activityClassName = this.getClass().getName();
				this.playlist = expander.build();

				refreshList();
			}
		} else {
			// The playlist manager is busy; only work out expandability on a fresh start
			if (savedInstanceState == null) {
				// Just started so we will be expandable if the playlist was
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio179861_track_types, R.array.Audio179861_track_files);
				needRefreshAction = this.playlistExpandable;
			}

			// Show refresh progress while the playlist is being expanded
			if (Audio179861_PlaylistManager.isExpanding(this)) {
				// If the options menu does not exist yet, this only sets refreshPending and the
				// spinner appears once the menu is created.
				showRefreshProgress();
			}
		}

		// This lets us adjust the volume levels using the hardware controls.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// The rotation at creation time is stored in displayRotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}
		// -1 means the icon colours come from the toolbar theme rather than from a supplied value.
		applyTheme(-1);
	}

	@Override
	protected void onStart() {
		super.onStart();

		this.playerType = PodcastPreferences.getPlayerType(this);

		// Binding happens only when neither bound nor already binding, so returning to the screen
		// reuses a live connection.
		if (!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			// Bind to the audio service so we can communicate with it.
			Intent bindIntent = new Intent("com.mivorio.dev531164.app555919.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE starts the service if needed; the connection callback then fills in
			// audioService.
			bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null, and onStop nulls it after
		// unregistering, so each start and stop pair registers and unregisters it once.
		if (this.audioServiceReceiver == null) {
			// Set up filter for receiving service actions that we care about.
			IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev531164.app555919.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev531164.app555919.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev531164.app555919.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev531164.app555919.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev531164.app555919.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				registerAppReceiver(this.audioServiceReceiver, audioServiceFilter);
			}
		}

		// Listens for the SetRingtoneService outcome broadcasts.
		if (this.setRingtoneReceiver == null) {
			// Set up filter for receiving service actions that we care about.
			IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.mivorio.dev531164.app555919.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				registerAppReceiver(this.setRingtoneReceiver, setRingtoneFilter);
			}
		}

		// Listens for the playlist manager's load, save, expand and error broadcasts;
		// PlaylistManagerReceiver handles them.
		if (this.playlistManagerReceiver == null) {
			// Set up filter for receiving playlist manager service actions that we care about.
			IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev531164.app555919.Audio179861.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.mivorio.dev531164.app555919.Audio179861.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.mivorio.dev531164.app555919.Audio179861.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.mivorio.dev531164.app555919.Audio179861.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.mivorio.dev531164.app555919.Audio179861.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				registerAppReceiver(this.playlistManagerReceiver, playlistManagerFilter);
			}
		}

		// May not have the audio service and already be playing
		// so update the play/pause buttons as well.
		updatePlaybackUi();
	}

	@Override
	protected final void applyThemeColors(int color, int iconsColor) {
		// A colour of -1 leaves the controls background unchanged; iconsColor is passed on, and -1
		// there selects the theme colours.
		if (color != -1) {
			this.controlsColor = color;
			LinearLayout llControls = (LinearLayout)findViewById(R.id.music_controls);
			if (llControls != null) {
				llControls.setBackgroundColor(this.controlsColor);
			}
		}
		applyTheme(iconsColor);
	}

	/**
	 * When iconsColor is -1 and the theme has a toolbar theme, the icon colour comes from that
	 * theme's text colour; otherwise the field keeps its previous value. Play, pause, prev, next,
	 * the title and both times take iconColor. Shuffle and repeat take the dimmer tintColor until
	 * their update methods recolour them by mode.
	 */
	private void applyTheme(int iconsColor) {
		if (iconsColor == -1) {
			int iconThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (iconThemeResId != 0) {
				this.iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, iconThemeResId));
			}
		} else {
			this.iconColor = iconsColor;
		}
		this.tintColor = this.iconColor;

		int tintResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (tintResId != 0) {
			this.tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, tintResId), this.iconColor);
		}
		ImageView playImg = (ImageView)findViewById(R.id.play);
		if (playImg != null) {
			playImg.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImg = (ImageView)findViewById(R.id.pause);
		if (pauseImg != null) {
			pauseImg.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView title = (TextView)findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(this.iconColor);
		}

		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(this.iconColor);
		}

		ImageView prevImg = (ImageView)findViewById(R.id.prev);
		if (prevImg != null) {
			prevImg.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextImg = (ImageView)findViewById(R.id.next);
		if (nextImg != null) {
			nextImg.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleImg = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleImg != null) {
			shuffleImg.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatImg = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatImg != null) {
			repeatImg.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(this.iconColor);
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The seek bar is looked up again on each call because onStop clears the field. It is enabled
	 * only when the service is playing this screen's playlist.
	 */
	private void updatePlaybackUi() {
		this.seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			// Without a service, or with the service on another playlist, the seek bar stays
			// disabled and the buttons are left as they are.
			if (this.audioService != null && isPlayingCurrentPlaylist()) {
				this.seekBar.setEnabled(true);
				// Duration and position are read only after preparation. An unprepared player
				// shows progress 0 but still gets the listener and button update below.
				if (this.audioService.isPrepared()) {
					this.seekBar.setMax(this.audioService.getDuration());
					// The title is taken from the service only when no title view is cached, which
					// is after onStop or playTrack cleared it, so a title set by a broadcast is
					// not overwritten.
					if (this.titleView == null) {
						setTrackTitle(this.audioService.getNowPlayingText());
					}

					int seekPosition = this.audioService.getPosition();
					// A position of -1 means the service has no position yet, so the display falls
					// back to 0:00.
					if (seekPosition != -1) {
						this.seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					} else {
						this.seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int totalTime = this.audioService.getDuration();
					if (totalTime != -1) {
						setTotalTime(TimeFormatter.format(totalTime));
					} else {
						setTotalTime("0:00");
					}

					if (this.audioService.isPlaying()) {
						// Starts the once-a-second refresh; positionUpdater keeps rescheduling
						// itself while the service reports playing.
						this.seekBar.postDelayed(this.positionUpdater, 1000);
					}
				} else {
					this.seekBar.setProgress(0);
				}
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only drags by the user seek the player, and only when the service holds
						// this playlist; the time label still follows the thumb either way.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(this.audioService.isPlaying());
			} else {
				this.seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Keys into the shared "AudioActivity" preferences file that stores the shuffle and repeat
	 * modes across launches.
	 */
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Reads the stored shuffle mode, defaulting to SEQUENTIAL, and ShuffleMode.valueOf throws if
	 * the stored name is unknown. The playlist, service or SEQUENTIAL fallbacks are used only when
	 * the preferences object itself is null.
	 */
	private ShuffleMode getPlaylistMode() {
		ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			String shuffleModeStr = prefs.getString(PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name());
			shuffleMode = ShuffleMode.valueOf(shuffleModeStr);
		}
		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Applies the mode to the activity playlist first, shuffling it when turning shuffle on. The
	 * service playlist then gets the same mode. It is shuffled again only when hasSameOrder
	 * reports that its order differs from the activity playlist, or when the activity has no
	 * playlist.
	 */
	private void setPlaylistMode(ShuffleMode value, String toastMsg) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = value;
			if (value == ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist svcPlaylist = null;
		if (this.audioService != null) {
			svcPlaylist = this.audioService.getPlaylist();
		}
		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = value;
			if (value == ShuffleMode.SHUFFLE) {
				if (this.playlist != null) {
					if (!svcPlaylist.hasSameOrder(this.playlist)) {
						svcPlaylist.shuffle();
					}
				} else {
					svcPlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(value);

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PLAYLIST_MODE, value.name());
				// commit writes synchronously, so a following getPlaylistMode call, for example
				// from onPrepareOptionsMenu, sees the new value.
				prefsEditor.commit();
			}
		}
		// Callers from the options menu pass null, so only the indicator button produces a toast.
		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}

	/**
	 * Shuffle on shows the icon in the active colour; any other mode resets the drawable and uses
	 * the dim tint.
	 */
	private void updateShuffleIcon(ShuffleMode shuffleMode) {
		ImageButton imgShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imgShuffle != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					imgShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imgShuffle.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					imgShuffle.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imgShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imgShuffle.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Same lookup as getPlaylistMode with OFF as the default; RepeatMode.valueOf throws on an
	 * unknown stored name.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			String repeatModeStr = prefs.getString(REPEAT_MODE, RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(repeatModeStr);
		}
		if (repeatMode == null) {
			if (this.playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (this.audioService != null) {
				repeatMode = this.audioService.getRepeatMode();
			}
			else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Pushes the mode to the service first and then to the activity playlist, so both follow the
	 * same value even when they are separate objects; then it updates the icon and persists the
	 * mode.
	 */
	private void setRepeatMode(RepeatMode value, String toastMsg) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(value);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = value;
		}
		updateRepeatIcon(value);

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(REPEAT_MODE, value.name());
				prefsEditor.commit();
			}
		}
		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable, and ALL_TRACKS keeps the plain repeat
	 * drawable but in the active colour. OFF and any other value use the plain drawable in the dim
	 * tint.
	 */
	private void updateRepeatIcon(RepeatMode repeatMode) {
		ImageView imgRepeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (imgRepeat != null) {
			switch (repeatMode) {
				case OFF:
					imgRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imgRepeat.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imgRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imgRepeat.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imgRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imgRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					imgRepeat.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imgRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imgRepeat.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Once bound, the playlists are reconciled. An empty service gets this playlist. A service
	 * holding the same tracks has its instance adopted, so the activity, adapter and service share
	 * one current index. A service holding different tracks is left alone.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// This is called when the connection with the audio service has been
			// established, giving us the object we can use to interact with the
			// service.
			audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			// A service already paused starts the blinking current-time display at once.
			if (audioService.getState() == PlaybackState.Paused) {
				if (blinkController != null) {
					blinkController.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist svcPlaylist = audioService.getPlaylist();
				if (svcPlaylist == null || svcPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					// Each hand-over resets the retry count and disables auto-play, so the service
					// does not start playing on its own.
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(svcPlaylist)) {
					playlist = svcPlaylist;
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(svcPlaylist);
					}
				}
				// A deferred request to start from the top is honoured here when refreshList ran
				// before the service was connected.
				if (reloadOnResume) {
					playTrack(0);
					reloadOnResume = false;
				}
			}
			updateShuffleIcon(getPlaylistMode());
			updateRepeatIcon(getRepeatMode());
		}

		// Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// This is called when the connection with the service disconnects unexpectedly.
			serviceBound = false;
		}
	};

	/**
	 * When connected, the cache service is stored and asked to play from the cache file; a
	 * disconnect clears the pending playlist task.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.requestPlay("Audio179861_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			pendingPlaylistTask = null;
		}
	};

	/**
	 * isSameAs compares this playlist with the service's; a true result gates nearly every UI
	 * update from the service.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Stores the first fully visible row, 0 when none is fully visible (-1), plus the playlist's
	 * player state and current index in this activity's private preferences. refreshList reads
	 * listIndex back to restore the scroll.
	 */
	private void savePlaybackPosition() {
		if (this.layoutManager != null) {
			// Get index of 1st complete item
			int listPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listPosition == -1) {
				listPosition = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", listPosition);

					// Make sure the playlist state is saved
					if (this.playlist != null) {
						prefsEditor.putString("playerState", playlist.playerState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * Exactly one of play and pause is made visible. Pause shows only when playing and the service
	 * is on this playlist, so a service playing another list still shows play here.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		if (playing && isPlayingCurrentPlaylist()) {

			if (this.playButton == null) {
				this.playButton = (ImageButton)findViewById(R.id.play);
			}
			if (this.playButton != null) {
				this.playButton.setVisibility(View.GONE);
			}

			if (this.pauseButton == null) {
				this.pauseButton = (ImageButton)findViewById(R.id.pause);
			}
			if (this.pauseButton != null) {
				this.pauseButton.setVisibility(View.VISIBLE);
			}
		} else {
			if (this.playButton == null) {
				this.playButton = (ImageButton)findViewById(R.id.play);
			}
			if (this.playButton != null) {
				this.playButton.setVisibility(View.VISIBLE);
			}

			if (this.pauseButton == null) {
				this.pauseButton = (ImageButton)findViewById(R.id.pause);
			}
			if (this.pauseButton != null) {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from task
	 * callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();

	// Toggles the current time view on and off while playback is paused
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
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
	 * Updates the seek bar and time every 1000 ms while the service reports playing. Once playback
	 * stops it does not reschedule, and the next updatePlaybackUi starts it again.
	 */
	private Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						// A position of -1 is passed to the seek bar as is; ProgressBar clamps
						// progress below 0 to 0.
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists react on restart. EXPANDED status triggers a fresh expansion,
		// and SAVED reloads the saved file with the one-day allowance; ads are refreshed first.
		if (this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio179861_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				requestPlaylistExpand();
			} else if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(24 * 3600 * 1000);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// A pending fetch is parcelled so onCreate knows the playlist is required and dialog 3 can
		// restart the fetch.
		if (this.pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingTrack);
		}

		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// saved field value is kept.
		if (this.showingTrackInfo) {
			if (this.trackInfoView != null) {
				View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					// remember the scroll position of the track info
					this.trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.refreshPending);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved unless the manager is already saving or expanding, to avoid a
		// second write against the running one.
		if (this.playlistExpandable && !Audio179861_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}

		// Unbinding clears both flags so the next onStart binds again.
		if (this.serviceBound) {
			unbindService(this.audioServiceConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}

		if (this.audioServiceReceiver != null) {
			unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.setRingtoneReceiver != null) {
			unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null) {
			unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		// Cached views are dropped so the next lookup uses the current layout; a null titleView
		// also lets updatePlaybackUi refill the title from the service.
		this.titleView = null;
		this.seekBar = null;
		// The spinner is removed here; after a restart, onCreate or onRestart shows it again if
		// expansion is still under way.
		hideRefreshProgress();
	}

	/**
	 * Every service broadcast is ignored unless the service is playing this screen's playlist, so
	 * another list's playback does not disturb this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist()) {
				if ("com.mivorio.dev531164.app555919.broadcast.STATE_CHANGED".equals(action)) {
					// A missing or unknown STATE extra is ignored.
					String stateName = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.STATE");
					if (stateName == null) {
						return;
					}
					PlaybackState playbackState;
					try {
						playbackState = PlaybackState.valueOf(stateName);
					} catch (IllegalArgumentException e) {
						return;
					}
					intent.getIntExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
					switch (playbackState) {
						case Paused:
							updatePlayPauseButtons(false);
							if (blinkController != null) {
								blinkController.start();
							}
							break;
						case Playing:
							updatePlaybackUi();
							updatePlayPauseButtons(true);
							if (blinkController != null && currentTimeView != null) {
								blinkController.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						// Preparing shows the pause button and a reset position before the track
						// starts, and takes the title from the service.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (blinkController != null && currentTimeView != null) {
								blinkController.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						case Stopped:
							// onStop may have cleared the field, so the seek bar is looked up
							// again before being reset.
							if (seekBar == null) {
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");

							updatePlayPauseButtons(false);
							if (blinkController != null && currentTimeView != null) {
								blinkController.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							// Clear the now playing text unless it already shows "No Track"
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						default:
							break;
					}
					// Rows are redrawn so the playing row's indicator follows the new state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev531164.app555919.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.mivorio.dev531164.app555919.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				} else if ("com.mivorio.dev531164.app555919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.NOW_PLAYING_TEXT");
					// An empty text becomes the "no track" placeholder. While stopped, any other
					// text is blanked unless the title already shows the placeholder.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
						// If there is no current track, use the default instead
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
					setTrackTitle(text);
				} else if ("com.mivorio.dev531164.app555919.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev531164.app555919.broadcast.ERROR".equals(action)) {
					// An error message replaces the title; a missing message leaves the title
					// unchanged.
					String extraMsg = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.ERROR_MESSAGE");
					if (extraMsg != null) {
						setTrackTitle(extraMsg);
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

	/**
	 * Matches the set-ringtone success and error actions, but takes no action for either.
	 */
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
	 * statusText is updated even when the view is missing, so the text still reaches instance
	 * state.
	 */
	private void setTrackTitle(final String text) {
		this.statusText = text;
		if (this.titleView == null) {
			this.titleView = (TextView)findViewById(R.id.track_title);
		}
		if (this.titleView != null) {
			this.titleView.setText(text);
		}
	}

	private void setCurrentTime(final String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	private void setTotalTime(final String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration-change retention is in progress; onPause resets the flag.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Maps the three RingtoneManager types to display strings and throws IllegalArgumentException
	 * for any other value, so callers must pass one of those three.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String displayName;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				displayName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				displayName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				displayName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return displayName;
	}

	/**
	 * Refuses with a toast when external storage is not mounted, no playlist exists, the index
	 * gives no item, or the item is a live stream. A phone ringtone is also refused on a device
	 * without a phone radio. Otherwise SetRingtoneService receives the item, the playlist folder
	 * and the type, and its outcome comes back by broadcast.
	 */
	private void setAsRingtone(int position, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent serviceIntent = new Intent(this, SetRingtoneService.class);
						serviceIntent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_ITEM", item);
						serviceIntent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						serviceIntent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(serviceIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The menu item's group id encodes the action and its item id carries the row position, so
	 * onContextItemSelected can recover both from the selected MenuItem. Invalid positions get no
	 * menu at all.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// A phone ringtone entry also needs a phone radio, as hasPhoneService checks.
			if (ringtoneAllowed && hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The item id is the row position, and -1 defers to the superclass. Groups 1 to 3 first obtain
	 * WRITE_SETTINGS, then storage permission, and only then set the sound. Groups 16 to 18 act
	 * only on the row that is current in the playlist the service is playing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
				case 1:
					if (ringtoneAllowed) {
						// Below API 23 canWriteSettings is always true, so the flow goes straight
						// to the storage permission check.
						if (canWriteSettings()) {
							requestStoragePermission(1, position);
						} else {
							requestWriteSettingsPermission(1, position);
						}
					}
					break;
				case 2:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							requestStoragePermission(2, position);
						} else {
							requestWriteSettingsPermission(2, position);
						}
					}
					break;
				case 3:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							requestStoragePermission(3, position);
						} else {
							requestWriteSettingsPermission(3, position);
						}
					}
					break;
				case 4:
					if (shareAllowed) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String msg = describeTrack(audioItem);
								if (msg.length() == 0) {
									// Falls back to naming the app when no track text could be
									// built.
									msg = getString(R.string.listening_to, AdsConfig.getAppName(this, appNameId));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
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
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							// pendingTrack must be set before showDialog(3), because
							// onPrepareDialog reads it to start the fetch.
							pendingTrack = audioItem;
							showDialog(3);
						}
					}
					break;
				// Download with auto-play. It goes through the bound cache service when present;
				// otherwise an explicit DOWNLOAD intent starts the service with the same uri.
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true);
							} else {
								Intent intent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev531164.app555919.extra.AUTOPLAY", true);
								startService(intent);
							}
							Analytics.logEvent("Audio", "Play", "Audio179861");
						}
					}
					break;
				// Same as group 11 but without auto-play.
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, false);
							} else {
								Intent intent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev531164.app555919.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case 13:
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case 14:
					playTrack(position);
					Analytics.logEvent("Audio", "Play", "Audio179861");
					break;
				case 15:
					playTrack(position);
					Analytics.logEvent("Audio", "Play", "Audio179861");
					break;
				case 16:
					// Pause goes out as a service intent rather than a direct call, after clearing
					// retries and auto-play, so the service handles it through its normal action
					// path.
					if (this.audioService != null && this.playlist != null) {
						if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
							this.audioService.retryCount = 0;
							this.audioService.setAutoPlay(false);
							Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 17:
					if (this.audioService != null && this.playlist != null) {
						if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
							this.audioService.retryCount = 0;
							this.audioService.setAutoPlay(false);
							Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
							startService(intent);
						}
					}
					break;
				// Resets stored progress to 0. For the playing row it also seeks the player to 0;
				// other rows are reset in the cache only, and only when the cache service is
				// bound. The adapter is redrawn only when something changed.
				case 18:
					if (this.audioService != null && this.playlist != null) {
						boolean update = false;
						if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
							this.audioService.retryCount = 0;
							this.audioService.setAutoPlay(false);
							this.audioService.seekTo(0);
							if (this.audioCacheService != null) {
								this.audioCacheService.setItemProgress(this.playlist.getUri(position), 0);
							}
							update = true;
						} else if (this.audioCacheService != null) {
							this.audioCacheService.setItemProgress(this.playlist.getUri(position), 0);
							update = true;
						}
						if (update) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Deletes the cached copy directly when the cache service is bound, else through a
				// DELETE intent.
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteItem(audioItem.uri);
							} else {
								Intent intent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DELETE", null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Builds the share text for a track. For example, title "Song", artist "A", empty album and
	 * year "1999" give "Song (A, 1999)". A remote item then gets " " and its uri appended. A
	 * missing title falls back to the uri alone. The result is always passed through the
	 * listening_to format, even when empty.
	 */
	private String describeTrack(AudioItem audioItem) {
		String title = "";
		if (audioItem != null) {
			String name = audioItem.title;
			if ((name == null || name.length() == 0)
					&& (audioItem.uri != null && audioItem.uri.length() > 0)) {
				title = audioItem.uri;
			} else if (name != null && name.length() > 0) {
				title = audioItem.title;
				// The parenthesised part is added only when at least one of artist, album or year
				// is non-empty. Its parts are joined with ", " in that order.
				if (audioItem.artist != null || audioItem.album != null || audioItem.year != null) {
					boolean artistAvailable = audioItem.artist != null && audioItem.artist.length() > 0;
					boolean albumAvailable = audioItem.album != null && audioItem.album.length() > 0;
					boolean yearAvailable = audioItem.year != null && audioItem.year.length() > 0;

					if (artistAvailable || albumAvailable || yearAvailable) {
						title += " (";
						if (artistAvailable) {
							title += audioItem.artist;
							if (albumAvailable) {
								title += ", " + audioItem.album;
							}
							if (yearAvailable) {
								title += ", " + audioItem.year;
							}
						} else if (albumAvailable) {
							title += audioItem.album;
							if (yearAvailable) {
								title += ", " + audioItem.year;
							}
						} else if (yearAvailable) {
							title += audioItem.year;
						}
						title += ")";
					}
				}
				if (audioItem.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, title);
	}

	@Override
	public final String[] getActivityClasses() {
		// Activity class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return "Audio";
	}

	@Override
	protected final boolean shouldShowAds() {
		// Ads follow the shared static helper's setting for the key "none".
		return sharedHelper.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When sharing is on, share is forced into the action bar with its icon; otherwise the
		// item is removed from the inflated menu.
		if (shareMenuShown) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Get the refresh action. Its state is retained so restore it
		// and finally, restart the animation if it was in progress.
		if (this.needRefreshAction) {
			// The refresh item is kept so showRefreshProgress can swap in a spinner. A spinner
			// requested before the menu existed is applied now.
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.refreshPending) {
				showRefreshProgress();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Runs each time the menu opens and checks the radio items that match the stored shuffle and
	 * repeat modes, so changes made with the indicator buttons show up here.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu submenu = shuffleMenu.getSubMenu();
			if (submenu != null) {
				ShuffleMode shuffleMode = getPlaylistMode();
				// Any mode other than SEQUENTIAL checks the "on" item.
				MenuItem shuffleModeItem =
						submenu.findItem(shuffleMode == ShuffleMode.SEQUENTIAL
								? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (shuffleModeItem != null) {
					shuffleModeItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu submenu = repeatMenu.getSubMenu();
			if (submenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int repeatMenuItemId;
				switch (repeatMode) {
					case OFF:
						repeatMenuItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						repeatMenuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatMenuItemId = R.id.repeat_mode_all;
						break;
					default:
						repeatMenuItemId = R.id.repeat_mode_off;
						break;
				}
				MenuItem repeatModeItem = submenu.findItem(repeatMenuItemId);
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Menu actions. The shuffle cases leave handled false, so the superclass also receives those
	 * items. The repeat cases take effect only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.share:
				String msg = "";
				// With a prepared service, the share text is the service's now-playing text,
				// unless that is the placeholder, plus the uri of a remote current item. Otherwise
				// it describes the playlist's current item, and the app name is the last fallback.
				if (this.audioService != null && this.audioService.isPrepared()) {
					String title = this.audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						msg = getString(R.string.listening_to, title);
					}

					AudioItem audioItem = this.audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (msg.length() > 0) {
							msg += " ";
						}
						msg += audioItem.uri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					msg = describeTrack(this.playlist.getCurrentItem());
				}
				if (msg.length() == 0) {
					msg = getString(R.string.listening_to, AdsConfig.getAppName(this, appNameId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.stop:
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				handled = true;
				break;
			case R.id.refresh:
				// Make sure the playlist state is saved
				savePlaybackPosition();
				// Start expanding the playlist in the background
				requestPlaylistExpand();
				Analytics.logEvent("Audio", "Refresh", "Audio179861");
				Analytics.logEvent("Audio", "Refresh", null);
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	// Start the playlist save process in the background
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev531164.app555919.Audio179861.PlaylistManager.action.SAVE", null, this, Audio179861_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179861_playlist.json");
		Audio179861_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	// Queue a load request for the playlist
	private void requestPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev531164.app555919.Audio179861.PlaylistManager.action.LOAD", null, this, Audio179861_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179861_playlist.json");
		intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	// Start the playlist expand process in the background
	private void requestPlaylistExpand() {
		Intent intent = new Intent("com.mivorio.dev531164.app555919.Audio179861.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio179861_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio179861/playlist_555919_531164_179861";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = getClass().getName();
		Audio179861_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio179861_track_files);
		intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio179861_track_titles);
		intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio179861_track_descriptions);
		intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio179861_track_types);
		intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179861_playlist.json");
		intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshProgress();
	}

	/**
	 * The first call creates the adapter with this activity as all three listeners; later calls
	 * swap the playlist into the existing adapter. The list then scrolls to the row saved by
	 * savePlaybackPosition, defaulting to 0.
	 */
	private void refreshList() {
		if (this.recyclerView != null) {
			if (this.recyclerView.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio179861);
				this.recyclerView.setAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(this.playlist);
				}
			}

			// Restore the last position in the list the user looked at
			// from the previous instance of the activity
			int listPosition = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				listPosition = prefs.getInt("listIndex", 0);
				if (this.layoutManager != null) {
					this.layoutManager.scrollToPosition(listPosition);
				}
			}

			// A deferred restart plays track 0 when the service is stopped, or when it is paused
			// on a different playlist. The flag is then cleared only if the service and playlist
			// were available, so otherwise the connection callback handles it.
			if (this.reloadOnResume && this.playlist != null && this.audioService != null) {
				boolean playingCurrent = this.playlist.isSameAs(audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !playingCurrent)) {
					playTrack(0);
				}
				this.reloadOnResume = false;
			}
		}
	}

	/**
	 * The current index is set even without a service, so the list highlights the chosen row. Only
	 * with a service is the playlist handed over and a play intent carrying TRACK_INDEX sent.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem)adapter.getItem(position);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX", position);
				startService(intent);

				// Clearing the cached title view makes updatePlaybackUi fetch the new now-playing
				// text.
				this.titleView = null;
				if (!serviceBound) {
					serviceBinding = true;
					// When not yet bound, the play intent is also used to bind, and the connection
					// callback refreshes the UI once bound.
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * Empty or null messages are skipped; otherwise the single reused toast gets the new text.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(text);
				this.toast.show();
			}
		}
	}

	/**
	 * Dialog 2 holds the track info, and its inflated view is kept in trackInfoView so
	 * onPrepareDialog can fill it. Dialog 3 is the indeterminate progress shown while metadata is
	 * fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2: // show track info
				this.trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Closing the info dialog either way clears showingTrackInfo, so
								// instance state stops saving its scroll offset.
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			case 3: // show progress while track info is fetched
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling aborts the fetch and removes dialog 3, so the next request
						// creates a fresh dialog and onPrepareDialog starts a new task.
						if (Audio179861.this.infoTask != null) {
							Audio179861.this.infoTask.cancel(true);
							Audio179861.this.infoTask = null;
							Audio179861.this.pendingTrack = null;
							Audio179861.this.removeDialog(3);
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

	/**
	 * The Activity calls this on every showDialog. For dialog 2 it copies the trackInfo fields
	 * into the view and hides a section's heading, rule and text when its string is empty. For
	 * dialog 3 it starts the fetch for pendingTrack.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (this.showingTrackInfo) {
				if (this.trackInfoView != null) {
					TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
							textView.setText(this.trackInfoTitle);
						} else {
							// A missing title shows a placeholder string instead of an empty line.
							textView.setText(getString(R.string.track_has_no_title));
						}
					}

					View header = this.trackInfoView.findViewById(R.id.artist_heading);
					View item = this.trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
					if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
						if (header != null) {
							header.setVisibility(View.VISIBLE);
						}
						if (item != null) {
							item.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(this.trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (header != null) {
							header.setVisibility(View.GONE);
						}
						if (item != null) {
							item.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					header = this.trackInfoView.findViewById(R.id.album_heading);
					item = this.trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
					if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
						if (header != null) {
							header.setVisibility(View.VISIBLE);
						}
						if (item != null) {
							item.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(this.trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (header != null) {
							header.setVisibility(View.GONE);
						}
						if (item != null) {
							item.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					header = this.trackInfoView.findViewById(R.id.year_heading);
					item = this.trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
					if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
						if (header != null) {
							header.setVisibility(View.VISIBLE);
						}
						if (item != null) {
							item.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(this.trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (header != null) {
							header.setVisibility(View.GONE);
						}
						if (item != null) {
							item.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					header = this.trackInfoView.findViewById(R.id.shoutcast_heading);
					item = this.trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
					if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
						if (header != null) {
							header.setVisibility(View.VISIBLE);
						}
						if (item != null) {
							item.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(this.trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (header != null) {
							header.setVisibility(View.GONE);
						}
						if (item != null) {
							item.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					header = this.trackInfoView.findViewById(R.id.description_heading);
					item = this.trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
					if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
						if (header != null) {
							header.setVisibility(View.VISIBLE);
						}
						if (item != null) {
							item.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(this.trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after the dialog's layout pass; an
								// immediate scrollTo on an unmeasured view would have nothing to
								// scroll.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (header != null) {
							header.setVisibility(View.GONE);
						}
						if (item != null) {
							item.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == 3) {
			// The fetch path depends on the item. Live streams go through MetadataFetchTask,
			// assets through AssetInfoTask on an AssetFileDescriptor, and other uris through
			// StreamInfoTask. Each result comes back to a listener that fills the fields and shows
			// dialog 2.
			if (this.pendingTrack != null) {
				if (this.pendingTrack.type.isLiveStream()) {
					// A stream whose uri matches lastBadHtml skips the network and shows the info
					// dialog with empty metadata straight away.
					if (isDifferentFromLastBad(this.pendingTrack.uri)) {
						final AudioItem origAudioItem = this.pendingTrack;
						this.pendingTrack = origAudioItem;
						MetadataLoadListener callback = new MetadataLoadListener(this, origAudioItem);
						MetadataFetchTask task = new MetadataFetchTask(callback);
						this.infoTask = task;
						task.execute(origAudioItem.uri);
					} else {
						showTrackInfo(this.pendingTrack, TrackMetadata.empty());
					}
				} else {
					final AudioItem origAudioItem = this.pendingTrack;
					this.pendingTrack = origAudioItem;
					TrackInfoCallback callback = new TrackInfoCallback(this, origAudioItem);
					if (origAudioItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						this.infoTask = task;
						String audioUri;
						try {
							// Asset paths are the playlist folder joined to the item uri, for
							// example folder "audio" and uri "a.mp3" give "audio/a.mp3"; without a
							// folder the uri is used alone.
							audioUri = origAudioItem.uri;
							String audioFolder = this.playlist != null ? this.playlist.folder : null;
							if (audioFolder != null && audioFolder.length() > 0) {
								audioUri = audioFolder + "/" + audioUri;
							}
							task.execute(getAssets().openFd(audioUri));
						} catch (IOException e) {
							// When the asset cannot be opened, the task and pending track are
							// cleared and IoErrorRunnable shows the info dialog without metadata,
							// through the handler.
							e.printStackTrace();
							this.infoTask = null;
							this.pendingTrack = null;

							if (handler != null) {
								handler.post(new IoErrorRunnable(this, origAudioItem));
							}
						}
					} else {
						StreamInfoTask task = new StreamInfoTask(callback);
						this.infoTask = task;
						task.execute(origAudioItem.uri);
					}
				}
			} else {
				// No pending track, as after a cancel or a failed restore, posts a runnable that
				// removes the progress dialog and shows an error toast.
				if (handler != null) {
					handler.post(new NullItemRunnable(this));
				}
				Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	/**
	 * The task and pending track are cleared at once; the dialog work is posted to the UI-thread
	 * handler. Real metadata, anything but the empty sentinel, adds the song title under the item
	 * title. It also builds a status block of online/offline (status != 0), current and unique
	 * listeners, peak, maximum and bitrate, one per line.
	 */
	private void showTrackInfo(final AudioItem origAudioItem, final TrackMetadata metadata) {
		this.infoTask = null;
		this.pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					if (metadata != null && metadata != TrackMetadata.empty()) {
						String lineBreak = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = origAudioItem.title + lineBreak + lineBreak + metadata.getSongTitle();
						} else {
							trackInfoTitle = origAudioItem.title;
						}
						trackInfoShoutcast = (metadata.status != 0 ? getString(R.string.metadata_status_online) :
									getString(R.string.metadata_status_offline)) + lineBreak
								+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineBreak
								+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineBreak
								+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineBreak
								+ getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackInfoTitle = origAudioItem.title;
						trackInfoShoutcast = "";
					}
					// Live-stream info has no artist, album or year, so those sections are blanked
					// and hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = origAudioItem.description;
					trackInfoScrollY = 0;
					Audio179861.this.showingTrackInfo = true;
					showDialog(2);
					// Logs whether the uri matched the last bad one; MetadataLoadListener may
					// already have recorded it before this runnable ran.
					if (isDifferentFromLastBad(origAudioItem.uri)) {
						Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
					} else {
						Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
					}
				}
			});
		}
	}

	/**
	 * A null uri counts as not different, so it is treated like the last bad one.
	 */
	private boolean isDifferentFromLastBad(String aUrl) {
		return aUrl != null && !aUrl.equals(this.lastBadHtml);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels any running fetch so it does not report back to a destroyed activity, and stops
		// the blink timer.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrack = null;
		this.audioService = null;
		if (blinkController != null) {
			blinkController.stop();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position and current track are saved on every pause, not only when stopping.
		savePlaybackPosition();
		this.retainingInstance = false;
	}

	/**
	 * For play, the service gets this playlist and plays its current index, or 0 when there is no
	 * playlist. Prev and next go through the service only when it plays this playlist; otherwise
	 * they just move the local playlist's index and redraw the rows.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (this.audioService != null) {
					// Update the audio service playlist
					this.audioService.setPlaylist(playlist);
					this.audioService.retryCount = 0;

					Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					intent.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
					startService(intent);
					Analytics.logEvent("Audio", "Play", "Audio179861");
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					startService(intent);
				}
			} else if (id  == R.id.stop) {
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
					startService(intent);
				} else if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
					startService(intent);
				} else if (this.playlist != null) {
					this.playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, with a toast
				// naming the new state.
				if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				RepeatMode repeatMode = getRepeatMode();
				// The repeat indicator cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast
				// each step.
				switch (repeatMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Reacts to the playlist manager's broadcasts. Load and expand results replace `playlist`,
	 * PLAYLIST_NOT_LOADED falls back to expanding, and an expansion error removes the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev531164.app555919.Audio179861.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Evaluated before `playlist` is replaced, because it compares the service's
				// playlist with the old one.
				boolean replaceServicePlaylist = this.shouldHandleEvent();

				// The stored modes are read first and applied to the loaded playlist, so
				// preferences override whatever modes the saved file held.
				RepeatMode currentRepeatMode = getRepeatMode();
				ShuffleMode currentShuffleMode = getPlaylistMode();

				Playlist loadedPlaylist = Audio179861_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;

					syncPlaylistWithService();
					refreshList();
					updateShuffleIcon(getPlaylistMode());
					updateRepeatIcon(getRepeatMode());

					// The loaded playlist, now carrying the synced index and current modes, is
					// written back through the manager.
					savePlaylist();

					// Hand our playlist to the service if it held the same tracks before loading
					if (replaceServicePlaylist) {
						// audioService is non-null here, because shouldHandleEvent returns true
						// only when a service exists.
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					updatePlaybackUi();
					if (audioService != null) {
						// A service paused on this playlist restarts the blinking time display.
						if (isPlayingCurrentPlaylist() && audioService.getState() == PlaybackState.Paused) {
							if (blinkController != null) {
								blinkController.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev531164.app555919.Audio179861.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing was loaded so expand the playlist instead
				requestPlaylistExpand();
			} else if ("com.mivorio.dev531164.app555919.Audio179861.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				boolean replaceServicePlaylist = this.shouldHandleEvent();
				RepeatMode currentRepeatMode = getRepeatMode();
				ShuffleMode currentShuffleMode = getPlaylistMode();

				Playlist loadedPlaylist = Audio179861_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;

					syncPlaylistWithService();
					refreshList();
					updateShuffleIcon(getPlaylistMode());
					updateRepeatIcon(getRepeatMode());

					// Hand our playlist to the service if it held the same tracks before expanding
					if (replaceServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				// The spinner is hidden even when the manager's slot held no playlist.
				hideRefreshProgress();
			} else if ("com.mivorio.dev531164.app555919.Audio179861.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.mivorio.dev531164.app555919.Audio179861.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS");
				if (status != null) {
					// PlaylistStatus.valueOf throws on an unknown status name; only
					// ERROR_EXPANDING has an effect.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}

		/**
		 * Returns false with no service, true when the service holds no playlist, and otherwise
		 * whether the service's playlist has the same tracks as the current `playlist`.
		 */
		private boolean shouldHandleEvent() {
			boolean replaceServicePlaylist = false;
			if (audioService != null) {
				if (audioService.getPlaylist() != null) {
					// The service holds a playlist; replace it only if it has the same tracks as ours.
					replaceServicePlaylist = audioService.getPlaylist().isSameAs(playlist);
				} else {
					// Nothing was playing so no problem.
					replaceServicePlaylist = true;
				}
			}
			return replaceServicePlaylist;
		}

		/**
		 * Carries the service's playback position into the new playlist before handing it over. A
		 * service playlist with different tracks ends the method early, so the service keeps its
		 * own list. When the service has no playlist, the new one is handed over directly.
		 */
		private void syncPlaylistWithService() {
			if (audioService != null && playlist != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist != null) {
					Playlist.prepare();
					// When the lists already match, the index is left alone and only the player
					// state is copied; the lookup below runs only for same tracks in a different
					// arrangement.
					if (!audioServicePlaylist.matches(playlist)) {
						if (!audioServicePlaylist.isSameAs(playlist)) {
							return;
						}
						// Example: the service's index is 3, but its item 3 is not the item it is
						// playing. The playing item is then searched in the new playlist, first by
						// object with indexOf and then by uri; found at 5, it makes 5 the current
						// index.
						int trackIndex = audioServicePlaylist.getCurrentIndex();
						AudioItem audioItem;
						if (trackIndex != -1) {
							audioItem = audioServicePlaylist.getItem(trackIndex);
							if (!AudioItem.areSame(audioItem, audioService.getCurrentItem())) {
								audioItem = audioService.getCurrentItem();
								trackIndex = audioItem != null ? playlist.indexOf(audioItem) : -1;
								if (trackIndex == -1) {
									trackIndex = audioItem != null ? playlist.indexOfUri(audioItem.uri) : -1;
								}
							}
						} else {
							audioItem = audioService.getCurrentItem();
							trackIndex = audioItem != null ? playlist.indexOf(audioItem) : -1;
							if (trackIndex == -1) {
								trackIndex = audioItem != null ? playlist.indexOfUri(audioItem.uri) : -1;
							}
						}
						// A track that is not found leaves -1, which fails isValidIndex, so the
						// new playlist keeps its own current index.
						if (playlist.isValidIndex(trackIndex)) {
							playlist.setCurrentIndex(trackIndex);
						}
					}
					playlist.playerState = audioService.getState();
				}
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
			}
		}
	}

	/**
	 * The pending code and row are stored first, since every asynchronous branch reads them later.
	 * Without storage permission, a rationale dialog may come before the system request, whose
	 * result reaches onRequestPermissionsResult. When permission is already granted, the sound is
	 * set at once and the pending state cleared.
	 */
	private void requestStoragePermission(int requestCode, int position) {
		pendingPermissionCode = requestCode;
		pendingTrackIndex = position;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio179861.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:

										// Declining the rationale dialog drops the pending request
										// entirely.
										pendingPermissionCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			switch (requestCode) {
				case 1:
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Before API 23 writing system settings needs no runtime grant, so this returns true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Shows a confirmation, then opens the system write-settings screen for this package with
	 * request code 50. onActivityResult continues the flow from there.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position) {
		pendingPermissionCode = requestCode;
		pendingTrackIndex = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent sysIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								sysIntent.setData(Uri.parse("package:com.mivorio.dev531164.app555919"));
								startActivityForResult(sysIntent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only an explicit PHONE_TYPE_NONE means
	 * no phone service.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the write-settings screen, the flow continues to the storage check only if the
		// grant was given and a request is still pending; otherwise the pending state is cleared.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
					requestStoragePermission(pendingPermissionCode, pendingTrackIndex);
				}
			} else {
				pendingPermissionCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the context-menu group, so 1, 2 and 3 map to ringtone, notification
		// and alarm. A denial or an empty result array does nothing.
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
		// The pending state is cleared after every result, granted or not.
		this.pendingPermissionCode = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Reconciles the cache service's entries with the playlist on a worker thread and returns
	 * whether any entry changed. When the service playlist matches, it also syncs play states:
	 * queued items may start downloading, stale playing entries become STOPPED, and the current
	 * item takes the service's state.
	 */
	final class CacheRefreshTask extends AsyncTask<Object, Object, Object> {
		// automatically done on worker thread (separate from UI thread)
		@Override
		protected final Object doInBackground(final Object... params) {
			boolean dirty = false;
			if (playlist != null && audioCacheService != null) {
				final boolean keep = CacheSettings.isCacheEnabled();
				final boolean autodownload = CacheSettings.isAutoDownloadEnabled();
				if (audioService != null) {
					boolean playing = playlist.isSameAs(audioService.getPlaylist());
					AudioItem currentItem = playing ? audioService.getCurrentItem() : AudioItem.empty();

					// The loop checks isCancelled on each pass, so onStop's cancel(true) ends it
					// between items.
					for (int i = 0, count = playlist.size(); i < count && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.matches(currentItem);

							if (audioCacheService.contains(uri)) {
								// Drop the cache entry when its local file is gone or files are not kept
								CacheItem cacheItem = audioCacheService.getItem(uri);
								// A saved entry counts as present only when files are kept and its
								// local path still exists; otherwise its saved mark is cleared.
								if (cacheItem.saved) {
									boolean stillExists = false;
									if (keep && audioCacheService != null && uri != null && uri.length() > 0) {
										stillExists = new File(audioCacheService.getPath(uri)).exists();
									}
									if (!stillExists) {
										// Local file does not exist so delete entry
										audioCacheService.setSaved(uri, false);
										dirty = true;
									}
								}

								// Request download if queued and auto-download is enabled
								CacheItem.CacheState status = cacheItem.state;
								// Queued items start downloading only with auto-download on, and
								// never for live streams or non-downloadable items.
								if (autodownload && status == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										audioCacheService.download(item.uri, false, false);
									}
								} else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
									// An entry still marked playing or streaming is set to STOPPED
									// unless it is the item the service is actually playing from
									// this list.
									if (!playing || !isCurrent) {
										audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										dirty = true;
									}
								}
							}

							// Update current item's cache state from service only if playing
							if (playing && isCurrent) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										dirty = true;
									} else {
										audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										dirty = true;
									}
								} else if (audioService.isPaused()) {
									audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									dirty = true;
								}
							}
						}
					}
				} else {
					// Just delete entries whose local files no longer exist
					for (int i = 0, count = playlist.size(); i < count && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (audioCacheService.contains(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);
								if (cacheItem.saved) {
									boolean stillExists = false;
									// Local file will still exist if keeping local files
									if (keep && audioCacheService != null && uri != null && uri.length() > 0) {
										stillExists = new File(audioCacheService.getPath(uri)).exists();
									}
									if (!stillExists) {
										// Local file does not exist so delete entry
										audioCacheService.setSaved(uri, false);
										dirty = true;
									}
								}
							}
						}
					}
				}
			}
			return new Boolean(dirty);
		}

		// can use UI thread here
		@Override
		protected final void onPostExecute(final Object result) {
			// Rows are redrawn only when the task finished uncancelled and something changed.
			Boolean dirty = (Boolean)result;
			if (!this.isCancelled()) {
				if (dirty && recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		// can use UI thread here
		@Override
		protected final void onCancelled() {}
	}

	/**
	 * The same click listener serves both buttons, and each caller switches on the button value;
	 * back or an outside tap goes to the cancel listener.
	 */
	private void showConfirmDialog(final String message,
								   final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Replaces the refresh item's view with an indeterminate progress layout. Without the item
	 * yet, it only records the request in refreshPending for onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			this.refreshPending = false;
		} else {
			// Note that the action item is not yet available
			this.refreshPending = true;
		}
	}

	/**
	 * Restores the normal refresh icon when the item exists and always clears the pending flag, so
	 * a later menu creation does not show a stale spinner.
	 */
	private void hideRefreshProgress() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.setActionView(this.refreshMenuItem, null);
		}
		this.refreshPending = false;
	}

	/**
	 * Listener for live-stream metadata. Content reported with type -3 or -1 is stored as
	 * lastBadHtml, which isDifferentFromLastBad then compares stream uris against.
	 */
	final class MetadataLoadListener implements TrackInfoListener {

	    /**
	     * Outer instance of {@link Audio179861}.
	     */
	    final Audio179861 activity;

	    /**
	     * Track for which metadata is being fetched.
	     */
	    final AudioItem track;

	    /**
	     * Creates a new listener.
	     * @param o the owner.
	     * @param t the track for which metadata is being fetched.
	     */
	    MetadataLoadListener(final Audio179861 activity, final AudioItem track) {
	        this.activity = activity;
	        this.track = track;
	    }

	    public final void onContentLoaded(final String metadatacontent, final int metadatacontenttype) {
	        switch(metadatacontenttype) {
	            case -3:
	            case -1:
	            {
	                activity.lastBadHtml = metadatacontent;
	                break;
	            }
	            default:
	                break;
	        }
	    }

	    @Override
	    public final void onTrackInfo(final TrackMetadata metadata) {
	        // Null metadata records the track's uri as the last bad one, through type -1, before
	        // the info dialog is still shown.
	        if (metadata == null) onContentLoaded(track.uri, -1);
	        activity.showTrackInfo(track, metadata);
	    }

	}

	/**
	 * Listener for asset and stream metadata. It fills title, artist, album and year, using blanks
	 * when metadata is null, clears the status block, takes the description from the item, and
	 * shows dialog 2 directly.
	 */
	final class TrackInfoCallback implements TrackInfoListener {

	    /**
	     * Outer instance of {@link Audio179861}.
	     */
	    final Audio179861 activity;

	    /**
	     * Track for which metadata is being fetched.
	     */
	    final AudioItem track;

	    /**
	     * Creates a new callback.
	     * @param o the owner.
	     * @param t the track for which metadata is being fetched.
	     */
	    TrackInfoCallback(final Audio179861 activity, final AudioItem track) {
	        this.activity = activity;
	        this.track = track;
	    }

	    @Override
	    public final void onTrackInfo(TrackMetadata metadata) {
	        activity.removeDialog(3);
	        activity.trackInfoTitle = track.title;
	        if (metadata != null) {
	            activity.trackInfoArtist = metadata.artist;
	            activity.trackInfoAlbum = metadata.album;
	            activity.trackInfoYear = metadata.year;
	        } else {
	            activity.trackInfoArtist = "";
	            activity.trackInfoAlbum = "";
	            activity.trackInfoYear = "";
	        }
	        activity.trackInfoShoutcast = "";
	        activity.trackInfoDescription = track.description;
	        activity.showingTrackInfo = true;
	        activity.showDialog(2);
	        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	    }

	}

	/**
	 * Shown when an asset cannot be opened: dialog 2 appears with only the item's title and
	 * description.
	 */
	final class IoErrorRunnable implements Runnable {

	    /**
	     * Outer instance of {@link Audio179861}.
	     */
	    final Audio179861 activity;

	    /**
	     * Track for which metadata is being fetched.
	     */
	    final AudioItem track;

	    /**
	     * Creates a new runnable which handles errors extracting metadata.
	     * @param o the owner.
	     * @param t the track for which metadata is being fetched.
	     */
	    IoErrorRunnable(final Audio179861 activity, final AudioItem track) {
	        this.activity = activity;
	        this.track = track;
	    }

	    @Override
	    public final void run() {
	        activity.removeDialog(3);
	        activity.trackInfoTitle = track.title;
	        activity.trackInfoArtist = "";
	        activity.trackInfoAlbum = "";
	        activity.trackInfoYear = "";
	        activity.trackInfoShoutcast = "";
	        activity.trackInfoDescription = track.description;
	        activity.showingTrackInfo = true;
	        activity.showDialog(2);
	        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	    }

	}

	/**
	 * Removes the progress dialog and reports with a toast that track info is unavailable.
	 */
	final class NullItemRunnable implements Runnable {

	    /**
	     * Outer instance of {@link Audio179861}.
	     */
	    final Audio179861 activity;

	    /**
	     * Creates a new runnable which handles errors extracting metadata.
	     * @param o the owner.
	     */
	    NullItemRunnable(final Audio179861 activity) {
	        this.activity = activity;
	    }

	    @Override
	    public final void run() {
	        activity.removeDialog(3);
	        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	    }

	}
}
