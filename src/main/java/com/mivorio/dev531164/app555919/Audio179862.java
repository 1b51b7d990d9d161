/*
 * Shows one playlist of audio tracks in a list with transport controls, and drives a bound
 * AudioService by sending it intents while tracking its state through broadcasts. The playlist is
 * either built straight from resource arrays or loaded and expanded by
 * Audio179862_PlaylistManager, whose broadcasts replace currentPlaylist and resync the service's
 * copy. A per-track context menu can share a track, open a track-info dialog filled by background
 * tasks, or set a track as ringtone, notification or alarm sound after write-settings and storage
 * permission checks. Shuffle and repeat modes persist in shared preferences, and list scroll and
 * track state are saved on pause. onStart binds the service and registers the receivers, and
 * onStop unbinds and unregisters them, so each start and stop pair leaves nothing registered.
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

/**
 * Implements the adapter's two callbacks so PlaylistAdapter can route row clicks to onItemClick
 * and row long-presses to onCreateItemContextMenu, and implements View.OnClickListener for the
 * control buttons wired up in onCreate.
 */
public class Audio179862 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    // Context menu groups
    private static final int GROUP_RINGTONE = 1;
    /**
     * The ringtone, notification and alarm group ids also serve as permission request codes.
     * requestSetSound passes the group id to requestPermissions, and onRequestPermissionsResult
     * switches on the same three values.
     */
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_PLAY_SAVED = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY_TRACK = 14;
    private static final int GROUP_PLAY_LOCAL = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESTART_TRACK = 18;
    private static final int GROUP_DELETE_TRACK = 19;

    // Saved instance state keys
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Each key below is written in onSaveInstanceState and read back in onCreate. A value survives
     * recreation only if both sides use the same constant.
     */
    private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Its adapter is a PlaylistAdapter created once in refreshList. onCreate reads the view
     * without a null check, so the layout must contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private PlaylistLoader playlistLoader;
    /**
     * The activity's own copy of the list. onServiceConnected may replace it with the service's
     * object when isSameAs holds, and the playlist-manager broadcasts replace it with the
     * manager's current list.
     */
    private Playlist currentPlaylist;
    // If true, start playing once the service is connected.
    private boolean resumePending;
    /**
     * A single Toast is reused so that a rapid series of messages replaces the shown text instead
     * of queueing separate toasts.
     */
    private Toast toast = null;
    /**
     * Holds the context-menu group id waiting for a permission answer. The permission callbacks
     * read it and reset it to -1 once they are done.
     */
    private int pendingType = -1;       // left at -1 unless requested
    /**
     * The track position that goes with pendingType. It is consumed by onRequestPermissionsResult
     * or by onActivityResult after the write-settings screen.
     */
    private int pendingTrackIndex = -1; // left at -1 unless requested
    /**
     * The last non -1 navigation background colour passed to applyThemeColors, applied to the
     * music controls bar.
     */
    private int controlsColor;
    /**
     * Placeholder until applyColors, called at the end of onCreate, replaces it with the theme
     * text colour or a given colour.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Last text passed to setTrackTitle. It is kept so the title survives recreation and so the
     * Stopped handling can tell whether it already shows the no-track string.
     */
    private String statusText;
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so a second onStart
     * does not bind again while the first bind is pending. onStop clears it together with
     * serviceBound.
     */
    private boolean bindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * These three flags start false and gate both the context-menu entries and the handling in
     * onContextItemSelected, so an entry can only act when its flag is set.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareAllowed gates the per-track Share entry, while shareVisible controls whether the
     * options-menu Share item is kept.
     */
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * Set in cacheServiceConnection. Code that uses it checks for null and, in several menu
     * actions, falls back to sending an intent to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Cancelled and dropped in onStop so a background sync does not outlive the visible activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The options menu's refresh item, or null when the menu is not built yet or refresh was
     * removed. showRefreshProgress and hideRefreshProgress depend on it.
     */
    private MenuItem refreshItem;
    /**
     * Records that a refresh spinner was requested before the menu existed. onCreateOptionsMenu
     * replays the request once refreshItem is known.
     */
    private boolean progressPending;
    /**
     * When true the refresh item stays in the options menu. It is set for expandable playlists and
     * survives recreation through saved state.
     */
    private boolean refreshNeeded;
    private boolean playlistExpandable;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retaining;
    int appNameId = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;
    // Toggled by the blink timer to flash the current time display
    private boolean blinkVisible = false;
    /**
     * Each run shows the time view when blinkVisible is true and hides it otherwise, then flips
     * the flag, so successive ticks alternate VISIBLE and INVISIBLE.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // The time view is looked up lazily by setCurrentTime, so a tick before that lookup
            // does nothing.
            if (currentTimeView != null)
            {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Re-fetched in updatePlaybackUi and nulled in onStop. Code that touches it therefore checks
     * for null first.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Created during activity construction on the main thread, so the runnables posted through it
     * from task callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Self-rescheduling progress loop: it reads the service position, updates the seek bar and
     * time label, and posts itself again after 1000 ms only while the service reports playing, so
     * the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // -1 means the service has no position. The bar is still set to that value,
                    // and the label shows 0:00 instead of a formatted time.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // Posting through the seek bar ties the callback to that view's message queue.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the sharing text for one track. With a title it yields "Title (Artist, Album, Year)"
     * using only the parts that are present, then appends the URI for remote items. Without a
     * title it uses the URI alone. The label is always wrapped by the listening_to string, even
     * when it is empty.
     */
    private String trackLabel(AudioItem audioItem)
    {
        String label = "";
        if ((audioItem != null)
                &&
            (audioItem.title != null)
                &&
            (audioItem.title.length() > 0))
        {
            label = audioItem.title;
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            boolean hasArtist = (artist != null) && (artist.length() > 0);
            boolean hasAlbum = (album != null) && (album.length() > 0);
            boolean hasYear = (year != null) && (year.length() > 0);

            // Commas are only placed between present parts. For example, artist "A", no album and
            // year "2001" gives "Song (A, 2001)", and album plus year alone gives "Song (Album,
            // 2001)".
            if (hasArtist || hasAlbum || hasYear)
            {
                label += " (";
                if (hasArtist)
                {
                    label += artist;
                    if (hasAlbum)
                        label += ", " + album;
                    if (hasYear)
                        label += ", " + year;
                }
                else if (hasAlbum)
                {
                    label += album;
                    if (hasYear)
                        label += ", " + year;
                }
                else if (hasYear)
                    label += year;
                label += ")";
            }
            // Remote items also carry their URI so the recipient can open the stream. One space
            // separates it from a non-empty label.
            if (audioItem.isRemote())
            {
                if (label.length() > 0)
                    label += " ";
                label += audioItem.uri;
            }
        }
        else
        {
            // The fallback for an item with no title. A null item or an empty URI leaves the label
            // empty.
            if ((audioItem != null)
                    &&
                (audioItem.uri != null)
                    &&
                (audioItem.uri.length() > 0))
            {
                label = audioItem.uri;
            }
        }

        return getString(R.string.listening_to, label);
    }

    /**
     * Asks the playlist manager service to LOAD the stored JSON playlist, accepting a stored copy
     * no older than maxAgeMillis. The outcome is handled by PlaylistManagerReceiver, which listens
     * for the LOADED and NOT_LOADED broadcasts.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent i = new Intent(
                        "com.mivorio.dev531164.app555919.Audio179862.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audio179862_PlaylistManager.class);
        i.putExtra(
                "com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME",
                "Audio179862_playlist.json");
        i.putExtra(
                "com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);

        startService(i);
    }

    /**
     * Inflated when dialog 2 is created. onPrepareDialog fills it and onSaveInstanceState reads
     * its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info description. It is saved while the dialog shows and
     * re-applied in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * trackTitle and the fields below hold what the track-info dialog displays. They are filled
     * before showDialog(2) and written to saved state so the dialog can be rebuilt after
     * recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose info is being fetched while progress dialog 3 is up. A non-null value
     * restored in onCreate marks a fetch interrupted by recreation.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running fetch task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    Cancellable trackInfoTask;
    /**
     * The last URL whose stream metadata request failed. Live streams with this URL skip fetching.
     * volatile makes writes from task callbacks visible to other threads.
     */
    volatile String lastBadHtml;
    /**
     * True from the moment dialog 2 is requested until the user presses OK or cancels it. It is
     * saved so the dialog content can be restored.
     */
    boolean showingTrackInfo;

    private void fillTrackInfo(AudioItem item, TrackMetadata metadata)
    {
        // TrackMetadata.empty() is compared by reference, so an empty result gives the plain
        // title and no stream section.
        if ((metadata != null) && (metadata != TrackMetadata.empty()))
        {
            // The song title goes under the item title after a blank line. For example, "Station"
            // plus song "Tune" becomes "Station", two separators, then "Tune".
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0)
                trackTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            else
                trackTitle = item.title;
            // Builds the stream section: online or offline depending on status being non-zero,
            // then current and unique listeners, peak, maximum and bitrate, one per line.
            trackShoutcast = new StringBuilder()
                    .append((metadata.status != 0)
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners,
                            metadata.uniqueListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            metadata.maxListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            metadata.bitrate))
                    .toString();
        }
        else
        {
            trackTitle = item.title;
            trackShoutcast = "";
        }
        // Artist, album and year are always cleared here, so onPrepareDialog hides those three
        // rows for metadata shown through this path.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Clears the task and pending item at once on the calling thread, then posts the dialog work
     * to the UI handler because task listeners can call this from outside the UI flow. Dialog 3 is
     * removed before dialog 2 is shown so the progress dialog is not restored later.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    // A new dialog always starts scrolled to the top. Only a restored dialog uses
                    // a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The error paths set lastBadHtml to the URL before calling this method, so a
                    // failed fetch for that URL logs the invalid event here.
                    if (differsFromLastBad(item.uri))
                        Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
                    else
                        Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Tints the shuffle button. SHUFFLE keeps whatever drawable is set and uses the active tint,
     * while SEQUENTIAL and any other mode reset the icon and use the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton =
                (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local list and to the service's list, persists it and optionally
     * toasts. The service list is reshuffled only when its order differs from the freshly shuffled
     * local list, so a list shared with the service is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (currentPlaylist != null)
        {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                currentPlaylist.shuffle();
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if ( (mode == Playlist.ShuffleMode.SHUFFLE)
                    &&
                ( (currentPlaylist != null) ? (!servicePlaylist.hasSameOrder(currentPlaylist)) : true ) )
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // This preferences file holds both modes. loadShuffleMode reads PLAYLIST_MODE back with
        // valueOf, so the stored value must stay the enum constant's name. commit writes
        // synchronously.
        SharedPreferences prefs =
                getSharedPreferences(
                        "com.mivorio.dev531164.app555919.AudioActivity",
                        Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Options-menu callers pass null, which keeps the change silent.
        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Sets both icon and tint per repeat mode. ONE_TRACK switches to the repeat-one icon,
     * ALL_TRACKS keeps the plain repeat icon with the active tint, and OFF and any other value use
     * the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatButton =
                (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service first, then to the local list, the indicator and the
     * REPEAT_MODE preference, which loadRepeatMode reads back by enum name.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (currentPlaylist != null)
            currentPlaylist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs =
                getSharedPreferences(
                        "com.mivorio.dev531164.app555919.AudioActivity",
                        Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which distinguishes them by the which argument.
     * Dismissing by back or outside touch goes only to the cancel listener, so both listeners must
     * reset any pending state.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Shows the pause button only when playing and the service holds this activity's list.
     * Otherwise it shows the play button, so exactly one of the two is visible when both views
     * exist.
     */
    private void updatePlayButtons(boolean isPlaying)
    {
        boolean showPlaying = isPlaying && isPlaylistActive();

        // Show either the 'playing' button or the 'paused' button, depending upon state
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
              if ( showPlaying )
                playButton.setVisibility(View.GONE);
              else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
              if ( showPlaying )
                pauseButton.setVisibility(View.VISIBLE);
              else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the cache service is bound, the URL is non-empty, and a file exists at the
     * path the cache service maps that URL to. CacheSyncTask calls this from its background
     * thread.
     */
    private boolean isCachedFileAvailable(String url)
    {
        return (audioCacheService != null)
                && (url != null)
                && (url.length() > 0)
                && new File(audioCacheService.getPath(url)).exists();
    }

    /**
     * A null URL counts as not different. For example, with lastBadHtml null any non-null URL
     * returns true, and a URL equal to lastBadHtml returns false.
     */
    private boolean differsFromLastBad(String htmlUrl)
    {
        return (htmlUrl != null) && (!htmlUrl.equals(lastBadHtml));
    }

    /**
     * Second permission stage for setting a sound. It records the request, then either explains
     * and asks, asks directly, or, when storage permission is already granted, maps the group id
     * to a RingtoneManager type and calls setAsSound. Answers to permission requests arrive in
     * onRequestPermissionsResult.
     */
    private void requestSetSound(int ringtoneType, int trackIndex)
    {
        pendingType = ringtoneType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    !=
                PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // pendingType is the group id, which becomes the request
                                        // code matched in onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Audio179862.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingType);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                    {
                                        // Declining drops the pending request so a later
                                        // permission answer cannot act on stale values.
                                        pendingType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        ringtoneType);
            }
        }
        else
        {
            // For example, GROUP_ALARM (3) becomes TYPE_ALARM. Any other group does nothing, but
            // the pending fields are still cleared below.
            switch (ringtoneType)
            {
                case GROUP_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case GROUP_NOTIFICATION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case GROUP_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Creates the shared toast on first use and then only swaps its text. Null or empty messages
     * are ignored.
     */
    private void showToast(final String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * First permission stage, used when the app cannot write system settings. OK opens the system
     * write-settings screen for this package with request code 50, and onActivityResult resumes
     * with requestSetSound using the pending values.
     */
    private void requestWriteSettings(final int ringtoneType, final int trackIndex)
    {
        pendingType = ringtoneType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(
                                                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(
                                        Uri.parse(
                                                "package:com.mivorio.dev531164.app555919"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Looks the total-time view up on first use and then reuses it.
     */
    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * A backgroundColor of -1 means the active colour is taken from the toolbar theme's text
     * colour. The inactive colour is derived from the active one through the toolbar theme, or
     * equals it when the theme attribute is missing. Playback buttons and texts get the active
     * colour, while shuffle and repeat start inactive until their update methods retint them.
     */
    private void applyColors(
            int backgroundColor)
    {
        // Apply the toolbar color
        if (backgroundColor == -1)
        {
            // No color given, take it from the toolbar theme
            int resId = ThemeUtils.resolveResourceId(this,
                    R.attr.toolbar_theme);
            // A zero resource id means the toolbar_theme attribute is not defined, and activeColor
            // keeps its previous value.
            if (resId != 0)
            {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        }
        else
        {
            activeColor = backgroundColor;
        }
        inactiveColor = activeColor;
        int resId = ThemeUtils.resolveResourceId(this,
                R.attr.toolbar_theme);
        if (resId != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resId), activeColor);
        }

        ImageView playButton =
                (ImageView)findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton =
                (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView title =
                (TextView)findViewById(R.id.track_title);
        if (title != null)
            title.setTextColor(activeColor);
        TextView currentTime =
                (TextView)findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(activeColor);
        ImageView prevButton =
                (ImageView)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView nextButton =
                (ImageView)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView shufflePlay =
                (ImageView)findViewById(R.id.indicator_shuffle);
        if (shufflePlay != null)
            shufflePlay.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatPlay =
                (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatPlay != null)
            repeatPlay.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView total =
                (TextView)findViewById(R.id.time_total);
        if (total != null)
            total.setTextColor(activeColor);
    }

    /**
     * Requires mounted external storage. It refuses live streams, and refuses ringtones on devices
     * without telephony. Otherwise it starts SetRingtoneService with the item, the playlist folder
     * and the RingtoneManager type, whose outcome comes back as RINGTONE_SET or ERROR broadcasts
     * registered in onStart.
     */
    private void setAsSound(int selectedIndex, int onlyType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            AudioItem audioItem = null;
            if (currentPlaylist != null)
            {
                // An out-of-range index leaves audioItem null and leads to the
                // could-not-get-selected-item toast.
                if (currentPlaylist.isValidIndex(selectedIndex))
                    audioItem = currentPlaylist.getItem(selectedIndex);
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                typeName(onlyType)), Toast.LENGTH_LONG).show();
                    }
                    else if ((!hasTelephony()) && (onlyType == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        // The playlist folder travels with the item so the service can resolve a
                        // relative track path.
                        serviceIntent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_ITEM", audioItem);
                        serviceIntent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                        serviceIntent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_TYPE", onlyType);
                        startService(serviceIntent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    typeName(onlyType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted, and any other value throws
     * IllegalArgumentException. All callers in this class pass one of these constants.
     */
    private String typeName(int type)
    {
        String name;
        switch (type)
        {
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
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE reports false,
     * which hides the ringtone entry and blocks ringtones in setAsSound.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * True only when the service is bound and its playlist is the same list as the one shown. Most
     * service-facing actions and all receiver handling depend on this.
     */
    private boolean isPlaylistActive()
    {
        return (audioService != null)
                && (currentPlaylist != null)
                && currentPlaylist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Starts the blink cycle used while paused.
     */
    private void startBlinking()
    {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Stops the timer and forces the time visible so it is not left hidden mid-blink. Until
     * setCurrentTime has looked the time view up, this does nothing.
     */
    private void stopBlinking()
    {
        if ((blinkTimer != null)
                &&
            (currentTimeView != null))
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hands a newly loaded playlist to the service. If the service's list does not match the shown
     * one and is a different list, the method returns and the service keeps its list. Otherwise
     * the service's current track is carried over: its own index when that still points at the
     * service's current item, else the item is searched in the new list by item and then by URI.
     * The service's player state is copied onto the new list.
     */
    private void syncServicePlaylist(Playlist playlist)
    {
        if ((audioService != null) && (playlist != null))
        {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null)
            {
                Playlist.prepare();
                if (!oldPlaylist.matches(currentPlaylist))
                {
                    if (!oldPlaylist.isSameAs(playlist))
                        return;

                    // Keep the track the service is on as the current one
                    int index = oldPlaylist.getCurrentIndex();
                    // For example, if the service plays item X at index 4 of its old copy but the
                    // new list holds X at index 7, the lookup finds 7 and makes it current.
                    if ((index == -1)
                            ||
                        (!AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())))
                    {
                        AudioItem oldCurrent = audioService.getCurrentItem();
                        if (oldCurrent != null)
                        {
                            index = playlist.indexOf(oldCurrent);
                            if (index == -1)
                                index = playlist.indexOfUri(oldCurrent.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // -1, or an index the new list does not hold, leaves the new list's own
                    // current index unchanged.
                    if (playlist.isValidIndex(index))
                        playlist.setCurrentIndex(index);
                }
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            // Any setPlaylist call resets retryCount to 0. Every path in this class that hands
            // the service a list does the same.
            audioService.retryCount = 0;
        }
    }

    /**
     * A -1 navigation colour leaves the controls background untouched. The active colour is passed
     * straight to applyColors, where -1 again means use the theme.
     */
    @Override
    protected final void applyThemeColors(int navigationBackgroundBaseColor,
                                           int activeColor)
    {
        if (navigationBackgroundBaseColor != -1)
        {
            controlsColor = navigationBackgroundBaseColor;
            LinearLayout controlsBackground =
                    (LinearLayout)findViewById(R.id.music_controls);
            if (controlsBackground != null)
                controlsBackground.setBackgroundColor(controlsColor);
        }

        applyColors(activeColor);
    }

    /**
     * Lazily finds the current-time view, which the blink timer and stopBlinking also use.
     */
    private void setCurrentTime(String time)
    {
        if (this.currentTimeView == null)
        {
            this.currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null)
        {
            this.currentTimeView.setText(time);
        }
    }

    /**
     * The menu item id is set to the row position so onContextItemSelected can recover the track.
     * Track Info is offered only when the item exists, and the ringtone entry additionally
     * requires telephony.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position)
    {
        if ((currentPlaylist != null)
                &&
            (currentPlaylist.isValidIndex(position)))
        {
            AudioItem source = currentPlaylist.getItem(position);
            if (source != null)
            {
                contextMenu.setHeaderTitle(source.title);
                contextMenu.add(GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if ((ringtoneAllowed) && (hasTelephony()))
            {
                contextMenu.add(GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                contextMenu.add(GROUP_NOTIFICATION, position, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                contextMenu.add(GROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                contextMenu.add(GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final String[] getActivityClasses()
    {
        // The activity class list comes from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle()
    {
        return "Audio";
    }

    /**
     * Negative indices, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int index)
    {
        if (index >= 0)
        {
            playTrack(index);
            Analytics.logEvent("Audio", "Play", "Audio179862");
        }
    }

    @Override
    protected final boolean shouldShowAds()
    {
        // adHelper is static, so its state is shared by every instance of this activity.
        return adHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout()
    {
        // This layout must provide the recycler, the music_controls stub and the ad container that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    /**
     * Request code 50 comes from requestWriteSettings. The result code is not used, and permission
     * is re-checked directly. When granted with a request still pending, it continues to the
     * storage-permission stage, otherwise the request is dropped. Every result is also forwarded
     * to super.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((pendingType != -1) && (pendingTrackIndex != -1))
                    requestSetSound(pendingType, pendingTrackIndex);
            }
            else
            {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Control-button dispatcher. Play, pause and stop are sent to the service as intents, while
     * previous and next go through the service only when it plays this list and otherwise just
     * move the local selection.
     */
    @Override
    public void onClick(View button)
    {
        if (button != null)
        {
            int clicked = button.getId();
            if (clicked == R.id.play)
            {
                if (audioService != null)
                {
                    // The shown list is pushed to the service before every play, so play always
                    // refers to this activity's list.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.retryCount = 0;
                    Intent started = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    // The track index is the playlist's current index, or 0 when there is no
                    // playlist.
                    started.putExtra(
                            "com.mivorio.dev531164.app555919.extra.TRACK_INDEX",
                            (currentPlaylist != null) ? currentPlaylist.getCurrentIndex() : 0);
                    started.putExtra(
                            "com.mivorio.dev531164.app555919.extra.PLAYER_TYPE",
                            0);
                    startService(started);
                    Analytics.logEvent("Audio", "Play", "Audio179862");
                }
            }
            else if (clicked == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent paused = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(paused);
                }
            }
            else if (clicked == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopped = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopped);
                }
            }
            else if (clicked == R.id.prev)
            {
                if (isPlaylistActive())
                {
                    Intent prev = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(prev);
                }
                else
                {
                    if (currentPlaylist != null)
                    {
                        // Moving the selection locally starts no playback. The adapter is
                        // refreshed so the highlighted row follows.
                        currentPlaylist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (clicked == R.id.next)
            {
                if (isPlaylistActive())
                {
                    Intent next = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(next);
                }
                else
                {
                    if (currentPlaylist != null)
                    {
                        currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (clicked == R.id.indicator_shuffle)
            {
                // The toggle is based on the stored preference, not on the playlist field, so it
                // stays consistent with the options-menu check marks.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (clicked == R.id.indicator_repeat)
            {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
                // each step.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode)
                {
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
     * The item id is the row position set in onCreateItemContextMenu. An id of -1 or an unknown
     * group falls through to super. Ringtone, notification and alarm go through two stages:
     * write-settings permission first if missing, then storage permission in requestSetSound.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        boolean handled = false;
        int position = item.getItemId();
        if (position != -1)
        {
            handled = true;
            switch (item.getGroupId())
            {
                case GROUP_RINGTONE:
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                            requestSetSound(item.getGroupId(), position);
                        else
                            requestWriteSettings(item.getGroupId(), position);
                    }
                    break;
                case GROUP_NOTIFICATION:
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                            requestSetSound(item.getGroupId(), position);
                        else
                            requestWriteSettings(item.getGroupId(), position);
                    }
                    break;
                case GROUP_ALARM:
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                            requestSetSound(item.getGroupId(), position);
                        else
                            requestWriteSettings(item.getGroupId(), position);
                    }
                    break;
                // Builds the share text with trackLabel, falls back to the app name when it is
                // empty, and sends it as text/plain with ACTION_SEND.
                case GROUP_SHARE:
                    if (shareAllowed)
                    {
                        Intent action = null;

                        if (currentPlaylist != null)
                        {
                            AudioItem source = currentPlaylist.getItem(position);
                            if (source != null)
                            {
                                String message = trackLabel(source);

                                if (message.length() == 0)
                                {
                                    message =
                                            getString(
                                                    R.string.listening_to,
                                                    AdsConfig.getAppName(this, appNameId));
                                }
                                action = new Intent(Intent.ACTION_SEND);
                                action.setType("text/plain");
                                action.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                                Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }

                        if (action != null)
                        {
                            startActivity(action);
                        }
                    }
                    break;

                // Only records the item and shows progress dialog 3. The fetch itself starts in
                // onPrepareDialog for id 3.
                case GROUP_TRACK_INFO:
                    if (currentPlaylist != null)
                    {
                        AudioItem source = currentPlaylist.getItem(position);
                        if (source != null)
                        {
                            source.type.isLiveStream();
                            gettingTrackInfo = source;
                            showDialog(3);
                        }
                    }
                    break;

                // Downloads the item with autoplay, directly through the bound cache service or,
                // when unbound, through a DOWNLOAD intent with AUTOPLAY true. Live streams and
                // non-downloadable items are skipped.
                case GROUP_PLAY_SAVED:
                    if (currentPlaylist != null)
                    {
                        AudioItem source = currentPlaylist.getItem(position);
                        if ((source != null)
                                &&
                            (source.isDownloadable())
                                &&
                            (!source.type.isLiveStream()))
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(source.uri, false, true);
                            }
                            else
                            {
                                Intent i = new Intent(
                                                "com.mivorio.dev531164.app555919.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                i.putExtra(
                                        "com.mivorio.dev531164.app555919.extra.FROM_URI",
                                        source.uri);
                                i.putExtra(
                                        "com.mivorio.dev531164.app555919.extra.AUTOPLAY",
                                        true);

                                startService(i);
                            }
                            Analytics.logEvent("Audio", "Play", "Audio179862");
                        }
                    }
                    break;

                case GROUP_DOWNLOAD:
                    if (currentPlaylist != null)
                    {
                        AudioItem source = currentPlaylist.getItem(position);
                        if ((source != null)
                                &&
                            (source.isDownloadable())
                                &&
                            (!source.type.isLiveStream()))
                        {
                            if (audioCacheService != null)
                            {
                                // Same as play-saved but without autoplay. The third argument is
                                // false here, matching the AUTOPLAY false extra of the fallback
                                // intent.
                                audioCacheService.download(source.uri, false, false);
                            }
                            else
                            {
                                Intent i = new Intent(
                                                "com.mivorio.dev531164.app555919.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                i.putExtra(
                                        "com.mivorio.dev531164.app555919.extra.FROM_URI",
                                        source.uri);
                                i.putExtra(
                                        "com.mivorio.dev531164.app555919.extra.AUTOPLAY",
                                        false);

                                startService(i);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service, and there is no intent fallback.
                case GROUP_CANCEL_DOWNLOAD:
                    if (currentPlaylist != null)
                    {
                        if (audioCacheService != null)
                        {
                            AudioItem source = currentPlaylist.getItem(position);
                            if (source != null)
                                audioCacheService.cancelDownload(source.uri);
                        }
                    }
                    break;

                case GROUP_PLAY_TRACK:
                    playTrack(position);
                    Analytics.logEvent("Audio", "Play", "Audio179862");
                    break;

                case GROUP_PLAY_LOCAL:
                    playTrack(position);
                    Analytics.logEvent("Audio", "Play", "Audio179862");
                    break;

                // Pause and stop act only on the row that is the current track of the list the
                // service is playing. Both turn autoplay off before sending the intent.
                case GROUP_PAUSE:
                {
                    if ((audioService != null)
                            &&
                        (currentPlaylist != null))
                    {
                        if ((currentPlaylist.isSameAs(audioService.getPlaylist()))
                                &&
                            (currentPlaylist.isCurrentIndex(position)))
                        {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            Intent paused = new Intent(
                                                audioService.getPauseAction(),
                                                null,
                                                this,
                                                audioService.getClass());
                            startService(paused);
                        }
                    }
                    break;
                }
                case GROUP_STOP:
                    if ((audioService != null)
                            &&
                        (currentPlaylist != null))
                    {
                        if ((currentPlaylist.isSameAs(audioService.getPlaylist()))
                                &&
                            (currentPlaylist.isCurrentIndex(position)))
                        {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            Intent stopped = new Intent(
                                                audioService.getStopAction(),
                                                null,
                                                this,
                                                audioService.getClass());
                            startService(stopped);
                        }
                    }
                    break;
                // For the current track of the active list, it seeks to 0 and resets its cached
                // progress. For any other track, only the saved progress is reset, and only when
                // the cache service is bound. The list is redrawn only if something changed.
                case GROUP_RESTART_TRACK:
                {
                    boolean changed = false;
                    if ((audioService != null)
                            &&
                        (currentPlaylist != null))
                    {
                        if ((currentPlaylist.isSameAs(audioService.getPlaylist()))
                                &&
                            (currentPlaylist.isCurrentIndex(position)))
                        {
                            changed = true;
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setItemProgress(currentPlaylist.getUri(position), 0);
                        }
                        else
                        {
                            if (audioCacheService != null)
                            {
                                changed = true;
                                audioCacheService.setItemProgress(currentPlaylist.getUri(position), 0);
                            }
                        }
                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                // Deletes the cached copy directly when bound, otherwise through a DELETE intent
                // to the cache service.
                case GROUP_DELETE_TRACK:
                    if (currentPlaylist != null)
                    {
                        AudioItem source = currentPlaylist.getItem(position);
                        if (source != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteItem(source.uri);
                            }
                            else
                            {
                                Intent i = new Intent(
                                        "com.mivorio.dev531164.app555919.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                i.putExtra(
                                        "com.mivorio.dev531164.app555919.extra.FROM_URI",
                                        source.uri);

                                startService(i);
                            }
                        }
                    }
                    break;
                default:
                    // handled was set to true before the switch, so unknown groups replace it with
                    // the super result here.
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Inflates the controls, wires the buttons and list, restores track-info and refresh state,
     * then either starts a load, builds the list from resources, or, when the manager is already
     * loading, waits for its broadcast.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Audio179862_activity_title);

        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the ids from their own layout.
            controlsStub.setInflatedId(View.NO_ID);
            // If inflation yields no view, the stub is hidden instead.
            View controls = controlsStub.inflate();
            if (controls == null)
                controlsStub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton =
                (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton =
                (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shufflePlay =
                (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shufflePlay != null)
            shufflePlay.setOnClickListener(this);
        ImageButton repeatPlay =
                (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatPlay != null)
            repeatPlay.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when adapter contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A restored gettingTrackInfo means a fetch was in progress. Like showingTrackInfo, it
        // makes the load below pass a maximum age of 0 instead of a day.
        boolean isChangingConfigurations = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD7_HTML);
            gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (gettingTrackInfo != null)
                isChangingConfigurations = true;
            trackTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // The restored title is shown at once, before the service reconnects.
            if (statusText != null)
                setTrackTitle(statusText);

            progressPending = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        // No resume is pending on a fresh create. Only code that sets resumePending later triggers
        // the playTrack(0) paths.
        resumePending = false;
        if (!Audio179862_PlaylistManager.isLoading(this))
        {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio179862_track_types,
                            R.array.Audio179862_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // Allow a playlist up to a day old, unless track info is being restored
                loadPlaylist(((!showingTrackInfo) && (!isChangingConfigurations)) ? 86400 * 1000 : 0);
            }
            else
            {
                // Not expandable: build the playlist straight from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path =
                        "Audio179862/playlist_555919_531164_179862";
                expander = expander.fromResources(this,
                                                  R.array.Audio179862_track_files,
                                                  R.array.Audio179862_track_titles,
                                                  R.array.Audio179862_track_descriptions,
                                                  R.array.Audio179862_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.activityClassName = getClass().getName();
                currentPlaylist = expander.build();
                // refreshList creates the adapter and restores the saved scroll position.
                refreshList();
            }
        }
        else
        {
            // Flags are recomputed only on a fresh start. After recreation the restored values are
            // kept.
            if (savedInstanceState == null)
            {
                refreshNeeded =
                        playlistExpandable =
                                Playlist.isExpandable(this,
                                        R.array.Audio179862_track_types,
                                        R.array.Audio179862_track_files);
            }
            // Since we are updating, indicate this on the icon, if it is available
            if (Audio179862_PlaylistManager.isExpanding(this))
            {
                // The menu usually does not exist yet, so this sets progressPending and
                // onCreateOptionsMenu shows the spinner later.
                showRefreshProgress();
            }
        }

        // Hardware volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 makes applyColors take the active colour from the toolbar theme.
        applyColors(
                -1);
    }

    /**
     * Managed dialogs are created once per id until removeDialog. Id 2 is the track-info dialog,
     * whose view is stored in trackInfoView, and id 3 is the fetch progress dialog. Unknown ids go
     * to super.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog result = null;

        switch (id)
        {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result =
                        new android.support.v7.app.AlertDialog.Builder(this)
                                .setCancelable(true)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        // OK and cancel both clear the flag so the dialog is not
                                        // rebuilt after recreation.
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public void onCancel(DialogInterface dialog)
                                    {
                                        showingTrackInfo = false;
                                    }
                                })
                                .create();
                break;

            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                result = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(final DialogInterface dialog)
                    {
                        // Cancelling acts only when a task is stored. It cancels the task, drops
                        // the pending item and removes the dialog so a later showDialog(3) builds
                        // a fresh one.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });

                break;
            }

            default:
                break;
        }

        if (result == null)
            result = super.onCreateDialog(id);

        return result;
    }

    /**
     * Share is pinned to the action bar with its icon when shareVisible is true and removed
     * otherwise. The refresh item is kept only when refreshNeeded, and a spinner requested earlier
     * is shown now that refreshItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareVisible)
        {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null)
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
            menu.removeItem(R.id.share);
        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
                showRefreshProgress();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels any running track-info fetch and drops the service reference. Unbinding already
     * happened in onStop.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;

        audioService = null;
        if (blinkTimer != null)
            blinkTimer.stop();
    }

    /**
     * Share prefers the service's now-playing text unless it is empty or equals the no-track
     * string, and appends the URI of a remote current item. Without a prepared service it uses the
     * label of the local current track, and the last fallback is the app name.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean handled = false;
        String prompt = "";

        switch (item.getItemId())
        {
            case R.id.share:
                String message = "";

                if ((audioService != null) && (audioService.isPrepared()))
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null)
                            &&
                        (nowPlaying.length() > 0)
                            &&
                        (!nowPlaying.equals(getString(R.string.no_track))))
                    {
                        message = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if ((current != null)
                            &&
                        (current.isRemote()))
                    {
                        // For example, now-playing "Song" with a remote item gives
                        // listening_to("Song"), a space, then the item URI.
                        if (message.length() > 0)
                            message += " ";
                        message += current.uri;
                    }
                }
                else
                {
                    if ((currentPlaylist != null)
                            &&
                        (currentPlaylist.getCurrentIndex() != -1))
                    {
                        message = trackLabel(currentPlaylist.getCurrentItem());
                    }
                }

                if (message.length() == 0)
                {
                    message = getString(R.string.listening_to,
                            AdsConfig.getAppName(this, appNameId));
                }

                Intent action = new Intent(Intent.ACTION_SEND);
                action.setType("text/plain");
                action.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(action);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopped = new Intent(
                                        audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                    startService(stopped);
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                // This item always answers with the no-current-track toast.
                prompt = getString(R.string.no_current_track);
                Toast.makeText(this, prompt, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // The repeat options act only when a playlist exists. Otherwise handled stays
                // false and super handles the item.
                if (currentPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (currentPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (currentPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.refresh:
                // The scroll position is saved first so refreshList can restore it once the
                // expanded list arrives.
                saveListState();
                expandPlaylist();
                Analytics.logEvent("Audio", "Refresh", "Audio179862");
                Analytics.logEvent("Audio", "Refresh", null);
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and current track each time the activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        saveListState();
        retaining = false;
    }

    /**
     * Runs on every showDialog. For id 2 it fills the info view, where each optional section's
     * heading, divider and text are shown only for a non-empty value and all three are hidden
     * otherwise. For id 3 it starts the fetch suited to the pending item.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            if ((showingTrackInfo)
                        &&
                (trackInfoView != null))
            {
                TextView titleText =
                        (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // An empty or missing title shows the track_has_no_title string instead.
                    if ((trackTitle != null) && (trackTitle.length() > 0))
                    {
                        titleText.setText(trackTitle);
                    }
                    else
                    {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading =
                        trackInfoView.findViewById(R.id.artist_heading);
                View artistLine =
                        trackInfoView.findViewById(R.id.artist_line);
                TextView artistText =
                        (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackArtist != null) && (trackArtist.length() > 0))
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                View albumHeading =
                        trackInfoView.findViewById(R.id.album_heading);
                View albumLine =
                        trackInfoView.findViewById(R.id.album_line);
                TextView albumText =
                        (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackAlbum != null) && (trackAlbum.length() > 0))
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                View yearHeading =
                        trackInfoView.findViewById(R.id.year_heading);
                View yearLine =
                        trackInfoView.findViewById(R.id.year_line);
                TextView yearText =
                        (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackYear != null) && (trackYear.length() > 0))
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine =
                        trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText =
                        (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackShoutcast != null) && (trackShoutcast.length() > 0))
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading =
                        trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine =
                        trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText =
                        (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackDescription != null) && (trackDescription.length() > 0))
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied only when a description is shown.
                        // Posting defers the scroll to a later UI message, after the new text has
                        // been set.
                        final ScrollView trackInfoScrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (trackInfoScrollView != null)
                        {
                            trackInfoScrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    trackInfoScrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            final AudioItem audioItem = gettingTrackInfo;
            if (audioItem != null)
            {
                // Live streams go through MetadataFetchTask unless their URL failed before, in
                // which case the dialog opens at once with empty metadata.
                if (audioItem.type.isLiveStream())
                {
                    // Do not request info again from an address that gave none before
                    if (differsFromLastBad(audioItem.uri))
                    {
                        gettingTrackInfo = audioItem;
                        TrackInfoListener taskReporter = new TrackInfoListener()
                        {
                            @Override
                            public void onTrackInfo(
                                                              TrackMetadata metadata)
                            {
                                // A null result is treated as an error, so the URL is recorded as
                                // bad and the dialog still opens.
                                if (metadata == null) onMetadataTaskError(audioItem.uri, null); else
                                showTrackInfo(audioItem, metadata);
                            }

                            public void onMetadataTaskCancelled(String fromUrl)
                            {
                            }

                            public void onMetadataTaskError(String fromUrl, String errorMessage)
                            {
                                // Recording the URL makes the next request for the same stream
                                // skip the network fetch.
                                lastBadHtml = fromUrl;
                                showTrackInfo(audioItem, TrackMetadata.empty());
                            }
                        };

                        MetadataFetchTask taskWorker = new MetadataFetchTask(taskReporter);
                        trackInfoTask = taskWorker;
                        taskWorker.execute(new String[] { audioItem.uri });
                    }
                    else
                    {
                        showTrackInfo(audioItem, TrackMetadata.empty());
                    }
                }
                else
                {
                    gettingTrackInfo = audioItem;
                    TrackInfoListener taskReporter = new TrackInfoListener()
                    {
                        @Override
                        public void onTrackInfo(
                                                          TrackMetadata metadata)
                        {
                            if (metadata == null) onMetadataTaskError(audioItem.uri, null); else
                            showTrackInfo(audioItem, metadata);
                        }

                        public void onMetadataTaskCancelled(String fromUrl)
                        {
                        }

                        // Failures for non-live items do not touch lastBadHtml, so they are
                        // retried next time.
                        public void onMetadataTaskError(String fromUrl, String errorMessage)
                        {
                            showTrackInfo(audioItem, TrackMetadata.empty());
                        }
                    };

                    // Bundled assets are read through a file descriptor, and any other item
                    // through StreamInfoTask with its URI.
                    if (audioItem.isAsset())
                    {
                        AssetInfoTask taskWorker = new AssetInfoTask(taskReporter);
                        // Save the cancelable so that we can call it as we unwind
                        trackInfoTask = taskWorker;
                        try
                        {
                            String resolvedUrl = audioItem.uri;
                            String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                            // A non-empty playlist folder prefixes the asset path. For example,
                            // folder "music" and URI "a.mp3" open "music/a.mp3".
                            if ((folder != null) && (!"".equals(folder)))
                                resolvedUrl = folder + "/" + resolvedUrl;
                            taskWorker.execute(new AssetFileDescriptor[] { getAssets().openFd(resolvedUrl) });
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            // On a missing asset the state is cleared and the dialog opens, posted
                            // to the handler, with only title and description.
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(audioItem, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        StreamInfoTask taskWorker = new StreamInfoTask(taskReporter);
                        trackInfoTask = taskWorker;
                        taskWorker.execute(new String[] { audioItem.uri });
                    }
                }
            }
            else
            {
                // A null pending item (for example after a cancelled fetch) closes the progress
                // dialog on the next UI message instead of fetching.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Runs each time the menu is about to show, checking the shuffle and repeat submenu entries
     * that match the stored modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null)
        {
            SubMenu shuffleSub = shuffleMode.getSubMenu();
            if (shuffleSub != null)
            {
                MenuItem shuffleItem =
                        shuffleSub.findItem(
                            (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null)
                    shuffleItem.setChecked(true);
            }
        }

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null)
        {
            SubMenu repeatSub = repeatMode.getSubMenu();
            if (repeatSub != null)
            {
                int repeat = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = loadRepeatMode();
                switch (mode)
                {
                    case OFF:
                        repeat = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        repeat = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeat = R.id.repeat_mode_all;
                        break;

                    default:
                        repeat = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatItem = repeatSub.findItem(repeat);
                if (repeatItem != null)
                    repeatItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes are the context-menu group ids from requestSetSound. A grant sets the
     * sound for the pending track, while a denial sets nothing. The pending fields are cleared on
     * every path, including codes forwarded to super.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions,
                                           final int[] grantResults)
    {
        switch (requestCode)
        {
            case GROUP_RINGTONE:
                if ((grantResults.length > 0)
                        &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case GROUP_NOTIFICATION:
                if ((grantResults.length > 0)
                        &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case GROUP_ALARM:
                if ((grantResults.length > 0)
                        &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists the ads are refreshed and the manager's status picks the next step:
     * EXPANDED expands again, SAVED reloads with a one-day maximum age, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Refresh playlist (if we are set up to look for a refresh)
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status =
                    Audio179862_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400 * 1000);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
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
        // Marks that the instance is being retained across a configuration change. onPause clears
        // it.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The pending item is written only when non-null, and the scroll offset is read from the view
     * only while the info dialog shows. All other fields are written every time, nulls included.
     */
    @Override
    public void onSaveInstanceState(Bundle saveState)
    {
        super.onSaveInstanceState(saveState);

        // Save state regarding displaying info about a media item
        if (gettingTrackInfo != null)
            saveState.putParcelable(STATE_GETTING_TRACK_INFO, gettingTrackInfo);
        saveState.putString(STATE_LAST_BAD7_HTML, lastBadHtml);
        saveState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if ((showingTrackInfo)
                &&
            (trackInfoView != null))
        {
            View trackInfoScrollView =
                    trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null)
            {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                saveState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        saveState.putString(STATE_TRACK_INFO_TITLE, trackTitle);
        saveState.putString(STATE_TRACK_INFO_ALBUM, trackAlbum);
        saveState.putString(STATE_TRACK_INFO_ARTIST, trackArtist);
        saveState.putString(STATE_TRACK_INFO_YEAR, trackYear);
        saveState.putString(STATE_TRACK_INFO_SHOUTCAST, trackShoutcast);
        saveState.putString(STATE_TRACK_INFO_DESCRIPTION, trackDescription);
        saveState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, progressPending);
        saveState.putBoolean(STATE_NEED_REFRESH_ACTION, refreshNeeded);
        saveState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        saveState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Read again on each start so a changed preference takes effect.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding with BIND_AUTO_CREATE creates the service if needed. audioService is set only
        // when onServiceConnected arrives.
        if ((!serviceBound) && (!bindRequested))
        {
            bindRequested = true;
            Intent startService = new Intent(
                                        "com.mivorio.dev531164.app555919.audio.action.START",
                                        null,
                                        this,
                                        AudioService.class);
            startService.putExtra(
                "com.mivorio.dev531164.app555919.extra.PLAYER_TYPE",
                0);
            bindService(
                startService,
                audioServiceConnection,
                Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null. onStop unregisters it and nulls
        // the field, so registrations stay paired.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                                        "com.mivorio.dev531164.app555919.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev531164.app555919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev531164.app555919.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev531164.app555919.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev531164.app555919.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerAppReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                                        "com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev531164.app555919.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerAppReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev531164.app555919.Audio179862.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev531164.app555919.Audio179862.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531164.app555919.Audio179862.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531164.app555919.Audio179862.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531164.app555919.Audio179862.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerAppReceiver(playlistManagerReceiver, filter);
        }

        // Before the service connects this disables the seek bar, and onServiceConnected calls it
        // again once the service is available.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable list, cancels the cache sync, unbinds and resets both bind flags so the
     * next onStart binds again, unregisters the receivers, and drops cached views so they are
     * looked up again after restart.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Save an expandable playlist unless the manager is already saving it
        if (playlistExpandable)
        {
            if (!Audio179862_PlaylistManager.isSaving(this))
                savePlaylistFile();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // With the title view dropped, the next updatePlaybackUi rewrites the title from the
        // service.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Handles service broadcasts, but only while the service plays this activity's list.
     * Broadcasts about another list are ignored entirely.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();
            if (isPlaylistActive())
            {
                if ("com.mivorio.dev531164.app555919.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateName = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
                    // A missing or unknown STATE extra is ignored.
                    if (stateName == null)
                        return;
                    AudioService.PlaybackState state;
                    try
                    {
                        state = AudioService.PlaybackState.valueOf(stateName);
                    }
                    catch (IllegalArgumentException e)
                    {
                        return;
                    }
                    switch (state)
                    {
                        // Preparing shows the pause button and resets position to 0 before
                        // playback starts.
                        case Preparing:
                        {
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            updatePlayButtons(true);
                            stopBlinking();
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;
                        }
                        case Playing:
                        {
                            // Playing refreshes max, position and total time, and restarts the
                            // progress loop.
                            updatePlaybackUi();

                            updatePlayButtons(true);
                            stopBlinking();

                            break;
                        }
                        // Paused shows the play button and blinks the current time.
                        case Paused:
                            updatePlayButtons(false);
                            startBlinking();
                            break;
                        case Stopped:
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            updatePlayButtons(false);
                            stopBlinking();
                            // The title is cleared on stop unless it already shows the no-track
                            // string.
                            if ((statusText != null)
                                    &&
                                (!statusText.equals(getString(R.string.no_track))))
                            {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so the highlighted track follows
                    // the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.mivorio.dev531164.app555919.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        int position = intent.getIntExtra("com.mivorio.dev531164.app555919.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }
                else if ("com.mivorio.dev531164.app555919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track. A real text is blanked when the service is
                    // stopped and the title is not already no_track. For example, text "Song" with
                    // the service stopped and title "Song" yields an empty title.
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                    {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else if (audioService != null)
                    {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Stopped)
                        {
                            if ((statusText != null)
                                    &&
                                (!statusText.equals(getString(R.string.no_track))))
                            {
                                nowPlayingText = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                }
                else if ("com.mivorio.dev531164.app555919.broadcast.TRACK_CHANGED".equals(action))
                {
                    // Nothing to do
                }
                else if ("com.mivorio.dev531164.app555919.broadcast.ERROR".equals(action))
                {
                    // Error messages replace the track title. A missing message leaves it
                    // unchanged.
                    String message = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.ERROR_MESSAGE");
                    if (message != null)
                        setTrackTitle(message);
                }
            }
        }
    }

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
            String action = intent.getAction();
            if ("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev531164.app555919.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Reacts to the playlist manager's results by replacing currentPlaylist, syncing the service
     * and refreshing the UI. A missing stored list triggers an expand, and expand errors stop the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev531164.app555919.Audio179862.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before currentPlaylist is replaced: true when the service exists and
                // either has no list or holds the same list as the one being replaced, so a
                // service playing another list is left alone.
                boolean changeService = !((audioService == null)
                        || ((audioService.getPlaylist() != null)
                        && (!audioService.getPlaylist().isSameAs(currentPlaylist))));

                // Get the current repeat (now independent of the playlist status)
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist source = Audio179862_PlaylistManager.getCurrentPlaylist();
                if (source != null)
                {
                    currentPlaylist = source;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);

                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // The loaded list is saved straight back through the manager.
                    savePlaylistFile();

                    if (changeService)
                    {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                    }
                    updatePlaybackUi();

                    if ((audioService != null)
                            &&
                        (isPlaylistActive())
                            &&
                        (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev531164.app555919.Audio179862.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No stored playlist: expand it
                expandPlaylist();
            }
            else if ("com.mivorio.dev531164.app555919.Audio179862.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same flow as PLAYLIST_LOADED but without saving, since expandPlaylist already
                // asks for SAVE_AFTER_EXPANDING. It also hides the refresh spinner.
                boolean changeService = !((audioService == null)
                        || ((audioService.getPlaylist() != null)
                        && (!audioService.getPlaylist().isSameAs(currentPlaylist))));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist source = Audio179862_PlaylistManager.getCurrentPlaylist();
                if (source != null)
                {
                    currentPlaylist = source;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);

                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (changeService)
                    {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                    }
                }
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev531164.app555919.Audio179862.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do
            }
            else if ("com.mivorio.dev531164.app555919.Audio179862.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // The status name is parsed as a PlaylistStatus constant. Only ERROR_EXPANDING
                    // has an effect, hiding the spinner.
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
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
     * Reads REPEAT_MODE with OFF as the default. The fallback chain of playlist, service and OFF
     * runs only if no preferences object was obtained, because valueOf returns a constant or
     * throws.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs =
                getSharedPreferences(
                        "com.mivorio.dev531164.app555919.AudioActivity",
                        Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // Recover the last known repeat mode from the activity preferences
            String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }
        if (repeatMode == null)
        {
            // Use current playlist mode, even if playlist not yet 'live'
            if (currentPlaylist != null)
            {
                repeatMode = currentPlaylist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as the default. As in loadRepeatMode, the fallback chain
     * runs only without a preferences object.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs =
                getSharedPreferences(
                        "com.mivorio.dev531164.app555919.AudioActivity",
                        Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // Recover the last known shuffle mode from the activity preferences
            String mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(mode);
        }
        if (shuffleMode == null)
        {
            // Use current playlist mode, even if playlist not yet 'live'
            if (currentPlaylist != null)
            {
                shuffleMode = currentPlaylist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, plus the player
     * state name and current index in this activity's private preferences. refreshList reads
     * listIndex back.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == -1)
                first = 0;

            // Save the state in the prefs
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", first);
                    if (currentPlaylist != null)
                    {
                        editor.putString(
                                "playerState",
                                currentPlaylist.playerState.name());
                        editor.putInt(
                                "currentTrack",
                                currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist. It then scrolls to
     * the saved row, and for a pending resume plays track 0 when the service is stopped or is
     * paused on a different list.
     */
    private void refreshList()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                PlaylistAdapter adapter = new PlaylistAdapter(
                        this,
                        this, // ContextMenuListener
                        this, // ClickListener
                        currentPlaylist,
                        R.layout.audio_list_row_audio179862);

                recyclerView.setAdapter(adapter);
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(currentPlaylist);
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                int first = prefs.getInt("listIndex", 0);

                if (layoutManager != null)
                    layoutManager.scrollToPosition(first);
            }

            // Deal with a pending resume
            if ((resumePending) && (currentPlaylist != null) && (audioService != null))
            {
                boolean sameList = currentPlaylist.isSameAs(audioService.getPlaylist());

                if (
                        (audioService.isStopped())
                                ||
                                ((audioService.isPaused()) && (!sameList))
                        )
                {
                    playTrack(0);
                }

                resumePending = false;
            }
        }
    }

    /**
     * The list goes to the manager through its static setter, not through the intent, so it is set
     * before the SAVE request is sent.
     */
    private void savePlaylistFile()
    {
        Intent i = new Intent(
                        "com.mivorio.dev531164.app555919.Audio179862.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Audio179862_PlaylistManager.class);
        i.putExtra(
                "com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME",
                "Audio179862_playlist.json");
        Audio179862_PlaylistManager.setCurrentPlaylist(
                currentPlaylist);
        startService(i);
    }

    /**
     * Reads the activity's fields through activity, which must be assigned before the task
     * executes. doInBackground returns true when any cache entry changed, which makes
     * onPostExecute redraw the list.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio179862 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean result = false;

            // Bring the cache states in line with the playlist and the player
            if ((activity.currentPlaylist != null) && (activity.audioCacheService != null))
            {
                // saveAll decides whether saved flags may stay, and download enables
                // auto-downloading of queued items.
                boolean saveAll = CacheSettings.isCacheEnabled();
                boolean download = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // Only look at the running track if the service plays this playlist
                    boolean mightBeRunning = activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem runningTrack = (mightBeRunning)
                                                ? activity.audioService.getCurrentItem()
                                                : AudioItem.empty();
                    int size = activity.currentPlaylist.size();
                    // Each loop checks isCancelled so onStop's cancel ends the pass early.
                    for (int pos = 0; (pos < size) && (!isCancelled()); ++pos)
                    {
                        AudioItem audioItem = activity.currentPlaylist.getItem(pos);
                        if (audioItem != null)
                        {
                            String url = audioItem.uri;
                            boolean matchRunningTrack = (audioItem.matches(runningTrack));
                            if (activity.audioCacheService.contains(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // Clear the saved flag unless saved tracks are kept and the file exists
                                if ((cacheItem.saved)
                                        &&
                                    (!(saveAll && activity.isCachedFileAvailable(url))))
                                {
                                    activity.audioCacheService.setSaved(url, false);
                                    result = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading without autoplay when
                                // auto-download is on, skipping live streams and non-downloadable
                                // items.
                                if (download
                                        &&
                                    (cacheState == CacheItem.CacheState.QUEUED))
                                {
                                    if ((audioItem.isDownloadable())
                                            &&
                                        (!audioItem.type.isLiveStream()))
                                    {
                                        activity.audioCacheService.download(audioItem.uri, false, false);
                                    }
                                }
                                else if (((cacheState == CacheItem.CacheState.PLAYING)
                                            ||
                                         (cacheState == CacheItem.CacheState.STREAMING))
                                            &&
                                         ((!mightBeRunning) || (!matchRunningTrack)))
                                {
                                    // Marked as playing but not the service's current track
                                    activity.audioCacheService.setStatus(url,
                                            CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The running track's cache state mirrors the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. Other service states
                            // leave it unchanged here.
                            if ((mightBeRunning)
                                    &&
                                (matchRunningTrack))
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(url,
                                                CacheItem.CacheState.STREAMING);
                                        result = true;
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(url,
                                                CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(url,
                                            CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else    // (audioService == null)
                {
                    // Without a service only saved flags are checked, and playing states are left
                    // as they are.
                    int size = activity.currentPlaylist.size();
                    for (int pos = 0; (pos < size) && (!isCancelled()); ++pos)
                    {
                        AudioItem audioItem = activity.currentPlaylist.getItem(pos);
                        if (audioItem != null)
                        {
                            String url = audioItem.uri;
                            if ((activity.audioCacheService.contains(url))
                                    &&
                                (activity.audioCacheService.getItem(url).saved)
                                    &&
                                (!(saveAll && activity.isCachedFileAvailable(url))))
                            {
                                activity.audioCacheService.setSaved(url, false);
                                result = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(result);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the UI thread after the background pass. A cancelled task or an unchanged cache
         * does nothing.
         */
        @Override
        protected final void onPostExecute(Object taskResult)
        {
            Boolean result = (Boolean)taskResult;
            if (!isCancelled())
            {
                if (result
                        &&
                    (activity.recyclerView != null))
                {
                    RecyclerView.Adapter adapter =
                            activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Before API 23 there is no runtime WRITE_SETTINGS check, so the answer is true. From API 23
     * on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * Publishes a freshly built list to the manager, then sends EXPAND with the track resource ids
     * and file name, asking it to save afterwards. Completion arrives as PLAYLIST_EXPANDED, or as
     * ERROR with ERROR_EXPANDING, and both hide the spinner started here.
     */
    private void expandPlaylist()
    {
        Intent i = new Intent(
                "com.mivorio.dev531164.app555919.Audio179862.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio179862_PlaylistManager.class);

        // The manager takes the playlist to expand from a static field
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path =
                "Audio179862/playlist_555919_531164_179862";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio179862_PlaylistManager.setCurrentPlaylist(
                expander.build());
        i.putExtra(
                "com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio179862_track_files);
        i.putExtra(
                "com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio179862_track_titles);
        i.putExtra(
                "com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio179862_track_descriptions);
        i.putExtra(
                "com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio179862_track_types);
        i.putExtra(
                "com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME",
                "Audio179862_playlist.json");
        i.putExtra(
                "com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(i);

        showRefreshProgress();
    }

    /**
     * Replaces the refresh icon with an indeterminate spinner. If the menu is not built yet, it
     * only sets progressPending so onCreateOptionsMenu shows it later.
     */
    private void showRefreshProgress()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(
                    refreshItem,
                    R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else
        {
            // Menu not ready yet; show the progress once it is
            progressPending = true;
        }
    }

    /**
     * Restores the plain refresh icon when the item exists, and always clears a pending spinner
     * request.
     */
    private void hideRefreshProgress()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        progressPending = false;
    }

    /**
     * Marks the track current locally, and when the service and the adapter row exist, hands the
     * list to the service and sends PLAY with the index. Binding follows if not yet bound,
     * otherwise the UI is refreshed. Without a service only the local index changes.
     */
    private void playTrack(int index)
    {
        if (currentPlaylist != null)
            currentPlaylist.setCurrentIndex(index);

        // Assumes the adapter is the PlaylistAdapter installed by refreshList.
        RecyclerView.Adapter adapterBase = recyclerView.getAdapter();
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapterBase;
        AudioItem audioItem = null;
        if (playlistAdapter != null)
        {
            audioItem = (AudioItem)playlistAdapter.getItem(index);
        }
        if ((audioItem != null) && (audioService != null))
        {
            audioService.setPlaylist(currentPlaylist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent started = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            started.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX", index);
            startService(started);
            // Clearing the cached title view lets updatePlaybackUi write the new now-playing text.
            trackTitleView = null;
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(
                        started,
                        audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Stores the text in statusText for saved state and the stop logic, and writes it to the view
     * once found.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Looks the seek bar up again on each call. It is enabled only when the service plays this
     * list, in which case a prepared service sets max, position and total time and starts the
     * progress loop while playing.
     */
    private void updatePlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // Seeking is only enabled while the service plays this playlist
            if ((audioService != null)
                    &&
                    (isPlaylistActive()))
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    // The bar's maximum is the duration, the same unit as the positions the
                    // service reports.
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    // A -1 duration shows 0:00 as the total.
                    if (duration != -1)
                    {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(final SeekBar seekBar,
                                                  final int progress,
                                                  final boolean fromUser)
                    {
                        // Only user drags seek. Programmatic setProgress calls from the progress
                        // loop are ignored here, which avoids seeking in a loop.
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isPlaylistActive())
                                    audioService.seekTo(progress);
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                updatePlayButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * On connect it stores the service, refreshes the UI, blinks if paused, and reconciles lists:
     * it adopts the service's list when it is the same one, gives the service this list when the
     * service has none or an empty one, and otherwise leaves both lists as they are.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(
                final ComponentName name,
                final IBinder foundService)
        {
            ServiceBinder binder = (ServiceBinder)foundService;

            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            // Blink the current time while the service is paused
            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            if ((currentPlaylist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    // Adopt the service's copy if it holds the same playlist
                    if (currentPlaylist.isSameAs(servicePlaylist))
                    {
                        currentPlaylist = servicePlaylist;

                        audioService.retryCount = 0;
                        // Autoplay is turned off whenever the activity takes part in the service's
                        // list.
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                // A pending resume plays the first track once the lists are settled.
                if (resumePending)
                {
                    playTrack(0);
                    resumePending = false;
                }
            }

            // Indicators are refreshed from stored modes after any list swap above.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name)
        {
            // Only the flag is cleared. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(
                final ComponentName name,
                final IBinder foundService)
        {
            ServiceBinder binder = (ServiceBinder)foundService;

            // requestPlay is given this activity's cache data file name once the cache service is
            // available.
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.requestPlay("Audio179862_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name)
        {
            cacheBound = false;
            playlistLoader = null;
        }
    };

    private static boolean firstRun = true;
    /**
     * Shared by all instances of this activity.
     */
    private static MivorioActivity.AdHelper adHelper = new MivorioActivity.AdHelper();

    /**
     * Listener whose onTrackInfo turns a null result into an error with result -1, which records
     * the item URI in lastBadHtml, and still shows the dialog. fillTrackInfo treats null metadata
     * like empty metadata.
     */
    final class Audio179862$16 implements TrackInfoListener {
        final Audio179862 audio;
        final AudioItem item;

        Audio179862$16(Audio179862 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackMetadata metadata) {
            if (metadata == null) onError(item.uri, -1);
            audio.showTrackInfo(item, metadata);
        }

        public final void onError(String error, int result) {
            // only results -3 and -1 keep the message
            switch (result) {
                case -3:
                case -1:
                    audio.lastBadHtml = error;
                    break;
            }
        }
    }

    /**
     * Listener that closes the progress dialog and fills artist, album and year from the metadata,
     * or empties them when it is null. The stream section is cleared and the description comes
     * from the item.
     */
    final class Audio179862$17 implements TrackInfoListener {
        final Audio179862 audio;
        final AudioItem item;

        Audio179862$17(Audio179862 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackMetadata metadata) {
            audio.removeDialog(3);
            audio.trackTitle = item.title;
            // A null metadata still opens the dialog, with empty artist, album and year fields.
            if (metadata != null) {
                audio.trackArtist = metadata.artist;
                audio.trackAlbum = metadata.album;
                audio.trackYear = metadata.year;
            } else {
                audio.trackArtist = "";
                audio.trackAlbum = "";
                audio.trackYear = "";
            }
            audio.trackShoutcast = "";
            audio.trackDescription = item.description;
            audio.showingTrackInfo = true;
            audio.showDialog(2);
            Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
        }
    }

    /**
     * Fallback that opens the info dialog with only the item's title and description after the
     * progress dialog is removed.
     */
    final class Audio179862$18 implements Runnable {
        final Audio179862 audio;
        final AudioItem item;

        Audio179862$18(Audio179862 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            audio.removeDialog(3);
            audio.trackTitle = item.title;
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
            audio.trackShoutcast = "";
            audio.trackDescription = item.description;
            audio.showingTrackInfo = true;
            audio.showDialog(2);
            Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
        }
    }

    /**
     * Closes the progress dialog and reports that no track info could be fetched.
     */
    final class Audio179862$19 implements Runnable {
        final Audio179862 audio;

        Audio179862$19(Audio179862 audio) {
            this.audio = audio;
        }

        @Override
        public final void run() {
            audio.removeDialog(3);
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
