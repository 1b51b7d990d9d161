/*
 * Runs a playlist screen that lists audio tracks in a RecyclerView, binds to AudioService for
 * playback, and mirrors the service's state into the controls through broadcasts.
 * Audio179843_PlaylistManager loads, expands and saves the playlist by intent, and its results
 * come back as broadcasts that replace the activity's playlist field. Most playback UI only reacts
 * while the service holds a playlist that isSameAs the activity's own, and shuffle and repeat
 * modes are stored in a named SharedPreferences file and pushed into both playlists. Long-press
 * actions set ringtones after a write-settings then storage permission chain, share text, and
 * drive cached downloads. They also fetch track metadata through progress dialog 3, which leads to
 * info dialog 2.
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
 * The activity is its own click listener for the control buttons and its own item and context-menu
 * listener for the PlaylistAdapter rows. refreshAdapter passes this instance to the adapter for
 * those roles.
 */
public class Audio179843 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Prefix that expandPlaylist and onCreate join with PLAYLIST_UUID, giving the expander path
     * "Audio179843/playlist_555919_531164_179843".
     */
    private static final String PLAYLIST_FOLDER = "Audio179843";
    /**
     * Array resources that describe the bundled tracks. onCreate passes them to
     * Playlist.isExpandable and fromResources, and expandPlaylist sends the same four ids to the
     * manager service as intent extras.
     */
    private static final int PLAYLIST_FILES_RES_ID = R.array.Audio179843_track_files;
    private static final int PLAYLIST_TITLES_RES_ID = R.array.Audio179843_track_titles;
    private static final int PLAYLIST_DESCRIPTIONS_RES_ID = R.array.Audio179843_track_descriptions;
    private static final int PLAYLIST_TYPES_RES_ID = R.array.Audio179843_track_types;
    private static final String PLAYLIST_UUID = "555919_531164_179843";
    /**
     * loadPlaylist, savePlaylist and expandPlaylist all send this one file name. A playlist that
     * the manager saves after expanding is therefore the one the next load reads back.
     */
    private static final String AUTOSAVE_FILENAME = "Audio179843_playlist.json";

    /**
     * Registered in onStart for the ringtone service's success and error actions and unregistered
     * in onStop. Neither branch changes activity state.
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
     * Turns AudioService broadcasts into control updates, but only while isPlaylistPlaying() is
     * true, so events about another playlist leave this screen alone. Registered in onStart and
     * removed in onStop, so it sees nothing while the activity is stopped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlaylistPlaying()) {
                if ("com.mivorio.dev531164.app555919.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
                    // A missing or unknown state name parses to null and the whole broadcast is
                    // dropped, including the list redraw below.
                    AudioService.PlaybackState status = parsePlaybackState(state);
                    if (status == null) {
                        return;
                    }

                    switch (status) {
                        // Preparing shows the pause button and resets the time to 0:00 before the
                        // duration is known. The title is taken from the service, because the text
                        // broadcast may come later.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");
                            break;

                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // Stopped clears the title, unless the title is already the no-track
                            // placeholder, in which case the placeholder stays.
                            if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            // Playing reruns refreshPlaybackUi, which sets the bar's max to the
                            // duration and restarts the once-a-second progressRunnable.
                            refreshPlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            // Paused restores the play button and starts the blinking of the
                            // current-time label.
                            startBlinking();
                            break;

                        default:
                            break;
                    }

                    // The list is redrawn after every recognised state so that row indicators
                    // follow the player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.mivorio.dev531164.app555919.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Progress is pushed straight into the bar, on the same scale as
                        // getPosition. A missing extra resets the bar and label to zero.
                        int seekPosition = intent.getIntExtra("com.mivorio.dev531164.app555919.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setTimeCurrent(TimeFormatter.format(seekPosition));
                    }

                } else if ("com.mivorio.dev531164.app555919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.NOW_PLAYING_TEXT");

                    // An empty text becomes the no-track placeholder. A non-empty text is replaced
                    // by "" while the service is stopped unless the placeholder is showing. For
                    // example, with title "Song A" and the state Stopped, a new text "Song B"
                    // yields an empty title, while the placeholder title is replaced by "Song B".
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                                text = "";
                            }
                        }
                    }

                    setTrackTitle(text);

                } else if ("com.mivorio.dev531164.app555919.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev531164.app555919.broadcast.ERROR".equals(action)) {
                    // Error messages replace the title text; a broadcast without a message changes
                    // nothing.
                    String message = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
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

    private static boolean autoStartEnabled = true;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * The activity's own playlist. Load and expand results replace it with the manager's instance,
     * and onServiceConnected swaps in the service's instance when isSameAs matches, so after that
     * both refer to one object.
     */
    private Playlist playlist;
    /**
     * Contents of track-info dialog 2. showTrackInfo and the listener classes fill them,
     * onSaveInstanceState saves them and onCreate restores them, so onPrepareDialog can refill the
     * dialog after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The last text given to setTrackTitle. It is saved across recreation, and the receivers
     * compare it with the no-track string to decide whether to blank the title.
     */
    private String statusText;

    private AudioCacheService cacheService;
    private boolean cacheServiceBound;

    private PlaylistLoader playlistLoadTask;
    private CacheRefreshTask refreshTask;

    /**
     * Item whose details dialog 3 is fetching. It is parcelled into the saved state and cleared
     * when a fetch ends, fails or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running metadata fetch; the progress dialog's cancel listener and onDestroy cancel it.
     */
    Cancellable metadataTask;
    private View trackInfoView;
    /**
     * Compared by isNewBadTrackInfoHtml with a live stream's uri to skip repeat fetches. It is
     * volatile, so a write made on another thread is seen by the main thread.
     */
    volatile String lastBadTrackInfoHtml;

    /**
     * -1 means no ringtone request is waiting. Otherwise the type is menu group 1, 2 or 3 and the
     * index is the playlist row, and both survive the trip through the settings screen and the
     * permission dialog.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;

    /**
     * Static, so every instance of this activity shares one ad helper.
     */
    private static MivorioActivity.AdHelper adHelper = new MivorioActivity.AdHelper();

    /**
     * A single Toast that showToast reuses, so a new message replaces the shown text instead of
     * queueing behind it.
     */
    private Toast toast = null;
    private TextView trackTitleView;
    private TextView timeTotalView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * serviceBound becomes true in onServiceConnected. serviceBinding marks a bind that is in
     * progress, so onStart does not call bindService twice before the connection arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * When true, the first track is started once the service connects or the adapter is refreshed.
     * onCreate resets it to false.
     */
    private boolean reloadPending;
    private TextView timeCurrentView;
    /**
     * Player type read from PodcastPreferences on each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private int controlsBackgroundColor;

    /**
     * Whether the options menu keeps its refresh item; it is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Null whenever the refresh item was removed from the menu or the menu is not yet built, and
     * the progress helpers test exactly that.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request that arrived before the menu existed, so onCreateOptionsMenu can
     * show it once the item is available.
     */
    private boolean refreshProgressPending;
    private boolean playlistExpandable;

    /**
     * Tints for active and inactive control icons. Both start at the same value until
     * applyThemeColors derives them from the toolbar theme.
     */
    private int normalIconColor = 0xdfffffff;
    private int accentIconColor = 0xdfffffff;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainedForConfigChange;

    /**
     * Which long-press entries are offered. shareInActionBar also decides whether the share item
     * stays in the options menu.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareInActionBar = true;

    /**
     * The visibility that the next blink tick will apply.
     */
    private boolean blinkOn = false;

    int appNameId = -1;

    /**
     * Created while the activity is constructed, so the runnables posted to it run on the main
     * thread, as removeDialog, showDialog and toasts require.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    // Toggles the visibility of the current time while playback is paused
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                // blinkOn holds the visibility to apply next. Starting from false, the first tick
                // hides the time, the second shows it, and so on.
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder only carries a reference back to the service object, so the cast works
            // only for an in-process ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The seek bar, title and buttons are redrawn before the playlists are reconciled, and
            // the blink resumes if the service is already paused.
            refreshPlaybackUi();

            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist test = audioService.getPlaylist();
                // If the service already holds a non-empty playlist that isSameAs ours, the
                // activity adopts the service's instance so that both share index and order. If
                // the service holds a different non-empty playlist, nothing is handed over.
                if (test != null && test.size() != 0) {
                    if (playlist.isSameAs(test)) {
                        playlist = test;
                        audioService.retryCount = 0;

                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            // The adapter is pointed at the adopted instance so the rows read the
                            // same object as the service.
                            adapter.setPlaylist(test);
                        }
                    }
                } else {
                    // A service with no playlist, or an empty one, receives the activity's
                    // playlist, with the retry count zeroed and auto-play off as in the other
                    // hand-over paths.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    audioService.setAutoPlay(false);
                }

                if (reloadPending) {
                    // A reload requested before the service existed starts from the first track
                    // now that a service is available.
                    playTrackAt(0);
                    reloadPending = false;
                }
            }

            // The indicators are refreshed here because getRepeatMode and getPlaylistMode can fall
            // back to the service when the preferences are unavailable.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared. The audioService reference stays until onDestroy, so calls
            // made after a disconnect still reach the old object.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Same in-process cast as for the audio service. Each connect also sends requestPlay
            // with a fixed file name.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            cacheService.requestPlay("Audio179843_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Losing the cache service also forgets playlistLoadTask.
            playlistLoadTask = null;
        }
    };

    /**
     * Polls the service once a second. Each run reposts itself only while isPlaying() is true, so
     * a pause ends the loop and refreshPlaybackUi starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position. The bar then gets -1, which
                    // ProgressBar clamps to 0, and the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);

                        setTimeCurrent(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeCurrent("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio179843.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any case that leaves result false is passed on to super. That includes the two shuffle
        // items, and the repeat items when there is no playlist.
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.refresh:
                // The scroll position and player state are saved before the playlist is rebuilt,
                // so refreshAdapter can restore the scroll afterwards. The event is logged once
                // with the screen label and once without.
                savePlayerState();
                expandPlaylist();

                Analytics.logEvent("Audio", "Refresh", "Audio179843");
                Analytics.logEvent("Audio", "Refresh", null);

                result = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Stop goes through startService with the action string and class that the
                    // service instance reports, so the command reaches the running service rather
                    // than a new bind.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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

            case R.id.share:
                String message = "";
                // With a prepared service, the text is listening_to with its now-playing name,
                // followed by a space and the uri when the item is remote. Without one, the local
                // current item goes through buildNowPlayingText. If both give nothing, the app
                // name fills listening_to.
                if (audioService != null && audioService.isPrepared()) {
                    String currentName = audioService.getNowPlayingText();
                    // The no-track placeholder is not shared as a track name.
                    if (currentName != null && currentName.length() > 0 && currentName.equals(getString(R.string.no_track)) == false) {
                        message = getString(R.string.listening_to, currentName);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        message = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AdsConfig.getAppName(this, appNameId));
                }

                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, message);

                startActivity(share);
                result = true;
                break;

            default:
                break;
        }

        if (result == false) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Each entry's item id carries the playlist index and its group id names the action, and
        // onContextItemSelected reads both back. With no playlist or an out-of-range index the
        // menu stays empty; a null item only changes the header and drops the info entry.
        if (playlist == null || playlist.isValidIndex(index) == false) {
            return;
        }

        AudioItem audioItem = playlist.getItem(index);

        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is offered only when hasCellularRadio reports a phone radio.
        if (ringtoneAllowed && hasCellularRadio()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // getItemId is the playlist row and getGroupId the action. An id of -1 or an unknown group
        // goes to super. Every handled group returns true, even when its own guard stops it from
        // doing anything.
        boolean result;

        int index = item.getItemId();

        if (index != -1) {
            int type = item.getGroupId();
            switch (type) {
                // Ringtone-type actions first need WRITE_SETTINGS where the system requires it,
                // then the storage permission. Both helpers store type and index in the pending
                // fields, so the request can resume after the settings screen returns.
                case 1:  // Ringtone
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, index);
                        } else {
                            ensureWriteSettingsPermission(1, index);
                        }
                    }
                    break;

                case 2:  // Notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, index);
                        } else {
                            ensureWriteSettingsPermission(2, index);
                        }
                    }
                    break;

                case 3:  // Alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, index);
                        } else {
                            ensureWriteSettingsPermission(3, index);
                        }
                    }
                    break;

                case 4:  // Share
                    if (shareAllowed) {
                        Intent share = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String shareText = buildNowPlayingText(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AdsConfig.getAppName(this, appNameId));
                                }

                                share = new Intent(android.content.Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    break;

                case 6:  // Track Info dialog
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // The item is stored and progress dialog 3 is shown. onPrepareDialog
                            // then starts the fetch that ends in dialog 2.
                            audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 11:  // Download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Live streams and items that are not downloadable are skipped without a
                        // message, though the action still counts as handled.
                        if (audioItem != null && audioItem.isDownloadable() && audioItem.type.isLiveStream() == false) {
                            // A bound cache service is called directly. Otherwise
                            // AudioCacheService is started with a DOWNLOAD intent. The third
                            // download argument matches the AUTOPLAY extra: true here, false in
                            // group 12.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev531164.app555919.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            Analytics.logEvent("Audio", "Play", "Audio179843");
                        }
                    }
                    break;

                case 12:  // Download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && audioItem.type.isLiveStream() == false) {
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
                    break;

                case 13:  // Cancel download
                    // Cancel needs a bound cache service; unlike download and delete, there is no
                    // intent fallback.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14:  // Play
                    playTrackAt(index);
                    Analytics.logEvent("Audio", "Play", "Audio179843");
                    break;

                case 15:
                    // Group 15 does exactly what group 14 does: it selects the row and starts it
                    // through playTrackAt.
                    playTrackAt(index);
                    Analytics.logEvent("Audio", "Play", "Audio179843");
                    break;

                case 16:  // Pause
                    // Pause acts only when the long-pressed row is the current item of the
                    // playlist the service holds; a press on any other row does nothing.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 17:  // Stop
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 18:  // Reset
                    if (audioService != null && playlist != null) {
                        boolean refresh = false;
                        // For the current row of the service's playlist, the player seeks to 0 and
                        // the saved cache progress is zeroed. For any other row only the cache
                        // progress is zeroed, and only with a bound cache service. The list is
                        // redrawn only if one of these happened.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(index), 0);
                            }
                            refresh = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(index), 0);
                                refresh = true;
                            }
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:  // Delete
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                // Delete uses the bound cache service, or else starts
                                // AudioCacheService with a DELETE intent for the item's uri.
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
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
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    private boolean hasCellularRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a radio, so the ringtone option is not
        // hidden when the service cannot be queried.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private String ringtoneTypeName(int type) {
        String result;
        // Takes RingtoneManager type constants (TYPE_RINGTONE 1, TYPE_NOTIFICATION 2, TYPE_ALARM
        // 4), not the 1 to 3 menu group numbers; any other value throws IllegalArgumentException.
        switch (type) {
            case 1:
                result = getString(R.string.ringtone);
                break;
            case 2:
                result = getString(R.string.notification_sound);
                break;
            case 4:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    private void saveAsRingtone(int index, int type) {
        // Checks in order that external storage is mounted, a playlist exists, the index is valid,
        // the item is not a live stream and, for TYPE_RINGTONE, that a phone radio exists. Each
        // failed check shows its own toast. On success, SetRingtoneService receives the parcelled
        // item, the playlist folder and the type.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (hasCellularRadio() == false && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_ITEM", item);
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

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument. Back or
        // an outside tap goes to cancelListener instead.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    // "WRITE_SETTINGS"
    private void ensureWriteSettingsPermission(int type, int index) {
        // The request is remembered before the dialog opens. onActivityResult with code 50 resumes
        // it through ensureStoragePermission after the settings screen closes.
        pendingPermissionType = type;
        pendingPermissionIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data uri limits the settings screen to this package.
                        Uri uri = Uri.parse("package:com.mivorio.dev531164.app555919");
                        intent.setData(uri);
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Declining or cancelling clears both pending fields, so a later settings
                        // result does not start a stale request.
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        });
    }

    // "WRITE_EXTERNAL_STORAGE"
    private void ensureStoragePermission(final int type, final int index) {
        // The permission request code is the type itself, so onRequestPermissionsResult can map 1,
        // 2 and 3 back to ringtone, notification and alarm.
        pendingPermissionType = type;
        pendingPermissionIndex = index;

        int hasWriteExternalPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWriteExternalPermission != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, a confirm dialog explains the request first.
            // Otherwise the permission is requested directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionType is read when the button is pressed, so it
                                // must still hold the type stored above.
                                ActivityCompat.requestPermissions(Audio179843.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // The permission is already granted, so the sound is saved at once. Menu types 1, 2
            // and 3 become RingtoneManager types 1, 2 and 4, and the pending fields are cleared.
            switch (type) {
                case 1:
                    saveAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    saveAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    saveAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // An empty grantResults, as with an interrupted request, counts as a denial. The pending
        // fields are cleared after every result, including codes passed to super.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final void applyThemeColors(int activityColor, int statusBarColor) {
        // -1 keeps the current controls background. The status bar color then goes to the
        // one-argument overload, which uses it as the icon tint unless it is -1.
        if (activityColor != -1) {
            controlsBackgroundColor = activityColor;
            LinearLayout controlsBar = (LinearLayout) findViewById(R.id.music_controls);

            if (controlsBar != null) {
                controlsBar.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyThemeColors(statusBarColor);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final String getActivityTitle() {
        return "Audio";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen's result code is ignored and canWriteSettings is checked again. Only
        // a grant with a complete pending request moves on to the storage step.
        if (requestCode == 50) {
            // WRITE_SETTINGS...
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
                    ensureStoragePermission(pendingPermissionType, pendingPermissionIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        boolean result;
        // Before API 23, WRITE_SETTINGS is granted at install, so no check is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {  // API 23
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }

        return result;
    }

    @Override
    protected final boolean shouldShowAds() {
        return adHelper.isEnabled(this, "none");
    }

    @Override
    public final void onItemClick(int index) {
        // A negative index, such as -1 for a row with no position, is ignored.
        if (index >= 0) {
            playTrackAt(index);
            Analytics.logEvent("Audio", "Play", "Audio179843");
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands the activity's playlist to the service each time, then sends its
                // current index, or 0 when there is no playlist. For example, a current index of 3
                // sends TRACK_INDEX 3.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    svc.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX", trackIndex);
                    svc.putExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
                    startService(svc);
                    Analytics.logEvent("Audio", "Play", "Audio179843");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent svc = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(svc);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(svc);
                }
            } else if (id == R.id.prev) {
                // When the service is on this playlist, it changes the track itself. Otherwise
                // only the local index moves and the list is redrawn, without starting playback.
                if (isPlaylistPlaying()) {
                    Intent svc = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(svc);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent svc = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(svc);
                } else {
                    if (playlist != null) {
                        // Next advances the local index with the MANUAL reason, which tells
                        // Playlist the move was not automatic.
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, based on the
                // stored mode rather than on either playlist's field.
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with
                // a toast naming the new mode.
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

    private void showToast(String message) {
        // Null or empty messages show nothing. The Toast is created once with empty text, and
        // later calls only change its text.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                int duration = Toast.LENGTH_SHORT;
                toast = Toast.makeText(this, "", duration);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        // Refresh the local playlist copies
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist provider = audioService != null ? audioService.getPlaylist() : null;
        if (provider != null) {
            provider.shuffleMode = mode;
            // The service's playlist is shuffled only when its order differs from the local one,
            // which avoids shuffling a second time when both already match.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !provider.hasSameOrder(playlist))) {
                provider.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        // The mode is written synchronously with commit to a file named independently of this
        // class, so anything reading that file name sees the same mode. getPlaylistMode reads it
        // back first.
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);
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

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SHUFFLE keeps the current drawable with the normal tint. SEQUENTIAL and any other value
        // reset the drawable and use the dimmer accent tint.
        final ImageButton image = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            switch (mode) {
                case SEQUENTIAL:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    image.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service gets the mode through its own setter before the local copy changes, and the
        // value is then stored under REPEAT_MODE in the same file as the shuffle mode.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);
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
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // ONE_TRACK uses the repeat-one icon. OFF and ALL_TRACKS share the plain repeat icon, with
        // OFF in the accent tint and ALL_TRACKS in the normal tint.
        final ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            switch (mode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    image.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void expandPlaylist() {
        // Rebuilds the playlist from the bundled resources in the manager service. The result
        // arrives as a PLAYLIST_EXPANDED broadcast, which the receiver uses to replace the
        // playlist and hide the spinner.
        Intent intent = new Intent("com.mivorio.dev531164.app555919.Audio179843.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio179843_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_FOLDER + "/playlist_" + PLAYLIST_UUID;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();

        // The intent carries only resource ids and flags, so the template playlist, with its path
        // and modes, goes through the manager's static slot, which must be set before
        // startService.
        Audio179843_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID", PLAYLIST_FILES_RES_ID);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID", PLAYLIST_TITLES_RES_ID);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", PLAYLIST_DESCRIPTIONS_RES_ID);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID", PLAYLIST_TYPES_RES_ID);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", AUTOSAVE_FILENAME);
        // SAVE_AFTER_EXPANDING makes the manager write the result to AUTOSAVE_FILENAME, which is
        // why the PLAYLIST_EXPANDED branch does not call savePlaylist.
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshProgress();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Audio179843_activity_title);

        // The controls are inflated from the stub before any button lookups. Setting the inflated
        // id to NO_ID leaves the inflated root's own id in place instead of overwriting it.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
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

        // The layout must contain the recycler view; it is used without a null check here and in
        // playTrackAt.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // Saved state restores the dialog-2 contents, the pending fetch item, the menu flags
            // and the title. restoringTrackInfo is true when either a fetch or the dialog was
            // open.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = pendingItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown right away, before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        reloadPending = false;

        // Without a running manager load, an expandable playlist is requested from the saved file
        // and a fixed one is built on the spot. During a load, the result will come back as a
        // broadcast to the receiver registered in onStart.
        if (Audio179843_PlaylistManager.isLoading(this) == false) {
            this.playlistExpandable = Playlist.isExpandable(this, PLAYLIST_TYPES_RES_ID, PLAYLIST_FILES_RES_ID);
            if (this.playlistExpandable == true) {
                needRefreshAction = true;

                // Reuse a saved playlist for up to one day unless track info is being restored
                loadPlaylist(showingTrackInfo == false && restoringTrackInfo == false ? 86400000L : 0L);
            } else {
                // A fixed playlist is built synchronously from the four resource arrays with the
                // stored modes, with no round trip through the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_FOLDER + "/playlist_" + PLAYLIST_UUID;
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, PLAYLIST_FILES_RES_ID, PLAYLIST_TITLES_RES_ID, PLAYLIST_DESCRIPTIONS_RES_ID, PLAYLIST_TYPES_RES_ID);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.activityClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // The flags are derived only on a fresh start; after recreation the saved state
                // already holds them.
                playlistExpandable = Playlist.isExpandable(this, PLAYLIST_TYPES_RES_ID, PLAYLIST_FILES_RES_ID);
                needRefreshAction = playlistExpandable;
            }

            boolean expanding = Audio179843_PlaylistManager.isExpanding(this);
            if (expanding) {
                showRefreshProgress();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells the one-argument overload to derive the icon tints from the toolbar theme.
        applyThemeColors(-1);
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The manager reads AUTOSAVE_FILENAME if the saved copy is not older than maxAgeMillis.
        // For example, 0 rejects any saved copy and 86400000 allows a day. It answers with
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent service = new Intent("com.mivorio.dev531164.app555919.Audio179843.PlaylistManager.action.LOAD", null, this, Audio179843_PlaylistManager.class);
        service.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", Audio179843.AUTOSAVE_FILENAME);
        service.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(service);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev531164.app555919.Audio179843.PlaylistManager.action.SAVE", null, this, Audio179843_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", Audio179843.AUTOSAVE_FILENAME);
        // The playlist to write travels through the manager's static slot, which must be set
        // before the SAVE intent starts.
        Audio179843_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is written only when a fetch is in progress, so onCreate reads null
        // otherwise.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadTrackInfoHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog's scroll offset is taken from the live view only while dialog 2 is showing.
        // Otherwise the key is absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScroller = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScroller != null) {
                trackInfoScrollY = trackInfoScroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // These keys match those read in onCreate; renaming one on only one side loses that value
        // across recreation.
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When shareInActionBar is set, the share item is pinned to the action bar with its icon.
        // Otherwise it is removed entirely.
        if (shareInActionBar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept and remembered only for expandable playlists. A spinner request
        // that came before the menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to the base class's createOptionsMenu helper with the same inflater and menu.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // The submenu checkmarks follow the stored modes, so they agree with the indicator
                // buttons even when the playlist is null.
                MenuItem checkedItem = subMenu.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId;
                switch (mode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    private void showRefreshProgress() {
        // Without a menu item, the request is only remembered; onCreateOptionsMenu shows the
        // spinner once the item exists.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            refreshProgressPending = false;
        } else {
            refreshProgressPending = true;
        }
    }

    private void hideRefreshProgress() {
        // Clears the spinner and any deferred request. onStop calls it, so a restart begins
        // without a spinner.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshProgressPending = false;
    }

    private boolean isPlaylistPlaying() {
        // True when the service holds a playlist that isSameAs the activity's, not only when audio
        // is actually playing. Receiver updates, button states and seeking depend on it.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private static AudioService.PlaybackState parsePlaybackState(String state) {
        // Returns null for a missing or unknown name instead of throwing, so callers can ignore
        // bad broadcasts.
        if (state == null) {
            return null;
        }
        try {
            return AudioService.PlaybackState.valueOf(state);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    private void stopBlinking() {
        // Stopping also leaves the time label visible, so a blink never ends with it hidden.
        // Nothing happens while the label has not been looked up yet.
        if (blinkController != null && timeCurrentView != null) {
            blinkController.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        // The bar is looked up again when onStop has cleared it.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }

    private void updatePlayPauseButtons(boolean playing) {
        // A request to show playing is turned into not-playing when the service is on another
        // playlist, so this screen never shows pause for someone else's playback. Play and pause
        // are always shown one at a time.
        if (playing == true && isPlaylistPlaying() == false) {
            playing = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is reread on every start so that preference changes take effect.
        streamType = PodcastPreferences.getPlayerType(this);

        if (serviceBound == false && serviceBinding == false) {
            serviceBinding = true;
            // Binding with BIND_AUTO_CREATE creates the service if needed. The START action and
            // player type 0 travel in the bind intent.
            Intent intent = new Intent("com.mivorio.dev531164.app555919.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if its field is null. onStop unregisters it and sets
        // the field back to null, so every start registers exactly once.
        if (audioServiceReceiver == null) {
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev531164.app555919.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerAppReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555919.Audio179843.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev531164.app555919.Audio179843.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531164.app555919.Audio179843.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531164.app555919.Audio179843.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531164.app555919.Audio179843.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerAppReceiver(playlistReceiver, filter);
            }
        }

        // The controls are redrawn from the already-known service, since the connection callback
        // may not come again.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For an expandable playlist, the manager's status decides the reload: EXPANDED expands
        // again, SAVED reads the file if it is under a day old, and any other status changes
        // nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio179843_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position and player state are written on every pause, so the values are fresh
        // whenever the activity stops.
        savePlayerState();

        retainedForConfigChange = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfigChange = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved when the activity stops, unless a save is already
        // running in the manager.
        if (playlistExpandable && Audio179843_PlaylistManager.isSaving(this) == false) {
            savePlaylist();
        }

        if (refreshTask != null) {
            refreshTask.cancel(true);
            refreshTask = null;
        }

        // The service is unbound and both bind flags reset, so the next onStart binds again. The
        // audioService reference itself stays until onDestroy.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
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

        // The cached views are dropped so they are looked up again after a restart; a null
        // trackTitleView also makes refreshPlaybackUi reset the title from the service.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancelling the fetch and clearing pendingItem stops a late metadata result from opening
        // dialogs on this activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;

        audioService = null;

        // blinkController is stopped directly, so the blink stops even when the time label was
        // never looked up.
        blinkController.stop();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private String buildNowPlayingText(AudioItem currentItem) {
        // With a title, artist, album and year are appended in brackets, followed by the uri for
        // remote items. For example, title "Song", artist "A", no album and year "1999" give "Song
        // (A, 1999)". Without a title, the uri is used alone with no extras, and a null item gives
        // an empty name. The result is always wrapped in listening_to.
        String message = "";

        if (currentItem != null) {
            message = currentItem.title;

            if (message == null || message.length() == 0) {
                message = currentItem.uri;
                if (message == null || message.length() == 0) {
                    message = "";
                }
            } else {
                String artist = currentItem.artist;
                String album = currentItem.album;
                String year = currentItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    message += " (";
                    if (hasArtist) {
                        message += artist;
                        if (hasAlbum) {
                            message += ", " + album;
                        }
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasAlbum) {
                        message += album;
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasYear) {
                        message += year;
                    }

                    message += ")";
                }

                if (currentItem.isRemote()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += currentItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, message);
    }

    private void setTrackTitle(String text) {
        // statusText is stored before the view is updated, so the text survives in the saved state
        // even while the view is missing.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTimeCurrent(String text) {
        // The view is looked up lazily and cached. stopBlinking and the blink runnable only act
        // once this lookup has happened.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTimeTotal(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }

        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    private void playTrackAt(int index) {
        // The local index is moved even when playback cannot start, so the list selection still
        // follows the tap.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, not the playlist. No adapter or no item, or no service,
        // means nothing is sent.
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            // The playlist is handed over first so that TRACK_INDEX refers to the same list the
            // service will play.
            Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            svc.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX", index);
            startService(svc);

            // Clearing trackTitleView makes refreshPlaybackUi take the new title from the service
            // instead of keeping the old one.
            trackTitleView = null;

            // Without a binding, the play intent is also used to bind, and the connection callback
            // redraws the controls. A bound service is redrawn at once.
            if (serviceBound == false) {
                serviceBinding = true;
                bindService(svc, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        Context context = this;

        // Dialog 2 shows track details and dialog 3 shows progress while they are fetched. Other
        // ids go to the base class.
        switch (id) {
            case 2:  // "track info" dialog
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                this.trackInfoView = LayoutInflater.from(context).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder trackInfoDialogBuilder = new AlertDialog.Builder(context);
                dialog = trackInfoDialogBuilder.setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Closing dialog 2 by OK or cancel clears showingTrackInfo, so it is not
                        // reopened after recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case 3:  // "getting track info" dialog
                ProgressDialog getTrackInfoDialog = new ProgressDialog(context);
                dialog = getTrackInfoDialog;
                getTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
                getTrackInfoDialog.setIndeterminate(true);
                getTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so the next showDialog(3) builds a fresh one. This happens only while a
                        // task is recorded.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Each field section, made of heading, separator line and text, is shown only when its
            // value is non-empty and hidden entirely otherwise. An empty title shows
            // track_has_no_title instead.
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // The scroll is posted so that it runs after the new text has been laid
                        // out; an earlier scrollTo would be limited by the old content height.
                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            sv.post(new Runnable() {
                                @Override
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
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
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Each preparation of dialog 3 starts a new fetch for pendingItem. The task kind
            // depends on the item: live stream, bundled asset or other uri.
            final AudioItem item = pendingItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose uri is not the recorded failed one is fetched again. A
                    // uri equal to the recorded value shows dialog 2 with empty metadata without
                    // fetching.
                    if (isNewBadTrackInfoHtml(item.uri)) {
                        pendingItem = item;

                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }

                            public void onError(int error) {
                                metadataTask = null;
                                pendingItem = null;
                                // Failures are posted to the handler, so removeDialog and the
                                // toast run on the main thread.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            int resId = R.string.err_unable_to_get_track_info;
                                            Toast.makeText(Audio179843.this, resId, Toast.LENGTH_LONG).show();
                                            Analytics.logEvent("Audio", "Show Track Info", "Error (" + resId + ")");
                                        }
                                    });
                                }
                            }
                        };

                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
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

                        public void onError(int error) {
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        int resId = R.string.err_unable_to_get_track_info;
                                        Toast.makeText(Audio179843.this, resId, Toast.LENGTH_LONG).show();
                                        Analytics.logEvent("Audio", "Show Track Info", "Error (" + resId + ")");
                                    }
                                });
                            }
                        }
                    };

                    boolean assetItem = item.isAsset();
                    // Assets are opened here on the calling thread, and only the descriptor is
                    // handed to the task.
                    if (assetItem) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        metadataTask = task;

                        try {
                            String path = item.uri;

                            // The playlist folder is prefixed to the uri. For example, folder
                            // "Audio179843" and uri "a.mp3" give "Audio179843/a.mp3"; a null or
                            // empty folder leaves the uri unchanged.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && "".equals(folder) == false) {
                                path = folder + "/" + path;
                            }

                            AssetFileDescriptor assetFd = getAssets().openFd(path);

                            task.execute(new AssetFileDescriptor[]{assetFd});
                        } catch (IOException e) {
                            e.printStackTrace();

                            // An asset that cannot be opened ends the fetch at once, clearing the
                            // task and item and removing dialog 3 on the main thread.
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audio179843.this, R.string.err_unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                        Analytics.logEvent("Audio", "Show Track Info", "Error (local exception)");
                                    }
                                });
                            }
                        }
                    } else {
                        // Items that are neither live streams nor assets are read from their uri
                        // by StreamInfoTask.
                        StreamInfoTask task = new StreamInfoTask(listener);
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {  // Internal error
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed and an error is logged.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Audio179843.this, R.string.err_unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    private boolean isNewBadTrackInfoHtml(String failedUrl) {
        // Returns true when the uri differs from lastBadTrackInfoHtml and false for a null uri.
        // For example, with no recorded value, "a" gives true; after "a" is recorded, "a" gives
        // false.
        boolean result = false;
        if (failedUrl != null) {
            String currentHtml = lastBadTrackInfoHtml;
            result = failedUrl.equals(currentHtml) == false;
        }
        return result;
    }

    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // The task and item are cleared right away, and the dialog work is posted to the main
        // thread.
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String separator = System.getProperty("line.separator");

                    // Missing metadata, or the instance returned by TrackMetadata.empty(),
                    // compared by reference, shows only the item title and a blank listener
                    // section.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        if (metadata.getSongTitle().length() > 0) {
                            // A non-empty song title goes two line separators below the item
                            // title.
                            trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Five lines are joined with the system line separator. A status of 0
                        // selects the offline string and any other value the online one, followed
                        // by current and unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                            getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    // Artist, album and year are cleared here, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    // The log label depends on whether the uri still differs from the recorded
                    // failed value.
                    if (isNewBadTrackInfoHtml(item.uri) == true) {
                        Analytics.logEvent("Audio", "Show Track Info", "Valid " + 7 + ".html");
                    } else {
                        Analytics.logEvent("Audio", "Show Track Info", "Invalid " + 7 + ".html");
                    }
                }
            });
        }
    }

    private boolean cachedFileExists(String path) {
        // True only with a bound cache service and a non-empty path whose cache file exists on
        // disk.
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getPath(path)).exists();
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // A service with no playlist takes the new one as is. A service on a playlist that
            // neither matches the activity's field nor isSameAs the new one keeps its own.
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // The caller has already assigned the new playlist to the field, so this compares
                // the service's playlist with that new instance.
                if (!current.matches(playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // The service's index is kept when it still points at the playing item.
                    // Otherwise the playing item is searched for in the new list by item, then by
                    // uri, and a miss leaves the new list's index unchanged.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state before the hand-over.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private void refreshPlaybackUi() {
        // The seek bar is looked up on every call. It is enabled only while the service is on this
        // playlist, and disabled otherwise.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    // The bar's max is the track duration, so positions from getPosition and the
                    // position broadcasts use the same scale.
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when the cached view is null, for
                    // example after playTrackAt or onStop cleared it.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);

                        setTimeCurrent(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTimeTotal(TimeFormatter.format(duration));
                    } else {
                        setTimeTotal("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // The one-second poll starts only while the service is playing.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service is on this playlist.
                        // The label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setTimeCurrent(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                boolean playing = audioService.isPlaying();
                // The play and pause buttons follow the service's isPlaying, after the
                // isPlaylistPlaying check inside updatePlayPauseButtons.
                updatePlayPauseButtons(playing);
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    // Updates the cache state to match the playlist
    final class CacheRefreshTask extends AsyncTask<Object, Object, Object> {
        /**
         * Must be set before execute; doInBackground reads the activity's playlist and services on
         * the worker thread.
         */
        Audio179843 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // commit becomes true whenever a cache entry changes, and onPostExecute redraws the
            // list only in that case.
            boolean commit = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean keepSaved = CacheSettings.isCacheEnabled();
                boolean cacheQueuedItems = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Compare the service playlist to the current playlist...
                    boolean playlistMatch = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another playlist, currentItem is AudioItem.empty(),
                    // and the playlistMatch checks below keep any row from being treated as
                    // current.
                    AudioItem currentItem = playlistMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    for (int i = 0, l = activity.playlist.size(); i < l; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean currentTrack = item.matches(currentItem);
                            if (activity.cacheService.contains(path)) {
                                CacheItem cacheItem = activity.cacheService.getItem(path);
                                if (cacheItem.saved) {
                                    // A saved flag survives only while caching is enabled and the
                                    // file still exists. Otherwise it is cleared.
                                    boolean keep = keepSaved && activity.cachedFileExists(path);
                                    if (keep == false) {
                                        activity.cacheService.setSaved(path, false);
                                        commit = true;
                                    }
                                }

                                CacheItem.CacheState cacheStatus = cacheItem.state;
                                // With auto-download on, queued items are downloaded, except live
                                // streams and items that are not downloadable. Rows still marked
                                // playing or streaming that are not the service's current track
                                // are set to STOPPED.
                                if (cacheQueuedItems && cacheStatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && item.type.isLiveStream() == false) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if (cacheStatus == CacheItem.CacheState.PLAYING || cacheStatus == CacheItem.CacheState.STREAMING) {
                                    if (!(playlistMatch && currentTrack)) {
                                        activity.cacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                        commit = true;
                                    }
                                }
                            }

                            // The current track's cache state follows the service: STREAMING or
                            // PLAYING while it plays, depending on isStreaming, PAUSED while
                            // paused, and unchanged otherwise.
                            if (playlistMatch && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                                        commit = true;
                                    } else {
                                        activity.cacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                                        commit = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                                    commit = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the saved flags are checked.
                    for (int i = 0, l = activity.playlist.size(); i < l; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            if (activity.cacheService.contains(path)) {
                                CacheItem cacheItem = activity.cacheService.getItem(path);
                                if (cacheItem.saved) {
                                    boolean keep = keepSaved && activity.cachedFileExists(path);
                                    if (keep == false) {
                                        activity.cacheService.setSaved(path, false);
                                        commit = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(commit);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only if the task was not cancelled, something changed and the
            // recycler still exists.
            boolean commit = ((Boolean) result).booleanValue();
            if (!isCancelled() && commit && activity.recyclerView != null) {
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

    private void applyThemeColors(int activityColor) {
        // -1 derives the normal tint from the toolbar theme's text color; any other value is used
        // as the tint. The accent tint is then derived from the normal tint when the theme
        // attribute resolves, and equals it otherwise.
        if (activityColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                normalIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            normalIconColor = activityColor;
        }
        accentIconColor = normalIconColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            accentIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), normalIconColor);
        }

        ImageView play;

        play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }

        play = (ImageView) findViewById(R.id.pause);
        if (play != null) {
            play.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView label = (TextView) findViewById(R.id.track_title);
        if (label != null) {
            label.setTextColor(normalIconColor);
        }

        label = (TextView) findViewById(R.id.time_current);
        if (label != null) {
            label.setTextColor(normalIconColor);
        }

        play = (ImageView) findViewById(R.id.prev);
        if (play != null) {
            play.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }

        play = (ImageView) findViewById(R.id.next);
        if (play != null) {
            play.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators start with the accent tint. updateShuffleIndicator and
        // updateRepeatIndicator later switch them to the normal tint when a mode is active.
        play = (ImageView) findViewById(R.id.indicator_shuffle);
        if (play != null) {
            play.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
        }

        play = (ImageView) findViewById(R.id.indicator_repeat);
        if (play != null) {
            play.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
        }

        label = (TextView) findViewById(R.id.time_total);
        if (label != null) {
            label.setTextColor(normalIconColor);
        }
    }

    /**
     * Handles the manager's answers to load, expand and save requests. It is registered in
     * onStart, so answers that arrive while the activity is stopped are not seen.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev531164.app555919.Audio179843.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced. It is true when the service has
                // no playlist or holds one that isSameAs the old local one, and only then is the
                // new playlist forced onto the service.
                boolean playlistMatch = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode requestedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode requestedShuffleMode = getPlaylistMode();

                Playlist playlistFromService = Audio179843_PlaylistManager.getCurrentPlaylist();
                if (playlistFromService != null) {
                    playlist = playlistFromService;

                    // The stored modes win over whatever the loaded file carried.
                    playlist.repeatMode = requestedRepeatMode;
                    playlist.shuffleMode = requestedShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist is written back right away, carrying the modes just
                    // applied.
                    savePlaylist();

                    if (playlistMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    refreshPlaybackUi();
                    // After a load, the blink resumes if the service is paused on this playlist.
                    if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev531164.app555919.Audio179843.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy fitting the age limit was found, so the playlist is rebuilt from
                // resources.
                expandPlaylist();
            } else if ("com.mivorio.dev531164.app555919.Audio179843.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistMatch = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode requestedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode requestedShuffleMode = getPlaylistMode();

                Playlist playlistFromService = Audio179843_PlaylistManager.getCurrentPlaylist();
                if (playlistFromService != null) {
                    playlist = playlistFromService;
                    playlist.repeatMode = requestedRepeatMode;
                    playlist.shuffleMode = requestedShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playlistMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshProgress();
            } else if ("com.mivorio.dev531164.app555919.Audio179843.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev531164.app555919.Audio179843.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS");
                if (stateString != null) {
                    PlaylistStatus status;
                    try {
                        // An unknown status name ends handling. Only ERROR_EXPANDING hides the
                        // spinner.
                        status = PlaylistStatus.valueOf(stateString);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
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

    private void refreshAdapter() {
        if (recyclerView != null) {
            // The adapter is created once with this activity as its listeners; later calls only
            // swap its playlist.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio179843));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // The scroll position comes from the activity-private preferences that savePlayerState
            // writes, which are separate from the named file used for the modes.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending reload starts the first track only when the service is stopped, or paused
            // on another playlist. The flag is cleared either way once a playlist and service
            // exist.
            if (reloadPending && playlist != null && audioService != null) {
                boolean playlistMatch = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && playlistMatch == false)) {
                    playTrackAt(0);
                }
                reloadPending = false;
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result;

        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            // Reads the stored name with OFF as the default. The fallbacks below run only when
            // getSharedPreferences returns null: the local playlist's mode, then the service's,
            // then OFF.
            String modeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(modeName);
        } else {
            result = null;
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode result;

        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            // Same order as getRepeatMode, with SEQUENTIAL as the default.
            String modeName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(modeName);
        } else {
            result = null;
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    private void savePlayerState() {
        if (layoutManager != null) {
            // The first fully visible row is stored, with -1 (no such row) saved as 0 so that
            // refreshAdapter always scrolls to a real position.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        // The player state name and current index are stored only when a playlist
                        // exists.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Forwards metadata to showTrackInfo. Load errors -3 and -1 record the given value in
     * lastBadTrackInfoHtml; other codes are ignored.
     */
    final class TrackInfoLoadListener implements TrackInfoListener
    {
    	final Audio179843 audio;
    	final AudioItem item;

    	TrackInfoLoadListener( Audio179843 audio, AudioItem item )
    	{
    		this.audio = audio;
    		this.item = item;
    	}

    	@Override
    	public final void onTrackInfo( TrackMetadata metadata )
    	{
    		audio.showTrackInfo( item, metadata );
    	}

    	public final void onLoadError( String html, int error )
    	{
    		switch ( error )
    		{
    			case -3:
    			case -1:
    				audio.lastBadTrackInfoHtml = html;
    				break;
    		}
    	}
    }

    /**
     * Fills dialog 2 from media metadata, taking artist, album and year from it, or blanks when it
     * is null. It clears the listener section, uses the item's description and logs the event.
     */
    final class MetadataShowCallback implements TrackInfoListener
    {
    	final Audio179843 audio;
    	final AudioItem item;

    	MetadataShowCallback( Audio179843 audio, AudioItem item )
    	{
    		this.audio = audio;
    		this.item = item;
    	}

    	@Override
    	public final void onTrackInfo( TrackMetadata md )
    	{
    		// Dialog 3 is closed before dialog 2 is shown.
    		audio.removeDialog( 3 );
    		// The item title is used as given, with no song-title line, unlike showTrackInfo.
    		audio.trackInfoTitle = item.title;

    		if ( md != null )
    		{
    			audio.trackInfoArtist = md.artist;
    			audio.trackInfoAlbum = md.album;
    			audio.trackInfoYear = md.year;
    		}
    		else
    			audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = "";

    		audio.trackInfoShoutcast = ""; // don't have shoutcast data
    		audio.trackInfoDescription = item.description;

    		audio.showingTrackInfo = true;

    		audio.showDialog( 2 );

    		Analytics.logEvent( "Audio", "Show Track Info", "MediaMetadata" );
    	}
    }

    /**
     * Opens dialog 2 with only the item's title and description, all other sections blank, and
     * logs the event with an asset-descriptor error label.
     */
    final class ShowTrackInfoRunnable implements Runnable
    {
    	final Audio179843 audio;
    	final AudioItem item;

    	ShowTrackInfoRunnable( Audio179843 audio, AudioItem item )
    	{
    		this.audio = audio;
    		this.item = item;
    	}

    	@Override
    	public final void run()
    	{
    		audio.removeDialog( 3 );
    		audio.trackInfoTitle = item.title;
    		audio.trackInfoArtist = "";
    		audio.trackInfoAlbum = "";
    		audio.trackInfoYear = "";
    		audio.trackInfoShoutcast = "";
    		audio.trackInfoDescription = item.description;
    		audio.showingTrackInfo = true;
    		audio.showDialog( 2 );

    		Analytics.logEvent( "Audio", "Show Track Info", "Error (AssetFileDescriptor)" );
    	}
    }

    /**
     * Removes the progress dialog and shows the unable-to-get-track-info toast; nothing else
     * changes.
     */
    final class UnableToGetTrackInfoRunnable implements Runnable
    {
    	final Audio179843 audio;

    	UnableToGetTrackInfoRunnable( Audio179843 audio )
    	{
    		this.audio = audio;
    	}

    	@Override
    	public final void run()
    	{
    		audio.removeDialog( 3 );
    		Toast.makeText( audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
    	}
    }
}
