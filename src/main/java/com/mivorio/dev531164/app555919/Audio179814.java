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

/**
 * The activity is its own click listener for the transport buttons and its own context-menu and
 * item-click listener for PlaylistAdapter rows, so onClick, onCreateItemContextMenu,
 * onContextItemSelected and onItemClick all receive events from views created elsewhere in this
 * class.
 */
public class Audio179814 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean sEnabled = true;
    /**
     * A single static helper shared by every instance of this screen; shouldShowAds asks it
     * whether ads are enabled for the fixed key "none".
     */
    private static MivorioActivity.AdHelper adHelper = new MivorioActivity.AdHelper();
    private int musicControlsColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog; onSaveInstanceState reads it from the live
     * scroll view and onPrepareDialog scrolls back to it after the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * These text fields back the sections of track info dialog 2; fillTrackInfo or the static
     * callbacks at the end of the class fill them, onPrepareDialog shows a section only when its
     * text is non-empty, and they travel through the instance bundle so the dialog can be rebuilt
     * after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; it is non-null from the moment the track-info menu entry
     * is chosen until the fetch ends, and onPrepareDialog(3) reads it to pick the fetch path. It
     * is saved as a parcelable so a fetch can be restarted after recreation.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running info fetch, kept so that cancelling progress dialog 3 or destroying the activity
     * can cancel it; every completion path sets it back to null.
     */
    Cancellable trackInfoTask;
    /**
     * URI of the last live stream whose metadata fetch failed; isNewTrackInfoUrl compares against
     * it so the same stream is not fetched again. It is volatile because the failure callback may
     * write it from a thread other than the one that reads it.
     */
    volatile String lastBadTrackInfoHtml;
    /**
     * True when the resource arrays describe a playlist that needs expanding through the playlist
     * manager; it decides whether onCreate loads through the manager, whether onRestart reloads,
     * and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or track-list refresh starts track 0 and then clears
     * the flag.
     */
    private boolean needsReloadOnResume;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner should be running; if the menu item does not exist yet,
     * onCreateOptionsMenu starts the spinner once it does. It is saved in the bundle under
     * StartProgressWhenActionReady.
     */
    private boolean progressActive;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is on screen; both dialog buttons clear it, and it is saved so the
     * dialog state survives recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private PlaylistLoader pendingLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to AdsConfig.getAppName to build the fallback share text when no track text is
     * available.
     */
    int appNameId = -1;
    /**
     * Permission flow state: -1 means nothing pending. Request types 1, 2 and 3 later map to sound
     * types 1, 2 and 4 (ringtone, notification sound, alarm sound per getSoundTypeName), and the
     * pair survives the rationale dialog, the system settings screen and the permission callback.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Reread from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast instance is reused so a new message replaces the text of the one on screen instead
     * of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Starting tint values; applyThemeColors(-1) in onCreate replaces both with colours resolved
     * from the theme.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBinding is set as soon as bindService is called so onStart does not bind a second
     * time while a connection is still pending; onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Context-menu feature switches: ringtone, notification and alarm entries start disabled and
     * share starts enabled. onCreateItemContextMenu checks them when building the menu and
     * onContextItemSelected checks them again when an entry is chosen.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;
    /**
     * The visibility the blink runnable applies on its next tick; it flips after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the no-argument constructor while the activity is built, so it is tied to the
     * main thread's looper and runnables posted from fetch callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Playback connection used by onStart and playTrack; on connect it reconciles the activity's
     * playlist with the one the service already holds.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference to the service instance itself, so the activity calls
            // AudioService methods directly rather than through IPC.
            Audio179814.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            Audio179814.this.serviceBound = true;
            // The player UI is refreshed before playlist reconciliation, so the seek bar and
            // buttons reflect the service right after reconnecting.
            Audio179814.this.updatePlayerUi();
            debugEnabled();
            // Reconnecting to a paused service restarts the blinking time label, since the blink
            // timer is not driven by the service.
            if (Audio179814.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio179814.this.startBlinking();
            }
            // Three cases: the service already has a non-empty playlist equal to ours, so ours is
            // replaced by the service's instance and both share one index and state; the service
            // has a non-empty but different playlist, which is left alone; or the service has none
            // or an empty one, so ours is pushed into it.
            if (Audio179814.this.playlist != null && Audio179814.this.audioService != null) {
                Playlist servicePlaylist = Audio179814.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio179814.this.playlist.isSameAs(servicePlaylist)) {
                        // Adopting the service's instance keeps the list rows and the service
                        // pointing at the same object, so index changes made by the service show
                        // up in the adapter.
                        Audio179814.this.playlist = servicePlaylist;
                        Audio179814.this.audioService.retryCount = 0;
                        // cacheEnabled() returns false, so autoplay is switched off here.
                        Audio179814.this.audioService.setAutoPlay(cacheEnabled());
                        cacheEnabled();
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio179814.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio179814.this.audioService.setPlaylist(Audio179814.this.playlist);
                    Audio179814.this.audioService.retryCount = 0;
                    Audio179814.this.audioService.setAutoPlay(cacheEnabled());
                }
                cacheEnabled();
                // A pending reload starts the first track once the service is known; the flag is
                // cleared so it happens only once.
                if (Audio179814.this.needsReloadOnResume) {
                    Audio179814.this.playTrack(0);
                    Audio179814.this.needsReloadOnResume = false;
                }
            }
            // Shuffle and repeat indicators are redrawn from the stored preferences.
            Audio179814.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            Audio179814.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cache service is reached through the same binder type as the player; on connect
            // it is handed a fixed file name through requestPlay.
            Audio179814.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            Audio179814.this.cacheServiceBound = true;
            Audio179814.this.audioCacheService.requestPlay("Audio179814_cache.dat");
            cacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio179814.this.cacheServiceBound = false;
            // Losing the cache service also drops any pending loader.
            Audio179814.this.pendingLoader = null;
            cacheEnabled();
        }
    };
    // Toggles the current time label on and off while playback is paused.
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies blinkVisible and then inverts it, so successive ticks alternate
            // visible and invisible; startBlinking and stopBlinking start and stop the timer.
            if (Audio179814.this.currentTimeView != null) {
                if (Audio179814.this.blinkVisible) {
                    Audio179814.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio179814.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio179814.this.blinkVisible = !Audio179814.this.blinkVisible;
            }
        }
    });
    /**
     * Polls the service position once a second; updatePlayerUi posts it first, and it posts itself
     * again only while the service is playing, so pausing or stopping ends the chain on the next
     * tick.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio179814.this.audioService != null) {
                if (Audio179814.this.seekBar != null) {
                    int position = Audio179814.this.audioService.getPosition();
                    // A position of -1 means the service has none; the bar gets -1 as its progress
                    // and the label shows 0:00.
                    if (position != -1) {
                        Audio179814.this.seekBar.setProgress(position);
                        Audio179814.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio179814.this.seekBar.setProgress(position);
                        Audio179814.this.setCurrentTimeText("0:00");
                    }
                    if (Audio179814.this.audioService.isPlaying()) {
                        // Posting through the seek bar ties the callback to that view's handler.
                        Audio179814.this.seekBar.postDelayed(Audio179814.this.positionUpdater, 1000L);
                    }
                } else {
                    debugEnabled();
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            cacheEnabled();
        }
    }

    /**
     * Turns service broadcasts into UI changes. Every broadcast is ignored unless the service is
     * playing this screen's playlist, so playback started from another screen does not change this
     * UI.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio179814.this.isPlayingPlaylist()) {
                String stateName;
                if ("com.mivorio.dev531164.app555919.broadcast.STATE_CHANGED".equals(action)) {
                    stateName = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.STATE");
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
                        // Preparing: the title comes from the service, the pause button shows,
                        // blinking stops and the bar and label restart at zero.
                        case Preparing:
                            if (Audio179814.this.audioService != null) {
                                Audio179814.this.setTrackTitle(Audio179814.this.audioService.getNowPlayingText());
                            }
                            Audio179814.this.updatePlayPauseButtons(true);
                            Audio179814.this.stopBlinking();
                            if (Audio179814.this.seekBar != null) {
                                Audio179814.this.seekBar.setProgress(0);
                            }
                            Audio179814.this.setCurrentTimeText("0:00");
                            break;
                        // Stopped: the bar is reset, the play button shows and the title is
                        // cleared.
                        case Stopped:
                            Audio179814.this.resetSeekBar();
                            Audio179814.this.updatePlayPauseButtons(false);
                            Audio179814.this.stopBlinking();
                            // The title is cleared only when it holds real text; the no_track
                            // placeholder stays visible.
                            if (Audio179814.this.statusText != null && !Audio179814.this.statusText.equals(Audio179814.this.getString(R.string.no_track))) {
                                Audio179814.this.setTrackTitle("");
                            }
                            break;
                        // Playing: the full player UI is refreshed, which also restarts position
                        // polling.
                        case Playing:
                            refreshOnPlay();
                            Audio179814.this.updatePlayerUi();
                            Audio179814.this.updatePlayPauseButtons(true);
                            Audio179814.this.stopBlinking();
                            break;
                        // Paused: the play button returns and the time label starts blinking.
                        case Paused:
                            Audio179814.this.updatePlayPauseButtons(false);
                            Audio179814.this.startBlinking();
                            break;
                        default:
                            break;
                    }
                    // After any state change the list is rebound so rows are drawn against the new
                    // state.
                    RecyclerView.Adapter adapter = Audio179814.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev531164.app555919.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio179814.this.seekBar != null) {
                        // The seek position extra defaults to 0 when absent.
                        int seekPosition = intent.getIntExtra("com.mivorio.dev531164.app555919.extra.SEEK_POSITION", 0);
                        Audio179814.this.seekBar.setProgress(seekPosition);
                        Audio179814.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        debugEnabled();
                    }
                } else if ("com.mivorio.dev531164.app555919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    nowPlayingEnabled();
                    // The state-name variable is reused to hold the now-playing text.
                    stateName = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.NOW_PLAYING_TEXT");
                    // Empty or missing text becomes the no_track placeholder. Text that arrives
                    // while the service is stopped and the title already holds real text is
                    // replaced by an empty string, so a stopped player shows a blank title.
                    if (stateName == null || stateName.length() == 0) {
                        stateName = Audio179814.this.getString(R.string.no_track);
                    } else if (Audio179814.this.audioService != null && Audio179814.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio179814.this.statusText != null && !Audio179814.this.statusText.equals(Audio179814.this.getString(R.string.no_track))) {
                        stateName = "";
                    }
                    Audio179814.this.setTrackTitle(stateName);
                } else if (!"com.mivorio.dev531164.app555919.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev531164.app555919.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio179814.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Background reconciliation of cache entries with the playlist: it clears saved flags for
     * files that are gone or when saving is off, triggers queued downloads, and sets the playing,
     * streaming or paused status of the current item. The Boolean result says whether anything
     * changed so onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio179814 activity;

        CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object... params) {
            boolean changed;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                boolean saveEnabled = CacheSettings.isCacheEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    // isCurrent is only consulted together with playingThis, so when the service
                    // plays another playlist no item counts as current.
                    boolean playingThis = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThis ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on every item so cancelling in onStop ends the
                    // scan early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (this.activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // A saved mark is kept only when saving is enabled and the file is
                                // still on disk; otherwise it is cleared and the list needs
                                // redrawing.
                                if (cacheItem.saved && !(saveEnabled && this.activity.isCachedFileOnDisk(uri))) {
                                    this.activity.audioCacheService.setSaved(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued items start downloading unless
                                // they are not downloadable or are live streams.
                                if (queueEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent)) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's status follows the service: streaming when
                            // playing a stream, playing otherwise, paused when paused. When the
                            // service is neither playing nor paused the status is left as it is.
                            if (playingThis && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the saved marks are reconciled.
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.audioCacheService.contains(uri) && this.activity.audioCacheService.getItem(uri).saved && !(saveEnabled && this.activity.isCachedFileOnDisk(uri))) {
                                this.activity.audioCacheService.setSaved(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (this.activity.playlist != null) {
                    AudioCacheService cacheService = this.activity.audioCacheService;
                }
                // Without a playlist or a cache service nothing can change, so the result is
                // false.
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The redraw is skipped when the task was cancelled or nothing changed.
            if (!isCancelled() && changed.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles results from the playlist manager: a loaded or expanded playlist replaces the
     * current one, a missing saved playlist triggers an expansion, and an expansion error stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev531164.app555919.Audio179814.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because the test compares the
                // service's playlist with the old one: push when the service has no playlist or
                // holds one equal to ours. Afterwards the comparison would be against the new
                // list.
                int pushPlaylist = Audio179814.this.audioService != null && (Audio179814.this.audioService.getPlaylist() == null || Audio179814.this.audioService.getPlaylist().isSameAs(Audio179814.this.playlist)) ? 1 : 0;
                // Shuffle and repeat modes from preferences override whatever modes the loaded
                // playlist carried.
                Playlist.RepeatMode repeatMode = Audio179814.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio179814.this.loadShuffleMode();
                Playlist loaded = Audio179814_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio179814.this.playlist = loaded;
                    Audio179814.this.playlist.repeatMode = repeatMode;
                    Audio179814.this.playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist first carries over the service's current index and
                    // player state; the explicit setPlaylist below then also covers a service that
                    // had no playlist.
                    Audio179814.this.syncServicePlaylist(Audio179814.this.playlist);
                    Audio179814.this.refreshTrackList();
                    Audio179814.this.updateModeIndicators();
                    // The newly loaded playlist is saved back right away.
                    Audio179814.this.savePlaylist();
                    if (pushPlaylist != 0) {
                        Audio179814.this.audioService.setPlaylist(Audio179814.this.playlist);
                        Audio179814.this.audioService.retryCount = 0;
                    }
                    refreshOnPlay();
                    Audio179814.this.updatePlayerUi();
                    debugEnabled();
                    // If the service is paused on this playlist, the time label resumes blinking.
                    if (Audio179814.this.audioService != null && Audio179814.this.isPlayingPlaylist() && Audio179814.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio179814.this.startBlinking();
                    }
                    cacheEnabled();
                }
            } else if ("com.mivorio.dev531164.app555919.Audio179814.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so the playlist is rebuilt from resources through an
                // expansion.
                Audio179814.this.expandPlaylist();
            } else if ("com.mivorio.dev531164.app555919.Audio179814.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same push rule as for a loaded playlist, written in negated form: 1 when the
                // service exists and either has no playlist or has one equal to ours.
                int pushPlaylist = (Audio179814.this.audioService == null || (Audio179814.this.audioService.getPlaylist() != null && !Audio179814.this.audioService.getPlaylist().isSameAs(Audio179814.this.playlist))) ? 0 : 1;
                Playlist.RepeatMode repeatMode = Audio179814.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio179814.this.loadShuffleMode();
                Playlist expanded = Audio179814_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Audio179814.this.playlist = expanded;
                    Audio179814.this.playlist.repeatMode = repeatMode;
                    Audio179814.this.playlist.shuffleMode = shuffleMode;
                    Audio179814.this.syncServicePlaylist(Audio179814.this.playlist);
                    Audio179814.this.refreshTrackList();
                    Audio179814.this.updateModeIndicators();
                    if (pushPlaylist != 0) {
                        Audio179814.this.audioService.setPlaylist(Audio179814.this.playlist);
                        Audio179814.this.audioService.retryCount = 0;
                    }
                    cacheEnabled();
                }
                // The spinner stops even when the manager returned no playlist.
                Audio179814.this.stopRefreshAnimation();
            } else if (!"com.mivorio.dev531164.app555919.Audio179814.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev531164.app555919.Audio179814.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Audio179814.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev531164.app555919.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Build-time feature flags.
    private static boolean refreshOnPlay() {
        return true;
    }

    private static boolean debugEnabled() {
        return false;
    }

    private static boolean nowPlayingEnabled() {
        return true;
    }

    private static boolean cacheEnabled() {
        // Its false result is what setAutoPlay receives in onServiceConnected and gates the cache
        // paths that test it.
        return false;
    }

    /**
     * Builds the share text for an item. With a title, present details are added in parentheses,
     * e.g. title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)", and a remote
     * item then gets " " and its URI appended. Without a title the URI alone is used, else an
     * empty string. The result is always wrapped in the listening_to format string.
     */
    private String describeItem(AudioItem audioItem) {
        String text;
        if (audioItem != null) {
            text = audioItem.title;
            if (text != null && text.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                if (audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist if it is no older than
     * maxAgeMillis; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev531164.app555919.Audio179814.PlaylistManager.action.LOAD", null, this, Audio179814_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179814_playlist.json");
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog fields from stream metadata. The shared empty metadata instance is detected
     * by identity and treated like null, giving only the item title and no stream section.
     * Otherwise a non-empty song title is appended after two line separators, and the stream
     * section lists online or offline status (status non-zero means online), listeners, peak,
     * maximum and bitrate, one per line.
     */
    private void fillTrackInfo(AudioItem audioItem, TrackMetadata trackMetadata) {
        if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (trackMetadata.getSongTitle().length() > 0) {
                this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + trackMetadata.getSongTitle();
            } else {
                this.trackInfoTitle = audioItem.title;
            }
            this.trackInfoShoutcast = (trackMetadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator + getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, trackMetadata.bitrate);
        } else {
            this.trackInfoTitle = audioItem.title;
            this.trackInfoShoutcast = "";
        }
        // This path never provides artist, album or year, so those sections are hidden.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Completion path for a successful fetch. The task and item are cleared at once so a cancel no
     * longer targets the finished task, and the dialog work is posted to the main-thread handler
     * because the callback may arrive on another thread.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
        this.trackInfoTask = null;
        this.gettingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog is filled and shown,
                    // and the scroll offset is reset for the new content.
                    Audio179814.this.removeDialog(3);
                    Audio179814.this.fillTrackInfo(audioItem, trackMetadata);
                    Audio179814.this.trackInfoScrollY = 0;
                    Audio179814.this.showingTrackInfo = true;
                    Audio179814.this.showDialog(2);
                    // The analytics label records whether this URI had failed on the previous
                    // attempt.
                    if (Audio179814.this.isNewTrackInfoUrl(audioItem.uri)) {
                        Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            // SEQUENTIAL and any other mode restore the normal icon with the inactive tint;
            // SHUFFLE only switches the tint to active and keeps the current drawable.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, redraws the
     * indicator, stores the mode and optionally shows a toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // If the service adopted the same instance or an identical order, it already matches
            // the freshly shuffled local list, so it is not shuffled a second time into a
            // different order. With no local playlist the service list is shuffled on its own.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                // commit writes synchronously, so loadShuffleMode sees the new value at once.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Menu callers pass null, so a mode chosen from the options menu shows no toast; only
        // indicator taps do.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // OFF uses the plain repeat icon with the inactive tint; ONE_TRACK switches to the
            // repeat-one icon; ALL_TRACKS uses the plain icon with the active tint.
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * The service receives the mode first, then the local playlist, then the indicator and
     * preferences are updated.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One listener handles both buttons and tells them apart by the which argument; the cancel
     * listener covers dismissal by back or outside touch.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only while this playlist is playing; otherwise play shows.
        boolean showPause = isPlaying && isPlayingPlaylist();
        // Button references are looked up lazily and kept for later calls.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is not connected or the URI is null or empty; otherwise true
     * when the cache path for the URI exists on disk.
     */
    private boolean isCachedFileOnDisk(String uri) {
        return this.audioCacheService != null && uri != null && uri.length() > 0 && new File(this.audioCacheService.getPath(uri)).exists();
    }

    /**
     * False for a null URI and for the URI whose last fetch failed, so that stream is not fetched
     * again.
     */
    private boolean isNewTrackInfoUrl(String uri) {
        return uri != null && !uri.equals(this.lastBadTrackInfoHtml);
    }

    /**
     * Step two of the sound-setting flow. The pending pair is stored first because the result may
     * arrive later in onRequestPermissionsResult. Without the permission either a rationale dialog
     * or a direct request is shown, using the request type as the request code; with it, the sound
     * is set at once and the pending pair is cleared.
     */
    private void requestStoragePermission(int requestType, int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Any other result also clears the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio179814.this.pendingRequestType = -1;
                                Audio179814.this.pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored pending type is the request code, so
                                // onRequestPermissionsResult can tell which sound type to set.
                                ActivityCompat.requestPermissions(Audio179814.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio179814.this.pendingRequestType);
                                break;
                            default:
                                Audio179814.this.pendingRequestType = -1;
                                Audio179814.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio179814.this.pendingRequestType = -1;
                        Audio179814.this.pendingTrackIndex = -1;
                    }
                });
                return;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
                return;
            }
        }
        // Request types map to sound types: 1 to ringtone (1), 2 to notification (2), 3 to alarm
        // (4).
        switch (requestType) {
            case 1:
                startSetRingtone(trackIndex, 1);
                break;
            case 2:
                startSetRingtone(trackIndex, 2);
                break;
            case 3:
                startSetRingtone(trackIndex, 4);
                break;
            default:
                break;
        }
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Hands a new playlist to the service while keeping its position. If the service holds
     * nothing, the new list is pushed as is. If it holds a list that does not match ours and
     * differs from the new one, nothing is pushed. Otherwise the current index is carried over,
     * the service's player state copied, and the list pushed.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (!current.matches(this.playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is trusted only if it points at the service's
                    // current item; otherwise the current item is looked up in the new list by
                    // item, then by URI, e.g. an index of 3 whose item differs from the service's
                    // current item is replaced by that item's position in the new list.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found (-1) or out of range leaves the new playlist's own index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.retryCount = 0;
        }
    }

    /**
     * Empty or null messages are ignored; a Toast is created once with empty text and reused.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Step one of the sound-setting flow when writing system settings is not allowed. Choosing OK
     * opens the system's write-settings screen for this package with request code 50, and
     * onActivityResult continues to the storage step once the permission is there.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio179814.this.pendingRequestType = -1;
                        Audio179814.this.pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev531164.app555919"));
                        Audio179814.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio179814.this.pendingRequestType = -1;
                        Audio179814.this.pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio179814.this.pendingRequestType = -1;
                Audio179814.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The total-time view is looked up once and kept.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Resolves the player tints. A colour of -1 means take the text colour of the toolbar theme,
     * and the inactive tint is derived from the active one through that theme. If the theme
     * attribute resolves to 0, the previous colours stay. Transport buttons, title and times get
     * the active tint; shuffle and repeat start inactive until updateModeIndicators redraws them.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            this.activeColor = color;
        }
        this.inactiveColor = this.activeColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), this.activeColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
    }

    /**
     * Final step of setting a sound: external storage must be mounted, a playlist and a valid item
     * must exist, and the item must not be a live stream. A ringtone (type 1) also needs
     * telephony; other types do not. SetRingtoneService gets the item, the playlist folder and the
     * type.
     */
    private void startSetRingtone(int trackIndex, int soundType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || soundType != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The current-time view is looked up once and kept; the blink timer toggles this same view.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Sets the index, pushes the playlist into the service with caching off, and starts playback
     * of the given track. If not bound yet, it binds so onServiceConnected refreshes the UI.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        // The item comes from the adapter; the index above is set even when nothing plays, so a
        // later tap on play, which sends the playlist's current index, starts this track.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = playlistAdapter != null ? playlistAdapter.getItem(trackIndex) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes updatePlayerUi fetch the now-playing text from
            // the service again, because it sets the title only when this reference is null.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    /**
     * The text is also stored in statusText, which the receivers compare with the no_track
     * placeholder and which is saved in the instance bundle.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Only 1, 2 and 4 are valid; any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * Rebuilds the playlist from resource arrays through the playlist manager. The builder's
     * playlist is registered with the manager through its static setter before the service starts,
     * the resource ids for files, titles, descriptions and types travel in the intent, and the
     * manager saves the result and answers with PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev531164.app555919.Audio179814.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio179814_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio179814/playlist_555919_531164_179814";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio179814_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio179814_track_files);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio179814_track_titles);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio179814_track_descriptions);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio179814_track_types);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179814_playlist.json");
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Binds the playlist to the list: the adapter is created on the first call with this activity
     * as context, menu listener and click listener, and later calls only swap in the current
     * playlist.
     */
    private void refreshTrackList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio179814));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            // The scroll position comes from "listIndex" in the activity preferences, written by
            // savePlaybackState; it defaults to the top.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending reload starts track 0 only when the service is stopped, or paused on a
            // different playlist; a paused service on this playlist keeps its position. The flag
            // is cleared either way.
            if (this.needsReloadOnResume && this.playlist != null && this.audioService != null) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                this.needsReloadOnResume = false;
            }
        }
    }

    /**
     * Reads the stored repeat mode; a missing key gives OFF.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        // If the preferences object is null, the mode comes from the local playlist, then from the
        // service, and finally OFF.
        return repeatMode == null ? this.playlist != null ? this.playlist.repeatMode : this.audioService != null ? this.audioService.getRepeatMode() : Playlist.RepeatMode.OFF : repeatMode;
    }

    /**
     * Reads the stored shuffle mode; a missing key gives SEQUENTIAL, with the same fallback chain
     * as the repeat mode.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode == null ? this.playlist != null ? this.playlist.shuffleMode : this.audioService != null ? this.audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL : shuffleMode;
    }

    /**
     * Stores the list scroll position and, when a playlist exists, its player state and current
     * index in the activity preferences.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is completely visible, e.g. one tall row filling the screen; the top
            // is stored instead.
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The label is forced visible after stopping so it is not left hidden halfway through a blink.
     */
    private void stopBlinking() {
        if (this.blinkHelper != null && this.currentTimeView != null) {
            this.blinkHelper.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when the service exists, a local playlist exists and the service's playlist is the
     * same as ours.
     */
    private boolean isPlayingPlaylist() {
        return (this.audioService == null || this.playlist == null || !this.playlist.isSameAs(this.audioService.getPlaylist())) ? false : true;
    }

    /**
     * The seek bar is looked up again if onStop dropped the reference.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * From API 23 writing system settings needs a separate user grant; earlier versions always
     * allow it.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A device with no TelephonyManager is treated as able to
        // take a ringtone.
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) ? true : false;
    }

    /**
     * Swaps the refresh item's view for an indeterminate progress layout. When the menu does not
     * exist yet, progressActive is set instead so onCreateOptionsMenu starts the spinner once the
     * item exists.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            this.progressActive = false;
            return;
        }
        this.progressActive = true;
    }

    /**
     * progressActive is cleared so a later menu creation does not restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.progressActive = false;
    }

    private void startBlinking() {
        if (this.blinkHelper != null) {
            this.blinkHelper.start();
        }
    }

    /**
     * Refreshes the seek bar, times, title and buttons from the service. The seek bar is looked up
     * on every call because onStop drops the reference, and it is disabled when the service is
     * missing or playing another playlist.
     */
    private void updatePlayerUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingPlaylist()) {
                this.seekBar.setEnabled(false);
                return;
            }
            this.seekBar.setEnabled(true);
            // A prepared service gives the bar's range from its duration, the title if no title
            // view is cached yet, the current and total time (0:00 when -1), and starts position
            // polling while playing.
            if (this.audioService.isPrepared()) {
                this.seekBar.setMax(this.audioService.getDuration());
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int time = this.audioService.getPosition();
                if (time != -1) {
                    this.seekBar.setProgress(time);
                    setCurrentTimeText(TimeFormatter.format(time));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                time = this.audioService.getDuration();
                if (time != -1) {
                    setTotalTimeText(TimeFormatter.format(time));
                } else {
                    setTotalTimeText("0:00");
                }
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.positionUpdater, 1000);
                }
            } else {
                // Before preparation only the progress is reset; range and labels stay as they
                // were.
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, and only while the service plays this playlist;
                    // programmatic progress updates from the poller pass fromUser false and are
                    // ignored here.
                    if (fromUser && Audio179814.this.audioService != null) {
                        if (Audio179814.this.isPlayingPlaylist()) {
                            Audio179814.this.audioService.seekTo(progress);
                        }
                        Audio179814.this.setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // Play/pause visibility follows the service's playing flag.
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Saves the current playlist through the playlist manager; the playlist itself is handed over
     * through the manager's static setter, and the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev531164.app555919.Audio179814.PlaylistManager.action.SAVE", null, this, Audio179814_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179814_playlist.json");
        Audio179814_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    /**
     * A background colour of -1 leaves the control bar's background unchanged; the text colour is
     * always passed on to the tint resolution.
     */
    @Override
    protected final void applyThemeColors(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            this.musicControlsColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.musicControlsColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Builds a row's context menu. The group id encodes the action and the item id carries the row
     * index, which onContextItemSelected reads back. The info entry needs a non-null item, and the
     * ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem audioItem = this.playlist.getItem(index);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && hasTelephony()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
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
    public final void onItemClick(int index) {
        // Negative indexes, e.g. -1 for a position no longer in the list, are ignored.
        if (index >= 0) {
            playTrack(index);
            Analytics.logEvent("Audio", "Play", "Audio179814");
        }
    }

    @Override
    protected final boolean shouldShowAds() {
        return adHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request 50 comes back from the write-settings screen. Without the grant the pending
        // request is dropped; with it and a complete pending pair the flow continues to the
        // storage step. Every request code then reaches the superclass.
        switch (requestCode) {
            case 50:
                if (!canWriteSettings()) {
                    this.pendingRequestType = -1;
                    this.pendingTrackIndex = -1;
                    break;
                } else if (!(this.pendingRequestType == -1 || this.pendingTrackIndex == -1)) {
                    requestStoragePermission(this.pendingRequestType, this.pendingTrackIndex);
                    break;
                }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent intent = null;
            int id = view.getId();
            // Play pushes the local playlist into the service and starts playback at its current
            // index, or 0 without a playlist.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.retryCount = 0;
                    intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    Analytics.logEvent("Audio", "Play", "Audio179814");
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // With the service on this playlist, previous and next are sent to the service;
                // otherwise only the local index moves and the list is redrawn, so a later play
                // starts from the new position.
                if (isPlayingPlaylist()) {
                    intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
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
                if (isPlayingPlaylist()) {
                    intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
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
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE based on the stored
                // mode.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                switch (loadRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Dispatches context-menu actions by group id, with the item id as the row index. An item id
     * of -1 and unknown groups go to the superclass; every known group reports handled even when
     * its guard blocks the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                case 1:
                    // Sound entries start with the write-settings check: when allowed they go
                    // straight to the storage permission step, otherwise the write-settings dialog
                    // runs first and onActivityResult resumes the flow.
                    if (this.ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(1, itemId);
                    }
                    break;
                case 2:
                    if (this.notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(2, itemId);
                    }
                    break;
                case 3:
                    if (this.alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(3, itemId);
                    }
                    break;
                case 4:
                    if (this.shareMenuEnabled) {
                        Intent intent;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                String text = describeItem(audioItem);
                                // An empty description falls back to listening_to with the app
                                // name.
                                String shareText = text.length() == 0 ? getString(R.string.listening_to, AdsConfig.getAppName(this, this.appNameId)) : text;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // Storing the item before showDialog(3) matters: onPrepareDialog for
                            // the progress dialog reads it to start the fetch.
                            this.gettingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Download with autoplay, through the bound cache service when connected or else
                // through an intent to AudioCacheService; non-downloadable items and live streams
                // are skipped.
                case 11:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev531164.app555919.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            Analytics.logEvent("Audio", "Play", "Audio179814");
                        }
                    }
                    break;
                // Download without autoplay, with the same routes and restrictions as the autoplay
                // download.
                case 12:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev531164.app555919.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Both groups start playback of the chosen row.
                case 14:
                    playTrack(itemId);
                    Analytics.logEvent("Audio", "Play", "Audio179814");
                    break;
                case 15:
                    playTrack(itemId);
                    Analytics.logEvent("Audio", "Play", "Audio179814");
                    break;
                // Pause and stop apply only when the chosen row is the service's current track on
                // this playlist; autoplay is switched off first.
                case 16:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.retryCount = 0;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.retryCount = 0;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                // Restart from the beginning: the current track seeks to 0 and its cached progress
                // is reset; for any other row only the cached progress is reset, which needs the
                // cache service. The list is redrawn only when something changed.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.retryCount = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy, through the bound cache service or an intent to
                // AudioCacheService.
                case 19:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteItem(audioItem.uri);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Sets up the controls and list, restores dialog and flag state from the bundle, and obtains a
     * playlist either from the playlist manager or directly from resources.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setActivityTitle(R.string.Audio179814_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            // The music controls are a ViewStub filled with the music_controls layout; if
            // inflation gives nothing, the stub is hidden.
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps its own id, so
            // findViewById(R.id.music_controls) in applyThemeColors finds it.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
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
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not change the list's size, so the RecyclerView skips full relayouts.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean restoringTrackInfo;
        if (bundle != null) {
            // Chained assignment: the field and the local both take the saved flag.
            boolean showing = this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadTrackInfoHtml = bundle.getString("LastBad7Html");
            this.gettingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // Track-info state counts as being restored when a fetch was in progress or the dialog
            // was showing.
            restoringTrackInfo = this.gettingTrackInfoItem != null ? true : showing;
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressActive = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        this.needsReloadOnResume = false;
        // When the manager is already loading or expanding, for example after rotation, no second
        // request is started and the result arrives through the receiver.
        if (!Audio179814_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio179814_track_types, R.array.Audio179814_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A saved playlist up to 86,400,000 ms (24 hours) old is accepted, but a max age
                // of 0 is passed when track-info state is showing or being restored.
                startPlaylistLoad(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built right here from the resource arrays and shown
                // at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio179814/playlist_555919_531164_179814";
                Playlist.PlaylistExpander trackBuilder = builder.fromResources(this, R.array.Audio179814_track_files, R.array.Audio179814_track_titles, R.array.Audio179814_track_descriptions, R.array.Audio179814_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = loadShuffleMode();
                trackBuilder.repeatMode = loadRepeatMode();
                trackBuilder.activityClassName = getClass().getName();
                this.playlist = trackBuilder.build();
                refreshTrackList();
            }
        } else {
            if (bundle == null) {
                // On a fresh start the flags are recomputed from resources; after recreation the
                // bundle already restored them.
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio179814_track_types, R.array.Audio179814_track_files);
            }
            // An expansion still running shows the spinner, or records it as pending until the
            // menu exists.
            if (Audio179814_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The hardware volume keys control playback volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 makes the tints come from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info; its view is kept in trackInfoView so onPrepareDialog and
        // onSaveInstanceState can reach its children. Dialog 3 is the fetch progress; cancelling
        // it cancels the running task.
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio179814.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio179814.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // The task is cancelled and dialog 3 removed only when a task exists; the
                        // removal makes the next showDialog(3) build a fresh dialog.
                        if (Audio179814.this.trackInfoTask != null) {
                            Audio179814.this.trackInfoTask.cancel(true);
                            Audio179814.this.trackInfoTask = null;
                            Audio179814.this.gettingTrackInfoItem = null;
                            Audio179814.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // With showShareAction the share item always shows in the action bar with its icon;
        // otherwise it is removed.
        if (this.showShareAction) {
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
        // The refresh item is kept only for expandable playlists, and a spinner requested before
        // the menu existed is started now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressActive) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(menuInflater, menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A fetch still running is cancelled so its callback does not show dialogs on a destroyed
        // activity; the blink timer is stopped too.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.gettingTrackInfoItem = null;
        if (this.blinkHelper != null) {
            this.blinkHelper.stop();
        }
        this.audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Intent intent;
        boolean handled;
        // Repeat items need a playlist and report handled; shuffle items report not handled, so
        // the superclass also sees them.
        switch (menuItem.getItemId()) {
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Share text comes from the prepared service, using its now-playing text unless it is
            // the no_track placeholder and adding the URI of a remote item; otherwise from the
            // playlist's current item; and when both give nothing, listening_to with the app name.
            case R.id.share: {
                String trackText = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        trackText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (trackText.length() > 0) {
                            trackText = trackText + " ";
                        }
                        trackText = trackText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    trackText = describeItem(this.playlist.getCurrentItem());
                }
                String text = trackText.length() == 0 ? getString(R.string.listening_to, AdsConfig.getAppName(this, this.appNameId)) : trackText;
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // This item always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh saves the scroll and playback state first, then rebuilds the playlist from
            // resources.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                Analytics.logEvent("Audio", "Refresh", "Audio179814");
                Analytics.logEvent("Audio", "Refresh", null);
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position and playback state are saved each time the screen leaves the foreground.
        savePlaybackState();
        this.retainingConfig = false;
    }

    /**
     * Fills the dialogs just before display. For info dialog 2 each section (artist, album, year,
     * stream, description) shows its heading, divider and text only when its text is non-empty;
     * for progress dialog 3 it starts the fetch for gettingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A null or empty title shows the track_has_no_title text.
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        textView.setText(getString(R.string.track_has_no_title));
                    } else {
                        textView.setText(this.trackInfoTitle);
                    }
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                View heading = this.trackInfoView.findViewById(R.id.album_heading);
                View line = this.trackInfoView.findViewById(R.id.album_line);
                TextView valueText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(this.trackInfoAlbum);
                        valueText.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                valueText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(this.trackInfoYear);
                        valueText.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                valueText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(this.trackInfoShoutcast);
                        valueText.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                valueText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                    // An empty description returns here, so the scroll offset is restored only
                    // when a description is shown.
                    return;
                }
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (valueText != null) {
                    valueText.setText(this.trackInfoDescription);
                    valueText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Scrolling is posted so it runs after the new text has been laid out;
                        // scrolling before layout could not reach the saved offset.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio179814.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem audioItem = this.gettingTrackInfoItem;
            if (audioItem != null) {
                // Live streams fetch stream metadata unless this URI failed last time, in which
                // case the dialog opens with the empty metadata and only the item's own fields.
                if (audioItem.type.isLiveStream()) {
                    if (isNewTrackInfoUrl(audioItem.uri)) {
                        this.gettingTrackInfoItem = audioItem;
                        TrackInfoListener metadataListener = new TrackInfoListener() {
                            @Override
                            public final void onTrackInfo(TrackMetadata trackMetadata) {
                                Audio179814.this.showTrackInfo(audioItem, trackMetadata);
                            }

                            public final void onUnableToGetTrackInfo() {
                                Audio179814.this.trackInfoTask = null;
                                // The failed URI is remembered so the next request for it skips
                                // the fetch.
                                Audio179814.this.lastBadTrackInfoHtml = audioItem.uri;
                                Audio179814.this.gettingTrackInfoItem = null;
                                if (Audio179814.this.handler != null) {
                                    Audio179814.this.handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            Audio179814.this.removeDialog(3);
                                        }
                                    });
                                }
                            }
                        };
                        // The task reference is kept so cancelling the progress dialog or
                        // destroying the activity can cancel it.
                        MetadataFetchTask metadataTask = new MetadataFetchTask(metadataListener);
                        this.trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, TrackMetadata.empty());
                    }
                } else {
                    this.gettingTrackInfoItem = audioItem;
                    TrackInfoListener infoListener = new TrackInfoListener() {
                        @Override
                        public final void onTrackInfo(TrackMetadata trackMetadata) {
                            Audio179814.this.showTrackInfo(audioItem, trackMetadata);
                        }

                        public final void onUnableToGetTrackInfo() {
                            Audio179814.this.trackInfoTask = null;
                            Audio179814.this.gettingTrackInfoItem = null;
                            if (Audio179814.this.handler != null) {
                                Audio179814.this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio179814.this.removeDialog(3);
                                    }
                                });
                            }
                        }
                    };
                    // Asset items read their info from an asset descriptor; other items are read
                    // as streams from their URI.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                        this.trackInfoTask = assetTask;
                        try {
                            String uri = audioItem.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // The asset path is the folder and URI joined by a slash, e.g. folder
                            // "music" and URI "a.mp3" give "music/a.mp3"; a null or empty folder
                            // uses the URI alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.gettingTrackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio179814.this.removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(infoListener);
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // With no item to fetch, the progress dialog is removed and the case is logged.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Audio179814.this.removeDialog(3);
                        }
                    });
                }
                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Checks the radio items of the shuffle and repeat submenus from the stored modes each time
     * the menu opens; an unexpected repeat mode checks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId;
                switch (loadRepeatMode()) {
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

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the pending request types set by requestStoragePermission,
        // mapped to sound types 1, 2 and 4 for ringtone, notification and alarm.
        switch (requestCode) {
            case 1:
                // The sound is set only if the first grant result is PERMISSION_GRANTED.
                // Whatever the outcome, the pending state is cleared below, so a later result
                // cannot reuse a stale index.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists the manager's stored status decides the reload: EXPANDED
        // expands again, SAVED loads with a 24-hour maximum age, any other status does nothing.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio179814_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The keys written here must match those read in onCreate, or the track info dialog and
        // flags would not survive recreation.
        if (this.gettingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.gettingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadTrackInfoHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the last stored offset is not written.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressActive);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds to the player and registers the three receivers. Each step is guarded: binding is
     * skipped while bound or binding, and receivers are created only when onStop has cleared them,
     * so repeated starts do not double-register.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if needed.
            Intent intent = new Intent("com.mivorio.dev531164.app555919.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531164.app555919.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev531164.app555919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev531164.app555919.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev531164.app555919.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev531164.app555919.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                registerAppReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev531164.app555919.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                registerAppReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531164.app555919.Audio179814.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev531164.app555919.Audio179814.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev531164.app555919.Audio179814.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev531164.app555919.Audio179814.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev531164.app555919.Audio179814.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                registerAppReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        // Refreshes from whatever service reference exists; the connection callback refreshes
        // again once bound.
        updatePlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the cache sync, unbinds, unregisters the receivers and drops cached views so the next
     * onStart looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio179814_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            unbindService(this.playerConnection);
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
        // Dropping the cached views forces the next updatePlayerUi and setTrackTitle to look them
        // up.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Static listener that holds its activity and item explicitly; a successful result goes to
     * showTrackInfo, which posts to the UI thread.
     */
    static final class TrackInfoLoadListener
    implements TrackInfoListener {

        TrackInfoLoadListener(  final Audio179814 owner, final AudioItem item) {
            this.owner = owner;
            this.item  = item;
        }

        @Override
        public final void onTrackInfo(final TrackMetadata metadata) {
            owner.showTrackInfo(item, metadata);
        }

        public final void onLoadError(final String html, final int type) {
            // Only error types -3 and -1 record the HTML string as the last bad value; other types
            // change nothing.
            switch (type) {
                case -3:
                case -1:
                    owner.lastBadTrackInfoHtml = html;
                    break;
                default:
                    break;
            }
        }

        final Audio179814 owner;
        final AudioItem item;
    }

    /**
     * Shows info built from media metadata: artist, album and year come from the metadata, or are
     * blank when it is null, and the stream section stays empty. Unlike showTrackInfo it does not
     * post to the handler, so it must be invoked on the UI thread.
     */
    static final class TrackInfoMetadataCallback
    implements TrackInfoListener {

        TrackInfoMetadataCallback(  final Audio179814 owner, final AudioItem item) {
            this.owner = owner;
            this.item  = item;
        }

        @Override
        public final void onTrackInfo(final TrackMetadata metadata) {
            owner.removeDialog(3);

            owner.trackInfoTitle   = item.title;
            if (metadata != null) {
                owner.trackInfoArtist  = metadata.artist;
                owner.trackInfoAlbum   = metadata.album;
                owner.trackInfoYear    = metadata.year;
            } else {
                owner.trackInfoArtist  = "";
                owner.trackInfoAlbum   = "";
                owner.trackInfoYear    = "";
            }
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;

            owner.showingTrackInfo = true;
            owner.showDialog(2);
            Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
        }

        final Audio179814 owner;
        final AudioItem item;
    }

    /**
     * Fallback when asset metadata cannot be read: the info dialog opens with only the item's
     * title and description, and the analytics label records the descriptor error.
     */
    static final class TrackInfoFallbackRunnable
    implements Runnable {

        TrackInfoFallbackRunnable(  final Audio179814 owner, final AudioItem item) {
            this.owner = owner;
            this.item  = item;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);

            owner.trackInfoTitle   = item.title;
            owner.trackInfoArtist  = "";
            owner.trackInfoAlbum   = "";
            owner.trackInfoYear    = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;

            owner.showingTrackInfo = true;
            owner.showDialog(2);
            Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
        }

        final AudioItem item;
        final Audio179814 owner;
    }

    /**
     * Removes the progress dialog and shows a long toast saying track info could not be read; it
     * does not touch the fetch fields.
     */
    static final class TrackInfoErrorRunnable
    implements Runnable {

        TrackInfoErrorRunnable(final Audio179814 owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            Toast.makeText(
                owner,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG
            ).show();
        }

        final Audio179814 owner;
    }
}
