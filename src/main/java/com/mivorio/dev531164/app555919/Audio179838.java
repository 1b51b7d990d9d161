/*
 * Shows one fixed audio playlist, plays it through a bound AudioService, and keeps the list rows,
 * seek bar, play/pause buttons and title line in step with that service. The playlist is either
 * built at once from resource arrays or, when expandable, loaded and expanded by
 * Audio179838_PlaylistManager, which hands the result back through its static current playlist
 * plus a broadcast. onStart binds the audio service and registers three broadcast receivers, and
 * onStop undoes both. Shuffle and repeat modes live in shared preferences and are pushed to both
 * the local and the service playlist. Ringtone-style actions chain a write-settings check, a
 * storage permission request and SetRingtoneService, carrying the request in two pending fields.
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
 * Acts as click listener for the control bar and as row-click and context-menu listener for
 * PlaylistAdapter, so row taps, row long-presses and control-bar taps all land in this class and
 * are forwarded to the audio service, the cache service or the playlist manager.
 */
public class Audio179838 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean isFirstLaunch = true;
    /**
     * Static, so one helper is shared by every instance of this activity; shouldShowAds asks it
     * whether ads are on.
     */
    private static MivorioActivity.AdHelper adsHelper = new MivorioActivity.AdHelper();
    /**
     * Set by applyThemeColors only when it receives a primary color other than -1, and then
     * painted onto the music controls bar.
     */
    private int toolbarBackgroundColor;
    /**
     * Last text passed to setTrackTitle; it is saved across recreation and compared with the
     * no_track string to decide whether a stop should blank the title.
     */
    private String statusText;

    private AudioService audioService;
    private AudioServiceReceiver audioStateReceiver;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;

    /**
     * Track-info dialog contents, filled by showTrackInfo, StreamMetadataListener or
     * AssetInfoErrorNotifier, read by onPrepareDialog for dialog 2, and saved in
     * onSaveInstanceState so a rotated dialog shows the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched behind progress dialog 3; cleared when the result is shown
     * or the fetch is cancelled, and saved as GettingTrackInfo so a recreated activity knows a
     * fetch was under way.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info fetch; cancelled by the progress dialog's cancel listener and by onDestroy.
     */
    Cancellable trackInfoTask;
    /**
     * Written by MetadataListener.onError, which may run off the main thread, and read by
     * isNewBadHtml on the main thread; volatile makes the write visible there.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist comes from Audio179838_PlaylistManager; onRestart reloads and onStop
     * saves the playlist file only in that case.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshPlaylistView starts track 0; onCreate
     * resets it to false.
     */
    private boolean refreshPlaylistPending;
    /**
     * Display rotation read in onCreate; stays -1 if no default display is returned.
     */
    private int displayRotation = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;

    /**
     * Refresh action item whose action view becomes a spinner while the playlist expands; null
     * when the menu has no refresh item or is not built yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before refreshMenuItem existed, so onCreateOptionsMenu can
     * show it once the menu is built.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh item; true for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;

    /**
     * True while dialog 2 is open; cleared by its OK button or cancel, and used on restore to
     * force a fresh playlist load.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private PlaylistLoader cacheLoader;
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
     * Context-menu group (1 ringtone, 2 notification, 3 alarm) waiting on a permission step, or -1
     * when nothing is pending; it doubles as the permission request code.
     */
    private int pendingPermissionType = -1;
    /**
     * Row index that the pending permission step applies to, -1 when nothing is pending; cleared
     * together with pendingPermissionType.
     */
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerStreamType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing another.
     */
    private Toast toast = null;
    /**
     * Initial tints; applyIconColors replaces both in onCreate with the theme's toolbar text color
     * and its inactive variant.
     */
    private int primaryIconColor = -536870913;
    private int secondaryIconColor = -536870913;
    /**
     * serviceBound reflects an established connection, serviceBindRequested a bind call not yet
     * answered; together they stop onStart and playTrackAt from binding twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These three default to false, so the ringtone, notification and alarm context-menu entries
     * stay hidden unless a flag is set to true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    /**
     * Share is on by default, both as a context-menu entry and as the toolbar share action.
     */
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Current phase of the blinking time label; flipped on each blink tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread; fetch callbacks post through it so dialog and
     * field updates run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * On connect, takes the service from the binder's reference, refreshes the playback UI and
     * reconciles playlists: a non-empty service playlist that is the same list as ours replaces
     * our copy so both share its current index and state, while an empty service is given our
     * playlist.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds the service through serviceRef; the cast assumes AudioService is
            // what was bound.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // A service that is already paused gets the blinking time label at once, matching what
            // the Paused broadcast would start.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null)
                    blinkTask.start();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's instance keeps its current track and player state;
                    // the adapter is switched to the same object so list highlighting follows
                    // playback.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // retryCount reset and autoPlay off mean that connecting never starts playback
                    // by itself; only the pending refresh below does.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                // Set by a refresh that finished before the service connected; starting track 0
                // here completes it and the flag is cleared so it runs once.
                if (refreshPlaylistPending) {
                    playTrackAt(0);
                    refreshPlaylistPending = false;
                }
            }
            // Icons follow the saved preferences rather than the playlist fields.
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy
            // nulls it.
            serviceBound = false;
        }
    };
    /**
     * Stores the cache service from the binder, marks it bound and asks it to play the named data
     * file; disconnect clears the flag and the cache loader.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.requestPlay("Audio179838_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // The loader depends on the cache service, so it is dropped when the service goes
            // away.
            cacheLoader = null;
        }
    };
    private boolean cacheServiceBound;
    // Toggles the current-time label on each tick so it blinks while paused.
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Ticks before the time label has been looked up do nothing.
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                // The label is set from the old phase and then flipped, so with blinkVisible false
                // the first tick hides the label and the second shows it.
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar once per second from the service position, and reposts itself only
     * while the service reports playing, so the loop ends by itself on pause or stop until
     * updatePlaybackUi posts it again.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position; the progress bar clamps -1 into its
                    // range, so it shows empty next to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // Checked after updating so the final position before a pause is still drawn.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                }
            }
        }
    };

    /**
     * True only when the cache service is connected, the uri is non-empty and a file exists at the
     * path the cache service maps it to. Static with an explicit activity so CacheSyncTask can
     * call it from its worker.
     */
    private static boolean isCachedFile(Audio179838 activity, String fromUri) {
        return activity.audioCacheService != null && fromUri != null && fromUri.length() > 0
                && new File(activity.audioCacheService.getPath(fromUri)).exists();
    }

    /**
     * Builds the share line for one item: title, then the non-empty ones of artist, album and year
     * in brackets, then the uri for remote items; with no title only the uri is used. Example:
     * title Song, artist A, no album, year 1999 gives Song (A, 1999), then formatted into
     * listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String itemText = "";
        if (item != null) {
            itemText = item.title;
            if (itemText != null && itemText.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Brackets appear only when at least one of the three fields has text, so a bare
                // title stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    StringBuilder builder = new StringBuilder(itemText);
                    builder.append(" (");
                    if (hasArtist) {
                        builder.append(artist);
                        if (hasAlbum)
                            builder.append(", ").append(album);
                        if (hasYear)
                            builder.append(", ").append(year);
                    } else if (hasAlbum) {
                        builder.append(album);
                        if (hasYear)
                            builder.append(", ").append(year);
                    } else if (hasYear)
                        builder.append(year);
                    builder.append(")");
                    itemText = builder.toString();
                }
                // Remote items get their uri appended after a space so the recipient can open the
                // stream.
                if (item.isRemote()) {
                    if (itemText.length() > 0)
                        itemText += " ";
                    itemText += item.uri;
                }
            } else {
                // Without a title the uri stands in, or an empty string when the uri is also
                // empty.
                String itemUri = item.uri;
                if (itemUri != null && itemUri.length() > 0)
                    itemText = item.uri;
                else
                    itemText = "";
            }
        }
        // listening_to is formatted in every case, including an empty itemText.
        return getString(R.string.listening_to, itemText);
    }

    /**
     * Asks Audio179838_PlaylistManager to load the saved playlist JSON file, passing the accepted
     * age in milliseconds; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylistWithMaxAge(long ageMillisecs) {
        Intent intent = new Intent("com.mivorio.dev531164.app555919.Audio179838.PlaylistManager.action.LOAD", null, this, Audio179838_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179838_playlist.json");
        // Callers pass 86400000 (one day) for normal loads and 0 when restoring track-info state.
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillisecs);
        startService(intent);
    }

    /**
     * Fills the track-info fields for a live stream and opens dialog 2. The fetch bookkeeping is
     * cleared at once, while the field updates and dialog calls are posted to handler, so the
     * method can be called from a background callback.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata tags) {
        // Cleared before posting so a cancel of the progress dialog in the meantime finds no task
        // to cancel.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        // handler is final and set at construction, so this check never fails in practice.
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String br = System.getProperty("line.separator");
                    // Metadata equal by reference to TrackMetadata.empty() is treated like no
                    // metadata: only the item title is shown and the listener block is blank.
                    if (tags != null && tags != TrackMetadata.empty()) {
                        String description = tags.getSongTitle();
                        // A non-empty song title goes under the item title after a blank line;
                        // with two line separators, station X playing Y shows X, an empty line,
                        // then Y.
                        if (description.length() > 0)
                            trackInfoTitle = item.title + br + br + description;
                        else
                            trackInfoTitle = item.title;
                        // Listener block: online or offline from status, then current and unique
                        // listeners, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast = (tags.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                + br + getString(R.string.metadata_current_listeners, tags.currentListeners, tags.uniqueListeners) + br
                                + getString(R.string.metadata_peak_listeners, tags.peakListeners) + br
                                + getString(R.string.metadata_max_listeners, tags.maxListeners) + br
                                + getString(R.string.metadata_bitrate, tags.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream metadata carries no artist, album or year, so those sections are
                    // emptied and onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // Description comes from the playlist item, not from the fetched metadata.
                    trackInfoDescription = item.description;
                    // A new dialog starts scrolled to the top; onSaveInstanceState overwrites this
                    // only while the dialog is visible.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // Logs differently depending on whether the uri equals the last one recorded
                    // by MetadataListener.onError.
                    if (isNewBadHtml(item.uri))
                        Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
                    else
                        Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
    }

    /**
     * SHUFFLE only changes the tint to the primary color and keeps the current drawable;
     * SEQUENTIAL resets the drawable and applies the dimmer secondary tint. Without the indicator
     * view nothing happens.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    indicator.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, then to the service's playlist, then redraws
     * the icon, stores the mode and shows the optional toast. Preferences are written even when
     * neither playlist exists, so the mode still applies to the next playlist built.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            // The local list is reshuffled on every switch to SHUFFLE, even when it was already
            // shuffled.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        // The service may hold a different playlist object; it gets the same mode so playback
        // order follows the toggle.
        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When both references point to one object, the local shuffle above already
                // reordered it and hasSameOrder is true, so it is not shuffled a second time; a
                // separate list in the same order is also left alone.
                boolean shuffle = true;
                if (playlist != null)
                    shuffle = !servicePlaylist.hasSameOrder(playlist);
                if (shuffle)
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        // Named preferences file shared with setRepeatMode and the getSaved methods; commit writes
        // synchronously so an immediate getSavedShuffleMode sees the new value.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name; getSavedShuffleMode reads it back with valueOf, so renaming
                // a constant invalidates stored values.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Menu callers pass null, so only the indicator taps produce a toast.
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * ALL_TRACKS and OFF share the repeat drawable and differ by tint (primary versus secondary);
     * ONE_TRACK switches to the repeat-one drawable in the primary tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the local playlist, redraws the indicator, stores
     * the mode under REPEAT_MODE and shows the optional toast. Unlike shuffle, the service gets
     * the mode directly rather than through its playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        // Same preferences file as setShuffleMode; commit keeps the stored mode in step for the
        // next getSavedRepeatMode call.
        SharedPreferences mem = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);
        if (mem != null) {
            SharedPreferences.Editor editor = mem.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Both buttons share one listener that tells them apart by the which argument; back or
     * tap-outside goes to cancelListener instead, so callers clear their pending state in both
     * places.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * show means the service reports playing. The pause button is shown only when that holds and
     * the service plays this activity's playlist; otherwise the play button is shown. Buttons are
     * looked up lazily and missing views are skipped.
     */
    private void updatePlayPauseButtons(boolean show) {
        // Playback of some other playlist leaves the play button visible here.
        boolean visible = show && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (visible)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (visible)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    // Context menu groups: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share.
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The menu item id carries the row position and the group id the action;
        // onContextItemSelected decodes both. Nothing is added for an invalid position.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                // Track info is offered only when the row resolves to an item; the header falls
                // back to a generic title otherwise.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // The ringtone entry also needs telephony hardware, since a device without a phone
            // cannot use one.
            if (ringtoneAllowed && hasPhoneHardware())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationSoundAllowed)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmSoundAllowed)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Class names come from a string-array resource rather than code.
     */
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        // Starts the tapped row and logs one play event.
        if (position >= 0) {
            playTrackAt(position);
            Analytics.logEvent("Audio", "Play", "Audio179838");
        }
    }

    /**
     * False for a null uri and for the uri last stored in lastBadHtml; true for any other uri.
     * onPrepareDialog uses it to skip a fetch for a stream that already failed.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Final permission step for a ringtone-style action. The group and row are stored first
     * because the answer can arrive later in onRequestPermissionsResult, which uses the request
     * code (the group) to pick the ringtone type. With permission already granted, the action runs
     * at once and the pending fields are cleared.
     */
    private void checkStoragePermissionForMedia(final int forActionGroup, int trackIndex) {
        pendingPermissionType = forActionGroup;
        pendingTrackIndex = trackIndex;
        // If the user denied before, a rationale dialog comes first; otherwise the system prompt
        // is shown straight away.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Declining or cancelling the rationale clears the pending fields so a later
                // unrelated result cannot act on them.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending group, so
                                // onRequestPermissionsResult can map 1, 2 or 3 to the ringtone
                                // type.
                                ActivityCompat.requestPermissions(Audio179838.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, forActionGroup);
        else {
            // Group 1 becomes a ringtone, 2 a notification sound, 3 an alarm; other values only
            // clear the pending fields.
            switch (forActionGroup) {
                case 1:
                    setMediaAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setMediaAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setMediaAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    // Hands the new playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers assign playlist = newPlaylist first, so the two checks below compare the
        // service's list against the same new list. Without a service or a new list nothing is
        // handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list already matches, the new list is handed over as it is
                // with its own current index.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;
                    // The service's index is trusted only while it still points at the item the
                    // service is playing; otherwise the item is searched in the new list, first as
                    // an item and then by uri.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Example: the service plays item X at index 2, but the reloaded list
                            // holds X at index 4; indexOf returns 4, and that becomes the new
                            // list's current index.
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                        } else
                            currentIndex = -1;
                    }
                    // An index of -1 or one past the end leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }
                // Carries the service's playback state into the new list so its rows show the
                // right state.
                newPlaylist.playerState = audioService.getState();
            }
            // retryCount is reset whenever the service receives a new playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Ignores null and empty messages; the shared Toast is created on first use with empty text
     * and then only has its text replaced.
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
     * Explains and then opens the system write-settings screen for this package with request code
     * 50. onActivityResult picks the flow up again for code 50 and, if the permission was granted,
     * continues with the storage permission check using the stored pending fields.
     */
    private void checkWriteSettingsPermission(final int forActionGroup, int trackIndex) {
        pendingPermissionType = forActionGroup;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                Intent intent;
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev531164.app555919"));
                        // The result comes back to onActivityResult with request code 50.
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // A declined or cancelled explanation ends the flow, so the pending fields
                        // are cleared here.
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Looks up the total-time label on first use and skips the update if the layout has none.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * Computes the primary and secondary tints and applies them to the control bar. -1 means take
     * the primary color from the toolbar theme's text color; the secondary defaults to the primary
     * and becomes the theme's inactive variant of it when a toolbar theme is found.
     */
    private void applyIconColors(int iconColor) {
        int toolbarTheme;
        // If no toolbar theme attribute resolves, primaryIconColor keeps its earlier value.
        if (iconColor == -1) {
            toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                this.primaryIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        } else {
            this.primaryIconColor = iconColor;
        }
        // Seeds the secondary color so it is defined even without a toolbar theme.
        secondaryIconColor = this.primaryIconColor;
        toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            this.secondaryIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.primaryIconColor);
        // Play, pause, prev, next and both time labels use the primary color.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(this.primaryIconColor);
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(this.primaryIconColor);
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
        // Shuffle and repeat start with the secondary tint; updateShuffleIcon and updateRepeatIcon
        // switch them to primary when their mode is on.
        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
            indicatorShuffle.setColorFilter(this.secondaryIconColor, PorterDuff.Mode.SRC_IN);
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
            indicatorRepeat.setColorFilter(this.secondaryIconColor, PorterDuff.Mode.SRC_IN);
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(this.primaryIconColor);
    }

    /**
     * Checks storage, the playlist and the row, then asks SetRingtoneService to set the track as
     * the given ringtone type; each failed check shows its own toast. The service's answer arrives
     * at SetRingtoneReceiver.
     */
    private void setMediaAsRingtone(int trackPosition, int setAction) {
        AudioItem item;
        Intent intent;
        String state = Environment.getExternalStorageState();
        // Needs mounted external storage; the message names the requested type through
        // getRingtoneTypeLabel.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                // An out-of-range row is treated like a missing item.
                if (!playlist.isValidIndex(trackPosition))
                    item = null;
                else
                    item = playlist.getItem(trackPosition);
                if (item != null) {
                    // Live streams cannot be set, and a ringtone is refused on devices without
                    // telephony; notification and alarm sounds are still allowed there.
                    if (item.type.isLiveStream())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(setAction)), Toast.LENGTH_LONG).show();
                    else if (!hasPhoneHardware() && setAction == RingtoneManager.TYPE_RINGTONE)
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else {
                        // The playlist folder travels with the item so the service can locate the
                        // track file.
                        intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_TYPE", setAction);
                        startService(intent);
                    }
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(setAction)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected final String getActivityTitle() {
        return "Audio";
    }

    /**
     * Delegates to the shared static helper with the argument none.
     */
    @Override
    protected final boolean shouldShowAds() {
        return adsHelper.isEnabled(this, "none");
    }

    /**
     * A primary color of -1 leaves the control bar background unchanged; icon colors are applied
     * in either case.
     */
    @Override
    protected final void applyThemeColors(int primaryColor, int iconColor) {
        if (primaryColor != -1) {
            toolbarBackgroundColor = primaryColor;
            LinearLayout layoutMusicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (layoutMusicControls != null)
                layoutMusicControls.setBackgroundColor(toolbarBackgroundColor);
        }
        applyIconColors(iconColor);
    }

    /**
     * Handles the write-settings screen (request code 50): if writing is now allowed and a request
     * is pending, the flow continues with the storage permission step; otherwise the pending
     * fields are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both pending values must be set; a row index of -1 stops the flow here.
                if (pendingPermissionType != -1 && pendingTrackIndex != -1)
                    checkStoragePermissionForMedia(pendingPermissionType, pendingTrackIndex);
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        // Other request codes and this one alike are passed to the base class.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Routes control-bar taps. Play hands the playlist to the service and starts its current
     * index; pause and stop go straight to the service. Prev and next go to the service when it
     * plays this playlist, and otherwise only move the local selection and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Stays 0 when there is no playlist, so play then asks for the first track.
                    int index = 0;
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    // Playback is started by service intent with the service's own play action,
                    // not by a direct method call.
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio179838.this, audioService.getClass());
                    if (playlist != null)
                        index = playlist.getCurrentIndex();
                    // PLAYER_TYPE 0 is passed here and in onStart; playerStreamType is not used
                    // for it.
                    intent.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    Analytics.logEvent("Audio", "Play", "Audio179838");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, Audio179838.this, audioService.getClass()));
            } else if (viewId == R.id.stop) {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, Audio179838.this, audioService.getClass()));
            } else if (viewId == R.id.prev) {
                // Without service playback of this list, prev only moves the highlighted row
                // locally.
                if (isPlayingThisPlaylist())
                    startService(new Intent(audioService.getPreviousAction(), null, Audio179838.this, audioService.getClass()));
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (viewId == R.id.next) {
                // next passes AdvanceReason.MANUAL so the playlist can tell a user skip from an
                // automatic advance.
                if (isPlayingThisPlaylist())
                    startService(new Intent(audioService.getNextAction(), null, Audio179838.this, audioService.getClass()));
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (viewId == R.id.indicator_shuffle) {
                String message;
                // The saved preference, not the playlist field, decides the current shuffle state.
                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    message = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
                } else {
                    message = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Tapping cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its
                // own toast.
                Playlist.RepeatMode repeat = getSavedRepeatMode();
                switch (repeat) {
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
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem selectedItem;
        // The item id is the row position and the group id the action, as set in
        // onCreateItemContextMenu; an id of -1 skips all handling.
        int trackPosition = item.getItemId();
        boolean result;
        if (trackPosition != -1) {
            int groupId = item.getGroupId();
            Intent intent = null;
            boolean selectedIsPlaying;
            switch (groupId) {
                // Track info stores the item and opens progress dialog 3; onPrepareDialog for id 3
                // then starts the fetch that leads to dialog 2.
                case 6: // track info
                    if (playlist != null) {
                        selectedItem = playlist.getItem(trackPosition);
                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            pendingTrackInfoItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    result = true;
                    break;
                case 1: // ringtone
                    if (ringtoneAllowed) {
                        // Write-settings access is checked first; the storage permission step runs
                        // directly only when that is already granted.
                        if (canWriteSettings())
                            checkStoragePermissionForMedia(1, trackPosition);
                        else
                            checkWriteSettingsPermission(1, trackPosition);
                    }
                    result = true;
                    break;
                case 2: // notification sound
                    if (notificationSoundAllowed) {
                        if (canWriteSettings())
                            checkStoragePermissionForMedia(2, trackPosition);
                        else
                            checkWriteSettingsPermission(2, trackPosition);
                    }
                    result = true;
                    break;
                case 3: // alarm sound
                    if (alarmSoundAllowed) {
                        if (canWriteSettings())
                            checkStoragePermissionForMedia(3, trackPosition);
                        else
                            checkWriteSettingsPermission(3, trackPosition);
                    }
                    result = true;
                    break;
                // Share text is built from the row's item rather than from what the service plays.
                case 4: // share
                    if (shareAllowed) {
                        AudioItem audioItem;
                        if (playlist != null) {
                            audioItem = playlist.getItem(trackPosition);
                            if (audioItem != null) {
                                String nowPlaying = buildNowPlayingText(audioItem);
                                // An empty share text falls back to the app label for
                                // appNameId.
                                if (nowPlaying.length() == 0)
                                    nowPlaying = getString(R.string.listening_to, AdsConfig.getAppName(this, appNameId));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        // intent stays null when the playlist or item is missing, so no share
                        // sheet opens after an error toast.
                        if (intent != null)
                            startActivity(intent);
                    }
                    result = true;
                    break;
                // Download-and-play works only for downloadable, non-live items; with the cache
                // service connected it is called directly, otherwise the same request goes out as
                // a DOWNLOAD intent with AUTOPLAY true.
                case 11: // download and play
                    if (playlist != null) {
                        selectedItem = playlist.getItem(trackPosition);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if (audioCacheService != null)
                                audioCacheService.download(selectedItem.uri, false, true);
                            else {
                                intent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev531164.app555919.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            Analytics.logEvent("Audio", "Play", "Audio179838");
                        }
                    }
                    result = true;
                    break;
                // Same as group 11 but with autoplay off, and without the play event.
                case 12: // download only
                    if (playlist != null) {
                        selectedItem = playlist.getItem(trackPosition);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if (audioCacheService != null)
                                audioCacheService.download(selectedItem.uri, false, false);
                            else {
                                intent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev531164.app555919.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    result = true;
                    break;
                // Cancelling needs the connected cache service; there is no intent fallback for
                // it.
                case 13: // cancel download
                    if (playlist != null && audioCacheService != null) {
                        selectedItem = playlist.getItem(trackPosition);
                        if (selectedItem != null)
                            audioCacheService.cancelDownload(selectedItem.uri);
                    }
                    result = true;
                    break;
                // Groups 14 and 15 both start the row through playTrackAt and log a play.
                case 14:
                    playTrackAt(trackPosition);
                    Analytics.logEvent("Audio", "Play", "Audio179838");
                    result = true;
                    break;
                case 15:
                    playTrackAt(trackPosition);
                    Analytics.logEvent("Audio", "Play", "Audio179838");
                    result = true;
                    break;
                // Pause and stop act only when the row is the current track of the playlist the
                // service is using; otherwise the item is ignored.
                case 16: // pause
                    selectedIsPlaying = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()))
                            selectedIsPlaying = playlist.isCurrentIndex(trackPosition);
                    }
                    // selectedIsPlaying can be true only after the audioService null check above,
                    // so the service is present here.
                    if (selectedIsPlaying) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, Audio179838.this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    result = true;
                    break;
                case 17: // stop
                    selectedIsPlaying = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()))
                            selectedIsPlaying = playlist.isCurrentIndex(trackPosition);
                    }
                    if (selectedIsPlaying) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio179838.this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    result = true;
                    break;
                // If the row is the service's current track, the player seeks to 0 and the saved
                // progress is reset; for any other row only the cache service's saved progress is
                // reset. The list is redrawn when either happened.
                case 18: // rewind
                    if (audioService != null && playlist != null) {
                        boolean listChanged;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setItemProgress(playlist.getUri(trackPosition), 0);
                            listChanged = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(trackPosition), 0);
                            listChanged = true;
                        } else
                            listChanged = false;
                        if (listChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    result = true;
                    break;
                // Deletes the cached copy, directly through the cache service or by a DELETE
                // intent when it is not connected.
                case 19: // delete cached file
                    if (playlist != null) {
                        selectedItem = playlist.getItem(trackPosition);
                        if (selectedItem != null) {
                            if (audioCacheService != null)
                                audioCacheService.deleteItem(selectedItem.uri);
                            else {
                                intent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    result = true;
                    break;
                // Unknown groups are handed to the base class with the same menu item.
                default:
                    return super.onContextItemSelected(item);
            }
        } else
            result = super.onContextItemSelected(item);
        return result;
    }

    /**
     * Builds the control bar and list, restores saved state, then chooses a playlist source. If
     * the playlist manager is already loading or expanding, nothing new is started; an expandable
     * playlist is loaded through the manager; a fixed playlist is built from resource arrays on
     * the spot and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Audio179838_activity_title);
        // The control bar is a ViewStub inflated with the music_controls layout; a failed
        // inflation hides the stub.
        ViewStub viewStubControls = (ViewStub) findViewById(R.id.music_controls);
        if (viewStubControls != null) {
            viewStubControls.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated layout keep its own root id.
            viewStubControls.setInflatedId(View.NO_ID);
            if (viewStubControls.inflate() == null)
                viewStubControls.setVisibility(View.GONE);
        }
        // Button references are cached in fields so updatePlayPauseButtons can reuse them.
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
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
            indicatorShuffle.setOnClickListener(this);
        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
            indicatorRepeat.setOnClickListener(this);
        // The layout must contain the recycler; later code dereferences recyclerView without a
        // null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // isRestoring is true when a track-info fetch or dialog was active before recreation; it
        // forces a fresh playlist load below.
        boolean isRestoring = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch counts as restoring even when the dialog itself was not yet visible.
            if (pendingTrackInfoItem != null)
                isRestoring = true;
            else
                isRestoring = showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The previous title line is restored before the service connects and sends its own
            // text.
            if (statusText != null)
                setTrackTitle(statusText);
            // These three restore the refresh spinner state and menu layout for the recreated
            // activity.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // A pending refresh never carries over a recreation.
        refreshPlaylistPending = false;
        // While the manager is busy, its coming broadcast delivers the playlist; starting another
        // load would duplicate the work.
        if (Audio179838_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // Only a fresh start recomputes expandability; a restored activity keeps the saved
                // flags.
                needRefreshAction = Playlist.isExpandable(this, R.array.Audio179838_track_types, R.array.Audio179838_track_files);
                playlistExpandable = needRefreshAction;
            }
            // Only expansion shows the spinner; a plain load does not.
            if (Audio179838_PlaylistManager.isExpanding(this))
                showRefreshSpinner();
        } else {
            boolean expandable = Playlist.isExpandable(this, R.array.Audio179838_track_types, R.array.Audio179838_track_files);
            playlistExpandable = expandable;
            if (expandable) {
                needRefreshAction = true;
                // maxAge 0 instead of one day (86400000 ms) is passed when track-info state is
                // being restored.
                long maxAge = showingTrackInfo || isRestoring ? 0L : 86400000L;
                loadPlaylistWithMaxAge(maxAge);
            } else {
                // A fixed playlist is built synchronously from the four resource arrays, with the
                // saved shuffle and repeat modes and this class as owner.
                Playlist.PlaylistExpander loader = new Playlist.PlaylistExpander(this);
                loader.path = "Audio179838/playlist_555919_531164_179838";
                Playlist.PlaylistExpander expander = loader.fromResources(this, R.array.Audio179838_track_files, R.array.Audio179838_track_titles, R.array.Audio179838_track_descriptions,
                        R.array.Audio179838_track_types);
                // AUTOMATIC matches what expandPlaylist sets for the managed path.
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getSavedShuffleMode();
                expander.repeatMode = getSavedRepeatMode();
                expander.activityClassName = getClass().getName();
                // No service sync happens here; the connection callback hands this playlist to the
                // service later.
                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        // Hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is recorded once per creation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        // -1 makes applyIconColors take the tints from the toolbar theme.
        applyIconColors(-1);
    }

    // Dialog ids: 2 shows track info, 3 shows progress while track info is fetched.
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialogs are created once per id and reused; removeDialog(3) drops the progress dialog so
        // the next showDialog(3) builds it again.
        Dialog dialog;
        switch (id) {
            // Cancelling the progress dialog cancels the running fetch and clears its bookkeeping;
            // with no task running the cancel does nothing here.
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
            // onSaveInstanceState reads its scroll offset.
            case 2:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Both OK and cancel clear showingTrackInfo, so a later recreation
                            // does not reopen the dialog.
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
            // Other ids are left to the base class.
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Share is pinned to the toolbar with its icon, or removed when shareMenuVisible is false;
     * refresh stays only when needRefreshAction holds.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // shareMenuVisible starts true and nothing shown here changes it, so share is normally
        // present.
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);
        // A spinner requested before the menu existed is applied now that refreshMenuItem is
        // known.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
                showRefreshSpinner();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class's createOptionsMenu decides the return value, including whether the menu
        // is shown.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * The fetch is cancelled and references dropped so late callbacks have no task or item to act
     * on; the blink timer is stopped so it no longer touches the time label.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        // The connection itself is released in onStop; only the field is cleared here.
        audioService = null;
        blinkTask.stop();
    }

    /**
     * Handles toolbar and overflow items; anything not marked handled also reaches the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String message;
        boolean handled;
        Intent shareIntent;
        switch (item.getItemId()) {
            // Share prefers the service's now-playing text when the service is prepared, skipping
            // the no_track placeholder and appending the uri for remote items; otherwise the local
            // current item is used; with nothing at all, the app name is shared.
            case R.id.share:
                String nowPlaying = "";
                // isPrepared guards against reading text from a player that has not loaded a
                // track.
                if (audioService != null && audioService.isPrepared()) {
                    message = audioService.getNowPlayingText();
                    // The placeholder no_track text is never shared as if it were a track.
                    if (message != null && message.length() > 0 && !message.equals(getString(R.string.no_track)))
                        nowPlaying = getString(R.string.listening_to, message);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1)
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                // An empty result falls back to listening_to with the app name for appNameId.
                if (nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.listening_to, AdsConfig.getAppName(this, appNameId));
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, Audio179838.this, audioService.getClass()));
                handled = true;
                break;
            // Refresh stores the list position and state before asking the manager to expand the
            // playlist again; the spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING
            // broadcast.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                Analytics.logEvent("Audio", "Refresh", "Audio179838");
                Analytics.logEvent("Audio", "Refresh", null);
                handled = true;
                break;
            // Shuffle items report unhandled, so the base class also receives them after the mode
            // has changed.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            // Repeat items do nothing without a playlist and then fall through to the base class.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else
                    handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else
                    handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else
                    handled = false;
                break;
            // This entry always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // Only unhandled items reach the base class.
        if (!handled)
            handled = super.onOptionsItemSelected(item);
        return handled;
    }

    /**
     * Saving on each pause keeps the scroll position and current track for the next
     * refreshPlaylistView.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * For dialog 2, fills the title and the artist, album, year, listener and description
     * sections, hiding each section's heading, rule line and text when its value is empty. For
     * dialog 3, starts the fetch that matches the pending item's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Does nothing for dialog 2 unless track info is flagged as showing and the view was
            // inflated.
            if (showingTrackInfo && trackInfoView != null) {
                TextView tvTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tvTitle != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        tvTitle.setText(trackInfoTitle);
                    else
                        tvTitle.setText(getString(R.string.track_has_no_title));
                }
                // The same heading, line and text pattern repeats for every section; views absent
                // from the layout are skipped.
                View trackInfoHeading = trackInfoView.findViewById(R.id.artist_heading);
                View trackInfoLine = trackInfoView.findViewById(R.id.artist_line);
                TextView tvArtist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (trackInfoHeading != null)
                        trackInfoHeading.setVisibility(View.VISIBLE);
                    if (trackInfoLine != null)
                        trackInfoLine.setVisibility(View.VISIBLE);
                    if (tvArtist != null) {
                        tvArtist.setText(trackInfoArtist);
                        tvArtist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoHeading != null)
                        trackInfoHeading.setVisibility(View.GONE);
                    if (trackInfoLine != null)
                        trackInfoLine.setVisibility(View.GONE);
                    if (tvArtist != null)
                        tvArtist.setVisibility(View.GONE);
                }
                trackInfoHeading = trackInfoView.findViewById(R.id.album_heading);
                trackInfoLine = trackInfoView.findViewById(R.id.album_line);
                TextView tvAlbum = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (trackInfoHeading != null)
                        trackInfoHeading.setVisibility(View.VISIBLE);
                    if (trackInfoLine != null)
                        trackInfoLine.setVisibility(View.VISIBLE);
                    if (tvAlbum != null) {
                        tvAlbum.setText(trackInfoAlbum);
                        tvAlbum.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoHeading != null)
                        trackInfoHeading.setVisibility(View.GONE);
                    if (trackInfoLine != null)
                        trackInfoLine.setVisibility(View.GONE);
                    if (tvAlbum != null)
                        tvAlbum.setVisibility(View.GONE);
                }
                trackInfoHeading = trackInfoView.findViewById(R.id.year_heading);
                trackInfoLine = trackInfoView.findViewById(R.id.year_line);
                TextView tvYear = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (trackInfoHeading != null)
                        trackInfoHeading.setVisibility(View.VISIBLE);
                    if (trackInfoLine != null)
                        trackInfoLine.setVisibility(View.VISIBLE);
                    if (tvYear != null) {
                        tvYear.setText(trackInfoYear);
                        tvYear.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoHeading != null)
                        trackInfoHeading.setVisibility(View.GONE);
                    if (trackInfoLine != null)
                        trackInfoLine.setVisibility(View.GONE);
                    if (tvYear != null)
                        tvYear.setVisibility(View.GONE);
                }
                trackInfoHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                trackInfoLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView tvShoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (trackInfoHeading != null)
                        trackInfoHeading.setVisibility(View.VISIBLE);
                    if (trackInfoLine != null)
                        trackInfoLine.setVisibility(View.VISIBLE);
                    if (tvShoutcast != null) {
                        tvShoutcast.setText(trackInfoShoutcast);
                        tvShoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoHeading != null)
                        trackInfoHeading.setVisibility(View.GONE);
                    if (trackInfoLine != null)
                        trackInfoLine.setVisibility(View.GONE);
                    if (tvShoutcast != null)
                        tvShoutcast.setVisibility(View.GONE);
                }
                trackInfoHeading = trackInfoView.findViewById(R.id.description_heading);
                trackInfoLine = trackInfoView.findViewById(R.id.description_line);
                TextView tvDescription = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (trackInfoHeading != null)
                        trackInfoHeading.setVisibility(View.VISIBLE);
                    if (trackInfoLine != null)
                        trackInfoLine.setVisibility(View.VISIBLE);
                    if (tvDescription != null) {
                        tvDescription.setText(trackInfoDescription);
                        tvDescription.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, when the text has a height
                        // to scroll within.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                } else {
                    if (trackInfoHeading != null)
                        trackInfoHeading.setVisibility(View.GONE);
                    if (trackInfoLine != null)
                        trackInfoLine.setVisibility(View.GONE);
                    if (tvDescription != null)
                        tvDescription.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Reads the item stored by the context menu or restored from saved state.
            final AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null)
                if (audioItem.type.isLiveStream()) {
                    // Live streams are fetched by MetadataFetchTask unless the uri equals
                    // lastBadHtml; in that case the dialog opens at once with empty metadata.
                    if (isNewBadHtml(audioItem.uri)) {
                        pendingTrackInfoItem = audioItem;
                        MetadataListener listener = new MetadataListener(this, audioItem);
                        MetadataFetchTask metadataFetchTask = new MetadataFetchTask(listener);
                        trackInfoTask = metadataFetchTask;
                        metadataFetchTask.execute(new String[]{audioItem.uri});
                    } else
                        showTrackInfo(audioItem, TrackMetadata.empty());
                } else {
                    // Non-live items get StreamMetadataListener, which fills artist, album and
                    // year.
                    pendingTrackInfoItem = audioItem;
                    StreamMetadataListener listener = new StreamMetadataListener(this, audioItem);
                    // Assets are read through an asset file descriptor, other items through their
                    // uri.
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        String assetUri;
                        try {
                            assetUri = audioItem.uri;
                            // The playlist folder prefixes the asset path: folder music and uri
                            // a.mp3 open music/a.mp3.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                                assetUri = folder + "/" + assetUri;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetUri)});
                        } catch (IOException ioException) {
                            // If the asset cannot be opened, the bookkeeping is cleared and
                            // AssetInfoErrorNotifier is posted to show the dialog with title and
                            // description only.
                            ioException.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null)
                                handler.post(new AssetInfoErrorNotifier(this, audioItem));
                        }
                    } else {
                        // Non-asset, non-live items are read from their uri by StreamInfoTask.
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                }
            else {
                // With no pending item there is nothing to fetch: an error toast is posted and the
                // progress dialog removed.
                if (handler != null)
                    handler.post(new TrackInfoErrorNotifier(this));
                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Checks the radio entries in the shuffle and repeat submenus that match the saved modes
     * before the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int id;
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu shuffleMenu = shuffleMode.getSubMenu();
            if (shuffleMenu != null) {
                // Any saved value other than SEQUENTIAL checks the on entry.
                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    id = R.id.shuffle_mode_off;
                else
                    id = R.id.shuffle_mode_on;
                MenuItem switchItem = shuffleMenu.findItem(id);
                if (switchItem != null)
                    switchItem.setChecked(true);
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatMenu = repeatModeItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                // An unexpected repeat mode checks the off entry.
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
                MenuItem repeatItem = repeatMenu.findItem(id);
                if (repeatItem != null)
                    repeatItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the groups passed by checkStoragePermissionForMedia; a grant runs
     * the matching ringtone action for the stored row, and other codes go to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults array, which an interrupted request can produce, counts as a
        // denial.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setMediaAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setMediaAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setMediaAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending fields are cleared after any result, granted or not.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists, refreshes ads and re-reads the playlist according to the manager's
     * status: EXPANDED triggers another expansion, SAVED a load that accepts files up to one day
     * old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            // Other statuses, such as loading in progress, start nothing.
            PlaylistStatus status = Audio179838_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylistWithMaxAge(86400000L);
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

    /**
     * Marks that a configuration change is retaining the instance; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        Object nci = super.onRetainCustomNonConfigurationInstance();
        return nci;
    }

    /**
     * Saves the track-info dialog state, the pending fetch and the menu and title flags that
     * onCreate reads back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is written only when a fetch is running, so its absence on restore
        // means no fetch was in progress.
        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the dialog is visible; otherwise no offset is
        // written and onCreate restores 0.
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

    /**
     * Binds the audio service once, registers receivers for service state, ringtone results and
     * playlist manager events, then refreshes the playback UI from whatever is already known.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Re-read on each start so a preference change made elsewhere is picked up.
        playerStreamType = PodcastPreferences.getPlayerType(this);
        // The flag pair prevents a second bind while one is active or still pending.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The START action with BIND_AUTO_CREATE creates the service if needed; the connection
            // callback then reconciles playlists.
            Intent audioIntent = new Intent("com.mivorio.dev531164.app555919.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null; onStop unregisters it and nulls
        // the field so the next start registers it again.
        if (audioStateReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531164.app555919.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev531164.app555919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev531164.app555919.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev531164.app555919.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev531164.app555919.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to every filter, so senders' intents must carry that
            // category to match.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioStateReceiver = new AudioServiceReceiver();
            if (audioStateReceiver != null)
                registerAppReceiver(audioStateReceiver, intentFilter);
        }
        // Ringtone results come back as RINGTONE_SET or ERROR broadcasts from SetRingtoneService.
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.mivorio.dev531164.app555919.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerAppReceiver(ringtoneReceiver, ringtoneIntentFilter);
        }
        // Playlist manager outcomes: loaded, not loaded, saved, expanded or error.
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev531164.app555919.Audio179838.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev531164.app555919.Audio179838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev531164.app555919.Audio179838.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev531164.app555919.Audio179838.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev531164.app555919.Audio179838.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerAppReceiver(playlistManagerReceiver, playlistManagerFilter);
        }
        // Runs before the service connects; with audioService still null it only disables the seek
        // bar.
        updatePlaybackUi();
    }

    /**
     * Mirrors onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels cache sync, unbinds, unregisters receivers and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Skipped while the manager is busy so its own write is not raced by a second SAVE.
        if (playlistExpandable && !Audio179838_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistToFile();
        // A cancelled sync stops at its next loop check, and its onPostExecute skips the redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Both flags are reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioStateReceiver != null) {
            unregisterReceiver(audioStateReceiver);
            audioStateReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next lookup finds the views again; a null trackTitleView
        // also lets updatePlaybackUi set the title from the service.
        trackTitleView = null;
        seekBar = null;
        // Leaving with the spinner shown would leave it shown on return, so it is hidden here.
        hideRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * True only when the service exists and its playlist is the same list as this activity's, as
     * judged by Playlist.isSameAs.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Shows the spinner on the refresh item if the menu exists; otherwise records the request in
     * progressPending for onCreateOptionsMenu.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else
            progressPending = true;
    }

    /**
     * statusText is updated even when the view is missing, so the text survives into saved state.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Clears the action view and any spinner request not yet applied.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, null);
        progressPending = false;
    }

    /**
     * Selects a row and asks the service to play it. The item comes from the adapter, so nothing
     * plays before the adapter is set or without a connected service.
     */
    private void playTrackAt(int trackPosition) {
        if (playlist != null)
            playlist.setCurrentIndex(trackPosition);
        // Assumes the recycler has a PlaylistAdapter; refreshPlaylistView is the only place shown
        // that sets one.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null)
            audioItem = adapter.getItem(trackPosition);
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            // TRACK_INDEX carries the row; the service plays this playlist because setPlaylist ran
            // just before.
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio179838.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX", trackPosition);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi reload the title from the
            // service.
            trackTitleView = null;
            // If the service is not bound yet, the play intent doubles as the bind intent;
            // onServiceConnected will then refresh the UI.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its localized name for messages.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        String label;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            // Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are expected; any other value
            // throws.
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return label;
    }

    /**
     * Looks up the current-time label on first use; the blink timer also uses this cached view.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Returns the repeat mode stored under REPEAT_MODE, defaulting to OFF when nothing is stored;
     * valueOf throws IllegalArgumentException for a stored name that is not a constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode savedMode = null;
        SharedPreferences mem = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);
        // The fallback chain below runs only when getSharedPreferences returns null.
        if (mem != null)
            savedMode = Playlist.RepeatMode.valueOf(mem.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (savedMode == null) {
            if (playlist != null)
                savedMode = playlist.repeatMode;
            else if (audioService != null)
                savedMode = audioService.getRepeatMode();
            else
                savedMode = Playlist.RepeatMode.OFF;
        }
        return savedMode;
    }

    /**
     * Stores the first fully visible row, the playlist's player state and its current index in
     * this activity's own preferences; refreshPlaylistView scrolls back to that row.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            // NO_POSITION, as with an empty list or one not laid out yet, is stored as row 0.
            int firstCompletelyVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisible == RecyclerView.NO_POSITION)
                firstCompletelyVisible = 0;
            // getPreferences is this activity's private file, separate from the named file that
            // holds the modes.
            SharedPreferences playlistPrefs = getPreferences(Context.MODE_PRIVATE);
            if (playlistPrefs != null) {
                SharedPreferences.Editor editor = playlistPrefs.edit();
                if (editor != null) {
                    // listIndex is written even without a playlist; the player state and current
                    // track only with one.
                    editor.putInt("listIndex", firstCompletelyVisible);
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
     * Returns the shuffle mode stored under PLAYLIST_MODE, defaulting to SEQUENTIAL; an unknown
     * stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode savedMode = null;
        SharedPreferences mem = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);
        // As with repeat mode, the playlist and service fallbacks run only if getSharedPreferences
        // returns null.
        if (mem != null)
            savedMode = Playlist.ShuffleMode.valueOf(mem.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (savedMode == null) {
            if (playlist != null)
                savedMode = playlist.shuffleMode;
            else if (audioService != null)
                savedMode = audioService.getShuffleMode();
            else
                savedMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return savedMode;
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so the answer is true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as phone hardware; only an explicit PHONE_TYPE_NONE says
     * no phone.
     */
    private boolean hasPhoneHardware() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows the current playlist, creating the adapter on first use and swapping its playlist
     * afterwards, scrolls to the saved row and, when a refresh is pending, starts track 0.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            // The adapter receives this activity as context and as both listeners, tying row
            // events back here.
            if (recyclerView.getAdapter() == null)
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio179838));
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            // listIndex comes from savePlaylistState and defaults to row 0.
            SharedPreferences playlistPrefs = getPreferences(Context.MODE_PRIVATE);
            if (playlistPrefs != null) {
                int listIndex = playlistPrefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }
            // The pending refresh needs both a playlist and a connected service; otherwise it
            // waits for onServiceConnected.
            if (refreshPlaylistPending && playlist != null && audioService != null) {
                boolean playServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Track 0 starts only when the service is stopped, or paused on a different list;
                // a paused service on this list, or one still playing, is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !playServicePlaylist))
                    playTrackAt(0);
                refreshPlaylistPending = false;
            }
        }
    }

    /**
     * Asks Audio179838_PlaylistManager to expand the playlist from the four resource arrays, save
     * it to the JSON file afterwards and broadcast the result. The expander's template playlist is
     * passed through the manager's static current playlist, so it must be set before the service
     * starts.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev531164.app555919.Audio179838.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio179838_PlaylistManager.class);
        // This template holds path, modes and owner class; the tracks come from the resource ids
        // in the intent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio179838/playlist_555919_531164_179838";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.activityClassName = this.getClass().getName();
        // Set before startService so the manager finds the template when it handles the intent.
        Audio179838_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio179838_track_files);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio179838_track_titles);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio179838_track_descriptions);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio179838_track_types);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179838_playlist.json");
        // SAVE_AFTER_EXPANDING makes the manager write the result itself.
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner is hidden again by PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
        showRefreshSpinner();
    }

    /**
     * Redraws seek bar, times, title and play/pause buttons from the service. All of it applies
     * only when the service plays this activity's playlist; otherwise the seek bar is disabled and
     * the rest left as it is.
     */
    private void updatePlaybackUi() {
        // The seek bar is looked up again on every call because onStop drops it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                // Duration and position are read only from a prepared player; an unprepared one
                // just resets the bar to 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title view is cached, so
                    // broadcast-set titles are not overwritten.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getPosition();
                    // Example: a position of 65000 ms is formatted by TimeFormatter for the label,
                    // while -1 shows 0:00 and an empty bar.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int total = audioService.getDuration();
                    if (total != -1)
                        setTotalTime(TimeFormatter.format(total));
                    else
                        setTotalTime("0:00");
                    // Starts the one-second refresh loop, which keeps reposting while playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                } else {
                    seekBar.setProgress(0);
                }
                // Seeking is applied only for user drags and only while the service plays this
                // playlist; the time label follows the thumb in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
                        // Programmatic setProgress calls arrive with fromUser false and do not
                        // seek.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seek) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seek) {
                    }
                });
                // Runs after the seek bar setup so the buttons match the same service state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else
                seekBar.setEnabled(false);
        }
    }

    /**
     * Hands the current playlist to the manager's static slot and asks it to write the JSON file;
     * the manager answers with PLAYLIST_SAVED, which the receiver does not act on.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev531164.app555919.Audio179838.PlaylistManager.action.SAVE", null, this, Audio179838_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179838_playlist.json");
        // Must be set before startService so the manager saves this playlist and not an earlier
        // one.
        Audio179838_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Brings the cache service's per-track states in line with the playlist and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Dereferenced in doInBackground and onPostExecute, so it must be assigned before execute.
         */
        Audio179838 activity;

        /**
         * Walks the playlist on a worker thread and corrects cache entries: stale saved flags are
         * cleared, queued items are downloaded when auto-download is on, and play states are moved
         * to whatever the service reports. Returns whether anything changed so onPostExecute can
         * redraw once.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // When the cache limit is off, every saved flag is cleared; when it is on, only
                // entries whose file is gone lose the flag.
                boolean enforceCacheSize = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    // When the service plays another list, no row of this list is taken as the
                    // current item, so the current-item branch further down does not run.
                    if (isSamePlaylist)
                        currentItem = activity.audioService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();
                    int count = activity.playlist.size();
                    // The cancel check each iteration lets onStop stop a long walk early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isItemPlaying = item.matches(currentItem);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Example: cache enabled, entry saved, file deleted from disk, so
                                // isCachedFile is false and the entry is marked unsaved.
                                if (cacheItem.saved && (!enforceCacheSize || !isCachedFile(activity, uri))) {
                                    activity.audioCacheService.setSaved(uri, false);
                                    updated = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries are downloaded here only for downloadable,
                                // non-live items, without autoplay.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.audioCacheService.download(item.uri, false, false);
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // An entry still marked playing or streaming is reset to
                                    // STOPPED unless it is the current item of the service's list.
                                    if (!isSamePlaylist || !isItemPlaying) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current item then gets the live state: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service adds nothing
                            // here.
                            if (isSamePlaylist && isItemPlaying)
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                        }
                    }
                } else {
                    // Without a service only the saved flags can be corrected; play states are
                    // left alone.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.saved && (!enforceCacheSize || !isCachedFile(activity, uri))) {
                                    activity.audioCacheService.setSaved(uri, false);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Boxed because the task's generic result type is Object.
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list once, only for a task that was not cancelled and changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Updates the control bar and list from the audio service's broadcasts. Every broadcast is
     * ignored unless the service plays this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Other playlists' broadcasts must not move this seek bar or title.
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev531164.app555919.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
                    // A missing or unknown state extra is ignored.
                    if (stateName == null)
                        return;
                    AudioService.PlaybackState state;
                    // valueOf throws for an unknown name; that case returns without changing the
                    // UI.
                    try {
                        state = AudioService.PlaybackState.valueOf(stateName);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    switch (state) {
                        // Preparing shows the pause button early, stops the blinking, resets the
                        // time and takes the title from the service.
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;
                        // Playing does a full refresh so duration, position and the refresh loop
                        // start from the new track.
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows the play button and starts the blinking time label.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTask != null)
                                blinkTask.start();
                            break;
                        // Stopped resets the bar and time, stops the blinking and blanks the title
                        // unless it already shows the no_track text.
                        case Stopped:
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // Blanks a track title after stopping but leaves the no_track text in
                            // place.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;
                        default:
                            break;
                    }
                    // Every recognized state change redraws the rows so their play-state markers
                    // match.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else if ("com.mivorio.dev531164.app555919.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position extra defaults to 0 when absent.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev531164.app555919.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        String timeText = TimeFormatter.format(seekPosition);
                        setCurrentTime(timeText);
                    }
                } else if ("com.mivorio.dev531164.app555919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes the no_track text; while the service is stopped, a real
                    // track title is blanked instead, matching the Stopped handling above.
                    String message = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.NOW_PLAYING_TEXT");
                    // Checked before the stopped case, so an empty message shows no_track even
                    // when stopped.
                    if (message == null || message.length() == 0)
                        message = getString(R.string.no_track);
                    else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        message = "";
                    // Every NOW_PLAYING_TEXT broadcast ends in a title update, possibly with an
                    // empty string.
                    setTrackTitle(message);
                } else if (!"com.mivorio.dev531164.app555919.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev531164.app555919.broadcast.ERROR".equals(action)) {
                    // TRACK_CHANGED matches none of these branches; errors replace the title with
                    // their message when one is given.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                        setTrackTitle(errorMessage);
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
            // Neither result is acted on here.
            if ("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev531164.app555919.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Takes playlists from Audio179838_PlaylistManager. LOADED and EXPANDED adopt the manager's
     * current playlist with the saved modes and sync it to the service; NOT_LOADED starts an
     * expansion; SAVED does nothing; ERROR hides the spinner when expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist servicePlaylist;
            String action = intent.getAction();
            // Set when the service has no playlist or holds this activity's current one, so a
            // service playing another list keeps it.
            boolean restartService = false;
            // LOADED follows loadPlaylistWithMaxAge.
            if ("com.mivorio.dev531164.app555919.Audio179838.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null) {
                    servicePlaylist = audioService.getPlaylist();
                    // Compared before playlist is replaced below, so it judges the service against
                    // the list shown so far.
                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist))
                        restartService = true;
                }
                // updateService can be true only when audioService was non-null above.
                boolean updateService = restartService;
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio179838_PlaylistManager.getCurrentPlaylist();
                // A null current playlist leaves the old list in place.
                if (newPlaylist != null) {
                    // The saved modes override whatever the loaded file held.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist also carries the service's current index and player
                    // state into the new list where it can.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    // A loaded list is written back to the file.
                    savePlaylistToFile();
                    // Hands the new list to the service again when it had none or held the old one
                    // shown here.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    // Redraws the controls and restarts the blinking when the service is paused on
                    // this list.
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinkTask != null)
                        blinkTask.start();
                }
            } else if ("com.mivorio.dev531164.app555919.Audio179838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                expandPlaylist();
            else if ("com.mivorio.dev531164.app555919.Audio179838.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // EXPANDED follows expandPlaylist and repeats the LOADED steps, except that the
                // manager already saved the file and the playback UI is not redrawn.
                if (audioService != null) {
                    servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist))
                        restartService = true;
                }
                boolean updateService = restartService;
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio179838_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Expansion is over, so the spinner goes away even when no playlist came back.
                hideRefreshSpinner();
            } else if (!"com.mivorio.dev531164.app555919.Audio179838.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev531164.app555919.Audio179838.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR carries a status; ERROR_EXPANDING hides the spinner and other
                // statuses are ignored.
                String statusName = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Relies on the manager sending the name of a PlaylistStatus constant; any
                    // other name makes valueOf throw.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /* package-private */ final class MetadataListener 
    implements TrackInfoListener {
    	/**
    	 * MetadataListener receives live-stream metadata for one item from MetadataFetchTask and
    	 * forwards it to showTrackInfo, which posts its UI work to the main thread.
    	 */
    	final Audio179838 owner;
    	final AudioItem item;

    	MetadataListener(Audio179838 owner, AudioItem item) {
    		this.owner = owner;
    		this.item = item;
    	}

    	@Override
    	public final void onTrackInfo(TrackMetadata data) {
    		owner.showTrackInfo(item, data);
    	}

    	/**
    	 * Error codes -3 and -1 store the html argument in lastBadHtml; isNewBadHtml compares
    	 * later item uris against it to skip another fetch. Other codes are ignored.
    	 */
    	public final void onError(String html, int hashCode) {
    		switch (hashCode) {
    		case -3:
    		case -1:
    			owner.lastBadHtml = html;
    			break;
    		default:
    			break;
    		}
    	}
    }

    /* package-private */ final class StreamMetadataListener
    implements TrackInfoListener {
    	/**
    	 * StreamMetadataListener receives tag metadata for a non-live item from AssetInfoTask or
    	 * StreamInfoTask and opens the info dialog with it.
    	 */
    	final Audio179838 owner;
    	final AudioItem item;

    	StreamMetadataListener(Audio179838 owner, AudioItem item) {
    		this.owner = owner;
    		this.item = item;
    	}

    	/**
    	 * Dismisses the progress dialog, fills artist, album and year from the metadata, or
    	 * empties them when none came, clears the listener block and opens dialog 2.
    	 */
    	@Override
    	public final void onTrackInfo(TrackMetadata metadata) {
    		owner.removeDialog(3);

    		owner.trackInfoTitle = item.title;
    		// Null metadata still opens the dialog, with only title and description.
    		if (metadata != null) {
    			owner.trackInfoArtist = metadata.artist;
    			owner.trackInfoAlbum = metadata.album;
    			owner.trackInfoYear = metadata.year;
    		} else {
    			owner.trackInfoArtist = "";
    			owner.trackInfoAlbum = "";
    			owner.trackInfoYear = "";
    		}
    		// Listener counts apply only to live streams, so that section is hidden here.
    		owner.trackInfoShoutcast = "";
    		owner.trackInfoDescription = item.description;

    		owner.showingTrackInfo = true;

    		owner.showDialog(2);

    		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    	}
    }

    /* package-private */ final class AssetInfoErrorNotifier 
    implements Runnable {
    	/**
    	 * AssetInfoErrorNotifier is posted when the asset file cannot be opened; it opens the info
    	 * dialog with title and description only and logs the failure.
    	 */
    	final Audio179838 owner;
    	final AudioItem item;

    	AssetInfoErrorNotifier(Audio179838 owner, AudioItem item) {
    		this.owner = owner;
    		this.item = item;
    	}

    	/**
    	 * Replaces the progress dialog with the info dialog so the user still sees what the
    	 * playlist knows about the item.
    	 */
    	@Override
    	public final void run() {
    		owner.removeDialog(3);

    		// All fetched sections are emptied so onPrepareDialog hides them.
    		owner.trackInfoTitle = item.title;
    		owner.trackInfoArtist = "";
    		owner.trackInfoAlbum = "";
    		owner.trackInfoYear = "";
    		owner.trackInfoShoutcast = "";
    		owner.trackInfoDescription = item.description;

    		owner.showingTrackInfo = true;

    		owner.showDialog(2);

    		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    	}
    }

    /* package-private */ final class TrackInfoErrorNotifier 
    implements Runnable {
    	/**
    	 * TrackInfoErrorNotifier is posted when dialog 3 opens without a pending item; it only
    	 * dismisses the progress dialog and shows an error toast.
    	 */
    	final Audio179838 owner;

    	TrackInfoErrorNotifier(Audio179838 owner) {
    		this.owner = owner;
    	}

    	@Override
    	public final void run() {
    		// Removing dialog 3 first keeps the spinner from staying on screen behind the toast.
    		owner.removeDialog(3);

    		Toast.makeText(owner, 
    				((int)R.string.unable_to_get_track_info),
    				Toast.LENGTH_LONG).show();
    	}
    }
}
