package com.mivorio.dev531164.app555919;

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

public class Audio179750 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * Passed to AdsConfig.getAppName to build the fallback share text when neither the playing
     * item nor the selected item yields any text.
     */
    int appNameId = -1;

    /**
     * The values 1, 2 and 3 serve three roles at once: context-menu group ids added in
     * onCreateItemContextMenu, runtime permission request codes, and the value kept in
     * pendingRingtoneType. Changing one of them changes all three paths together.
     */
    private static final int RINGTONE_REQUEST_CODE = 1;

    private static final int NOTIFICATION_REQUEST_CODE = 2;

    private static final int ALARM_REQUEST_CODE = 3;

    /**
     * Holds one of the three request codes above, not a RingtoneManager type; -1 means no ringtone
     * request is waiting. Both permission flows set it, and every cancel, denial or completion
     * puts it back to -1.
     */
    private int pendingRingtoneType = -1;

    /**
     * Playlist index of the track waiting to become a ringtone, notification or alarm sound while
     * a permission is being asked for; -1 when nothing waits.
     */
    private int pendingTrackIndex = -1;

    /**
     * Read from PodcastPreferences on every onStart, so a change made elsewhere is picked up the
     * next time the activity becomes visible.
     */
    private PlayerType playbackSource = PlayerType.STREAM;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * ringtone request after the user returns.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    private static boolean sFirstRun = true;

    /**
     * Returned by getActivityTitle; onCreate sets the visible title from a string resource
     * instead.
     */
    private static final String ACTIVITY_TITLE = "Audio";

    /**
     * Static, so one helper is shared by every instance of this activity; shouldShowAds asks it
     * whether ads are enabled.
     */
    private static MivorioActivity.AdHelper sAdHelper = new MivorioActivity.AdHelper();

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Inflated anew each time dialog 2 is created; onPrepareDialog fills its fields and
     * onSaveInstanceState reads its scroll position, so both need it to be non-null.
     */
    private View trackInfoView;

    /**
     * The activity's working playlist. It can be swapped for the service's own instance in
     * onServiceConnected, or for the manager's list in PlaylistManagerReceiver, so other code must
     * not keep an older reference to it.
     */
    private Playlist playlist;

    /**
     * Created once and reused by showToast, so rapid toggles replace the text of one toast rather
     * than queueing several.
     */
    private Toast toast = null;

    /**
     * Last background colour given to the controls bar through applyThemeColors(int, int).
     */
    private int controlsBackgroundColor;

    /**
     * This starting value stays only until applyThemeColors(int) runs at the end of onCreate, and
     * also when the theme has no toolbar_theme attribute.
     */
    private int activeIconColor = -0x20000001;

    private int inactiveIconColor = -0x20000001;

    /**
     * Looked up again on every updateSeekBar call and set to null in onStop; progressUpdater
     * checks it for null, so clearing it also stops the once-a-second refresh.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    /**
     * Cached title view. playTrack and onStop set it to null on purpose, because updateSeekBar
     * then reloads the now-playing text from the service.
     */
    private TextView trackTitleView;

    /**
     * Play and pause sit in the same place and only one is visible at a time;
     * updatePlayPauseButtons switches them.
     */
    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * True when there is an outstanding service binding request.
     */
    private boolean serviceBinding;

    /**
     * True when there is an active binding to {@link AudioService}.
     */
    private boolean serviceBound;

    /**
     * The service that actually controls and plays the audio.
     */
    private AudioService audioService;

    /**
     * Listens for service state changes.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * True when there is an active binding to {@link AudioCacheService}.
     */
    private boolean cacheServiceBound;

    /**
     * The service that performs caching operations.
     */
    private AudioCacheService audioCacheService;

    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader playlistLoader;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * These flags decide which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them; as initialised only the share entry is on.
     */
    private boolean ringtoneEnabled = false;

    private boolean notificationEnabled = false;

    private boolean alarmEnabled = false;

    private boolean shareEnabled = true;

    private boolean shareActionVisible = true;

    /**
     * Cancelled and dropped in onStop so its background pass does not outlive the visible
     * activity.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Flashes the current-time text while playback is paused; started on Paused and stopped, with
     * the text left visible, on every other state and in onStop.
     */
    private BlinkTimer blinkController;

    private boolean blinkVisible = false;

    /**
     * Created while the activity is built, so it is bound to the main thread's looper; track-info
     * results are posted through it so dialog work happens there.
     */
    private final Handler handler = new Handler();

    /**
     * The running track-info task, if any. It is cancelled when the progress dialog is cancelled
     * and in onDestroy, and set to null once its result is shown.
     */
    Cancellable currentTask;

    // Saved state
    private String statusText;

    /**
     * The trackInfo fields below hold the contents of dialog 2; they are written to the
     * saved-state bundle and read back in onCreate, so the dialog can be refilled after a
     * rotation.
     */
    int trackInfoScrollY;

    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Item whose info is being fetched. Set before dialog 3 is shown, saved under GettingTrackInfo
     * and cleared once the result is shown or the fetch is cancelled.
     */
    AudioItem pendingTrackItem;

    /**
     * True from the moment dialog 2 is shown until it is dismissed with OK or cancelled.
     */
    boolean showingTrackInfo;

    /**
     * Set by Audio179750$16.onFailure and compared by isNewTrackInfo against an item's uri, so a
     * uri equal to it is shown at once without a new fetch. Declared volatile so a write from
     * another thread is seen by the next read.
     */
    volatile String lastBad7Html;

    /**
     * The display rotation when onCreate ran; stays -1 if no display was available.
     */
    private int rotation = -1;

    /**
     * True between onRetainCustomNonConfigurationInstance and the following onPause.
     */
    private boolean retainingInstance;

    /**
     * Records that the refresh spinner was asked for while refreshMenuItem did not yet exist;
     * onCreateOptionsMenu shows the spinner and clears it.
     */
    private boolean progressPending;

    /**
     * Whether the refresh action stays in the options menu; onCreateOptionsMenu removes the item
     * when false.
     */
    private boolean needRefreshAction;

    /**
     * When true, the next refreshAdapter or onServiceConnected that finds both a playlist and a
     * service starts track 0 and clears the flag.
     */
    private boolean refreshPending;

    /**
     * Whether the playlist comes from Audio179750_PlaylistManager rather than straight from
     * resources; it decides saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Kept from the last onCreateOptionsMenu so the spinner can be swapped in and out later; null
     * whenever the menu has no refresh item.
     */
    private MenuItem refreshMenuItem;

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setActivityTitle(R.string.Audio179750_activity_title);

        // The controls layout is optional. NO_ID keeps whatever id the inflated root has in its
        // own layout, which applyThemeColors(int, int) relies on when it looks up the controls bar
        // by id to set its background.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                // Hide the stub view (still in the layout though)
                stub.setVisibility(View.GONE);
            }
        }

        // Looked up only when still null, so a button that updatePlayPauseButtons already cached
        // is kept.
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

        ImageButton button;
        // Prev, next, shuffle and repeat all share this activity as their click listener; onClick
        // tells them apart by view id.
        button = (ImageButton) findViewById(R.id.prev);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the list's own size, so the RecyclerView can skip a full relayout
        // when the adapter changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when the saved state shows a track-info fetch was running or its dialog was open;
        // it makes the playlist load below accept a saved list of any age.
        boolean trackInfoPending;
        if (savedState != null) {
            showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
            trackInfoPending = pendingTrackItem != null || showingTrackInfo;

            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);

            // A saved title is shown again at once; setTrackTitle also stores it back into
            // statusText.
            statusText = savedState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Action bar
            progressPending = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // Create the blink controller
        blinkController = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                // Each tick flips the time text and the phase: starting with blinkVisible false,
                // the first tick hides the text and sets the flag, the second shows it again, and
                // so on.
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

        // Nothing starts playback on its own after a fresh creation.
        refreshPending = false;
        // When the manager is idle, an expandable playlist is loaded from private storage and a
        // plain one is built here from the resource arrays; when the manager is busy, its later
        // broadcast delivers the list instead.
        if (!Audio179750_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio179750_track_types,
                    R.array.Audio179750_track_files);
            // For an expandable list, playlist stays null until PlaylistManagerReceiver gets
            // PLAYLIST_LOADED, or PLAYLIST_EXPANDED after a failed load.
            if (playlistExpandable) {
                // Retrieve the playlist from private storage or re-expand it.
                // A max age of 0 accepts any age while track info is shown or pending.
                needRefreshAction = true;
                // 86400000 ms is 24 hours, so a saved playlist younger than one day is reused; a
                // max age of 0 accepts any age while track info is showing or pending.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // The resource-built list takes the saved shuffle and repeat modes and is given to
                // the adapter before the service connects; onServiceConnected later passes it to
                // the service or adopts the service's copy.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio179750/playlist_555919_531164_179750";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio179750_track_files,
                        R.array.Audio179750_track_titles,
                        R.array.Audio179750_track_descriptions,
                        R.array.Audio179750_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.activityClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        } else {
            // The PlaylistManager is loading or expanding the playlist.
            if (savedState == null) {
                // Only on a fresh start are these flags recomputed; after a restore they come from
                // the bundle, so a refresh item shown before rotation stays visible.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio179750_track_types,
                        R.array.Audio179750_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Tell the user what is going on
            if (Audio179750_PlaylistManager.isExpanding(this)) {
                // If refreshMenuItem does not exist yet, the spinner request is kept in
                // progressPending until the menu is built.
                showRefreshProgress();
            }
        }

        // The hardware volume keys change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Add banner ad if there is one
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            // getRotation returns one of the Surface rotation constants.
            rotation = display.getRotation();
        }

        // -1 makes applyThemeColors(int) take its icon colour from the toolbar_theme attribute.
        applyThemeColors(-1);
    }

    @Override
    protected final void applyThemeColors(int color, int colorOnColor) {

        // -1 means leave the background alone; any other value is stored and applied to the
        // controls bar before the icons are recoloured with colorOnColor.
        if (color != -1) {
            controlsBackgroundColor = color;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyThemeColors(colorOnColor);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Get the user's preference of which service to use for playback.
        playbackSource = PodcastPreferences.getPlayerType(this);

        // Bind to the service. If the service is in a started state when
        // unbind is called the service still remains started.
        if (!serviceBound && !serviceBinding) {
            // serviceBinding stops a second bind from being issued while the first is still
            // waiting for onServiceConnected; BIND_AUTO_CREATE creates the service if it is not
            // running.
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev531164.app555919.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // sets the field back to null, so each start has exactly one registration of each.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531164.app555919.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev531164.app555919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev531164.app555919.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev531164.app555919.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev531164.app555919.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerAppReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev531164.app555919.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerAppReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev531164.app555919.Audio179750.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev531164.app555919.Audio179750.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev531164.app555919.Audio179750.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev531164.app555919.Audio179750.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev531164.app555919.Audio179750.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerAppReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Runs before the service has connected, so with no audioService it disables the seek bar;
        // onServiceConnected calls it again once the service is bound.
        updateSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the scroll position and player state while the activity may still be killed
        // afterwards.
        savePreferences();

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

        // Save the playlist state
        if (playlistExpandable && !Audio179750_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while the manager is already saving or expanding, so two jobs do not write
            // the same file at once.
            savePlaylist();
        }

        // Cancellation stops the loop between items; onPostExecute also checks isCancelled before
        // touching the list.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // unregisterReceiver throws for a receiver that is not registered, so the null check and
        // the reset to null keep registration and removal paired.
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

        // Clearing these views makes the next updateSeekBar look them up afresh and reload the
        // track title from the service.
        trackTitleView = null;
        seekBar = null;

        // Stop the spinner
        hideRefreshProgress();

        // The time text is forced visible so it is not left hidden partway through a blink.
        if (blinkController != null) {
            blinkController.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable list is refreshed on restart: EXPANDED expands it again from
        // resources, SAVED reloads it if the saved copy is younger than a day, and any other
        // status is left alone.
        if (playlistExpandable) {
            AdManager.refresh();

            // Re-expand or reload the playlist depending on its status
            PlaylistStatus status = Audio179750_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancel the background task
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        // Clears the references still held so the destroyed activity does not keep the item and
        // the service alive.
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // Items use the group id to pick the action and the item id to carry the track index; for
        // example, a long press on row 5 with sharing enabled adds the entry (group 4, id 5),
        // which onContextItemSelected turns into a share of track 5.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Track info
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs telephony as well as the flag; hasPhoneService also counts
            // a missing TelephonyManager as having a phone.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Gets the fully-qualified class names of the app's activities.
     */
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return ACTIVITY_TITLE;
    }

    @Override
    protected final boolean shouldShowAds() {
        return sAdHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys written here must match the ones onCreate reads; the item is written only when
        // a fetch is running.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is captured only while dialog 2 is open; otherwise the last value
        // stored in trackInfoScrollY is saved.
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

        // Action bar
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show action icons?
        if (shareActionVisible) {
            // Forces the share action into the action bar with its icon; when shareActionVisible
            // is false the item is removed from the menu.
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

        // Reset on each build so a menu item from an earlier menu is never reused.
        refreshMenuItem = null;
        if (needRefreshAction) {
            // Save for later
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Shows a spinner that was requested while the refresh item did not exist yet.
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Playlist mode
        MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
        if (submenuItem != null) {
            SubMenu subMenu = submenuItem.getSubMenu();
            if (subMenu != null) {
                // Any mode other than SEQUENTIAL checks the on entry, so the radio group always
                // has one item checked.
                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                int itemId;
                if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                } else {
                    itemId = R.id.shuffle_mode_on;
                }
                MenuItem shuffleItem = subMenu.findItem(itemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        // Repeat mode
        submenuItem = menu.findItem(R.id.repeat_mode);
        if (submenuItem != null) {
            SubMenu subMenu = submenuItem.getSubMenu();
            if (subMenu != null) {
                int itemId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Unknown repeat modes show as off, matching how onClick handles its own cycle.
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem repeatItem = subMenu.findItem(itemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handle the options menu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                // Build a sensible message
                String shareText = "";
                // With a prepared service, the share text is built from the service's now-playing
                // text and, for a remote item, its uri; for example, text T and remote uri U give
                // the listening_to string formatted with T, then a space, then U.
                if (audioService != null && audioService.isPrepared()) {
                    // Currently playing
                    String itemInfo = audioService.getNowPlayingText();
                    if (itemInfo != null && itemInfo.length() > 0
                            && !itemInfo.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, itemInfo);
                    }
                    // A now-playing text equal to no_track is left out, so only the uri may
                    // remain.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        itemInfo = currentItem.uri;
                        shareText += itemInfo;
                    }
                } else {
                    // Not playing, use currently/recently selected track
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        // Without a prepared service, the text comes from the playlist's selected
                        // item, but only when something is selected.
                        shareText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                // Empty text falls back to the listening_to string formatted with the app name.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AdsConfig.getAppName(this, appNameId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    // The stop action string and class both come from the bound service instance;
                    // nothing happens before the service has connected.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }

            case R.id.refresh: {
                // Saves the scroll position and player state before the list is rebuilt.
                savePreferences();
                // Re-expand the playlist
                expandPlaylist();
                Analytics.logEvent("Audio", "Refresh", "Audio179750");
                Analytics.logEvent("Audio", "Refresh", null);

                handled = true;
                break;
            }

            // The shuffle cases leave handled false, so the item is also passed on to
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            // The repeat entries count as handled only when a playlist exists; with no playlist
            // the mode is not changed and super gets the item.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // handled starts true, so every known group id counts as handled even when its action ends
        // up doing nothing.
        boolean handled = true;
        int index = item.getItemId();
        // An item id of -1 carries no track index, so the item goes straight to super.
        if (index != -1) {
            switch (item.getGroupId()) {

                // Each of the three sound types first needs write-settings access; without it the
                // user is sent to the system screen, and onActivityResult later resumes the same
                // request.
                case RINGTONE_REQUEST_CODE: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestSetRingtone(RINGTONE_REQUEST_CODE, index);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, index);
                        }
                    }
                    break;
                }

                case NOTIFICATION_REQUEST_CODE: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSetRingtone(NOTIFICATION_REQUEST_CODE, index);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_REQUEST_CODE, index);
                        }
                    }
                    break;
                }

                case ALARM_REQUEST_CODE: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSetRingtone(ALARM_REQUEST_CODE, index);
                        } else {
                            requestWriteSettingsPermission(ALARM_REQUEST_CODE, index);
                        }
                    }
                    break;
                }

                // Sharing a row uses that row's item, not the playing one, and shows an error
                // toast when there is no playlist or no item at that index.
                case 4: {
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                String shareText = buildNowPlayingText(selectedItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            AdsConfig.getAppName(this, appNameId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }

                case 6: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        // Only the item is recorded here; showing dialog 3 runs onPrepareDialog,
                        // which starts the fetch for pendingTrackItem.
                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();

                            // Cleared once the track info dialog completes
                            pendingTrackItem = selectedItem;

                            // Show progress indicator and start async Task
                            showDialog(3);
                        }
                    }
                    break;
                }

                // Groups 11 and 12 both queue a download of the item, with autoplay true and false
                // respectively; they use the bound cache service directly, or otherwise send an
                // intent that starts AudioCacheService.
                case 11: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            // Live streams and items that are not downloadable are skipped.
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, true);
                            } else {
                                Intent serviceIntent = new Intent(
                                        "com.mivorio.dev531164.app555919.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI",
                                        selectedItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev531164.app555919.extra.AUTOPLAY", true);
                                startService(serviceIntent);
                            }
                            Analytics.logEvent("Audio", "Play", "Audio179750");
                        }
                    }
                    break;
                }

                case 12: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, false);
                            } else {
                                Intent serviceIntent = new Intent(
                                        "com.mivorio.dev531164.app555919.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI",
                                        selectedItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev531164.app555919.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                }

                // Cancelling needs the bound cache service; there is no intent fallback here.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                }

                // Groups 14 and 15 both select and play the track through playTrack.
                case 14: {
                    playTrack(index);
                    Analytics.logEvent("Audio", "Play", "Audio179750");
                    break;
                }

                case 15: {
                    playTrack(index);
                    Analytics.logEvent("Audio", "Play", "Audio179750");
                    break;
                }

                // Pause and stop apply only when the service holds this playlist and the row is
                // its current track, so a menu opened on another row does nothing.
                case 16: {
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        // Each direct command to the service resets retryCount to 0 and turns
                        // autoplay off before acting.
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass()));
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass()));
                    }
                    break;
                }
                // Starts the track over from position 0. For the current track the player seeks to
                // 0 and the stored progress is reset; for any other track only the stored progress
                // is reset, which needs the cache service.
                case 18: {
                    if (audioService != null && playlist != null){
                        boolean updateRow = false;
                        // updateRow is set only when something changed, so the rows are redrawn
                        // only then.
                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            }
                            updateRow = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(index), 0);
                                updateRow = true;
                            }
                        }
                        if (updateRow) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deleting uses the bound cache service when there is one; otherwise the same
                // request goes out as a DELETE intent.
                case 19: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null){
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(selectedItem.uri);
                            } else {
                                Intent serviceIntent = new Intent(
                                        "com.mivorio.dev531164.app555919.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI",
                                        selectedItem.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                }

                default: {
                    handled = super.onContextItemSelected(item);
                }
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes, such as a row with no adapter position, are ignored.
        if (index >= 0) {
            playTrack(index);
            Analytics.logEvent("Audio", "Play", "Audio179750");
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch, drops the pending item
                // and removes the dialog, so the next request creates and prepares it from
                // scratch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;

                            pendingTrackItem = null;

                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Each creation inflates a new view and replaces trackInfoView, so the fields
                // filled in onPrepareDialog always belong to the visible dialog.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // The five sections follow one rule: heading, divider line and text are shown only
                // when the field is non-empty, and are otherwise GONE so no empty heading is left.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (titleView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        } else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView
                            .findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(
                            R.id.artist_text);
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
                    } else {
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
                    TextView albumText = (TextView) trackInfoView.findViewById(
                            R.id.album_text);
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
                    } else {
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
                    TextView yearText = (TextView) trackInfoView.findViewById(
                            R.id.year_text);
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
                    } else {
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
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(
                            R.id.shoutcast_text);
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
                    } else {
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

                    View descriptionHeading = trackInfoView
                            .findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView
                            .findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(
                            R.id.description_text);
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

                            // Restore the scroll position once laid out
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            // The scroll is posted because at this point the text is not laid out
                            // yet; scrolling at once would be clamped to the old height.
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
            }

            // Dialog 3 starts the fetch whenever it is prepared. A live stream gets a metadata
            // fetch unless isNewTrackInfo rejects its uri, in which case the info is shown at once
            // with empty metadata; other items get an asset or stream info task.
            case 3: {
                AudioItem item = pendingTrackItem;
                if (item != null) {
                    // Determine what kind of file it is
                    if (item.type.isLiveStream()) {
                        // A uri equal to lastBad7Html, or a null uri, skips the network fetch.
                        if (isNewTrackInfo(item.uri)) {
                            // Creates an async task that must be cancelled in onDestroy()
                            pendingTrackItem = item;
                            // The listener holds the activity and item, so the task's result
                            // reaches showTrackInfo for this exact item even if pendingTrackItem
                            // changes later.
                            MetadataFetchListener listener = new MetadataFetchListener(this, item);
                            MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                            currentTask = fetchTask;
                            fetchTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        // Creates an async task that must be cancelled in onDestroy()
                        pendingTrackItem = item;
                        StreamInfoListener listener = new StreamInfoListener(this, item);

                        // Assets are opened here on the main thread and only the descriptor goes
                        // to the task.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            currentTask = assetTask;
                            try {
                                String assetsFilename = item.uri;
                                // A non-empty playlist folder is put in front of the asset name:
                                // for example, folder music and uri a.mp3 open music/a.mp3.
                                if (playlist != null && playlist.folder != null
                                        && !"".equals(playlist.folder)) {
                                    assetsFilename = playlist.folder + "/" + assetsFilename;
                                }
                                AssetFileDescriptor aFD = getAssets().openFd(assetsFilename);
                                assetTask.execute(new AssetFileDescriptor[]{aFD});
                            } catch (IOException e) {
                                // When the asset cannot be opened, the fetch is abandoned and the
                                // item's own title and description are shown through a posted
                                // TaskErrorRunnable.
                                e.printStackTrace();
                                currentTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new TaskErrorRunnable(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            currentTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, the progress dialog is removed on the next main-thread
                    // turn and the error is logged.
                    if (handler != null) {
                        handler.post(new ShowTrackInfoErrorRunnable(this));
                    }
                    Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code gives the RingtoneManager type: 1 ringtone, 2 notification, 3 alarm.
        // Only the first result is checked, since exactly one permission is requested.
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case NOTIFICATION_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case ALARM_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Cleared on every path, including denial and unknown codes, so a later result cannot
        // reuse an old track index.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Fills in the track info fields and shows the track info dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Cleared at once rather than in the posted block, so a cancel that arrives meanwhile
        // finds no task to cancel.
        currentTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            // Everything that touches dialogs and fields runs on the handler, which lets the
            // listener call this method from whatever thread the task reports on.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // The platform line separator splits the title from the song and the station
                    // lines below.
                    String newLineFeed = System.getProperty("line.separator");
                    // A null result, or the shared empty instance compared by reference, means no
                    // stream data: only the item title is shown and the station section is
                    // emptied.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // With a song title the dialog shows the item title, two line breaks, then
                        // the song; for example, station Radio playing Song shows Radio, a blank
                        // line, then Song.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLineFeed + newLineFeed
                                    + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A status of 0 is shown as offline and any other value as online,
                        // followed by the listener counts and bitrate, one per line.
                        trackInfoShoutcast = (metadata.status != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline))
                                + newLineFeed + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners)
                                + newLineFeed + getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners)
                                + newLineFeed + getString(R.string.metadata_max_listeners,
                                metadata.maxListeners)
                                + newLineFeed + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // Artist, album and year are cleared because stream metadata carries none of
                    // them; the description always comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result always opens at the top, unlike a restored dialog that keeps
                    // its saved scroll.
                    trackInfoScrollY = 0;

                    // Set before showDialog so onPrepareDialog, which checks it, fills the fields.
                    showingTrackInfo = true;
                    showDialog(2);

                    // The analytics label records whether the uri was accepted by isNewTrackInfo.
                    if (isNewTrackInfo(item.uri)) {
                        Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * False for a null uri or a uri equal to lastBad7Html; for example, with lastBad7Html set to
     * U, U is false and any other non-null uri is true.
     */
    private boolean isNewTrackInfo(String uri) {
        return uri != null && !uri.equals(lastBad7Html);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                // Play first gives the service this playlist, then asks it to play the playlist's
                // current index, or index 0 when there is no playlist.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;

                        // Start the selected track from the playlist
                        Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());
                        intent.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        Analytics.logEvent("Audio", "Play", "Audio179750");
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.prev:
                    // When the service holds this playlist, prev and next go to the service;
                    // otherwise only the local selection moves and the rows are redrawn, without
                    // starting playback.
                    if (isCurrentPlaylistPlaying()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:
                    if (isCurrentPlaylistPlaying()) {
                        Intent intent = new Intent(audioService.getNextAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // Shuffle toggles between SEQUENTIAL and SHUFFLE, and any mode other than
                // SEQUENTIAL counts as on.
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode playlistMode = getPlaylistMode();
                    if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }

                case R.id.indicator_repeat: {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for
                    // each step.
                    switch (repeatMode) {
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
                    }
                    break;
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Asks the manager to load the saved list; a maxAge of 0 accepts any age. The answer comes
     * back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver expand the list
     * from resources.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev531164.app555919.Audio179750.PlaylistManager.action.LOAD",
                null, this, Audio179750_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME",
                "Audio179750_playlist.json");
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Saving goes through the manager's static slot, so the playlist is placed there before the
     * service starts and reads it.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev531164.app555919.Audio179750.PlaylistManager.action.SAVE",
                null, this, Audio179750_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME",
                "Audio179750_playlist.json");
        Audio179750_PlaylistManager.setPlaylist(playlist);

        startService(intent);
    }

    /**
     * Rebuilds the list from the resource arrays in the manager, saves it afterwards and shows the
     * refresh spinner until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev531164.app555919.Audio179750.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio179750_PlaylistManager.class);

        // The builder carries the current modes and the activity class name; the manager receives
        // the built list before the intent with the resource ids is sent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio179750/playlist_555919_531164_179750";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio179750_PlaylistManager.setPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio179750_track_files);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio179750_track_titles);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio179750_track_descriptions);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio179750_track_types);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME",
                "Audio179750_playlist.json");
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshProgress();
    }

    private void refreshAdapter() {
        if (recyclerView != null) {
            // The adapter is created once with this activity as its listeners and only has its
            // playlist swapped afterwards, so the scroll and listeners survive a reload.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(
                        this, this, this, playlist, R.layout.audio_list_row_audio179750));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Restores the first fully visible row that savePreferences stored, or row 0 if
                // none was stored.
                int selectionIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(selectionIndex);
                }
            }

            // A pending refresh starts track 0 only when the service is stopped, or is paused on a
            // different playlist; && binds tighter than ||, so a stopped service starts whichever
            // playlist it holds.
            if (refreshPending && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Hands the new playlist to the service, keeping the selection on the
     * item the service is playing.
     */
    private void updateServicePlaylist(Playlist newList) {
        // Nothing is handed over without a service or a new list; a service with no playlist
        // simply takes newList.
        if (audioService != null && newList != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds exactly this activity's playlist, its selection
                // is kept as is; a different playlist is left alone unless it is the same playlist
                // by isSameAs.
                if (!servicePlaylist.matches(playlist)) {
                    // A service playing some other playlist keeps it; newList is not given to it.
                    if (!servicePlaylist.isSameAs(newList)) {
                        return;
                    }
                    // The service's selection is kept when it points at the item being played;
                    // otherwise the played item is looked up in newList, first as an item and then
                    // by uri. For example, a played item that has moved from index 4 to index 2
                    // makes newList select index 2.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        // Either no selection or the selection does not match the playing item
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newList.indexOf(currentItem);
                            if (currentIndex == -1) {
                                // Try to match by URI
                                currentIndex = newList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or one outside newList leaves newList's own selection
                    // unchanged.
                    if (newList.isValidIndex(currentIndex)) {
                        newList.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes over the service's playback state before the service receives
                // it.
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.retryCount = 0;
        }
    }

    /**
     * Changes the shuffle mode for the activity's list and the service's list, updates the
     * indicator, saves the mode and shows the toast text if any.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            // Turning shuffle on reorders the activity's list at once; turning it off only changes
            // the mode field.
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;

            boolean shuffleServicePlaylist = playlistMode == Playlist.ShuffleMode.SHUFFLE;
            if (shuffleServicePlaylist) {
                // The service's list is shuffled only when its order differs from the activity's;
                // when there is no activity playlist it is always shuffled.
                shuffleServicePlaylist = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
            }
            if (shuffleServicePlaylist) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(playlistMode);
        SharedPreferences uiState = getSharedPreferences(
                "com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);
        if (uiState != null) {
            SharedPreferences.Editor editor = uiState.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                // commit writes synchronously, so getPlaylistMode called right after sees the new
                // value.
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets the repeat mode on the service and the playlist, updates the indicator and saves the
     * mode under REPEAT_MODE in the same preferences file as the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences uiState = getSharedPreferences(
                "com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);
        if (uiState != null) {
            SharedPreferences.Editor editor = uiState.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument;
     * cancelListener covers the back key and taps outside.
     */
    private void showConfirmDialog(String msg,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            // Replace with spinner
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem,
                    R.layout.actionbar_indeterminate_progress);
            // With the refresh item present the spinner is shown now; otherwise progressPending
            // defers it until onCreateOptionsMenu finds the item.
            progressPending = false;
        } else {
            // Start the spinner once the refresh item is available
            progressPending = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            // Stop the spinner
            android.support.v4.view.MenuItemCompat.setActionView(
                    refreshMenuItem, null);
        }
        // Cleared here as well, so a menu built later does not restart a spinner that was already
        // hidden.
        progressPending = false;
    }

    /**
     * Builds the share text for an item. The title is followed by the non-empty values of album,
     * artist and year in parentheses, joined by commas: for example, title T with album A and year
     * Y gives T (A, Y), and artist R alone gives T (R).
     */
    private String buildNowPlayingText(AudioItem item) {
        String itemText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                // Have a title
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // With none of the three values the title stands alone, with no parentheses.
                if (haveAlbum || haveArtist || haveYear) {
                    // Append album, artist and year
                    itemText = title + " ";
                    itemText += "(";
                    if (haveAlbum) {
                        itemText += album;
                        if (haveArtist) {
                            itemText += ", " + artist;
                        }
                        if (haveYear) {
                            itemText += ", " + year;
                        }
                    } else {
                        if (haveArtist) {
                            itemText += artist;
                            if (haveYear) {
                                itemText += ", " + year;
                            }
                        } else {
                            if (haveYear) {
                                itemText += year;
                            }
                        }
                    }
                    itemText += ")";
                } else {
                    itemText = title;
                }

                // A remote item also gets its uri after a space, so the share can be followed.
                if (item.isRemote()) {
                    if (itemText.length() > 0) {
                        itemText += " ";
                    }
                    itemText += item.uri;
                }
            } else {
                // An item with no title falls back to its uri; with neither, the text is empty.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    itemText = item.uri;
                }
            }
        }
        // The result is always passed through the listening_to format string, even when the item
        // text is empty.
        return getString(R.string.listening_to, itemText);
    }

    /**
     * Selects the track and, when an item exists at that index and the service is known, gives the
     * service this playlist and a play intent for the index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // The selection changes even when playback cannot start, so the row is shown as
            // current.
            playlist.setCurrentIndex(index);
        }
        // The item is taken from the adapter, so an index outside the adapter's list gives null
        // and nothing is played.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX", index);
                startService(intent);

                // Forces updateSeekBar to reload the title from the service.
                trackTitleView = null;
                // The play intent is also used to bind when no binding exists, so the activity
                // gets the service callbacks for the track it just started.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playbackConnection, BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service; every UI
     * control is enabled only while the service holds this playlist.
     */
    private void updateSeekBar() {
        // Looked up on each call because onStop sets the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    // The bar's maximum is the service's duration, so progress and duration share
                    // units and setProgress positions the thumb directly.
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int progress = audioService.getPosition();
                    // -1 means the position is unknown, so the bar and time show zero.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Starts the refresh loop only while playing; progressUpdater schedules itself
                    // again one second later for as long as playback continues.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Listen for the user to initiate a seek operation
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // Only seeks made by the user reach the player; updates the code makes itself
                    // arrive with fromUser false and are ignored.
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // If the user initiated the seek operation,
                        // update the UI and player.
                        if (fromUser && audioService != null) {
                            // The time text follows the thumb even when the service is not on this
                            // playlist, but only then does the player seek.
                            if (isCurrentPlaylistPlaying()) {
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

                // Only runs while the service holds this playlist; the disabled branch leaves the
                // buttons as they are.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Looks up the time view once and caches it; the blink timer also uses this field.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * statusText is saved even if the view is missing, so onSaveInstanceState still keeps the
     * latest title.
     */
    private void setTrackTitle(String status) {
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /**
     * SEQUENTIAL and unknown modes reset the icon and tint it inactive; SHUFFLE keeps the current
     * drawable and only applies the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE: {
                    indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * OFF uses the plain repeat icon with the inactive tint, ONE_TRACK the repeat-one icon with
     * the active tint, and ALL_TRACKS the plain icon with the active tint, so the icon tells
     * single from all.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when the service both plays and holds this playlist; one of the two
        // buttons is always GONE.
        boolean showPause = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
     * Reads the saved shuffle mode, with SEQUENTIAL when nothing is stored; the stored text must
     * be a ShuffleMode constant name as written by setPlaylistMode.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences uiState = getSharedPreferences(
                "com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);
        if (uiState != null) {
            playlistMode = Playlist.ShuffleMode.valueOf(
                    uiState.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        // Reached only when the preferences could not be opened; the playlist is asked first, then
        // the service, and SEQUENTIAL is the last resort.
        if (playlistMode == null) {
            // Fall back to the playlist, the service or sequential
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Same scheme as getPlaylistMode for the repeat mode, defaulting to OFF and falling back to
     * the playlist, then the service.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences uiState = getSharedPreferences(
                "com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);
        if (uiState != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    uiState.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            // Fall back to the playlist, the service or off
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
     * Shows a short toast-style popup message
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                // Set the text and show it again to reset the time before it expires
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void savePreferences() {
        if (layoutManager != null) {
            // The first fully visible row is stored; -1, when no row is fully visible, is saved as
            // 0 so refreshAdapter scrolls to the top.
            int selectionIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (selectionIndex == -1) {
                selectionIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Player state
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", selectionIndex);
                    if (playlist != null) {
                        // The player state and selection are written only when a playlist exists;
                        // the scroll row is always written.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a playlist that isSameAs this one, whether it is playing,
     * paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist
                .isSameAs(audioService.getPlaylist());
    }

    /**
     * Records the request, then either sets the sound at once if external-storage write access is
     * already granted, or asks for it, first through an explanation dialog when the platform says
     * one is due.
     */
    private void requestSetRingtone(int requestCode, int index) {
        pendingRingtoneType = requestCode;
        pendingTrackIndex = index;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Accepting the explanation asks for the permission with pendingRingtoneType as
                // the request code, so onRequestPermissionsResult maps the answer back to the same
                // sound type.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The negative button and any other button clear the pending
                                // request the same way a cancel does.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Show the system permission dialog
                                        ActivityCompat.requestPermissions(Audio179750.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;

                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // User cancelled
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // User cancelled
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted.
            switch (requestCode) {
                // With permission already granted the sound is set straight away, using the
                // pendingTrackIndex just stored.
                case RINGTONE_REQUEST_CODE: {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case NOTIFICATION_REQUEST_CODE: {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case ALARM_REQUEST_CODE: {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // Cleared after setting, so a later permission result cannot set the same sound again.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Stores the pending request and asks whether to open the system write-settings screen for
     * this package; onActivityResult resumes the request when the user comes back.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingRingtoneType = requestCode;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri makes the settings screen open on this app's
                                // own entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev531164.app555919"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;

                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                // User cancelled
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // User cancelled
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes are only passed to super.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                // The storage permission is checked again by going back through
                // requestSetRingtone, so both permissions are in place before the sound is set.
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    // Back to the caller
                    requestSetRingtone(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                // User did not enable the setting. Stop bothering
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Below API level 23 there is no separate write-settings grant, so writing is always allowed
     * there.
     */
    private boolean canWriteSettings() {
        boolean isWriteable;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            isWriteable = Settings.System.canWrite(this);
        } else {
            isWriteable = true;
        }
        return isWriteable;
    }

    private void setRingtone(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        // The sound is saved to external storage, so nothing is done unless storage is mounted;
        // every refusal shows a toast that names the sound type.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // Live streams cannot become sounds, and the ringtone type also needs
                    // telephony.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Audio179750.this, getString(
                                R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio179750.this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Service saves the file, among other things
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // SetRingtoneService gets the item, the playlist folder and the
                        // RingtoneManager type, and reports back with a RINGTONE_SET or ERROR
                        // broadcast.
                        intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio179750.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio179750.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio179750.this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used here have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int typeId) {
        String typeName;
        switch (typeId) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeName = getString(R.string.ringtone);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                typeName = getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                typeName = getString(R.string.alarm_sound);
                break;
            }

            default:
                throw new IllegalArgumentException("Invalid type: " + typeId);
        }
        return typeName;
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as
        // none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void applyThemeColors(int fromTheme) {
        // -1 takes the text colour of the toolbar_theme context; if that attribute is absent,
        // activeIconColor keeps its current value.
        if (fromTheme == -1) {
            // Default color comes from the "toolbar_theme" attribute, if set
            int attrId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (attrId != 0) {
                activeIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attrId));
            }
        } else {
            activeIconColor = fromTheme;
        }
        // The inactive colour starts equal to the active one and is replaced only when
        // toolbar_theme exists.
        inactiveIconColor = activeIconColor;

        int attrId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (attrId != 0) {
            inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, attrId),
                    activeIconColor);
        }

        // Play, pause, prev, next, shuffle and repeat tint
        ImageView iconView = (ImageView) findViewById(R.id.play);
        if (iconView != null) {
            iconView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }

        iconView = (ImageView) findViewById(R.id.prev);
        if (iconView != null) {
            iconView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.next);
        if (iconView != null) {
            iconView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start with the inactive tint here; their update methods switch to the
        // active tint when a mode is on.
        iconView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iconView != null) {
            iconView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            iconView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }
    }

    // *************************************************************************
    //
    // INNER CLASSES
    //
    // *************************************************************************
    /**
     * Called when the {@code AudioService} connection is first established.
     * This establishes the ability to update the UI from the playback service,
     * for example, updating the track name and playback buttons.
     *
     * @see #onStart()
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName component, IBinder binder) {
            // The AudioService has been bound. Update the UI
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            // The service reference comes from the binder's serviceRef before any UI code that
            // reads audioService runs.
            serviceBound = true;

            // Runs right after binding, so the seek bar and buttons reflect a service that was
            // already playing when the activity started.
            updateSeekBar();

            // Blink if paused
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                // A service that is already paused makes the time start blinking at once.
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            if (playlist != null && audioService != null) {
                // See if we have a new playlist to start playing.
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list or an empty one takes this playlist without starting
                // playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // No playlist
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // When the service already holds the same playlist, the activity adopts
                        // the service's instance, so selection and state changes made by either
                        // side are seen by both.
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A refresh waiting for the service starts track 0 now.
                if (refreshPending) {
                    playTrack(0);

                    refreshPending = false;
                }
            }

            // Indicators are updated from the saved modes once the service is known.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps pointing at the old instance.
        @Override
        public void onServiceDisconnected(ComponentName component) {
            // Forget the AudioService
            serviceBound = false;
        }
    };

    /**
     * Called when the {@code AudioCacheService} connection is first established.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName component, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            // Once bound, the cache service is told the cache file name for this list.
            audioCacheService.requestPlay("Audio179750_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName component) {
            // Forget the AudioCacheService
            cacheServiceBound = false;

            playlistLoader = null;
        }
    };

    /**
     * Updates the seek bar and the current time once a second while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        // Each run shows the latest position and reschedules itself one second later only while
        // the service is still playing, so the loop ends by itself on pause or stop.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    // -1 means the position is unknown, so the time text shows zero.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Shows the track info once the stream metadata has been fetched.
     */
    private static final class MetadataFetchListener implements TrackInfoListener {
        /**
         * A static class with explicit references, so it carries exactly the activity and item it
         * was created for and no hidden outer reference.
         */
        private final Audio179750 activity;
        private final AudioItem item;

        MetadataFetchListener(Audio179750 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackMetadata metadata) {
            activity.showTrackInfo(item, metadata);
        }
    }

    /**
     * Shows the track info once the file info has been read.
     */
    private static final class StreamInfoListener implements TrackInfoListener {
        private final Audio179750 activity;
        private final AudioItem item;

        StreamInfoListener(Audio179750 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackMetadata result) {
            // The task's result is not used: only the item's own title and description are shown,
            // since null metadata empties the station section.
            activity.showTrackInfo(item, null);
        }
    }

    /**
     * Shows the known track info when the asset could not be opened.
     */
    private static final class TaskErrorRunnable implements Runnable {
        private final Audio179750 activity;
        private final AudioItem item;

        TaskErrorRunnable(Audio179750 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Posted after an asset open failure, so the dialog shows the item's own info instead of
         * waiting for a task that never started.
         */
        @Override
        public void run() {
            activity.showTrackInfo(item, null);
        }
    }

    /**
     * Closes the progress dialog when there is no item to show.
     */
    private static final class ShowTrackInfoErrorRunnable implements Runnable {
        private final Audio179750 activity;

        ShowTrackInfoErrorRunnable(Audio179750 activity) {
            this.activity = activity;
        }

        /**
         * Only the progress dialog is removed; no info dialog follows.
         */
        @Override
        public void run() {
            activity.removeDialog(3);
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this activity's playlist, so updates
     * about another playlist never reach this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (isCurrentPlaylistPlaying()) {
                if ("com.mivorio.dev531164.app555919.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
                    // A missing or unknown state is ignored.
                    if (state == null) {
                        return;
                    }
                    // A state name that is not a PlaybackState constant makes valueOf throw, and
                    // the broadcast is then dropped.
                    AudioService.PlaybackState playbackState;
                    try {
                        playbackState = AudioService.PlaybackState.valueOf(state);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    // Playing refreshes the seek bar and stops blinking; Paused shows play and
                    // starts blinking; Preparing shows the new title and zero time; Stopped resets
                    // bar, time and buttons.
                    switch (playbackState) {
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkController != null) {
                                blinkController.start();
                            }
                            break;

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

                        // The seek bar may have been cleared in onStop, so it is looked up again
                        // before being reset.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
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
                            // On stop, any title other than no_track is cleared.
                            if (statusText != null && !statusText.equals(getString(
                                    R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                    }

                    // Update the playlist
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    // Every state change redraws the rows so the current-track marker follows the
                    // player.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev531164.app555919.broadcast.POSITION_CHANGED".equals(action)) {
                    // The bar follows the service's reported position, defaulting to 0 when the
                    // extra is missing.
                    if (seekBar != null) {
                        int progress = intent.getIntExtra(
                                "com.mivorio.dev531164.app555919.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                } else if ("com.mivorio.dev531164.app555919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Show the name of the radio station and stream
                    String name = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track; a non-empty text is blanked while the player
                    // is stopped and the title shows something other than no_track.
                    if (name == null || name.length() == 0) {
                        name = getString(R.string.no_track);
                    } else {
                        // Reset status text if the player is stopped
                        if (audioService != null && audioService.getState()
                                == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(
                                R.string.no_track))) {
                            name = "";
                        }
                    }
                    setTrackTitle(name);
                } else if (!"com.mivorio.dev531164.app555919.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev531164.app555919.broadcast.ERROR".equals(action)) {
                    // Only the ERROR broadcast changes the title; TRACK_CHANGED leads to no update
                    // here.
                    String name = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.ERROR_MESSAGE");
                    if (name != null) {
                        setTrackTitle(name);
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
     * Notified when SetRingtoneService saves a ringtone or notification sound.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev531164.app555919.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev531164.app555919.Audio179750.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // isRunning is computed before playlist is replaced, so it compares the service's
                // list with the old playlist; true also when the service has no playlist at all.
                boolean isRunning = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                // The new list takes the saved modes rather than whatever it was saved with, then
                // goes to the service and the adapter in that order.
                Playlist newList = Audio179750_PlaylistManager.getPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    // Update audio service playlist copy
                    updateServicePlaylist(playlist);

                    // Update the adapter
                    refreshAdapter();

                    // Update indicators
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is saved back at once through the manager.
                    savePlaylist();

                    // A service that was running the old list is given the new one, even if
                    // updateServicePlaylist did not hand it over.
                    if (isRunning) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // Update the seekBar
                    updateSeekBar();

                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        // Blink if paused
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev531164.app555919.Audio179750.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved copy: the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev531164.app555919.Audio179750.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as PLAYLIST_LOADED but without saving, since the expand request
                // already asked the manager to save.
                boolean isRunning = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                Playlist newList = Audio179750_PlaylistManager.getPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    // Update audio service playlist copy
                    updateServicePlaylist(playlist);

                    // Update the adapter
                    refreshAdapter();

                    // Update indicators
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isRunning) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner is hidden even when the manager's playlist slot is empty.
                hideRefreshProgress();
            } else if (!"com.mivorio.dev531164.app555919.Audio179750.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev531164.app555919.Audio179750.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A status name that is not a PlaylistStatus constant makes valueOf throw;
                // ERROR_EXPANDING hides the spinner and any other status is ignored, as is
                // PLAYLIST_SAVED.
                String statusName = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {

                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs in the background and brings the cache service's record of each track in line with the
     * player and the files on disk, returning whether any record changed; onPostExecute redraws
     * the rows only for a task that was not cancelled and found a change.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set before the task runs; doInBackground reads the playlist and both services through
         * this reference.
         */
        Audio179750 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean listChanged = false;
            // Needs both a playlist and the cache service; otherwise nothing changes and false is
            // returned.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean saveAudio = CacheSettings.isCacheEnabled();
                boolean autoResume = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // The player item is used only when the service holds this playlist; otherwise
                    // an empty item stands in so that no track matches.
                    boolean servicePlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playerItem = servicePlaying ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked before each item, so a cancel stops the loop between
                    // items.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean sameItem = item.matches(playerItem);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A saved record is unmarked when caching is off, the uri is empty
                                // or its file no longer exists at the cache path.
                                if (cacheItem.saved) {
                                    if (!saveAudio ||
                                            activity.audioCacheService == null ||
                                            uri == null || uri.length() == 0 ||
                                            !new File(activity.audioCacheService
                                                    .getPath(uri)).exists()) {
                                        activity.audioCacheService.setSaved(uri, false);
                                        listChanged = true;
                                    }
                                }
                                // Resume any queued downloads
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued downloads resume only when auto-download is on; a record
                                // left as playing or streaming is reset to stopped unless it is
                                // the service's active item.
                                if (autoResume &&
                                        status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        // Download in the background
                                        activity.audioCacheService.download(item.uri,
                                                false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) &&
                                        (!servicePlaying || !sameItem)) {
                                    // Not playing or current item is not active
                                    activity.audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.STOPPED);
                                    listChanged = true;
                                }
                            }
                            // The active item is then marked streaming or playing as the player
                            // reports, or paused; a stopped player leaves its record alone.
                            if (servicePlaying && sameItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                        listChanged = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                        listChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                    listChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no playback service, only the saved-file check runs.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.saved) {
                                    if (!saveAudio ||
                                            activity.audioCacheService == null ||
                                            uri == null || uri.length() == 0 ||
                                            !new File(activity.audioCacheService
                                                    .getPath(uri)).exists()) {
                                        activity.audioCacheService.setSaved(uri, false);
                                        listChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(listChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean listChanged = (Boolean) result;

            // Redrawing is skipped after a cancel and when nothing changed.
            if (!isCancelled() && listChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

	/**
	 * Forwards metadata to showTrackInfo, and on failure codes -3 and -1 stores the html argument
	 * in lastBad7Html, which isNewTrackInfo then compares against item uris; other codes are
	 * ignored.
	 */
	final class Audio179750$16 implements TrackInfoListener
	{

	    @Override
	    public final void onTrackInfo(TrackMetadata metadata)
	    {
	        audio.showTrackInfo(item, metadata);
	    }

	    public final void onFailure(String html, int code)
	    {
	        switch (code)
	        {
	            case -3:
	            case -1:
	                audio.lastBad7Html = html;
	                break;
	            default:
	                break;
	        }
	    }

	    Audio179750$16(Audio179750 audio, AudioItem item)
	    {
	        super();
	        this.audio = audio;
	        this.item = item;
	    }

	    private final Audio179750 audio;
	    private final AudioItem item;
	}

	final class Audio179750$17 implements TrackInfoListener
	{

	    @Override
	    public final void onTrackInfo(TrackMetadata metadata)
	    {
	        // Unlike showTrackInfo, this runs directly rather than through the handler and leaves
	        // currentTask and pendingTrackItem as they are; artist, album and year come from the
	        // metadata, or are emptied when it is null.
	        audio.removeDialog(3);
	        audio.trackInfoTitle = item.title;
	        if(metadata != null)
	        {
	            audio.trackInfoArtist = metadata.artist;
	            audio.trackInfoAlbum = metadata.album;
	            audio.trackInfoYear = metadata.year;
	        } else
	        {
	            audio.trackInfoArtist = "";
	            audio.trackInfoAlbum = "";
	            audio.trackInfoYear = "";
	        }
	        audio.trackInfoShoutcast = "";
	        audio.trackInfoDescription = item.description;
	        audio.showingTrackInfo = true;
	        audio.showDialog(2);
	        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	    }

	    Audio179750$17(Audio179750 audio, AudioItem item)
	    {
	        super();
	        this.audio = audio;
	        this.item = item;
	    }

	    private final Audio179750 audio;
	    private final AudioItem item;
	}

	/**
	 * Fallback that shows only the item's own title and description, with all other fields
	 * emptied.
	 */
	final class Audio179750$18 implements Runnable
	{

	    @Override
	    public final void run()
	    {
	        audio.removeDialog(3);
	        audio.trackInfoTitle = item.title;
	        audio.trackInfoArtist = "";
	        audio.trackInfoAlbum = "";
	        audio.trackInfoYear = "";
	        audio.trackInfoShoutcast = "";
	        audio.trackInfoDescription = item.description;
	        audio.showingTrackInfo = true;
	        audio.showDialog(2);
	        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	    }

	    Audio179750$18(Audio179750 audio, AudioItem item)
	    {
	        super();
	        this.audio = audio;
	        this.item = item;
	    }

	    private final Audio179750 audio;
	    private final AudioItem item;
	}

	/**
	 * Removes the progress dialog and shows a long toast saying the track info could not be read.
	 */
	final class Audio179750$19 implements Runnable
	{

	    @Override
	    public final void run()
	    {
	        audio.removeDialog(3);
	        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	    }

	    Audio179750$19(Audio179750 audio)
	    {
	        super();
	        this.audio = audio;
	    }

	    private final Audio179750 audio;
	}
}
