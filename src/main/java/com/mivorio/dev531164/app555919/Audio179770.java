/*
 * Presents a track list with playback controls, drives playback through a bound AudioService, and
 * updates the seek bar, times, title and buttons from the broadcasts that service sends. The
 * playlist is built from resource arrays or, when expandable, loaded, expanded and saved by
 * Audio179770_PlaylistManager, whose result broadcasts replace the playlist field and pass it to
 * the service. Shuffle and repeat modes are kept in shared preferences and applied to the local
 * and service playlists. onStart binds and registers receivers; onStop saves, unbinds and
 * unregisters. Track context menus lead to sharing, cache actions, a metadata dialog or a
 * permission chain ending in SetRingtoneService.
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
 * Serves as the click listener for every control button wired in onCreate and as the listener of
 * the PlaylistAdapter built in refreshTrackList, so row taps arrive in onItemClick and long-press
 * menus in onCreateItemContextMenu.
 */
public class Audio179770 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * Passed to AdsConfig.getAppName when share text falls back to the app name; it starts at -1.
     */
    int appNameId = -1;

    /**
     * Static, so one helper serves every instance of the activity; shouldShowAds asks it whether
     * ads are enabled for this screen.
     */
    private static MivorioActivity.AdHelper adHelper = new MivorioActivity.AdHelper();

    // Inter-activity request codes
    private static final int REQUEST_WRITE_SETTINGS_CODE = 50;

    // Permission request codes
    private static final int REQUEST_RINGTONE_PERMISSION_CODE = 1;
    /**
     * The three sound request codes do double duty: the same value is handed to
     * requestPermissions, parked in pendingRequestCode while a write-settings prompt is open, and
     * mapped back to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM in
     * requestSoundPermission and onRequestPermissionsResult. Both switches rely on them staying
     * distinct from each other and from REQUEST_WRITE_SETTINGS_CODE.
     */
    private static final int REQUEST_NOTIFICATION_PERMISSION_CODE = 2;
    private static final int REQUEST_ALARM_PERMISSION_CODE = 3;

    // Dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed-dialog ids for showDialog: the progress dialog is shown first, onPrepareDialog
     * starts the metadata fetch for it, and showTrackInfo or the listener classes below remove it
     * and show DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_PROGRESS = 3;

    // Permission request codes for a pending "Set As Sound" request
    private int pendingRequestCode = -1;
    /**
     * The pair is -1 when no sound request is pending. Granting, denying, cancelling a dialog or
     * refusing the settings screen each reset both to -1, and onActivityResult resumes a request
     * only while both still hold real values.
     */
    private int pendingTrackIndex = -1;


    // UI

    // Color of the control buttons, such as play and pause
    private int activeColor = 0xDFFFFFFF;

    // Color of indicator buttons like shuffle when they are inactive
    private int inactiveColor = 0xDFFFFFFF;
    

    // Status

    private static boolean firstLaunch = true;

    // Text currently shown in the track title view
    private String statusText;

    // Behavior management

    // Request type configuration
    private boolean ringtoneEnabled = false;
    /**
     * All three start false. Each gates both the context menu entry for its sound type and that
     * type's branch in onContextItemSelected, and the ringtone entry also requires hasTelephony().
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    // If true, sharing is offered in the context menu and the options menu
    private boolean shareEnabled = true;
    /**
     * Read by onCreateOptionsMenu: true keeps the share action pinned to the action bar with its
     * icon, false removes it from the menu.
     */
    private boolean shareMenuVisible = true;

    // Task that brings the cache item states in line with the playlist and the player
    private CacheCleanupTask cleanupTask;
    
    /**
     * Looked up lazily; updatePlayPauseButtons keeps exactly one of play and pause visible at a
     * time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Cached lookups of the title and time views. trackTitleView is set back to null by onStop and
     * playTrackAt, and refreshPlaybackUi treats null as the cue to take the title from the
     * service's now-playing text.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Reassigned by each refreshPlaybackUi call and cleared in onStop, so the receiver and
     * progressUpdater check it for null before use.
     */
    private SeekBar seekBar;

    private PlayerType playbackPreference = PlayerType.STREAM;

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the activity; metadata callbacks use it to run dialog changes there.
     */
    private final Handler handler = new Handler();

    // Service binding

    private boolean serviceBound = false;
    /**
     * Set while a bindService call is outstanding, so a second onStart does not bind again before
     * onServiceConnected sets serviceBound; onStop clears both once bound.
     */
    private boolean serviceBinding = false;
    /**
     * Set on connection and cleared in onDestroy; most paths check it for null, and play, pause
     * and stop do nothing until it is set.
     */
    private AudioService audioService;
    /**
     * Connection callback for AudioService. On connect it refreshes the controls, then reconciles
     * the activity's playlist with the one the service already holds.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries the service in its serviceRef field; the cast expects
            // AudioService to hand out a ServiceBinder.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();
            // A service that connects while paused resumes the blinking current time that marks
            // the paused state.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) { blinkTimer.start(); }
            }

            // Update the playlist we have to match what's running
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three outcomes: a non-empty service playlist that isSameAs ours is adopted, so
                // both sides share one object with one current index and state; a missing or empty
                // service playlist is replaced by ours; a different non-empty one is left alone,
                // and the seek bar stays disabled through isPlaybackOfPlaylist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        // The adapter is pointed at the adopted object too, so list rows read from
                        // the same object the service advances.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                // Plays the first track once for this connection, then clears the flag so a later
                // reconnect does not restart playback.
                if (reloadOnConnect) {
                    playTrackAt(0);
                    reloadOnConnect = false;
                }
            }
            // Indicators are redrawn after the reconciliation so they show the modes stored in
            // preferences.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private boolean cacheServiceBound = false;
    private AudioCacheService audioCacheService;
    /**
     * Connection callback for AudioCacheService; on connect it passes the cache data file name to
     * requestPlay.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.requestPlay("Audio179770_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // A lost cache service also drops the playlist loader that depended on it.
            playlistLoader = null;
        }
    };


    // Broadcast receivers

    private SetRingtoneReceiver setRingtoneReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    
    /**
     * Registered in onStart, unregistered and nulled in onStop; a null value means no receiver is
     * registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Receives AudioService broadcasts. Every action is ignored unless isPlaybackOfPlaylist()
     * holds, so broadcasts about a different playlist never touch this screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaybackOfPlaylist()) {
                // Operations only needed if we're playing this playlist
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

                    // Each state sets the play/pause buttons, the blink timer and the position
                    // display for that state; after the switch the list is redrawn for every
                    // state.
                    switch (state) {
                    case Stopped:
                        // The seek bar may have been nulled by onStop, so it is looked up again
                        // before being reset to zero.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) { seekBar.setProgress(0); }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        // Stopping the blink mid-cycle could leave the time hidden, so it is
                        // forced visible.
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked unless it currently shows the no-track message,
                        // which is left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // Set as "blank" status
                            setTrackTitleText("");
                        }
                        break;

                    // While a track is being prepared the pause button is shown and the position
                    // reset, so the controls already reflect the start of the new track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) { seekBar.setProgress(0); }
                        setCurrentTimeText("0:00");
                        break;

                    // refreshPlaybackUi sets the seek bar maximum from the duration and starts the
                    // once-per-second progressUpdater.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused keeps the position but starts blinking the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) { blinkTimer.start(); }
                        break;

                    default:
                        break;
                    }

                    // Rows are redrawn after any state change so the row of the current track can
                    // show the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev531164.app555919.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing extra counts as position 0.
                        int position = intent.getIntExtra("com.mivorio.dev531164.app555919.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);    // Otherwise you don't see the move when paused.
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev531164.app555919.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to update for a track change
                } else if ("com.mivorio.dev531164.app555919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // A missing or empty text becomes the no-track message. A non-empty text is
                    // blanked while the service is stopped, unless the title already shows the
                    // no-track message. Example: stopped, title showing "Song A", new text "Song
                    // B" gives ""; playing with the same inputs gives "Song B".
                    String text = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.NOW_PLAYING_TEXT");
                    if (text != null && text.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                // Replace "Now Playing" status with blank status while stopped.
                                text = "";
                            }
                        }
                    } else {
                        text = getString(R.string.no_track);
                    }
                    setTrackTitleText(text);
                } else if ("com.mivorio.dev531164.app555919.broadcast.ERROR".equals(action)) {
                    // Service errors replace the title with the message; a broadcast without a
                    // message changes nothing.
                    String message = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitleText(message);
                    }
                }
            }
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Receives Audio179770_PlaylistManager results. Unlike AudioServiceReceiver it acts on every
     * broadcast, whatever the service is playing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev531164.app555919.Audio179770.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // playlist with the old local one: the service receives the loaded playlist only
                // if it had none or was playing the list being replaced.
                boolean updatePlayer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Current modes are captured from preferences and written onto the loaded
                // playlist, so modes saved in the file never override the user's present choice.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                // The manager hands results back through its static playlist rather than through
                // the intent; a null result leaves the current playlist untouched.
                Playlist loaded = Audio179770_PlaylistManager.getPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // Before the service sees it, the current track index is moved to the track
                    // the service is actually playing.
                    mergeIncomingPlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the list back through the manager, now carrying the reapplied modes.
                    savePlaylist();
                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlaybackUi();
                    // Restores the paused blink when the service is paused on this playlist.
                    if (audioService != null && isPlaybackOfPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) { blinkTimer.start(); }
                        }
                    }
                }
            } else if ("com.mivorio.dev531164.app555919.Audio179770.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist
                expandPlaylist();
            } else if ("com.mivorio.dev531164.app555919.Audio179770.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev531164.app555919.Audio179770.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handoff as PLAYLIST_LOADED but without saving here, since expandPlaylist
                // asks the manager to save after expanding. The spinner is hidden even when the
                // manager returns no playlist.
                boolean updatePlayer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                Playlist loaded = Audio179770_PlaylistManager.getPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    mergeIncomingPlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.mivorio.dev531164.app555919.Audio179770.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant; only ERROR_EXPANDING acts, by
                // ending the refresh spinner started in expandPlaylist.
                String statusString = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

    // If true, play the first track when a service connection is achieved
    private boolean reloadOnConnect = false;

    // Aligns the incoming playlist's current track with the track the service
    // is playing, then hands the playlist to the service.
    private void mergeIncomingPlaylist(Playlist incoming) {
        // Runs only with both a service and an incoming list. If the service holds no playlist,
        // incoming is handed over with no index or state copied.
        if (audioService != null && incoming != null) {
            Playlist active = audioService.getPlaylist();
            if (active != null) {
                Playlist.prepare();
                // Compares the service's playlist with the playlist field, which both callers have
                // just set to incoming. If they do not match and the service's list is not the
                // same playlist either, the method returns early: the index copy, state copy and
                // setPlaylist below are all skipped and the service keeps its own list.
                if (!active.matches(playlist)) {
                    if (!active.isSameAs(incoming)) return;
                    int currentTrackIndex = active.getCurrentIndex();
                    // The index is kept only while it still points at the item the service reports
                    // as current; an index of -1 or a different item sends the search into the
                    // incoming list.
                    if (currentTrackIndex == -1
                            || !AudioItem.areSame(active.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        // Need to find the position of the current track in the incoming playlist
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null) {
                            // Example: if a refreshed list retitled the playing track, indexOf
                            // returns -1 and indexOfUri still finds it by its uri; if neither
                            // finds it the index stays -1.
                            currentTrackIndex = incoming.indexOf(trackItem);
                            if (currentTrackIndex == -1) {
                                // Title matching can fail. If it does, try to locate just by file name.
                                currentTrackIndex = incoming.indexOfUri(trackItem.uri);
                            }
                        } else {
                            // No track to preserve
                            currentTrackIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves incoming's own current index
                    // untouched.
                    if (incoming.isValidIndex(currentTrackIndex)) {
                        incoming.setCurrentIndex(currentTrackIndex);
                    }
                }

                // Copy the player state
                incoming.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist, and after a successful match.
            audioService.setPlaylist(incoming);
            audioService.retryCount = 0;
        }
    }

    // Controls blinking of current time
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick applies blinkVisible and then flips it, so ticks alternate hidden and
            // shown; with the initial false the first tick hides the time.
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
    private boolean blinkVisible = false;

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Polls the service once a second while it plays. It reposts itself only while
            // isPlaying() is true and the seek bar exists, so pausing, stopping or onStop clearing
            // seekBar ends the chain; refreshPlaybackUi starts it again.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means none, and the time shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Refresh menu item; shows an indeterminate progress action view while expanding.
    private MenuItem refreshMenuItem;

    // Tells the activity that it needs to replace the refresh button with a
    // progress spinner the next time the options menu is created.
    private boolean startProgressWhenReady;

    // Tells whether the refresh action is included when
    // onCreateOptionsMenu() is run.
    private boolean needRefreshAction;

    // True if the playlist can be expanded from its track resources.
    private boolean playlistExpandable;

    // List components
    protected RecyclerView recyclerView;
    /**
     * Its first completely visible row is stored as listIndex by savePlaylistState and scrolled
     * back to in refreshTrackList.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * After onServiceConnected or mergeIncomingPlaylist this can be the very object the service
     * plays, so changes to its index or modes are seen by both.
     */
    private Playlist playlist;

    private PlaylistLoader playlistLoader;

    // Track info dialog state
    private View trackInfoView;
    /**
     * True while the track info dialog should be visible; it survives recreation through the
     * instance state, and onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the description text; captured in onSaveInstanceState and reapplied after
     * the dialog lays out.
     */
    int trackInfoScrollY;
    /**
     * Text for the track info dialog. showTrackInfo and the listener classes fill it,
     * onPrepareDialog reads it, and the instance state carries it across recreation; a null or
     * empty value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    /**
     * Track whose info is being fetched. It is set before showDialog(DIALOG_PROGRESS), read by
     * onPrepareDialog to start the fetch, cleared when results arrive or the fetch is cancelled,
     * and parcelled into the instance state while set.
     */
    AudioItem pendingTrackItem;
    String trackInfoDescription;
    /**
     * Running fetch task, if any; cancelling the progress dialog and onDestroy both cancel it.
     */
    Cancellable metadataTask;

    // Configuration
    private int controlsBackgroundColor;

    /**
     * Uri of the last live stream whose info fetch reported error type -1 or -3.
     * isNewTrackInfoHtml compares against it, so asking again for that stream shows empty metadata
     * without fetching. It is kept in the instance state.
     */
    volatile String lastBadTrackInfoHtml;

    // True while the activity instance is being retained across a configuration change.
    private boolean retainingInstance = false;

    // Display rotation recorded in onCreate()
    private int lastRotation = -1;

    /**
     * Names of the activity classes come from a string-array resource.
     */
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    public Audio179770() {
        super();
    }

    @Override
    protected final String getActivityTitle() {
        return "Audio";
    }

    @Override
    protected final boolean shouldShowAds() {
        return adHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Row taps arrive with the adapter position; negative positions are ignored before starting
     * playback.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            Analytics.logEvent("Audio", "Play", "Audio179770");
        }
    }

    /**
     * Runs when the user returns from the system write-settings screen opened by
     * requestWriteSettingsPermission. If the permission is now granted and a request is still
     * pending, it continues to the storage permission step; otherwise the pending request is
     * dropped. Every result also goes to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestSoundPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // User declined the write settings permission
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches control button taps by view id; play, pause and stop act only once the service is
     * bound.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the local playlist to the service first, so pressing play while
                    // the service holds another list switches it to this one.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent requestPlay = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The start index is the playlist's current index, or 0 when there is no
                    // playlist.
                    int position = 0;
                    if (playlist != null) {
                        position = playlist.getCurrentIndex();
                    }
                    requestPlay.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX", position);
                    requestPlay.putExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
                    startService(requestPlay);
                    Analytics.logEvent("Audio", "Play", "Audio179770");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent requestPause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(requestPause);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent requestStop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(requestStop);
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist, the service moves to the previous track;
                // otherwise only the local current index moves and the rows are redrawn, without
                // starting playback. The next button mirrors this.
                if (isPlaybackOfPlaylist()) {
                    Intent requestPrev = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(requestPrev);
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
                if (isPlaybackOfPlaylist()) {
                    Intent requestNext = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(requestNext);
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
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, and the toast names the new
                // state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Builds the long-press menu for one row. Each entry's item id is the row index and its group
     * id selects the action, which is how onContextItemSelected reads it back; an invalid index
     * gets no entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        // Context menu receiver

        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                // Track info (group 6) is offered only when the row has an item, whose title
                // becomes the header.
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone needs telephony; hasTelephony() reports true when no TelephonyManager is
            // returned.
            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                contextMenu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                contextMenu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                contextMenu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index and the group id the action. Index -1 and unknown
        // groups go to super; every handled group returns true, even when its guard skipped the
        // action.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
        case 1:
            // Groups 1 to 3 follow one pattern: with write-settings access the storage permission
            // step runs at once, otherwise the write-settings prompt comes first and
            // onActivityResult resumes from there.
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    requestSoundPermission(REQUEST_RINGTONE_PERMISSION_CODE, index);
                } else {
                    requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION_CODE, index);
                }
            }
            break;

        case 2:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    requestSoundPermission(REQUEST_NOTIFICATION_PERMISSION_CODE, index);
                } else {
                    requestWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSION_CODE, index);
                }
            }
            break;

        case 3:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    requestSoundPermission(REQUEST_ALARM_PERMISSION_CODE, index);
                } else {
                    requestWriteSettingsPermission(REQUEST_ALARM_PERMISSION_CODE, index);
                }
            }
            break;

        case 4:
            if (shareEnabled) {
                // Shares a text description of the chosen track; when the label is empty it falls
                // back to the app name.
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        String text = buildTrackLabel(audioItem);
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to, AdsConfig.getAppName(this, appNameId));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    // The item is stored before the dialog is shown because onPrepareDialog reads
                    // it to start the fetch.
                    pendingTrackItem = audioItem;
                    showDialog(DIALOG_PROGRESS);
                }
            }
            break;

        // Groups 11 to 19 act on the cache entry of the chosen track. A download goes through the
        // bound cache service, or starts AudioCacheService with a DOWNLOAD intent when it is not
        // bound; group 11 asks for playback after downloading, group 12 does not. Live streams and
        // non-downloadable items are skipped.
        case 11:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.download(audioItem.uri, false, true);
                    } else {
                        Intent request = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                        request.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", audioItem.uri);
                        request.putExtra("com.mivorio.dev531164.app555919.extra.AUTOPLAY", true);
                        startService(request);
                    }
                    Analytics.logEvent("Audio", "Play", "Audio179770");
                }
            }
            break;

        case 12:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.download(audioItem.uri, false, false);
                    } else {
                        Intent request = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                        request.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", audioItem.uri);
                        request.putExtra("com.mivorio.dev531164.app555919.extra.AUTOPLAY", false);
                        startService(request);
                    }
                }
            }
            break;

        // Cancelling needs the bound cache service; unlike download and delete it has no intent
        // path.
        case 13:
            if (playlist != null && audioCacheService != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }
            break;

        // Groups 14 and 15 both play the row.
        case 14:
        case 15:
            playTrackAt(index);
            Analytics.logEvent("Audio", "Play", "Audio179770");
            break;

        case 16:
            // Pause and stop apply only when the row is the service's current track in this same
            // playlist, so they cannot act on another track.
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;

        case 17:
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;

        // Rewinds the row's stored progress to zero. For the service's current track it also seeks
        // playback to 0; any other row needs the cache service, and without it nothing changes and
        // no redraw happens.
        case 18:
            if (audioService != null && playlist != null) {
                boolean changed;
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(index), 0);
                    }
                    changed = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setItemProgress(playlist.getUri(index), 0);
                    changed = true;
                } else {
                    changed = false;
                }
                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        // Deletes the cached copy, through the bound service or by starting AudioCacheService with
        // a DELETE intent.
        case 19:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteItem(audioItem.uri);
                    } else {
                        Intent request = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                        request.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", audioItem.uri);
                        startService(request);
                    }
                }
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Wires the controls, restores saved state, then obtains a playlist: from the manager when
        // the list is expandable, or built straight from resource arrays otherwise. While the
        // manager is still busy from an earlier instance no request is made, and its later
        // broadcast delivers the list.
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Audio179770_activity_title);

        // Inflate and connect playback controls component
        final ViewStub playbackControlsStub = (ViewStub)findViewById(R.id.music_controls);
        // The controls layout is swapped into the stub; View.NO_ID makes the inflated root keep
        // the id from its own layout. If inflation yields nothing the stub is hidden.
        if (playbackControlsStub != null) {
            playbackControlsStub.setLayoutResource(R.layout.music_controls);
            playbackControlsStub.setInflatedId(View.NO_ID);
            View inflatedView = playbackControlsStub.inflate();
            if (inflatedView == null) {
                playbackControlsStub.setVisibility(View.GONE);
            }
        }
        // Each button is null-checked, so one absent from the layout is simply not wired.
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
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that adapter content changes do not change its own size,
        // so it can skip relaying itself out.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo = false;
        // Restores dialog, status and menu state saved by onSaveInstanceState under the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // If the track info dialog was open or loading before a restart, the saved playlist is
            // reloaded with no age limit below.
            restoringTrackInfo = pendingTrackItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            // The spinner and refresh flags are restored so a refresh started before recreation
            // gets its spinner back once the menu is rebuilt.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        reloadOnConnect = false;

        // This instance asks for a playlist only when the manager is idle.
        if (!Audio179770_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                Playlist.isExpandable(this, R.array.Audio179770_track_types, R.array.Audio179770_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, so a saved playlist up to a day old is
                // accepted.
                long maxAgeMillis = 86400000;   // One day
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // A non-expandable list is built synchronously from the resource arrays with the
                // stored modes and shown at once, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio179770/playlist_555919_531164_179770";
                expander = expander.fromResources(this, R.array.Audio179770_track_files, R.array.Audio179770_track_titles,
                        R.array.Audio179770_track_descriptions, R.array.Audio179770_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = this.getClass().getName();
                playlist = expander.build();
                refreshTrackList();
            }
        } else {
            // With the manager busy, a fresh start recomputes the refresh flags while a restart
            // reuses the restored ones; an expansion in progress gets its spinner back.
            if (savedInstanceState == null) {
                playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio179770_track_types, R.array.Audio179770_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio179770_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // This tells Android to map volume key events to a specific stream type.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);

        // Store rotation at the entry point to onCreate()
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means derive the control color from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds each of the two managed dialogs once per id; removeDialog discards one so the
        // next showDialog builds it again, while onPrepareDialog runs on every show.
        switch (id) {
        case DIALOG_PROGRESS:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info)); 
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling while a fetch runs stops it and discards the dialog; with no task
                    // the dialog is only dismissed.
                    if (metadataTask != null) {
                        metadataTask.cancel(true);
                        metadataTask = null;
                        pendingTrackItem = null;
                        Audio179770.this.removeDialog(DIALOG_PROGRESS);
                    }
                }
            });
            return progressDialog;
        case DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            // The inflated view is kept in a field so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll offset.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true);
            builder.setView(trackInfoView);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // OK and cancel both clear the flag so the dialog is not reopened after
                    // recreation.
                    showingTrackInfo = false;
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    // On dialog cancel
                    showingTrackInfo = false;
                }
            });
            return builder.create();
        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the options menu, then keeps or removes share and refresh. A spinner requested
        // before the menu existed, recorded in startProgressWhenReady, is applied here once the
        // refresh item is found.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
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

        // refreshMenuItem is nulled when refresh is removed, so showRefreshProgress then only sets
        // the flag.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    protected void onDestroy() {
        // Unbinding and unregistering happen in onStop; this only ends the fetch, the blink timer
        // and the service reference.
        super.onDestroy();
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // skipSuper marks items fully handled here; shuffle items leave it false so super still
        // sees them after the mode changes, and repeat items fall through to super when there is
        // no playlist.
        boolean skipSuper = false;
        int id = item.getItemId();
        if (id == R.id.share) {
            String text = "";
            // With a prepared track, the text is the listening_to string formatted with the
            // now-playing name, unless that name is empty or the no-track message, followed by a
            // space and the uri for remote items. Without a prepared track the local current
            // item's label is used, and an empty result falls back to the app name.
            if (audioService != null && audioService.isPrepared()) {
                String trackName = audioService.getNowPlayingText();
                if (trackName != null && trackName.length() > 0
                    && !trackName.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, trackName);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null) {
                    if (audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                }
            } else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem trackItem = playlist.getCurrentItem();
                    text = buildTrackLabel(trackItem);
                }
            }
            if (text.length() == 0) {
                text = getString(R.string.listening_to,
                        AdsConfig.getAppName(this, appNameId));
            }
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(share);
            skipSuper = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent requestStop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(requestStop);
            }
            skipSuper = true;
        } else if (id == R.id.refresh) {
            // The list position is saved before expanding so refreshTrackList can scroll back to
            // it when the new list arrives.
            savePlaylistState();
            expandPlaylist();
            Analytics.logEvent("Audio", "Refresh", "Audio179770");
            Analytics.logEvent("Audio", "Refresh", null);
            skipSuper = true;
        } else if (id == R.id.shuffle_mode_on) {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                skipSuper = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                skipSuper = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                skipSuper = true;
            }
        } else if (id == R.id.goto_current_track) {
            // No jump is made; a toast reports that there is no current track.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            skipSuper = true;
        }
        return skipSuper || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Saves list position, player state and current track index to the activity's private
        // preferences whenever the screen leaves the foreground.
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Fills the track info dialog on every show: each section's heading, line and text are
        // shown when its value is non-empty and hidden otherwise.
        if (id == DIALOG_TRACK_INFO) {
            // Nothing is filled unless the dialog was opened with showingTrackInfo set.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                // An empty title shows the no-title placeholder rather than hiding the title.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleView.setText(trackInfoTitle);
                } else {
                    titleView.setText(getString(R.string.track_has_no_title));
                }
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
                if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
                if (artistLine != null) { artistLine.setVisibility(View.GONE); }
                if (artistText != null) { artistText.setVisibility(View.GONE); }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
                if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
                if (albumLine != null) { albumLine.setVisibility(View.GONE); }
                if (albumText != null) { albumText.setVisibility(View.GONE); }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
                if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
                if (yearLine != null) { yearLine.setVisibility(View.GONE); }
                if (yearText != null) { yearText.setVisibility(View.GONE); }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
                if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
                if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
                if (shoutcastText != null) { shoutcastText.setVisibility(View.GONE); }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
                if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Restore the saved scroll position
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) { descriptionHeading.setVisibility(View.GONE); }
                if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
                if (descriptionText != null) { descriptionText.setVisibility(View.GONE); }
            }
        } else if (id == DIALOG_PROGRESS) {
            // Prepares the progress dialog by starting the fetch for pendingTrackItem. Live
            // streams fetch stream metadata unless this uri last failed; other items read file
            // info from an asset or a stream, but their handler passes null on, so their dialog
            // shows title and description only.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewTrackInfoHtml(item.uri)) {
                        pendingTrackItem = item;
                        TrackInfoListener metadataHandler
                                = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };
                        // metadataTask holds the task so the cancel listener and onDestroy can
                        // stop it.
                        metadataTask = new MetadataFetchTask(metadataHandler);
                        ((MetadataFetchTask)metadataTask).execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    TrackInfoListener assetHandler = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackMetadata metadata) {
                            showTrackInfo(item, null);
                        }
                    };

                    // Assets are opened relative to the playlist folder when one is set: folder
                    // "set1" with uri "a.mp3" opens "set1/a.mp3".
                    if (item.isAsset()) {
                        metadataTask = new AssetInfoTask(assetHandler);
                        try {
                            // Asset files live in the playlist folder, if there is one
                            String assetFilename = item.uri;
                            String playlistFolder = playlist != null ? playlist.folder : null;
                            if (playlistFolder != null && !("".equals(playlistFolder))) {
                                assetFilename = playlistFolder + "/" + assetFilename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetFilename);
                            ((AssetInfoTask)metadataTask).execute(afd);
                        } catch (IOException exception) {
                            // If the asset cannot be opened the fetch is abandoned and the
                            // progress dialog removed through the handler, so the removal runs
                            // after this prepare call returns rather than during it.
                            exception.printStackTrace();
                            metadataTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Audio179770.this.removeDialog(DIALOG_PROGRESS);
                                    }
                                });
                            }
                        }
                    } else {
                        metadataTask = new StreamInfoTask(assetHandler);
                        ((StreamInfoTask)metadataTask).execute(item.uri);
                    }
                }
            } else {
                // Without an item there is nothing to fetch, so the dialog is removed and the
                // event logged.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Audio179770.this.removeDialog(DIALOG_PROGRESS);
                        }
                    });
                }
                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored shuffle and repeat modes; an unknown
        // repeat mode checks OFF.
        MenuItem item = null;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleMode = item.getSubMenu();
            if (shuffleMode != null) {
                int id = 0;
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                item = shuffleMode.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatMode = item.getSubMenu();
            if (repeatMode != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat) {
                case OFF: id = R.id.repeat_mode_off; break;
                case ONE_TRACK: id = R.id.repeat_mode_single; break;
                case ALL_TRACKS: id = R.id.repeat_mode_all; break;
                default: id = R.id.repeat_mode_off; break;
                }

                item = repeatMode.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handles the storage permission result for the three sound requests. A grant sets the
        // sound for pendingTrackIndex, a denial does nothing, and the pending pair is cleared
        // afterwards for every request code, including those passed to super.
        switch (requestCode) {
        case REQUEST_RINGTONE_PERMISSION_CODE: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            // Otherwise permission denied - no action
            break;
        }

        case REQUEST_NOTIFICATION_PERMISSION_CODE: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            // Otherwise permission denied - no action
            break;
        }

        case REQUEST_ALARM_PERMISSION_CODE: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            // Otherwise permission denied - no action
            break;
        }

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // Clear the playlist index and request code
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is refreshed on restart, along with the ads; statuses other
        // than EXPANDED and SAVED leave the current list in place.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio179770_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // An expanded playlist that was not yet saved is expanded again; a saved one is
                // reloaded if it is at most a day old.
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);   // One day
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
        // Records that the instance is being retained; onPause clears the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the keys that onCreate reads back. The scroll offset is stored only while the
        // info dialog is shown; otherwise onCreate reads the default 0.
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadTrackInfoHtml);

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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        // Binds the playback service and registers the three receivers. Each registration is
        // skipped while its field is set, so repeated onStart calls without onStop register once;
        // the controls are refreshed last.
        super.onStart();

        playbackPreference = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // player type 0 travel with the bind intent.
            Intent startIntent = new Intent("com.mivorio.dev531164.app555919.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter localFilter = new IntentFilter("com.mivorio.dev531164.app555919.broadcast.STATE_CHANGED");
            localFilter.addAction("com.mivorio.dev531164.app555919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            localFilter.addAction("com.mivorio.dev531164.app555919.broadcast.POSITION_CHANGED");
            localFilter.addAction("com.mivorio.dev531164.app555919.broadcast.TRACK_CHANGED");
            localFilter.addAction("com.mivorio.dev531164.app555919.broadcast.ERROR");
            localFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerAppReceiver(audioServiceReceiver, localFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter localFilter = new IntentFilter("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_SET");
            localFilter.addAction("com.mivorio.dev531164.app555919.SetRingtoneService.ERROR");
            localFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerAppReceiver(setRingtoneReceiver, localFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter localFilter = new IntentFilter("com.mivorio.dev531164.app555919.Audio179770.PlaylistManager.broadcast.PLAYLIST_LOADED");
            localFilter.addAction("com.mivorio.dev531164.app555919.Audio179770.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            localFilter.addAction("com.mivorio.dev531164.app555919.Audio179770.PlaylistManager.broadcast.PLAYLIST_SAVED");
            localFilter.addAction("com.mivorio.dev531164.app555919.Audio179770.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            localFilter.addAction("com.mivorio.dev531164.app555919.Audio179770.PlaylistManager.broadcast.ERROR");
            localFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerAppReceiver(playlistManagerReceiver, localFilter);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        // Mirrors onStart: saves an expandable list unless the manager is busy saving or
        // expanding, cancels the cleanup task, unbinds, unregisters each receiver, and drops
        // cached views so they are looked up again after a restart.
        super.onStop();

        if (playlistExpandable && !Audio179770_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cleanupTask != null) {
            cleanupTask.cancel(true);
            cleanupTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // hideRefreshProgress also clears startProgressWhenReady, so a stopped screen does not
        // bring a spinner back.
        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Shows a message in a reused toast.
     * 
     * @param message
     */
    private void showToast(String message) {
        // One Toast is created on first use and reused, so a new message replaces the text of the
        // one on screen instead of queuing another toast.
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
    private Toast toast = null;

    /**
     * Checks for permission to write system settings on M+.
     * 
     * Prior to M the permission is implicitly handled by the app requesting it
     * in AndroidManifest.xml.
     * 
     * @return true if the app may write system settings
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Requests permission to write system settings.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        // Stores the pending request, then asks for confirmation. OK opens the system
        // write-settings screen for this app with REQUEST_WRITE_SETTINGS_CODE, handled in
        // onActivityResult; Cancel or dismissal clears the pending pair.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    switch (i) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev531164.app555919"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS_CODE);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Shows a permission dialog
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onConfirm, DialogInterface.OnCancelListener onCancel) {
        // The same listener is attached to both buttons; it tells them apart by the button id
        // passed to its onClick.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onConfirm)
            .setNegativeButton(android.R.string.cancel, onConfirm)
            .setOnCancelListener(onCancel)
            .create()
            .show();
    }

    /**
     * Checks for permission to write external storage, prompting for it if
     * needed, and sets the track as the requested sound once it is granted.
     */
    private void requestSoundPermission(final int requestCode, final int trackIndex) {

        // The pending pair is recorded first so the permission callbacks know which track and
        // sound type to use. With storage permission already granted the sound is set at once and
        // the pair cleared; otherwise a rationale dialog or the system request follows, and
        // onRequestPermissionsResult finishes the job.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Permission was denied before, so explain why it is needed.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Retry permission request
                                ActivityCompat.requestPermissions(Audio179770.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            } else {

                // Request permission
                ActivityCompat.requestPermissions(this,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);

            }
        } else {

            switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSION_CODE:
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_NOTIFICATION_PERMISSION_CODE:
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_ALARM_PERMISSION_CODE:
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                // No action
                break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Retrieves a short string describing a set sound operation.
     * 
     * @param ringtoneType is an integer matching the corresponding RingtoneManager.TYPE_* constant
     * @return displayable string
     */
    private String getSoundTypeName(int ringtoneType) {
        // Any type other than the three sound types throws IllegalArgumentException; every caller
        // here passes one of the three.
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
        case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony; otherwise a phone type of NONE
        // means the device has no phone radio.
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null) {
            return true;
        } else {
            return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
    }

    private void savePlaylistState() {
        // Nothing is saved before onCreate creates the layout manager. The first completely
        // visible row, or 0 when none is, is stored as listIndex, and commit writes synchronously
        // before onPause returns.
        if (layoutManager != null) {
            int visiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visiblePosition == -1) {
                visiblePosition = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", visiblePosition);
                    if (playlist != null) {
                        // playerState is stored by its enum name.
                        editor.putString("playerState", playlist.playerState.name());
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected final void applyThemeColors(int arg1, int arg2) {
        // arg1 of -1 leaves the controls background unchanged; arg2 goes to applyThemeColor, where
        // -1 means take the color from the theme.
        if (arg1 != -1) {
            controlsBackgroundColor = arg1;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColor(arg2);
    }

    private void applyThemeColor(int color) {
        // With color -1 and no toolbar theme, activeColor keeps its previous value. The inactive
        // color starts equal to the active one and is derived from it when the theme resolves.
        // Buttons and times take the active color, the shuffle and repeat indicators the inactive
        // one until updateShuffleIndicator and updateRepeatIndicator tint them by mode.
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                Context theme = ThemeUtils.getThemedContext(this, themeId);
                activeColor = ThemeUtils.getTextColor(theme);
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;

        // Derive the inactive indicator color from the toolbar theme
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            Context theme = ThemeUtils.getThemedContext(this, themeId);
            inactiveColor = ThemeUtils.getInactiveColor(theme, activeColor);
        }

        ImageView imageView = null;
        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = null;
        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    private void playTrackAt(int position) {
        // Moves the local current index, then starts playback only when the adapter has an item at
        // that position and the service reference is set. The title view is dropped so
        // refreshPlaybackUi takes the title from the service; if the connection is gone a new bind
        // starts and the controls refresh on connect.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // The item comes from the adapter, so nothing plays before refreshTrackList has installed
        // one.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void refreshTrackList() {

        // Creates the adapter on the first call, passing this activity for its listeners, or hands
        // the current playlist to the existing one; then scrolls to the saved listIndex.
        if (recyclerView != null) {

            // Setup adapter
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio179770));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Set the list position
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int selectPosition = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(selectPosition);
                }
            }

            if (reloadOnConnect && playlist != null && audioService != null) {

                boolean isActivePlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean isStopped = audioService.isStopped();

                // Auto-play starts from the first track when the service is stopped, or paused on
                // a different playlist; a service paused on this playlist stays paused.
                if (isStopped || (audioService.isPaused() && !isActivePlaylist)) {
                    playTrackAt(0);
                }

                reloadOnConnect = false;
            }
        }
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // Preferences win: the stored name defaults to SEQUENTIAL, so the playlist, service and
        // SEQUENTIAL fallbacks below apply only if no preferences object is returned. A stored
        // name matching no constant makes valueOf throw IllegalArgumentException.
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString(
                "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    private Playlist.RepeatMode getRepeatMode() {
        // Same lookup order for the repeat mode, with OFF as the default.
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString(
                "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Asks the playlist manager to load the saved playlist.
     * 
     * @param maxCacheAge is the maximum allowed age of the saved playlist
     */
    private void loadPlaylist(long maxCacheAge) {
        // Asks the manager service to load the saved JSON playlist if it is no older than
        // maxCacheAge; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
        // latter triggers expandPlaylist.
        Intent request = new Intent("com.mivorio.dev531164.app555919.Audio179770.PlaylistManager.action.LOAD",
            null, this, Audio179770_PlaylistManager.class);
        request.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179770_playlist.json");
        request.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAge);
        startService(request);
    }

    private void expandPlaylist() {
        // Builds a default playlist with the current modes and hands it to the manager through its
        // static setPlaylist, then sends the resource array ids and the save-after-expanding flag
        // with the EXPAND request. The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING
        // status hides it.
        Intent request = new Intent("com.mivorio.dev531164.app555919.Audio179770.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio179770_PlaylistManager.class);

        // Use the builder model
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio179770/playlist_555919_531164_179770";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = this.getClass().getName();
        Playlist defaultPlaylist = expander.build();
        
        Audio179770_PlaylistManager.setPlaylist(defaultPlaylist);
        request.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio179770_track_files);
        request.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio179770_track_titles);
        request.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio179770_track_descriptions);
        request.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio179770_track_types);
        request.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179770_playlist.json");
        request.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(request);
        showRefreshProgress();
    }

    /**
     * Replaces the refresh action with an indeterminate progress view, or
     * remembers to do so once the options menu is created.
     */
    private void showRefreshProgress() {
        // When the refresh item exists the spinner replaces it at once; before onCreateOptionsMenu
        // has found it, the flag defers the spinner until then.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Removes the progress view from the refresh action.
     */
    private void hideRefreshProgress() {
        // Clears the flag in every case so a deferred spinner is not applied later.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    private String buildTrackLabel(AudioItem item) {

        // Create track label string
        String trackLabel = "";
        // Title first, then a parenthesised list of whichever of artist, album and year are
        // present, joined by ", ", then a space and the uri for remote items. Example: title "T",
        // artist "A", no album, year "Y" gives "T (A, Y)". Without a title the uri alone is used,
        // and the label is finally wrapped in the listening_to string even when empty.
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                trackLabel = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    trackLabel = item.title + " (";
                    if (hasArtist) {
                        trackLabel += artist;
                        if (hasAlbum) {
                            trackLabel += ", " + album;
                        }
                        if (hasYear) {
                            trackLabel += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            trackLabel += album;
                            if (hasYear) {
                                trackLabel += ", " + year;
                            }
                        } else if (hasYear) {
                            trackLabel += year;
                        }
                    }
                    trackLabel += ")";
                }
                if (item.isRemote()) {
                    if (trackLabel.length() > 0) {
                        trackLabel += " ";
                    }
                    trackLabel += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                trackLabel = item.uri;
            }
        }
        return getString(R.string.listening_to, trackLabel);
    }

    private void savePlaylist() {

        // Hands the current playlist to the manager through its static setPlaylist and asks it to
        // save to the JSON file; the PLAYLIST_SAVED answer needs no handling here.
        Intent request = new Intent("com.mivorio.dev531164.app555919.Audio179770.PlaylistManager.action.SAVE",
            null, this, Audio179770_PlaylistManager.class);
        request.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179770_playlist.json");
        Audio179770_PlaylistManager.setPlaylist(playlist);
        startService(request);
    }

    private void setPlaylistMode(Playlist.ShuffleMode newMode, String message) {

        // Set local playlist state
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Update the playlist held by the service
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Apply new state to button configuration
        updateShuffleIndicator(newMode);

        // Save state 
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {

        // Unlike shuffle, the service takes the repeat mode through its own setter; the local
        // playlist, indicator and REPEAT_MODE preference follow.
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        // Set local playlist state
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        // Apply new state to button configuration
        updateRepeatIndicator(newMode);

        // Save state 
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private boolean isPlaybackOfPlaylist() {
        // True only when the service is bound and holds a playlist that isSameAs this screen's;
        // broadcast handling, seeking and the pause button depend on it.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // SHUFFLE tints the icon with the active color; any other mode restores the shuffle
            // icon with the inactive tint.
            switch (mode) {
            case SHUFFLE:
                shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL:
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            // ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both in the
            // active color; OFF and any other mode show the repeat icon in the inactive color.
            switch (mode) {
            case OFF:
                repeatIcon.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIcon.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_repeat_black_24dp));
                int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                repeatIcon.setColorFilter(color);
                repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIcon.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_repeat_one_black_24dp));
                repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatIcon.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown only when isPlaying is true and the service plays this playlist; in every
        // other case play is shown. Example: isPlaying true while another playlist is active gives
        // showingPlay true.
        boolean showingPlay = !(isPlaying && isPlaybackOfPlaylist());

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showingPlay) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showingPlay) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setTrackTitleText(String text) {
        // statusText records the shown title for the instance state and for the no-track
        // comparisons in the receiver.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    // Brings the seek bar, times and play/pause buttons in line with the service
    private void refreshPlaybackUi() {

        // Syncs the controls with the service. The seek bar is disabled unless the service plays
        // this playlist; for a prepared track it gets the duration as maximum, the position and
        // both times, and progressUpdater starts while playing, while an unprepared track only
        // zeroes the bar. A fresh seek listener is set on each call, and the buttons follow
        // isPlaying().
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlaybackOfPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        // The title is taken from the service only when no title view is cached,
                        // as after playTrackAt or onStop dropped it.
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int seekPos = audioService.getPosition();
                    // A value of -1 from getPosition or getDuration shows as 0:00.
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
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
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekbar, int progress, boolean fromuser) {
                        // Only user drags seek, and only while this playlist is the service's; the
                        // current time follows the thumb either way.
                        if (fromuser) {
                            if (audioService != null) {
                                if (isPlaybackOfPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekbar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekbar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void setAsSound(int index, int ringtoneType) {

        // Checks in order: external storage mounted, a playlist, a valid index, not a live stream,
        // and telephony when a ringtone is asked for; each failure shows its own toast. On success
        // SetRingtoneService receives the type, the item and the playlist folder.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's success and error broadcasts and unregistered
     * in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev531164.app555919.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    private boolean isNewTrackInfoHtml(String html) {
        // A null uri counts as not new, so such a stream gets empty metadata without a fetch.
        return html != null && !html.equals(lastBadTrackInfoHtml);
    }

    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Task and pending item are cleared on the calling thread; the dialog work is posted to
        // the handler, where the progress dialog is removed, the fields filled and
        // DIALOG_TRACK_INFO shown.
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio179770.this.removeDialog(DIALOG_PROGRESS);

                    // Null metadata, or the value of TrackMetadata.empty() compared by reference,
                    // leaves only the item title. Otherwise a non-empty song title goes two line
                    // breaks below the item title, so "Station" and "Song" give "Station", a blank
                    // line, then "Song", and five lines of stream status, listener counts and
                    // bitrate fill the shoutcast section.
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
                        trackInfoShoutcast =
                                (metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    // Artist, album and year are blanked here; of the listeners, only the media
                    // metadata one fills them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    Audio179770.this.showDialog(DIALOG_TRACK_INFO);

                    // The log label records whether the uri matches the stream that last failed.
                    if (isNewTrackInfoHtml(item.uri)) {
                        Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * A task that updates the cache item states to match the playlist and
     * the player, removing stored items that should no longer be kept.
     */
    final class CacheCleanupTask extends AsyncTask {
        /**
         * Keeps the enclosing activity in a field; doInBackground reads its playlist and services
         * through it.
         */
        Audio179770 activity = Audio179770.this;
        @Override
        protected void onCancelled() {
            // No action necessary
        }

        @Override
        protected Object doInBackground(Object... objects) {
            // Walks every playlist item until cancelled and reports whether any cache state
            // changed. Stored items are unstored when caching is off or their file is gone, queued
            // items are downloaded when auto-download is on, and the current track's state is set
            // from the player.
            boolean adapterNeedsInvalidate = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheSaved = CacheSettings.isCacheEnabled();
                boolean cacheQueued = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    AudioItem currentTrack = null;
                    // When the service plays another playlist, the comparison item is
                    // AudioItem.empty() and every cached PLAYING or STREAMING state outside the
                    // queued-download branch is treated as stale.
                    boolean currentPlaylistOnline =
                        activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (currentPlaylistOnline) {
                        currentTrack = activity.audioService.getCurrentItem();
                    } else {
                        currentTrack = AudioItem.empty();
                    }

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String streamUrl = item.uri;
                            boolean currentTrackMatch = item.matches(currentTrack);

                            if (activity.audioCacheService.contains(streamUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(streamUrl);
                                boolean isStored = cacheItem.saved;

                                // If we should not be keeping this item, unstore it
                                if (isStored) {
                                    boolean storedFileExists =
                                        activity.audioCacheService != null &&
                                        streamUrl != null && streamUrl.length() > 0 &&
                                        new File(activity.audioCacheService.getPath(streamUrl)).exists();
                                    // Unstored when caching is disabled or the stored file no
                                    // longer exists; setSaved receives false.
                                    if (!cacheSaved || !storedFileExists) {
                                        boolean sticky = false;
                                        activity.audioCacheService.setSaved(streamUrl, sticky);
                                        adapterNeedsInvalidate = true;
                                    }
                                }

                                // With auto-download on, a queued item starts downloading if it is
                                // downloadable and not a live stream; otherwise a PLAYING or
                                // STREAMING state on any item other than the current track is
                                // reset to STOPPED.
                                if (cacheQueued && cacheItem.state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if (!currentPlaylistOnline || !currentTrackMatch) {

                                    // This is not the current track, so a playback cache state is stale
                                    CacheItem.CacheState cacheState = cacheItem.state;
                                    if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                        activity.audioCacheService.setStatus(streamUrl, CacheItem.CacheState.STOPPED);

                                        adapterNeedsInvalidate = true;
                                    }
                                }
                            }

                            // The current track of this playlist gets STREAMING or PLAYING while
                            // the service plays and PAUSED while paused; a stopped service leaves
                            // its state alone.
                            if (currentPlaylistOnline && currentTrackMatch) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(streamUrl, CacheItem.CacheState.STREAMING);
                                        adapterNeedsInvalidate = true;
                                    } else {
                                        activity.audioCacheService.setStatus(streamUrl, CacheItem.CacheState.PLAYING);
                                        adapterNeedsInvalidate = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(streamUrl, CacheItem.CacheState.PAUSED);
                                    adapterNeedsInvalidate = true;
                                }
                            }
                        }
                    }
                } else {
                    // No player: only the stored state of the items is checked
                    int count = activity.playlist.size();
                    // Without the playback service only the stored-file check runs.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String streamUrl = item.uri;
                            if (activity.audioCacheService.contains(streamUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(streamUrl);
                                boolean isStored = cacheItem.saved;

                                // If we should not be keeping this item, unstore it
                                if (isStored) {
                                    boolean storedFileExists =
                                            activity.audioCacheService != null &&
                                            streamUrl != null && streamUrl.length() > 0 &&
                                            new File(activity.audioCacheService.getPath(streamUrl)).exists();
                                    if (!cacheSaved || !storedFileExists) {
                                        boolean sticky = false;
                                        activity.audioCacheService.setSaved(streamUrl, sticky);
                                        adapterNeedsInvalidate = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {

                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
            }
            // The Boolean result reaches onPostExecute, which redraws the list only if something
            // changed and the task was not cancelled.
            return new Boolean(adapterNeedsInvalidate);
        }

        @Override
        protected void onPostExecute(Object adapterNeedsInvalidate) {
            if (!isCancelled() && ((Boolean)adapterNeedsInvalidate).booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    final class Audio179770$19
    		implements Runnable {
    	/**
    	 * Acts on the owner passed to its constructor rather than on the enclosing instance.
    	 */
    	final Audio179770 owner;

    	Audio179770$19(Audio179770 owner) {
    		this.owner = owner;
    	}

    	/**
    	 * Clears dialog 3 and shows a long toast.
    	 */
    	@Override
    	public final void run() {
    		owner.removeDialog(DIALOG_PROGRESS);
    		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    	}
    }

    /**
     * Track info listener for media files: fills artist, album and year from the metadata, or
     * blanks them when it is null, and shows the info dialog directly. Unlike showTrackInfo it
     * neither posts through the handler nor clears metadataTask and pendingTrackItem.
     */
    final class Audio179770$17
    		implements TrackInfoListener {
    	final Audio179770 owner;
    	final AudioItem item;

    	Audio179770$17(Audio179770 owner, AudioItem item) {
    		this.owner = owner;
    		this.item = item;
    	}

    	@Override
    	public final void onTrackInfo(TrackMetadata metadata) {
    		owner.removeDialog(DIALOG_PROGRESS);
    		owner.trackInfoTitle = item.title;
    		if (metadata != null) {
    			owner.trackInfoArtist = metadata.artist;
    			owner.trackInfoAlbum = metadata.album;
    			owner.trackInfoYear = metadata.year;
    		} else {
    			owner.trackInfoArtist = "";
    			owner.trackInfoAlbum = "";
    			owner.trackInfoYear = "";
    		}
    		owner.trackInfoShoutcast = "";
    		owner.trackInfoDescription = item.description;
    		owner.showingTrackInfo = true;
    		owner.showDialog(DIALOG_TRACK_INFO);
    		Analytics.logEvent("Audio",  "Show Track Info",  "MediaMetadata");
    	}
    }

    /**
     * Shows the info dialog with title and description only, blanking the other fields, and logs
     * an asset-descriptor error.
     */
    final class Audio179770$18
    		implements Runnable {
    	final Audio179770 owner;
    	final AudioItem item;

    	Audio179770$18(Audio179770 owner, AudioItem item) {
    		this.owner = owner;
    		this.item = item;
    	}

    	@Override
    	public final void run() {
    		owner.removeDialog(DIALOG_PROGRESS);
    		owner.trackInfoTitle = item.title;
    		owner.trackInfoArtist = "";
    		owner.trackInfoAlbum = "";
    		owner.trackInfoYear = "";
    		owner.trackInfoShoutcast = "";
    		owner.trackInfoDescription = item.description;
    		owner.showingTrackInfo = true;
    		owner.showDialog(DIALOG_TRACK_INFO);
    		Analytics.logEvent("Audio",  "Show Track Info",  "Error (AssetFileDescriptor)");
    	}
    }

    /**
     * Live stream listener: results go to showTrackInfo, and onError records the url in
     * lastBadTrackInfoHtml for error types -1 and -3 so isNewTrackInfoHtml skips fetching it next
     * time; other error types are not recorded.
     */
    final class Audio179770$16
    		implements TrackInfoListener {
    	final Audio179770 owner;
    	final AudioItem item;

    	Audio179770$16(Audio179770 owner, AudioItem item) {
    		this.owner = owner;
    		this.item = item;
    	}

    	@Override
    	public final void onTrackInfo(TrackMetadata trackMetadata) {
    		owner.showTrackInfo(item, trackMetadata);
    	}

    	public final void onError(String url, int errorType) {
    		switch (errorType) {
    			case -1:
    			case -3:
    				owner.lastBadTrackInfoHtml = url;
    				break;

    			default:
    				break;
    		}
    	}
    }
}
