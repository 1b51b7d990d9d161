/*
 * Drives a screen that lists an audio playlist and controls playback through a bound AudioService,
 * keeping the seek bar, time labels, play and pause buttons and the shuffle and repeat indicators
 * in step with the service's broadcasts. onCreate either builds the playlist at once from resource
 * arrays or asks the Audio179858_PlaylistManager service to load or expand it; that service's
 * broadcasts later replace the playlist field, sync it with the player and refresh the adapter.
 * onStart binds the player and registers three receivers, and onStop undoes both, so code that
 * uses audioService checks it for null. Context-menu actions start share, cache, track-info and
 * ringtone flows; the ringtone flows pass a write-settings step and a storage-permission step,
 * carrying the choice in pendingType and pendingItemIndex. Track info is fetched by a task started
 * from the progress dialog's prepare step and shown in a second dialog filled from the trackInfo
 * fields, which are saved across recreation.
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

import java.io.File;
import java.io.IOException;

public class Audio179858 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean firstRun = true;
    /**
     * Passed to adHelper.isEnabled in shouldShowAds to decide whether this screen shows ads.
     */
    private static final String AD_UNIT_ID = "none";
    /**
     * Name of the private SharedPreferences file holding the REPEAT_MODE and PLAYLIST_MODE enum
     * names; getRepeatMode and getPlaylistMode read it and setRepeatMode and setShuffleMode write
     * it, so the modes survive restarts. It is separate from the per-activity getPreferences file
     * used by savePosition and refreshList.
     */
    private static final String AUDIO_PREFERENCES_FILENAME = "com.mivorio.dev531164.app555919.AudioActivity";
    /**
     * Bundle keys for the track-info dialog fields; onSaveInstanceState writes each of them and
     * onCreate reads them back, so a dialog that was open before recreation is refilled with the
     * same text by onPrepareDialog.
     */
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Keys inside AUDIO_PREFERENCES_FILENAME; the stored values are enum names turned back into
     * modes with valueOf, so renaming a RepeatMode or ShuffleMode constant changes which stored
     * strings valueOf accepts.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * File name handed to the playlist manager service as its FILENAME extra for load, save and
     * expand requests alike, so all three work on the same stored playlist.
     */
    private static final String PLAYLIST_NAME = "Audio179858_playlist.json";
    /**
     * Name passed to cacheService.requestPlay as soon as the cache service connects.
     */
    private static final String CACHE_MANAGER_NAME = "Audio179858_cache.dat";
    /**
     * Keys in the activity's own getPreferences file, written together by savePosition;
     * refreshList reads LIST_INDEX to scroll the list back to the saved row.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String PLAYER_STATE = "playerState";
    /**
     * Path set on every Playlist.PlaylistExpander this class builds, both in onCreate for
     * resource-only playlists and in expandPlaylist.
     */
    private static final String PLAYLIST_CACHE_FILENAME = "Audio179858/playlist_555919_531164_179858";
    /**
     * Bundle key for progressRunning, so a refresh spinner that was wanted before the menu existed
     * is still shown after recreation.
     */
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String IS_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String STATUS_TEXT = "StatusText";
    /**
     * Ringtone kinds passed to setRingtone from onRequestPermissionsResult. Their values 1, 2 and
     * 4 equal RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM, which
     * handlePermissionRequest passes directly, so getRingtoneTypeName and setRingtone's telephony
     * check treat both paths alike; any other value makes getRingtoneTypeName throw.
     */
    private static final int RINGTONE_TYPE = 1;
    private static final int NOTIFICATION_SOUND_TYPE = 2;
    private static final int ALARM_SOUND_TYPE = 4;
    /**
     * Ids for the managed dialogs: showDialog creates each once through onCreateDialog and then
     * runs onPrepareDialog on every show, which is where the info fields are filled and the fetch
     * is started.
     */
    final static int TRACK_INFO_DIALOG = 2;
    private final static int GETTING_INFO_DIALOG = 3;

    /**
     * The three grant codes serve both as pendingType values and as the request codes given to
     * ActivityCompat.requestPermissions, which lets onRequestPermissionsResult tell which ringtone
     * kind was asked for.
     */
    private final static int REQUEST_GRANT_PERMISSION_RINGTONE = 1;
    private final static int REQUEST_GRANT_PERMISSION_NOTIFICATION = 2;
    private final static int REQUEST_GRANT_PERMISSION_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * pending ringtone request.
     */
    private final static int REQUEST_OPEN_SETTINGS = 50;

    /**
     * Last primary color applied by applyThemeColors(int, int) to the music_controls bar.
     */
    private int controlsBackgroundColor;
    /**
     * Set in playerConnection.onServiceConnected from the binder and cleared in onDestroy; it is
     * null until the bind completes, so every use checks it first.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set by cacheConnection; when cacheService is null the context-menu cache actions fall back
     * to sending intents to AudioCacheService.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    /**
     * Receivers are created and registered in onStart only when null and are unregistered and
     * nulled in onStop, so each is registered at most once per started period.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background pass that reconciles cache entries with the playlist and player; onStop cancels
     * it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    private AudioServiceReceiver audioReceiver;
    /**
     * Content view of the track-info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Text shown by the track-info dialog. showTrackInfo, TrackLoadListener and
     * TrackInfoErrorRunnable fill these before calling showDialog, onPrepareDialog copies them
     * into the views, and they are saved in the instance state; a null or empty value hides that
     * field's heading, line and text.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(GETTING_INFO_DIALOG) and read
     * by onPrepareDialog to start the fetch, and cleared when a result is shown, on cancel and in
     * onDestroy. It is saved as a Parcelable so a recreated activity fetches again.
     */
    AudioItem pendingTrack;
    /**
     * Running info fetch, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    Cancellable trackInfoTask;
    /**
     * Uri of the last live stream whose metadata fetch ended with code -1 or -3 in
     * MetadataLoadListener.onError; onPrepareDialog does not fetch again for that uri but shows
     * the info with empty metadata.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports that the track resources go through the playlist
     * manager; it decides whether onRestart and onStop talk to that service.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshList starts track 0 and clears the flag;
     * onCreate resets it to false.
     */
    private boolean needsReload;
    /**
     * Set while a configuration-change instance is being retained and reset in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu, or null when the menu is not built yet or refresh was
     * removed; showRefreshProgress needs it to show the spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a spinner was requested but refreshMenuItem did not exist yet; onCreateOptionsMenu
     * shows it once the item exists.
     */
    private boolean progressRunning;
    /**
     * Whether the options menu keeps the refresh item; it is set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be on screen; OK or cancel clears it, and
     * onPrepareDialog fills the dialog only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list. It may be a different object from the service's playlist and is
     * replaced when the playlist manager broadcasts a loaded or expanded list; it is null until
     * one is built or loaded.
     */
    private Playlist playlist;
    private PlaylistLoader playlistLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private String statusText;
    /**
     * Passed to AdsConfig.getAppName for the fallback share text.
     */
    int appNameId = -1;
    /**
     * Static, so one helper is shared by every instance of this activity.
     */
    private static MivorioActivity.AdHelper adHelper = new MivorioActivity.AdHelper();
    /**
     * Ringtone request kept across the write-settings screen, the rationale dialog and the
     * permission callback; -1 means nothing is pending, and each path that ends the request resets
     * both fields.
     */
    private int pendingType = -1;
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused by showToast so a new message replaces the one already showing instead of queuing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Accent and tint for the controls; applyThemeColors replaces both from the theme or the given
     * color.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;

    private boolean serviceBindRequested = false;
    /**
     * Feature switches read by onCreateItemContextMenu when adding entries and checked again in
     * onContextItemSelected before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Whether the options menu keeps the share action pinned to the bar; when false the item is
     * removed.
     */
    private boolean shareMenuVisible = true;

    /**
     * Flipped on each blink tick; true means the next tick shows the current-time label.
     */
    private boolean timeBlink = false;
    private final Handler handler = new Handler();
    /**
     * Each tick toggles the current-time label between visible and invisible, so the label blinks
     * while the timer runs; the receiver starts it on the preparing, playing and stopped states
     * and stops it on pause.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeBlink)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                timeBlink = !timeBlink;
            }
        }
    });

    /**
     * Display rotation read in onCreate; it stays -1 when no display is available.
     */
    private int displayRotation = -1;

    /**
     * Binding to AudioService. On connect it reconciles the displayed playlist with the one the
     * service holds and refreshes the controls.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The binder is a ServiceBinder whose serviceRef holds the service instance.
            audioService = (AudioService) ((ServiceBinder) rawBinder).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist is reconciled, so isPlayingCurrentPlaylist inside it sees
            // the service's playlist as it was at connect time.
            updateSeekBar();

            // A paused player must not keep blinking the time label.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) blinkController.stop();
            }

            // Three cases: the service has no list, so it is given ours without auto play; it
            // holds the same list, so we adopt its object and keep its track; or it holds another
            // list, which is left playing untouched.
            if (playlist != null && audioService != null) {
                Playlist audioList = audioService.getPlaylist();
                if (audioList == null || audioList.size() == 0) {
                    // No currently playing playlist -- initialize with current list
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // We already have an audio playlist loaded; see if it matches what we're viewing
                    if (playlist.isSameAs(audioList)) {
                        // The displayed playlist is the one we had loaded
                        playlist = audioList;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(audioList); //be sure to keep up-to-date playlist
                    }
                }

                // Set only when a reload was asked for; playback starts from the first track.
                if (needsReload) {
                    playTrack(0);
                    needsReload = false;
                }
            }

            // Indicators follow the stored preferences rather than the service's modes.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Binding to AudioCacheService; the service is kept in cacheService while connected.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceRef.get();
            cacheServiceBound = true;

            // Hands the cache service CACHE_MANAGER_NAME as soon as it is reachable.
            cacheService.requestPlay(CACHE_MANAGER_NAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // The loader is dropped together with the cache service.
            playlistLoader = null;
        }
    };

    /**
     * Polls the service once a second while it plays. Each run reads the position, updates the
     * seek bar and label, and reposts itself only while isPlaying is true, so the loop ends on its
     * own on pause or stop; updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();

                    // Get the current playback position and set progress bar display
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    // If we're still playing update the progress display in 1 sec.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * A primary of -1 leaves the controls bar color unchanged; the accent goes to
     * applyThemeColors(int), where -1 means take the accent from the toolbar theme.
     */
    @Override
    protected final void applyThemeColors(int primary, int accent) {
        if (primary != -1) {
            controlsBackgroundColor = primary;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(controlsBackgroundColor);
        }
        applyThemeColors(accent);
    }

    /**
     * Builds the long-press menu for one row. Group ids say which action was chosen and the item
     * id carries the row index, both read by onContextItemSelected. An invalid index or missing
     * playlist leaves the menu empty; a null item gets a generic header and no track-info entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

            // Ringtone is offered only on devices that hasTelephony reports as phones.
            if (ringtoneEnabled && hasTelephony())
                contextMenu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                contextMenu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                contextMenu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                contextMenu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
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

    /**
     * Negative indexes from the adapter are ignored.
     */
    @Override
    public final void onItemClick(int itemIndex) {
        if (itemIndex >= 0) {
            playTrack(itemIndex);
            Analytics.logEvent("Audio", "Play", "Audio179858");
        }
    }

    @Override
    protected final boolean shouldShowAds() {
        return adHelper.isEnabled(this, AD_UNIT_ID);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Return from the write-settings screen. The result code is not used; canWriteSettings is
     * checked again, and if writing is now allowed the saved type and row go on to the
     * storage-permission step, otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_OPEN_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingItemIndex != -1)
                    handlePermissionRequest(pendingType, pendingItemIndex);
            } else {
                pendingType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar buttons by view id. Play, pause and stop go to the service as
     * start intents; previous and next go to the service only while it plays this list, and
     * otherwise just move the selection locally.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                // Play hands the service our playlist and starts it at the playlist's current
                // index, or 0 when there is no playlist; nothing happens before the service is
                // bound.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int track = 0;
                    if (playlist != null)
                        track = playlist.getCurrentIndex();
                    intent.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX", track);
                    intent.putExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    Analytics.logEvent("Audio", "Play", "Audio179858");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // The list redraws only on the local path; while the service plays the list, its
                // broadcasts update the rows.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        // Only notify the recycler if we weren't playing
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
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        // Only notify the recycler if we weren't playing
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows the matching toast.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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
     * Handles a long-press entry. The item id is the row index and the group id the action, as set
     * by onCreateItemContextMenu; an id of -1 goes to the superclass. Every handled group returns
     * true even when a guard stops it from acting, and unlisted groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemIndex = menuItem.getItemId();
        AudioItem item;

        if (itemIndex == -1){
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()){
            case 1:  // Set Ringtone
                // Ringtone, notification and alarm run in two steps: write-settings access first,
                // then storage permission in handlePermissionRequest. When settings are not
                // writable the type and row are parked in pendingType and pendingItemIndex until
                // the settings screen returns.
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        handlePermissionRequest(REQUEST_GRANT_PERMISSION_RINGTONE, itemIndex);
                    else
                        requestWriteSettingsPermission(REQUEST_GRANT_PERMISSION_RINGTONE, itemIndex);
                }
                return true;

            case 2:  // set notification sound
                if (notificationEnabled) {
                    if (canWriteSettings())
                        handlePermissionRequest(REQUEST_GRANT_PERMISSION_NOTIFICATION, itemIndex);
                    else
                        requestWriteSettingsPermission(REQUEST_GRANT_PERMISSION_NOTIFICATION, itemIndex);
                }
                return true;

            case 3:  // set alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings())
                        handlePermissionRequest(REQUEST_GRANT_PERMISSION_ALARM, itemIndex);
                    else
                        requestWriteSettingsPermission(REQUEST_GRANT_PERMISSION_ALARM, itemIndex);
                }
                return true;

            case 4:  // Share
                if (shareEnabled) {
                    // Shares text built from the row's item; the send activity starts only when an
                    // intent was built.
                    Intent playBackIntent = null;
                    if (playlist != null) {
                        item = playlist.getItem(itemIndex);
                        if (item != null) {
                            String text = buildNowPlayingText(item);
                            // Empty text falls back to the listening_to string with the app name.
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, AdsConfig.getAppName(this, appNameId));
                            playBackIntent = new Intent(Intent.ACTION_SEND);
                            playBackIntent.setType("text/plain");
                            playBackIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (playBackIntent != null)
                        startActivity(playBackIntent);
                }
                return true;

            // Live and stored tracks take the same path here: the item is parked in pendingTrack
            // and the progress dialog's prepare step starts the fetch that suits it.
            case 6:  // Track Info
                if (playlist != null) {
                    item = playlist.getItem(itemIndex);
                    if (item != null) {
                        boolean isLive = item.type.isLiveStream();
                        if (!isLive) {
                            pendingTrack = item;
                            showDialog(GETTING_INFO_DIALOG);
                        } else {
                            pendingTrack = item;
                            showDialog(GETTING_INFO_DIALOG);
                        }
                    }
                }
                return true;

            // Group 11 downloads the row with the third download argument true, matching the
            // AUTOPLAY extra of the fallback intent; group 12 below is the same with it false.
            // Only downloadable, non-live items qualify, and when the cache service is not bound
            // the request goes out as a DOWNLOAD intent instead.
            case 11:
                if (playlist != null) {
                    item = playlist.getItem(itemIndex);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(item.uri, false, true);
                        } else {
                            Intent msg = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            msg.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", item.uri);
                            msg.putExtra("com.mivorio.dev531164.app555919.extra.AUTOPLAY", true);
                            startService(msg);
                        }
                        Analytics.logEvent("Audio", "Play", "Audio179858");
                    }
                }
                return true;

            case 12:
                if (playlist != null) {
                    item = playlist.getItem(itemIndex);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(item.uri, false, false);
                        } else {
                            Intent msg = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            msg.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", item.uri);
                            msg.putExtra("com.mivorio.dev531164.app555919.extra.AUTOPLAY", false);
                            startService(msg);
                        }
                    }
                }
                return true;

            // Cancelling needs the bound cache service; without it nothing is sent.
            case 13:
                if (playlist != null) {
                    if (cacheService != null) {
                        item = playlist.getItem(itemIndex);
                        if (item != null)
                            cacheService.cancelDownload(item.uri);
                    }
                }
                return true;

            // Groups 14 and 15 both play the chosen row.
            case 14:
                playTrack(itemIndex);
                Analytics.logEvent("Audio", "Play", "Audio179858");
                return true;

            case 15:
                playTrack(itemIndex);
                Analytics.logEvent("Audio", "Play", "Audio179858");
                return true;

            // Pause and, in group 17, stop act only when the row is the current track of the list
            // the service is playing; other rows are ignored.
            case 16:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                return true;

            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                return true;

            // Restarts the row from zero: if it is the playing track the player seeks to 0, and in
            // either case the cached progress for its uri is set to 0 when the cache service is
            // bound. The list redraws only if something changed, so a non-playing row with no
            // cache service has no effect.
            case 18:
                boolean listChanged = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                        }
                        listChanged = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                            listChanged = true;
                        }
                    }
                    if (listChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            // Deletes the row's cached copy, directly or through a DELETE intent when the cache
            // service is not bound.
            case 19:
                if (playlist != null) {
                    item = playlist.getItem(itemIndex);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(item.uri);
                        } else {
                            Intent msg = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            msg.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", item.uri);
                            startService(msg);
                        }
                    }
                }
                return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Sets up the controls and list, restores saved state, then picks the playlist source: an
     * already running load or expansion is left alone, an expandable list is requested from the
     * playlist manager, and anything else is built at once from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Audio179858_activity_title);

        boolean showTrackInfo = false;

        // Inflates the controls from a stub; NO_ID keeps the id declared by the inflated layout
        // instead of assigning a new one, and the stub is hidden if nothing came out.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles them; the
        // other buttons are looked up once to attach this as the click listener.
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
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The layout must contain the recycler view: it is used without a null check here and in
        // playTrack and the receivers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // showTrackInfo becomes true when an info fetch was in flight or the info dialog was open,
        // which later sets the playlist load's max age to 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            pendingTrack = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            showTrackInfo = pendingTrack != null || showingTrackInfo;
        }

        if (savedInstanceState != null) {
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            // The saved status line is put back at once so the title shows before the service
            // reconnects.
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null)
                setTrackTitle(statusText);

            progressRunning = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(IS_PLAYLIST_EXPANDABLE);
        }

        needsReload = false;
        // When the playlist manager is not busy the source is decided now. Otherwise its pending
        // broadcast will deliver the list, and only the refresh flags and the spinner need
        // setting.
        if (!Audio179858_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio179858_track_types, R.array.Audio179858_track_files);
            if (playlistExpandable) {
                // Load the playlist file, make sure we reload it if it's more than 24 hrs old
                needRefreshAction = true;
                // 24 × 60 × 60 × 1000 gives 86,400,000 ms, sent as the MAX_AGE_MILLISECS extra.
                long maxAge = 24 * 60 * 60 * 1000;          // 24 hours in msecs
                // A max age of 0 is sent when a track-info dialog or fetch is being restored.
                if (showingTrackInfo || showTrackInfo)
                    maxAge = 0;
                loadPlaylist(maxAge);
            } else {
                // Non-expandable lists are built synchronously from the four resource arrays with
                // the stored shuffle and repeat modes, then shown by refreshList.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = PLAYLIST_CACHE_FILENAME;
                builder = builder.fromResources(this,
                        R.array.Audio179858_track_files,
                        R.array.Audio179858_track_titles,
                        R.array.Audio179858_track_descriptions,
                        R.array.Audio179858_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                this.playlist = builder.build();
                refreshList();
            }
        } else {
            // The playlist is already being loaded or expanded
            if (savedInstanceState == null) {
                // On a fresh start expandability is worked out here; after recreation it came from
                // the bundle.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio179858_track_types, R.array.Audio179858_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If the running job is an expansion the refresh spinner is shown, or deferred until
            // the menu exists.
            if (Audio179858_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // Adjust volume buttons to control playback volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the display's initial rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // Rotation is recorded only if the display is available.
        if (display != null)
            displayRotation = display.getRotation();

        // -1 takes the accent color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Creates each managed dialog once: the track-info dialog, whose OK and cancel both clear
     * showingTrackInfo, and an indeterminate progress dialog for the fetch. Filling the views and
     * starting work happen in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {

        Dialog dialog = null;

        switch (dialogId) {
            case TRACK_INFO_DIALOG:
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the views
                // inside.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case GETTING_INFO_DIALOG:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and forgets pendingTrack, so it
                // is not saved and fetched again after recreation; removeDialog makes the next
                // showDialog build it afresh. With no task running the cancel does nothing more.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(GETTING_INFO_DIALOG);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }

    /**
     * Share is pinned with its icon or removed according to shareMenuVisible. The refresh item is
     * kept only when needRefreshAction is set, and a spinner requested before the menu existed is
     * applied now; otherwise refreshMenuItem is nulled so showRefreshProgress defers.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning)
                showRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels any running info fetch and stops the blink timer; clearing audioService makes code
     * that checks it for null treat the service as gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        if (blinkController != null)
            blinkController.stop();
    }

    /**
     * Menu actions. Share prefers the service's now-playing text when the player is prepared, then
     * the playlist's current item, then the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                String nowPlaying = "";
                // With now-playing text Song and a remote current track with uri U, the text is
                // the listening_to string for Song, a space and U; text equal to no_track counts
                // as empty, leaving just U.
                if (audioService != null && audioService.isPrepared()) {
                    // Text string first
                    String trackText = audioService.getNowPlayingText();
                    if (trackText != null && trackText.length() > 0 && !trackText.equals(getString(R.string.no_track)))
                        nowPlaying = getString(R.string.listening_to, trackText);

                    // Then URL
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isRemote()) {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(audioItem);
                }

                if (nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.listening_to, AdsConfig.getAppName(this, appNameId));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before the list is replaced by the expansion.
                savePosition();
                expandPlaylist();
                Analytics.logEvent("Audio", "Refresh", "Audio179858");
                Analytics.logEvent("Audio", "Refresh", null);
                handled = true;
                break;

            // The shuffle items leave handled false, so the superclass also gets the event; the
            // repeat items count as handled only when a playlist exists.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                // This only shows a toast; the list is not scrolled.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

        }

        //if we didn't handle it then return unhandled super() return code
        return  handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving the scroll row and player state here covers every way of leaving the screen.
        savePosition();
        retainingConfig = false;
    }

    /**
     * Fills the dialogs each time they are shown: the info dialog takes the trackInfo fields, and
     * the progress dialog starts the fetch for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        // Dialog is created once, then subsequently prepared
        switch (dialogId) {
            case TRACK_INFO_DIALOG:
                // Fields are copied only while the dialog is meant to be visible. Each optional
                // field shows its heading, divider and text together, or hides all three when
                // empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // A missing title shows the track_has_no_title text rather than an empty
                        // line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            titleText.setText(trackInfoTitle);
                        else
                            titleText.setText(getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the restored offset in trackInfoScrollY is applied
                                // after the new text has been laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
                break;

            case GETTING_INFO_DIALOG:
                // Starts the fetch that suits the pending item. A live stream gets a
                // MetadataFetchTask unless its uri is the last one that failed, in which case the
                // info shows at once with empty metadata. An asset is opened from the app assets
                // and read by AssetInfoTask; anything else goes by uri to StreamInfoTask. The task
                // is kept in trackInfoTask so cancel can stop it.
                AudioItem track = pendingTrack;
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        if (isDifferentFromLastHtml(track.uri)) {
                            pendingTrack = track;
                            MetadataLoadListener listener = new MetadataLoadListener(this, track);
                            MetadataFetchTask task = new MetadataFetchTask(listener);
                            trackInfoTask = task;
                            task.execute(track.uri);
                        } else {
                            showTrackInfo(track, TrackMetadata.empty());
                        }
                    } else {
                        pendingTrack = track;
                        TrackLoadListener listener = new TrackLoadListener(this, track);
                        if (track.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String uri = track.uri;
                                // A playlist folder is prefixed to the asset path: folder music
                                // and uri a.mp3 open music/a.mp3, while a null or empty folder
                                // uses the uri unchanged.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                    uri = folder + "/" + uri;
                                task.execute(getAssets().openFd(uri));
                            } catch (IOException e) {
                                // If the asset cannot be opened the info is still shown with only
                                // title and description, through a posted runnable so the dialog
                                // is removed after this prepare call returns.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrack = null;
                                if (handler != null)
                                    handler.post(new TrackInfoErrorRunnable(this, track));
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(track.uri);
                        }
                    }
                } else {
                    // With no pending item a posted runnable closes the progress dialog and shows
                    // a toast.
                    if (handler != null)
                        handler.post(new MissingItemRunnable(this));
                    Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes; an unlisted repeat
     * value checks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getPlaylistMode();

                int itemId;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                } else {
                    itemId = R.id.shuffle_mode_on;
                }
                item = submenu.findItem(itemId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();

                int itemId;
                switch (mode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId =  R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                item = submenu.findItem(itemId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the pendingType code, so each grant maps to its ringtone kind.
        // Denied, empty or unknown results do nothing, and the pending pair is cleared in every
        // case.
        switch(requestCode) {
            case REQUEST_GRANT_PERMISSION_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingItemIndex, RINGTONE_TYPE);
                break;

            case REQUEST_GRANT_PERMISSION_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingItemIndex, NOTIFICATION_SOUND_TYPE);
                break;

            case REQUEST_GRANT_PERMISSION_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingItemIndex, ALARM_SOUND_TYPE);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Coming back after a stop, an expandable list rechecks the playlist manager's stored
        // status: EXPANDED starts a new expansion and SAVED reloads with the 24-hour age limit;
        // other statuses change nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus current = Audio179858_PlaylistManager.readStatus(this);
            if (current == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (current == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves what onCreate restores: the pending fetch item, the last failed uri, the info
        // dialog fields and scroll offset, the refresh flags and the status line.
        super.onSaveInstanceState(outState);

        if (pendingTrack != null)
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrack);
        outState.putString(LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the dialog only while it is showing; otherwise the last
        // stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressRunning);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(IS_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reads the player type, binds to the player once, registers the three receivers and
        // refreshes the seek bar. serviceBindRequested keeps a second bind from starting while the
        // first is still connecting.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev531164.app555919.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; PLAYER_TYPE 0 travels
            // with the START action.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register broadcast receivers for player, ringtone, and playlist events
        if (audioReceiver == null) {
            IntentFilter audioIntentFilter = new IntentFilter("com.mivorio.dev531164.app555919.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev531164.app555919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev531164.app555919.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev531164.app555919.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev531164.app555919.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                registerAppReceiver(audioReceiver, audioIntentFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev531164.app555919.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerAppReceiver(ringtoneReceiver, setRingtoneFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev531164.app555919.Audio179858.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev531164.app555919.Audio179858.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev531164.app555919.Audio179858.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev531164.app555919.Audio179858.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev531164.app555919.Audio179858.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerAppReceiver(playlistReceiver, playlistFilter);
        }

        updateSeekBar();
    }

    @Override
    protected void onStop() {
        // Undoes onStart: saves an expandable playlist unless the manager is already saving or
        // expanding, cancels the cache pass, unbinds and clears both bind flags so onStart binds
        // again, unregisters the receivers and drops cached views that setTrackTitle and
        // updateSeekBar look up again.
        super.onStop();

        if (playlistExpandable) {
            if (!Audio179858_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * From API 23 writing system settings needs the user's grant, checked with
     * Settings.System.canWrite; older versions return true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * No TelephonyManager counts as a phone; only PHONE_TYPE_NONE returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Asks the playlist manager to load PLAYLIST_NAME no older than maxAge milliseconds; the
     * answer arrives as a PlaylistManagerReceiver broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev531164.app555919.Audio179858.PlaylistManager.action.LOAD", null, this, Audio179858_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Keeps the text in statusText so it can be saved, and looks the view up again after onStop or
     * playTrack nulled it.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * Pause shows only when playing and the service is playing this list; in every other case play
     * shows, so exactly one of the two is visible when both exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean show = isPlaying;
        show &= isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (show)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (show)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the accent; SEQUENTIAL and any other
     * mode set the shuffle icon in the paler tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the displayed list, shuffling it when turned on, then to the service's
     * list, shuffling that one only when hasSameOrder is false against the displayed list. Then
     * updates the indicator, commits the mode name to preferences and shows the toast when one is
     * given; menu callers pass null for no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist plist = null;
        if (audioService != null)
            plist = audioService.getPlaylist();

        if (plist != null) {
            plist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = true;
                if (playlist != null)
                    shuffle = !plist.hasSameOrder(playlist);
                if (shuffle)
                    plist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences preferences = getSharedPreferences(AUDIO_PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                // commit writes to disk before returning, so the stored mode is in place when this
                // method ends.
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * OFF uses the plain icon in the tint color, ONE_TRACK the repeat-one icon in the accent, and
     * ALL_TRACKS the plain icon ending with the accent filter.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch(mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service and on the displayed list, updates the indicator, commits the
     * mode name to preferences and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);

        SharedPreferences preferences = getSharedPreferences(AUDIO_PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * The stored preference is used first, defaulting to SEQUENTIAL when nothing is stored; the
     * playlist, service and SEQUENTIAL fallbacks apply only if the preferences object is null. A
     * stored name that matches no constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences preferences = getSharedPreferences(AUDIO_PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            String text = preferences.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(text);
        }

        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Same lookup as getPlaylistMode, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences preferences = getSharedPreferences(AUDIO_PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            String text = preferences.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(text);
        }

        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    // A color of -1 means: take the accent color from the toolbar theme
    private void applyThemeColors(int color) {
        // The toolbar theme's text color becomes the accent; if the theme attribute resolves to 0
        // the previous accentColor is kept.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            accentColor = color;
        }

        // The tint is an inactive shade of the accent used for the shuffle and repeat indicators;
        // without a toolbar theme it equals the accent.
        tintColor = accentColor;
        int iconTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (iconTheme != 0) {
            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, iconTheme), accentColor);
        }

        // Playback buttons and the title and time texts take the accent, while the two mode
        // indicators take the tint until their update methods recolor them.
        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(accentColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(accentColor);

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(accentColor);
    }

    /**
     * Re-finds the seek bar and enables it only while the service plays this list. With a prepared
     * player it sets max to the duration, fills the title if the cached view was dropped, shows
     * position and duration (0:00 for -1) and starts the one-second updater when playing. Without
     * a bound service, or with another list playing, the bar is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }

                // User drags seek the player only while this list is playing, but the time label
                // follows the drag either way; changes made in code are skipped by the fromUser
                // check.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * True only with a bound service, a playlist and isSameAs reporting them equal; the controls
     * use it to decide whether to act through the service or locally.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * A null uri counts as not different, so a live item without a uri shows empty metadata
     * without a fetch.
     */
    private boolean isDifferentFromLastHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Shows metadata for a live stream. The task and pending item are cleared at once, and the
     * dialog work is posted to handler, created with the activity, so it runs on that thread
     * whichever thread reports the result.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_INFO_DIALOG);
                    // The identity check against TrackMetadata.empty() separates real results;
                    // null or empty metadata shows only the item title and a blank status block.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String delimiter = System.getProperty("line.separator");
                        // A song title is added after a blank line: title Radio A and song Tune
                        // give Radio A, a line break, an empty line and Tune.
                        if (metadata.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + delimiter + delimiter + metadata.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        StringBuilder sb = new StringBuilder();
                        // The status block has five lines: online or offline from status != 0,
                        // current and unique listeners, peak, maximum and bitrate.
                        sb.append(metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)).append(delimiter);
                        sb.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(delimiter);
                        sb.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(delimiter);
                        sb.append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(delimiter);
                        sb.append(getString(R.string.metadata_bitrate, metadata.bitrate));
                        trackInfoShoutcast = sb.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    // The analytics label records whether the uri is the last failed one.
                    if (isDifferentFromLastHtml(item.uri)) {
                        Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * Creates the adapter on the first call or hands the existing one the current playlist,
     * scrolls to the saved LIST_INDEX (0 if none), and when needsReload is set starts track 0 if
     * the service is stopped, or paused on another list.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio179858
                ));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            // Scroll list to last item selected
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt(LIST_INDEX, 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(index);
            }

            // If we need to reload this playlist...
            if (needsReload && playlist != null && audioService != null) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
                needsReload = false;
            }
        }
    }

    /**
     * Second step of a ringtone request. Records the type and row, then, if storage writing is not
     * granted, asks for it (after a rationale dialog when the system suggests one) with the type
     * as request code so onRequestPermissionsResult finishes. With the grant in place it calls
     * setRingtone directly with the matching RingtoneManager type and clears the pending pair.
     */
    private void handlePermissionRequest(int type, int itemIndex) {
        pendingType = type;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user asynchronously; after the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio179858.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                case REQUEST_GRANT_PERMISSION_RINGTONE:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_GRANT_PERMISSION_NOTIFICATION:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_GRANT_PERMISSION_ALARM:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * First step when system settings are not writable: after the user confirms, the system
     * write-settings screen opens for this app with REQUEST_OPEN_SETTINGS; declining or cancelling
     * clears the pending pair.
     */
    private void requestWriteSettingsPermission(final int type, final int itemIndex) {
        pendingType = type;
        pendingItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + "com.mivorio.dev531164.app555919"));
                                startActivityForResult(intent, REQUEST_OPEN_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * One listener serves OK and Cancel; callers tell them apart by the which argument.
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
     * Requires mounted external storage and a valid row. Live streams are refused, and a ringtone
     * needs telephony; otherwise SetRingtoneService gets the item, the playlist folder and the
     * type, and reports back through the broadcasts SetRingtoneReceiver listens for. Each refusal
     * shows a toast naming the kind.
     */
    private void setRingtone(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Builds share text wrapped in the listening_to string. Title T with artist A and year Y gives
     * T (A, Y); only album L gives T (L); no extras gives T. A remote item appends a space and its
     * uri. Without a title the uri alone is used, and a null item yields listening_to with an
     * empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showYear = year != null && year.length() > 0;
                if (showArtist || showAlbum || showYear) {
                    text = title + " (";
                    if (showArtist) {
                        text += artist;
                        if (showAlbum)
                            text += ", " + album;
                        if (showYear)
                            text += ", " + year;
                    } else if (showAlbum) {
                        text += album;
                        if (showYear)
                            text += ", " + year;
                    } else if (showYear) {
                        text += year;
                    }
                    text += ")";
                } else
                    text = title;
                if (item.isRemote()) {
                    if (text.length() > 0)
                        text += " ";
                    text += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * The intent carries only the file name, so the playlist is handed over through the manager's
     * static current-playlist slot before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev531164.app555919.Audio179858.PlaylistManager.action.SAVE", null, this, Audio179858_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        Audio179858_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the playlist manager to rebuild the list from the four resource arrays and save it
     * afterwards. The builder gets path, modes and class name, the built list goes into the
     * manager's current-playlist slot, and the spinner shows until the EXPANDED or ERROR
     * broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev531164.app555919.Audio179858.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio179858_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = PLAYLIST_CACHE_FILENAME;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio179858_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio179858_track_files);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio179858_track_titles);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio179858_track_descriptions);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio179858_track_types);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    /**
     * With the menu item present its action view becomes a spinner; otherwise progressRunning
     * remembers the request for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressRunning = false;
        } else
            progressRunning = true;
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, null);
        // Also clears a deferred spinner request.
        progressRunning = false;
    }

    /**
     * Stores the first fully visible row (0 when none is reported, as -1), and with a playlist its
     * player state name and current index, in the activity's preferences.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Null or empty messages are skipped.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Selects the row and, when the adapter has an item there and audioService is set, gives the
     * service this playlist and sends a play intent with the index. trackTitleView is dropped so
     * updateSeekBar refills the title. When serviceBound is false while audioService is still set,
     * the same intent binds again; otherwise the seek bar updates now.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = adapter.getItem(index);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);
                Intent msg = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                msg.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX", index);
                startService(msg);
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(msg, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    // Hands the loaded playlist to the audio service, keeping the current track if the service plays the same list
    private void syncPlaylistWithService(Playlist plist) {
        if (audioService != null && plist != null) {
            Playlist pListCurrAudioService = audioService.getPlaylist();
            if (pListCurrAudioService != null) {
                Playlist.prepare();
                // When the service's list does not match the displayed one, the new list is
                // adopted only if isSameAs says the service plays it; a different list returns
                // early and the service keeps it.
                if (!pListCurrAudioService.matches(playlist)) {
                    // We're playing a different playlist
                    if (!pListCurrAudioService.isSameAs(plist))
                        return;
                    // The new playlist is our playing playlist, try to restore that state
                    int index = pListCurrAudioService.getCurrentIndex();
                    // The service's current index is kept only when it still points at the
                    // service's current item; else that item is looked up in plist by item, then
                    // by uri. Example: the service list says index 3, its current item now sits at
                    // 5 in plist, so plist's index becomes 5.
                    if (index == -1 || !AudioItem.areSame(pListCurrAudioService.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currItem = audioService.getCurrentItem();
                        if (currItem != null) {
                            index = plist.indexOf(currItem);
                            if (index == -1) {
                                // Couldn't find that item, use the URI
                                index = plist.indexOfUri(currItem.uri);
                            }
                        } else
                            index = -1;
                    }
                    if (plist.isValidIndex(index))
                        plist.setCurrentIndex(index);
                }
                // The player state is copied to the new list before it replaces the service's
                // list, and retries restart from zero.
                plist.playerState = audioService.getState();
            }
            audioService.setPlaylist(plist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Listens for the ringtone service's success and error broadcasts; both are received without
     * further action.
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
     * Applies playlist manager results. LOADED and EXPANDED replace the displayed list with the
     * manager's current playlist, override its modes with the stored ones, sync it with the
     * service and redraw; NOT_LOADED starts an expansion; ERROR with status ERROR_EXPANDING hides
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev531164.app555919.Audio179858.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced: true when the service has no list or
                // plays the list that was shown, so the new list can take its place in the
                // service.
                boolean isSame = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                Playlist plist = Audio179858_PlaylistManager.getCurrentPlaylist();
                if (plist != null) {
                    playlist = plist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncPlaylistWithService(playlist);

                    refreshList();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is saved again with the stored modes applied.
                    savePlaylist();

                    if (isSame) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateSeekBar();
                    // A paused player keeps a steady time label.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        // Make sure the player is in the correct paused state
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null)
                                blinkController.stop();
                        }
                    }
                }
            } else if ("com.mivorio.dev531164.app555919.Audio179858.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev531164.app555919.Audio179858.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as LOADED without saving, since the expansion request already asks
                // the manager to save; the spinner is hidden even when no list arrived.
                boolean isSame = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                Playlist plist = Audio179858_PlaylistManager.getCurrentPlaylist();
                if (plist != null) {
                    playlist = plist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncPlaylistWithService(playlist);

                    refreshList();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isSame) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                hideRefreshProgress();
            } else if (!"com.mivorio.dev531164.app555919.Audio179858.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev531164.app555919.Audio179858.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra is a PlaylistStatus name; only ERROR_EXPANDING changes
                // anything.
                String text = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS");
                if (text != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(text);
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
     * Applies player broadcasts only while the service plays the displayed list; broadcasts about
     * another list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev531164.app555919.broadcast.STATE_CHANGED".equals(action)) {

                    String text = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
                    // A missing or unknown state extra is ignored.
                    if (text == null)
                        return;
                    AudioService.PlaybackState state;
                    try {
                        state = AudioService.PlaybackState.valueOf(text);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    // Preparing and Playing show pause, Stopped and Paused show play. Preparing
                    // and Stopped reset the bar and label to 0:00, Playing calls updateSeekBar,
                    // which restarts the one-second updater, and Paused stops the blink.
                    switch (state) {
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;

                        case Stopped:
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // On stop the title is cleared unless it already holds the no_track
                            // text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkController != null)
                                blinkController.stop();
                            break;

                        default:
                            break;
                    }

                    // Rows are redrawn after every state change so they reflect the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev531164.app555919.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The broadcast position is applied directly; a missing extra reads as 0.
                        int position = intent.getIntExtra("com.mivorio.dev531164.app555919.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev531164.app555919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track string; while stopped, any other text is
                    // blanked unless the title already shows no_track.
                    if (text == null || text.length() == 0)
                        text = getString(R.string.no_track);
                    else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                    setTrackTitle(text);
                } else if ("com.mivorio.dev531164.app555919.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev531164.app555919.broadcast.ERROR".equals(action)) {
                    // Error messages replace the title; a missing message leaves it as it was.
                    String message = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.ERROR_MESSAGE");
                    if (message != null)
                        setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Receives cache broadcasts without acting on them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing is happening here that we need to observe
        }
    }

    /**
     * Background pass over the displayed playlist that brings cache entries in line with files on
     * disk and with the player. activity must be set before execution, as it is used without a
     * check. The result is a Boolean that is true when any entry changed; onPostExecute then
     * redraws the list unless cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio179858 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Cache and auto-download switches are read once per pass.
                boolean cacheDownloads = CacheSettings.isCacheEnabled();
                boolean queueDownloads = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean matches = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // current is the service's item only when it plays this list; otherwise
                    // AudioItem.empty() is what isCurrent compares against.
                    AudioItem current = matches ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int index = 0; index < count; index++) {
                        // Cancellation is checked before each item, so a cancelled pass stops
                        // part-way: with 5 items and a cancel after the second, items 3 to 5 are
                        // untouched and onPostExecute skips the redraw.
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(current);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.saved) {
                                    // An entry marked saved loses the mark when caching is off,
                                    // its uri is null or empty, or the file at getPath is missing.
                                    boolean isCached = cacheDownloads && (activity.cacheService != null && uri != null && uri.length() > 0 && new File(activity.cacheService.getPath(uri)).exists());
                                    if (!isCached) {
                                        activity.cacheService.setSaved(uri, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued entries are downloaded without autoplay when
                                // auto-download is on; entries marked playing or streaming that
                                // are not the current track become STOPPED.
                                if (queueDownloads && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.cacheService.download(item.uri, false, false);
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    if (!matches || !isCurrent) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's entry becomes STREAMING or PLAYING by
                            // isStreaming while playing, or PAUSED while paused; a stopped player
                            // leaves it.
                            if (matches && isCurrent) {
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
                    // Without a service only the saved marks are checked.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count; index++) {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.saved) {
                                    boolean isCached = cacheDownloads && (activity.cacheService != null && uri != null && uri.length() > 0 && new File(activity.cacheService.getPath(uri)).exists());
                                    if (!isCached) {
                                        activity.cacheService.setSaved(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist == null)
                    changed = false;
                else if (activity.cacheService == null)
                    changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Receives live-stream metadata for item and passes it to showTrackInfo. A null result first
     * records the item's uri through onError with code -1, so the next info request for that uri
     * shows empty metadata without fetching.
     */
    final class MetadataLoadListener
      implements TrackInfoListener
    {
      final Audio179858 activity;
      final AudioItem item;

      MetadataLoadListener(Audio179858 audio, AudioItem item)
      {
        this.activity = audio;
        this.item = item;
      }

      @Override
      public final void onTrackInfo(TrackMetadata metadata)
      {
        if (metadata == null) onError(this.item.uri, -1);
        this.activity.showTrackInfo(this.item, metadata);
      }

      /**
       * Codes -1 and -3 store the given string in lastBadHtml, which isDifferentFromLastHtml
       * compares with item uris; other codes are ignored.
       */
      public final void onError(String html, int code)
      {
        switch (code)
        {
        case -3:
        case -1:
          this.activity.lastBadHtml = html;
          break;
        default:
          break;
        }
      }
    }

    /**
     * Receives metadata for stored tracks and fills artist, album and year from it; the shoutcast
     * field stays blank and the description comes from the item.
     */
    final class TrackLoadListener
      implements TrackInfoListener
    {
      final Audio179858 activity;
      final AudioItem item;

      TrackLoadListener(Audio179858 audio, AudioItem item)
      {
        this.activity = audio;
        this.item = item;
      }

      @Override
      public final void onTrackInfo(TrackMetadata metadata)
      {
        // Closes dialog 3 before the info dialog opens. Blank fields fill in for null metadata so
        // no stale values are shown.
        this.activity.removeDialog(GETTING_INFO_DIALOG);
        this.activity.trackInfoTitle = this.item.title;
        if (metadata != null)
        {
          this.activity.trackInfoArtist = metadata.artist;
          this.activity.trackInfoAlbum = metadata.album;
          this.activity.trackInfoYear = metadata.year;
        }
        else
        {
          this.activity.trackInfoArtist = "";
          this.activity.trackInfoAlbum = "";
          this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(TRACK_INFO_DIALOG);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
      }
    }

    /**
     * Posted by onPrepareDialog when the asset file cannot be opened: closes the progress dialog
     * and shows the info dialog with only the item's title and description.
     */
    final class TrackInfoErrorRunnable
      implements Runnable
    {
      final Audio179858 activity;
      final AudioItem item;

      TrackInfoErrorRunnable(Audio179858 audio, AudioItem item)
      {
        this.activity = audio;
        this.item = item;
      }

      @Override
      public final void run()
      {
        this.activity.removeDialog(GETTING_INFO_DIALOG);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(TRACK_INFO_DIALOG);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
      }
    }

    /**
     * Posted by onPrepareDialog when no pending item exists.
     */
    final class MissingItemRunnable
      implements Runnable
    {
      final Audio179858 activity;

      MissingItemRunnable(Audio179858 audio)
      {
        this.activity = audio;
      }

      @Override
      public final void run()
      {
        // This closes dialog 3 without opening the info dialog.
        this.activity.removeDialog(GETTING_INFO_DIALOG);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }
    }
}
