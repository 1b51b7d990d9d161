/*
 * Drives an audio player screen: a RecyclerView of playlist tracks above play, pause, skip,
 * shuffle, repeat and seek controls. Playback runs in a bound AudioService; the activity sends it
 * intents, learns its state through broadcasts and a one-second position poll, and shares one
 * Playlist object with it when both hold the same list. Playlists are loaded, expanded and saved
 * by Audio179789_PlaylistManager, which replies by broadcast. onCreate builds the view and starts
 * loading, onStart binds and registers receivers, and onStop saves, unbinds and unregisters.
 * Per-track menus fetch track info, set system sounds after permission prompts, share, or manage
 * cached downloads.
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

public class Audio179789 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean firstRun = true;
    /**
     * Static, so every instance of this activity asks the same helper; shouldShowAds is its only
     * reader here.
     */
    private static MivorioActivity.AdHelper adHelper = new MivorioActivity.AdHelper();
    /**
     * Vertical scroll offset of the track-info dialog's scroll view. onSaveInstanceState captures
     * it only while the dialog is showing, onCreate restores it with a default of 0, showTrackInfo
     * resets it to 0 for a new track, and onPrepareDialog scrolls back to it after layout.
     */
    int trackInfoScrollY;
    /**
     * These strings hold the text of the track-info dialog (id 2). They are written by
     * fillTrackInfo, GetInfoCallback and TrackInfoErrorRunnable, read by onPrepareDialog, and
     * copied into the saved-state bundle so the dialog can be rebuilt after recreation; a null or
     * empty value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while the progress dialog (id 3) is up. It must be set
     * before showDialog(3), because onPrepareDialog reads it to start the fetch; a non-null value
     * is saved under "GettingTrackInfo", and its presence in onCreate makes the playlist load
     * accept no cached age.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The fetch that is currently running for pendingTrackInfoItem; cancelling the progress dialog
     * or destroying the activity cancels it, and showTrackInfo clears it once results arrive.
     */
    Cancellable trackInfoTask;
    /**
     * Set by GetMetadataCallback.onError and compared by isNewHtmlUrl against an item's uri;
     * volatile so a value written on any thread is seen by the UI thread, and it is kept across
     * recreation under "LastBad7Html".
     */
    volatile String lastBadTrackInfoHtml;
    /**
     * Assigned by cacheConnection; while it is null, cache actions fall back to starting
     * AudioCacheService with an explicit intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private int controlsBackgroundColor;
    private CacheStatusTask cacheStatusTask;
    /**
     * True when the playlist comes from the manager service (loaded from file or expanded) rather
     * than being built directly from resource arrays; it decides whether onRestart reloads and
     * onStop saves the playlist file.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshTrackList or service connection starts track 0; onCreate clears
     * it, and both consumers clear it after use.
     */
    private boolean resumeAfterExpand;
    /**
     * Set when the framework asks for a non-configuration instance and cleared in onPause.
     */
    private boolean retainedForConfigChange;
    protected RecyclerView trackList;
    protected LinearLayoutManager trackLayoutManager;
    /**
     * The refresh entry of the options menu, or null when the menu is not built yet or has no
     * refresh entry; showProgress and hideProgress swap its action view for a spinner.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a showProgress request made before refreshItem existed, so onCreateOptionsMenu can
     * show the spinner once the menu is built; it is kept across recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry; it follows playlistExpandable
     * when the playlist is first set up.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment the track-info dialog is shown until its OK button or cancel;
     * onPrepareDialog fills the dialog only while this is set.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * The activity's playlist. After the service connects with an equal list, this field points at
     * the service's own instance, so index changes made by the service show up directly in the
     * track list.
     */
    private Playlist playlist;
    private AudioService audioService;
    private PlaylistLoader playlistLoader;
    private PlaylistManagerReceiver playlistReceiver;
    private SeekBar progressBar;
    private TextView elapsedText;
    private TextView totalText;
    private TextView titleText;
    private SetRingtoneReceiver ringtoneReceiver;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioServiceReceiver audioReceiver;
    private String statusText;
    /**
     * Passed to AdsConfig.getAppName to build the fallback share text when no track label is
     * available.
     */
    int appNameId = -1;
    /**
     * The pending sound type (1 ringtone, 2 notification, 3 alarm) and track position, carried
     * across the write-settings screen and the storage permission prompt; -1 in either means
     * nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One reusable Toast, so repeated mode changes replace the visible text instead of queuing
     * several toasts.
     */
    private Toast toast = null;
    /**
     * Default colors for controls, replaced by applyColors once the theme is resolved in onCreate
     * or applyThemeColors.
     */
    private int accentColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is true only between onServiceConnected and onStop or a disconnect;
     * bindRequested guards against a second bindService while the first bind is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Flags that gate the context menu entries and their handlers: the three system-sound entries
     * start off, sharing starts on, and shareMenuEnabled controls the share action in the options
     * menu.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the paused-state blink; flipped on every blinker tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the thread's default looper while the activity is constructed, so posted
     * runnables run on the UI thread; track-info results are posted through it before touching
     * dialogs.
     */
    private final Handler handler = new Handler();
    private BlinkTimer blinker;
    /**
     * Screen rotation recorded in onCreate, or -1 when the default display is unavailable.
     */
    private int displayRotation = -1;

    /**
     * The blinker's runnable alternates the elapsed-time label between visible and invisible on
     * each tick: with blinkVisible starting false the first tick hides it, the next shows it, and
     * so on. The blinker is started when playback pauses and stopped on play, prepare or stop.
     */
    public Audio179789() {
        blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (elapsedText != null) {
                    if (blinkVisible) {
                        elapsedText.setVisibility(View.VISIBLE);
                    } else {
                        elapsedText.setVisibility(View.INVISIBLE);
                    }

                    blinkVisible = blinkVisible ? false : true;
                }
            }
        });
    }

    /**
     * Builds share text as title, then a parenthesised list of the non-empty album, genre and year
     * joined by ", ", then the uri for remote items, all wrapped in the listening_to format.
     * Example: title "Song", album "A", no genre, year "1999" gives "Song (A, 1999)"; a remote
     * item adds " " and its uri. With no title the uri alone is used, and a null item formats an
     * empty label.
     */
    private String buildTrackLabel(AudioItem item) {
        String label = "";

        if (item != null) {
            label = item.title;

            if (label != null && label.length() > 0) {
                String album = item.album;
                String genre = item.genre;
                String year = item.year;
                boolean has_album = album != null && album.length() > 0;
                boolean has_genre = genre != null && genre.length() > 0;
                boolean has_year = year != null && year.length() > 0;

                // The parentheses are added only when at least one part exists, so a plain title
                // stays without an empty "()".
                if (has_album || has_genre || has_year) {
                    label = label + " (";

                    if (has_album) {
                        label = label + album;

                        if (has_genre) {
                            label = label + ", " + genre;
                        }

                        if (has_year) {
                            label = label + ", " + year;
                        }
                    } else if (has_genre) {
                        label = label + genre;

                        if (has_year) {
                            label = label + ", " + year;
                        }
                    } else if (has_year) {
                        label = label + year;
                    }

                    label = label + ")";
                }

                // Remote items carry their address so the recipient of the shared text can open
                // the stream.
                if (item.isRemote()) {
                    if (label.length() > 0) {
                        label = label + " ";
                    }

                    label = label + item.uri;
                }
            } else {
                // Without a title the label falls back to the uri, with no parenthesised details
                // and no second copy of the uri.
                String stream_url = item.uri;

                if (stream_url != null && stream_url.length() > 0) {
                    label = item.uri;
                } else {
                    label = "";
                }
            }
        }

        return getString(R.string.listening_to, label);
    }

    /**
     * Clears the fetch bookkeeping at once, then posts the UI work to the handler so results from
     * a background fetch reach the dialogs on the UI thread. The posted step removes the progress
     * dialog, fills the fields, resets the scroll offset, marks the info as showing and shows
     * dialog 2; removeDialog must come first so a later request recreates the progress dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    // The analytics label records whether this uri had already been recorded as a
                    // failing address.
                    if (isNewHtmlUrl(item.uri)) {
                        Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    // Entry point for the track info callbacks.
    static void deliverTrackInfo(Audio179789 activity, AudioItem item, TrackMetadata metadata) {
        // Forwards to showTrackInfo, which does the handler posting itself.
        activity.showTrackInfo(item, metadata);
    }

    /**
     * Fills the dialog fields for live streams. With real metadata (not the TrackMetadata.empty()
     * instance, compared by reference) the title gets two line breaks and the stream's current
     * song, and the stream section lists status, current and unique listeners, peak, maximum and
     * bitrate, one per line; status 0 reads as offline, anything else online. Otherwise the title
     * is the item's alone and the stream section is empty, which hides it. Artist, album and year
     * are cleared in both cases.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String separator = System.getProperty("line.separator");

            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.status != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                    metadata.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                    metadata.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                    metadata.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // Hands the given playlist to the audio service, keeping its current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist service_playlist = audioService.getPlaylist();

            if (service_playlist != null) {
                // Called before comparing playlists; the comparisons below follow it.
                Playlist.prepare();

                if (!service_playlist.matches(playlist)) {
                    if (!service_playlist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int index = service_playlist.getCurrentIndex();

                    // Example: the service's index is 4 but getItem(4) is no longer the playing
                    // item X; indexOf(X) in the new list gives, say, 7, and 7 becomes the current
                    // index. If X is not found by identity or uri, the index stays -1 and the
                    // current index is left as it was.
                    if (index == -1 || !AudioItem.areSame(service_playlist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current_item = audioService.getCurrentItem();

                        if (current_item != null) {
                            index = newPlaylist.indexOf(current_item);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current_item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // Only a valid index is applied, so -1 never overwrites the new list's own
                    // current position.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * True only when the cache service is bound, the uri is non-empty, and a file exists at the
     * path the cache assigns to that uri.
     */
    private boolean hasCachedFile(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * A background color of -1 keeps the current panel color; the theme color goes to applyColors,
     * where -1 means derive it from the toolbar theme.
     */
    @Override
    protected final void applyThemeColors(int backgroundColor, int themeColor) {
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout panel = (LinearLayout) findViewById(R.id.music_controls);

            if (panel != null) {
                panel.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyColors(themeColor);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                // Only a real item gets its title as header and a track-info entry; otherwise a
                // generic header is used.
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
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
    public final void onItemClick(int position) {
        // Negative positions, which adapters use for no position, are ignored.
        if (position >= 0) {
            playTrack(position);
            Analytics.logEvent("Audio", "Play", "Audio179789");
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

    /**
     * The accent comes from themeColor, or when it is -1 from the toolbar theme's text color; if
     * that theme cannot be resolved, the previous accent is kept. The inactive color is derived
     * from the accent through the toolbar theme, or equals the accent without one. Transport
     * buttons, the title and both time labels take the accent; shuffle and repeat start inactive
     * here and are recolored per mode by updateShuffleIcon and updateRepeatIcon.
     */
    private void applyColors(int themeColor) {
        if (themeColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            accentColor = themeColor;
        }

        inactiveColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);

        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);

        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView track = (TextView) findViewById(R.id.track_title);

        if (track != null) {
            track.setTextColor(accentColor);
        }

        TextView current_time = (TextView) findViewById(R.id.time_current);

        if (current_time != null) {
            current_time.setTextColor(accentColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);

        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);

        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView full_time = (TextView) findViewById(R.id.time_total);

        if (full_time != null) {
            full_time.setTextColor(accentColor);
        }
    }

    /**
     * Re-finds the seek bar on each call because onStop drops the reference. The bar is enabled
     * only while the service plays this activity's playlist; when the player is prepared its
     * maximum becomes the duration in the same units as getPosition, the labels are set, and
     * position polling starts if audio is playing. Finally the play and pause buttons are switched
     * to match.
     */
    private void bindPlaybackUi() {
        progressBar = (SeekBar) findViewById(R.id.seekbar);

        if (progressBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                progressBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    progressBar.setMax(audioService.getDuration());

                    // titleText is null after onStop and after playTrack, so the now-playing text
                    // is refreshed only after those points rather than on every call.
                    if (titleText == null) {
                        setStatusText(audioService.getNowPlayingText());
                    }

                    int current = audioService.getPosition();

                    // A position or duration of -1 means none is known yet; the bar and labels
                    // then show zero.
                    if (current != -1) {
                        progressBar.setProgress(current);
                        setElapsedTime(TimeFormatter.format(current));
                    } else {
                        progressBar.setProgress(0);
                        setElapsedTime("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Starts the one-second polling loop in progressUpdater, which keeps
                        // rescheduling itself only while the service reports playing.
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    progressBar.setProgress(0);
                }

                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when this playlist is the one playing;
                        // the elapsed label follows the thumb in either case so the user sees
                        // where they would land.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setElapsedTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                        // Do nothing.
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                        // Do nothing.
                    }
                });

                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                progressBar.setEnabled(false);
            }
        }
    }

    /**
     * Returns true for a non-null uri that differs from the last value recorded by
     * GetMetadataCallback.onError. Example: after a failure records "x", the uri "x" gives false
     * and any other uri gives true; a null uri gives false.
     */
    private boolean isNewHtmlUrl(String uri) {
        boolean isNew = false;

        if (uri != null) {
            if (!uri.equals(lastBadTrackInfoHtml)) {
                isNew = true;
            }
        }

        return isNew;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    ensureStoragePermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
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
            final int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    // The intent targets the running service's own class with the action it
                    // reports, so the command reaches the same service this activity is bound to.
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    Analytics.logEvent("Audio", "Play", "Audio179789");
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
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    // Redrawing the whole list moves the current-track highlight to the new cursor
                    // position.
                    RecyclerView.Adapter adapter = trackList.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeat_mode = getRepeatMode();

                switch (repeat_mode) {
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
        boolean handled = false;
        final int menuItemIndex = item.getItemId();

        if (menuItemIndex != -1) {
            switch (item.getGroupId()) {
                // System sounds need two permissions in order: writing system settings first, then
                // external storage, and only then saveAsSound. Without write-settings permission
                // the user is sent to the settings screen and the flow resumes in
                // onActivityResult.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, menuItemIndex);
                        } else {
                            ensureWriteSettingsPermission(1, menuItemIndex);
                        }
                    }

                    handled = true;
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, menuItemIndex);
                        } else {
                            ensureWriteSettingsPermission(2, menuItemIndex);
                        }
                    }

                    handled = true;
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, menuItemIndex);
                        } else {
                            ensureWriteSettingsPermission(3, menuItemIndex);
                        }
                    }

                    handled = true;
                    break;
                // Shares the same label format as the options-menu share, falling back to the app
                // name when the label is empty; a missing playlist or item shows an error toast
                // and shares nothing.
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(menuItemIndex);

                            if (selected != null) {
                                String text = buildTrackLabel(selected);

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
                            this.startActivity(shareIntent);
                        }
                    }

                    handled = true;
                    break;
                // Only records the item and shows the progress dialog; onPrepareDialog for id 3
                // reads pendingTrackInfoItem and starts the matching fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem selected_item = playlist.getItem(menuItemIndex);

                        if (selected_item != null) {
                            selected_item.type.isLiveStream();
                            pendingTrackInfoItem = selected_item;
                            showDialog(3);
                        }
                    }

                    handled = true;
                    break;
                // Downloads with autoplay, only for downloadable items that are not live streams.
                // A bound cache service is called directly; otherwise the service is started with
                // the same request as intent extras.
                case 11:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(menuItemIndex);

                        if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selected.uri, false, true);
                            } else {
                                final Intent intent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", selected.uri);
                                intent.putExtra("com.mivorio.dev531164.app555919.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            Analytics.logEvent("Audio", "Play", "Audio179789");
                        }
                    }

                    handled = true;
                    break;
                // Same as the previous group but without autoplay, so the file is only cached.
                case 12:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(menuItemIndex);

                        if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selected.uri, false, false);
                            } else {
                                final Intent intent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", selected.uri);
                                intent.putExtra("com.mivorio.dev531164.app555919.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }

                    handled = true;
                    break;
                // Needs the bound cache service; without it the selection is consumed and nothing
                // is cancelled.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selected = playlist.getItem(menuItemIndex);

                        if (selected != null) {
                            audioCacheService.cancelDownload(selected.uri);
                        }
                    }

                    handled = true;
                    break;
                // Plays the selected position through playTrack.
                case 14:
                    playTrack(menuItemIndex);
                    Analytics.logEvent("Audio", "Play", "Audio179789");
                    handled = true;
                    break;
                case 15:
                    playTrack(menuItemIndex);
                    Analytics.logEvent("Audio", "Play", "Audio179789");
                    handled = true;
                    break;
                // Pauses only when the selected row is the current track of the playlist the
                // service is playing; autoplay is switched off first so the service does not
                // continue by itself.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean current_track = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex);

                        if (current_track) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }

                    handled = true;
                    break;
                // Stops under the same current-track condition as pause, again with autoplay off.
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean current_track = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex);

                        if (current_track) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }

                    handled = true;
                    break;
                // Rewinds: for the playing track the player seeks to 0 and the cached progress is
                // reset; for any other track only the cached progress is reset, which needs the
                // cache service. The list is redrawn only if something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean current_track = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex);
                        boolean changed = false;

                        if (current_track) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            changed = true;

                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(menuItemIndex), 0);
                            }
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(menuItemIndex), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    handled = true;
                    break;
                // Deletes the cached copy, directly when the cache service is bound or by starting
                // it with a delete action otherwise.
                case 19:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(menuItemIndex);

                        if (selected != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(selected.uri);
                            } else {
                                final Intent intent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", selected.uri);
                                startService(intent);
                            }
                        }
                    }

                    handled = true;
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean got_track_info = false;
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Audio179789_activity_title);
        // Inflate UI around audio player controls.
        ViewStub player_controls = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout is inflated into the stub; setInflatedId(View.NO_ID) keeps the ids
        // declared in the controls layout, so the findViewById calls below can find each button.
        if (player_controls != null) {
            player_controls.setLayoutResource(R.layout.music_controls);
            player_controls.setInflatedId(View.NO_ID);
            View inflated = player_controls.inflate();

            if (inflated == null) {
                player_controls.setVisibility(View.GONE);
            }
        }
        // Buttons may already be cached, so each is looked up only if missing; every control
        // reports clicks to onClick.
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

        ImageButton prev_button = (ImageButton) findViewById(R.id.prev);

        if (prev_button != null) {
            prev_button.setOnClickListener(this);
        }

        ImageButton next_button = (ImageButton) findViewById(R.id.next);

        if (next_button != null) {
            next_button.setOnClickListener(this);
        }

        ImageButton shuffle_button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffle_button != null) {
            shuffle_button.setOnClickListener(this);
        }

        ImageButton repeat_button = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeat_button != null) {
            repeat_button.setOnClickListener(this);
        }

        // Initialize the track list.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the list's own size, so the RecyclerView can skip re-measuring itself
        // on item changes.
        trackList.setHasFixedSize(true);
        // Use a linear layout manager
        trackLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(trackLayoutManager);
        // Restore state from the previous instance of the activity.
        if (savedInstanceState != null) {
            // Keys here must match those written in onSaveInstanceState; missing keys give false,
            // null or the given default.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackInfoItem != null) {
                got_track_info = true;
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
                setStatusText(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        resumeAfterExpand = false;
        // When the manager is already loading or expanding, no second request is started; its
        // broadcast will deliver the playlist. Expandability is computed only for a fresh start,
        // since a recreated activity restored it, and the spinner is shown only for expansion.
        if (Audio179789_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio179789_track_types, R.array.Audio179789_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio179789_PlaylistManager.isExpanding(this)) {
                showProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio179789_track_types, R.array.Audio179789_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // The argument is the maximum age of the saved playlist file in milliseconds:
                // 86400000 is 24 hours, and 0 is passed while track info is showing or being
                // fetched.
                loadPlaylist(showingTrackInfo || got_track_info ? 0L : 86400000L);
            } else {
                // A non-expandable playlist is built right away from the resource arrays of files,
                // titles, descriptions and types, with the persisted shuffle and repeat modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio179789/playlist_555919_531164_179789";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio179789_track_files,
                        R.array.Audio179789_track_titles, R.array.Audio179789_track_descriptions,
                        R.array.Audio179789_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = getRepeatMode();
                loaded.activityClassName = getClass().getName();
                playlist = loaded.build();
                refreshTrackList();
            }
        }
        // Have the audio stream volume controlled rather than the ringtone or alarm volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Records the current rotation; dp may be null, in which case the field stays -1.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display dp = wm.getDefaultDisplay();

        if (dp != null) {
            displayRotation = dp.getRotation();
        }
        // -1 makes applyColors derive the accent from the toolbar theme.
        applyColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                // Use an indeterminate spinner to show that the activity is running while getting
                // the track info.
                ProgressDialog pleaseWait = new ProgressDialog(this);
                dialog = pleaseWait;
                pleaseWait.setMessage(getString(R.string.getting_track_info));
                pleaseWait.setIndeterminate(true);
                // If the user changes their mind, let them cancel out.
                pleaseWait.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes the dialog, so the next
                        // showDialog(3) creates a fresh one and onPrepareDialog starts a new
                        // fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                showProgress();
            }
        } else {
            refreshItem = null;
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
        if (blinker != null) {
            blinker.stop();
        }
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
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
            // Saves the list position first, then asks the manager to rebuild the playlist from
            // its sources and shows the spinner until PLAYLIST_EXPANDED or an error arrives.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                handled = true;
                Analytics.logEvent("Audio", "Refresh", "Audio179789");
                Analytics.logEvent("Audio", "Refresh", null);
                break;
            // Prefers the service's now-playing text when its player is prepared, skipping the
            // no_track placeholder, and appends the uri of a remote item. Otherwise the activity's
            // current item is labelled with buildTrackLabel; an empty result falls back to the app
            // name.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem nowPlaying = audioService.getCurrentItem();

                    if (nowPlaying != null && nowPlaying.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + nowPlaying.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem selected = playlist.getCurrentItem();
                    text = buildTrackLabel(selected);
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AdsConfig.getAppName(this, appNameId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                this.startActivity(shareIntent);
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Save the current listIndex of the track list.
        super.onPause();
        savePlaylistState();
        retainedForConfigChange = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (title != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title.setText(trackInfoTitle);
                        } else {
                            title.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artist_heading = trackInfoView.findViewById(R.id.artist_heading);
                    View artist_line = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artist_heading != null) {
                            artist_heading.setVisibility(View.VISIBLE);
                        }

                        if (artist_line != null) {
                            artist_line.setVisibility(View.VISIBLE);
                        }

                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artist_heading != null) {
                            artist_heading.setVisibility(View.GONE);
                        }

                        if (artist_line != null) {
                            artist_line.setVisibility(View.GONE);
                        }

                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }

                    View album_heading = trackInfoView.findViewById(R.id.album_heading);
                    View album_line = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (album_heading != null) {
                            album_heading.setVisibility(View.VISIBLE);
                        }

                        if (album_line != null) {
                            album_line.setVisibility(View.VISIBLE);
                        }

                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (album_heading != null) {
                            album_heading.setVisibility(View.GONE);
                        }

                        if (album_line != null) {
                            album_line.setVisibility(View.GONE);
                        }

                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }

                    View year_heading = trackInfoView.findViewById(R.id.year_heading);
                    View year_line = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (year_heading != null) {
                            year_heading.setVisibility(View.VISIBLE);
                        }

                        if (year_line != null) {
                            year_line.setVisibility(View.VISIBLE);
                        }

                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (year_heading != null) {
                            year_heading.setVisibility(View.GONE);
                        }

                        if (year_line != null) {
                            year_line.setVisibility(View.GONE);
                        }

                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }

                    View shoutcast_heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcast_line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcast_heading != null) {
                            shoutcast_heading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcast_line != null) {
                            shoutcast_line.setVisibility(View.VISIBLE);
                        }

                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcast_heading != null) {
                            shoutcast_heading.setVisibility(View.GONE);
                        }

                        if (shoutcast_line != null) {
                            shoutcast_line.setVisibility(View.GONE);
                        }

                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }

                    View description_heading = trackInfoView.findViewById(R.id.description_heading);
                    View description_line = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (description_heading != null) {
                            description_heading.setVisibility(View.VISIBLE);
                        }

                        if (description_line != null) {
                            description_line.setVisibility(View.VISIBLE);
                        }

                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);
                            // Scroll the scrollview down to the last scroll position.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            // Scrolling inside the description branch means the saved offset is
                            // reapplied only when a description is present.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (description_heading != null) {
                            description_heading.setVisibility(View.GONE);
                        }

                        if (description_line != null) {
                            description_line.setVisibility(View.GONE);
                        }

                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // For id 3 the fetch starts here, so showing the progress dialog is what triggers the
            // work. Live streams fetch stream metadata; other items read tag info from a packaged
            // asset or from the stream; a null item posts a failure toast.
            final AudioItem selected_item = pendingTrackInfoItem;

            if (selected_item != null) {
                if (selected_item.type.isLiveStream()) {
                    // The item is a live stream.
                    if (isNewHtmlUrl(selected_item.uri)) {
                        pendingTrackInfoItem = selected_item;
                        GetMetadataCallback callback = new GetMetadataCallback(this, selected_item);
                        MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
                        trackInfoTask = metadataTask;
                        // Fetch the metadata at the stream address.
                        metadataTask.execute(selected_item.uri);
                    } else {
                        // This address already failed; show empty metadata.
                        showTrackInfo(selected_item, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackInfoItem = selected_item;
                    GetInfoCallback callback = new GetInfoCallback(this, selected_item);
                    // Assets are opened relative to the playlist folder: a folder "music" and uri
                    // "a.mp3" give "music/a.mp3"; with no folder the uri is used as is.
                    if (selected_item.isAsset()) {
                        // Read the info from the asset file.
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String asset_path = selected_item.uri;
                            String subfolder = playlist != null ? playlist.folder : null;

                            if (subfolder != null && !"".equals(subfolder)) {
                                asset_path = subfolder + "/" + asset_path;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(asset_path);
                            assetTask.execute(afd);
                        } catch (IOException ioe) {
                            pendingTrackInfoItem = null;
                            trackInfoTask = null;
                            ioe.printStackTrace();

                            if (handler != null) {
                                handler.post(new TrackInfoErrorRunnable(this, selected_item));
                            }
                        }
                    } else {
                        // Read the info from the stream.
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(selected_item.uri);
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new TrackInfoMissingRunnable(this));
                }

                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menu_item = menu.findItem(R.id.shuffle_mode);

        if (menu_item != null) {
            SubMenu submenu = menu_item.getSubMenu();

            if (submenu != null) {
                Playlist.ShuffleMode mode = getPlaylistMode();
                int resource_id = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem sub_menu_item = submenu.findItem(resource_id);

                if (sub_menu_item != null) {
                    sub_menu_item.setChecked(true);
                }
            }
        }

        menu_item = menu.findItem(R.id.repeat_mode);

        if (menu_item != null) {
            SubMenu submenu = menu_item.getSubMenu();

            if (submenu != null) {
                MenuItem sub_menu_item;
                Playlist.RepeatMode mode = getRepeatMode();
                int resource_id;

                switch (mode) {
                    case OFF:
                        resource_id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resource_id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resource_id = R.id.repeat_mode_all;
                        break;
                    default:
                        resource_id = R.id.repeat_mode_off;
                        break;
                }

                sub_menu_item = submenu.findItem(resource_id);

                if (sub_menu_item != null) {
                    sub_menu_item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio179789_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload it from file.
                loadPlaylist(86400000L);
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
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // If in the middle of getting track info, save that item for the next activity.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadTrackInfoHtml);
        // If the track info is showing, save the data in the fields.
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollview = trackInfoView.findViewById(R.id.scrollview);

                if (scrollview != null) {
                    // Save the scroll position.
                    trackInfoScrollY = scrollview.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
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
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Connect to the audio service.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The START action and player type 0 go with the bind intent; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.mivorio.dev531164.app555919.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Start listening to broadcast messages to update the display.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555919.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev531164.app555919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev531164.app555919.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev531164.app555919.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev531164.app555919.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                registerAppReceiver(audioReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555919.Audio179789.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev531164.app555919.Audio179789.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531164.app555919.Audio179789.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531164.app555919.Audio179789.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531164.app555919.Audio179789.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerAppReceiver(playlistReceiver, filter);
            }
        }
        // Update the UI using the current status of the audio service.
        bindPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio179789_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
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

        titleText = null;
        progressBar = null;
        hideProgress();
    }

    @Override
    protected void onUserLeaveHint() {
        // Deliberately does not call the superclass implementation.
    }

    /**
     * Creates the adapter on first use, with this activity as context, context-menu listener and
     * click listener; later calls only swap in the current playlist. The scroll position saved by
     * savePlaylistState is restored afterwards.
     */
    private void refreshTrackList() {
        if (trackList != null) {
            if (trackList.getAdapter() == null) {
                trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio179789));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                final int listIndex = preferences.getInt("listIndex", 0);

                if (trackLayoutManager != null) {
                    trackLayoutManager.scrollToPosition(listIndex);
                }
            }

            if (resumeAfterExpand && playlist != null && audioService != null) {
                boolean current_playlist = playlist.isSameAs(audioService.getPlaylist());

                // && binds tighter than ||, so track 0 starts when the service is stopped, or when
                // it is paused on a different playlist; a service paused on this playlist is left
                // alone.
                if (audioService.isStopped() || audioService.isPaused() && !current_playlist) {
                    playTrack(0);
                }

                resumeAfterExpand = false;
            }
        }
    }

    /**
     * Reads the persisted mode name, defaulting to OFF; Enum.valueOf throws
     * IllegalArgumentException for an unknown stored name. The fallbacks to the playlist, then the
     * service, then OFF apply only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        final SharedPreferences preferences = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);

        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Same scheme as getRepeatMode for the shuffle mode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        final SharedPreferences preferences = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);

        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Sets the mode on both the activity's and the service's playlist and persists it with a
     * synchronous commit. When the two fields point at the same object, the activity's shuffle
     * already gives both the same order, so hasSameOrder prevents shuffling it a second time.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist service_playlist = audioService != null ? audioService.getPlaylist() : null;

        if (service_playlist != null) {
            service_playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = playlist != null ? !service_playlist.hasSameOrder(playlist) : true;

                if (shuffle) {
                    service_playlist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Repeat mode goes to the service and the playlist, then the icon and the preferences, so all
     * three agree on the next read.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Stores the first completely visible row, using 0 when none is fully visible, in this
     * activity's private preferences; playerState and currentTrack are added only when a playlist
     * exists.
     */
    private void savePlaylistState() {
        if (trackLayoutManager != null) {
            int first_visible_position = trackLayoutManager.findFirstCompletelyVisibleItemPosition();

            if (first_visible_position == RecyclerView.NO_POSITION) {
                first_visible_position = 0;
            }

            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", first_visible_position);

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
     * The playlist is handed over through the manager's static slot before the service starts,
     * because the intent carries only the file name.
     */
    private void savePlaylistFile() {
        final Intent savePlaylist = new Intent("com.mivorio.dev531164.app555919.Audio179789.PlaylistManager.action.SAVE", null, this, Audio179789_PlaylistManager.class);
        savePlaylist.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179789_playlist.json");
        Audio179789_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylist);
    }

    /**
     * Compares playlists with isSameAs only; it is true whenever the service holds this playlist,
     * whether it plays, pauses or is stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean is_current = false;

        if (audioService != null && playlist != null) {
            Playlist service_playlist = audioService.getPlaylist();

            if (playlist.isSameAs(service_playlist)) {
                is_current = true;
            }
        }

        return is_current;
    }

    /**
     * Records the sound type and track first, since later steps read them from fields. With
     * storage permission granted the sound is saved at once and the pending fields cleared;
     * otherwise a rationale dialog or a direct request follows, using the sound type as request
     * code so onRequestPermissionsResult can tell which sound was asked for.
     */
    private void ensureStoragePermission(final int set_ringtone_type, final int menu_item_index) {
        pendingPermissionRequest = set_ringtone_type;
        pendingTrackIndex = menu_item_index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            switch (set_ringtone_type) {
                case 1:
                    saveAsSound(menu_item_index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    saveAsSound(menu_item_index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    saveAsSound(menu_item_index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Let the system show the permission request dialog.
                                        ActivityCompat.requestPermissions(Audio179789.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        set_ringtone_type);
            }
        }
    }

    /**
     * Records the pending request, then asks for confirmation. OK opens the system screen for
     * managing this package's settings permission with request code 50, handled in
     * onActivityResult; Cancel, another button or backing out clears the pending request.
     */
    private void ensureWriteSettingsPermission(final int set_ringtone_type, int menu_item_index) {
        pendingPermissionRequest = set_ringtone_type;
        pendingTrackIndex = menu_item_index;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev531164.app555919"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Describes the playlist through an expander (path, automatic expand mode, persisted modes,
     * activity class), publishes it in the manager's static slot, and passes the resource ids of
     * the track arrays. The manager saves after expanding and answers with PLAYLIST_EXPANDED or
     * ERROR; the spinner stays until then.
     */
    private void expandPlaylist() {
        final Intent expandPlaylist = new Intent("com.mivorio.dev531164.app555919.Audio179789.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio179789_PlaylistManager.class);
        // Describe the playlist that the manager should expand.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio179789/playlist_555919_531164_179789";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio179789_PlaylistManager.setCurrentPlaylist(expander.build());
        expandPlaylist.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio179789_track_files);
        expandPlaylist.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio179789_track_titles);
        expandPlaylist.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio179789_track_descriptions);
        expandPlaylist.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio179789_track_types);
        expandPlaylist.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179789_playlist.json");
        expandPlaylist.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandPlaylist);
        showProgress();
    }

    /**
     * Asks the manager to read the saved playlist if it is not older than maxAge milliseconds;
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED comes back, and the latter triggers expansion.
     */
    private void loadPlaylist(long maxAge) {
        final Intent loadPlaylist = new Intent("com.mivorio.dev531164.app555919.Audio179789.PlaylistManager.action.LOAD", null, this, Audio179789_PlaylistManager.class);
        loadPlaylist.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179789_playlist.json");
        loadPlaylist.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadPlaylist);
    }

    /**
     * statusText is stored even when the title view is missing, so it is kept in the saved state
     * and reapplied later.
     */
    private void setStatusText(String title) {
        statusText = title;
        if (titleText == null) {
            titleText = (TextView) findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(title);
        }
    }

    private void setElapsedTime(String time) {
        if (elapsedText == null) {
            elapsedText = (TextView) findViewById(R.id.time_current);
        }
        if (elapsedText != null) {
            elapsedText.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalText == null) {
            totalText = (TextView) findViewById(R.id.time_total);
        }
        if (totalText != null) {
            totalText.setText(time);
        }
    }

    /**
     * One of the two buttons is visible at a time: pause only while playing and the service holds
     * this playlist, play otherwise.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        boolean current = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (current) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (current) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Moves the playlist cursor, then gets the item through the adapter; without an item or a
     * bound service nothing is started. titleText is cleared so bindPlaybackUi refreshes the
     * title, and the same play intent is used to bind when no binding exists yet.
     */
    private void playTrack(int trackId) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackId);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem selected = adapter != null ? adapter.getItem(trackId) : null;

        if (selected != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX", trackId);
                startService(intent);
                titleText = null;

                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    bindPlaybackUi();
                }
            }
        }
    }

    /**
     * Off uses the plain repeat icon in the inactive color, one track the repeat-one icon in the
     * accent, and all tracks the plain icon in the accent.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeat_mode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeat != null) {
            switch (repeat_mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for error messages; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        String name;

        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return name;
    }

    /**
     * Requires mounted external storage, a playlist and a valid position. Live streams cannot
     * become a sound, and a ringtone is refused on a device without telephony. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the sound type and does the
     * work; each refusal shows its own toast.
     */
    private void saveAsSound(final int menu_item_index, final int ringtoneType) {
        // Get external storage status.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Get a sound to act on.
            AudioItem selected_item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(menu_item_index)) {
                    selected_item = playlist.getItem(menu_item_index);
                }

                if (selected_item != null) {
                    // Start a service to actually set the sound.
                    if (selected_item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_ITEM", selected_item);
                        intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Before Android 6.0 the settings permission is granted at install, so only newer versions are
     * checked.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as a phone being present; only PHONE_TYPE_NONE returns
     * false.
     */
    private boolean hasPhoneService() {
        TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE ? true : false;
    }

    /**
     * With the menu built, the refresh entry's action view becomes a spinner; before that, the
     * request is remembered in progressPending for onCreateOptionsMenu.
     */
    private void showProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Clears the spinner and any deferred request, so a spinner requested before the menu existed
     * will not appear later.
     */
    private void hideProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }

        progressPending = false;
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by the button id; the
     * cancel listener covers back and outside touches.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel_listener) {

        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancel_listener)
                .create().show();
    }

    /**
     * Empty or null text is ignored.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(toastText);
                this.toast.show();
            }
        }
    }

    /**
     * Takes the service from the binder's reference and refreshes the UI, starting the blink if it
     * is paused. If the service already has a non-empty playlist equal to this one, the activity
     * adopts the service's instance so both share one cursor; if the service's playlist is empty,
     * the activity's goes to it; a different non-empty playlist is left as it is. A pending resume
     * then plays track 0, and the icons follow the persisted modes.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            bindPlaybackUi();

            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Update the service's idea of the current playlist.
            if (playlist != null && audioService != null) {
                Playlist service_list = audioService.getPlaylist();

                if (service_list != null && service_list.size() != 0) {
                    // Compare the loaded playlist and the one being used by the service.
                    boolean same = playlist.isSameAs(service_list);

                    if (same) {
                        // Reuse the service's playlist.
                        playlist = service_list;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(service_list);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }

                if (resumeAfterExpand) {
                    playTrack(0);
                    resumeAfterExpand = false;
                }
            }

            updateShuffleIcon(getPlaylistMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Takes the cache service from the binder's reference and passes it the file name this
            // activity uses for its cache.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.requestPlay("Audio179789_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Shuffle on keeps the current drawable and only takes the accent color; sequential or any
     * other mode resets the icon and uses the inactive color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffle_mode) {
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffle != null) {
            switch (shuffle_mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Each tick copies the service position into the bar and label, and reschedules itself one
     * second later only while the service plays and the bar still exists, so pausing or onStop
     * ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int current = audioService.getPosition();

                    if (current != -1) {
                        progressBar.setProgress(current);
                        setElapsedTime(TimeFormatter.format(current));
                    } else {
                        progressBar.setProgress(current);
                        setElapsedTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Reconciles cache entries with the playlist off the UI thread. The activity field must be set
     * before execute, since doInBackground dereferences it. Entries marked saved whose file is
     * missing, or when caching is off, are marked unsaved; queued entries are downloaded when
     * auto-download is on; and playing or streaming marks are reset to stopped for every track
     * that is not the current one. The result tells onPostExecute whether to redraw the list.
     */
    final class CacheStatusTask extends AsyncTask {
        Audio179789 activity;

        @Override
        protected final void onCancelled() {
            // Do nothing.
        }

        @Override
        protected final Object doInBackground(Object[] parameters) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                final boolean cachingEnabled = CacheSettings.isCacheEnabled();
                final boolean queuedAutoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isPlayingCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays a different playlist, AudioItem.empty() is used as
                    // current_track, and isCurrent is in any case combined with isPlayingCurrent
                    // below.
                    AudioItem current_track = isPlayingCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    // The loop checks isCancelled so that cancelling from onStop ends the scan
                    // early.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);

                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.matches(current_track);

                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cache_item = activity.audioCacheService.getItem(uri);

                                if (cache_item.saved && !(cachingEnabled && activity.hasCachedFile(uri))) {
                                    activity.audioCacheService.setSaved(uri, false);
                                    changed |= true;
                                }

                                CacheItem.CacheState cache_state = cache_item.state;

                                if (queuedAutoDownload && cache_state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((cache_state == CacheItem.CacheState.PLAYING || cache_state == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingCurrent || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed |= true;
                                }
                            }

                            // Marks the current track by what the service reports: streaming or
                            // playing while audio plays, paused when paused; other states leave
                            // the entry as it is.
                            if (isPlayingCurrent && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed |= true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed |= true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed |= true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the saved flags are checked against the files on
                    // disk.
                    int count = activity.playlist.size();

                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);

                        if (item != null) {
                            final String uri = item.uri;

                            if (activity.audioCacheService.contains(uri)
                                    && activity.audioCacheService.getItem(uri).saved
                                    && !(cachingEnabled && activity.hasCachedFile(uri))) {
                                activity.audioCacheService.setSaved(uri, false);
                                changed |= true;
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // The list is redrawn only when an entry changed and the task was not cancelled in the
            // meantime.
            if (!isCancelled() && changed && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache broadcasts need no handling here.
        }
    }

    /**
     * Every broadcast is ignored unless the service plays this activity's playlist. State changes
     * update the buttons, blinking, seek bar and title, and then redraw the list so row states
     * follow; position broadcasts move the bar, text broadcasts set the title, and error
     * broadcasts show their message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev531164.app555919.broadcast.STATE_CHANGED".equals(action)) {
                    final String state = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);

                    // A missing or unknown state extra is ignored.
                    if (state == null) {
                        return;
                    }
                    // Enum.valueOf throws for a name it does not know, so unknown states are
                    // dropped here without updating anything.
                    AudioService.PlaybackState playbackState;
                    try {
                        playbackState = AudioService.PlaybackState.valueOf(state);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    switch (playbackState) {
                        // Preparing shows the pause button and resets the bar and label to zero
                        // while loading.
                        case Preparing:
                            if (audioService != null) {
                                setStatusText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseVisibility(true);
                            if (blinker != null && elapsedText != null) {
                                blinker.stop();
                                elapsedText.setVisibility(View.VISIBLE);
                            }
                            if (progressBar != null) {
                                progressBar.setProgress(0);
                            }
                            setElapsedTime("0:00");
                            break;
                        case Playing:
                            // A full rebind reads duration and position again and restarts the
                            // one-second poll.
                            bindPlaybackUi();
                            updatePlayPauseVisibility(true);
                            if (blinker != null && elapsedText != null) {
                                blinker.stop();
                                elapsedText.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Pausing starts the blink; the other states stop it and leave the label
                        // visible.
                        case Paused:
                            updatePlayPauseVisibility(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        case Stopped:
                            // The bar may have been dropped by onStop, so it is looked up again
                            // before resetting; the title is cleared unless it already shows the
                            // no_track text.
                            if (progressBar == null) {
                                progressBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (progressBar != null) {
                                progressBar.setProgress(0);
                            }
                            setElapsedTime("0:00");
                            updatePlayPauseVisibility(false);
                            if (blinker != null && elapsedText != null) {
                                blinker.stop();
                                elapsedText.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setStatusText("");
                            }
                            break;
                    }
                    RecyclerView.Adapter adapter = trackList.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev531164.app555919.broadcast.POSITION_CHANGED".equals(action)) {
                    if (progressBar != null) {
                        final int current = intent.getIntExtra("com.mivorio.dev531164.app555919.extra.SEEK_POSITION", 0);
                        progressBar.setProgress(current);
                        setElapsedTime(TimeFormatter.format(current));
                    }
                } else if ("com.mivorio.dev531164.app555919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.NOW_PLAYING_TEXT");

                    // Empty text becomes the no_track text. Non-empty text is blanked while the
                    // service is stopped and the title shows something other than no_track, which
                    // keeps a stopped player from showing the old title.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }

                    setStatusText(text);
                } else if (!"com.mivorio.dev531164.app555919.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev531164.app555919.broadcast.ERROR".equals(action)) {
                    final String message = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.ERROR_MESSAGE");

                    if (message != null) {
                        setStatusText(message);
                    }
                }
            }
        }
    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED replace the activity's playlist with the
     * manager's, apply the persisted modes, sync it with the service and redraw; NOT_LOADED starts
     * an expansion; ERROR with ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev531164.app555919.Audio179789.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean update_service = true;

                // Decided before the playlist is replaced: the service takes the new list only if
                // it exists and either has no playlist or holds the activity's previous one.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    update_service = false;
                }

                Playlist.RepeatMode repeat_mode = getRepeatMode();
                Playlist.ShuffleMode shuffle_mode = getPlaylistMode();
                Playlist loaded_playlist = Audio179789_PlaylistManager.getCurrentPlaylist();

                if (loaded_playlist != null) {
                    playlist = loaded_playlist;
                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle_mode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    // A freshly loaded list is written back to its file; the expansion path skips
                    // this because its request already asked the manager to save.
                    savePlaylistFile();

                    // Hand the new playlist to the service if it was using the previous one.
                    if (update_service) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // Once the new playlist is in place, the controls are rebound and blinking
                    // resumes if the service is paused on this playlist.
                    bindPlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev531164.app555919.Audio179789.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev531164.app555919.Audio179789.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean update_service = true;

                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    update_service = false;
                }

                Playlist.RepeatMode repeat_mode = getRepeatMode();
                Playlist.ShuffleMode shuffle_mode = getPlaylistMode();
                Playlist loaded_playlist = Audio179789_PlaylistManager.getCurrentPlaylist();

                if (loaded_playlist != null) {
                    playlist = loaded_playlist;
                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle_mode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    // Hand the new playlist to the service if it was using the previous one.
                    if (update_service) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The spinner is hidden whether or not a playlist arrived.
                hideProgress();
            } else if (!"com.mivorio.dev531164.app555919.Audio179789.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev531164.app555919.Audio179789.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status_name = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS");

                if (status_name != null) {
                    // Enum.valueOf throws for an unknown status name; only ERROR_EXPANDING has an
                    // effect.
                    PlaylistStatus error = PlaylistStatus.valueOf(status_name);

                    switch (error) {
                        case ERROR_EXPANDING:
                            // Hide the progress bar.
                            hideProgress();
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
            final String action = intent.getAction();

            // No feedback is shown for either result.
            if (!"com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev531164.app555919.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives stream metadata for one item and routes it through showTrackInfo, which posts to
     * the UI thread.
     */
    final class GetMetadataCallback implements TrackInfoListener {

        final Audio179789 audio;
        final AudioItem item;

        GetMetadataCallback(Audio179789 activity, AudioItem audioItem) {
            audio = activity;
            item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackMetadata metadata) {
            audio.showTrackInfo(item, metadata);
        }

        /**
         * Error codes -3 and -1 record errMsg as the last failing address, which isNewHtmlUrl then
         * checks for later requests; other codes are ignored.
         */
        public final void onError(String errMsg, int errCode) {
            switch (errCode) {
                case -3:
                case -1:
                    audio.lastBadTrackInfoHtml = errMsg;
                    // fall through
                default:
                    return;
            }
        }
    }

    /**
     * Receives tag info for a non-live item and fills the dialog fields directly: artist, album
     * and year from metadata, or empty when metadata is null; the stream section is cleared and
     * the description comes from the item. It removes the progress dialog before showing dialog 2.
     */
    final class GetInfoCallback implements TrackInfoListener {

        final Audio179789 audio;
        final AudioItem item;

        GetInfoCallback(Audio179789 activity, AudioItem audioItem) {
            audio = activity;
            item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackMetadata metadata) {
            audio.removeDialog(3);

            audio.trackInfoTitle = item.title;

            if (metadata != null) {
                audio.trackInfoArtist = metadata.artist;
                audio.trackInfoAlbum = metadata.album;
                audio.trackInfoYear = metadata.year;
            } else {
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
    }

    /**
     * Posted when the asset file cannot be opened; shows the track-info dialog with only the
     * item's title and description, the other fields empty so their sections are hidden.
     */
    final class TrackInfoErrorRunnable implements Runnable {

        final Audio179789 audio;
        final AudioItem item;

        TrackInfoErrorRunnable(Audio179789 activity, AudioItem audioItem) {
            audio = activity;
            item = audioItem;
        }

        @Override
        public final void run() {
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
    }

    /**
     * Posted when the progress dialog is prepared without an item; removes that dialog and shows a
     * failure toast.
     */
    final class TrackInfoMissingRunnable implements Runnable {

        final Audio179789 audio;

        TrackInfoMissingRunnable(Audio179789 activity) {
            audio = activity;
        }

        @Override
        public final void run() {
            audio.removeDialog(3);
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
