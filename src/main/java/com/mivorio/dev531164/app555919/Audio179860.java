/*
 * Runs a playlist screen for audio tracks: the list sits in a RecyclerView, playback goes through
 * a bound AudioService, and the play controls, seek bar and title follow the service's broadcasts.
 * The playlist is built from resource arrays, or loaded, expanded and saved through
 * Audio179860_PlaylistManager, which returns results by broadcast and hands playlists over through
 * its static current-playlist slot. Shuffle and repeat modes live in shared preferences and are
 * pushed into both the local playlist and the service's playlist. Context menus set a track as a
 * ringtone, notification or alarm sound after a permission chain, share it, or open a track-info
 * dialog filled by background metadata tasks. onStart binds the service and registers receivers,
 * and onStop undoes both, so most service-dependent code checks audioService for null first.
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
 * Receives row clicks and context-menu requests from PlaylistAdapter through the two listener
 * interfaces and handles button clicks itself. Each context-menu entry carries the playlist
 * position as its item id, so onContextItemSelected can find the track again.
 */
public class Audio179860 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity; shouldShowAds asks it with the key "none".
     */
    private static MivorioActivity.AdHelper adHelper = new MivorioActivity.AdHelper();

    /**
     * Group id for the track-info entry. The ringtone, notification, alarm and share entries use
     * the literal groups 1 to 4, so this value must not collide with those or with the 11 to 19
     * cases in onContextItemSelected.
     */
    private static final int CONTEXT_MENU_GROUP = 6;

    /**
     * Passed to AdsConfig.getAppName to build the fallback share text when no track text is
     * available.
     */
    int appNameId = -1;

    /**
     * Recomputed in onCreate from the track types and files arrays, or restored from saved state
     * while the manager is busy. It decides whether onRestart reloads or re-expands the playlist
     * and whether onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshList with a service present starts track 0
     * and clears the flag. onCreate resets it to false.
     */
    private boolean pendingStart;
    private boolean retaining;
    /**
     * True from the moment the track-info dialog is requested until its OK or cancel handler runs.
     * It is saved and restored so a recreated activity can rebuild the dialog, and onPrepareDialog
     * fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the dialog's description. onSaveInstanceState captures it only
     * while the dialog is showing, and onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are the dialog's content. They are filled before
     * showDialog(TRACK_INFO_DIALOG) and survive recreation through the saved state; a null or
     * empty value hides that section along with its heading and divider.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Ids for the activity's managed dialogs; onCreateDialog builds each one and onPrepareDialog
     * refreshes it on every show.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Track whose info is being fetched. It is set before the progress dialog opens, parcelled
     * into the saved state so a recreated activity starts the fetch again, and cleared when the
     * result is shown, the dialog is cancelled or the activity is destroyed.
     */
    AudioItem pendingItem;
    /**
     * URI of the last live stream whose metadata fetch came back unusable; isNewBadHtml compares
     * against it to skip a repeat fetch. It is volatile because listener callbacks write it and
     * the UI thread reads it.
     */
    volatile String lastBadHtml;
    /**
     * Created in onCreate. Several methods call recycler.getAdapter() without a null check, so
     * they must not run before onCreate has set it.
     */
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    /**
     * serviceBound is true between onServiceConnected and the unbind in onStop. bindRequested
     * stays true from bindService until onStop, so onStart does not issue a second bind while the
     * first connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean bindRequested = false;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy. It stays null
     * until the first connection, hence the null checks around every use.
     */
    private AudioService audioService;
    /**
     * Set when the cache connection comes up. Where it is null, the download and delete actions
     * fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    /**
     * All three receivers are created and registered in onStart and then unregistered and nulled
     * in onStop; the null checks in onStart keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread. showTrackInfo and the asset-error path post to
     * it so dialog calls made from task callbacks run on that thread.
     */
    private final Handler handler = new Handler();
    // Toggles the current time display while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipped after the visibility is applied, so consecutive ticks alternate between
                // hidden and shown.
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Display rotation read in onCreate; it stays -1 if no default display is available.
     */
    private int rotation = -1;

    /**
     * Both start at the same value until applyColors derives them from the theme. activeColor
     * tints the transport buttons and text, and inactiveColor tints the shuffle and repeat
     * indicators when their mode is off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string so that a stop does not wipe the "no
     * track" message.
     */
    private String statusText;

    /**
     * Remember which sound action was chosen (1 ringtone, 2 notification, 3 alarm) and for which
     * playlist position, across the write-settings screen and the permission dialogs. -1 means
     * nothing is pending, and every exit path of that flow resets both.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    private PlaylistLoader playlistLoader;

    private Playlist currentPlaylist;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Background color last applied to the music-controls layout by applyThemeColors.
     */
    private int controlsColor;

    /**
     * Views cached on first lookup. onStop nulls titleView and seekBar so the next access looks
     * them up again, and a null titleView also tells updatePlaybackUi to rewrite the title.
     */
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One Toast is reused by showToast, so a new shuffle or repeat message replaces the text on
     * screen instead of queuing behind the previous one.
     */
    private Toast toast = null;

    /**
     * Fixed switches for the context-menu entries and the share action bar item;
     * onCreateItemContextMenu, onContextItemSelected and onCreateOptionsMenu all check them.
     */
    private boolean showRingtoneOption = false;
    private boolean showNotificationOption = false;
    private boolean showAlarmOption = false;
    private boolean showShareOption = true;
    private boolean showShareAction = true;
    /**
     * Set when showRefreshProgress runs before the options menu exists; onCreateOptionsMenu then
     * shows the spinner once the refresh item is available.
     */
    private boolean progressPending;
    /**
     * Whether the refresh item is kept in the options menu. It is true for expandable playlists
     * and is saved across recreation.
     */
    private boolean needRefresh;
    /**
     * Refresh menu item, null before the menu is created or when refresh is removed; the spinner
     * methods do nothing to the menu while it is null.
     */
    private MenuItem refreshItem;
    /**
     * Running metadata task. Cancelling the progress dialog or destroying the activity cancels it,
     * and showTrackInfo clears it once a result arrives.
     */
    Cancellable infoTask;
    /**
     * Inflated each time onCreateDialog builds the track-info dialog; onPrepareDialog and
     * onSaveInstanceState look up its child views.
     */
    private View trackInfoView;
    /**
     * Cancelled and cleared in onStop so a cache pass does not outlive the visible activity.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Builds share text from a single item: the title, then a parenthesised list of whichever of
     * artist, album and year are present, then the URI for remote items, all wrapped in the
     * listening_to string. With no title only the URI is used. For example, title "Song", artist
     * "A", no album, year "1999" and a remote uri u give "Song (A, 1999) u". A null item still
     * goes through the format with an empty string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title == null || title.length() <= 0) {
                String trackName = audioItem.uri;
                if (trackName != null && trackName.length() > 0)
                    text = audioItem.uri;
            } else {
                text = title;

                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses appear only if at least one field is present. The fields are
                // joined with ", " in the fixed order artist, album, year, so an album and year
                // with no artist give "(album, year)".
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum)
                            text += ", " + album;
                        if (hasYear)
                            text += ", " + year;
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear)
                            text += ", " + year;
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }

                // Remote items get their URI after a space so the shared text carries the stream
                // address.
                if (audioItem.isRemote()) {
                    if (text.length() > 0)
                        text += " ";
                    text += audioItem.uri;
                }
            }
        }

        text = getString(R.string.listening_to, text);

        return text;
    }

    /**
     * A windowColor of -1 leaves the controls' background as it is. The accent color goes to
     * applyColors, where -1 means "derive from the toolbar theme".
     */
    @Override
    protected final void applyThemeColors(int windowColor, int accentColor) {
        if (windowColor != -1) {
            controlsColor = windowColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsColor);
            }
        }
        applyColors(accentColor);
    }

    /**
     * Adds nothing for an invalid position. The track-info entry appears only for a non-null item,
     * and the ringtone entry also needs a phone radio, as hasTelephony reports. Each entry stores
     * the position as its item id, which onContextItemSelected reads back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem item = currentPlaylist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneOption && hasTelephony())
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (showNotificationOption)
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (showAlarmOption)
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (showShareOption)
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public final String[] getActivityClasses() {
        // Class names come from a string array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return "Audio";
    }

    /**
     * Negative positions are ignored, so nothing is played or logged for them.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);

            Analytics.logEvent("Audio", "Play", "Audio179860");
        }
    }

    @Override
    protected final boolean shouldShowAds() {
        // Delegates to the shared helper with the key "none".
        return adHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Brings the cache service's per-URI records in line with the playlist and the player in the
     * background. It clears saved flags whose files are gone, resumes queued downloads and moves
     * the playing, streaming and paused marks to the item the service is actually on. It returns
     * true if anything changed, and onPostExecute then redraws the list. The activity field must
     * be assigned before execute because doInBackground dereferences it straight away.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Audio179860 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            boolean modified = false;

            // Without a playlist or a cache service nothing is checked and false is returned.
            if (activity.currentPlaylist != null && activity.cacheService != null) {
                boolean preserveCache = CacheSettings.isCacheEnabled();
                boolean validateCache = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // The service's current item counts only when it is playing this same
                    // playlist. Otherwise AudioItem.empty() is used as the value that every item
                    // is matched against.
                    boolean isCurrentList = activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentAudioItem = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = activity.currentPlaylist.size();
                    for (int i = 0; i < numItems; i++) {
                        // Checked on every item so the cancel in onStop ends the loop early
                        // instead of walking the whole playlist.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.matches(currentAudioItem);

                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A saved flag stays only while caching is enabled and the file at
                                // cacheService.getPath(uri) still exists; otherwise it is cleared
                                // and counted as a change.
                                if (cacheItem.saved) {
                                    if (!(preserveCache && activity.cacheFileExists(uri))) {
                                        activity.cacheService.setSaved(uri, false);
                                        modified = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are restarted only when auto-download is on and the
                                // item is downloadable and not a live stream.
                                if (validateCache && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentList || !isCurrentItem) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }

                            // The service's own item is marked STREAMING or PLAYING while it
                            // plays, or PAUSED. A stopped player leaves the item's state
                            // unchanged.
                            if (isCurrentList && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        modified = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        modified = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    int numItems = activity.currentPlaylist.size();
                    for (int i = 0; i < numItems; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.saved) {
                                    if (!(preserveCache && activity.cacheFileExists(uri))) {
                                        activity.cacheService.setSaved(uri, false);
                                        modified = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(modified);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread. The list is redrawn only if the pass finished uncancelled and
         * reported a change.
         */
        @Override
        protected final void onPostExecute(Boolean result) {
            if (!isCancelled() && result && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Returns false for a null or empty URI or when no cache service is bound; otherwise it checks
     * that the file at the service's cache path exists.
     */
    private boolean cacheFileExists(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Can be called from task callbacks, so it clears infoTask and pendingItem right away and
     * posts the dialog work to the main thread. With real metadata, the title becomes the item
     * title, two line breaks and the song title, and a status block lists online or offline,
     * listener counts and bitrate. Without metadata only the item title is used. Artist, album and
     * year are always cleared, so those sections stay hidden, and the description scroll starts at
     * 0.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    // TrackMetadata.empty() is compared by identity, so only that exact object
                    // counts as "no metadata"; null takes the same branch.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String lineBreak = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineBreak + lineBreak + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // metadata.status of 0 selects the offline string and any other value
                        // selects online; each following line is a formatted resource separated by
                        // the platform line separator.
                        trackInfoShoutcast = (metadata.status != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) + lineBreak +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) + lineBreak +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineBreak +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineBreak +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    // Logs according to whether this URI differs from the last URI whose fetch
                    // failed.
                    if (isNewBadHtml(audioItem.uri)) {
                        Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    // Hands the loaded playlist to the service, keeping the playing track selected in it.
    private void syncServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            // If the service has no playlist yet, the index matching is skipped and the new
            // playlist is handed over as it is.
            if (activePlaylist != null) {
                Playlist.prepare();
                // When the service's list already matches currentPlaylist there is no index to
                // carry over; only the player state is copied.
                if (!activePlaylist.matches(currentPlaylist)) {
                    // A service playing some unrelated playlist is left alone: the method returns
                    // before setPlaylist.
                    if (!activePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // The service list's index is trusted only if the item at that index is the
                    // service's current item. Otherwise the item is looked up in the new list,
                    // first by identity and then by URI. For example, if the playing track moved
                    // from index 2 to 5 after an expansion, indexOf finds 5.
                    int playingIndex = activePlaylist.getCurrentIndex();
                    if (playingIndex == -1 || !AudioItem.areSame(activePlaylist.getItem(playingIndex),
                            audioService.getCurrentItem())) {
                        AudioItem playingAudioItem = audioService.getCurrentItem();
                        if (playingAudioItem != null) {
                            playingIndex = playlist.indexOf(playingAudioItem);
                            if (playingIndex == -1) {
                                playingIndex = playlist.indexOfUri(playingAudioItem.uri);
                            }
                        } else {
                            playingIndex = -1;
                        }
                    }

                    // An index of -1, or one out of range, leaves the new playlist's own current
                    // index untouched.
                    if (playlist.isValidIndex(playingIndex)) {
                        playlist.setCurrentIndex(playingIndex);
                    }
                }

                // The new list takes the service's playback state so that savePosition later
                // writes the correct player state.
                playlist.playerState = audioService.getState();
            }

            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Refreshes the seek bar and elapsed time once per second, rescheduling itself only while the
     * service is playing, so the chain stops by itself on pause or stop. A position of -1 shows
     * "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Once bound, the UI is refreshed and the time starts blinking if the service is paused. The
     * service then gets this playlist if it has none, without autoplay. If the service already
     * holds the same playlist, its instance is adopted so that the activity, the adapter and the
     * service share one object. Last, a pending start plays track 0 and the indicators are updated
     * from preferences.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // isSameAs being true is what makes this branch switch to the service's
                    // playlist object, despite the variable's name.
                    boolean changed = currentPlaylist.isSameAs(servicePlaylist);
                    if (changed) {
                        currentPlaylist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            PlaylistAdapter theAdapter = (PlaylistAdapter) adapter;
                            theAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                if (pendingStart) {
                    playTrack(0);
                    pendingStart = false;
                }
            }

            Playlist.ShuffleMode shuffleMode = readShuffleMode();
            updateShuffleIndicator(shuffleMode);

            Playlist.RepeatMode repeatMode = readRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Same ServiceBinder pattern as the playback connection; the cache service is reached
            // through the binder's serviceRef.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            cacheService.requestPlay("Audio179860_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Losing the cache service also drops the playlist loader.
            cacheBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Reacts only while the service holds this activity's playlist, so broadcasts about another
     * playlist never touch this screen. It handles state, position, now-playing text and error
     * broadcasts; TRACK_CHANGED matches but does nothing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String event = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev531164.app555919.broadcast.STATE_CHANGED".equals(event)) {
                    String playbackState = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);

                    // A missing or unknown STATE extra is ignored.
                    if (playbackState == null) {
                        return;
                    }
                    AudioService.PlaybackState state;
                    try {
                        // valueOf needs the exact enum constant name, so any other text ends up in
                        // the catch.
                        state = AudioService.PlaybackState.valueOf(playbackState);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    switch (state) {
                        // On stop, progress and time reset to zero, the play button comes back,
                        // blinking stops with the time left visible, and the title is blanked
                        // unless it is the "no track" message.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");

                            updatePlayControls(false);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // Keeps the "no track" message on screen but clears any real track
                            // title once playback stops.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // While preparing, the service's now-playing text becomes the title and
                        // the pause button appears if this playlist is the service's. Progress
                        // resets to zero.
                        case Preparing:
                            if (audioService != null) {
                                String title = audioService.getNowPlayingText();
                                setTrackTitle(title);
                            }

                            updatePlayControls(true);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            break;
                        // updatePlaybackUi also resets the seek bar's maximum and restarts the
                        // one-second progress updater.
                        case Playing: {
                            updatePlaybackUi();
                            updatePlayControls(true);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                        // Paused shows the play button and starts the blink timer so the frozen
                        // time flashes.
                        case Paused:
                            updatePlayControls(false);

                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // Every state change redraws the rows so the per-track playing markers follow
                    // the service.
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev531164.app555919.broadcast.POSITION_CHANGED".equals(event)) {

                    if (seekBar != null) {
                        // A missing position extra is read as 0.
                        int seekPos = intent.getIntExtra("com.mivorio.dev531164.app555919.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.format(seekPos));
                    }
                } else if ("com.mivorio.dev531164.app555919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(event)) {
                    String text = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the "no track" message. While the service is stopped, any
                    // other incoming text is replaced by "" if the title already holds a real
                    // track name, matching the Stopped case above.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null) {
                        AudioService.PlaybackState playbackState = audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.mivorio.dev531164.app555919.broadcast.TRACK_CHANGED".equals(event)) {
                } else if ("com.mivorio.dev531164.app555919.broadcast.ERROR".equals(event)) {
                    // A null error message leaves the current title in place.
                    String text = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.ERROR_MESSAGE");
                    if (text != null) {
                        setTrackTitle(text);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String event = intent.getAction();

            if ("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_SET".equals(event)) {
            } else if ("com.mivorio.dev531164.app555919.SetRingtoneService.ERROR".equals(event)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the playlist manager's results. Loaded and expanded lists take the saved repeat and
     * shuffle modes, are reconciled with the service, shown in the list and, when the service was
     * idle or on the same list, handed to it. A load is also saved back, and the controls and
     * blink timer are refreshed. A failed load triggers an expansion from resources, and an
     * expansion error hides the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String event = intent.getAction();

            if ("com.mivorio.dev531164.app555919.Audio179860.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(event)) {
                // Computed before currentPlaylist is replaced, so it describes the old list. It is
                // true unless a service exists, holds a playlist, and that playlist is not the
                // same as currentPlaylist.
                boolean currentPlaylistPlaying = !(audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(currentPlaylist));

                Playlist.RepeatMode repeatMode = readRepeatMode();
                Playlist.ShuffleMode shuffleMode = readShuffleMode();

                // The manager passes the result through its static current-playlist slot rather
                // than through the intent.
                Playlist newPlaylist = Audio179860_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncServicePlaylist(currentPlaylist);

                    refreshList();

                    Playlist.ShuffleMode finalShuffleMode = readShuffleMode();
                    updateShuffleIndicator(finalShuffleMode);

                    Playlist.RepeatMode finalRepeatMode = readRepeatMode();
                    updateRepeatIndicator(finalRepeatMode);

                    // Only a freshly loaded list is saved straight away; an expanded list is saved
                    // by the manager itself, since expandPlaylist sends the save-after-expanding
                    // extra.
                    savePlaylist();

                    if (currentPlaylistPlaying) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev531164.app555919.Audio179860.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(event)) {
                // Nothing could be loaded, so the playlist is rebuilt from resources by an
                // expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev531164.app555919.Audio179860.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(event)) {
            } else if ("com.mivorio.dev531164.app555919.Audio179860.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(event)) {
                boolean currentPlaylistPlaying = !(audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(currentPlaylist));

                Playlist.RepeatMode repeatMode = readRepeatMode();
                Playlist.ShuffleMode shuffleMode = readShuffleMode();

                Playlist newPlaylist = Audio179860_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncServicePlaylist(currentPlaylist);

                    refreshList();

                    Playlist.ShuffleMode finalShuffleMode = readShuffleMode();
                    updateShuffleIndicator(finalShuffleMode);

                    Playlist.RepeatMode finalRepeatMode = readRepeatMode();
                    updateRepeatIndicator(finalRepeatMode);

                    if (currentPlaylistPlaying) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                    }
                }

                hideRefreshProgress();
            } else if ("com.mivorio.dev531164.app555919.Audio179860.PlaylistManager.broadcast.ERROR".equals(event)) {
                String statusString = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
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
     * Request code 50 is the write-settings screen opened by requestWriteSettings. If the
     * permission is now granted, the remembered sound request moves on to the storage-permission
     * step; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingPosition != -1)
                    requestWriteStorage(pendingType, pendingPosition);
            } else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands currentPlaylist to the service and starts it at the playlist's current index, or
     * 0 without a playlist. Prev and next go to the service only while it holds this playlist;
     * otherwise they just move the local selection and redraw the rows. Shuffle toggles between
     * two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with each change
     * shown in a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX",
                                currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        Analytics.logEvent("Audio", "Play", "Audio179860");
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (currentPlaylist != null) {
                            currentPlaylist.previous();
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (currentPlaylist != null) {
                            currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode playlistMode = readShuffleMode();
                    if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                }
                break;
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode repeatMode = readRepeatMode();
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
                break;
            }
        }
    }

    /**
     * The item id is the playlist position stored by onCreateItemContextMenu, and the group id
     * picks the action. Groups 1 to 3 set a sound, first through the write-settings screen if that
     * permission is missing. Group 4 shares and group 6 fetches track info. Groups 11 to 19
     * download with or without autoplay, cancel, play, pause, stop, restart or delete. An id of -1
     * or an unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;

        int selectedId = item.getItemId();
        if (selectedId != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    // Below API 23 canWriteSettings is always true, so only the storage permission
                    // is requested there.
                    if (showRingtoneOption) {
                        if (canWriteSettings()) {
                            requestWriteStorage(1, selectedId);
                        } else {
                            requestWriteSettings(1, selectedId);
                        }
                    }
                    break;
                case 2:
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            requestWriteStorage(2, selectedId);
                        } else {
                            requestWriteSettings(2, selectedId);
                        }
                    }
                    break;
                case 3:
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            requestWriteStorage(3, selectedId);
                        } else {
                            requestWriteSettings(3, selectedId);
                        }
                    }
                    break;
                case 4:
                    if (showShareOption) {
                        Intent intent = null;
                        if (currentPlaylist != null) {
                            AudioItem audioItem = currentPlaylist.getItem(selectedId);
                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);

                                // Falls back to the app-name sentence when the track text is
                                // empty.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AdsConfig.getAppName(this, appNameId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                case CONTEXT_MENU_GROUP: {
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(selectedId);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();

                            // Setting pendingItem before showDialog matters: onPrepareDialog reads
                            // it to choose and start the fetch.
                            pendingItem = audioItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                }
                break;
                // Groups 11 and 12 differ only in the autoplay argument, true and false. Live
                // streams and items that are not downloadable are skipped, and without a bound
                // cache service the download request goes to AudioCacheService as an intent.
                case 11:
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(selectedId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev531164.app555919.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            Analytics.logEvent("Audio", "Play", "Audio179860");
                        }
                    }
                    break;
                case 12:
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(selectedId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev531164.app555919.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    if (currentPlaylist != null && cacheService != null) {
                        AudioItem audioItem = currentPlaylist.getItem(selectedId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    playTrack(selectedId);

                    Analytics.logEvent("Audio", "Play", "Audio179860");
                    break;
                case 15:
                    playTrack(selectedId);

                    Analytics.logEvent("Audio", "Play", "Audio179860");
                    break;
                // Pause and stop act only when the chosen row is the current track of the
                // service's playlist; autoplay is turned off first so the service does not move on
                // by itself.
                case 16:
                    if (audioService != null && currentPlaylist != null) {
                        if (currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(selectedId)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && currentPlaylist != null) {
                        if (currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(selectedId)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Restarting seeks the playing track to 0 if it is the chosen row. In either case
                // the cache's stored progress for the URI is reset to 0, and the rows are redrawn
                // if anything was changed.
                case 18: {
                    if (audioService != null && currentPlaylist != null) {
                        boolean changed = false;

                        if (currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(selectedId)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setItemProgress(currentPlaylist.getUri(selectedId), 0);
                            }

                            changed = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemProgress(currentPlaylist.getUri(selectedId), 0);
                                changed = true;
                            }
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
                case 19:
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(selectedId);
                        // Deletes the cached copy directly when the cache service is bound,
                        // otherwise through a DELETE intent to AudioCacheService.
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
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

    /**
     * Wires the music controls, buttons and list, then restores the dialog, title and refresh
     * state, and only then obtains the playlist. An expandable playlist is requested from the
     * manager; a fixed one is built here from the resource arrays and shown at once. If the
     * manager is already loading or expanding, no new request is made and its broadcast will
     * deliver the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean wantTrackInfo = false;

        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Audio179860_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking a
            // new one.
            musicControlsStub.setInflatedId(View.NO_ID);
            View view = musicControlsStub.inflate();
            if (view == null) {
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // wantTrackInfo becomes true if the track-info dialog was showing or a fetch was in
        // progress when the state was saved.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            wantTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                wantTrackInfo = true;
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
                // Puts the restored status text back into the title view and statusText.
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingStart = false;
        if (!Audio179860_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio179860_track_types, R.array.Audio179860_track_files);
            if (playlistExpandable) {
                needRefresh = true;

                // Restoring track info passes a maximum age of 0 to the load request; otherwise
                // 86,400,000 ms, which is 24 hours.
                long maxAgeMillis = wantTrackInfo ? 0L : 86400000L;
                requestPlaylistLoad(maxAgeMillis);
            } else {
                // A non-expandable playlist is built synchronously with AUTOMATIC expansion, the
                // stored modes and this activity's class name, so the list can be shown without
                // waiting for the manager.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio179860/playlist_555919_531164_179860";

                Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this,
                        R.array.Audio179860_track_files, R.array.Audio179860_track_titles,
                        R.array.Audio179860_track_descriptions, R.array.Audio179860_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = readShuffleMode();
                resourceExpander.repeatMode = readRepeatMode();
                resourceExpander.activityClassName = getClass().getName();
                currentPlaylist = resourceExpander.build();

                refreshList();
            }
        } else {
            // Only a fresh start recomputes the flags here; after recreation the restored values
            // stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio179860_track_types, R.array.Audio179860_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio179860_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // While this activity is in front, the volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyColors take its colors from the toolbar theme.
        applyColors(-1);
    }

    /**
     * The progress dialog's cancel handler stops the running fetch and clears the pending item.
     * The track-info dialog keeps its inflated view in trackInfoView for onPrepareDialog to fill.
     * Both of its exits, OK and cancel, clear showingTrackInfo so a later recreation does not
     * reopen it.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;

        switch (id) {
            case GETTING_TRACK_INFO_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling does nothing extra when no task is running.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
            }
            break;
            case TRACK_INFO_DIALOG: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(true).setView(
                        trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * The share item is pinned to the action bar with its icon or removed, depending on
     * showShareAction. The refresh item is kept only when needRefresh is set, and a spinner
     * requested before the menu existed is applied now that refreshItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the superclass's createOptionsMenu with the same inflater rather than
        // onCreateOptionsMenu.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels a running fetch so its callback cannot show a dialog on a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        // Clearing the reference makes later callbacks skip their service work.
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    /**
     * Refresh saves the list scroll position before expanding the playlist again. The shuffle
     * entries leave handled false, so the superclass also sees them. Share uses the service's
     * now-playing text, plus the URI for remote items, while the service is prepared; otherwise it
     * uses the playlist's current item, and it falls back to the app-name sentence when both are
     * empty.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh: {
                savePosition();
                expandPlaylist();

                Analytics.logEvent("Audio", "Refresh", "Audio179860");
                Analytics.logEvent("Audio", "Refresh", null);
                handled = true;
            }
            break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share: {
                String text = "";

                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    // The "no track" placeholder is never shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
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
                    if (currentPlaylist != null) {
                        if (currentPlaylist.getCurrentIndex() != -1) {
                            AudioItem audioItem = currentPlaylist.getCurrentItem();
                            text = buildNowPlayingText(audioItem);
                        }
                    }
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AdsConfig.getAppName(this, appNameId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                handled = true;
            }
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the scroll position, player state and current index each time the activity leaves
        // the foreground.
        savePosition();

        retaining = false;
    }

    /**
     * On each show of the progress dialog the fetch is chosen by item type. A live stream uses
     * MetadataFetchTask unless its URI equals the last failed one, in which case empty metadata is
     * shown at once. An asset is read with AssetInfoTask through a file descriptor, and anything
     * else uses StreamInfoTask. A null result records the URI as failed and shows the dialog
     * without metadata.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case GETTING_TRACK_INFO_DIALOG:
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            TrackInfoListener taskListener = new TrackInfoListener() {
                                @Override
                                public void onTrackInfo(final TrackMetadata metadata) {
                                    if (metadata == null) onInvalidHtml(item.uri); else
                                    showTrackInfo(item, metadata);
                                }

                                public void onInvalidHtml(String htmlText) {
                                    lastBadHtml = htmlText;
                                    showTrackInfo(item, TrackMetadata.empty());
                                }
                            };
                            MetadataFetchTask streamTask = new MetadataFetchTask(taskListener);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoListener taskListener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(final TrackMetadata metadata) {
                                if (metadata == null) onInvalidHtml(item.uri); else
                                showTrackInfo(item, metadata);
                            }

                            public void onInvalidHtml(String htmlText) {
                                lastBadHtml = htmlText;
                                showTrackInfo(item, TrackMetadata.empty());
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(taskListener);
                            infoTask = assetTask;
                            try {
                                String fileName = item.uri;
                                String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    // Assets sit under the playlist's folder when one is set:
                                    // folder "music" and uri "a.mp3" open "music/a.mp3".
                                    fileName = folder + "/" + fileName;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(fileName);
                                assetTask.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                e.printStackTrace();

                                // An asset that cannot be opened still ends in the info dialog,
                                // with empty metadata; showTrackInfo clears the same fields and
                                // removes the progress dialog again.
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                                            showTrackInfo(item, TrackMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask fileTask = new StreamInfoTask(taskListener);
                            infoTask = fileTask;
                            fileTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Without a pending item, for example when it was cleared before the dialog
                    // was prepared, the progress dialog is removed and the case is logged.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                            }
                        });
                    }

                    Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            // Title, artist, album, year, status text and description come from the trackInfo
            // fields. Each optional section shows its heading, divider and text only when the
            // value is non-empty and is set to GONE otherwise, and an empty title falls back to
            // the track_has_no_title string.
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (tv != null) {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                tv.setText(trackInfoTitle);
                            } else {
                                tv.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeading != null)
                                artistHeading.setVisibility(View.VISIBLE);
                            if (artistLine != null)
                                artistLine.setVisibility(View.VISIBLE);
                            if (tv != null) {
                                tv.setText(trackInfoArtist);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null)
                                artistHeading.setVisibility(View.GONE);
                            if (artistLine != null)
                                artistLine.setVisibility(View.GONE);
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null)
                                albumHeading.setVisibility(View.VISIBLE);
                            if (albumLine != null)
                                albumLine.setVisibility(View.VISIBLE);
                            if (tv != null) {
                                tv.setText(trackInfoAlbum);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null)
                                albumHeading.setVisibility(View.GONE);
                            if (albumLine != null)
                                albumLine.setVisibility(View.GONE);
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null)
                                yearHeading.setVisibility(View.VISIBLE);
                            if (yearLine != null)
                                yearLine.setVisibility(View.VISIBLE);
                            if (tv != null) {
                                tv.setText(trackInfoYear);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null)
                                yearHeading.setVisibility(View.GONE);
                            if (yearLine != null)
                                yearLine.setVisibility(View.GONE);
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null)
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            if (shoutcastLine != null)
                                shoutcastLine.setVisibility(View.VISIBLE);
                            if (tv != null) {
                                tv.setText(trackInfoShoutcast);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null)
                                shoutcastHeading.setVisibility(View.GONE);
                            if (shoutcastLine != null)
                                shoutcastLine.setVisibility(View.GONE);
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null)
                                descriptionHeading.setVisibility(View.VISIBLE);
                            if (descriptionLine != null)
                                descriptionLine.setVisibility(View.VISIBLE);
                            if (tv != null) {
                                tv.setText(trackInfoDescription);
                                tv.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posted so the scroll runs after the description has been
                                    // laid out; scrolling before then would be limited by content
                                    // that has no height yet.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionHeading != null)
                                descriptionHeading.setVisibility(View.GONE);
                            if (descriptionLine != null)
                                descriptionLine.setVisibility(View.GONE);
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored preferences; an unknown
     * repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = readShuffleMode();
                int idToCheck = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                menuItem = subMenu.findItem(idToCheck);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = readRepeatMode();
                int idToCheck;
                switch (repeatMode) {
                    case OFF:
                        idToCheck = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        idToCheck = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        idToCheck = R.id.repeat_mode_all;
                        break;
                    default:
                        idToCheck = R.id.repeat_mode_off;
                        break;
                }
                menuItem = subMenu.findItem(idToCheck);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the pending type (1 ringtone, 2 notification, 3 alarm), because
     * requestWriteStorage passes the type as the code. On a grant the remembered position is set
     * as that sound, and in every case the pending pair is cleared afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * For expandable playlists it refreshes ads and follows the manager's stored status: EXPANDED
     * runs a new expansion, SAVED reloads with a 24-hour maximum age, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio179860_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAgeMillis = 86400000L;
                requestPlaylistLoad(maxAgeMillis);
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
        // Marks that the instance is being kept across a configuration change; onPause resets it.
        retaining = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys mirror the reads in onCreate. The scroll offset is written only while the dialog is
     * showing, so otherwise onCreate restores its default of 0. pendingItem is stored only when
     * non-null, and its presence is what makes onCreate treat a fetch as in progress.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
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
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service unless a bind is already in place or pending, then registers the
     * three receivers, then refreshes the controls. The seek bar stays disabled until the
     * connection callback runs updatePlaybackUi with a service.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.mivorio.dev531164.app555919.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);

            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531164.app555919.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev531164.app555919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev531164.app555919.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev531164.app555919.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev531164.app555919.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerAppReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev531164.app555919.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerAppReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev531164.app555919.Audio179860.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev531164.app555919.Audio179860.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev531164.app555919.Audio179860.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev531164.app555919.Audio179860.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev531164.app555919.Audio179860.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerAppReceiver(playlistReceiver, intentFilter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache pass, unbinds and resets both bind flags so the next onStart binds again, and
     * unregisters the receivers. Cached title and seek-bar views are dropped and the spinner is
     * hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio179860_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playbackConnection);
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

        titleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Throws IllegalArgumentException for anything other than the ringtone, notification or alarm
     * constants.
     */
    private String getTypeName(int type) {
        String name = "";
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

    private boolean canWriteSettings() {
        // Before Android 6.0 no runtime write-settings grant exists, so the check passes.
        boolean canWrite = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);

        return canWrite;
    }

    /**
     * Remembers the request and asks for confirmation. OK opens the system write-settings screen
     * for this package with request code 50, which onActivityResult resumes from; cancel, dismiss
     * and any other button clear the pending request.
     */
    private void requestWriteSettings(int type, int position) {
        pendingType = type;
        pendingPosition = position;

        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev531164.app555919"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingPosition = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), buttonListener, cancelListener);
    }

    /**
     * With storage permission granted, the sound is set at once and the pending pair cleared.
     * Otherwise the permission is requested with the type as the request code, after a rationale
     * dialog if the system asks for one, and onRequestPermissionsResult finishes the work. For
     * example, choosing "alarm" on row 4 stores 3 and 4 and later calls setAsSound(4, TYPE_ALARM).
     */
    private void requestWriteStorage(final int type, final int position) {
        pendingType = type;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio179860.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), buttonListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).
                setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Replaces the manager's current playlist with a fresh builder result and starts an EXPAND
     * request carrying the four resource array ids, the JSON file name and a save-after-expanding
     * flag. The result returns as a PLAYLIST_EXPANDED broadcast, and the refresh spinner shows
     * until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev531164.app555919.Audio179860.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio179860_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio179860/playlist_555919_531164_179860";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = readShuffleMode();
        playlistExpander.repeatMode = readRepeatMode();
        playlistExpander.activityClassName = getClass().getName();

        Audio179860_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio179860_track_files);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio179860_track_titles);

        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio179860_track_descriptions);

        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio179860_track_types);

        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179860_playlist.json");
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshProgress();
    }

    /**
     * The playlist goes to the manager through its static slot, which must be set before the SAVE
     * intent is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev531164.app555919.Audio179860.PlaylistManager.action.SAVE", null,
                this, Audio179860_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179860_playlist.json");

        Audio179860_PlaylistManager.setCurrentPlaylist(currentPlaylist);

        startService(intent);
    }

    /**
     * The load result arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when none is available.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev531164.app555919.Audio179860.PlaylistManager.action.LOAD", null,
                this, Audio179860_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179860_playlist.json");
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then scrolls
     * to the first row saved by savePosition. A pending start plays track 0 only if the service is
     * stopped, or paused on a different playlist. The flag is cleared only when a service is
     * present, so without one the connection callback takes over the start.
     */
    private void refreshList() {
        if (recycler != null) {
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter == null) {
                adapter = new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio179860);
                recycler.setAdapter(adapter);
            } else {
                PlaylistAdapter theAdapter = (PlaylistAdapter) adapter;
                theAdapter.setPlaylist(currentPlaylist);
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int firstVisiblePos = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstVisiblePos);
                }
            }

            if (pendingStart && currentPlaylist != null) {
                if (audioService != null) {
                    boolean currentPlaylistPlaying = currentPlaylist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylistPlaying)) {
                        playTrack(0);
                    }

                    pendingStart = false;
                }
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is, together with the playlist's player
     * state and current index. commit writes synchronously before returning.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int firstVisiblePos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePos == RecyclerView.NO_POSITION)
                firstVisiblePos = 0;

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePos);

                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The seek bar is enabled only while the service holds this playlist. Once the service is
     * prepared, the bar's maximum, the position and the total time come from the service, the
     * title is rewritten only if titleView was reset, and the progress updater starts if the
     * service is playing. A fresh change listener forwards user drags to the service, but only for
     * this playlist.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    if (titleView == null) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayControls(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The local boolean shadows the field of the same name. The pause button shows only when
     * playback is on and the service holds this playlist; every other case shows the play button.
     */
    private void updatePlayControls(boolean playing) {
        boolean currentPlaylist = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (currentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (currentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean currentPlaylistPlaying = audioService != null && currentPlaylist != null &&
                currentPlaylist.isSameAs(audioService.getPlaylist());

        return currentPlaylistPlaying;
    }

    /**
     * Moves the selection, reads the item through the adapter, which must exist, and asks the
     * service to play that index with autoplay off. titleView is cleared so the next UI refresh
     * rewrites the title. If the service is not bound yet, the same intent is used to bind it;
     * otherwise the controls are refreshed directly.
     */
    private void playTrack(int trackIndex) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(trackIndex);
        }

        RecyclerView.Adapter adapter = recycler.getAdapter();

        AudioItem audioItem = null;
        if (adapter != null) {
            PlaylistAdapter theAdapter = (PlaylistAdapter) adapter;
            audioItem = theAdapter.getItem(trackIndex);
        }

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX", trackIndex);

                startService(intent);

                titleView = null;

                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so the saved state still
     * carries the text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Reads REPEAT_MODE from the shared "AudioActivity" preferences, defaulting to OFF; valueOf
     * throws for an unknown stored name. The playlist and service fallbacks are reached only when
     * the preferences object is null.
     */
    private Playlist.RepeatMode readRepeatMode() {
        Playlist.RepeatMode playlistMode = null;

        SharedPreferences settings = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity",
                Context.MODE_PRIVATE);
        if (settings != null) {
            playlistMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        if (playlistMode == null) {
            if (currentPlaylist != null) {
                playlistMode = currentPlaylist.repeatMode;
            } else {
                if (audioService != null) {
                    playlistMode = audioService.getRepeatMode();
                } else {
                    playlistMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return playlistMode;
    }

    /**
     * Applies the mode to the service and the playlist, updates the icon, persists it for
     * readRepeatMode, and shows the message only when it is non-empty, since menu selections pass
     * null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences settings = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity",
                Context.MODE_PRIVATE);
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
     * OFF shows the plain icon in the inactive color, ONE_TRACK the repeat-one icon in the active
     * color, and ALL_TRACKS the plain icon with a later filter in activeColor that replaces the
     * theme-color filter just set.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode playlistMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (playlistMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same lookup as readRepeatMode, under the PLAYLIST_MODE key with SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode readShuffleMode() {
        Playlist.ShuffleMode playlistMode = null;

        SharedPreferences settings = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity",
                Context.MODE_PRIVATE);
        if (settings != null) {
            playlistMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (playlistMode == null) {
            if (currentPlaylist != null) {
                playlistMode = currentPlaylist.shuffleMode;
            } else {
                if (audioService != null) {
                    playlistMode = audioService.getShuffleMode();
                } else {
                    playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return playlistMode;
    }

    /**
     * Shuffles the local playlist when switching to SHUFFLE. The service's playlist is reshuffled
     * only if its order differs from the local one, so a list already in the same order is not
     * shuffled a second time. Then the indicator is updated, the mode persisted and the optional
     * message shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        Playlist serviceShuffleList = null;
        if (audioService != null) {
            serviceShuffleList = audioService.getPlaylist();
        }
        if (serviceShuffleList != null) {
            serviceShuffleList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (currentPlaylist != null) {
                    if (!serviceShuffleList.hasSameOrder(currentPlaylist)) {
                        serviceShuffleList.shuffle();
                    }
                } else {
                    serviceShuffleList.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences settings = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity",
                Context.MODE_PRIVATE);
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

    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                // SHUFFLE changes only the tint and keeps the current drawable.
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Empty or null messages are ignored; otherwise the single shared toast is updated and shown
     * again.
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
     * Reports a phone radio when the phone type is not PHONE_TYPE_NONE, and assumes one when no
     * telephony manager is available.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return result;
    }

    /**
     * Needs mounted external storage, a playlist, a valid position and an item that is not a live
     * stream, and a ringtone also needs a phone radio. It then sends the item, the playlist folder
     * and the sound type to SetRingtoneService. Each failed check shows its own long toast.
     */
    private void setAsSound(int itemPosition, int ringtoneType) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (currentPlaylist != null) {
                AudioItem audioItem = null;
                if (currentPlaylist.isValidIndex(itemPosition)) {
                    audioItem = currentPlaylist.getItem(itemPosition);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String typeString = getTypeName(ringtoneType);
                        Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeString), Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_FOLDER",
                                    currentPlaylist.folder);
                            intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        } else {
                            Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            String typeString = getTypeName(ringtoneType);
            Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeString), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * False for a null URI or for the URI whose fetch last failed, so that stream is not fetched
     * again.
     */
    private boolean isNewBadHtml(String uri) {
        boolean result = uri != null && !uri.equals(lastBadHtml);
        return result;
    }

    /**
     * With no refresh item yet, the request is remembered in progressPending for
     * onCreateOptionsMenu; otherwise the item's action view becomes the indeterminate progress
     * layout.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Restores the refresh item's normal view if there is one and always drops a pending spinner
     * request.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        progressPending = false;
    }

    /**
     * A contentColor of -1 takes the text color of the toolbar theme as the active color, leaving
     * the previous value if the theme attribute is missing. The inactive color is derived from the
     * active one through the same theme, or equals it without a theme. Transport buttons and time
     * texts get the active color, and the shuffle and repeat indicators start in the inactive
     * color.
     */
    private void applyColors(int contentColor) {
        if (contentColor == -1) {
            int themeRes = ThemeUtils.resolveResourceId(this,
                    R.attr.toolbar_theme);
            if (themeRes != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
            }
        } else {
            activeColor = contentColor;
        }
        inactiveColor = activeColor;

        int themeRes = ThemeUtils.resolveResourceId(this,
                R.attr.toolbar_theme);
        if (themeRes != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeRes), activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Metadata listener bound to one item. A null result records the item's URI as the last
     * failure through onError with -1, then still calls showTrackInfo, which takes its no-metadata
     * branch for null.
     */
    final class Audio179860$16 implements TrackInfoListener {
    	final Audio179860 audio;
    	final AudioItem item;

    	Audio179860$16(Audio179860 audio, AudioItem audioitem) {
    		this.audio = audio;
    		item = audioitem;
    	}

    	@Override
    	public final void onTrackInfo(TrackMetadata trackmetadata) {
    		if (trackmetadata == null) onError(item.uri, -1);
    		audio.showTrackInfo(item, trackmetadata);
    	}

    	/**
    	 * Only codes -3 and -1 record the text as the last failure; any other code is ignored.
    	 */
    	public final void onError(String html, int code) {
    		switch (code) {
    		case -3:
    		case -1:
    			audio.lastBadHtml = html;
    			break;

    		default:
    			break;
    		}
    	}
    }

    /**
     * Fills artist, album and year from the metadata, or blanks them for null, clears the status
     * text and opens the dialog directly. It does not post to the handler, so it must be invoked
     * on the main thread.
     */
    final class Audio179860$17 implements TrackInfoListener {
    	final Audio179860 audio;
    	final AudioItem item;

    	Audio179860$17(Audio179860 audio, AudioItem audioitem) {
    		this.audio = audio;
    		item = audioitem;
    	}

    	@Override
    	public final void onTrackInfo(TrackMetadata mediametadata) {
    		audio.removeDialog(GETTING_TRACK_INFO_DIALOG);
    		audio.trackInfoTitle = item.title;
    		if (mediametadata != null) {
    			audio.trackInfoArtist = mediametadata.artist;
    			audio.trackInfoAlbum = mediametadata.album;
    			audio.trackInfoYear = mediametadata.year;
    		} else {
    			audio.trackInfoArtist = "";
    			audio.trackInfoAlbum = "";
    			audio.trackInfoYear = "";
    		}
    		audio.trackInfoShoutcast = "";
    		audio.trackInfoDescription = item.description;
    		audio.showingTrackInfo = true;
    		audio.showDialog(TRACK_INFO_DIALOG);
    		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    	}
    }

    /**
     * Opens the info dialog with only the item's title and description, clearing every metadata
     * field, and logs the asset-descriptor error.
     */
    final class Audio179860$18 implements Runnable {
    	final Audio179860 audio;
    	final AudioItem item;

    	Audio179860$18(Audio179860 audio, AudioItem audioitem) {
    		this.audio = audio;
    		item = audioitem;
    	}

    	@Override
    	public final void run() {
    		audio.removeDialog(GETTING_TRACK_INFO_DIALOG);
    		audio.trackInfoTitle = item.title;
    		audio.trackInfoArtist = "";
    		audio.trackInfoAlbum = "";
    		audio.trackInfoYear = "";
    		audio.trackInfoShoutcast = "";
    		audio.trackInfoDescription = item.description;
    		audio.showingTrackInfo = true;
    		audio.showDialog(TRACK_INFO_DIALOG);
    		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    	}
    }

    /**
     * Closes the progress dialog and reports with a long toast that track info could not be read.
     */
    final class Audio179860$19 implements Runnable {

    	final Audio179860 audio;

    	@Override
    	public final void run() {
    		audio.removeDialog(GETTING_TRACK_INFO_DIALOG);
    		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    	}

    	Audio179860$19(Audio179860 audio) {
    		this.audio = audio;
    	}
    }
}
