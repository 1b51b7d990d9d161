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
 * Activity for one playlist screen. It acts as the adapter's row click and context menu listener,
 * and as the click listener of every control button wired in onCreate, so onClick tells them apart
 * by view id.
 */
public class Audio179855 extends MivorioActivity implements PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener, View.OnClickListener {

    private static boolean defaultFlag = true;

    /**
     * Static, so all instances of this activity share one helper; shouldShowAds asks it whether
     * banners are enabled.
     */
    private static MivorioActivity.AdHelper adManager = new MivorioActivity.AdHelper();

    /**
     * Written only by applyThemeColors, and only when it receives a theme color other than -1; it
     * then becomes the background of the music_controls layout.
     */
    private int layoutBackgroundColor;

    /**
     * Mirror of the text last passed to setTrackTitleText, kept even when the title view is
     * missing. It is saved and restored across recreation, and the receiver compares it with the
     * no_track string to decide whether a stopped player blanks the title.
     */
    private String statusText;

    /**
     * Set when audioConnection connects and cleared in onDestroy, so most code null-checks it
     * before use; while set it is the service that actually plays, and its playlist may or may not
     * be this activity's playlist.
     */
    private AudioService audioService;

    /**
     * Feature switches read by onCreateItemContextMenu and onContextItemSelected; with these
     * starting values the row menu offers sharing and track info but not the ringtone,
     * notification or alarm entries.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item from the options menu instead of
     * pinning it to the action bar.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Created once and reused by showToast, so a new message replaces the text of the visible
     * toast instead of queueing a second one.
     */
    private Toast toast = null;

    /**
     * Group ids for row context menu entries; the entry's item id carries the track position, and
     * onContextItemSelected switches on the group to decide the action.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_INFO = 6;
    private static final int GROUP_DOWNLOAD = 11;
    private static final int GROUP_CACHE = 12;
    private static final int GROUP_CANCEL_CACHING = 13;
    private static final int GROUP_PLAY_NOW = 14;
    private static final int GROUP_PLAY_SELECTED = 15;
    private static final int GROUP_STOP_SELECTED = 16;
    private static final int GROUP_REMOVE_SELECTED = 17;
    private static final int GROUP_RESET_SELECTED = 18;
    private static final int GROUP_DELETE = 19;

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog: one dialog shows the
     * fetched track info, the other is the progress dialog shown while it is fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Keeps the controls in step with the playback service. Every broadcast is ignored unless the
     * service is currently playing this activity's playlist, so another screen's playback never
     * moves this seek bar or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {

                if ("com.mivorio.dev531164.app555919.broadcast.STATE_CHANGED".equals(action)) {

                    String stateString = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);

                    // A missing or unknown state extra is ignored.
                    if (stateString == null) return;
                    AudioService.PlaybackState state;
                    try {
                        // valueOf throws IllegalArgumentException for a name that is not a
                        // PlaybackState constant; the catch turns that into an early return so one
                        // bad broadcast leaves the UI untouched.
                        state = AudioService.PlaybackState.valueOf(stateString);
                    } catch (IllegalArgumentException e) {
                        return;
                    }

                    switch (state) {
                    // Preparing resets the position display to 0:00 and already shows the pause
                    // button, so the user can pause while the track is still loading.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        // The blinker is only started when the current time view has been cached,
                        // because its runnable toggles exactly that view; the view is made visible
                        // so the toggling begins from a shown state.
                        if (progressBlinker != null) {
                            if (currentTimeView != null) {
                                progressBlinker.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // Playing refreshes the whole control area through updatePlaybackUi, which
                    // also restarts the once-a-second progressUpdater loop.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null) {
                            if (currentTimeView != null) {
                                progressBlinker.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    // Paused keeps the last position on screen and stops the blinker, leaving the
                    // time view in whatever visibility the last tick gave it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) progressBlinker.stop();
                        break;

                    case Stopped:
                        // The seek bar reference is cleared in onStop and by other paths, so
                        // Stopped looks it up again before resetting it to zero.
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            if (currentTimeView != null) {
                                progressBlinker.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // A stopped player blanks the title unless it already shows the no_track
                        // text; for example "Listening to: Song" becomes "", while the no_track
                        // text stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;

                    default:
                        break;
                    }

                    // Rows are redrawn after every state change so the adapter can show the new
                    // state of the current track; recyclerView is assumed to be set, as onCreate
                    // does.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();

                } else if ("com.mivorio.dev531164.app555919.broadcast.POSITION_CHANGED".equals(action)) {

                    if (seekBar != null) {
                        // The service reports the position in the same units as the seek bar
                        // maximum set from getDuration, so it can be applied and formatted
                        // unchanged; a missing extra reads as 0.
                        int position = intent.getIntExtra("com.mivorio.dev531164.app555919.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }

                } else if ("com.mivorio.dev531164.app555919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.NOW_PLAYING_TEXT");
                    // Missing or empty text falls back to no_track; non-empty text is still
                    // replaced by "" while the service is stopped, unless the title already reads
                    // no_track, matching the Stopped case above.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                    setTrackTitleText(nowPlayingText);

                } else if ("com.mivorio.dev531164.app555919.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.mivorio.dev531164.app555919.broadcast.ERROR".equals(action)) {

                    String errorMessage = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.ERROR_MESSAGE");
                    // A null message leaves the current title in place instead of blanking it.
                    if (errorMessage != null) {
                        setTrackTitleText(errorMessage);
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
     * Applies the results of the playlist manager service. Loaded and expanded playlists are taken
     * from the manager's static current playlist, get the saved repeat and shuffle modes, and are
     * pushed to the adapter and the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev531164.app555919.Audio179855.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist field is replaced, so it compares the service's
                // playlist with the old one; a service without any playlist also counts, so it
                // will take the new one.
                boolean serviceRunning = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Modes come from preferences rather than the loaded file, so a mode changed after
                // the file was written wins.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist savedPlaylist = Audio179855_PlaylistManager.getCurrentPlaylist();
                // A null current playlist leaves the screen on whatever playlist it already had.
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // Writing the playlist back right after loading stores it with the mode values
                    // just applied.
                    savePlaylist();

                    if (serviceRunning) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlaybackUi();
                    // updatePlaybackUi does not touch the blinker, so a service that is already
                    // paused needs it stopped here.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (progressBlinker != null) {
                                progressBlinker.stop();
                            }
                        }
                    }
                }

            } else if ("com.mivorio.dev531164.app555919.Audio179855.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // When the manager reports that nothing could be loaded, the playlist is built
                // again from resources; that result arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();

            } else if ("com.mivorio.dev531164.app555919.Audio179855.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same installation steps as PLAYLIST_LOADED, without the save, since
                // expandPlaylist asks the manager to save after expanding; the refresh progress is
                // hidden even when no playlist came back.
                boolean serviceRunning = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist savedPlaylist = Audio179855_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (serviceRunning) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                hideRefreshProgress();

            } else if ("com.mivorio.dev531164.app555919.Audio179855.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev531164.app555919.Audio179855.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusString = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant, so
                    // the manager must send one of its names; only ERROR_EXPANDING changes the UI,
                    // by ending the refresh progress.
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

    /**
     * Phase of the blink: each tick shows the time view if this is true, hides it otherwise, then
     * flips the flag.
     */
    private boolean blinkVisible = false;

    // Toggles the current time on and off while playback is paused or stopped
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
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
     * Builds share text for a track. With a title, the artist, album and year that are non-empty
     * follow in brackets, separated by commas: title "Song", artist "Band" and year "1999" give
     * "Song (Band, 1999)". Remote items add a space and their uri. Without a title the uri alone
     * is used. The result is always wrapped in the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String playingText = "";
        if (item != null) {
            String songTitle = item.title;
            if (songTitle != null && songTitle.length() > 0) {
                playingText = songTitle;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    playingText += " (";
                    if (hasArtist) {
                        playingText += artist;
                        if (hasAlbum) {
                            playingText += ", " + album;
                        }
                        if (hasYear) {
                            playingText += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            playingText += album;
                            if (hasYear) {
                                playingText += ", " + year;
                            }
                        } else if (hasYear) {
                            playingText += year;
                        }
                    }
                    playingText += ")";
                }
                if (item.isRemote()) {
                    if (playingText.length() > 0) playingText += " ";
                    playingText += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    playingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, playingText);
    }

    /**
     * Hands the current playlist to the manager through its static setter rather than the intent;
     * only the file name travels as an extra, so the setter must run before the service is
     * started.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev531164.app555919.Audio179855.PlaylistManager.action.SAVE",
                null,
                this,
                Audio179855_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179855_playlist.json");
        Audio179855_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to read the saved playlist file, passing a maximum age in milliseconds; the
     * outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.mivorio.dev531164.app555919.Audio179855.PlaylistManager.action.LOAD",
                null,
                this,
                Audio179855_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179855_playlist.json");
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Connection to the playback service, requested from onStart and from playTrackAt; it is
     * released in onStop.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {

            // The binder holds a reference to the service rather than the service itself. The cast
            // assumes only ServiceBinder is ever returned for this connection.
            ServiceBinder audioBinder = (ServiceBinder) binder;
            audioService = (AudioService) audioBinder.serviceRef.get();

            // Marks the binding as complete, so playTrackAt refreshes the UI directly instead of
            // binding again.
            serviceBound = true;

            updatePlaybackUi();

            // audioService is dereferenced without a null check here, so the binder's reference
            // must still hold the service when this callback runs.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) progressBlinker.stop();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks takes this playlist without starting playback; autoplay
                // stays off so connecting alone never starts sound.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {

                    playlist = servicePlaylist;

                    audioService.retryCount = 0;

                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(servicePlaylist);
                }
                // A pending reload starts the first track once the service exists, then clears the
                // flag so it runs once.
                if (pendingReload) {
                    playTrackAt(0);
                    pendingReload = false;
                }
            }

            // update some initial state
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }

    };

    /**
     * Uri of the last live stream whose metadata lookup reported a failure; onPrepareDialog skips
     * the lookup for that uri. It is set by TrackInfoLoadListener.onLoadError, read across
     * threads, hence volatile, and kept in saved instance state.
     */
    volatile String lastBadHtml;

    /**
     * True for any non-null url other than the last failed one, so a null uri is treated like a
     * failed one.
     */
    private boolean isNotLastBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Connection to the cache service; on connect it stores the service and asks it to play from
     * the named cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder audioBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) audioBinder.serviceRef.get();
            cacheBound = true;
            cacheService.requestPlay("Audio179855_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The pending loader is dropped when the cache service goes away.
            pendingTask = null;
        }

    };

    private AudioCacheService cacheService;

    private PlaylistLoader pendingTask;

    /**
     * Moves the seek bar and time text once a second. It posts itself again only while the service
     * is playing, so pausing, stopping or a cleared seek bar ends the loop; a position of -1 shows
     * 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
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
     * True only when the service's playlist is the same playlist as this activity's, as judged by
     * isSameAs; most controls use it to choose between steering the service and moving the local
     * cursor.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    // Hands the new playlist to the service, keeping the track it is currently on
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service has no playlist yet, the new one is handed over directly with no index
        // mapping.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Mapping is skipped when the service's playlist already matches the current
                // playlist field; otherwise only a playlist that isSameAs the new one is synced,
                // and any other service playlist is left untouched by the early return.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only if it still points at the item being
                    // played; otherwise the item is looked up in the new list, first as an item
                    // and then by uri. For example, a track at index 3 of the old order that sits
                    // at index 5 in the new list leaves the service on index 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index of -1 or out of range leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's player state so the list and the controls
                // show the same state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Applies a repeat mode to the service and the playlist, redraws the indicator and stores the
     * mode under REPEAT_MODE, where loadRepeatMode reads it; commit writes synchronously. Null or
     * empty messages show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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

    /**
     * Applies a shuffle mode. The activity's list is shuffled first; the service's list is
     * shuffled only if its order differs from that list, so when both fields hold the same
     * instance it is shuffled once. Switching back to SEQUENTIAL only changes the mode here and
     * does not reorder either list.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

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

    /**
     * Shows a message through the single reused toast; null or empty messages are dropped.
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
     * SHUFFLE keeps the icon already set and only applies the active tint; SEQUENTIAL and any
     * other mode reset the icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(defaultTintColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                button.setColorFilter(themeTintColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(defaultTintColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon; ALL_TRACKS and ONE_TRACK get the active tint, OFF and
     * other values the inactive one. In ALL_TRACKS the second setColorFilter replaces the first,
     * so only themeTintColor stays applied.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(defaultTintColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(themeTintColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                imageView.setColorFilter(themeTintColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(defaultTintColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Both tints share one starting value until applyThemeTint replaces them from the theme.
     */
    private int themeTintColor = -536870913;
    private int defaultTintColor = -536870913;

    /**
     * Chooses the active tint, either given or, for -1, the text color of the toolbar theme, then
     * derives the inactive tint from it. Buttons, title and times get the active tint; shuffle and
     * repeat get the inactive one until their update methods recolor them.
     */
    private void applyThemeTint(int tint) {
        if (tint != -1) {
            themeTintColor = tint;
        } else {
            // A theme id of 0 means the attribute did not resolve, and the previous tint is kept.
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                themeTintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        }
        defaultTintColor = themeTintColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            defaultTintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), themeTintColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) playButton.setColorFilter(themeTintColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setColorFilter(themeTintColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setTextColor(themeTintColor);

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setTextColor(themeTintColor);

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setColorFilter(themeTintColor, PorterDuff.Mode.SRC_IN);

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) nextButton.setColorFilter(themeTintColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setColorFilter(defaultTintColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setColorFilter(defaultTintColor, PorterDuff.Mode.SRC_IN);

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setTextColor(themeTintColor);
    }

    /**
     * Called by the base activity with theme colors; -1 leaves the controls background as it was,
     * while the tint is always applied, with -1 meaning a tint derived from the theme.
     */
    @Override
    protected void applyThemeColors(int themeColor, int themeTint) {
        if (themeColor != -1) {
            layoutBackgroundColor = themeColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(layoutBackgroundColor);
            }
        }
        applyThemeTint(themeTint);
    }

    /**
     * Request to start the first track once the list and the service are ready; onCreate resets it
     * to false and both consumers clear it after use.
     */
    private boolean pendingReload;

    /**
     * Creates the adapter on first use or gives the existing one the current playlist, then
     * scrolls to the row saved by savePlaybackPosition.
     */
    private void refreshTrackList() {
        if (recyclerView != null) {

            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter == null) {
                adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio179855);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter audioAdapter = (PlaylistAdapter) adapter;
                if (audioAdapter != null) {
                    audioAdapter.setPlaylist(playlist);
                }
            }

            // getPreferences is this activity's own preference file, separate from the shared file
            // that holds the repeat and shuffle modes.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (pendingReload && playlist != null && audioService != null) {

                // A pending reload starts track 0 if the service is stopped, or paused on another
                // playlist; a pause on this playlist is kept.
                boolean serviceRunning = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceRunning)) {
                    playTrackAt(0);
                }
                pendingReload = false;
            }
        }
    }

    /**
     * Binding state: serviceBound turns true only in onServiceConnected, while
     * serviceBindRequested turns true when bindService is called, which stops onStart from binding
     * twice before the connection arrives.
     */
    private boolean cacheBound;
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Receivers exist only between onStart and onStop; a null field means not registered.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Refreshed from preferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    @Override
    public String[] getActivityClasses() {
        // Activity class names come from a resource array supplied to the base activity.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitle() {
        return "Audio";
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1) for a row already gone, are
     * ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            Analytics.logEvent("Audio", "Play", "Audio179855");
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play always hands the service this playlist and starts at the playlist's current
                // index, or 0 without a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    Analytics.logEvent("Audio", "Play", "Audio179855");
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
                // Previous and next go through the service only when it plays this playlist;
                // otherwise they just move the local cursor and redraw the list without playing
                // anything.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the stored mode, not the playlist, so it follows the last saved
                // choice.
                Playlist.ShuffleMode mode = loadShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    setPlaylistMode(mode, getString(R.string.audio_shuffle_is_on));
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    setPlaylistMode(mode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // the new mode.
                Playlist.RepeatMode mode = loadRepeatMode();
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
    }

    /**
     * Shows an OK and Cancel dialog; both buttons call the same listener, which tells them apart
     * by its which argument, and dismissing the dialog by other means calls cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
        .setPositiveButton(android.R.string.ok, confirmListener)
        .setNegativeButton(android.R.string.cancel, confirmListener)
        .setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Brings the seek bar, times and play or pause buttons in line with the service. The bar is
     * enabled only while the service plays this playlist. When prepared, its maximum becomes the
     * duration and -1 values show 0:00; when not prepared, only the progress is reset.
     */
    private void updatePlaybackUi() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {

                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {

                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when no title view is cached, which playTrackAt
                    // and onStop arrange by clearing it.
                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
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

                    // Starts the once-a-second progress loop; it keeps posting itself while
                    // playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on each call. Only user drags seek, and only
                // while this playlist is playing; the time text follows the thumb as long as the
                // service exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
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

                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Asks the shared helper whether ads are enabled for this screen.
     */
    @Override
    protected boolean shouldShowAds() {
        return adManager.isEnabled(this, "none");
    }

    /**
     * Exactly one of play and pause is visible; pause shows only when playing is requested and the
     * service plays this playlist, so another playlist's playback shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Contents of the track info dialog, filled by the fetch callbacks and read by
     * onPrepareDialog. They are saved in onSaveInstanceState so the dialog reappears after
     * recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    View trackInfoView;
    /**
     * Item whose info is being fetched; non-null also means the progress dialog must fetch again
     * after recreation.
     */
    AudioItem trackInfoItem;
    /**
     * Running fetch, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    Cancellable trackInfoTask;

    int appNameId = -1;

    /**
     * Codes that serve both as pendingType values and as permission request codes, so
     * onRequestPermissionsResult can tell which sound type was asked for; REQUEST_WRITE_SETTINGS
     * is the activity result code of the system settings screen.
     */
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Sound type and track position of a set-as-sound request waiting for a permission; -1 means
     * none. Every outcome path resets both.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    /**
     * Records the request, then acts at once if storage writing is already granted; otherwise it
     * asks for the permission, after a rationale dialog when the platform wants one, and the
     * answer arrives in onRequestPermissionsResult.
     */
    private void requestStoragePermission(final int type, int index) {

        pendingType = type;
        pendingIndex = index;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingType = -1;
                            pendingIndex = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            // pendingType is used as the request code, so the result callback maps
                            // it back to the sound type.
                            ActivityCompat.requestPermissions(Audio179855.this,
                                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingType);
                            break;
                        default:
                            pendingType = -1;
                            pendingIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }

        } else {
            // With the permission already held, the matching sound type is set at once and the
            // pending request is cleared.
            switch (type) {
            case PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE:
                setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM:
                setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Below API level 23 (Build.VERSION_CODES.M) write-settings access needs no runtime grant, so
     * the check passes.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * Records the request and offers to open the system write-settings screen for this package;
     * the return is handled in onActivityResult, and any refusal clears the pending request.
     */
    private void requestWriteSettingsPermission(final int type, int index) {

        pendingType = type;
        pendingIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingType = -1;
                    pendingIndex = -1;
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    Intent permIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    permIntent.setData(Uri.parse("package:com.mivorio.dev531164.app555919"));
                    startActivityForResult(permIntent, REQUEST_WRITE_SETTINGS);
                    break;
                default:
                    pendingType = -1;
                    pendingIndex = -1;
                    break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    /**
     * On return from the settings screen the grant itself is checked rather than resultCode; if
     * granted, the recorded request moves on to the storage permission step, otherwise it is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    requestStoragePermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Grants are read from the first result; a denial sets nothing. The pending request is cleared
     * on every path, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }
        case PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }
        case PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        }
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Checks, in this order, that external storage is mounted, that a playlist and a valid item
     * exist, that the item is not a live stream and, for ringtones, that the device has telephony;
     * then SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
     */
    private void setTrackAsSound(final int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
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
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE blocks ringtone
     * entries.
     */
    @SuppressWarnings("static-method")
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Builds the row menu for a valid position. Each entry stores the position as its item id,
     * which onContextItemSelected reads back; the track info entry is offered only when the row
     * has an item.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {

        if (playlist != null && playlist.isValidIndex(position)) {

            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Display name of a RingtoneManager sound type for error messages; any other type throws, so
     * callers pass only the three types below.
     */
    private String getSoundTypeName(int type) {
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
     * Playlist shown by this screen; it may be the same instance the service plays after
     * onServiceConnected or syncServicePlaylist.
     */
    private Playlist playlist;
    /**
     * Whether the track resource arrays must be expanded by the playlist manager; it decides
     * between manager loading and building the playlist in onCreate, and is saved across
     * recreation.
     */
    private boolean playlistExpandable;

    @Override
    public boolean onContextItemSelected(MenuItem menu) {

        boolean result;

        // -1 when the menu item is not tied to a track
        int index = menu.getItemId();
        if (index != -1) {
            int groupId = menu.getGroupId();
            switch (groupId) {
            case GROUP_RINGTONE:
                // The enable flag is checked again because the entry could only exist if it was
                // set; the write-settings step comes before the storage step when it is not yet
                // granted.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
                    }
                }
                break;

            case GROUP_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION, index);
                    }
                }
                break;

            case GROUP_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM, index);
                    }
                }
                break;

            case GROUP_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String playingText = buildNowPlayingText(item);
                            if (playingText.length() == 0) {
                                playingText = getString(R.string.listening_to, AdsConfig.getAppName(this, appNameId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, playingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Download and cache differ only in the autoplay argument: true here, false for cache,
            // matching the AUTOPLAY extra of the intent used when the cache service is not bound.
            case GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(item.uri, false, true);
                        } else {
                            Intent intent = new Intent(
                                    "com.mivorio.dev531164.app555919.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev531164.app555919.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        Analytics.logEvent("Audio", "Play", "Audio179855");
                    }
                }
                break;

            case GROUP_CACHE:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    // Only downloadable items that are not live streams are cached.
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(item.uri, false, false);
                        } else {
                            Intent intent = new Intent(
                                    "com.mivorio.dev531164.app555919.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev531164.app555919.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case GROUP_CANCEL_CACHING:
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;

            case GROUP_PLAY_NOW:
                playTrackAt(index);
                Analytics.logEvent("Audio", "Play", "Audio179855");
                break;

            case GROUP_PLAY_SELECTED:
                playTrackAt(index);
                Analytics.logEvent("Audio", "Play", "Audio179855");
                break;

            // Stop, remove and reset act only on the row that is the current track of the playlist
            // the service plays; stop sends the pause action, remove sends the stop action.
            case GROUP_STOP_SELECTED:
                if (audioService != null && playlist != null) {
                    boolean activeSelected = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (activeSelected) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;

            case GROUP_REMOVE_SELECTED:
                if (audioService != null && playlist != null) {
                    boolean activeSelected = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (activeSelected) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;

            // Reset rewinds the playing track and clears its stored cache progress; for any other
            // row only the cache progress is cleared, and the list is redrawn only if something
            // changed.
            case GROUP_RESET_SELECTED:
                if (audioService != null && playlist != null) {
                    boolean activeSelected = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    boolean updated = false;
                    RecyclerView.Adapter adapter;
                    if (activeSelected) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        updated = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                            updated = true;
                        }
                    }
                    if (updated) {
                        adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;

            case GROUP_DELETE:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(item.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.mivorio.dev531164.app555919.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            // Stores the item and shows the progress dialog; the fetch itself starts in
            // onPrepareDialog.
            case GROUP_INFO:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        item.type.isLiveStream();
                        trackInfoItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menu);
            }
            // Every handled group reports the item as consumed.
            result = true;
        } else {
            result = super.onContextItemSelected(menu);
        }
        return result;
    }

    /**
     * Set in onCreate; several methods use recyclerView without a null check and rely on this.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Whether the options menu keeps the refresh item; true for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Moves the playlist cursor, then asks the adapter for the item at the same index; without an
     * item or a service nothing plays. The service gets this playlist and a play intent for the
     * index.
     */
    private void playTrackAt(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {

                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX", index);
                startService(intent);

                // Clearing the cached title view makes updatePlaybackUi rewrite the title for the
                // new track.
                trackTitleView = null;

                // If the service is not bound yet, the same play intent is used to bind, and
                // onServiceConnected refreshes the UI.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Builds the screen: inflates the controls, wires the buttons, restores saved state, then
     * either waits for the playlist manager, asks it to load, or builds the playlist directly.
     * Theme tints are applied last, once every view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Audio179855_activity_title);

        // With NO_ID the inflated controls keep their own root id, so later lookups of
        // R.id.music_controls find the inflated layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // the list's own size does not depend on its contents
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoreTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Every key read here must match the key written in onSaveInstanceState, including
            // LastBad7Html and GettingTrackInfo.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoreTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A recreated activity never carries over a pending reload.
        pendingReload = false;

        // If the manager is busy, its broadcast will deliver the playlist later. Otherwise an
        // expandable playlist is loaded through the manager, and a plain one is built here from
        // the resource arrays.
        if (!Audio179855_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio179855_track_types, R.array.Audio179855_track_files);

            if (playlistExpandable) {

                needRefreshAction = true;
                // The maximum age is 86,400,000 ms, that is 24 hours, unless a track info dialog
                // is being restored, in which case 0 is passed.
                long maxAgeMillis = (!showingTrackInfo && !restoreTrackInfo) ? 86400000L : 0L;
                loadPlaylist(maxAgeMillis);

            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio179855/playlist_555919_531164_179855";
                Playlist.PlaylistExpander sourcedExpander = expander.fromResources(this,
                        R.array.Audio179855_track_files,
                        R.array.Audio179855_track_titles,
                        R.array.Audio179855_track_descriptions,
                        R.array.Audio179855_track_types);
                sourcedExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                sourcedExpander.shuffleMode = loadShuffleMode();
                sourcedExpander.repeatMode = loadRepeatMode();
                sourcedExpander.activityClassName = getClass().getName();
                playlist = sourcedExpander.build();
                refreshTrackList();
            }

        } else {

            // A fresh start while the manager is busy computes the expandable flag itself; a
            // recreated activity keeps the restored values.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio179855_track_types, R.array.Audio179855_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Progress is shown only for expansion, not for a plain load.
            if (Audio179855_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks for the tint to be derived from the toolbar theme.
        applyThemeTint(-1);
    }

    /**
     * Managed dialogs are created once per id until removeDialog. The info dialog keeps its view
     * in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can read its scroll
     * position; closing it clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    showingTrackInfo = false;
                }
            }).create();
            break;

        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    // Cancelling without a running task leaves the dialog registered.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * Saves the track info state; the scroll offset is read from the live dialog only while it is
     * showing, otherwise the last stored offset is written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Always called after onStart() and before onResume()
    }

    /**
     * Returning to the screen re-reads the manager's status: an expanded playlist is expanded
     * again, a saved one is loaded if at most 24 hours (86,400,000 ms) old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio179855_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Binds the playback service and registers the three receivers, each only if not already done;
     * onStop undoes both, so they exist only while the activity is started.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!serviceBindRequested) {
                serviceBindRequested = true;
                Intent intent = new Intent(
                        "com.mivorio.dev531164.app555919.audio.action.START",
                        null,
                        this,
                        AudioService.class);
                intent.putExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
                // BIND_AUTO_CREATE creates the service if it is not running.
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter controlFilter = new IntentFilter("com.mivorio.dev531164.app555919.broadcast.STATE_CHANGED");
            controlFilter.addAction("com.mivorio.dev531164.app555919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            controlFilter.addAction("com.mivorio.dev531164.app555919.broadcast.POSITION_CHANGED");
            controlFilter.addAction("com.mivorio.dev531164.app555919.broadcast.TRACK_CHANGED");
            controlFilter.addAction("com.mivorio.dev531164.app555919.broadcast.ERROR");
            controlFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) registerAppReceiver(audioServiceReceiver, controlFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev531164.app555919.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) registerAppReceiver(ringtoneReceiver, ringtoneFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev531164.app555919.Audio179855.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev531164.app555919.Audio179855.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev531164.app555919.Audio179855.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev531164.app555919.Audio179855.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev531164.app555919.Audio179855.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) registerAppReceiver(playlistReceiver, playlistFilter);
        }

        // The UI is refreshed at once; if the service connects later, onServiceConnected refreshes
        // it again.
        updatePlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the scroll row and the player state every time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackPosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels any running track info fetch and drops the service reference, so late callbacks see
     * no service.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if (progressBlinker != null) progressBlinker.stop();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private CacheSyncTask cacheSyncTask;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Background pass that brings cache records in line with the playlist and the player. Saved
     * entries whose file is gone, or every saved entry when caching is off, are unmarked. With a
     * service, stale PLAYING or STREAMING states become STOPPED, queued items start downloading if
     * auto download is on, and the current item gets PLAYING, STREAMING or PAUSED. The activity
     * field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio179855 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object object) {
            Boolean changed = (Boolean) object;
            if (!isCancelled()) {
                // The Boolean from doInBackground is unboxed; the list is redrawn only if a record
                // changed and the task was not cancelled.
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] args) {

            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {

                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // Without a playback service only the saved flags are reconciled.
                if (activity.audioService == null) {
                    int end = activity.playlist.size();
                    for (int i = 0; i < end && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.saved) {
                                    boolean activeDownload = false;
                                    // A saved entry stays saved only while caching is on and its
                                    // file still exists at the cache path.
                                    if (keepCached) {
                                        if (activity.cacheService != null && uri != null && uri.length() > 0) {
                                            File file = new File(activity.cacheService.getPath(uri));
                                            if (file.exists()) {
                                                activeDownload = true;
                                            } else {
                                                activeDownload = false;
                                            }
                                        }
                                    }
                                    if (!activeDownload) {
                                        activity.cacheService.setSaved(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {

                    boolean serviceRunning = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item stands in for the
                    // current one when matching rows.
                    AudioItem current = serviceRunning ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int end = activity.playlist.size();
                    for (int i = 0; i < end && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {

                            String uri = item.uri;
                            boolean isCurrent = item.matches(current);

                            if (activity.cacheService.contains(uri)) {

                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.saved) {
                                    boolean activeDownload = false;
                                    if (keepCached) {
                                        if (activity.cacheService != null && uri != null && uri.length() > 0) {
                                            File file = new File(activity.cacheService.getPath(uri));
                                            if (file.exists()) {
                                                activeDownload = true;
                                            } else {
                                                activeDownload = false;
                                            }
                                        }
                                    }
                                    if (!activeDownload) {
                                        activity.cacheService.setSaved(uri, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items are downloaded without autoplay, and only when
                                // downloadable and not live streams.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    // A row still marked as playing or streaming is reset unless
                                    // it is the service's current item on this playlist.
                                    if (!serviceRunning || !isCurrent) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current row's state is set from the player whether or not it had
                            // a cache record.
                            if (serviceRunning && isCurrent) {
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
                }
            }
            return new Boolean(changed);
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache pass, unbinds, unregisters the receivers and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio179855_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        // Dropping the seek bar makes progressUpdater stop at its next tick, and the next
        // updatePlaybackUi looks both views up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Set when progress was requested before the menu existed; onCreateOptionsMenu applies it, and
     * it is saved across recreation.
     */
    private boolean progressPending;

    private MenuItem refreshItem;

    /**
     * Replaces the refresh item with a progress view, or remembers the request until the menu is
     * created.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        progressPending = false;
    }

    /**
     * Stores the first fully visible row, 0 when none, plus the playlist's player state and
     * current index in this activity's preferences.
     */
    private void savePlaybackPosition() {

        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * Reads REPEAT_MODE from the shared preference file, defaulting to OFF; an unknown stored name
     * makes valueOf throw. The playlist and service fallbacks run only when the preference file is
     * unavailable.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);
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
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);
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
     * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards. A
     * bare playlist carrying the path, expand mode, saved modes and activity class goes through
     * the static setter, the resource ids through extras, and refresh progress shows until
     * PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {

        Intent intent = new Intent(
                "com.mivorio.dev531164.app555919.Audio179855.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio179855_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio179855/playlist_555919_531164_179855";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.activityClassName = this.getClass().getName();
        Audio179855_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio179855_track_files);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio179855_track_titles);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio179855_track_descriptions);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio179855_track_types);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179855_playlist.json");
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    /**
     * The time views are looked up lazily and cached; a missing view silently drops the text.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the title view is missing, so saved state still holds the
     * latest title.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Created with the activity on the main thread, so posted runnables run there; used to remove
     * the progress dialog and show fetched info.
     */
    private final Handler handler = new Handler();

    /**
     * Runs on every showDialog. The info dialog fills each section and hides sections with empty
     * text. The progress dialog starts the fetch for trackInfoItem, so a recreated activity that
     * shows it again fetches again.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {

        case DIALOG_TRACK_INFO:
            if (showingTrackInfo && trackInfoView != null) {
                TextView text;
                View heading;
                View line;

                text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // An empty title shows the track_has_no_title text instead of a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text.setText(trackInfoTitle);
                    } else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll offset is applied in a posted runnable, after the
                            // description has been laid out, so it can reach that far.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
            }
            break;

        case DIALOG_GETTING_TRACK_INFO:

            final AudioItem item = trackInfoItem;
            if (item != null) {

                final boolean isLive = item.type.isLiveStream();

                // Live streams get stream statistics, unless their uri is the last one that
                // failed, in which case empty metadata is shown at once.
                if (isLive) {

                    if (isNotLastBadHtml(item.uri)) {
                        trackInfoItem = item;
                        MetadataFetchTask metadataTask = new MetadataFetchTask(new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackMetadata result) {
                                showTrackInfo(item, result);
                            }
                        });
                        trackInfoTask = metadataTask;
                        metadataTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }

                } else {
                    trackInfoItem = item;
                    // For files, the tag title wins over the playlist title when non-empty, the
                    // stream statistics section is emptied and the scroll is reset before the info
                    // dialog opens.
                    TrackInfoListener tagsListener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackMetadata tags) {
                            if (tags == null) tags = TrackMetadata.empty();
                            String title = tags.getSongTitle(), artist = tags.artist, album = tags.album, year = tags.year;
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                            trackInfoArtist = artist;
                            trackInfoAlbum = album;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(tagsListener);
                        trackInfoTask = assetTask;
                        try {
                            String uri = item.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            // An asset name is prefixed with the playlist folder when there is
                            // one: folder "music" and uri "a.mp3" open "music/a.mp3".
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                uri = assetFolder + "/" + uri;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(uri);
                            assetTask.execute(fd);
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            });
                        }
                    } else {
                        StreamInfoTask urlTask = new StreamInfoTask(tagsListener);
                        trackInfoTask = urlTask;
                        urlTask.execute(item.uri);
                    }
                }
            } else {
                // Without an item there is nothing to fetch; the progress dialog is removed the
                // same way.
                if (handler != null) handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
            break;
        }
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes; unknown repeat
     * values check off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = loadShuffleMode();
                int itemId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = subMenu.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = loadRepeatMode();
                int itemId;
                switch (mode) {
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
                MenuItem modeItem = subMenu.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the options menu, pins or removes the share item and keeps the refresh item only
     * for expandable playlists, applying progress that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater optionsMenuInflater = getMenuInflater();
        optionsMenuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(optionsMenuInflater, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = true;
        switch (itemId) {
        // Shuffle entries apply the mode but report unhandled, so the superclass also sees them;
        // repeat entries are handled only when a playlist exists.
        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
            break;

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

        // Refresh saves the scroll row first, then rebuilds the playlist through the manager.
        case R.id.refresh:
            savePlaybackPosition();
            expandPlaylist();
            Analytics.logEvent("Audio", "Refresh", "Audio179855");
            Analytics.logEvent("Audio", "Refresh", null);
            break;

        case R.id.share:
            String playingText = "";
            // Share text comes from the prepared service's title, plus the uri of a remote item;
            // otherwise from the playlist's current item; if still empty, from the app name.
            if (audioService != null && audioService.isPrepared()) {
                String titleText = audioService.getNowPlayingText();
                if (titleText != null && titleText.length() > 0 && !titleText.equals(getString(R.string.no_track))) {
                    playingText = getString(R.string.listening_to, titleText);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null) {
                    if (currentItem.isRemote()) {
                        if (playingText.length() > 0) {
                            playingText += " ";
                        }
                        playingText += currentItem.uri;
                    }
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                playingText = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (playingText.length() == 0) {
                playingText = getString(R.string.listening_to, AdsConfig.getAppName(this, appNameId));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, playingText);
            startActivity(intent);
            handled = true;
            break;

        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;

        default:
            handled = false;
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Shows stream statistics for a live item; it may be called off the main thread, so all dialog
     * work is posted to the handler. With metadata the title gets two line separators and the song
     * title, giving "Radio" then a blank line then "Song"; without it only the item title shows
     * and the statistics section stays empty.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                if (metadata == null || metadata == TrackMetadata.empty()) {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                } else {
                    String newline = System.getProperty("line.separator");
                    if (metadata.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = "";
                    // A status of 0 reads offline and any other value online; each statistic goes
                    // on its own line.
                    trackInfoShoutcast += (metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline;
                    trackInfoShoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline;
                    trackInfoShoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline;
                    trackInfoShoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline;
                    trackInfoShoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
                }
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";

                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;

                showDialog(DIALOG_TRACK_INFO);

                if (isNotLastBadHtml(item.uri)) {
                    Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
                } else {
                    Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Callback for live stream metadata. A null result records the item's uri as the last failure
     * before showing what is known.
     */
    final class TrackInfoLoadListener implements TrackInfoListener {
    	final Audio179855 activity;
    	final AudioItem item;

    	TrackInfoLoadListener(Audio179855 activity, AudioItem item) {
    		this.activity = activity;
    		this.item = item;
    	}

    	@Override
    	public final void onTrackInfo(TrackMetadata trackMetadata) {
    		if (trackMetadata == null) onLoadError(item.uri, -1);
    		activity.showTrackInfo(item, trackMetadata);
    	}

    	/**
    	 * Only states -3 and -1 record the uri; other states leave lastBadHtml unchanged.
    	 */
    	public final void onLoadError(String html, int state) {
    		switch (state) {
    		case -3:
    		case -1:
    			activity.lastBadHtml = html;
    			break;
    		}
    	}
    }

    /**
     * Callback that fills the dialog from file tags: the playlist title is kept, while artist,
     * album and year come from the metadata or are emptied when it is null.
     */
    final class TrackMetadataCallback implements TrackInfoListener {
    	final Audio179855 activity;
    	final AudioItem item;

    	TrackMetadataCallback(Audio179855 activity, AudioItem item) {
    		this.activity = activity;
    		this.item = item;
    	}


    	@Override
    	public final void onTrackInfo(TrackMetadata mediaMetadata) {
    		activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
    		activity.trackInfoTitle = item.title;
    		if (mediaMetadata != null) {
    			activity.trackInfoArtist = mediaMetadata.artist;
    			activity.trackInfoAlbum = mediaMetadata.album;
    			activity.trackInfoYear = mediaMetadata.year;
    		} else {
    			activity.trackInfoArtist = "";
    			activity.trackInfoAlbum = "";
    			activity.trackInfoYear = "";
    		}
    		activity.trackInfoShoutcast = "";
    		activity.trackInfoDescription = item.description;
    		activity.showingTrackInfo = true;
    		activity.showDialog(DIALOG_TRACK_INFO);
    		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    	}

    }

    /**
     * Fallback run when an asset descriptor could not be read; it shows the dialog with only the
     * playlist title and description.
     */
    final class TrackInfoErrorTask implements Runnable {
    	final Audio179855 activity;
    	final AudioItem item;

    	TrackInfoErrorTask(Audio179855 activity, AudioItem item) {
    		this.activity = activity;
    		this.item = item;
    	}

    	@Override
    	public final void run() {
    		activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
    		activity.trackInfoTitle = item.title;
    		activity.trackInfoArtist = "";
    		activity.trackInfoAlbum = "";
    		activity.trackInfoYear = "";
    		activity.trackInfoShoutcast = "";
    		activity.trackInfoDescription = item.description;
    		activity.showingTrackInfo = true;
    		activity.showDialog(DIALOG_TRACK_INFO);
    		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    	}
    }

    /**
     * Ends the fetch with a toast instead of an info dialog.
     */
    final class TrackInfoToastTask implements Runnable {
    	final Audio179855 activity;

    	TrackInfoToastTask(Audio179855 activity) {
    		this.activity = activity;
    	}

    	@Override
    	public final void run() {
    		activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
    		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    	}

    }
}
