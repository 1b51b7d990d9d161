/*
 * Presents one fixed playlist of audio tracks as a list with play, pause, seek, shuffle and repeat
 * controls, and drives a bound AudioService by sending it action intents rather than calling
 * playback methods directly. The playlist comes from one of two sources. It is either built at
 * once from resource arrays, or, when the tracks are expandable, loaded or expanded by
 * Audio179751_PlaylistManager, which replies through broadcasts that PlaylistManagerReceiver
 * handles. onStart binds the audio service and registers three receivers, and onStop undoes all of
 * it and saves an expandable playlist. Shuffle and repeat modes live in shared preferences and are
 * copied onto both the local playlist and the service's playlist. Row context menus set a track as
 * a system sound through a write-settings then storage permission chain, fetch track details
 * through background tasks that end in dialog 2, and queue or remove cached downloads.
 */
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
 * The activity is its own click listener for the control buttons and its own row-click and
 * context-menu listener for PlaylistAdapter. The adapter and this class both read the shared
 * playlist field.
 */
public class Audio179751 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Static, so every instance of this activity shares one helper; shouldShowAds asks it whether
     * ads are on for the "none" key.
     */
    private static AdHelper adHelper = new AdHelper();
    private static boolean autoPlayEnabled = true;
    private AudioService audioService;
    /**
     * Non-null exactly while registered: onStart creates and registers it only when null, and
     * onStop unregisters and clears it, so a second onStart cannot register it twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Holds the last controls colour passed to applyThemeColors other than -1, which is the value
     * meaning "keep the current colour".
     */
    private int controlsBackgroundColor;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog, captured in onSaveInstanceState and reapplied in
     * onPrepareDialog so the description stays where the user left it after recreation.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by whichever fetch path finished last and read only when
     * dialog 2 is prepared; an empty or null string hides that section's heading, rule and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched; non-null from the context-menu tap until a fetch
     * path finishes or the progress dialog is cancelled, and saved as a parcelable so onCreate can
     * tell a fetch was in progress.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata task, kept so cancelling dialog 3 or destroying the activity can cancel it
     * with interruption.
     */
    Cancellable trackInfoTask;
    /**
     * URL that a listener reported as failing with code -3 or -1; isNewBadPage compares against it
     * so that URL is not fetched again. Declared volatile, so a write on one thread is visible to
     * reads on another.
     */
    volatile String lastBadPageUrl;
    /**
     * True when the track resources make the playlist expandable; this selects the manager-driven
     * load, save and expand path over building the playlist directly.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next service connection or refreshPlaylistView starts track 0 and then clears
     * the flag, so the automatic start happens once.
     */
    private boolean pendingPlaylistRefresh;
    /**
     * Set when the framework asks for a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; it survives
     * recreation and is compared with the no_track placeholder when playback stops.
     */
    private String statusText;
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the options menu existed; onCreateOptionsMenu consumes
     * it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item survives in the options menu; it is set only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private PlaylistLoader playlistLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 is passed through unchanged to AdsConfig.getAppName when building the fallback share
     * text.
     */
    int appNameId = -1;
    /**
     * Both pending fields are -1 when nothing is pending. Otherwise they hold the sound kind (1
     * ringtone, 2 notification, 3 alarm) and the playlist index, carried across the write-settings
     * screen and the storage permission prompt.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * ARGB tints used until applyThemeColors replaces them from the toolbar theme; the shuffle and
     * repeat icons switch between the two to show on and off.
     */
    private int activeTint = 0xdfffffff;
    private int inactiveTint = 0xdfffffff;
    /**
     * serviceBound is true only between onServiceConnected and an unbind or disconnect;
     * serviceBindRequested blocks a second bindService call while the first is still connecting.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Visibility that the next blink tick applies to the current-time text; it flips on every
     * tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is built on the main thread, so runnables posted to it touch
     * views on that thread even when a fetch task calls back from elsewhere.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display when onCreate ran, or -1 if no display was returned.
     */
    private int lastRotation = -1;

    /**
     * Receives the AudioService instance through ServiceBinder.serviceRef, then reconciles which
     * playlist the service holds with the one shown here.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlayerControls();
            // If playback was already paused when the bind completed, the time text starts
            // blinking at once, just as a Paused broadcast would make it blink.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // When the service has no playlist or an empty one, it is handed ours without
            // auto-play. When it holds the same playlist, the service's instance replaces ours, so
            // both sides and the adapter share one object and see the same current index. Any
            // other playlist the service holds is left alone.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.retryCount = 0;

                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                // A pending refresh is acted on only here or in refreshPlaylistView, whichever
                // runs first with both a playlist and a service, and it is cleared after one
                // start.
                if (pendingPlaylistRefresh) {
                    playTrack(0);
                    pendingPlaylistRefresh = false;
                }
            }
            // Icons are redrawn from the stored preferences, because the service's playlist may
            // have replaced ours above.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * Connection for the cache service; on connect it keeps the instance and asks it to play the
     * named cache data file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.requestPlay("Audio179751_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Both the bound flag and the playlist loader are cleared, so later code takes its
            // intent-based paths.
            cacheServiceBound = false;
            playlistLoader = null;
        }
    };
    /**
     * Each tick shows or hides the current-time text. Starting from blinkVisible false, the first
     * tick hides it and the second shows it, so two ticks make one blink.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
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
     * Moves the seek bar and time text to the service position, then posts itself again after 1000
     * ms only while the service reports playing, so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int currentPosition = audioService.getPosition();
                    // A position of -1 means the service has none yet, so the text shows "0:00"
                    // instead of formatting -1.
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
        }
    };

    @Override
    protected String getActivityTitle() {
        return "Audio";
    }

    @Override
    protected boolean shouldShowAds() {
        // The base class uses this answer to decide whether to show ads; the helper is asked with
        // the "none" key.
        return adHelper.isEnabled(this, "none");
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void applyThemeColors(int controlsColor, int themeColor) {
        // -1 means "no controls colour": the stored colour and the music_controls background are
        // left as they were, but the tint pass below still runs.
        if (controlsColor != -1) {
            controlsBackgroundColor = controlsColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        // Calls the private one-argument overload, which recolours the buttons and time labels.
        applyThemeColors(themeColor);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen opened by requestWriteSettingsThenSetSound. If the
        // permission is now granted and a request is still pending, the chain continues to the
        // storage step; a refusal clears the pending request.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    requestStorageThenSetSound(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the local playlist to the service before the play intent, so the service
            // plays whatever this screen shows, starting at the playlist's current index (0 when
            // there is no playlist).
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio179751.this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX", trackIndex);
                    // Player type 0 is the same value onStart sends with its bind intent.
                    playIntent.putExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    Analytics.logEvent("Audio", "Play", "Audio179751");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is playing this playlist, the previous-track step is left to
                // the service. Otherwise only the local cursor moves and the rows are redrawn so
                // the highlight follows it.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, Audio179751.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio179751.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Next mirrors previous; the local step passes MANUAL as the advance reason.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, Audio179751.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio179751.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // A two-state toggle: SEQUENTIAL becomes SHUFFLE and any other mode becomes
                // SEQUENTIAL, each with a toast.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; setRepeatMode stores each step and
                // shows the matching toast.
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
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist row index and the group id carries the action. An id of
        // -1 marks an item not built from a row, and it goes to the base class.
        boolean processed = false;
        int index = item.getItemId();
        if (index != -1) {
            processed = true;
            AudioItem audioItem;
            switch (item.getGroupId()) {
                case 1:
                    // Ringtone setting requested
                    if (ringtoneMenuEnabled) {
                        // Each system-sound action gets write-settings permission first and
                        // storage permission second. The group number becomes the request code
                        // that onRequestPermissionsResult and requestStorageThenSetSound map to a
                        // RingtoneManager type.
                        if (canWriteSettings()) {
                            requestStorageThenSetSound(1, index);
                        } else {
                            requestWriteSettingsThenSetSound(1, index);
                        }
                    }
                    break;
                case 2:
                    // Notification sound setting requested
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSetSound(2, index);
                        } else {
                            requestWriteSettingsThenSetSound(2, index);
                        }
                    }
                    break;
                case 3:
                    // Alarm sound setting requested
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSetSound(3, index);
                        } else {
                            requestWriteSettingsThenSetSound(3, index);
                        }
                    }
                    break;
                case 4:
                    // Share requested
                    if (shareMenuEnabled) {
                        // Sharing sends plain text built by describeTrack; with no playlist or no
                        // item at that index, a toast explains the problem and no chooser opens.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String msg = describeTrack(audioItem);
                                // An empty description is replaced with the listening_to text
                                // around the app name.
                                if (msg.length() == 0) {
                                    String prefix = getString(R.string.listening_to, AdsConfig.getAppName(Audio179751.this, appNameId));
                                    msg = prefix;
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                            } else {
                                Toast.makeText(Audio179751.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio179751.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    // Show track info
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // The result of isLiveStream is not used here; the live or file branch is
                            // chosen later in onPrepareDialog.
                            audioItem.type.isLiveStream();
                            pendingTrackItem = audioItem;
                            Audio179751.this.showDialog(3);
                        }
                    }
                    break;
                case 11:
                    // Play and cache request
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Only downloadable, non-live items are cached. A connected cache
                            // service is called directly; otherwise a DOWNLOAD intent starts the
                            // service with the URI. Group 11 passes true for auto-play and group
                            // 12 passes false.
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev531164.app555919.extra.AUTOPLAY", true);
                                    startService(cacheIntent);
                                }
                                Analytics.logEvent("Audio", "Play", "Audio179751");
                            }
                        }
                    }
                    break;
                case 12:
                    // Cache request
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, false);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev531164.app555919.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancel download request
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    // Play requested
                    playTrack(index);
                    Analytics.logEvent("Audio", "Play", "Audio179751");
                    break;
                case 15:
                    // Play requested
                    playTrack(index);
                    Analytics.logEvent("Audio", "Play", "Audio179751");
                    break;
                case 16:
                    // Pause requested
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;

                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, Audio179751.this, audioService.getClass()));
                    }
                    break;
                case 17:
                    // Stop requested
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;

                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, Audio179751.this, audioService.getClass()));
                    }
                    break;
                case 18:
                    // Reset requested
                    if (audioService != null && playlist != null) {
                        // Reset rewinds the service only for the row now playing; for any row it
                        // clears the saved progress in the cache service when one is connected,
                        // and redraws rows only if something changed.
                        boolean refresh = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.retryCount = 0;

                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            }
                            refresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            refresh = true;
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Delete from cache requested
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                default:
                    // Groups not listed above, for example menus added by the base class, are left
                    // to the superclass.
                    processed = super.onContextItemSelected(item);
                    break;
            }
        } else {
            processed = super.onContextItemSelected(item);
        }
        return processed;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Audio179751_activity_title);

        // The controls layout is inflated into the stub. NO_ID as the inflated id lets the
        // inflated root keep the id from its own layout file. If inflate returns nothing, the stub
        // is hidden.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are kept in fields because updatePlayPauseButtons toggles
        // their visibility later; both fall back to findViewById when still null.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(Audio179751.this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        // Previous, next, shuffle and repeat all route to onClick, which tells them apart by view
        // id.
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must supply R.id.recycler: playTrack, the receivers and several context
        // actions call getAdapter on this field without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // restoring becomes true when the saved state held a track whose details were still
        // loading; it forces an unconditional reload of the playlist below.
        boolean restoring = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadPageUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoring = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The last status line is shown again at once instead of waiting for the next
            // now-playing broadcast.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The automatic start is cleared on every creation, whatever the saved state held.
        pendingPlaylistRefresh = false;
        // If the manager is idle, the playlist is decided here: expandable lists are loaded from
        // the saved file and arrive later by broadcast, and other lists are built now. If the
        // manager is busy, its broadcast delivers the list instead.
        if (!Audio179751_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio179751_track_types, R.array.Audio179751_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 0 while track info is shown or loading. Otherwise it is one
                // day: 1000 × 60 × 60 × 24 = 86,400,000 ms, passed to the manager as
                // MAX_AGE_MILLISECS.
                long maxAge = 0;
                if (showingTrackInfo || restoring) {
                    maxAge = 0;
                } else {
                    maxAge = 1000l * 60l * 60l * 24l;
                }
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built from the four resource arrays under the fixed
                // path, with modes from preferences and this class name attached, then shown at
                // once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio179751/playlist_555919_531164_179751";
                expander = expander.fromResources(this, R.array.Audio179751_track_files, R.array.Audio179751_track_titles, R.array.Audio179751_track_descriptions, R.array.Audio179751_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // Only a fresh start recomputes the flags here; after recreation the saved values are
            // kept. A running expansion shows the spinner until the EXPANDED or ERROR broadcast.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio179751_track_types, R.array.Audio179751_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio179751_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The display rotation is recorded once; a missing display leaves lastRotation at -1.
        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take the active tint from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept in a field, because onPrepareDialog fills its children
                // and onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // OK and cancel both clear showingTrackInfo, so a closed dialog is not
                        // saved as open and onPrepareDialog leaves the fields alone.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                // The progress dialog has no buttons; the back key cancels it.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling cancels the running fetch and removes dialog 3, so the next
                        // showDialog(3) builds a new one and onPrepareDialog starts a new fetch.
                        // With no task, the cancel only closes the dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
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
        // The share action is pinned to the action bar when visible; otherwise it is removed from
        // the inflated menu entirely.
        if (shareMenuVisible) {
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
        // The refresh item exists only for expandable playlists. If a spinner was asked for before
        // the menu existed, showRefreshProgress is called again now that the item can show it.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // createOptionsMenu is the base class method that finishes building the menu from the same
        // inflater.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A fetch still running would later post into a destroyed activity, so it is cancelled
        // with interruption and its item dropped. Unbinding is left to onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                String msg = "";
                // Share text prefers the service's now-playing line unless it is empty or the
                // no_track placeholder, and appends the URI for remote items. Without a prepared
                // service it describes the playlist's current item, and with neither it names the
                // app.
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    // Example: now-playing "Song" on a remote item with URI U gives
                    // listening_to("Song") followed by a space and U.
                    if (currentItem != null && currentItem.isRemote()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    final AudioItem selectedItem = playlist.getCurrentItem();
                    msg = describeTrack(selectedItem);
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AdsConfig.getAppName(Audio179751.this, appNameId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                startActivity(shareIntent);
                handled = true;
                break;

            // Stop needs the connected service; the item still counts as handled without one.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before re-expanding, because the new list replaces
                // the adapter's data and refreshPlaylistView scrolls back to the stored row.
                savePlaybackPosition();
                expandPlaylist();
                Analytics.logEvent("Audio", "Refresh", "Audio179751");
                // Two events are logged: one labelled with this activity and one with a null
                // label.
                Analytics.logEvent("Audio", "Refresh", null);
                handled = true;
                break;

            // The shuffle submenu items leave handled false, so the base class also sees these
            // selections.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // The repeat submenu items change the mode only when a playlist exists, and count
                // as handled only then.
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
                Toast.makeText(Audio179751.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        // Unhandled items, and the shuffle items above, fall through to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position, player state and current track are written each time the activity
        // leaves the foreground, so refreshPlaylistView can scroll back later.
        savePlaybackPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For dialog 2, each section (artist, album, year, stream statistics, description) shows
        // its heading, rule and text when its field is non-empty, and hides all three otherwise. A
        // missing title is replaced with the track_has_no_title text.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new description text has been
                        // laid out; scrolling before layout would be clamped to the old content
                        // height.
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
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch each time it is shown. Every path ends, on the handler
            // thread, by removing dialog 3 and showing dialog 2.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // For live streams, the metadata fetch runs only when the stream URI is not the
                // last one reported bad. Otherwise the dialog shows at once with
                // TrackMetadata.empty(), which leaves the statistics section empty.
                if (item.type.isLiveStream()) {
                    if (isNewBadPage(item.uri)) {
                        pendingTrackItem = item;
                        TrackInfoListener listener = new TrackInfoListener() {
                            public void onMetadataFetchFailed() {
                            }

                            public void onTrackInfo(TrackMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };
                        MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    // For files, assets go through a file descriptor and anything else through its
                    // URI. Both use the same listener, which copies artist, album and year from
                    // the result.
                    pendingTrackItem = item;
                    TrackInfoListener assetListener = new TrackInfoListener() {
                        public void onAssetFetchFailed() {
                            showTrackInfo(item);
                        }

                        public void onTrackInfo(final TrackMetadata info) {
                            // A null result is treated as a failed read: showTrackInfo then shows
                            // only the title and description.
                            if (info == null) { onAssetFetchFailed(); return; }
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            // The fields and dialogs are changed inside a handler post, so the
                            // work happens on the main thread even if the task calls back on
                            // another thread.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = info.artist;
                                        trackInfoAlbum = info.album;
                                        trackInfoYear = info.year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    // Asset paths are relative to the assets root. The playlist folder, when
                    // non-empty, is prefixed as shown in the comment below.
                    if (item.isAsset()) {
                        AssetInfoTask infoTask = new AssetInfoTask(assetListener);
                        trackInfoTask = infoTask;
                        AssetFileDescriptor desc = null;
                        try {
                            String fileName = item.uri;
                            // A non-empty playlist folder is the subfolder inside assets. For example,
                            // folder "a" and uri "b.mp3" open "a/b.mp3".
                            String trackFolder = playlist != null ? playlist.folder : null;
                            if (trackFolder != null && !"".equals(trackFolder)) {
                                fileName = trackFolder + "/" + fileName;
                            }
                            desc = getAssets().openFd(fileName);
                            infoTask.execute(new AssetFileDescriptor[]{desc});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the task never starts. The state is
                            // cleared here and the fallback dialog is posted, so the progress
                            // dialog does not stay on screen.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(item);
                                    }
                                });
                            }
                        }
                    } else {
                        // Any item that is not an asset is read from its URI by a stream task that
                        // shares the asset listener.
                        StreamInfoTask streamTask = new StreamInfoTask(assetListener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item, there is nothing to fetch: dialog 3 is removed on the next
                // loop pass and the error is logged.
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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle submenu entry matching the stored mode; as in onClick, any mode other
        // than SEQUENTIAL checks "on".
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem innerItem = null;
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    innerItem = shuffleSubMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    innerItem = shuffleSubMenu.findItem(R.id.shuffle_mode_on);
                }
                if (innerItem != null) {
                    innerItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                MenuItem innerItem = null;
                Playlist.RepeatMode mode = getRepeatMode();
                // Checks the repeat entry for the stored mode; the default branch checks "off" for
                // any value outside the three cases.
                switch (mode) {
                    case OFF:
                        innerItem = repeatSubMenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        innerItem = repeatSubMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        innerItem = repeatSubMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        innerItem = repeatSubMenu.findItem(R.id.repeat_mode_off);
                        break;

                }
                if (innerItem != null) {
                    innerItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the codes requestStorageThenSetSound passed. A grant applies
        // the pending track as ringtone, notification or alarm sound respectively; a denial does
        // nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Audio179751.this.setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Audio179751.this.setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Audio179751.this.setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, granted or not and for every request
        // code, so a stale index cannot be applied later.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react to a restart; the ad refresh is tied to the same
        // condition.
        if (playlistExpandable) {
            AdManager.refresh();
            // A status other than EXPANDED or SAVED, such as a load or expansion still running,
            // starts nothing here; the manager's broadcast finishes that work.
            final PlaylistStatus status = Audio179751_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // On return from the background, an expanded list that was never saved is expanded
                // again. A saved list is reloaded if it is at most one day old.
                final long maxAge = 1000l * 60l * 60l * 24l;
                loadPlaylist(maxAge);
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
        // Marks a configuration-change restart before returning the base class's object; onPause
        // clears the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The pending item is written only when a fetch is in progress, so onCreate can use its
        // presence to detect an interrupted fetch.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadPageUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll position is read only while dialog 2 is shown; otherwise the last
        // stored value is not saved under its key.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // These keys must match the ones onCreate reads; a renamed key silently restores null or
        // false.
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is re-read from preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding happens once per start. BIND_AUTO_CREATE creates the service if needed, and the
        // START action with player type 0 is the intent the service is bound with.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev531164.app555919.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
        }

        // The service's state, position, text, track and error broadcasts are filtered to
        // CATEGORY_DEFAULT and handled by AudioServiceReceiver.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555919.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev531164.app555919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev531164.app555919.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev531164.app555919.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev531164.app555919.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            // registerAppReceiver is the base-class registration helper; onStop unregisters with
            // the plain platform call.
            if (audioServiceReceiver != null) {
                registerAppReceiver(audioServiceReceiver, filter);
            }
        }

        // Receives the outcome broadcasts from SetRingtoneService started by setTrackAsSound.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev531164.app555919.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerAppReceiver(setRingtoneReceiver, filter);
            }
        }

        // Receives the manager's load, not-loaded, saved, expanded and error broadcasts; they
        // deliver the playlist to this screen.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555919.Audio179751.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev531164.app555919.Audio179751.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531164.app555919.Audio179751.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531164.app555919.Audio179751.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531164.app555919.Audio179751.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerAppReceiver(playlistManagerReceiver, filter);
            }
        }

        // The controls are refreshed at once; a service still connecting refreshes them again in
        // onServiceConnected.
        updatePlayerControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding, in which case that run writes the file.
        if (playlistExpandable && !Audio179751_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The sync task is cancelled so it stops walking the playlist while the services are being
        // released.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Both flags are cleared, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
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
        // The cached title and seek bar views are dropped, so the next update finds them again and
        // the title is re-applied.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
        // Blinking stops and the time text is left visible, so the screen does not come back with
        // the text hidden.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Builds the share line. A titled item gets the available artist, album and year in
     * parentheses after the title, and remote items get their URI appended. An untitled item uses
     * its URI or an empty string. The result is always wrapped in listening_to.
     */
    private String describeTrack(AudioItem item) {
        String trackDescription = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean gotArtist = artist != null && artist.length() > 0;
                boolean gotAlbum = album != null && album.length() > 0;
                boolean gotYear = year != null && year.length() > 0;
                // Example: title "T", artist "A", no album, year "Y" gives "T (A, Y)"; with only
                // an album "B" it gives "T (B)".
                if (gotArtist || gotAlbum || gotYear) {
                    title += " (";
                    if (gotArtist) {
                        title += artist;
                        if (gotAlbum) {
                            title += ", " + album;
                        }
                        if (gotYear) {
                            title += ", " + year;
                        }
                    } else if (gotAlbum) {
                        title += album;
                        if (gotYear) {
                            title += ", " + year;
                        }
                    } else if (gotYear) {
                        title += year;
                    }
                    title += ")";
                }
                trackDescription = title;
                if (item.isRemote()) {
                    if (trackDescription.length() > 0) {
                        trackDescription += " ";
                    }
                    trackDescription += item.uri;
                }
            } else {
                trackDescription = (item.uri != null && item.uri.length() > 0) ? item.uri : "";
            }
        }
        String msg = getString(R.string.listening_to, trackDescription);
        return msg;
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button constant; dismissing
     * with back or outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        final AlertDialog dlg = builder.create();
        dlg.show();
    }

    /**
     * Shows a dialog with only the title and description; the null metadata skips the statistics
     * block.
     */
    private void showTrackInfo(AudioItem item) {
        showTrackInfo(item, null);
    }

    /**
     * The task and pending item are cleared at once, while the dialog swap is posted to the
     * handler so views change on the main thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    // The comparison is by reference: the else branch runs for null or for the
                    // exact object TrackMetadata.empty() returns at this call.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // A non-empty song title is placed under the station title, separated by
                        // one blank line made of two system line separators.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder builder = new StringBuilder();
                        // The statistics block has one line each: status (online when status is
                        // non-zero), current and unique listeners, peak listeners, maximum
                        // listeners and bitrate.
                        builder.append(metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
                        builder.append(lineSeparator);
                        builder.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
                        builder.append(lineSeparator);
                        builder.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
                        builder.append(lineSeparator);
                        builder.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
                        builder.append(lineSeparator);
                        builder.append(getString(R.string.metadata_bitrate, metadata.bitrate));
                        trackInfoShoutcast = builder.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // The stream path has no artist, album or year, so those sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The analytics label depends on whether the item URI differs from
                    // lastBadPageUrl when this runnable runs.
                    if (isNewBadPage(item.uri)) {
                        Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws, so callers must
     * pass one of the three constants.
     */
    private String getSoundTypeName(int soundType) {
        String name;
        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return name;
    }

    /**
     * The stored preference is authoritative. The fallbacks below apply only when no preferences
     * object is returned, because valueOf either returns a constant or throws.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        final SharedPreferences settings = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            // A missing key yields SEQUENTIAL; a stored name that is not a constant of the enum
            // makes valueOf throw IllegalArgumentException.
            final String modeName = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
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
     * Same lookup as getShuffleMode, but under REPEAT_MODE with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        final SharedPreferences settings = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            final String modeName = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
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
     * Creates the adapter on first use, with this activity as both its item-click and context-menu
     * listener; later calls only swap in the current playlist.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio179751);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Scrolls back to the row savePlaybackPosition stored, defaulting to the top.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int position = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }
            if (pendingPlaylistRefresh && playlist != null && audioService != null) {
                boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
                // The && binds first: playback starts when the service is stopped, or when it is
                // paused on a different playlist. A service playing, or paused on this list, is
                // left alone.
                if (audioService.isStopped() || audioService.isPaused() && !playingThis) {
                    // Start playing this playlist
                    playTrack(0);
                }
                pendingPlaylistRefresh = false;
            }
        }
    }

    private void savePlaybackPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved; when none is fully visible, NO_POSITION is
            // replaced with 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        // Player state and current index are saved with the scroll position, but
                        // only when a playlist exists.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * The playlist travels through the manager's static slot rather than the intent, so it must be
     * set before startService; the reply is a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev531164.app555919.Audio179751.PlaylistManager.action.SAVE", null, this, Audio179751_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179751_playlist.json");
        Audio179751_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The result arrives later as PLAYLIST_LOADED, handled by adopting the list, or
     * PLAYLIST_NOT_LOADED, which triggers an expansion.
     */
    private void loadPlaylist(long maxAge) {
        final Intent intent = new Intent("com.mivorio.dev531164.app555919.Audio179751.PlaylistManager.action.LOAD", null, this, Audio179751_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179751_playlist.json");
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Gives the manager a playlist template and the four resource array ids, and asks it to save
     * after expanding. The template is held in a local variable that shadows the field, so the
     * shown playlist stays unchanged until PLAYLIST_EXPANDED arrives.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev531164.app555919.Audio179751.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio179751_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio179751/playlist_555919_531164_179751";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = Audio179751.this.getClass().getName();
        Playlist playlist = expander.build();
        Audio179751_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio179751_track_files);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio179751_track_titles);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio179751_track_descriptions);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio179751_track_types);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179751_playlist.json");
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it, or
        // onStop clears it.
        showRefreshProgress();
    }

    /**
     * Hands a newly loaded list to the service while keeping its place. If the service is on an
     * unrelated list, the method returns early and the service keeps its own list. Otherwise the
     * current index is carried over and the player state is copied.
     */
    private void attachPlaylistToService(Playlist loadedList) {
        if (audioService != null && loadedList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // Index repair happens only when the service's list does not match the shown
                // playlist.
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSameAs(loadedList)) {
                        return;
                    }
                    int currentIndex = serviceList.getCurrentIndex();
                    // The service's old index is trusted only if it still points at the item the
                    // service is playing. Otherwise the item is searched for in the new list,
                    // first by item and then by URI. Example: the service plays X, but serviceList
                    // index 4 holds another item; X found at 6 becomes the new current index.
                    if (currentIndex == -1 || !AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
                        // Previous index not available so use current item
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = loadedList.indexOf(currentItem);
                            if (currentIndex == -1) {
                                // Fall back to matching by URI
                                currentIndex = loadedList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that is -1 or out of range leaves the loaded list's own current
                    // index.
                    if (loadedList.isValidIndex(currentIndex)) {
                        loadedList.setCurrentIndex(currentIndex);
                    }
                }
                loadedList.playerState = audioService.getState();
            }
            // When the service had no playlist at all, the loaded list is handed over as is, and
            // the retry count is reset in every case.
            audioService.setPlaylist(loadedList);
            audioService.retryCount = 0;
        }
    }

    /**
     * True only with a connected cache service and a non-empty URI whose cache path exists as a
     * file.
     */
    private boolean cachedFileExists(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getPath(uri)).exists();
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The playlist's current index is set first, so the highlighted row and the service's
            // track agree.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read through the adapter; with no adapter or no service connection, nothing
        // plays.
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio179751.this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing the title view makes updatePlayerControls re-apply the now-playing text,
            // because it sets the title only when this field is null.
            trackTitleView = null;
            // If the service is not bound, the play intent is also used to bind; the controls
            // update once the connection arrives.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerControls();
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing this screen's playlist,
     * play in every other case.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingThisPlaylist = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is updated even if the title view is absent, so the text can be saved and
     * restored.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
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
     * Re-reads the seek bar every call, since onStop drops it. The bar is enabled only while the
     * service is playing this playlist. It mirrors duration, position and title, and restarts the
     * progress loop while playing.
     */
    private void updatePlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // When this check fails, the bar is disabled and the play/pause buttons are left
            // untouched.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    // The bar's max is the duration in the same units as getPosition, so
                    // progress values map to track positions directly.
                    seekBar.setMax(duration);
                    // The title is set only when the view cache is empty: after onStop, after
                    // playTrack, or on first use.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        String currentTimeText = TimeFormatter.format(currentPosition);
                        setCurrentTimeText(currentTimeText);
                    } else {
                        seekBar.setProgress(0);
                        String currentTimeText = "0:00";
                        setCurrentTimeText(currentTimeText);
                    }
                    // A duration of -1 shows "0:00" rather than formatting -1.
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        String durationText = TimeFormatter.format(duration);
                        setTotalTimeText(durationText);
                    } else {
                        String durationText = "0:00";
                        setTotalTimeText(durationText);
                    }
                    // The one-second progress loop is started only while playing; progressUpdater
                    // keeps rescheduling itself as long as that holds.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces any earlier one each time. Only user drags seek, and
                // only when this playlist is playing; the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar s, int progress, boolean manual) {
                        if (manual && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String timeString = TimeFormatter.format(progress);
                            setCurrentTimeText(timeString);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar s) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar s) {

                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * With -1 the active tint comes from the toolbar theme's text colour, and an unresolved theme
     * keeps the previous tint. The inactive tint is derived from the theme and the active tint, or
     * equals the active tint when there is no theme.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            final int toolbarTheme = ThemeUtils.resolveResourceId(Audio179751.this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(Audio179751.this, toolbarTheme));
            }
        } else {
            activeTint = accentColor;
        }
        inactiveTint = activeTint;
        final int toolbarTheme = ThemeUtils.resolveResourceId(Audio179751.this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(Audio179751.this, toolbarTheme), activeTint);
        }
        final ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeTint);
        }
        final TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(activeTint);
        }
        final ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
        // switch them to the active tint when their mode is on.
        final ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(activeTint);
        }
    }

    /**
     * The sound kind and row are recorded first, because the permission callback gets only the
     * request code and reads the index from pendingTrackIndex.
     */
    private void requestStorageThenSetSound(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When the platform says a rationale should be shown, the request goes through the
                // confirm dialog; refusing or dismissing it clears the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio179751.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // Without a rationale, the system prompt is shown directly, and the result goes to
                // onRequestPermissionsResult under the same code.
                ActivityCompat.requestPermissions(Audio179751.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // With storage already granted, the sound is set immediately; a code outside 1 to 3
            // sets nothing but still clears the pending request.
            switch (requestCode) {
                case 1:
                    setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Explains why the permission is needed, then opens the system write-settings screen for this
     * package. Its result returns through onActivityResult under code 50.
     */
    private void requestWriteSettingsThenSetSound(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data URI names this app's package, so the settings screen opens on
                        // this app's own entry.
                        settingsIntent.setData(Uri.parse("package:com.mivorio.dev531164.app555919"));
                        startActivityForResult(settingsIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Checks, in order: external storage mounted, playlist present, valid index, item found, not a
     * live stream, and telephony present for ringtones. Each failure shows its own toast; success
     * starts SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setTrackAsSound(int index, int soundType) {
        final String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Audio179751.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Audio179751.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(Audio179751.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio179751.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio179751.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onItemClick(int index) {
        if (index >= 0) {
            playTrack(index);
            Analytics.logEvent("Audio", "Play", "Audio179751");
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * True for a non-null URL that differs from the last one reported bad. With lastBadPageUrl
     * "u1", "u1" gives false, "u2" gives true, and null gives false.
     */
    private boolean isNewBadPage(String url) {
        return url != null && !url.equals(lastBadPageUrl);
    }

    /**
     * Playback controls and broadcasts apply to this screen only while the service holds a
     * playlist that isSameAs the shown one.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 (M) there is no per-app write-settings grant, so writing is always allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(Audio179751.this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Assumes a phone when no TelephonyManager is returned; only PHONE_TYPE_NONE counts as no
     * telephony.
     */
    private boolean hasTelephony() {
        boolean hasPhone = true;
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            final int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhone = false;
            }
        }
        return hasPhone;
    }

    /**
     * One Toast is reused, so quick successive toggles replace the message instead of queueing
     * several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio179751.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * If the refresh item does not exist yet, the request is stored and onCreateOptionsMenu calls
     * this again once it does.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears both the spinner and any stored spinner request, so a late menu creation does not
     * show it.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Applies the mode to the shown playlist and the service's playlist, persists it under
     * PLAYLIST_MODE, and toasts a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is reshuffled only when its order differs from the shown list.
            // When both share one object, it was already shuffled above.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        final SharedPreferences settings = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and applies the active tint; every other mode restores
     * the plain shuffle icon with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {

                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;

            }
        }
    }

    /**
     * The service gets the mode through its setter while the local playlist field is set directly;
     * the mode is persisted under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        final SharedPreferences settings = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK uses the single-repeat drawable; OFF and ALL_TRACKS share the plain icon, told
     * apart only by inactive versus active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        final ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (mode) {

                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(Audio179751.this, R.attr.colorPrimary));
                    repeatView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;

            }
        }
    }

    /**
     * Applies service broadcasts to the controls, but only while the service plays this screen's
     * playlist; all other broadcasts are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev531164.app555919.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
                    // A missing or unknown state is ignored.
                    if (stateName == null) {
                        return;
                    }
                    AudioService.PlaybackState state;
                    try {
                        state = AudioService.PlaybackState.valueOf(stateName);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    // Preparing resets the bar and shows the new title, Playing refreshes the
                    // controls and restarts the progress loop, Paused starts blinking, and Stopped
                    // resets time and buttons. The title is blanked on stop unless it already
                    // shows the no_track placeholder.
                    switch (state) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            updatePlayerControls();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                    }
                    // After any handled state change, the rows are redrawn so per-row play
                    // indicators follow the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev531164.app555919.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int progress = intent.getIntExtra("com.mivorio.dev531164.app555919.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(progress);
                        String timeString = TimeFormatter.format(progress);
                        setCurrentTimeText(timeString);
                    }
                } else if ("com.mivorio.dev531164.app555919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if (!"com.mivorio.dev531164.app555919.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev531164.app555919.broadcast.ERROR".equals(action)) {
                    // Only ERROR reaches this branch; TRACK_CHANGED, also registered, matches no
                    // branch and changes nothing here.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Accepts cache broadcasts and takes no action on them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the ringtone service's success and error broadcasts; neither outcome changes the
     * screen.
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
     * Adopts playlists that the manager delivers. LOADED and EXPANDED both replace the shown list,
     * apply the stored modes and attach the list to the service; NOT_LOADED falls back to an
     * expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            boolean hasPendingUpdate = false;
            if ("com.mivorio.dev531164.app555919.Audio179751.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the field is replaced, so it compares the service's list with
                // the old shown playlist; when they were the same, or the service had none, the
                // new list is pushed to the service again below.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    hasPendingUpdate = true;
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded list comes from the manager's static slot, not from the intent.
                Playlist loadedList = Audio179751_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded list is saved back at once; after an expansion this is skipped,
                    // because the expand request already asked the manager to save.
                    savePlaylist();
                    if (hasPendingUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;

                    }
                    updatePlayerControls();

                    // Blinking resumes when the adopted list is the one the service has paused on.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            } else if ("com.mivorio.dev531164.app555919.Audio179751.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from resources through an
                // expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev531164.app555919.Audio179751.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    hasPendingUpdate = true;
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Audio179751_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (hasPendingUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;

                    }
                }
                // The spinner is hidden when expansion ends, even if no playlist was delivered.
                hideRefreshProgress();
            } else if ("com.mivorio.dev531164.app555919.Audio179751.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev531164.app555919.Audio179751.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a status name that PlaylistStatus does not define; only
                    // ERROR_EXPANDING changes anything here.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background reconciliation of cache records with the shown playlist: it clears saved flags
     * for missing files, resumes queued downloads and updates playing states. The activity field
     * must be set before execute, because every step reads through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio179751 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean modified = false;
            AudioCacheService cacheService = activity.audioCacheService;
            if (activity.playlist != null && cacheService != null) {
                // The cache-enabled and auto-download settings are read once per run, so a change
                // made mid-run applies on the next run.
                boolean storageReady = CacheSettings.isCacheEnabled();
                boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    final boolean playlistActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is active, an empty item stands in as the current
                    // item, so no row here is treated as playing.
                    final AudioItem currentItem = playlistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int itemCount = activity.playlist.size();
                    // The loop checks isCancelled on each row, so onStop's cancel ends the walk
                    // between rows.
                    for (int index = 0; index < itemCount && !isCancelled(); index++) {
                        final AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentPlaying = item.matches(currentItem);
                            if (cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // A row marked saved loses that flag when caching is off or its
                                // cached file is gone.
                                if (cacheItem.saved && !(storageReady && activity.cachedFileExists(uri))) {
                                    // Mark as not downloaded when the cached file is unavailable
                                    cacheService.setSaved(uri, false);
                                    modified = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued rows resume downloading only when auto-download is on and
                                // the item is downloadable and not live; rows marked playing or
                                // streaming that are no longer current are set to STOPPED.
                                if (resumeQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!playlistActive || !currentPlaying) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }
                            // The current row gets STREAMING or PLAYING while the service plays,
                            // or PAUSED while it is paused; any other service state leaves its
                            // record unchanged.
                            if (playlistActive && currentPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        modified = true;
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        modified = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service connection, only the saved-file check runs.
                    final int itemCount = activity.playlist.size();
                    for (int index = 0; index < itemCount && !isCancelled(); index++) {
                        final AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.contains(uri) && cacheService.getItem(uri).saved
                                    && !(storageReady && activity.cachedFileExists(uri))) {
                                // Mark as not downloaded when the cached file is unavailable
                                cacheService.setSaved(uri, false);
                                modified = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
            }
            // The flag tells onPostExecute whether any record changed and the rows need redrawing.
            return Boolean.valueOf(modified);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        @SuppressWarnings("unchecked")
        protected final void onPostExecute(Object result) {
            final Boolean modified = (Boolean) result;
            // Rows are redrawn only for a run that finished uncancelled and changed something.
            if (!isCancelled() && modified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

	/**
	 * Listener for a stream metadata fetch: results go to showTrackInfo, and load error codes -3
	 * and -1 record the URL as bad so isNewBadPage skips it next time; other codes are ignored.
	 */
	static final class Audio179751$16 implements TrackInfoListener {
	  final Audio179751 activity;
	  final AudioItem item;

	  Audio179751$16(Audio179751 activity, AudioItem item) {
	    this.activity = activity;
	    this.item = item;
	  }

	  @Override
	  public final void onTrackInfo(TrackMetadata metadata) {
	    this.activity.showTrackInfo(this.item, metadata);
	  }

	  public final void onLoadError(String url, int code) {
	    switch (code) {
	      case -3:
	      case -1:
	        this.activity.lastBadPageUrl = url;
	        return;
	    } 
	  }
	}

	/**
	 * Fills dialog 2 from media metadata: a null result leaves artist, album and year empty, and
	 * the stream statistics are always empty for this path.
	 */
	static final class Audio179751$17 implements TrackInfoListener {
	  final Audio179751 activity;

	  final AudioItem item;

	  Audio179751$17(Audio179751 activity, AudioItem item) {
	    this.activity = activity;
	    this.item = item;
	  }

	  @Override
	  public final void onTrackInfo(TrackMetadata metadata) {
	    // Dialog 3 is cleared first so it does not stay over the track
	    // info dialog.
	    this.activity.removeDialog(3);
	    this.activity.trackInfoTitle = this.item.title;
	    if (metadata != null) {
	      this.activity.trackInfoArtist = metadata.artist;
	      this.activity.trackInfoAlbum = metadata.album;
	      this.activity.trackInfoYear = metadata.year;
	    } else {
	      this.activity.trackInfoArtist = "";
	      this.activity.trackInfoAlbum = "";
	      this.activity.trackInfoYear = "";
	    } 
	    this.activity.trackInfoShoutcast = "";
	    this.activity.trackInfoDescription = this.item.description;
	    this.activity.showingTrackInfo = true;
	    this.activity.showDialog(2);
	    Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	  }
	}

	/**
	 * Fallback used when the asset descriptor could not be read: shows title and description only,
	 * and logs that cause.
	 */
	static final class Audio179751$18 implements Runnable {
	  final Audio179751 activity;

	  final AudioItem item;

	  Audio179751$18(Audio179751 activity, AudioItem item) {
	    this.activity = activity;
	    this.item = item;
	  }

	  @Override
	  public final void run() {
	    this.activity.removeDialog(3);
	    this.activity.trackInfoTitle = this.item.title;
	    this.activity.trackInfoArtist = "";
	    this.activity.trackInfoAlbum = "";
	    this.activity.trackInfoYear = "";
	    this.activity.trackInfoShoutcast = "";
	    this.activity.trackInfoDescription = this.item.description;
	    this.activity.showingTrackInfo = true;
	    this.activity.showDialog(2);
	    Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	  }
	}

	/**
	 * Gives up on track info: closes the progress dialog and tells the user the details could not
	 * be fetched.
	 */
	static final class Audio179751$19 implements Runnable {
	  final Audio179751 activity;

	  Audio179751$19(Audio179751 activity) {
	    this.activity = activity;
	  }

	  @Override
	  public final void run() {
	    this.activity.removeDialog(3);
	    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	  }
	}
}
