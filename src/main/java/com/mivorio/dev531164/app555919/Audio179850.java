/*
 * Runs an audio player screen: it lists a playlist in a RecyclerView, binds to AudioService to
 * play it, and mirrors the service's state in play and pause buttons, a seek bar, time labels and
 * a title line. The playlist is either built in place from resource arrays or, when those
 * resources are expandable, obtained from Audio179850_PlaylistManager. That manager is sent LOAD,
 * EXPAND and SAVE intents and answers with broadcasts that PlaylistManagerReceiver handles.
 * onStart binds the service and registers the receivers and onStop saves, unbinds and unregisters,
 * so broadcast-driven UI updates only arrive between those two calls. Shuffle and repeat modes
 * live in shared preferences and are copied onto both this activity's playlist and the service's.
 * Ringtone-type context actions first pass a WRITE_SETTINGS step and then a storage permission
 * step, carrying the waiting request in pendingType and pendingTrackIndex.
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
 * Implements the click, context-menu and item-click callbacks itself, so onClick sees the player
 * buttons and the adapter reports row clicks and row menus straight back to this activity.
 */
public class Audio179850 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    // Cleared in onPause and set when onRetainCustomNonConfigurationInstance is called.
    private boolean retainingConfig;

    private static boolean firstRun = true;

    /**
     * Static, so every instance of this activity shares one helper; shouldShowAds asks it whether
     * ads are enabled for the key "none".
     */
    private static MivorioActivity.AdHelper licenseChecker = new MivorioActivity.AdHelper();

    /**
     * Passed unchanged to AdsConfig.getAppName when a share message needs the app name; nothing in
     * this class changes it from -1.
     */
    int appNameId = -1;
    /**
     * Holds the last window color given to applyThemeColors, and is painted onto the music
     * controls layout whenever that color is not -1.
     */
    private int layoutColor;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved
     * under "StatusText", restored in onCreate, and compared with the no_track string by the
     * Stopped and NOW_PLAYING_TEXT_CHANGED branches of AudioServiceReceiver.
     */
    private String statusText;

    /**
     * Set when audioConnection receives the binder and cleared in onDestroy; clicks and broadcasts
     * can arrive before binding completes, so most uses check it for null first.
     */
    private AudioService audioService;

    /**
     * Connection callback for AudioService; it is passed to bindService in onStart and
     * playTrackAt, and unbindService in onStop.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceConnected = true;
            // The UI is refreshed before the playlists are reconciled, so the buttons and seek bar
            // reflect the service as soon as it is reachable.
            updatePlayerUi();
            // A service that is already paused makes the current time label blink, matching what
            // the Paused broadcast does.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }
            // Adopt the service playlist when it matches ours; if the service has no playlist, hand ours to it.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    // Found a playlist
                    if (playlist.isSameAs(serviceList)) {
                        // Replace our playlist with the service playlist so that we have an up to date playlist.
                        playlist = serviceList;
                        // Every hand-off of a playlist in this class resets retryCount to 0 and
                        // turns autoplay off on the service in this same order.
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        // Refresh the display, the currently playing track may have changed.
                        PlaylistAdapter adapter;
                        // The adapter may still be null here when the playlist has not been loaded
                        // yet; refreshList creates it later.
                        adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // The service playlist is empty, so store ours in the service.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                // A flagged refresh starts playback at the first track once, and the flag is
                // cleared so a later reconnect does not restart it.
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }
            // Indicators are redrawn from the modes stored in preferences, not from the service's
            // list, because getShuffleMode and getRepeatMode read preferences first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy, so
        // callers relying on isPlayingOwnPlaylist still see the old object.
        public void onServiceDisconnected(ComponentName name) {
            serviceConnected = false;
        }
    };

    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Connection for AudioCacheService; once connected it stores the service and asks it to play
     * CACHE_FILE.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.requestPlay(CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingLoader = null;
        }
    };
    /**
     * Background reconciliation of cache entries with the playlist; onStop cancels it and drops
     * the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Non-null only while the options menu contains the refresh action; showRefreshSpinner and
     * hideRefreshSpinner change its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed; onCreateOptionsMenu replays it and
     * it is saved across recreation.
     */
    private boolean refreshSpinnerPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set true whenever the
     * playlist resources are expandable.
     */
    private boolean refreshAvailable;

    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Request type waiting on a permission, one of RINGTONE_PERMISSION, NOTIFICATION_PERMISSION or
     * ALARM_PERMISSION; -1 means nothing is waiting.
     */
    private int pendingType = -1;
    /**
     * Playlist position of the waiting request; -1 means none. Both pending fields are set and
     * cleared together.
     */
    private int pendingTrackIndex = -1;

    /**
     * Reloaded from PodcastPreferences in every onStart so a change made elsewhere takes effect on
     * return.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the previous one
     * instead of stacking another toast.
     */
    private Toast toast = null;

    /**
     * File name handed to cacheService.requestPlay when the cache service connects.
     */
    private final static String CACHE_FILE = "Audio179850_cache.dat";

    /**
     * Codes 1 to 3 serve both as pendingType values and as requestPermissions request codes, so
     * onRequestPermissionsResult can map a code straight back to a ringtone type.
     */
    private final static int RINGTONE_PERMISSION = 1;
    private final static int NOTIFICATION_PERMISSION = 2;
    private final static int ALARM_PERMISSION = 3;
    /**
     * Request code for the system write-settings screen; its result comes back in
     * onActivityResult.
     */
    private final static int SETTINGS_PERMISSION = 50;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True when the track resources need expanding by the playlist manager; it selects the load
     * path in onCreate and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Cleared in onCreate; when true, refreshList and onServiceConnected start playback from index
     * 0 and then clear it.
     */
    private boolean pendingRefresh;

    /**
     * Created with the activity, so posted runnables run on the looper of the thread that
     * constructed it.
     */
    private final Handler handler = new Handler();

    // Color of the main player controls.
    private int primaryColor = 0xdfffffff;
    // Color of the shuffle and repeat indicators.
    private int secondaryColor = 0xdfffffff;

    /**
     * Set only by onServiceConnected and cleared on disconnect or onStop; together with
     * serviceBinding it keeps onStart from binding twice.
     */
    private boolean serviceConnected = false;
    private boolean serviceBinding = false;

    /**
     * While these three flags are false, onCreateItemContextMenu adds no ringtone, notification or
     * alarm entry and onContextItemSelected ignores those groups.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Gates the per-track share entry in the context menu and its handler.
     */
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned to the action bar or
     * removed.
     */
    private boolean shareMenuEnabled = true;

    // Display info about the track while showing the info dialog.
    boolean showingTrackInfo;
    /**
     * Inflated by onCreateDialog(2), filled by onPrepareDialog(2), and read by onSaveInstanceState
     * to save the description scroll position.
     */
    private View trackInfoView;
    /**
     * The track info strings are saved and restored across recreation so the info dialog shows the
     * same text after a rotation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched; stored as a parcelable so onPrepareDialog(3) can restart
     * the fetch after the activity is recreated.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info fetch; cancelled by the progress dialog's cancel listener and by onDestroy, and
     * cleared when a result or error arrives.
     */
    Cancellable trackInfoTask;
    /**
     * Vertical scroll of the description, restored after the dialog is laid out and reset to 0 for
     * each newly fetched track.
     */
    int trackInfoScrollY;
    // URI whose track info is not fetched again.
    volatile String lastBadHtml;
    /**
     * Toggled on every blink tick; it holds the visibility to apply on the next tick.
     */
    private boolean blinkVisible = false;
    /**
     * Both time views are looked up lazily by setCurrentTimeText and setTotalTimeText and then
     * cached.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Looked up again in each updatePlayerUi and set to null in onStop, which also stops
     * progressUpdater from rescheduling.
     */
    private SeekBar seekBar;
    /**
     * Play and pause buttons are cached on first lookup; updatePlayPauseButtons shows exactly one
     * of them.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Text view that shows the status text of the current track.
    private TextView trackTitleView;

    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader pendingLoader;

    /**
     * Rotation of the default display, recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Each tick flips the current time label: blinkVisible starts false, so the first tick hides
     * it and sets the flag true, the second shows it again, and so on. It is started when paused
     * and stopped on Playing, Stopped, Preparing and in onDestroy.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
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
     * Keeps the seek bar and time label moving: each run reads the service position and, while the
     * service is playing, reposts itself 1000 ms later on the seek bar; it stops once playback
     * stops, the seek bar is cleared in onStop, or the service is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // The service reports -1 when it has no position; the label then falls back to
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        int delay = 1000;
                        seekBar.postDelayed(progressUpdater, delay);
                    }
                }
            }
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Fixed title string passed to the base activity.
     */
    @Override
    protected String getActivityTitle() {
        return "Audio";
    }

    @Override
    public String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Ads follow the shared helper's answer for the key "none".
     */
    @Override
    protected boolean shouldShowAds() {
        return licenseChecker.isEnabled(this, "none");
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Handles the return from the write-settings screen opened by requestSettingsPermission: if
     * the permission is now granted, the waiting request continues into the storage permission
     * step with the stored type and position; otherwise the pending pair is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                // Continue the request that was waiting for the settings permission.
                if (pendingType != -1 && pendingTrackIndex != -1) {
                    saveToStorage(pendingType, pendingTrackIndex);
                }
            } else {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Builds the screen in this order: controls, list, restored state, playlist source, volume
     * stream, ads, display rotation and theme. The theme is applied last because applyTheme colors
     * the controls inflated at the start.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Audio179850_activity_title);
        // Inflate the controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking the
            // stub's id.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in fields because updatePlayPauseButtons toggles them later; the
        // other buttons only need the click listener.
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

        // The recycler is required by the layout; setHasFixedSize lets it skip re-measuring itself
        // when the adapter's contents change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restores the fields written by onSaveInstanceState; the keys here must match the ones
        // used there exactly.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored status text is shown at once so the title line is not blank until the
            // service reports.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinnerPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // If the playlist manager is already loading or expanding, the result will arrive as a
        // broadcast, so no new request is sent.
        pendingRefresh = false;
        if (!Audio179850_PlaylistManager.isLoadingOrExpanding(this)) {
            // The expandable check decides whether the playlist comes from the manager or is built
            // here from resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio179850_track_types, R.array.Audio179850_track_files);
            if (playlistExpandable) {
                refreshAvailable = true;
                // Only check the modified date if we're not showing the track info window.
                boolean loaded;
                // While the track info dialog is showing or being fetched, the saved playlist is
                // loaded with a zero age limit instead of the usual one.
                if (showingTrackInfo || pendingTrackInfoItem != null) {
                    loaded = false;
                } else {
                    loaded = true;
                }
                long maxAge;
                if (loaded) {
                    // 86400000 ms is 24 hours (24 × 60 × 60 × 1000).
                    maxAge = 86400000L; // Milliseconds
                } else {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else {
                // Start with an unexpanded playlist, first create the builder...
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio179850/playlist_555919_531164_179850";
                // fromResources returns the builder that is used from here on, so the assignment
                // is needed before the mode fields are set.
                builder = builder.fromResources(this, R.array.Audio179850_track_files, R.array.Audio179850_track_titles, R.array.Audio179850_track_descriptions, R.array.Audio179850_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                // The owning activity's class name is stored in the playlist built here.
                builder.activityClassName = getClass().getName();
                // Create the playlist.
                playlist = builder.build();
                // Now refresh the adapter to display what we loaded
                refreshList();
            }
        } else {
            // On a fresh start the expandable flags are computed now; after recreation the
            // restored values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio179850_track_types, R.array.Audio179850_track_files);
                refreshAvailable = playlistExpandable;
            }
            // An expansion already in progress shows the spinner, which waits in
            // refreshSpinnerPending until the menu exists.
            if (Audio179850_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // Stays -1 when the window manager has no default display.
            displayRotation = display.getRotation();
        }
        // -1 tells applyTheme to take the control color from the toolbar theme.
        applyTheme(-1);
    }

    /**
     * Managed dialogs: id 2 shows track info and id 3 is the progress dialog while info is
     * fetched. Both are filled or started in onPrepareDialog, which runs on each showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            case 2: { // Track info
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, which onPrepareDialog checks before
                // filling the view and onSaveInstanceState stores for recreation.
                return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @SuppressWarnings("UnusedParameters")
                    public void onClick(DialogInterface dialog, int which) {
                        // User clicked OK
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @SuppressWarnings("UnusedParameters")
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // User hit the back button or clicked outside of the dialog.
                        showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: { // Getting track info
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog aborts the fetch and removes the dialog, so the
                // next showDialog(3) builds a fresh one and starts a new fetch.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @SuppressWarnings("UnusedParameters")
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // User hit the back button or clicked outside of the dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progress;
            }
            default:
                return super.onCreateDialog(dialogId);
        }
    }

    /**
     * Builds the options menu: share is pinned to the action bar with its share icon or removed;
     * refresh is kept only when refreshAvailable, and a spinner requested before the menu existed
     * is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item;
            item = menu.findItem(R.id.share);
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
        if (refreshAvailable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinnerPending) {
                showRefreshSpinner();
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
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        blinkTask.stop();
    }

    /**
     * Menu actions return true when handled; anything left unhandled goes on to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean selected = false;
        switch(item.getItemId()) {
            case R.id.share: {
                // Share text picks its source in order: the service's now-playing text plus a
                // remote uri, else the local playlist's current item, else the app name.
                String message = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title; e.g. now-playing text
                    // "Song" with a remote item gives the listening_to text for "Song", then a
                    // space and the item's uri.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    message = formatTrackTitle(currentItem);
                }
                // Each earlier source can leave the message empty, so this last fallback always
                // names the app.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AdsConfig.getAppName(this, appNameId));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(intent);
                selected = true;
                break;
            }
            // The scroll position and player state are saved before expanding, so refreshList can
            // restore the list position when the expanded playlist arrives.
            case R.id.refresh:
                // Refresh the playlist
                savePlaybackState();
                expandPlaylist();
                // Logged twice, once labelled with this activity's name and once without a label.
                Analytics.logEvent("Audio", "Refresh", "Audio179850");
                Analytics.logEvent("Audio", "Refresh", null);
                selected = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat changes from the menu count as handled only when a playlist exists;
                // otherwise they fall through to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    selected =  true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    selected = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    selected = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop goes through startService with the service's own stop action rather
                    // than a direct method call.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                selected = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(Audio179850.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                selected = true;
                break;
        }
        return selected || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and player state on every pause, and clears retainingConfig.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * For dialog 2, copies the track strings into the inflated view: each section's heading,
     * divider and text are shown only when its string is non-empty and hidden otherwise. For
     * dialog 3, starts fetching info for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == 2) { // Track info
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A missing title still shows a placeholder, because the title row has no
                    // heading to hide.
                    if (trackTitle != null && trackTitle.length() > 0) {
                        textView.setText(trackTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View headingText;
                View line;
                // Track artist
                headingText = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (headingText != null) {
                        headingText.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingText != null) {
                        headingText.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Track album
                headingText = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (headingText != null) {
                        headingText.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingText != null) {
                        headingText.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Track year
                headingText = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (headingText != null) {
                        headingText.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingText != null) {
                        headingText.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Stream info like current listeners
                headingText = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (headingText != null) {
                        headingText.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingText != null) {
                        headingText.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Track description
                headingText = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (headingText != null) {
                        headingText.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog has laid out its text;
                        // scrolling before layout would have no height to scroll into.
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
                    if (headingText != null) {
                        headingText.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == 3) { // Getting track info, start downloading.
            // Live streams are fetched with MetadataFetchTask unless the uri equals lastBadHtml;
            // other items use AssetInfoTask for assets and StreamInfoTask otherwise.
            if (pendingTrackInfoItem != null) {
                AudioItem item = pendingTrackInfoItem;
                if (item.type.isLiveStream()) {
                    if (isNewTrack(item.uri)) {
                        pendingTrackInfoItem = item;
                        // Errors clear the fetch state, close the progress dialog and log the
                        // error text; success goes through showTrackInfo.
                        TrackInfoListener listener = new TrackInfoListener() {
                            public void handleError(String error) {
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    removeDialog(3);
                                }
                                Analytics.logEvent("Audio", "Show Track Info", error);
                            }

                            @Override
                            public void onTrackInfo(TrackMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };
                        trackInfoTask = new MetadataFetchTask(listener);
                        ((MetadataFetchTask) trackInfoTask).execute(item.uri);
                    } else {
                        // Don't fetch an item we already tried.
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    TrackInfoListener listener = new TrackInfoListener() {
                        public void handleError(String error) {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                removeDialog(3);
                            }
                            Analytics.logEvent("Audio", "Show Track Info", error);
                        }

                        @Override
                        public void onTrackInfo(TrackMetadata metadata) {
                            showTrackInfo(item, metadata);
                        }
                    };
                    // Assets are read through a file descriptor from the app's assets; the path is
                    // the playlist folder joined with the uri, e.g. folder "tracks" and uri
                    // "a.mp3" give "tracks/a.mp3", and a null or empty folder leaves just "a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = item.uri;
                            String path = playlist != null ? playlist.folder : null;
                            if (path == null || "".equals(path)) {
                                path = fileName;
                            } else {
                                path = path + "/" + fileName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            assetTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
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
                // Without an item there is nothing to fetch, so the progress dialog is removed on
                // the next loop pass and the case is logged.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens; an unexpected repeat mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 map to ringtone, notification and alarm; only a granted first result
     * continues with pendingTrackIndex. An empty result array means the request was cancelled. The
     * pending pair is cleared afterwards for any code, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_PERMISSION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_PERMISSION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Coming back to a stopped activity with an expandable playlist refreshes ads and follows the
     * manager's status: EXPANDED triggers a new expansion, SAVED a reload with the 24-hour age
     * limit, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio179850_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause clears the mark
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the fields that onCreate restores. The scroll position is read from the live view
     * only while the info dialog is showing; otherwise no scroll value is saved and onCreate falls
     * back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            // Save the scroll position where the user had scrolled to in the track description text view.
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinnerPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshAvailable);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Reloads the player type, binds AudioService unless already connected or binding, registers
     * each receiver once, and refreshes the controls. Order matters: the receivers must be
     * registered before broadcasts from a newly bound service arrive.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Reload the player type preference.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceConnected && !serviceBinding) {
            // Bind to the service, creating it if needed
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if it is not running; the connection result
            // arrives later in onServiceConnected.
            Intent intent = new Intent("com.mivorio.dev531164.app555919.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // AudioServiceReceiver handles state, now-playing text, position, track change and
            // error broadcasts from the service.
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555919.broadcast.STATE_CHANGED");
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

        if (ringtoneReceiver == null) {
            // SetRingtoneReceiver is registered for the success and error broadcasts of
            // SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev531164.app555919.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerAppReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // PlaylistManagerReceiver receives the loaded, not-loaded, saved, expanded and error
            // results of the LOAD, EXPAND and SAVE requests.
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555919.Audio179850.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev531164.app555919.Audio179850.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531164.app555919.Audio179850.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531164.app555919.Audio179850.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531164.app555919.Audio179850.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver  = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerAppReceiver(playlistReceiver, filter);
            }
        }
        updatePlayerUi();
    }

    /**
     * Tears down what onStart set up: saves an expandable playlist unless the manager is already
     * saving or expanding, cancels the cache sync task, unbinds the service, and unregisters the
     * three receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio179850_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding only happens after a completed connection; both flags are then cleared so the
        // next onStart binds again.
        if (serviceConnected) {
            unbindService(audioConnection);
            serviceConnected = false;
            serviceBinding = false;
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

        // Clearing these views makes updatePlayerUi set the title again and stops progressUpdater
        // from reposting itself.
        trackTitleView = null;
        seekBar = null;
        // The spinner is removed from the menu item and any request that was waiting for the menu
        // is dropped.
        hideRefreshSpinner();
    }

    /**
     * Player buttons: play hands the playlist to the service and plays its current index; prev and
     * next go through the service only when it is playing this playlist, and otherwise just move
     * the local current track and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                Intent intent;
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex;
                // Without a playlist the play request asks for index 0.
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                } else {
                    trackIndex = 0;
                }
                intent.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
                startService(intent);
                Analytics.logEvent("Audio", "Play", "Audio179850");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingOwnPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio179850.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingOwnPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio179850.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
            // state.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step with its own toast text.
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The context item's id carries the playlist position and its group id selects the action; an
     * id of -1 goes to the base class. Unknown groups also fall through to it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1: { // Set as ringtone
                if (!ringtoneAllowed) {
                    break;
                }
                // Ringtone-type actions need WRITE_SETTINGS first; when missing, the request waits
                // for the settings screen result and onActivityResult continues it into
                // saveToStorage.
                if (canWriteSettings()) {
                    saveToStorage(RINGTONE_PERMISSION, position);
                } else {
                    requestSettingsPermission(RINGTONE_PERMISSION, position);
                }
                break;
            }
            case 2: { // Set as notification sound
                if (!notificationAllowed) {
                    break;
                }
                if (canWriteSettings()) {
                    saveToStorage(NOTIFICATION_PERMISSION, position);
                } else {
                    requestSettingsPermission(NOTIFICATION_PERMISSION, position);
                }
                break;
            }
            case 3: { // Set as alarm sound
                if (!alarmAllowed) {
                    break;
                }
                if (canWriteSettings()) {
                    saveToStorage(ALARM_PERMISSION, position);
                } else {
                    requestSettingsPermission(ALARM_PERMISSION, position);
                }
                break;
            }
            case 4: { // Share
                if (!shareAllowed) {
                    break;
                }
                Intent intent = null;
                // A track's share text comes from formatTrackTitle, with the app name as fallback
                // when that text is empty.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String message = formatTrackTitle(audioItem);
                        if (message.length() == 0) {
                            message = getString(R.string.listening_to,  AdsConfig.getAppName(this, appNameId));
                        }
                        intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
                break;
            }
            case 6: { // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Showing dialog 3 makes onPrepareDialog start the fetch for this stored
                        // item.
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            case 11:{
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Downloads are only requested for downloadable items that are not live
                        // streams. The bound cache service is used directly when present;
                        // otherwise a DOWNLOAD intent starts it with the same uri and the autoplay
                        // flag set to true.
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev531164.app555919.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            Analytics.logEvent("Audio", "Play", "Audio179850");
                        }
                    }
                }
                break;
            }
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Same as the case above, but the download is requested with autoplay
                        // false.
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev531164.app555919.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling needs the bound cache service; without it this case does nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 14: { // Play
                playTrackAt(position);
                Analytics.logEvent("Audio", "Play", "Audio179850");
                break;
            }
            case 15: {
                playTrackAt(position);
                Analytics.logEvent("Audio", "Play", "Audio179850");
                break;
            }
            case 16: { // Pause
                if (audioService != null && playlist != null) {
                    // Pause and stop only act when the chosen row is the current track of the
                    // playlist the service is playing.
                    boolean playing = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (playing) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 17: { // Stop
                if (audioService != null && playlist != null) {
                    boolean playing = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (playing) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            // Resets a track's saved progress to 0 in the cache; for the track the service is
            // playing it also seeks to the start. The list is redrawn only when something was
            // reset.
            case 18: {
                boolean removed = false;
                if (audioService != null && playlist != null) {
                    boolean playing = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (playing) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        removed = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                            removed = true;
                        }
                    }
                    if (removed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Deleting goes through the bound cache service when present, otherwise
                        // through a DELETE intent carrying the uri.
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default:
                handled = false;
        }
        return handled || super.onContextItemSelected(item);
    }

    /**
     * A window color of -1 leaves the controls' background as it is; the primary color is always
     * passed on to applyTheme, where -1 means the toolbar theme's color.
     */
    @Override
    protected final void applyThemeColors(int windowColor, int primaryColor) {
        if (windowColor != -1) {
            layoutColor = windowColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(layoutColor);
            }
        }
        applyTheme(primaryColor);
    }

    /**
     * Builds a row's context menu only for a valid position: a header with the track title plus a
     * track info entry, then the ringtone entry if allowed and the device has a radio, and the
     * notification, alarm and share entries as their flags allow.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasCellularRadio()) {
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

    @Override
    public void onItemClick(int index) {
        // Negative indexes are ignored.
        if (index >= 0) {
            playTrackAt(index);
            Analytics.logEvent("Audio", "Play", "Audio179850");
        }
    }

    /**
     * Stores the first fully visible row, the playlist's player state and its current index in
     * this activity's preferences; refreshList reads listIndex back to restore the scroll.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // -1 means no item is completely visible; save the first item in that case.
            int scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollIndex == -1) {
                scrollIndex = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * The playlist is handed to the manager through the static setCurrentPlaylist before the SAVE
     * intent is sent, because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev531164.app555919.Audio179850.PlaylistManager.action.SAVE", null, this, Audio179850_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179850_playlist.json");
        Audio179850_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * One listener serves both buttons, so callers switch on the button value; a separate listener
     * handles back or an outside touch.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private boolean canWriteSettings() {
        // From API 23 writing system settings needs a separately granted permission.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            // Below API 23 the permission is granted at install, so no extra step is needed.
            return true;
        }
    }

    /**
     * Shows pause only while playing the service's playlist when that playlist is this activity's;
     * otherwise play is shown. For example, playing=true with a different service playlist still
     * shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean local = false;
        if (playing) {
            if (isPlayingOwnPlaylist()) {
                local = true;
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (local) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (local) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the listening_to text for an item. With a title, any artist, album and item.year
     * values follow in parentheses separated by commas, e.g. "Song (Artist, 1999)"; remote items
     * then get a space and their uri. Without a title only the uri is used.
     */
    private String formatTrackTitle(AudioItem item) {
        String message = "";
        if (item != null) {
            String title;
            title = item.title;
            // Include the artist, album and composer in the title
            if (title == null || title.length() <= 0) {
                title = item.uri;
                if (title != null && title.length() > 0) {
                    message = item.uri;
                }
            } else {
                message = title;
                String artist = item.artist;
                String album = item.album;
                String composer = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasComposer = composer != null && composer.length() > 0;
                if (hasArtist || hasAlbum || hasComposer) {
                    message = title + " (";
                    if (hasArtist) {
                        message = message + artist;
                        if (hasAlbum) {
                            message = message + ", " + album;
                        }
                        if (hasComposer) {
                            message = message + ", " + composer;
                        }
                    } else if (hasAlbum) {
                        message = message + album;
                        if (hasComposer) {
                            message = message + ", " + composer;
                        }
                    } else if (hasComposer) {
                        message = message + composer;
                    }
                    message = message + ")";
                }
                if (item.isRemote()) {
                    if (message.length() > 0) {
                        message = message + " ";
                    }
                    message = message + item.uri;
                }
            }
        }
        // The result always passes through listening_to, even when the message part is empty for a
        // null item.
        return getString(R.string.listening_to, message);
    }

    /**
     * Sends EXPAND to the playlist manager with the resource array ids and file name, asking it to
     * save after expanding; the result comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent;

        // Build the unexpanded playlist and ask the playlist manager to expand and save it.
        intent = new Intent("com.mivorio.dev531164.app555919.Audio179850.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio179850_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio179850/playlist_555919_531164_179850";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        // The unexpanded playlist is handed over through the static setter before the intent goes
        // out.
        Audio179850_PlaylistManager.setCurrentPlaylist(builder.build());
        // Now send the intent to the service.
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio179850_track_files);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio179850_track_titles);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio179850_track_descriptions);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio179850_track_types);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179850_playlist.json");
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner stays until PLAYLIST_EXPANDED or ERROR_EXPANDING reaches
        // PlaylistManagerReceiver, or until onStop.
        showRefreshSpinner();
    }

    private void showRefreshSpinner() {
        // Replace the refresh icon with a spinner.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            refreshSpinnerPending = false;
        } else {
            // Refresh menu item is not yet initialized.
            // Will call again in onCreateOptionsMenu when the item is created.
            refreshSpinnerPending = true;
        }
    }

    /**
     * Restores the normal refresh icon and drops any request that was still waiting for the menu.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshSpinnerPending = false;
    }

    /**
     * Creates the adapter on the first call and swaps the playlist into it later, then scrolls to
     * the stored listIndex and, if a refresh is pending, may start the first track.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter;
                int layoutId = R.layout.audio_list_row_audio179850;
                adapter = new PlaylistAdapter(this, this, this, playlist, layoutId);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            // Will be zero if the key is not found.
            if (settings != null) {
                int scrollIndex = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(scrollIndex);
                }
            }
            if (pendingRefresh && playlist != null && audioService != null) {
                // Start at the first track if the service is stopped, or paused on a different playlist.
                Playlist serviceList = audioService.getPlaylist();
                boolean same = playlist.isSameAs(serviceList);
                // Playback starts only when the service is stopped, or paused on a different
                // playlist, so a running session on this playlist is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    int index = 0;
                    playTrackAt(index);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Sets the playlist's current index, then asks the service to play that index if the adapter
     * has an item there and the service is bound.
     */
    private void playTrackAt(int index) {
        AudioItem item;
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        } else {
            item = null;
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX", index);
            startService(intent);
            // Look the title view up again on the next update.
            trackTitleView = null;
            // When the service is not connected, the same play intent is used to bind;
            // onServiceConnected then refreshes the UI.
            if (!serviceConnected) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes
     * PlaylistManagerReceiver expand the playlist instead.
     */
    private void loadPlaylist(long ageLimitMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev531164.app555919.Audio179850.PlaylistManager.action.LOAD", null, this, Audio179850_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179850_playlist.json");
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimitMilliseconds);
        startService(intent);
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the primary color; SEQUENTIAL and any
     * other mode set the shuffle icon with the secondary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, shuffling the
     * service's list only when its order differs from the local one; then redraws the indicator,
     * stores the mode under PLAYLIST_MODE and shows the message if it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message){
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist list = null;
        if (audioService != null) {
            list = audioService.getPlaylist();
        }
        if (list != null) {
            list.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!list.hasSameOrder(playlist)) {
                        list.shuffle();
                    }
                } else {
                    list.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // Store the shuffle mode so that we can retrieve it later.
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the primary
     * color; OFF and any other mode use the plain icon in the secondary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            switch (mode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service first, then to the local playlist, redraws the indicator and
     * stores the mode under REPEAT_MODE in the same preferences file the shuffle mode uses.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL when missing. The stored name must match a
     * constant, because valueOf throws IllegalArgumentException otherwise. The playlist, the
     * service and SEQUENTIAL are consulted in turn only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            String modeName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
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
     * Same lookup as getShuffleMode for REPEAT_MODE, with OFF as the default and the last
     * fallback.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            String modeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode= Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    // -1 takes the control color from the toolbar theme.
    private void applyTheme(int primaryColor) {
        // A resolved id of 0 means the attribute is missing, and the previous primary color is
        // kept.
        if (primaryColor == -1) {
            int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
            }
        } else {
            this.primaryColor = primaryColor;
        }

        // The secondary color starts equal to the primary color and is replaced by the theme's
        // inactive shade when the toolbar theme resolves.
        secondaryColor = this.primaryColor;
        int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, attr), this.primaryColor);
        }
        ImageView image;
        // Play, pause, prev, next, title and both time labels take the primary color; the shuffle
        // and repeat indicators take the secondary one until their update methods retint them.
        image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // Title of the track that is playing or preparing.
        TextView text;
        text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(this.primaryColor);
        }
        // Current playback time.
        TextView textView;
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
    }

    private boolean hasCellularRadio() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing telephony manager is treated as having a radio; only PHONE_TYPE_NONE counts as
        // no radio.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Enables the seek bar only while the service is playing this activity's playlist. When the
     * service is prepared it sets the maximum to the duration, fills the time labels and starts
     * progressUpdater if playing; a drag by the user seeks the service and updates the label.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingOwnPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int duration;
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when the view reference was
                    // cleared, which happens in onStop and playTrackAt.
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
                    duration = audioService.getDuration();
                    // -1 means the duration is unknown, shown as 0:00.
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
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
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingOwnPlaylist()) {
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
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the text survives into the
     * saved state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    // True when the service is playing this activity's playlist.
    private boolean isPlayingOwnPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * A null uri counts as already tried.
     */
    private boolean isNewTrack(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Clears the fetch state, then on the handler closes the progress dialog and fills the info
     * strings. Empty or null metadata gives just the item title; otherwise the song title follows
     * two line separators and the stream lines cover online or offline, current and unique
     * listeners, peak, maximum and bitrate.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    } else {
                        String title = item.title;
                        String lineSeparator = System.getProperty("line.separator");
                        // e.g. item title "Radio" and song title "Tune" give "Radio", two line
                        // separators, then "Tune"; an empty song title leaves "Radio" alone.
                        if (metadata.getSongTitle().length() > 0) {
                            title += lineSeparator + lineSeparator + metadata.getSongTitle();
                        }
                        trackTitle = title;
                        String end = lineSeparator;
                        trackShoutcast =
                            (metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + end +
                            getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + end +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) + end +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) + end +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2); // Show track info
                    // The analytics label depends on whether the uri differs from lastBadHtml.
                    if (isNewTrack(item.uri)) {
                        Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * Null or empty messages show nothing.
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
     * Records the request, then checks the storage permission: without it a rationale dialog or a
     * direct request follows, and onRequestPermissionsResult continues; with it the item is set
     * straight away for the given type and the pending pair is cleared.
     */
    private void saveToStorage(final int type, int position) {
        pendingType = type;
        pendingTrackIndex = position;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The storage permission has to be requested first.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is pendingType, so the result handler can tell
                                // ringtone, notification and alarm apart.
                                ActivityCompat.requestPermissions(Audio179850.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;

                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat
                        .requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch (type) {
                case RINGTONE_PERMISSION:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_PERMISSION:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_PERMISSION:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Records the request, then asks the user to open the write-settings screen for this package;
     * declining or cancelling clears the pending pair, accepting leaves it for onActivityResult.
     */
    private void requestSettingsPermission(int type, int position) {
        pendingType = type;
        pendingTrackIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Open Settings app so that user can grant permission
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev531164.app555919"));
                        startActivityForResult(intent, SETTINGS_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingType = -1;
                        pendingTrackIndex = -1;
                        break;

                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and, for ringtones only, that the device has a radio; then starts
     * SetRingtoneService with the item, the playlist folder and the type. Each failed check shows
     * a toast.
     */
    private void setAsRingtone(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item;
            if (playlist != null) {
                item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // Refuse to set live streams as ring tones.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // A ringtone can't be set on a device without a phone radio.
                        if (!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Audio179850.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(Audio179850.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio179850.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio179850.this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have labels; any other value throws.
     */
    private String getTypeLabel(int type) {
        String message;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                message = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                message = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                message = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return message;
    }

    // Carries the service's current track over to the new playlist and hands the playlist to the service.
    private void syncServicePlaylist(Playlist list) {
        // If the service has no playlist, the new list is handed over directly. Otherwise, when
        // the service list differs from the old playlist it must be the same as the new one or
        // nothing is handed over, and the service's current track is carried over by position.
        if (audioService != null && list != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSameAs(list)) {
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    // The service's index is trusted only if its item equals the service's current
                    // item; otherwise the current item is looked up in the new list by item, then
                    // by uri, ending at -1 when not found.
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = list.indexOf(item);
                            if (index == -1) {
                                index = list.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the list leaves the new list's current index
                    // unchanged.
                    if (list.isValidIndex(index)) {
                        list.setCurrentIndex(index);
                    }
                }
                // The new list takes on the service's playback state before it replaces the
                // service's playlist.
                list.playerState = audioService.getState();
            }
            audioService.setPlaylist(list);
            audioService.retryCount = 0;
        }
    }

    boolean isCachedFileOnDisk(String uri) {
        // True only with a bound cache service, a non-empty uri, and a file at the cache path for
        // that uri.
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Receives AudioService broadcasts; every action is ignored unless the service is playing this
     * activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingOwnPlaylist()) {
                if ("com.mivorio.dev531164.app555919.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
                    // A missing or unknown state extra is ignored.
                    if (stateName == null) {
                        return;
                    }
                    AudioService.PlaybackState state;
                    try {
                        state = AudioService.PlaybackState.valueOf(stateName);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    switch (state) {
                        // Playing refreshes the controls, shows pause, and stops the blink with
                        // the time label left visible so it is not stuck hidden.
                        case Playing:
                            updatePlayerUi();
                            updatePlayPauseButtons(true);
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows play and starts blinking the time label.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                            break;
                        // Stopped resets the seek bar and time and blanks the title unless it
                        // already shows no_track.
                        case Stopped:{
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
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                        // Preparing takes the title from the service and shows pause before
                        // playback begins, with the position reset to zero.
                        case Preparing:{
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
                        }
                        default:
                            break;
                    }
                    // Any handled state change redraws the list so the row of the current track
                    // reflects the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev531164.app555919.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing extra counts as position 0.
                        int position = intent.getIntExtra("com.mivorio.dev531164.app555919.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev531164.app555919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String status = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track. While the service is stopped, a non-empty text
                    // blanks the title unless it currently shows no_track; e.g. title "Song" with
                    // state Stopped gives "".
                    if (status == null || status.length() == 0) {
                        status = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                status = "";
                            }
                        }
                    }
                    setTrackTitle(status);
                } else if ("com.mivorio.dev531164.app555919.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev531164.app555919.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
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
            String action = intent.getAction();
            if ("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev531164.app555919.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies results from the playlist manager. Both LOADED and EXPANDED decide whether the
     * service should take the new playlist before the field is replaced, because the comparison
     * must use the old playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev531164.app555919.Audio179850.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean replacePlaylist = false;
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    // The service takes the new list when it has none, or when its list is the
                    // same as the playlist being replaced.
                    if (serviceList == null || serviceList.isSameAs(playlist)) {
                        replacePlaylist = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist list = Audio179850_PlaylistManager.getCurrentPlaylist();
                // The loaded list receives the stored repeat and shuffle modes, is synced with the
                // service, shown, and saved again before the service takes it.
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (replacePlaylist) {
                        // replacePlaylist is true only when audioService was non-null above, so it
                        // is safe to call here.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null) {
                        boolean playing = isPlayingOwnPlaylist();
                        if (playing) {
                            // A paused service on this playlist starts the blink, matching
                            // onServiceConnected.
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkTask != null) {
                                    blinkTask.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev531164.app555919.Audio179850.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist makes the activity expand the resources instead.
                expandPlaylist();
            } else if ("com.mivorio.dev531164.app555919.Audio179850.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean replacePlaylist = false;
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList == null || serviceList.isSameAs(playlist)) {
                        replacePlaylist = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist list = Audio179850_PlaylistManager.getCurrentPlaylist();
                // Same adoption as for LOADED, but without a save, since the expand request
                // already asked the manager to save.
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (replacePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshSpinner();
            } else if ("com.mivorio.dev531164.app555919.Audio179850.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev531164.app555919.Audio179850.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringStatus = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS");
                if (stringStatus != null) {
                    // The status extra must be a PlaylistStatus constant name; only
                    // ERROR_EXPANDING hides the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
                    switch(status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache entries with the playlist and playback state in the background. activity
     * must be set before execute, since each method reads it. doInBackground returns whether any
     * entry changed, and onPostExecute redraws the list when it did.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio179850 activity;

        protected final Object doInBackground(Object[] params) {
            boolean cacheChanged = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean keepOffline = CacheSettings.isCacheEnabled();
                boolean autoCache = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isPlayingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is playing a different playlist, the empty item is used, so
                    // no row counts as the current track.
                    AudioItem serviceItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // The loop stops early once the task is cancelled.
                    for (int index = 0; index < count && !isCancelled(); index = index + 1) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean itemMatches = item.matches(serviceItem);

                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // A saved entry stays saved only when offline caching is on and
                                // its file exists; otherwise the saved flag is cleared.
                                if (cacheItem.saved && !(keepOffline && activity.isCachedFileOnDisk(uri))) {
                                    activity.cacheService.setSaved(uri, false);
                                    cacheChanged = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // With auto download on, a QUEUED entry is downloaded if the item
                                // is downloadable and not a live stream.
                                if (autoCache && status == CacheItem.CacheState.QUEUED) {
                                    // Queue cacheable items that are not live streams.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    // An entry marked playing or streaming that is not the
                                    // service's current track of this playlist is set to STOPPED.
                                    if (!isPlayingPlaylist || !itemMatches) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING while playing,
                            // PAUSED while paused, and no change otherwise.
                            if (isPlayingPlaylist && itemMatches) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        cacheChanged = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        cacheChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the saved flags are reconciled.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index = index + 1) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).saved
                                    && !(keepOffline && activity.isCachedFileOnDisk(uri))) {
                                activity.cacheService.setSaved(uri, false);
                                cacheChanged = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(cacheChanged);
        }

        protected final void onCancelled() {
        }

        protected final void onPostExecute(Object result) {
            Boolean cacheChanged = (Boolean) result;
            // The list is redrawn only when the task finished uncancelled and some entry changed.
            if (!isCancelled() && cacheChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter;
                adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Track info listener holding the activity and item. Errors with codes -3 and -1 store the
     * message in lastBadHtml, which isNewTrack compares against a uri before fetching again; other
     * codes change nothing. Results go to showTrackInfo.
     */
    static final class Audio179850$16 implements TrackInfoListener
    {
        final Audio179850 activity;
        final AudioItem    item;

        Audio179850$16(final Audio179850 audio, final AudioItem item) {

            activity = audio;
            this.item = item;
        }

        public final void onError(final String message, final int errorCode) {

            switch(errorCode)
            {
            case -3:
            case -1:
                activity.lastBadHtml = message;
                break;

            }
        }

        @Override
        public final void onTrackInfo(final TrackMetadata track) {

            activity.showTrackInfo(item, track);
        }
    }

    /**
     * Track info listener that fills the dialog from media metadata: artist, album and year come
     * from the metadata or are blanked when it is null, the stream text is cleared, and the info
     * dialog replaces the progress dialog. It runs directly, not through the handler.
     */
    static final class Audio179850$17 implements TrackInfoListener
    {
        final Audio179850 activity;
        final AudioItem    item;

        Audio179850$17(final Audio179850 audio, final AudioItem item) {

            activity = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackMetadata metadata) {

            activity.removeDialog(3);

            activity.trackTitle = item.title;
            if (metadata != null) {
                activity.trackArtist = metadata.artist;
                activity.trackAlbum = metadata.album;
                activity.trackYear = metadata.year;
            }
            else {
                activity.trackArtist = "";
                activity.trackAlbum = "";
                activity.trackYear = "";
            }
            activity.trackShoutcast = "";
            activity.trackDescription = item.description;

            activity.showingTrackInfo = true;
            activity.showDialog(2);

            Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
        }
    }

    /**
     * Runnable that shows the info dialog with only the item's title and description after an
     * asset descriptor failure, and logs that error.
     */
    static final class Audio179850$18 implements Runnable
    {
        final Audio179850 activity;
        final AudioItem    item;

        Audio179850$18(final Audio179850 audio, final AudioItem item) {

            activity = audio;
            this.item = item;
        }

        @Override
        public final void run() {

            activity.removeDialog(3);

            activity.trackTitle = item.title;
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
            activity.trackShoutcast = "";
            activity.trackDescription = item.description;

            activity.showingTrackInfo = true;
            activity.showDialog(2);

            Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
        }
    }

    /**
     * Runnable that closes the progress dialog and tells the user the track info could not be
     * fetched.
     */
    static final class Audio179850$19 implements Runnable
    {
        final Audio179850 activity;

        Audio179850$19(final Audio179850 audio) {

            activity = audio;
        }

        @Override
        public final void run() {

            activity.removeDialog(3);
            // Dialog 3 is closed first.
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
