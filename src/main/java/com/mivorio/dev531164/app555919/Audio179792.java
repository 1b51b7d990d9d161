/*
 * Runs a track-list player screen. The list comes either straight from resource arrays or through
 * a manager service, and it is shown in a RecyclerView. Taps, menu picks and seek drags become
 * calls or start intents to the playback service. Manager result broadcasts swap in a new list and
 * reconcile it with the service's list. Playback broadcasts repaint the title, times, seek bar and
 * buttons, but only while both sides share one list. Shuffle and repeat persist in a named
 * preferences file; the scroll row and current track persist in the activity's own preferences.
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

import com.mivorio.dev531164.app555919.Playlist.ExpandMode;
import com.mivorio.dev531164.app555919.Playlist.RepeatMode;
import com.mivorio.dev531164.app555919.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Audio screen: binds to AudioService for playback and AudioCacheService for cached files, and
 * talks to the playlist manager service through broadcasts. The playlist held here and the one
 * held by the service are kept apart until isSameAs() links them.
 */
public class Audio179792 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Name of the preferences file that holds PLAYLIST_MODE and REPEAT_MODE. It is separate from
     * getPreferences, which holds listIndex, playerState and currentTrack.
     */
    private static final String KEY_PREFERENCES = "com.mivorio.dev531164.app555919.AudioActivity";

    /**
     * Last background colour other than -1 passed to applyThemeColors(int, int). It is painted
     * onto the music_controls layout.
     */
    private int controlsBackgroundColor;

    // Ad management
    private static boolean firstLaunch = true;
    /**
     * Static, so one helper serves every instance of this screen. shouldShowAds asks it with the
     * tag "none".
     */
    private static AdHelper adHelper = new AdHelper();

    // Audio service
    private boolean bindRequested = false;
    /**
     * Connection for the playback service. On connect it stores the service, repaints the controls
     * and reconciles the lists. A non-empty service list that isSameAs this screen's list replaces
     * the local one, so both sides hold one object. A missing or empty service list is replaced by
     * the local one. A different non-empty service list is left alone. Autoplay is switched off
     * and retryCount reset whenever a list is adopted or handed over.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            // A service that is already paused when the screen attaches gets the blinking time
            // display at once, without waiting for a STATE_CHANGED broadcast.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.isSameAs(audioServicePlaylist)) {
                        // Adopting the service's instance means later shuffle, index and repeat
                        // changes made here act on the very list the service holds.
                        playlist = audioServicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        // The adapter is pointed at the same instance, so the rows reflect the
                        // service's current index and state.
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    // The service has no usable list of its own here, so it receives this screen's
                    // list. retryCount and autoplay are reset as in the matching branch above.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }

                // reloadOnResume is never set true in this class, so this branch does not run.
                if (reloadOnResume) {
                    playTrackAt(0);
                    reloadOnResume = false;
                }
            }

            // Icons are refreshed from the stored modes after the lists are settled.
            // loadShuffleMode and loadRepeatMode read preferences first, so the result does not
            // depend on which list won.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        // Only the flag is cleared. audioService keeps its last reference until onDestroy nulls
        // it, so a non-null audioService alone does not prove the service is connected.
        @Override public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private boolean serviceBound = false;
    private AudioService audioService;
    private boolean cacheServiceBound;
    /**
     * Connection for the cache service. cacheService is read by the context menu download actions
     * and by CacheUpdateTask. When it is null, those actions fall back to start intents aimed at
     * AudioCacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            cacheService.requestPlay("Audio179792_cache.dat");
        }

        // Disconnect clears the bound flag and cacheRequest. cacheService itself keeps its last
        // reference.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheRequest = null;
        }
    };
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheService cacheService;
    private CacheUpdateTask cacheUpdateTask;

    // Track info dialog
    private View trackInfoView;
    /**
     * Track info dialog state. These fields are written by showTrackInfo or the listener classes
     * and read by onPrepareDialog when dialog 2 is shown. They are saved and restored across
     * recreation under the TrackInfo keys.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before dialog 3 opens and cleared by
     * showTrackInfo or by cancelling. It is saved as GettingTrackInfo so a recreated screen knows
     * a fetch was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * Running fetch task. The progress dialog's cancel listener and onDestroy cancel it through
     * this reference.
     */
    Cancellable trackInfoTask;
    /**
     * URL of the last stream whose info page could not be parsed. Info is fetched again only for a
     * different URL; see isNewHtmlUrl.
     */
    volatile String lastBadHtml;

    // Playlist
    private boolean playlistExpandable;
    /**
     * When true, refreshTrackList starts track 0 if the service is stopped, or paused on a
     * different list, and then clears the flag.
     */
    private boolean reloadOnResume;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainedConfig;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Spinner request that arrived before the refresh menu item existed. onCreateOptionsMenu
     * honours it, and showRefreshSpinner clears it once the spinner is attached.
     */
    private boolean progressStarted;
    /**
     * Decides whether the options menu keeps its refresh item. onCreate sets it for expandable
     * lists and restores it from saved state.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * The list this screen shows. It may be the very object the playback service holds, after
     * adoption in onServiceConnected, or a separate one. isSameAs decides whether the two count as
     * the same list.
     */
    private Playlist playlist;
    private PlaylistLoader cacheRequest;

    // Playback
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    /**
     * Play and pause swap visibility; updatePlayPauseButtons shows one and hides the other.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text given to setTrackTitle. It survives recreation as StatusText and decides whether a
     * stopped state blanks the title.
     */
    private String statusText;
    /**
     * -1 means the app's own label; the value is passed to AdsConfig.getAppName for the fallback
     * share text.
     */
    int appNameId = -1;
    /**
     * Permission chain state: the sound type 1, 2 or 3 and the track waiting for permission, or -1
     * for none. Each refusal, cancel and finished request resets both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Read again from PodcastPreferences in onStart each time the screen becomes visible.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    // Shuffle & repeat
    private Toast toast = null;

    // Style
    private int accentColor = -536870913;
    private int tintColor = -536870913;

    // Context menu
    private boolean ringtoneEnabled = false;
    /**
     * These flags gate both adding the context menu items and acting on them. A selection whose
     * flag is false is still reported as handled.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    // Main menu
    private boolean shareMenuVisible = true;

    // Indicators
    private boolean blinkVisible = false;

    /**
     * Created during field initialisation on the main thread, so runnables posted to it, such as
     * showTrackInfo's body, run on the UI thread whichever thread posts them.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read in onCreate. It stays -1 if no default display is returned.
     */
    private int displayRotation = -1;

    /**
     * Builds share text for one item. A titled item becomes the title plus a bracket of whichever
     * of artist, album and year are non-empty, comma separated. A remote item also gets its uri
     * appended. Example: title "Song", artist "Band", year "1999" and no album give "Song (Band,
     * 1999)". An untitled item falls back to its uri, and a null item to an empty string, before
     * the result is wrapped in the listening_to string.
     */
    private String formatNowPlaying(AudioItem item) {
        String result;

        if (item != null) {
            result = item.title;
            if (result != null && result.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // With no artist, album or year the brackets are skipped, so the title stands
                // alone.
                if (hasArtist || hasAlbum || hasYear) {
                    String text = result + " (";

                    if (hasArtist) {
                        text += artist;

                        if (hasAlbum) {
                            text += ", " + album;
                        }

                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;

                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }

                    result = text + ")";
                }

                // Remote items get their uri after a space, so the shared text carries the stream
                // location.
                if (item.isRemote()) {
                    if (result.length() > 0) {
                        result += " ";
                    }

                    result += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    result = item.uri;
                } else {
                    result = "";
                }
            }
        } else {
            result = "";
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * Asks the manager service to load the saved JSON playlist, passing maxAgeMillis through
     * unchanged. This screen reacts to the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts in
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent serviceIntent = new Intent("com.mivorio.dev531164.app555919.Audio179792.PlaylistManager.action.LOAD", null, this, Audio179792_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179792_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(serviceIntent);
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
     * A null url never counts as new, so items without a uri take the no-fetch path in
     * onPrepareDialog.
     */
    private boolean isNewHtmlUrl(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Final step of the live stream, metadata and stream fetches. It clears the task and pending
     * item, then, on the handler's thread, closes the progress dialog, fills the info fields and
     * opens dialog 2. Null metadata, or the shared empty instance, leaves only the item title and
     * an empty status block.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata result) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override public void run() {
                    removeDialog(3);

                    // The comparison is by reference against TrackMetadata.empty(), which is what
                    // onPrepareDialog passes for a uri already stored in lastBadHtml.
                    if (result != null && result != TrackMetadata.empty()) {
                        String separator = System.getProperty("line.separator");
                        // With a song title, the dialog title becomes the item title, a blank
                        // line, then the song title.
                        if (result.getSongTitle().length() > 0) {
                            StringBuilder sb = new StringBuilder();
                            sb.append(item.title);
                            sb.append(separator);
                            sb.append(separator);
                            sb.append(result.getSongTitle());

                            trackInfoTitle = sb.toString();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Status block, one entry per line: online or offline from status, then
                        // current and unique listeners, peak, maximum and bitrate.
                        StringBuilder sb = new StringBuilder();
                        if (result.status != 0) {
                            sb.append(getString(R.string.metadata_status_online));
                        } else {
                            sb.append(getString(R.string.metadata_status_offline));
                        }

                        sb.append(separator);
                        sb.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners));
                        sb.append(separator);
                        sb.append(getString(R.string.metadata_peak_listeners, result.peakListeners));
                        sb.append(separator);
                        sb.append(getString(R.string.metadata_max_listeners, result.maxListeners));
                        sb.append(separator);
                        sb.append(getString(R.string.metadata_bitrate, result.bitrate));

                        trackInfoShoutcast = sb.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are cleared here, so onPrepareDialog hides those
                    // sections for stream results.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo is set first because onPrepareDialog fills dialog 2 only
                    // while that flag is true.
                    showDialog(2);

                    // The analytics label depends on whether the uri still counts as new, which
                    // changes if a listener stored it in lastBadHtml during the fetch.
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
     * Each run flips the current time label between visible and invisible. stopBlinking forces it
     * back to visible so it is not left hidden.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second and reposts itself while the service is playing. It
     * stops on its own once playback stops, and updatePlaybackUi posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means no position is known; the label then reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeCurrent("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Blinks the current time while playback is paused
    private void startBlinking() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * Stopping also restores visibility, because the timer may stop during an invisible phase.
     */
    private void stopBlinking() {
        if (blinkHelper != null && timeCurrentView != null) {
            blinkHelper.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles the control row. Play, pause and stop go to the service as start intents. Prev and
     * next go to the service only when it plays this list; otherwise they just move this list's
     * index and redraw the rows without playing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands the local list to the service first, so pressing play
                    // makes this screen's list the one sent. TRACK_INDEX is the list's current
                    // index, or 0 without a list.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    Analytics.logEvent("Audio", "Play", "Audio179792");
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
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes. Anything other than SEQUENTIAL
                // counts as on, so the next tap turns it off.
                ShuffleMode mode = loadShuffleMode();

                if (mode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                RepeatMode mode = loadRepeatMode();

                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a
                // toast for each step.
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Negative indexes from the adapter are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index >= 0) {
            playTrackAt(index);
            Analytics.logEvent("Audio", "Play", "Audio179792");
        }
    }

    // Hands the given playlist to the audio service, keeping the current track if it is the same list
    private void syncServicePlaylist(Playlist playlist) {
        // Nothing happens without a service or a list.
        if (audioService != null && playlist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            // A service holding no list skips the reconciliation and simply receives the new one.
            if (audioServicePlaylist != null) {
                // Called before the comparisons below; matches and isSameAs appear to rely on it.
                Playlist.prepare();
                // matches is checked against the field this.playlist, not the parameter. The
                // callers assign the field first, so both name the same list there.
                if (!audioServicePlaylist.matches(this.playlist)) {
                    // A service list that neither matches nor isSameAs the new one is left
                    // untouched, and the new list is not handed over.
                    if (!audioServicePlaylist.isSameAs(playlist)) {
                        return;
                    }

                    // Keeps the track the service is on. If the service list's index is unset, or
                    // points at a different item than the one playing, the playing item is looked
                    // up in the new list, first as an item and then by uri. Example: a service at
                    // index 4 playing the item now found at index 2 of the new list gives index 2.
                    int index = audioServicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = playlist.indexOf(current);
                            if (index == -1) {
                                index = playlist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1, or one outside the new list, leaves the new list's own
                    // current index as it was.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }

                // The new list takes on the live player state so the rows show playing or paused
                // correctly.
                playlist.playerState = audioService.getState();
            }

            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Reacts to the playlist manager's broadcasts. Loaded and expanded results replace the local
     * list, carry over the stored shuffle and repeat modes, reconcile with the service and redraw.
     * A failed load triggers an expansion, and an expansion error only hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev531164.app555919.Audio179792.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // matched is computed before the list is replaced, so it records whether the
                // service had no list or held the previous local list. In that case the new list
                // is handed over again after syncServicePlaylist.
                boolean matched = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                RepeatMode repeat = loadRepeatMode();
                ShuffleMode shuffle = loadShuffleMode();
                Playlist loaded = Audio179792_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    // Modes come from preferences rather than from the loaded file, so the user's
                    // latest choice wins.
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    // The loaded list is written back at once through savePlaylist.
                    savePlaylist();

                    if (matched) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlaybackUi();

                    // Blinking restarts when the service is paused on this list, since the repaint
                    // above does not start it.
                    if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev531164.app555919.Audio179792.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A saved playlist that could not be loaded is rebuilt from the resource arrays
                // through expandPlaylist.
                expandPlaylist();
            } else if ("com.mivorio.dev531164.app555919.Audio179792.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean matched = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                RepeatMode repeat = loadRepeatMode();
                ShuffleMode shuffle = loadShuffleMode();
                Playlist loaded = Audio179792_PlaylistManager.getLoadedPlaylist();

                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    if (matched) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The spinner is hidden whether or not a list came back.
                hideRefreshSpinner();
            } else if (!"com.mivorio.dev531164.app555919.Audio179792.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev531164.app555919.Audio179792.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR_EXPANDING status has an effect; other statuses are ignored.
                String status = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Playback broadcasts are acted on only while the service plays this screen's list, so events
     * for another list never touch these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlaylistActive()) {
                if ("com.mivorio.dev531164.app555919.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);

                    // A missing STATE extra or one that names an unknown state is ignored.
                    if (state == null) {
                        return;
                    }
                    AudioService.PlaybackState playbackState;
                    try {
                        playbackState = AudioService.PlaybackState.valueOf(state);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    // Paused blinks with the play button shown. Playing repaints everything and
                    // shows pause. Preparing shows the incoming title and zeroes the bar. Stopped
                    // zeroes the bar, shows play, and blanks the title unless it already reads
                    // no_track.
                    switch (playbackState) {
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;

                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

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
                            if (seekBar == null) {
                                // seekBar is null after onStop, so it is looked up again here.
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setTimeCurrent("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();

                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                    }

                    // Every handled state change also redraws the rows, so each row's indicator
                    // follows the player.
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev531164.app555919.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position comes from the broadcast rather than from asking the
                        // service.
                        int position = intent.getIntExtra("com.mivorio.dev531164.app555919.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev531164.app555919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. Non-empty text while stopped is blanked unless
                    // the title already shows no_track, matching the Stopped branch.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }

                    setTrackTitle(nowPlayingText);
                } else if (!"com.mivorio.dev531164.app555919.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev531164.app555919.broadcast.ERROR".equals(action)) {
                    // Only the ERROR action shows a message; TRACK_CHANGED is received but changes
                    // nothing here.
                    String message = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev531164.app555919.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument. Back presses
     * and outside taps go to cancelListener.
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
     * One Toast is reused, so a quick series of shuffle or repeat taps updates its text instead of
     * stacking toasts. Empty or null messages are skipped.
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
     * Binds the list to the recycler: the adapter is created once and afterwards only given the
     * new list. The scroll row comes from listIndex, which savePlaylistPosition writes in onPause
     * and before a refresh.
     */
    private void refreshTrackList() {
        if (playlistView != null) {
            if (playlistView.getAdapter() == null) {
                playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio179792));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                int listIndex = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (reloadOnResume && playlist != null && audioService != null) {
                boolean matched = (playlist.isSameAs(audioService.getPlaylist()));
                if (audioService.isStopped() || (audioService.isPaused() && !matched)) {
                    playTrackAt(0);
                }

                reloadOnResume = false;
            }
        }
    }

    /**
     * The index is stored on the list before anything else, so the list's current index moves even
     * when nothing is played. The item is looked up through the adapter, and a null item or a
     * missing service stops here.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing trackTitleView makes the next updatePlaybackUi fetch the service's
            // now-playing text again, because it sets the title only while that view is null.
            trackTitleView = null;

            // If already bound, the controls repaint now. If not, the same play intent is used to
            // bind, and onServiceConnected repaints later.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Applies a shuffle mode to both lists, repaints the icon, stores it as PLAYLIST_MODE with a
     * synchronous commit, and shows the message if there is one. Menu callers pass null, so those
     * changes show no toast.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service list is reshuffled only when its order differs from the freshly shuffled
        // local list, which avoids shuffling twice when both hold the same object.
        Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // True when the service's list is different, or when this screen has no list.
                boolean reshuffleServiceList = (playlist != null) ? !(serviceList.hasSameOrder(playlist)) : true;
                if (reshuffleServiceList) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences settings = getSharedPreferences(KEY_PREFERENCES, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern for repeat: the service, the local list, the icon, then REPEAT_MODE in
     * preferences.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences settings = getSharedPreferences(KEY_PREFERENCES, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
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
     * Sequential resets the drawable and uses the inactive tint. Shuffle only recolours to the
     * accent and keeps whatever drawable is already set.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable. OFF and ALL_TRACKS use the plain drawable and
     * differ only in colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            switch (repeatMode) {
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                // Only the last setColorFilter call stays in effect, so the icon ends tinted with
                // accentColor in SRC_IN mode.
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The stored REPEAT_MODE wins, and a missing key gives OFF. The list, service and OFF
     * fallbacks below run only when no preferences object comes back.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        RepeatMode repeatMode = null;

        SharedPreferences settings = getSharedPreferences(KEY_PREFERENCES, Context.MODE_PRIVATE);
        if (settings != null) {
            repeatMode = RepeatMode.valueOf(settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup for PLAYLIST_MODE, defaulting to SEQUENTIAL when the key is absent.
     */
    private ShuffleMode loadShuffleMode() {
        ShuffleMode shuffleMode = null;

        SharedPreferences settings = getSharedPreferences(KEY_PREFERENCES, Context.MODE_PRIVATE);
        if (settings != null) {
            shuffleMode = ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Starts a rebuild of the playlist from the track resource arrays in the manager service. A
     * list built by the expander without resource data is first registered as the manager's loaded
     * list, carrying the path, the modes and this activity's class. The intent then names the
     * resource arrays and the JSON file and asks for a save after expanding.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev531164.app555919.Audio179792.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio179792_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio179792/playlist_555919_531164_179792";
        expander.expandMode = ExpandMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.activityClassName = this.getClass().getName();
        Audio179792_PlaylistManager.setLoadedPlaylist(expander.build());

        serviceIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio179792_track_files);
        serviceIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio179792_track_titles);
        serviceIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio179792_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio179792_track_types);
        serviceIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179792_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);
        // The spinner shows now or, if the menu is not built yet, once onCreateOptionsMenu runs.
        showRefreshSpinner();
    }

    /**
     * bindRequested prevents a second bind while the first connection is pending; onStop clears it
     * after unbinding.
     */
    @Override protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev531164.app555919.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters and
        // nulls it, so each start pairs with one registration.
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555919.Audio179792.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev531164.app555919.Audio179792.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531164.app555919.Audio179792.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531164.app555919.Audio179792.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531164.app555919.Audio179792.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerAppReceiver(playlistReceiver, filter);
            }
        }

        // The controls are repainted straight away with whatever service reference is still held.
        updatePlaybackUi();
    }

    /**
     * This test gates playback broadcasts, the seek bar and prev/next routing. It is true only
     * when a service is held, there is a local list, and that list isSameAs the service's list.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Below Android M, writing system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * True for a device that has a phone radio of any type, and also when there is no telephony
     * service.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Undoes onStart. It saves an expandable list unless the manager is already saving, cancels
     * the cache scan, unbinds, and unregisters the three receivers. It also drops the cached title
     * view and seek bar so they are looked up again, and hides the spinner.
     */
    @Override protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio179792_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // cancel(true) also makes the scan loop in CacheUpdateTask stop at its next isCancelled
        // check.
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        if (serviceBound) {
            unbindService(serviceConnection);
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

        trackTitleView = null;
        seekBar = null;

        hideRefreshSpinner();
    }

    /**
     * Menu items carry the action in the group id and the track index in the item id;
     * onContextItemSelected decodes both. The info item, group 6, appears only when the track has
     * an item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only when hasTelephony is true.
            if (ringtoneEnabled && hasTelephony()) {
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
     * Checks, in order: external storage is mounted, a list exists, an item exists at the index,
     * the item is not a live stream, and telephony is present unless the type is notification or
     * alarm. Only then is SetRingtoneService started with the item, the folder and the type. Each
     * failed check shows its own toast.
     */
    private void setTrackAsSound(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem selectedItem = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;
                if (selectedItem != null) {
                    if (!selectedItem.type.isLiveStream()) {
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Repaints the playback controls from the service. The seek bar is looked up fresh and enabled
     * only while the service plays this list. Its maximum is the duration, in the same units as
     * the position. Times go through TimeFormatter, and -1 shows as 0:00.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is refreshed only when trackTitleView was cleared, for example by
                    // playTrackAt or onStop.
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

                    // Starts the once-a-second progress poll while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser filters out the setProgress calls made by the poll and by
                        // broadcasts, so only real drags seek. The drag seeks only while the
                        // service plays this list, but the time label follows the thumb either
                        // way.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaylistActive()) {
                                    audioService.seekTo(progress);
                                }

                                setTimeCurrent(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                // The button state is taken from the service directly rather than from a
                // broadcast.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * statusText is stored even when the view is missing, so it can still be saved and restored.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTimeCurrent(String text) {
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

    /**
     * Maps a RingtoneManager type to its label for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int type) {
        String name;

        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    /**
     * Pause shows only when the caller reports playing and the service plays this list; otherwise
     * play shows. When both buttons are found, one is visible and the other gone.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlaylistActive();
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

    /**
     * Stores the first fully visible row as listIndex, or 0 when there is none. When a list exists
     * it also stores the list's player state and current index, all in the activity's own
     * preferences.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentIndex == RecyclerView.NO_POSITION) {
                currentIndex = 0;
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Decodes context menu items: the item id is the track index, with -1 going to super, and the
     * group id is the action. Every listed group returns true, even when its flag or missing data
     * stopped it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;

        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            // Groups 1 to 3 ask for write-settings access first when it is missing, then for
            // storage, and finally set the ringtone, notification or alarm sound.
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }

                    result = true;
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }

                    result = true;
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }

                    result = true;
                    break;

                // Group 4 shares the item's formatted text, or the app-name text when that comes
                // back empty.
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(trackIndex);
                            if (selected != null) {
                                String shareText = formatNowPlaying(selected);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AdsConfig.getAppName(this, appNameId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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

                    result = true;
                    break;

                // Group 6 stores the item and opens dialog 3; onPrepareDialog starts the fetch
                // from pendingTrackItem.
                case 6:
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            // The result of isLiveStream() is discarded.
                            selectedItem.type.isLiveStream();

                            pendingTrackItem = selectedItem;
                            showDialog(3);
                        }
                    }

                    result = true;
                    break;

                // Groups 11 and 12 download a downloadable, non-live item, through the bound cache
                // service when present or a DOWNLOAD intent otherwise. Group 11 asks for autoplay;
                // group 12 does not.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev531164.app555919.extra.AUTOPLAY", true);
                                startService(serviceIntent);
                            }

                            Analytics.logEvent("Audio", "Play", "Audio179792");
                        }
                    }
                    result = true;
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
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
                    result = true;
                    break;

                // Cancelling a download needs the bound cache service; without it nothing happens.
                case 13:
                    if (playlist != null && cacheService != null) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    result = true;
                    break;

                // Groups 14 and 15 both play the track.
                case 14:
                    playTrackAt(trackIndex);
                    Analytics.logEvent("Audio", "Play", "Audio179792");
                    result = true;
                    break;

                case 15:
                    playTrackAt(trackIndex);
                    Analytics.logEvent("Audio", "Play", "Audio179792");
                    result = true;
                    break;

                // Pause and stop act only when the track is the current one of the list the
                // service plays.
                case 16:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    result = true;
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    result = true;
                    break;

                // Group 18 rewinds. The current track of the service's list seeks to 0 and has its
                // cached progress zeroed. Any other track has only its cached progress zeroed, and
                // only with a bound cache service. The rows redraw when something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean incrementalUpdate = false;

                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            }

                            incrementalUpdate = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            incrementalUpdate = true;
                        }

                        if (incrementalUpdate) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    result = true;
                    break;

                // Group 19 deletes the cached file for the track, through the bound service or a
                // DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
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
                    result = true;
                    break;

                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * First step of the sound chain on Android M and later. Positive opens the system
     * write-settings screen for this package with request code 50, and onActivityResult picks the
     * chain up. Negative, any other button, or cancel drops the pending request.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            permissionIntent.setData(Uri.parse("package:com.mivorio.dev531164.app555919"));
                            startActivityForResult(permissionIntent, 50);
                            break;

                        default:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override public void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Second step of the chain. With storage permission already held, the sound is set at once;
     * otherwise a rationale dialog or a direct request follows. The request code is the sound
     * type, 1 to 3, which is how onRequestPermissionsResult knows what to set.
     */
    private void requestSoundPermission(final int type, final int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears when the platform reports that an explanation should be
            // shown, typically after an earlier refusal.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionType still holds type here, so this
                                        // request code equals the one in the direct call below.
                                        ActivityCompat.requestPermissions(Audio179792.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                        break;

                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Type 1 is ringtone, 2 notification and 3 alarm; onRequestPermissionsResult uses the
            // same mapping.
            switch (type) {
                case 1:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The pending pair is cleared right after a direct success, so a later callback cannot
            // reuse it.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * A granted result sets the sound for pendingTrackIndex. The pending pair is cleared whatever
     * the outcome.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override protected void onUserLeaveHint() {
    }

    /**
     * When an expandable list comes back into view, ads refresh and the list follows the manager's
     * stored status. EXPANDED rebuilds the list. SAVED loads it with a maximum age of 86400000 ms,
     * which is 24 hours.
     */
    @Override protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio179792_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override public Object onRetainCustomNonConfigurationInstance() {
        retainedConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override protected void onResume() {
        super.onResume();
    }

    /**
     * The scroll position is saved on every pause so refreshTrackList can restore it.
     */
    @Override protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        retainedConfig = false;
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the track info state, the spinner and refresh flags, expandability and the title text;
     * onCreate reads the same keys back. The dialog's scroll offset is read from the live view
     * only while the dialog is showing.
     */
    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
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

    /**
     * Request 50 returns from the write-settings screen. If access is now granted, the chain
     * continues into the storage step for the pending track; otherwise the request is dropped.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // Both pending values must still be set; a chain that was already dropped does
                    // nothing.
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        requestSoundPermission(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }

                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the screen: inflates the control row, wires the buttons and recycler, restores saved
     * state, then obtains the list. If the manager is not loading, an expandable list is requested
     * from it and a fixed list is built from resources. If it is loading, the screen waits for its
     * broadcast and shows the spinner while it expands.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Audio179792_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps its own id.
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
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

        boolean needTrackInfo = false;

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch or an open info dialog both count as needing track info.
            needTrackInfo = (pendingTrackItem != null) ? true : showingTrackInfo;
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

        reloadOnResume = false;

        if (!Audio179792_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio179792_track_types, R.array.Audio179792_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Passes 0 instead of 86400000 ms when track info was open or pending at
                // recreation.
                loadPlaylist(!(showingTrackInfo || needTrackInfo) ? 86400000L : 0L);
            } else {
                // Fixed lists skip the manager entirely and are shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio179792/playlist_555919_531164_179792";
                expander = expander.fromResources(this, R.array.Audio179792_track_files, R.array.Audio179792_track_titles, R.array.Audio179792_track_descriptions, R.array.Audio179792_track_types);
                expander.expandMode = ExpandMode.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.activityClassName = this.getClass().getName();
                playlist = expander.build();
                refreshTrackList();
            }
        } else {
            // On a recreated screen the restored expandability is kept; only a fresh start
            // recomputes it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio179792_track_types,
                        R.array.Audio179792_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The spinner shows only while the manager is expanding, not while it is only loading.
            if (Audio179792_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means the accent is derived from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Background scan that brings cache records in line with the list and the player. activity
     * must be set before execute, since doInBackground reads its fields without checking it. The
     * result is a Boolean that tells onPostExecute whether to redraw the rows.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio179792 activity;

        @Override protected final Object doInBackground(Object... params) {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean audioPlaylistActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, currentItem is AudioItem.empty(), so no
                    // row counts as current.
                    AudioItem currentItem = (audioPlaylistActive) ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A saved record whose file is gone is marked unsaved. When
                                // isCacheEnabled returns false, fileExists is false, so every
                                // saved record is marked unsaved.
                                if (cacheItem.saved) {
                                    boolean fileExists = (keepCached && activity.cacheService != null && url != null && url.length() > 0 && new File(activity.cacheService.getPath(url)).exists());
                                    if (!fileExists) {
                                        activity.cacheService.setSaved(url, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued downloadable, non-live items are
                                // started. Otherwise, PLAYING or STREAMING marks on rows that are
                                // not the current track of the active list are reset to STOPPED.
                                if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!audioPlaylistActive || !isCurrent)) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track then gets STREAMING, PLAYING or PAUSED from the
                            // service; a stopped service leaves its mark unchanged.
                            if (audioPlaylistActive) {
                                if (isCurrent) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                            changed = true;
                                        } else {
                                            activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                            changed = true;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the saved flags are checked.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.saved) {
                                    boolean fileExists = (keepCached && activity.cacheService != null && url != null && url.length() > 0 && new File(activity.cacheService.getPath(url)).exists());
                                    if (!fileExists) {
                                        activity.cacheService.setSaved(url, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Boxed so the raw AsyncTask can carry it as an Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled scan does not redraw, and neither does a scan that changed nothing.
            if (!isCancelled() && changed) {
                if (activity.playlistView != null) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Ad display is decided by the shared helper for the tag "none".
     */
    @Override protected final boolean shouldShowAds() {
        return adHelper.isEnabled(this, "none");
    }

    /**
     * A background of -1 leaves the control row colour unchanged; the accent is passed on as
     * given.
     */
    @Override protected final void applyThemeColors(int backgroundColor, int accentColor) {
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyThemeColors(accentColor);
    }

    /**
     * Repaints the controls. -1 takes the accent from the toolbar theme's text colour, keeping the
     * previous value when that theme attribute is absent. tintColor starts equal to the accent and
     * becomes the theme's inactive variant when there is a toolbar theme.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeRes));
            }
        } else {
            this.accentColor = accentColor;
        }

        tintColor = this.accentColor;
        int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, toolbarThemeRes);
            tintColor = ThemeUtils.getInactiveColor(themedContext, this.accentColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleText = (TextView) findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(this.accentColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.accentColor);
        }

        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in the inactive tint; updateShuffleIcon and updateRepeatIcon
        // later switch active modes to the accent.
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.accentColor);
        }
    }

    /**
     * Cancels any fetch, drops the pending item and the service reference, and stops blinking.
     */
    @Override protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
        if (blinkHelper != null) {
            blinkHelper.stop();
        }
    }

    /**
     * Dialog 2 is filled from the trackInfo fields each time it is shown. Dialog 3 starts the
     * fetch that later fills them.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows track_has_no_title instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        String emptyTrackTitle = getString(R.string.track_has_no_title);
                        titleText.setText(emptyTrackTitle);
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Artist, album, year, status and description each show their heading, line and
                // text only when the value is non-empty, and hide all three otherwise.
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
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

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
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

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
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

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

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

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

                        // The scroll is restored through a post so it runs after the new text is
                        // laid out. trackInfoScrollY is 0 for a fresh dialog and the saved offset
                        // after recreation.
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
        } else if (id == 3) {
            // Chooses the fetch. Live streams with a new uri use MetadataFetchTask; live streams
            // whose uri equals lastBadHtml show the title only. Assets use AssetInfoTask on the
            // asset file, and other items use StreamInfoTask. Each task reports to a listener that
            // calls showTrackInfo.
            final AudioItem pendingItem = pendingTrackItem;

            if (pendingItem != null) {
                boolean isLiveStream = pendingItem.type.isLiveStream();
                if (isLiveStream) {
                    if (isNewHtmlUrl(pendingItem.uri)) {
                        pendingTrackItem = pendingItem;
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackMetadata result) {
                                showTrackInfo(pendingItem, result);
                            }
                        };

                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        trackInfoTask = task;
                        task.execute(pendingItem.uri);
                    } else {
                        // Passes the empty metadata instance, which showTrackInfo treats like no
                        // metadata.
                        showTrackInfo(pendingItem, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackItem = pendingItem;
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackMetadata result) {
                            showTrackInfo(pendingItem, result);
                        }
                    };

                    if (pendingItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String url = pendingItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset path: the list folder and the uri joined by a slash, so folder
                            // "music" and uri "a.mp3" give "music/a.mp3". With no folder, the uri
                            // is used alone.
                            String path = (folder != null && !"".equals(folder)) ? folder + "/" + url : url;
                            task.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            // When the asset cannot be opened, the dialog still appears with the
                            // title and description only.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(pendingItem, null);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(pendingItem.uri);
                    }
                }
            } else {
                // Without an item, the progress dialog is removed on a later pass of the message
                // loop and the error is logged.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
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
     * Builds dialogs once per id. Dialog 2 keeps its content view in trackInfoView for
     * onPrepareDialog and onSaveInstanceState. Dialog 3 is an indeterminate progress dialog whose
     * cancel stops the running fetch.
     */
    @Override protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView);
                // OK and cancel both clear showingTrackInfo, so a recreated screen does not reopen
                // the dialog.
                alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                dialog = alertDialogBuilder.create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // With no task running, cancelling only closes the dialog and leaves it
                        // cached rather than removed.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            removeDialog(3);
                        }
                    }
                };

                progressDialog.setOnCancelListener(cancelListener);
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Keeps the share action pinned when enabled, and keeps the refresh item only when
     * needRefreshAction is set.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // progressStarted here means showRefreshSpinner ran before refreshMenuItem existed, so
            // the spinner is attached now.
            if (progressStarted) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes before the menu
     * opens.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();
            if (shuffleSubmenu != null) {
                ShuffleMode shuffleMode = loadShuffleMode();
                int id = (shuffleMode == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem submenuItem = shuffleSubmenu.findItem(id);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubmenu = repeatMenu.getSubMenu();
            if (repeatSubmenu != null) {
                RepeatMode repeatMode = loadRepeatMode();
                int id;
                switch (repeatMode) {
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

                MenuItem submenuItem = repeatSubmenu.findItem(id);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Shares the service's now-playing text when it has a track, or else this list's
            // current item. If both are empty, the app name is shared.
            case R.id.share:
                String shareText = "";

                // Example: a prepared service showing "Song" for a remote item gives the
                // listening_to text for "Song", followed by a space and the item's uri.
                if (audioService != null && audioService.isPrepared()) {
                    String currentText = audioService.getNowPlayingText();

                    if (currentText != null && currentText.length() > 0 && !currentText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, currentText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }

                            shareText += currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a prepared service, the local list's current item is formatted
                    // instead.
                    shareText = formatNowPlaying(playlist.getCurrentItem());
                }

                // Also reached when the service is prepared but its text is no_track and the item
                // is not remote.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AdsConfig.getAppName(this, appNameId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;
                break;

            // handled stays false for the shuffle choices, so the item also goes to super.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat choices take effect only when a local list exists.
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

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;

            // The scroll position is saved before the rebuild so refreshTrackList can return to
            // it.
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                Analytics.logEvent("Audio", "Refresh", "Audio179792");
                Analytics.logEvent("Audio", "Refresh", null);
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Hands the current list to the manager through its static loaded slot, then asks it to write
     * that list to the JSON file.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev531164.app555919.Audio179792.PlaylistManager.action.SAVE", null, this, Audio179792_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179792_playlist.json");
        Audio179792_PlaylistManager.setLoadedPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * With no refresh item yet, the request is remembered in progressStarted and replayed by
     * onCreateOptionsMenu.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressStarted = false;
        } else {
            progressStarted = true;
        }
    }

    /**
     * Removes the spinner view and clears any remembered request.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        progressStarted = false;
    }

    /**
     * Listener that forwards metadata to showTrackInfo and records failures. Statuses -1 and -3
     * store the html argument in lastBadHtml, which isNewHtmlUrl compares with item uris. When it
     * equals an item's uri, later requests for that item skip the fetch.
     */
    static final class Audio179792$16 implements TrackInfoListener
    {
        final AudioItem item;
        final Audio179792 activity;

        Audio179792$16(Audio179792 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackMetadata metadata)
        {
            this.activity.showTrackInfo(this.item, metadata);
        }

        public final void onFailed(String html, int status)
        {
            switch (status)
            {
            // Other statuses leave lastBadHtml unchanged.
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
     * Listener for item metadata. It closes the progress dialog itself and fills title, artist,
     * album, year and description directly, without the status block and without a handler post.
     */
    static final class Audio179792$17 implements TrackInfoListener
    {
        final AudioItem item;
        final Audio179792 activity;

        Audio179792$17(Audio179792 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackMetadata metadata)
        {
            this.activity.removeDialog(3);
            this.activity.trackInfoTitle = this.item.title;
            // Null metadata blanks artist, album and year, so their sections hide.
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
            this.activity.showDialog(2);
            Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
        }
    }

    /**
     * Fallback runnable that shows the info dialog with only the title and description.
     */
    static final class Audio179792$18 implements Runnable
    {
        final AudioItem item;
        final Audio179792 activity;

        Audio179792$18(Audio179792 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run()
        {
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
     * Runnable that closes the progress dialog and reports that no track info could be obtained.
     */
    static final class Audio179792$19 implements Runnable
    {
        final Audio179792 activity;

        Audio179792$19(Audio179792 activity)
        {
            this.activity = activity;
        }

        @Override
        public final void run()
        {
            this.activity.removeDialog(3);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
