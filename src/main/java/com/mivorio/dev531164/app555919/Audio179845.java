/*
 * Drives an audio playlist screen: a RecyclerView of tracks plus transport buttons and a seek bar
 * that mirror AudioService through its broadcasts. Loading, expanding and saving the playlist go
 * to Audio179845_PlaylistManager, and results come back through its static current playlist. The
 * activity adopts or hands over the service's Playlist when both describe the same list, and
 * playback display reacts only while the service plays this list. Shuffle and repeat modes persist
 * in one shared preferences file. Row context menus start ringtone setting behind permission
 * prompts, sharing, cache actions and a track info dialog that background tasks fill.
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
 * The activity is its own click listener for the transport and mode buttons, and its own context
 * menu and item click listener for playlist rows, so every user action on the screen ends up in
 * one of its methods.
 */
public class Audio179845 extends MivorioActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener
{
    /* Context menu groups: */
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * The ringtone, notification and alarm group ids also serve as permission request codes in
     * requestStoragePermission and onRequestPermissionsResult. They must stay distinct from each
     * other and from ANDROID_MANAGE_WRITE_SETTINGS.
     */
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;

    /**
     * The cache groups act on a row's uri, either directly on a bound AudioCacheService or, when
     * none is bound, through DOWNLOAD or DELETE intents that carry the uri as FROM_URI.
     */
    private static final int MENU_GROUP_CACHE_AND_PLAY = 11;
    private static final int MENU_GROUP_CACHE_ONLY = 12;
    private static final int MENU_GROUP_CANCEL_CACHE = 13;

    /**
     * Play and resume both go through playTrack. Pause, stop and restart act on the service only
     * when the chosen row is the current index of the playlist the service is playing.
     */
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_RESUME = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESTART = 18;
    private static final int MENU_GROUP_DELETE = 19;

    /* Dialog IDs: */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * These ids drive the managed dialog calls showDialog, onCreateDialog and onPrepareDialog.
     * removeDialog is used on them so the next showDialog builds a fresh dialog instead of reusing
     * a cached one.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult. Its value
     * stays clear of the menu group ids 1 to 3 that double as permission request codes.
     */
    private static final int ANDROID_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Passed to AdsConfig.getAppName when a share text has to fall back to the app's name.
     */
    int appNameId = -1;

    private static boolean firstLaunch = true;

    /**
     * Static, so every instance of this activity asks the same helper whether ads are enabled.
     */
    private static MivorioActivity.AdHelper adHelper = new MivorioActivity.AdHelper();

    /**
     * A value of -1 means no permission flow is in progress. Both fields are set together when a
     * ringtone-type action starts and are reset on decline, cancel or completion. This lets the
     * group and the row position survive the rationale dialog, the settings screen and the system
     * permission prompt.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart, so this initial value holds only until
     * the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused, so a quick series of mode changes replaces the message on screen
     * instead of queuing several toasts.
     */
    private Toast toast = null;

    /**
     * Both colours start as the same translucent white until applyThemeColors resolves the theme.
     * Active tints the controls and enabled mode indicators, and inactive tints indicators whose
     * mode is off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Updated only when the base class passes a background colour other than -1, and then painted
     * onto the music controls bar.
     */
    private int backgroundColor;

    /* Holds track info for most recently selected track. */
    String trackInfoTitle;
    /**
     * fillTrackInfo and the track info listener classes write these fields, and onPrepareDialog
     * reads them. A null or empty value hides that section of the dialog. They are saved and
     * restored with the instance state so the dialog can be rebuilt after recreation.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /* Track whose info is being fetched. */
    AudioItem pendingTrackItem;

    /* Last ".7.html" url known to be bad; checked before fetching again. */
    volatile String lastBadHtml;

    /*
     * The task currently fetching track info, or null if none is pending.
     * Cancelled if the user dismisses the "Getting Track Info" progress dialog.
     */
    Cancellable pendingTask;

    /* Used to restore the track info dialog after a configuration change. */
    int trackInfoScrollY;
    /**
     * True from the moment the track info dialog is requested until its OK button or cancel clears
     * it. It is saved with the instance state and decides whether the dialog's scroll position is
     * captured.
     */
    boolean showingTrackInfo;

    /**
     * serviceBindRequested stops onStart from issuing a second bindService while one is still
     * outstanding. onStop resets both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Connection for AudioService. When it connects, the screen is brought up to date and the
     * activity and the service settle on one shared Playlist object.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is expected to be a ServiceBinder whose serviceRef holds the service. A
            // different binder type would throw ClassCastException here.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            /* Broadcasts may have been missed while away, so refresh the display. */
            updateSeekBar();
            // A Paused broadcast sent while unbound was never received, so the blinking time
            // display is restarted from the service's current state.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            // When the service already holds the same playlist, the activity adopts the service's
            // instance so that current index and player state are shared. When the service has
            // none or an empty one, it is given ours. In both cases the retry count is reset and
            // auto play is turned off, so connecting never starts playback by itself.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    /* Use the service's instance if it holds the same playlist. */
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;

                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        // The adapter is pointed at the adopted instance; otherwise rows would
                        // keep showing the old object's current index.
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    /* The service has no playlist yet; give it ours. */
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                // A refresh that asked for playback starts from the first track once the service
                // is reachable. The flag is cleared so this happens only once per request.
                if (playlistRefreshPending) {
                    playTrack(0);
                    playlistRefreshPending = false;
                }
            }
            // Indicators are redrawn from the stored modes, which may have changed while the
            // service was disconnected.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only serviceBound is cleared. serviceBindRequested stays true, so onStart will not
            // bind again until onStop resets it.
            serviceBound = false;
        }
    };

    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Same ServiceBinder convention as the audio connection. Once connected, the cache
            // service is asked at once to requestPlay with this activity's cache data file name.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.requestPlay("Audio179845_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // The loader callback is dropped together with the connection so that nothing calls
            // into a cache service that has gone away.
            playlistCallback = null;
        }
    };

    private Playlist playlist;
    private PlaylistLoader playlistCallback;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Holds the last text passed to setTrackTitle. It is compared with the no_track string to
     * decide whether a stop clears the title, and it is saved and restored so the title survives
     * recreation.
     */
    private String statusText;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Set when refresh progress is requested before the options menu exists. onCreateOptionsMenu
     * then shows the spinner once refreshMenuItem is available.
     */
    private boolean startProgressWhenReady;
    private View trackInfoView;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists and carried through saved instance state.
     */
    private boolean needRefreshAction;
    /**
     * Recomputed in onCreate unless the playlist manager is busy and state is being restored. It
     * gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Null whenever the refresh action was removed from the menu, and show/hideRefreshProgress
     * check for that.
     */
    private MenuItem refreshMenuItem;
    private boolean playlistRefreshPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    /**
     * The context menu items for these sound types and their handlers both check these flags, so
     * with a flag off the action is neither offered nor carried out.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;

    /**
     * shareEnabled gates the per-row share item. shareShowAsAction decides whether the toolbar
     * share item is pinned as an action or removed from the menu.
     */
    private boolean shareEnabled = true;
    private boolean shareShowAsAction = true;

    /* Services: */
    private AudioService audioService;

    // Toggles the current time display while a track is paused.
    private boolean blinkVisible = false;

    /**
     * Created on the thread that builds the activity. Task callbacks post dialog changes through
     * it so they run on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, captured at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Each tick applies the current blinkVisible flag and then flips it, so consecutive ticks
     * alternate between hiding and showing the elapsed time. It is started for Paused and stopped
     * by blinkOff, which also forces the view visible.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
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
     * Background pass that brings the cache service's per-track records in line with the playlist
     * and with what the service is actually playing. It returns whether any record changed, so the
     * list is redrawn only when needed. The activity field must be set before execute, because
     * doInBackground dereferences it at once.
     */
    final class MetadataLoaderTask extends AsyncTask
    {
        Audio179845 activity;

        @Override
        protected final Object doInBackground(final Object[] params)
        {
            boolean changed = false;

            // Nothing is reconciled without both a playlist and a bound cache service; the result
            // is then false and onPostExecute leaves the list alone.
            if (activity.playlist != null && activity.audioCacheService != null) {
                final boolean autoDelete = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Reconciliation depends on whether the service's playlist is this one. Rows
                    // of a playlist that is not playing must not be marked as playing.
                    final boolean playlistIsPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // When another playlist is playing, isMatch is never consulted in a way that
                    // matters, because both tests below require or negate playlistIsPlaying first.
                    // The empty item only gives matches a value to compare against.
                    final AudioItem currentTrack = playlistIsPlaying
                        ? activity.audioService.getCurrentItem()
                        : AudioItem.empty();

                    // Cancellation is checked before each item, so the cancel issued in onStop
                    // stops the pass between two tracks rather than partway through one.
                    for (int i = 0, trackCount = activity.playlist.size(); i < trackCount; ++i) {
                        if (isCancelled()) {
                            break;
                        } else {
                            final AudioItem trackItem = activity.playlist.getItem(i);
                            if (trackItem != null) {
                                final String filename = trackItem.uri;
                                final boolean isMatch = trackItem.matches(currentTrack);

                                if (activity.audioCacheService.contains(filename)) {
                                    final CacheItem oldCacheItem = activity.audioCacheService.getItem(filename);

                                    /* Clear the saved flag if the cached file can no longer be used. */
                                    if (oldCacheItem.saved && !(autoDelete && activity.cachedFileExists(filename))) {
                                        // The saved flag survives only when caching is enabled and
                                        // the file is still on disk. For example, with caching
                                        // disabled a saved entry is unflagged even though its file
                                        // exists.
                                        activity.audioCacheService.setSaved(filename, false);
                                        changed = true;
                                    }

                                    final CacheItem.CacheState cacheState = oldCacheItem.state;

                                    // Queued entries are downloaded only when auto download is on
                                    // and the item is downloadable and not a live stream. The
                                    // arguments match those of the cache-only menu action.
                                    if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                        if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                            activity.audioCacheService.download(
                                                trackItem.uri,
                                                false,
                                                false);
                                        }
                                    } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playlistIsPlaying || !isMatch))
                                    {
                                        activity.audioCacheService.setStatus(filename, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                                // Finally, update the status if this is the current track.
                                if (playlistIsPlaying && isMatch) {
                                    // Streaming takes precedence over plain playing. A current
                                    // track that is neither playing nor paused keeps whatever
                                    // state the checks above left.
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setStatus(
                                                filename,
                                                CacheItem.CacheState.STREAMING);
                                            changed = true;
                                        } else {
                                            activity.audioCacheService.setStatus(
                                                filename,
                                                CacheItem.CacheState.PLAYING);
                                            changed = true;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setStatus(
                                            filename,
                                            CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }

                            }
                        }
                    }
                } else {
                    // Without a playback service, only the saved flag is reconciled, using the
                    // same file rule as above.
                    for (int i = 0, trackCount = activity.playlist.size(); i < trackCount; ++i) {
                        if (isCancelled()) {
                            break;
                        } else {
                            final AudioItem trackItem = activity.playlist.getItem(i);
                            if (trackItem != null) {
                                final String filename = trackItem.uri;

                                if (activity.audioCacheService.contains(filename)
                                    && activity.audioCacheService.getItem(filename).saved
                                    && !(autoDelete && activity.cachedFileExists(filename)))
                                {
                                    activity.audioCacheService.setSaved(filename, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    final AudioCacheService service = activity.audioCacheService;
                }
            }

            // The flag is boxed for AsyncTask's untyped result and unboxed in onPostExecute.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onPostExecute(final Object result)
        {
            final Boolean changed = (Boolean) result;
            // A cancelled pass changes nothing on screen even if it already updated records, and
            // the redraw also waits for a RecyclerView to exist.
            if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    private MetadataLoaderTask metadataTask;

    /**
     * Updates the seek bar and elapsed time once, then reposts itself every 1000 ms for as long as
     * the service reports playing. updateSeekBar starts it; once playback stops it simply stops
     * rescheduling.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    final int pos = audioService.getPosition();
                    // A position of -1 means the service has none to report, and the label then
                    // shows 0:00 instead of formatting -1.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Every broadcast is dropped unless the activity's playlist is the one the service is playing.
     * Playback started from another list therefore never moves this screen's buttons, seek bar or
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            // For example, if the service plays another activity's list, a STATE_CHANGED of Paused
            // neither shows the play button nor starts blinking here.
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev531164.app555919.broadcast.STATE_CHANGED".equals(action)) {
                    final String state = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
                    // A missing or unknown state extra is ignored.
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
                        // Paused shows the play button and starts blinking the elapsed time, which
                        // blinkOff stops again in every other handled state.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkController != null) {
                                blinkController.start();
                            }
                            break;

                        case Playing:
                            // updateSeekBar comes first so the maximum is the new track's duration
                            // before progress updates resume.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            blinkOff();
                            break;

                        case Stopped:
                            // onStop nulls the cached seek bar, so it is looked up again before
                            // being reset to 0.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            blinkOff();

                            // The title is blanked on stop unless it already shows the no-track
                            // text. For example, an error message set by an ERROR broadcast is
                            // cleared here, while "no track" stays visible.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Preparing:
                            // While preparing, the title already shows the upcoming track's
                            // now-playing text and the pause button appears before audio starts.
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            blinkOff();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        default:
                            break;
                    }

                    // Rows show per-track state, so the whole list is redrawn after any state
                    // change. recyclerView is set in onCreate before any receiver is registered.
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev531164.app555919.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra counts as 0, which puts the bar at the start.
                        final int pos = intent.getIntExtra("com.mivorio.dev531164.app555919.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                } else if ("com.mivorio.dev531164.app555919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.NOW_PLAYING_TEXT");
                    // Empty or missing text shows the no-track string. While the service is
                    // stopped and the title is not already that string, the text is blanked
                    // instead. For example, a stopped service announcing "Song A" leaves an empty
                    // title.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null)
                    {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.mivorio.dev531164.app555919.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev531164.app555919.broadcast.ERROR".equals(action)) {
                    final String msg = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.ERROR_MESSAGE");
                    // Errors without a message are ignored; otherwise the message replaces the
                    // track title until the next title change.
                    if (msg != null) {
                        setTrackTitle(msg);
                    }
                }
            }
        }
    }

    private AudioServiceReceiver audioServiceReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            if ("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev531164.app555919.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Reacts to the playlist manager. A loaded or expanded playlist is taken from the manager's
     * static current playlist, and a playlist that could not be loaded triggers an expansion from
     * resources. Errors while expanding only stop the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            if ("com.mivorio.dev531164.app555919.Audio179845.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service
                // against the old playlist. It is also true when the service holds no playlist at
                // all.
                final boolean serviceHasSamePlaylist = audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Modes come from preferences, because the freshly loaded playlist carries
                // whatever modes were stored with it.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist newPlaylist = Audio179845_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    /* Make sure new playlist has same modes as the one we were working with! */
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The activity's field already points to the new playlist here, so
                    // syncServicePlaylist compares the service's list with the new one.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateModeIndicators();
                    // Only a loaded playlist is saved here. Expansion is asked to save itself
                    // through SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    // The new playlist also goes to the service when the service held the old list
                    // or none, and the retry count starts again from 0.
                    if (serviceHasSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateSeekBar();

                    /* Update UI in case anything has changed. */
                    if (audioService != null && isPlayingCurrentPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev531164.app555919.Audio179845.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be loaded, so one is built by expanding the track
                // resources.
                expandPlaylist();
            } else if ("com.mivorio.dev531164.app555919.Audio179845.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean serviceHasSamePlaylist = audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist newPlaylist = Audio179845_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    /* Make sure new playlist has same modes as the one we were working with! */
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateModeIndicators();

                    if (serviceHasSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The spinner is hidden even when the manager had no playlist to hand over, so a
                // refresh never leaves it spinning.
                hideRefreshProgress();
            } else if ("com.mivorio.dev531164.app555919.Audio179845.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev531164.app555919.Audio179845.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusValue = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // The status extra is the name of a PlaylistStatus constant. Only
                    // ERROR_EXPANDING has a visible effect: it stops the refresh spinner.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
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

    private PlaylistManagerReceiver playlistManagerReceiver;

    /*
     * Hands a newly loaded playlist to the service, keeping the service's
     * current track selected in it when the service holds the same playlist.
     */
    private void syncServicePlaylist(final Playlist newPlaylist)
    {
        // Nothing is handed over without a service or a new playlist.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list does not match, the new list is handed over only if it
                // describes the same playlist, and only after its current index has been aligned
                // with the track the service is on.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // The service is playing an unrelated playlist, so it keeps it and the new
                        // list is not pushed to it.
                        return;
                    }
                    // The service's index is reused only while the item at that index is still its
                    // current item. Otherwise the current track is looked up in the new list,
                    // first as an item and then by uri. For example, a track the service has at 3
                    // that moved to 5 is found at 5.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        final AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null) {
                            trackIndex = newPlaylist.indexOf(serviceTrack);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(serviceTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new playlist's own current index
                    // untouched.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The player state is copied so that savePlaylistState stores the service's real
                // state with this playlist.
                newPlaylist.playerState = audioService.getState();
            }

            // Also reached when the service has no playlist yet, in which case the new list is
            // given to it without any index alignment.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * False when no cache service is bound or the name is null or empty. Otherwise it checks the
     * file at the path the cache service maps the name to.
     */
    private boolean cachedFileExists(final String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getPath(fileName)).exists();
    }

    private void updatePlayPauseButtons(final boolean showPause)
    {
        // The pause button appears only when asked for and when the service is playing this
        // playlist; otherwise play is shown. Exactly one of the two is visible.
        final boolean isShowingPause = showPause && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isShowingPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isShowingPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void blinkOff()
    {
        // Forcing the view visible after stopping matters because a blink can stop on its hidden
        // phase.
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void applyThemeColors(final int color)
    {
        // A colour of -1 means "use the toolbar theme's text colour". If the theme attribute does
        // not resolve, the previous active colour is kept.
        if (color == -1) {
            final int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            activeColor = color;
        }

        // Inactive starts equal to active and is derived from it only when the toolbar theme
        // resolves, so without a toolbar theme the indicators cannot look dimmed.
        inactiveColor = activeColor;

        final int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeId), activeColor);
        }

        final ImageView buttonPlay = (ImageView) findViewById(R.id.play);
        if (buttonPlay != null) {
            // SRC_IN keeps each icon's shape and alpha and replaces its colour with the tint.
            buttonPlay.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView buttonPause = (ImageView) findViewById(R.id.pause);
        if (buttonPause != null) {
            buttonPause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }

        final TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }

        final ImageView buttonPrev = (ImageView) findViewById(R.id.prev);
        if (buttonPrev != null) {
            buttonPrev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView buttonNext = (ImageView) findViewById(R.id.next);
        if (buttonNext != null) {
            buttonNext.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // Both indicators start dimmed. updateShuffleIndicator and updateRepeatIndicator
            // brighten them later to match the stored modes.
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    private boolean hasTelephony()
    {
        final TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A device is treated as having telephony unless a TelephonyManager exists and reports
        // PHONE_TYPE_NONE. A missing manager therefore counts as telephony present.
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showConfirmDialog(
        final String message,
        final DialogInterface.OnClickListener onClickListener,
        final DialogInterface.OnCancelListener onCancelListener)
    {
        // OK and Cancel share one listener, which tells them apart by the which argument. Back or
        // a tap outside goes to the cancel listener instead.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    private void showToast(final String message)
    {
        // Null or empty messages are ignored, so callers may pass null to suppress feedback.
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
     * menuItemId is the row position, because context menu items use the position as their item
     * id. The checks run in order: external storage mounted, playlist present, valid index, not a
     * live stream, and for ringtones a device with telephony. The work then goes to
     * SetRingtoneService, which reports back by broadcast.
     */
    private void setTrackAsSound(final int menuItemId, final int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                final AudioItem itemToSet = playlist.isValidIndex(menuItemId) ? playlist.getItem(menuItemId) : null;
                if (itemToSet != null) {
                    if (itemToSet.type.isLiveStream()) {
                        // getSoundTypeName throws for any other type, so callers may pass only the
                        // three RingtoneManager types handled there.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_ITEM", itemToSet);
                        intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private boolean canWriteSettings()
    {
        boolean writeSettingsGranted = true;
        // Settings.System.canWrite exists from API 23 (M). Before that the permission is granted
        // at install, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writeSettingsGranted = Settings.System.canWrite(this);
        }
        return writeSettingsGranted;
    }

    /**
     * The pending fields are stored first because every path except an immediate grant finishes
     * later, in the dialog, onRequestPermissionsResult or onActivityResult, and needs the group
     * and row.
     */
    private void requestStoragePermission(final int requestCode, final int menuItemId)
    {
        pendingPermissionType = requestCode;
        pendingTrackIndex = menuItemId;

        final int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the app's own explanation comes
            // first and the system prompt appears only after OK. Declining or cancelling clears
            // the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(final DialogInterface dialogInterface, final int whichButton)
                        {
                            switch (whichButton) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The pending type is still the requestCode passed in, so
                                    // onRequestPermissionsResult receives the menu group as its
                                    // request code.
                                    ActivityCompat.requestPermissions(Audio179845.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                    break;
                                default:
                                    pendingPermissionType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(final DialogInterface dialog)
                        {
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        } else {
            // Permission is already held, so the chosen sound type is set at once. For example,
            // MENU_GROUP_ALARM_SOUND with row 4 calls setTrackAsSound(4, TYPE_ALARM).
            switch (requestCode) {
                case MENU_GROUP_RINGTONE:
                    setTrackAsSound(menuItemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_GROUP_NOTIFICATION_SOUND:
                    setTrackAsSound(menuItemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_GROUP_ALARM_SOUND:
                    setTrackAsSound(menuItemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The user is sent to the system write-settings screen for this package. The flow resumes in
     * onActivityResult, which re-checks the permission and continues into requestStoragePermission
     * with the stored pending values.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int menuItemId)
    {
        pendingPermissionType = requestCode;
        pendingTrackIndex = menuItemId;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(final DialogInterface dialogInterface, final int whichButton)
                {
                    switch (whichButton) {
                        case DialogInterface.BUTTON_POSITIVE:
                            final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev531164.app555919"));
                            startActivityForResult(intent, ANDROID_MANAGE_WRITE_SETTINGS);
                            break;
                        default:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(final DialogInterface dialog)
                {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    private String getSoundTypeName(final int ringtoneType)
    {
        String soundTypeName;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;

            default:
                // Reaching this means a caller passed a type other than the three handled above.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return soundTypeName;
    }

    private void setTrackTitle(final String title)
    {
        // statusText is recorded even when the title view cannot be found, so the state saved and
        // compared elsewhere still reflects the last title.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(final String currentTimeText)
    {
        // The view is looked up once and cached; a missing view makes the call do nothing.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    private void setTotalTimeText(final String totalTimeText)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    private void updateSeekBar()
    {
        // The seek bar is always looked up again, because onStop nulls the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is disabled unless the service is playing this playlist, so dragging it can
            // never seek another list's track.
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);

                // Maximum, position and both time labels are refreshed only once the service is
                // prepared. Before that, only the progress is reset to 0.
                if (audioService.isPrepared()) {
                    final int totalTime = audioService.getDuration();
                    seekBar.setMax(totalTime);

                    // playTrack and onStop null trackTitleView, and this is where the title is
                    // reloaded from the service's now-playing text afterwards.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    final int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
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

                    // The progress updater is started only while playing; progressUpdater keeps
                    // reposting itself from there.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(
                        final SeekBar seekBar,
                        final int progress,
                        final boolean fromUser)
                    {
                        // Only drags by the user seek, and only on this playlist; progress set by
                        // code also fires this callback and must not seek.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                // The buttons follow the service's current playing state as checked here.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Sets the playlist's current index, gives the playlist to the service and sends the play
     * action with TRACK_INDEX. If no row item exists at that index, only the local index changes.
     * recyclerView must already be set, which onCreate guarantees.
     */
    private void playTrack(final int trackIndex)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;

        if (audioItem != null && audioService != null) {
            /* Make sure the service uses our playlist, starting at the selected track. */
            audioService.setPlaylist(playlist);
            // A fresh retry count and auto play off mean a new explicit selection does not inherit
            // the previous track's retry or auto play behaviour.
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Dropping the cached title view makes the next updateSeekBar reload the title from
            // the service.
            trackTitleView = null;

            // When not yet bound, the same play intent is used to bind. updateSeekBar then runs
            // from onServiceConnected instead of here.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                /* Need to update the seekbar in case max is different for new track. */
                updateSeekBar();
            }
        }
    }

    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    protected final void applyThemeColors(final int backgroundColor, final int foregroundColor)
    {
        // A background of -1 leaves the current background untouched. The foreground is passed on,
        // where -1 means the theme's toolbar text colour.
        if (backgroundColor != -1) {
            this.backgroundColor = backgroundColor;

            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.backgroundColor);
            }
        }

        applyThemeColors(foregroundColor);
    }

    @Override
    public final String[] getActivityClasses()
    {
        // The list of activity classes comes from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle()
    {
        return "Audio";
    }

    @Override
    protected final boolean shouldShowAds()
    {
        // Whether ads show is decided by the shared helper for the "none" key.
        return adHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Each item's id is set to the row position, which onContextItemSelected reads back through
     * getItemId. An invalid position leaves the menu empty. Track info is offered only for a
     * non-null item; ringtone also requires telephony.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position)
    {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(MENU_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(MENU_GROUP_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onItemClick(final int position)
    {
        // Negative positions are ignored; any other position starts playback of that row.
        if (position >= 0) {
            playTrack(position);
            Analytics.logEvent("Audio", "Play", "Audio179845");
        }
    }

    /**
     * Builds the share text for a track. For example, title "Song" with artist "A" and year "1999"
     * but no album gives "Song (A, 1999)", and a remote track appends a space and its uri. Without
     * a title the uri alone is used, or an empty string. The result is always passed through the
     * listening_to format string.
     */
    private String buildListeningText(final AudioItem track)
    {
        String listeningTo = track != null ? track.title : "";

        if (listeningTo == null || "".equals(listeningTo)) {
            listeningTo = track != null && track.uri != null && track.uri.length() > 0
                ? track.uri
                : "";
        } else {
            final String trackArtist = track.artist;
            final String trackAlbum = track.album;
            final String trackYear = track.year;

            final boolean trackHasArtist = trackArtist != null && trackArtist.length() > 0;
            final boolean trackHasAlbum = trackAlbum != null && trackAlbum.length() > 0;
            final boolean trackHasYear = trackYear != null && trackYear.length() > 0;

            if (trackHasArtist || trackHasAlbum || trackHasYear) {
                listeningTo += " (";

                if (trackHasArtist) {
                    listeningTo += trackArtist;
                    if (trackHasAlbum) {
                        listeningTo += ", " + trackAlbum;
                    }
                    if (trackHasYear) {
                        listeningTo += ", " + trackYear;
                    }
                } else if (trackHasAlbum) {
                    listeningTo += trackAlbum;
                    if (trackHasYear) {
                        listeningTo += ", " + trackYear;
                    }
                } else if (trackHasYear) {
                    listeningTo += trackYear;
                }

                listeningTo += ")";
            }

            if (track.isRemote()) {
                if (listeningTo.length() > 0) {
                    listeningTo += " ";
                }
                listeningTo += track.uri;
            }
        }
        return getString(R.string.listening_to, listeningTo);
    }

    private void requestPlaylistLoad(final long maxAgeMillis)
    {
        // Asks the playlist manager to load the stored playlist file. Callers pass a maximum age
        // of 0, or 86400000 milliseconds, which is 24 hours. The outcome arrives as a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        final Intent intent = new Intent(
            "com.mivorio.dev531164.app555919.Audio179845.PlaylistManager.action.LOAD",
            null,
            this,
            Audio179845_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179845_playlist.json");
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void expandPlaylist()
    {
        final Intent intent = new Intent(
            "com.mivorio.dev531164.app555919.Audio179845.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio179845_PlaylistManager.class);

        // A playlist built with the current modes is placed in the manager's static slot before
        // the EXPAND request starts, so the manager has an object to expand into.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio179845/playlist_555919_531164_179845";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio179845_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra(
            "com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio179845_track_files);
        intent.putExtra(
            "com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio179845_track_titles);
        intent.putExtra(
            "com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio179845_track_descriptions);
        intent.putExtra(
            "com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio179845_track_types);
        intent.putExtra(
            "com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME",
            "Audio179845_playlist.json");
        // The manager is asked to save after expanding, which is why the PLAYLIST_EXPANDED handler
        // does not save the playlist itself.
        intent.putExtra(
            "com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        startService(intent);

        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives, or until
        // onStop.
        showRefreshProgress();
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        // getShuffleMode and both mode setters use the same preferences file, so a mode set here
        // is seen by every later read.
        final SharedPreferences preferences = getSharedPreferences(
            "com.mivorio.dev531164.app555919.AudioActivity",
            Context.MODE_PRIVATE);
        if (preferences != null) {
            // The stored value is a constant name; with nothing stored, the default is OFF.
            repeatMode = Playlist.RepeatMode.valueOf(
                preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        final SharedPreferences preferences = getSharedPreferences(
            "com.mivorio.dev531164.app555919.AudioActivity",
            Context.MODE_PRIVATE);
        if (preferences != null) {
            // Reads the PLAYLIST_MODE name written by setPlaylistMode; with nothing stored, the
            // default is SEQUENTIAL.
            shuffleMode = Playlist.ShuffleMode.valueOf(
                preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    @Override
    protected void onActivityResult(final int request, final int response, final Intent data)
    {
        // Only the write-settings round trip is handled here. The outcome is decided by
        // re-checking canWriteSettings, not by the result code. On success the stored request
        // continues into the storage permission step; otherwise it is dropped.
        if (request == ANDROID_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(request, response, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view)
    {
        if (view != null) {
            final int clickedId = view.getId();
            // Play hands the activity's playlist to the service and plays its current index, or
            // index 0 without a playlist.
            if (clickedId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                    intent.putExtra(
                        "com.mivorio.dev531164.app555919.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(
                        "com.mivorio.dev531164.app555919.extra.PLAYER_TYPE",
                        0);
                    startService(intent);

                    Analytics.logEvent("Audio", "Play", "Audio179845");
                }
            } else if (clickedId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass()));
                }
            } else if (clickedId == R.id.stop) {
                /* Sends STOP to the service. */
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
                }
            } else if (clickedId == R.id.prev) {
                /* Sends PREVIOUS to the service. */
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (clickedId == R.id.next) {
                /* Sends NEXT to the service. */
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (clickedId == R.id.indicator_shuffle) {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The shuffle button toggles between SEQUENTIAL and SHUFFLE. Any mode other than
                // SEQUENTIAL counts as on and is turned off.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (clickedId == R.id.indicator_repeat) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();

                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                // toast for each step.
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

    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        boolean handled;

        final int itemSelected = item.getItemId();
        // The item id is the row position, so -1 means the item did not come from a row menu and
        // goes to the base class.
        if (itemSelected != -1) {
            switch (item.getGroupId()) {
                // On API 23 and later, write-settings access is obtained first, then storage
                // permission, and only then is the sound set. Each step resumes the next through
                // the pending fields.
                case MENU_GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(MENU_GROUP_RINGTONE, itemSelected);
                        } else {
                            requestWriteSettingsPermission(MENU_GROUP_RINGTONE, itemSelected);
                        }
                    }
                    break;

                case MENU_GROUP_NOTIFICATION_SOUND:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(MENU_GROUP_NOTIFICATION_SOUND, itemSelected);
                        } else {
                            requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION_SOUND, itemSelected);
                        }
                    }
                    break;

                case MENU_GROUP_ALARM_SOUND:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(MENU_GROUP_ALARM_SOUND, itemSelected);
                        } else {
                            requestWriteSettingsPermission(MENU_GROUP_ALARM_SOUND, itemSelected);
                        }
                    }
                    break;

                case MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        // The intent stays null when the playlist or item is missing, and the
                        // toast then explains why nothing was shared.
                        Intent shareIntent = null;

                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(itemSelected);
                            if (audioItem != null) {
                                String listeningText = buildListeningText(audioItem);

                                if (listeningText.length() == 0) {
                                    listeningText = getString(R.string.listening_to,
                                        AdsConfig.getAppName(this, appNameId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(itemSelected);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // Only the item is stored. onPrepareDialog for the progress dialog
                            // reads pendingTrackItem and starts the matching fetch task.
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case MENU_GROUP_CACHE_AND_PLAY:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(itemSelected);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // A bound cache service downloads directly, with the third argument
                            // matching the AUTOPLAY extra of the intent path.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                final Intent cacheIntent = new Intent(
                                    "com.mivorio.dev531164.app555919.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                                cacheIntent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev531164.app555919.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                            Analytics.logEvent("Audio", "Play", "Audio179845");
                        }
                    }
                    break;

                case MENU_GROUP_CACHE_ONLY:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(itemSelected);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                final Intent cacheIntent = new Intent(
                                    "com.mivorio.dev531164.app555919.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                                cacheIntent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev531164.app555919.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                case MENU_GROUP_CANCEL_CACHE:
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem audioItem = playlist.getItem(itemSelected);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case MENU_GROUP_PLAY:
                    playTrack(itemSelected);
                    Analytics.logEvent("Audio", "Play", "Audio179845");
                    break;

                case MENU_GROUP_RESUME:
                    playTrack(itemSelected);
                    Analytics.logEvent("Audio", "Play", "Audio179845");
                    break;

                case MENU_GROUP_PAUSE:
                    if (audioService != null && playlist != null) {
                        final boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());

                        if (isServicePlaylist && playlist.isCurrentIndex(itemSelected)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                case MENU_GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        final boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());

                        if (isServicePlaylist && playlist.isCurrentIndex(itemSelected)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                case MENU_GROUP_RESTART:
                    if (audioService != null && playlist != null) {
                        boolean needsSubmit = false;

                        final boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());

                        // Restarting the current track of the service's playlist seeks to 0. For
                        // any other row, only the cache service's stored progress is reset, and
                        // only when that service is bound.
                        if (isServicePlaylist && playlist.isCurrentIndex(itemSelected)) {
                            needsSubmit = true;

                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(itemSelected), 0);
                            }
                        } else if (audioCacheService != null) {
                            needsSubmit = true;

                            audioCacheService.setItemProgress(playlist.getUri(itemSelected), 0);
                        }

                        // The list is redrawn only when some progress or position actually
                        // changed.
                        if (needsSubmit) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case MENU_GROUP_DELETE:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(itemSelected);
                        if (audioItem != null) {
                            // A bound cache service deletes at once; otherwise a DELETE intent
                            // starts the service to do it.
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                final Intent deleteIntent = new Intent(
                                    "com.mivorio.dev531164.app555919.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                                deleteIntent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                default:
                    // Unknown groups return the base class result. Handled groups report true even
                    // when their feature flag is off and nothing happened.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Audio179845_activity_title);

        final ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout, so findViewById with
            // R.id.music_controls still finds the controls bar.
            musicControlsStub.setInflatedId(View.NO_ID);
            final View audioLayout = musicControlsStub.inflate();
            if (audioLayout == null) {
                musicControlsStub.setVisibility(View.GONE);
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

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton orderIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (orderIndicator != null) {
            orderIndicator.setOnClickListener(this);
        }

        final ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // recyclerView is required from here on: playTrack, the receivers and the context menu
        // handlers dereference it without checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showingTrackEarly = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A track info dialog that was showing or still loading before recreation makes the
            // reload below use a maximum age of 0.
            showingTrackEarly = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showingTrackEarly = true;
            }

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

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        playlistRefreshPending = false;

        // When the manager is idle, an expandable playlist is loaded from storage and keeps the
        // refresh action. A non-expandable one is built straight from the track resources and
        // shown at once. When the manager is busy, its later broadcast supplies the playlist.
        if (!Audio179845_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio179845_track_types, R.array.Audio179845_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                requestPlaylistLoad(showingTrackEarly ? 0L : 86400000L);
            } else {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio179845/playlist_555919_531164_179845";
                final Playlist.PlaylistExpander tracksExpander = expander.fromResources(
                    this,
                    R.array.Audio179845_track_files,
                    R.array.Audio179845_track_titles,
                    R.array.Audio179845_track_descriptions,
                    R.array.Audio179845_track_types);
                tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.activityClassName = getClass().getName();
                playlist = tracksExpander.build();

                refreshList();
            }
        } else {
            // Expandability is recomputed only on a fresh start; after recreation the restored
            // value stands.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio179845_track_types, R.array.Audio179845_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already in flight shows the spinner again, or asks the menu to show it
            // once the menu exists.
            if (Audio179845_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display rotatedDisplay = windowManager.getDefaultDisplay();
        if (rotatedDisplay != null) {
            lastRotation = rotatedDisplay.getRotation();
        }

        // -1 asks for the toolbar theme's text colour as the active tint.
        applyThemeColors(-1);
    }

    private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String message)
    {
        // The activity's playlist is shuffled when shuffle is turned on; turning it off only
        // changes the mode.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        final Playlist servicePlaylist = audioService != null
            ? audioService.getPlaylist()
            : null;

        // The service's playlist gets the same mode, but is shuffled only when hasSameOrder
        // reports a different order from the activity's list. A list that already shares the new
        // order is not shuffled a second time.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                final boolean isActive = playlist != null &&
                    servicePlaylist.hasSameOrder(playlist);
                if (!isActive) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        final SharedPreferences preferences = getSharedPreferences(
            "com.mivorio.dev531164.app555919.AudioActivity",
            Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            // commit writes synchronously, so the next getShuffleMode call sees the new value.
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleIndicator(final Playlist.ShuffleMode mode)
    {
        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // SHUFFLE only recolours the icon and keeps whatever drawable is set. The other cases
            // also reset the drawable to the plain shuffle icon.
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(final Playlist.RepeatMode mode)
    {
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS use the plain repeat
            // icon and differ only in tint.
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(final Playlist.RepeatMode mode, final String message)
    {
        // The mode goes to the service and the activity's playlist separately, because the two may
        // be different objects.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        final SharedPreferences preferences = getSharedPreferences(
            "com.mivorio.dev531164.app555919.AudioActivity",
            Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    protected Dialog onCreateDialog(final int dialogId)
    {
        Dialog dialog = null;

        // The default case sits first but still handles only ids not matched below, passing them
        // to the base class.
        switch (dialogId) {
            default:
                dialog = super.onCreateDialog(dialogId);
                break;

            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view.
                trackInfoView = LayoutInflater
                    .from(this)
                    .inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(final DialogInterface dialog, final int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(final DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and drops the pending
                // item. removeDialog makes the next request build a new progress dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(final DialogInterface dialog)
                    {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned as an always-visible action with its icon, or removed when
        // sharing from the toolbar is off.
        if (shareShowAsAction) {
            final MenuItem shareItem = menu.findItem(R.id.share);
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

        // The refresh item is remembered only when it is kept. A spinner requested before the menu
        // existed is shown now.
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
    protected void onDestroy()
    {
        super.onDestroy();

        // A fetch still running when the activity is destroyed is cancelled so its callback cannot
        // show a dialog on a dead activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
        blinkController.stop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean handled = false;

        switch (menuItem.getItemId()) {
            case R.id.share:
                String listeningText = "";

                // The service's now-playing text is preferred, except the no-track placeholder. A
                // remote current item adds its uri. Without a prepared service, the playlist's
                // current item is described instead, and the app name is the last fallback.
                if (audioService != null && audioService.isPrepared()) {
                    final String currentTrack = audioService.getNowPlayingText();
                    if (currentTrack != null && currentTrack.length() > 0) {
                        if (!currentTrack.equals(getString(R.string.no_track))) {
                            listeningText = getString(R.string.listening_to, currentTrack);
                        }
                    }
                    final AudioItem liveStream = audioService.getCurrentItem();
                    if (liveStream != null && liveStream.isRemote()) {
                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }
                        listeningText += liveStream.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningText = buildListeningText(playlist.getCurrentItem());
                }
                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to, AdsConfig.getAppName(this, appNameId));
                }

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.stop:
                /* Sends STOP to the service. */
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.refresh:
                // The scroll and player state are saved before the expansion replaces the
                // playlist, so refreshList can scroll back to the same row.
                savePlaylistState();
                expandPlaylist();
                Analytics.logEvent("Audio", "Refresh", "Audio179845");
                Analytics.logEvent("Audio", "Refresh", null);
                handled = true;
                break;

            // The shuffle items leave handled false, so the base class also gets these menu items.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat changes from the menu take effect only when a playlist exists.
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
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The visible row and player state are written every time the activity leaves the
        // foreground.
        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int dialogId, final Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);

        // Each section of the track info dialog (artist, album, year, stream status, description)
        // shows its heading, divider and text only when the value is non-empty, and hides all
        // three otherwise.
        if (dialogId == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the track_has_no_title string instead of a
                    // blank line.
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        titleText.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleText.setText(trackInfoTitle);
                    }
                }

                final View ralHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                final View ralDivider = trackInfoView.findViewById(R.id.artist_line);

                final TextView rarTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (ralHeadingView != null) {
                        ralHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (ralDivider != null) {
                        ralDivider.setVisibility(View.VISIBLE);
                    }
                    if (rarTextView != null) {
                        rarTextView.setText(trackInfoArtist);
                        rarTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (ralHeadingView != null) {
                        ralHeadingView.setVisibility(View.GONE);
                    }
                    if (ralDivider != null) {
                        ralDivider.setVisibility(View.GONE);
                    }
                    if (rarTextView != null) {
                        rarTextView.setVisibility(View.GONE);
                    }
                }

                final View rrlHeadingView = trackInfoView.findViewById(R.id.album_heading);
                final View rrlDivider = trackInfoView.findViewById(R.id.album_line);

                final TextView rrrTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (rrlHeadingView != null) {
                        rrlHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (rrlDivider != null) {
                        rrlDivider.setVisibility(View.VISIBLE);
                    }
                    if (rrrTextView != null) {
                        rrrTextView.setText(trackInfoAlbum);
                        rrrTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (rrlHeadingView != null) {
                        rrlHeadingView.setVisibility(View.GONE);
                    }
                    if (rrlDivider != null) {
                        rrlDivider.setVisibility(View.GONE);
                    }
                    if (rrrTextView != null) {
                        rrrTextView.setVisibility(View.GONE);
                    }
                }

                final View yrlHeadingView = trackInfoView.findViewById(R.id.year_heading);
                final View yrlDivider = trackInfoView.findViewById(R.id.year_line);

                final TextView yrrTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yrlHeadingView != null) {
                        yrlHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yrlDivider != null) {
                        yrlDivider.setVisibility(View.VISIBLE);
                    }
                    if (yrrTextView != null) {
                        yrrTextView.setText(trackInfoYear);
                        yrrTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yrlHeadingView != null) {
                        yrlHeadingView.setVisibility(View.GONE);
                    }
                    if (yrlDivider != null) {
                        yrlDivider.setVisibility(View.GONE);
                    }
                    if (yrrTextView != null) {
                        yrrTextView.setVisibility(View.GONE);
                    }
                }

                final View slHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View slDivider = trackInfoView.findViewById(R.id.shoutcast_line);

                final TextView srTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (slHeadingView != null) {
                        slHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (slDivider != null) {
                        slDivider.setVisibility(View.VISIBLE);
                    }
                    if (srTextView != null) {
                        srTextView.setText(trackInfoShoutcast);
                        srTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (slHeadingView != null) {
                        slHeadingView.setVisibility(View.GONE);
                    }
                    if (slDivider != null) {
                        slDivider.setVisibility(View.GONE);
                    }
                    if (srTextView != null) {
                        srTextView.setVisibility(View.GONE);
                    }
                }

                final View rdHeadingView = trackInfoView.findViewById(R.id.description_heading);
                final View rdDivider = trackInfoView.findViewById(R.id.description_line);

                final TextView rrTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (rdHeadingView != null) {
                        rdHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (rdDivider != null) {
                        rdDivider.setVisibility(View.VISIBLE);
                    }
                    if (rrTextView != null) {
                        rrTextView.setText(trackInfoDescription);
                        rrTextView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted because the dialog has not been laid out yet
                            // when it is prepared; scrolling now would be clamped to 0.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (rdHeadingView != null) {
                        rdHeadingView.setVisibility(View.GONE);
                    }
                    if (rdDivider != null) {
                        rdDivider.setVisibility(View.GONE);
                    }
                    if (rrTextView != null) {
                        rrTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == DIALOG_GETTING_TRACK_INFO) {
            // Preparing the progress dialog is what starts the fetch. Live streams fetch metadata
            // from their uri, assets are read through an AssetFileDescriptor, and other tracks use
            // a stream info task. Each callback ends in showTrackInfo.
            final AudioItem trackItem = pendingTrackItem;

            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    // A live stream whose uri equals the last url known to be bad is not fetched
                    // again and shows empty metadata at once.
                    if (isNewBadHtml(trackItem.uri)) {
                        pendingTrackItem = trackItem;

                        final TrackInfoListener callbackHandler =
                            new TrackInfoListener()
                            {
                                @Override
                                public final void onTrackInfo(final TrackMetadata info)
                                {
                                    showTrackInfo(trackItem, info);
                                }
                            };
                        final MetadataFetchTask task = new MetadataFetchTask(callbackHandler);
                        // The task is stored before execute so that cancelling the progress dialog
                        // can reach it.
                        pendingTask = task;
                        task.execute(new String[]{trackItem.uri});
                    } else {
                        showTrackInfo(trackItem, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackItem = trackItem;

                    final TrackInfoListener callbackHandler =
                        new TrackInfoListener()
                        {
                            @Override
                            public final void onTrackInfo(final TrackMetadata info)
                            {
                                showTrackInfo(trackItem, info);
                            }
                        };

                    if (trackItem.isAsset()) {
                        final AssetInfoTask task = new AssetInfoTask(callbackHandler);
                        pendingTask = task;

                        try {
                            /* Assets may live in the playlist's folder. */
                            final String fileName = trackItem.uri;
                            // Assets are opened relative to the playlist's folder when it has one.
                            // For example, folder "music" and file "a.mp3" open "music/a.mp3".
                            final String mediaFolder = playlist != null ? playlist.folder : null;
                            final String filePath = mediaFolder != null && !"".equals(mediaFolder)
                                ? mediaFolder + "/" + fileName
                                : fileName;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // When the asset cannot be opened, the dialog still appears, filled
                            // with the item's own title and description and empty metadata.
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        fillTrackInfo(trackItem, TrackMetadata.empty());
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        final StreamInfoTask task = new StreamInfoTask(callbackHandler);
                        pendingTask = task;
                        task.execute(new String[]{trackItem.uri});
                    }
                }
            } else {
                // The progress dialog is removed in a posted runnable so that removal happens
                // after this prepare call has returned.
                if (handler != null) {
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                // The submenu item matching the stored mode is checked. Any shuffle mode other
                // than SEQUENTIAL checks the "on" item.
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final MenuItem shuffleOption = shuffleMenu.findItem(
                    shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (shuffleOption != null) {
                    shuffleOption.setChecked(true);
                }
            }
        }

        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatMenuItemId = 0;
                switch (repeatMode) {
                    // Unknown repeat modes fall through to OFF, so some item is always checked.
                    default:
                    case OFF:
                        repeatMenuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatMenuItemId = R.id.repeat_mode_all;
                        break;
                }
                final MenuItem repeatOption = repeatMenu.findItem(repeatMenuItemId);
                if (repeatOption != null) {
                    repeatOption.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[],
        final int[] grantResults)
    {
        switch (requestCode) {
            case MENU_GROUP_RINGTONE:
                // Only the first result is checked, because each request asks for exactly one
                // permission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_GROUP_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_GROUP_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared whatever the outcome, including codes passed to the base
        // class.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Returning to an expandable playlist refreshes ads and resumes the manager's last step.
        // An expanded but unsaved playlist is expanded again, and a saved one is reloaded if
        // stored within the last 24 hours.
        if (playlistExpandable) {
            AdManager.refresh();

            final PlaylistStatus status = Audio179845_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // A fetch still in progress is saved through its item so onCreate can reload with a
        // maximum age of 0.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is captured only while the dialog is showing. Otherwise no value is
        // written, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View trackInfoScroll = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScroll != null) {
                this.trackInfoScrollY = trackInfoScroll.getScrollY();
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
    protected void onStart()
    {
        super.onStart();

        // The player type is re-read on every start, so preference changes made elsewhere apply
        // when returning.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding happens once per start cycle, and serviceBindRequested blocks a second bind
        // while one is pending. BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            final Intent bindIntent = new Intent(
                "com.mivorio.dev531164.app555919.audio.action.START",
                null,
                this,
                AudioService.class);
            bindIntent.putExtra(
                "com.mivorio.dev531164.app555919.extra.PLAYER_TYPE",
                0);
            bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when none is held; onStop unregisters and nulls it, so
        // every onStart registers a fresh one.
        if (audioServiceReceiver == null) {
            final IntentFilter audioFilter = new IntentFilter(
                "com.mivorio.dev531164.app555919.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev531164.app555919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev531164.app555919.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev531164.app555919.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev531164.app555919.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerAppReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter setRingtoneFilter = new IntentFilter(
                "com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_SET");

            setRingtoneFilter.addAction("com.mivorio.dev531164.app555919.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerAppReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter playlistManagerFilter = new IntentFilter(
                "com.mivorio.dev531164.app555919.Audio179845.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction(
                "com.mivorio.dev531164.app555919.Audio179845.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction(
                "com.mivorio.dev531164.app555919.Audio179845.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction(
                "com.mivorio.dev531164.app555919.Audio179845.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction(
                "com.mivorio.dev531164.app555919.Audio179845.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerAppReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // Without a connected service yet, this only disables the bar; onServiceConnected repeats
        // the update.
        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable) {
            // The playlist is saved on stop unless the manager is already saving or expanding, so
            // the two writes do not overlap.
            if (!Audio179845_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        // Unbinding resets both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        // Cached views are dropped so the next lookups find views again after the activity
        // returns.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    private void showRefreshProgress()
    {
        // Before the options menu exists, the request is remembered and onCreateOptionsMenu shows
        // the spinner.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    private void savePlaylistState()
    {
        if (layoutManager != null) {
            // The first fully visible row is stored. When no row is fully visible (-1), 0 is
            // stored, and refreshList scrolls back to it.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }
            // getPreferences is private to this activity and separate from the shared mode
            // preferences file.
            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // True only with a service, a playlist and the service's playlist describing the same
        // list; most playback display and control decisions rest on this test.
        return audioService != null
            && playlist != null
            && playlist.isSameAs(audioService.getPlaylist());
    }

    private void savePlaylist()
    {
        final Intent intent = new Intent(
            "com.mivorio.dev531164.app555919.Audio179845.PlaylistManager.action.SAVE",
            null,
            this,
            Audio179845_PlaylistManager.class);

        intent.putExtra(
            "com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME",
            "Audio179845_playlist.json");

        // The playlist reaches the manager through its static current playlist, not through the
        // intent; only the file name is sent.
        Audio179845_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void refreshList()
    {
        if (recyclerView != null) {
            // The adapter is created once and only repointed afterwards. The activity is passed
            // for three constructor arguments.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio179845));
            } else {
                final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                // The row saved by savePlaylistState is scrolled back into view, or the top row
                // when nothing was saved.
                final int listIndex = preferences.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (playlistRefreshPending && playlist != null && audioService != null) {
                final boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());

                // With a pending refresh, playback starts at track 0 when the service is stopped,
                // or paused on another playlist. For example, a service paused on this same list
                // is left paused, though the flag is still cleared.
                if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist) {
                    playTrack(0);
                }

                playlistRefreshPending = false;
            }
        }
    }

    private void fillTrackInfo(final AudioItem item, final TrackMetadata info)
    {
        // Real metadata is used only when info is neither null nor the very object returned by
        // TrackMetadata.empty(), compared by reference.
        if (info != null && info != TrackMetadata.empty()) {
            final String newline = System.getProperty("line.separator");

            // A song title from the stream is added below the item title after a blank line.
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // The stream status block reads online when status is non-zero and offline otherwise,
            // then lists the current and unique listeners, peak, maximum and bitrate, one per
            // line.
            trackInfoShoutcast =
                (info.status != 0 ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline)) + newline +
                    getString(
                        R.string.metadata_current_listeners,
                        info.currentListeners, info.uniqueListeners) + newline +
                    getString(
                        R.string.metadata_peak_listeners,
                        info.peakListeners) + newline +
                    getString(
                        R.string.metadata_max_listeners,
                        info.maxListeners) + newline +
                    getString(
                        R.string.metadata_bitrate,
                        info.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year always end up empty here, so those sections stay hidden for
        // tracks shown through this path.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = item.description;
    }

    private void showTrackInfo(final AudioItem item, final TrackMetadata info)
    {
        // The pending fields are cleared immediately; the dialog work itself is posted to the
        // handler's thread.
        pendingTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    fillTrackInfo(item, info);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);
                    // The analytics label depends on whether the item's uri differs from the last
                    // url known to be bad.
                    if (isNewBadHtml(item.uri)) {
                        Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    private boolean isNewBadHtml(final String badUrl)
    {
        // A null url is never new. While lastBadHtml is null, any non-null url counts as new.
        return badUrl != null && !badUrl.equals(lastBadHtml);
    }

    /**
     * Listener that shows track info once metadata loads, and keeps the returned HTML for status codes
     * -3 and -1.
     */
    final class Audio179845$16 implements TrackInfoListener {
        final Audio179845 outer;
        final AudioItem item;

        Audio179845$16(Audio179845 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackMetadata metadata) {
            // Passes the metadata on unchanged, so dialog handling is the same as for the
            // anonymous listeners.
            outer.showTrackInfo(this.item, metadata);
        }

        /**
         * Status codes -3 and -1 record the returned value as the last bad url, which makes the
         * next fetch for that live stream skip straight to empty metadata.
         */
        public final void onLoadFailed(String html, int statusCode) {
            switch (statusCode) {
                case -3:
                case -1:
                    // Other failure codes are ignored and leave lastBadHtml as it was.
                    outer.lastBadHtml = html;
                    break;
            }
        }
    }

    /**
     * Callback that replaces the progress dialog with the track info dialog, using the media metadata
     * when it is available.
     */
    final class Audio179845$17 implements TrackInfoListener {
        final Audio179845 outer;
        final AudioItem item;

        Audio179845$17(Audio179845 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackMetadata metadata) {
            // The progress dialog is removed before the info dialog is shown, so the two are never
            // on screen together.
            outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
            outer.trackInfoTitle = this.item.title;
            // With no metadata, the artist, album and year are blanked so nothing from an earlier
            // track is shown.
            if (metadata != null) {
                outer.trackInfoArtist = metadata.artist;
                outer.trackInfoAlbum = metadata.album;
                outer.trackInfoYear = metadata.year;
            } else {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";
            }
            // Stream status does not apply to this media, so its section is cleared.
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = this.item.description;
            outer.showingTrackInfo = true;
            outer.showDialog(DIALOG_TRACK_INFO);
            Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
        }
    }

    /**
     * Fallback run when the track's file descriptor cannot be read; it shows only the item's own title
     * and description.
     */
    final class Audio179845$18 implements Runnable {
        final Audio179845 outer;
        final AudioItem item;

        Audio179845$18(Audio179845 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run() {
            // Every field is reset so the dialog shows nothing from an earlier track besides this
            // item's own title and description.
            outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
            outer.trackInfoTitle = this.item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = this.item.description;
            outer.showingTrackInfo = true;
            outer.showDialog(DIALOG_TRACK_INFO);
            Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
        }
    }

    /**
     * Closes the progress dialog and shows a long toast saying the track info could not be fetched.
     */
    final class Audio179845$19 implements Runnable {
        final Audio179845 outer;

        Audio179845$19(Audio179845 outer) {
            this.outer = outer;
        }

        @Override
        public final void run() {
            // The progress dialog goes first; only a toast reports the failure and no info dialog
            // follows.
            outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
