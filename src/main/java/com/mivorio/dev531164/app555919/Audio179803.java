/*
 * Shows one audio playlist as a list with a control strip and plays it through a bound
 * AudioService, keeping buttons, seek bar and title in step with AudioServiceReceiver broadcasts.
 * The playlist is either built at once from resource arrays or loaded, expanded and saved by
 * Audio179803_PlaylistManager. Its results reach PlaylistManagerReceiver and are merged into the
 * service's playlist so playback keeps its place. onStart binds the service and registers the
 * receivers; onStop saves the playlist, unbinds and unregisters them. Row context menus set
 * ringtones through a write-settings and storage-permission chain, share tracks, drive
 * AudioCacheService and fetch track info in background tasks shown in two managed dialogs, while
 * shuffle and repeat modes persist in shared preferences and are reapplied to every playlist that
 * arrives.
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

import com.mivorio.dev531164.app555919.AudioService.PlaybackState;
import com.mivorio.dev531164.app555919.Playlist.AdvanceReason;
import com.mivorio.dev531164.app555919.Playlist.ExpandMode;
import com.mivorio.dev531164.app555919.Playlist.RepeatMode;
import com.mivorio.dev531164.app555919.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Lists the tracks of one playlist in a RecyclerView above a control strip and drives playback
 * through the bound AudioService. It is the click listener for the control buttons. It also
 * receives row clicks and row context-menu creation from PlaylistAdapter, which refreshList builds
 * with this activity passed for those callbacks. Most playback requests go out as startService
 * intents carrying the service's own action strings, so the service keeps running after onStop
 * unbinds it.
 */
public class Audio179803 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    private static boolean firstRun = true;
    /**
     * Static, so one AdHelper serves every instance of the activity; shouldShowAds asks it with
     * the key "none".
     */
    private static AdHelper adHelper = new AdHelper();

    /**
     * Passed to AdsConfig.getAppName to build the fallback share text when no track text is
     * available.
     */
    int appNameId = -1;
    /**
     * Set only by applyThemeColors when it receives a colour other than -1, and painted onto the
     * music_controls layout.
     */
    private int controlsBackground;
    /**
     * Holds a ringtone request that is waiting on a permission step: the REQUEST_* type and the
     * playlist index. Both are -1 when nothing is pending. They are reset to -1 after the request
     * is carried out, refused or cancelled, so a later permission result finds no parked track
     * index.
     */
    private int pendingType = -1;
    private int pendingTrackIndex = -1;
    //	Runtime data
    private Playlist playlist;
    /**
     * Dropped together with the cache binding when the cache service disconnects.
     */
    private PlaylistLoader playlistLoader;
    /**
     * Refreshed from PodcastPreferences every time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused by showToast, so quickly repeated shuffle or repeat
     * toggles replace the visible text instead of queueing several toasts.
     */
    private Toast toast = null;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Tints for enabled and disabled controls. Both start at the same translucent white.
     * applyTheme replaces them from the toolbar theme or an explicit colour, and the shuffle and
     * repeat icon updaters pick one of them for each mode.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * serviceBound is true between onServiceConnected and unbinding or disconnection.
     * bindRequested marks a bindService call already made, so onStart and playTrack do not bind a
     * second time while the first connection is still pending. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Set when the activity hands over a non-configuration instance for a configuration change,
     * and cleared again in onPause.
     */
    private boolean retainingConfig;
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * These flags decide which context-menu entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them. The ringtone entry also needs hasPhone, since
     * setRingtone refuses a ringtone on a device without telephony. showShareIcon decides whether
     * the options-menu share item stays and is pinned as an action icon.
     */
    private boolean showRingtoneOption = false;
    private boolean showNotificationOption = false;
    private boolean showAlarmOption = false;
    private boolean showShareOption = true;
    private boolean showShareIcon = true;

    /**
     * Connection to AudioService, bound from onStart and from playTrack when no binding exists
     * yet.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is a ServiceBinder whose serviceRef points at the service instance, so
            // this cast works only while the service runs in this process.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Refreshes the seek bar, times and play/pause buttons at once, because
            // AudioServiceReceiver drops every broadcast while audioService is still null.
            updatePlayerUi();

            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null)
                    blinkTimer.stop();
            }

            // Reconciles the two playlists. A service with no tracks receives the activity's
            // playlist without starting playback. When both describe the same playlist, the
            // activity adopts the service's object and gives it to the adapter, so index, shuffle
            // and state changes made by either side land on one instance. A different non-empty
            // playlist in the service is left alone.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist;

                servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);                 // Set new playlist.
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist))
                {
                    // Use the same playlist object that the service is using to avoid having two separate copies.
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // When pendingRestore is set, track 0 starts once the playlists are reconciled,
                // and the flag is cleared so refreshList does not start it a second time.
                if (pendingRestore)
                {
                    playTrack(0);
                    pendingRestore = false;
                }
            }

            // The icons follow the stored preferences rather than the modes the service reports.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag drops here; the audioService reference is kept until onDestroy clears
            // it.
            serviceBound = false;
        }
    };

    // Toggles the current time view while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Each tick flips blinkOn, so the time view alternates between visible and invisible
            // on successive ticks. Nothing happens until setCurrentTime has looked up
            // currentTimeView.
            if (currentTimeView != null)
            {
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkOn = !blinkOn;
            }
        }
    });
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean blinkOn = false;
    /**
     * Created on the thread that builds the activity, which is the main thread, so Runnables
     * posted here from the track-info callbacks run where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Connection to AudioCacheService. On connect it stores the service and asks it to play
     * "Audio179803_cache.dat". The context-menu download, delete and restart actions call the
     * service directly while cacheService is set, and fall back to intents otherwise.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.requestPlay("Audio179803_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            playlistLoader = null;
        }
    };
    // Fields used to display track info.
    int infoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Track whose info is being fetched while the progress dialog is up. It is saved as a
     * Parcelable, so a recreated activity still knows which track the dialog was for.
     */
    AudioItem pendingItem;
    /**
     * Fetch task behind the progress dialog, cancelled when that dialog is cancelled or the
     * activity is destroyed.
     */
    Cancellable cancellable;
    /**
     * Live-stream URI whose metadata fetch last failed. It is volatile, so a write from a task
     * callback on another thread is seen by the main thread reading it in isNewBadHtml.
     */
    volatile String lastBadHtml;
    private boolean cacheBound;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog and reused by onPrepareDialog and onSaveInstanceState to reach
     * the info dialog's fields and scroll view.
     */
    private View infoView;

    /**
     * Builds the share text for a track. It takes the title, then whichever of album, artist and
     * year are non-empty, inside parentheses and separated by commas, then the URI for remote
     * items, and passes the result through R.string.listening_to. With title "Song", no album,
     * artist "Band", year "1999" and remote URI u, the inner text is "Song (Band, 1999) u". A
     * track with no title uses its URI alone, and a null item gives the format with an empty
     * argument.
     */
    private String getListeningText(AudioItem item)
    {
        String listeningText = "";
        if (item != null)
        {
            listeningText = item.title;
            if (listeningText != null && listeningText.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear)
                {
                    listeningText += " (";
                    if (hasAlbum)
                    {
                        listeningText += album;
                        if (hasArtist)
                            listeningText += ", " + artist;
                        if (hasYear)
                            listeningText += ", " + year;
                    }
                    else if (hasArtist)
                    {
                        listeningText += artist;
                        if (hasYear)
                            listeningText += ", " + year;
                    }
                    else if (hasYear)
                    {
                        listeningText += year;
                    }

                    listeningText += ")";
                }

                // The URI goes after the title and details only for remote items.
                if (item.isRemote())
                {
                    if (listeningText.length() > 0)
                        listeningText += " ";
                    listeningText += item.uri;
                }
            }
            else
            {
                // Without a title only the URI is used, and a null or empty URI becomes "" so the
                // format never receives null.
                listeningText = item.uri;
                if (listeningText != null && listeningText.length() > 0)
                    listeningText = item.uri;
                else
                    listeningText = "";
            }
        }

        listeningText = getString(R.string.listening_to, listeningText);
        return listeningText;
    }

    /**
     * Asks Audio179803_PlaylistManager, as a started service, to load the saved JSON playlist,
     * with maxAge sent as the MAX_AGE_MILLISECS extra. The outcome comes back to
     * PlaylistManagerReceiver as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. The receiver
     * then adopts the loaded playlist or falls back to expandPlaylist.
     */
    private void loadPlaylistFile(long maxAge)
    {
        // Start service to load playlist.
        Intent intent = new Intent("com.mivorio.dev531164.app555919.Audio179803.PlaylistManager.action.LOAD", null, this, Audio179803_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179803_playlist.json");
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Theme hook from MivorioActivity. A bg of -1 keeps the current control background. tc goes to
     * applyTheme, where -1 means the colour is derived from the toolbar theme.
     */
    @Override
    protected final void applyThemeColors(int bg, final int tc)
    {
        if (bg != -1)
        {
            controlsBackground = bg;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(controlsBackground);
        }

        applyTheme(tc);
    }

    /**
     * Completion path for live-stream info fetches. It may be called from a task callback, so it
     * clears the fetch bookkeeping at once. All field and dialog work happens in a Runnable posted
     * to handler, which runs on the main thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        cancellable = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Metadata that is null or is the TrackMetadata.empty() object falls back to
                    // the playlist title with no stream section. Otherwise a non-empty song title
                    // is added after a blank line. The stream section then lists status, current
                    // and unique listeners, peak, maximum and bitrate, each on its own line.
                    if (metadata != null && metadata != TrackMetadata.empty())
                    {
                        String newline = System.getProperty("line.separator");

                        if (metadata.getSongTitle().length() > 0)
                        {
                            infoTitle = item.title + newline + newline + metadata.getSongTitle();
                        }
                        else
                        {
                            infoTitle = item.title;
                        }

                        // A status of 0 reads as offline; any other value reads as online.
                        String status = metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        infoShoutcast = status + newline +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else
                    {
                        infoTitle = item.title;
                        infoShoutcast = "";
                    }

                    // Artist, album and year are blanked because this path supplies none of them;
                    // otherwise they would keep the previous track's values.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";

                    infoDescription = item.description;
                    infoScrollY = 0;

                    // The flag is set before showDialog because onPrepareDialog fills the fields
                    // only while showingTrackInfo is true.
                    Audio179803.this.showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // Picks one of two analytics labels, depending on whether the URI is now the
                    // one recorded in lastBadHtml. The fetch error path records it before calling
                    // here.
                    if (isNewBadHtml(item.uri))
                    {
                        Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
                    }
                    else
                    {
                        Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * SHUFFLE only retints the button with the active colour and keeps its current drawable. Any
     * other mode restores the shuffle drawable with the inactive tint.
     */
    private void updateShuffleIcon(ShuffleMode mode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            switch (mode)
            {
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist, to the service's playlist and to the
     * stored preference, then updates the icon. Switching to SHUFFLE reorders the activity
     * playlist. The service copy is reshuffled only when there is no activity playlist, or when
     * hasSameOrder reports that its order differs from the activity's.
     */
    private void setShuffleMode(ShuffleMode newShuffleMode, String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = newShuffleMode;
            if (newShuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        if (audioService != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                servicePlaylist.shuffleMode = newShuffleMode;
                if (newShuffleMode == ShuffleMode.SHUFFLE && (playlist == null ? true : !servicePlaylist.hasSameOrder(playlist)))
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(newShuffleMode);

        // Stored under SETTINGS_PLAYLIST_MODE as the enum name, which getShuffleMode reads back
        // with valueOf, so stored names must stay valid ShuffleMode constants. commit writes
        // synchronously, so the value is on disk before the method returns.
        SharedPreferences prefs = getSharedPreferences(ACTIVITY_SETTINGS_KEY, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(SETTINGS_PLAYLIST_MODE, newShuffleMode.name());
                editor.commit();
            }
        }

        // Options-menu callers pass null and change the mode silently; the toggle button passes a
        // confirmation text.
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * OFF and unknown modes show the plain repeat icon with the inactive tint. ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both with the active tint.
     */
    private void updateRepeatIcon(RepeatMode repeatMode)
    {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode through its own setter, while the activity playlist's field is
     * written directly. The preference is then stored under SETTINGS_REPEAT_MODE for
     * getRepeatMode.
     */
    private void setRepeatMode(RepeatMode newRepeatMode, String toastText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(newRepeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = newRepeatMode;
        }
        updateRepeatIcon(newRepeatMode);

        SharedPreferences prefs = getSharedPreferences(ACTIVITY_SETTINGS_KEY, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(SETTINGS_REPEAT_MODE, newRepeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument.
     * Dismissing the dialog with back or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * A playing state is downgraded to not playing unless the service is playing this activity's
     * playlist, so playback of another playlist leaves this screen showing its play button. Play
     * and pause are shown one at a time, with the other set to GONE.
     */
    private void updatePlayControls(boolean playing)
    {
        if (playing)
            playing = isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml. With no failure recorded, every
     * non-null URI counts as new; after a failed fetch, that same URI does not.
     */
    private boolean isNewBadHtml(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Starts setting a track as ringtone, notification or alarm sound once storage permission is
     * held. The type and index are parked in pendingType and pendingTrackIndex, and the REQUEST_*
     * value doubles as the permission request code. onRequestPermissionsResult can then tell from
     * the code which sound to set and take the index from the field. Example: REQUEST_ALARM (3)
     * for track 5 without permission requests code 3, and a later grant calls setRingtone(5,
     * TYPE_ALARM).
     */
    private void requestRingtoneOrSound(int ringtoneType, int trackIndex)
    {
        pendingType = ringtoneType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user; the permission is requested again if the user agrees.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // default comes before the negative case, so any button other than
                                // positive also clears the pending request.
                                switch (which)
                                {
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE: // No
                                        pendingType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE: // Yes
                                        // The parked pendingType is reused as the request code
                                        // here.
                                        ActivityCompat.requestPermissions(Audio179803.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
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
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        }
        else
        {
            // With permission already held, the request is carried out at once and the parked
            // values are cleared. A type outside the three REQUEST_* values sets nothing.
            switch (ringtoneType)
            {
                case REQUEST_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping its place. If the
     * service's playlist neither matches the new one nor is the same playlist, the method returns
     * and the service keeps what it has. For the same playlist, the service's current track is
     * located in the new list. The old index is kept when it still points at that track; otherwise
     * the track is searched by item and then by URI. Example: old index 3, service track now at
     * position 5 of the new list, so 5 is set.
     */
    private void mergePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null)
            {
                // Playlist.prepare() runs before the comparisons that follow.
                Playlist.prepare();
                // playlist is the activity field, which both receiver paths set to newPlaylist
                // before calling. In those paths this compares the service playlist with the new
                // one.
                if (!oldPlaylist.matches(playlist))
                {
                    if (!oldPlaylist.isSameAs(newPlaylist))
                        return;

                    // Find the index of the current track in the new playlist.
                    int currentIndex = oldPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            currentIndex = newPlaylist.indexOf(item);
                            if (currentIndex == -1)
                            {
                                currentIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }

                    // An index that could not be found (-1) leaves the new playlist's own current
                    // index untouched.
                    if (newPlaylist.isValidIndex(currentIndex))
                    {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The new playlist records the service's playback state, which savePreferences
                // later stores by name.
                newPlaylist.playerState = audioService.getState();
            }

            // A service with no playlist takes the new one as it is. In both cases the retry
            // counter restarts.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(final String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(Audio179803.this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Explains why write-settings access is needed and, on OK, opens the system page for this
     * package with request code 50. onActivityResult then checks canWriteSettings and continues
     * with requestRingtoneOrSound for the parked type and index. Refusing, cancelling or not
     * granting the access clears them.
     */
    private void requestWriteSettings(int type, int trackIndex)
    {
        pendingType = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            default:
                            case DialogInterface.BUTTON_NEGATIVE: // No
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE: // Yes
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev531164.app555919"));
                                startActivityForResult(intent, 50);
                                break;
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
     * Looks up the total-time view the first time it is needed and keeps it.
     */
    private void setTotalTime(final String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Works out the active tint and an inactive tint derived from it, then paints the controls.
     * With tc of -1 the active colour is the text colour of the toolbar theme; it keeps its
     * previous value if that theme attribute resolves to 0. Play, pause, previous, next, the title
     * and both times get the active colour. Shuffle and repeat start inactive until their update
     * methods retint them for their mode.
     */
    private void applyTheme(int tc)
    {
        if (tc == -1)
        {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0)
            {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        }
        else
        {
            activeColor = tc;
        }

        inactiveColor = activeColor;
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resId), activeColor);
        }

        ImageView imageView;

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView textView;

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeColor);
    }

    /**
     * Checks the request, then hands it to SetRingtoneService. External storage must be mounted, a
     * playlist must exist, the index must be valid and the track must not be a live stream. A
     * ringtone, unlike a notification or alarm sound, also needs a phone. Each failure shows its
     * own long toast; success passes the item, the playlist folder and the RingtoneManager type as
     * extras.
     */
    private void setRingtone(int trackIndex, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(Audio179803.this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(Audio179803.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(Audio179803.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Audio179803.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(Audio179803.this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTime(final String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Makes trackIndex current in the activity playlist and asks the service to play it. The
     * adapter item is used only to check that the index exists; the service receives the whole
     * playlist plus the index as TRACK_INDEX. Nothing is sent while audioService is null, though
     * the playlist index has already moved.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter;
        AudioItem item;

        adapter = (PlaylistAdapter) recyclerView.getAdapter();
        item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);                 // Make sure service has updated playlist.
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            // The play intent goes through startService so playback continues after onStop
            // unbinds. When no binding exists, the same intent is also used to bind.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            // Clearing the cached title view makes updatePlayerUi, which sets the title only while
            // that view is null, show the new track's now-playing text.
            trackTitleView = null;

            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlayerUi();
            }
        }
    }

    /**
     * Also keeps the text in statusText, so it can be saved across recreation and compared with
     * the no-track placeholder by the broadcast receiver.
     */
    private void setTrackTitle(final String text)
    {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException, so callers pass only the three RingtoneManager constants.
     */
    private String getTypeName(int type)
    {
        String typeName;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    /**
     * Rebuilds the playlist from the resource arrays through Audio179803_PlaylistManager. The
     * expander settings are placed in the manager with setCurrentPlaylist before the EXPAND intent
     * is started. The intent carries the ids of the file, title, description and type arrays, plus
     * a request to save afterwards. The result comes back to PlaylistManagerReceiver as
     * PLAYLIST_EXPANDED or ERROR, and both hide the refresh spinner started here.
     */
    private void expandPlaylist()
    {
        // Start service to expand the playlist.
        Intent service = new Intent("com.mivorio.dev531164.app555919.Audio179803.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio179803_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio179803/playlist_555919_531164_179803";
        expander.expandMode = ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();

        Audio179803_PlaylistManager.setCurrentPlaylist(expander.build());

        service.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio179803_track_files);
        service.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio179803_track_titles);
        service.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio179803_track_descriptions);
        service.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio179803_track_types);
        service.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179803_playlist.json");

        service.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(service);
        showRefreshProgress();
    }

    /**
     * Attaches the playlist to the list, creating the adapter on first use and swapping its
     * playlist later, then scrolls to the row savePreferences stored. getPreferences is the
     * activity's own preference file, separate from the ACTIVITY_SETTINGS_KEY file that holds
     * shuffle and repeat.
     */
    private void refreshList()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio179803));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            SharedPreferences prefs;
            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                int index = prefs.getInt(SETTINGS_LIST_INDEX, 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(index);
            }

            // A pending restore plays track 0 if the service is stopped, or paused on a different
            // playlist. Inside this branch the flag is cleared whether or not playback starts, so
            // the restore fires at most once.
            if (pendingRestore && playlist != null && audioService != null)
            {
                boolean sameService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameService))
                {
                    playTrack(0);
                }
                pendingRestore = false;
            }
        }
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF when nothing is stored. Enum.valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode constant and never
     * returns null. The playlist, service and OFF fallbacks therefore apply only when no
     * preferences object is returned.
     */
    private RepeatMode getRepeatMode()
    {
        RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences(ACTIVITY_SETTINGS_KEY, MODE_PRIVATE);
        if (prefs != null)
            repeatMode = RepeatMode.valueOf(prefs.getString(SETTINGS_REPEAT_MODE, RepeatMode.OFF.name()));

        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, applied to the shuffle preference and defaulting to
     * SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode()
    {
        ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences(ACTIVITY_SETTINGS_KEY, MODE_PRIVATE);
        if (prefs != null)
            shuffleMode = ShuffleMode.valueOf(prefs.getString(SETTINGS_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()));

        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Gate for most of the playback UI: true only when a service reference exists, a playlist
     * exists and it is the same playlist as the service's.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below API level M (23), writing system settings needs no runtime grant, so the result is
     * true.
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
     * A device whose TelephonyManager reports PHONE_TYPE_NONE counts as having no phone. If no
     * TelephonyManager is returned, the device is assumed to have one.
     */
    private boolean hasPhone()
    {
        boolean hasPhone = true;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            hasPhone = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasPhone;
    }

    @Override
    protected final String getActivityTitle()
    {
        return "Audio";
    }

    /**
     * Ads follow the shared AdHelper's decision for the key "none".
     */
    @Override
    protected final boolean shouldShowAds()
    {
        return adHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Stores, in the activity's own preferences, the first fully visible list row together with
     * the playlist's player state name and current index. When no row is fully visible
     * (NO_POSITION) row 0 is stored. Nothing is stored until the layout manager exists.
     * refreshList reads the row back; this method runs from onPause and before a manual refresh.
     */
    private void savePreferences()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;

            SharedPreferences prefs;
            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(SETTINGS_LIST_INDEX, index);
                    if (playlist != null)
                    {
                        editor.putString(SETTINGS_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(SETTINGS_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Until the options menu is built there is no refresh item to animate. The request is then
     * remembered in startProgressWhenReady, and onCreateOptionsMenu starts the spinner later; the
     * flag also survives recreation through the saved state.
     */
    private void showRefreshProgress()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clearing the flag stops a menu built later from starting a spinner for a refresh that has
     * already ended.
     */
    private void hideRefreshProgress()
    {
        if (refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, null);
        startProgressWhenReady = false;
    }

    /**
     * Syncs the seek bar, times and buttons with the service. The bar is enabled only while the
     * service plays this playlist. A prepared player sets the range to its duration and the
     * progress to its position, and shows -1 for either as 0:00. While it plays, seekUpdater is
     * scheduled one second ahead and then keeps itself going.
     */
    private void updatePlayerUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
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
                    if (duration != -1)
                    {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // Only drags by the user matter. Seeking is forwarded only when this playlist is
                // the service's, but the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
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

                updatePlayControls(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Sends the current playlist to Audio179803_PlaylistManager for saving under the same JSON
     * file name that loadPlaylistFile reads. The object is handed over through setCurrentPlaylist
     * before the SAVE intent starts.
     */
    private void savePlaylistFile()
    {
        // Start service to save playlist.
        Intent intent = new Intent("com.mivorio.dev531164.app555919.Audio179803.PlaylistManager.action.SAVE", null, this, Audio179803_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179803_playlist.json");
        Audio179803_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds a row's context menu. Every entry uses the track index as its item id and the action
     * as its group id, and onContextItemSelected reads both back. Track info appears only for a
     * real item; the sound and share entries follow their flags.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
    {
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneOption && hasPhone())
                menu.add(MENU_GROUP_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            if (showNotificationOption)
                menu.add(MENU_GROUP_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            if (showAlarmOption)
                menu.add(MENU_GROUP_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            if (showShareOption)
                menu.add(MENU_GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position >= 0)
        {
            playTrack(position);
            Analytics.logEvent("Audio", "Play", "Audio179803");
        }
    }

    /**
     * Request code 50 is the write-settings page opened by requestWriteSettings. If the access is
     * now granted and a request is still parked, the ringtone flow continues with the storage
     * check; otherwise the parked request is dropped. The result is passed to super in every case.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
            {
                if (canWriteSettings())
                {
                    if (pendingType != -1 && pendingTrackIndex != -1)
                        requestRingtoneOrSound(pendingType, pendingTrackIndex);
                }
                else
                {
                    pendingType = -1;
                    pendingTrackIndex = -1;
                }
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
     * Handles the control strip. Previous and next go through the service only while it plays this
     * playlist; otherwise they move the playlist's current index locally and redraw the list so
     * the highlighted row follows. Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles
     * OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            Intent intent;
            switch (v.getId())
            {
                case R.id.play:
                    if (audioService != null)
                    {
                        // Play first hands the service this playlist, then starts its current
                        // index, or 0 without a playlist, with player type 0.
                        audioService.setPlaylist(playlist);                 // Make sure service has updated playlist.
                        audioService.retryCount = 0;
                        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        Analytics.logEvent("Audio", "Play", "Audio179803");
                    }
                    break;

                case R.id.pause:
                    if (audioService != null)
                    {
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null)
                    {
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.prev:
                    if (isPlayingThisPlaylist())
                    {
                        intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(Audio179803.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlayingThisPlaylist())
                    {
                        intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null)
                    {
                        playlist.next(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(Audio179803.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_shuffle:
                {
                    ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == ShuffleMode.SEQUENTIAL)
                    {
                        setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }

                case R.id.indicator_repeat:
                {
                    RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode)
                    {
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
                    break;

                }
            }
        }
    }

    /**
     * Runs a row's context action; the item id is the track index set in onCreateItemContextMenu.
     * Every listed group reports the event as handled, even when its flag is off or nothing could
     * be done, so only unknown groups reach super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;
        int trackIndex = item.getItemId();

        if (trackIndex != -1)
        {
            AudioItem audioItem;
            Intent intent;

            switch (item.getGroupId())
            {
                case MENU_GROUP_RINGTONE:
                    // Setting a sound is a chain. From API level M (23) on, without write-settings
                    // access, it first goes through requestWriteSettings and onActivityResult.
                    // requestRingtoneOrSound then checks storage permission, and setRingtone
                    // finally starts the service.
                    if (showRingtoneOption)
                    {
                        if (canWriteSettings())
                            requestRingtoneOrSound(REQUEST_RINGTONE, trackIndex);
                        else
                            requestWriteSettings(REQUEST_RINGTONE, trackIndex);
                    }
                    handled = true;
                    break;

                case MENU_GROUP_NOTIFICATION:
                    if (showNotificationOption)
                    {
                        if (canWriteSettings())
                            requestRingtoneOrSound(REQUEST_NOTIFICATION, trackIndex);
                        else
                            requestWriteSettings(REQUEST_NOTIFICATION, trackIndex);
                    }
                    handled = true;
                    break;

                case MENU_GROUP_ALARM:
                    if (showAlarmOption)
                    {
                        if (canWriteSettings())
                            requestRingtoneOrSound(REQUEST_ALARM, trackIndex);
                        else
                            requestWriteSettings(REQUEST_ALARM, trackIndex);
                    }
                    handled = true;
                    break;

                case MENU_GROUP_SHARE:
                    if (showShareOption)
                    {
                        Intent shareIntent = null;
                        if (playlist != null)
                        {
                            AudioItem selectedItem = playlist.getItem(trackIndex);
                            if (selectedItem != null)
                            {
                                // getListeningText wraps even an empty description in the
                                // listening_to format.
                                String shareText = getListeningText(selectedItem);
                                if (shareText.length() == 0)
                                    shareText = getString(R.string.listening_to, AdsConfig.getAppName(this, appNameId));

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else
                            {
                                Toast.makeText(Audio179803.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(Audio179803.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    handled = true;
                    break;

                // Only records the item and shows the progress dialog; onPrepareDialog for
                // DIALOG_GETTING_TRACK_INFO starts the actual fetch.
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            boolean isLive = audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    handled = true;
                    break;

                case MENU_GROUP_PLAY:
                case MENU_GROUP_PLAY_TRACK:
                    playTrack(trackIndex);
                    handled = true;
                    Analytics.logEvent("Audio", "Play", "Audio179803");
                    break;

                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing. Retries and autoplay are reset before the intent is sent.
                case MENU_GROUP_PAUSE:
                    handled = true;
                    if (audioService != null)
                    {
                        if (playlist != null)
                        {
                            boolean isCurrentItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                            if (isCurrentItem)
                            {
                                audioService.retryCount = 0;
                                audioService.setAutoPlay(false);
                                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;

                case MENU_GROUP_STOP:
                    handled = true;
                    if (audioService != null)
                    {
                        if (playlist != null)
                        {
                            boolean isCurrentItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                            if (isCurrentItem)
                            {
                                audioService.retryCount = 0;
                                audioService.setAutoPlay(false);
                                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Restart rewinds the service when the row is its current track, and resets the
                // cached progress for the row's URI when the cache service is bound. The list is
                // redrawn only when one of these happened.
                case MENU_GROUP_RESTART:
                {
                    boolean refreshAdapter = false;
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                        {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            }
                            refreshAdapter = true;
                        }
                        else
                        {
                            if (cacheService != null)
                            {
                                cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                                refreshAdapter = true;
                            }
                        }
                    }

                    if (refreshAdapter)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    handled = true;
                    break;
                }

                // Cache actions use the bound AudioCacheService when it is available; otherwise
                // they start it with an equivalent intent carrying the URI. Play-now and
                // start-download accept only downloadable, non-live items and differ only in the
                // autoplay value, true and false. Stop-download needs the bound service.
                case MENU_GROUP_DELETE:
                {
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteItem(selectedItem.uri);
                            }
                            else
                            {
                                intent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }

                case MENU_GROUP_PLAY_NOW:
                {
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(selectedItem.uri, false, true);
                            }
                            else
                            {
                                intent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev531164.app555919.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            Analytics.logEvent("Audio", "Play", "Audio179803");
                        }
                    }
                    handled = true;
                    break;
                }

                case MENU_GROUP_START_DOWNLOAD:
                {
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(selectedItem.uri, false, false);
                            }
                            else
                            {
                                intent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev531164.app555919.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }

                case MENU_GROUP_STOP_DOWNLOAD:
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null)
                        {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    handled = true;
                    break;
            }
        }

        if (!handled)
        {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Creates the two managed dialogs. Cancelling the progress dialog stops the running fetch and
     * removes the dialog, so the next request builds a fresh one. The info dialog is built around
     * infoView and reused by later showDialog calls. OK and cancel clear showingTrackInfo, which
     * tells onSaveInstanceState and onPrepareDialog whether the dialog is open.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case DIALOG_GETTING_TRACK_INFO:
            {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (cancellable != null)
                        {
                            cancellable.cancel(true);
                            cancellable = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            case DIALOG_TRACK_INFO:
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(infoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Audio179803.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        Audio179803.this.showingTrackInfo = false;
                    }
                });

                dialog = builder.create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Builds the options menu from audio_list_options_menu. The share item is pinned as an action
     * icon when showShareIcon is set and removed otherwise. The refresh item is kept only when
     * needRefreshAction is true, and a spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareIcon)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshProgress();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Sets up the screen and chooses how the playlist arrives. If Audio179803_PlaylistManager is
     * not loading, an expandable playlist is loaded from its saved file by that service, while a
     * fixed one is built at once from the resource arrays and shown. If a load is already running,
     * its broadcast will deliver the playlist, and the spinner is shown when that work is an
     * expansion.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Audio179803_activity_title);

        // The control strip comes from a ViewStub. NO_ID leaves the inflated root with whatever id
        // its layout gives it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // Setting a fixed size lets adapter changes update rows without a relayout of the
        // RecyclerView itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean retainCache = false;

        // Restores the info-dialog state and the menu flags. retainCache is true when an info
        // dialog was open or a fetch was pending.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_TRACK_INFO_SHOWN);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(STATE_PENDING_ITEM);
            retainCache = showingTrackInfo || pendingItem != null;

            infoTitle = savedInstanceState.getString(STATE_INFO_TITLE);
            infoAlbum = savedInstanceState.getString(STATE_INFO_ALBUM);
            infoArtist = savedInstanceState.getString(STATE_INFO_ARTIST);
            infoYear = savedInstanceState.getString(STATE_INFO_YEAR);
            infoShoutcast = savedInstanceState.getString(STATE_INFO_SHOUTCAST);
            infoDescription = savedInstanceState.getString(STATE_INFO_DESC);
            infoScrollY = savedInstanceState.getInt(Audio179803.STATE_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }

        // No automatic restart of track 0 is requested for a new instance.
        pendingRestore = false;

        if (!Audio179803_PlaylistManager.isLoading(this))
        {
            // Playlist loader is not running.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio179803_track_types, R.array.Audio179803_track_files);
            if (playlistExpandable)
            {
                // Load or import playlist.
                needRefreshAction = true;
                // maxAge is 0 when an info dialog was open or pending, and otherwise 24*60*60*1000
                // = 86,400,000 ms, one day.
                long maxAge = showingTrackInfo || retainCache ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylistFile(maxAge);
            }
            else
            {
                // Create playlist with track metadata.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio179803/playlist_555919_531164_179803";
                Playlist.PlaylistExpander trackExpander = expander.fromResources(this, R.array.Audio179803_track_files, R.array.Audio179803_track_titles,
                        R.array.Audio179803_track_descriptions, R.array.Audio179803_track_types);
                trackExpander.expandMode = ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.activityClassName = getClass().getName();

                this.playlist = trackExpander.build();
                refreshList();
            }
        }
        else
        {
            // Playlist loader is running.
            if (savedInstanceState == null)
            {
                // A fresh start while the manager is busy recomputes both flags, so the refresh
                // action matches the playlist kind; after recreation the restored flags are kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio179803_track_types, R.array.Audio179803_track_files);
            }

            if (Audio179803_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // The volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember initial rotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // Runs after the control strip is inflated, so the tint reaches its buttons and labels.
        applyTheme(-1);
    }

    /**
     * Cancels a running info fetch and stops the blink timer. The service reference is dropped
     * here, while unbinding already happened in onStop.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (cancellable != null)
        {
            cancellable.cancel(true);
            cancellable = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinkTimer != null)
            blinkTimer.stop();
    }

    /**
     * Handles the options menu. Share prefers the service's now-playing text, unless it is empty
     * or the no-track placeholder, and adds the URI of a remote current item. Without a prepared
     * service it describes the playlist's current track, and an empty result falls back to the app
     * name. Refresh stores the list position before rebuilding the playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean handled = false;

        Intent intent;

        switch (menuItem.getItemId())
        {
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.isPrepared())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isRemote())
                    {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += item.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareText = getListeningText(playlist.getCurrentItem());
                }

                // An empty share text falls back to the label AdsConfig returns for appNameId.
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AdsConfig.getAppName(this, appNameId));

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                handled = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.refresh:
                savePreferences();
                expandPlaylist();
                Analytics.logEvent("Audio", "Refresh", "Audio179803");
                Analytics.logEvent("Audio", "Refresh", null);
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            // The repeat items count as handled only when a playlist exists; otherwise they also
            // go to super.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(Audio179803.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saving here records the list position whenever the activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        // Save list position and playback state.
        savePreferences();

        retainingConfig = false;
    }

    /**
     * Fills the managed dialogs before each display. In the info dialog each section shows its
     * text, or is hidden with its heading and divider when empty. For the progress dialog it
     * starts the fetch that fits the pending item: a metadata fetch for a live stream not recorded
     * as failed, or an asset or stream info task otherwise. Failures fall back to the playlist's
     * own title and description.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && infoView != null)
            {
                TextView textView;

                // Set track title.
                textView = (TextView) infoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    if (infoTitle != null && infoTitle.length() > 0)
                    {
                        textView.setText(infoTitle);
                    }
                    else
                    {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Set or hide artist field.
                View artistHeading = infoView.findViewById(R.id.artist_heading);
                View artistLine = infoView.findViewById(R.id.artist_line);
                TextView artistText;

                artistText = (TextView) infoView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(infoArtist);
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

                // Set or hide album field.
                View albumHeading = infoView.findViewById(R.id.album_heading);
                View albumLine = infoView.findViewById(R.id.album_line);
                TextView albumText;

                albumText = (TextView) infoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(infoAlbum);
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

                // Set or hide year field.
                View yearHeading = infoView.findViewById(R.id.year_heading);
                View yearLine = infoView.findViewById(R.id.year_line);
                TextView yearText;

                yearText = (TextView) infoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(infoYear);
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

                // Set or hide SHOUTcast field.
                View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText;

                shoutcastText = (TextView) infoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(infoShoutcast);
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

                View descriptionHeading = infoView.findViewById(R.id.description_heading);
                View descriptionLine = infoView.findViewById(R.id.description_line);
                TextView descriptionText;

                // Set or hide description field.
                descriptionText = (TextView) infoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(infoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout; a scroll applied before
                        // the scroll view has measured its content would stay at the top.
                        final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, infoScrollY);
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
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            final AudioItem item = pendingItem;
            if (item != null)
            {
                // A live stream gets one metadata fetch per URI. A failure stores the URI in
                // lastBadHtml, and later requests for that URI go straight to the empty-metadata
                // dialog.
                if (item.type.isLiveStream())
                {
                    if (isNewBadHtml(item.uri))
                    {
                        pendingItem = item;
                        TrackInfoListener callback = new TrackInfoListener()
                        {
                            @Override
                            public void onTrackInfo(TrackMetadata metadata)
                            {
                                // A null result is handled exactly like a failure.
                                if (metadata == null) { onError(null); return; }
                                showTrackInfo(item, metadata);
                            }

                            public void onError(Exception e)
                            {
                                lastBadHtml = item.uri;
                                showTrackInfo(item, TrackMetadata.empty());
                            }
                        };

                        MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
                        cancellable = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                    }
                    else
                    {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                }
                else
                {
                    pendingItem = item;
                    TrackInfoListener callback = new TrackInfoListener()
                    {
                        @Override
                        public void onTrackInfo(final TrackMetadata meta)
                        {
                            // For files, the dialog title comes from the file's own metadata. The
                            // callback may run off the main thread, so field and dialog work is
                            // posted to handler.
                            if (meta == null) { onError(null); return; }
                            cancellable = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        infoTitle = meta.getSongTitle();
                                        infoArtist = meta.artist;
                                        infoAlbum = meta.album;
                                        infoYear = meta.year;
                                        infoShoutcast = "";
                                        infoDescription = item.description;
                                        infoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                        Analytics.logEvent("Audio", "Show Track Info", "Valid local");
                                    }
                                });
                            }
                        }

                        public void onError(Exception e)
                        {
                            cancellable = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        infoTitle = item.title;
                                        infoArtist = "";
                                        infoAlbum = "";
                                        infoYear = "";
                                        infoShoutcast = "";
                                        infoDescription = item.description;
                                        infoScrollY = 0;
                                        showingTrackInfo = true;
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showDialog(DIALOG_TRACK_INFO);
                                        Analytics.logEvent("Audio", "Show Track Info", "Invalid local");
                                    }
                                });
                            }
                        }
                    };

                    // An asset is opened by its path under the assets root, prefixed with the
                    // playlist folder when one is set. A failure to open it posts the fallback
                    // dialog directly.
                    if (item.isAsset())
                    {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        cancellable = assetInfoTask;

                        try
                        {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                                uri = folder + "/" + uri;
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            cancellable = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        infoTitle = item.title;
                                        infoArtist = "";
                                        infoAlbum = "";
                                        infoYear = "";
                                        infoShoutcast = "";
                                        infoDescription = item.description;
                                        infoScrollY = 0;
                                        showingTrackInfo = true;
                                        removeDialog(Audio179803.DIALOG_GETTING_TRACK_INFO);
                                        showDialog(Audio179803.DIALOG_TRACK_INFO);
                                        Analytics.logEvent("Audio", "Show Track Info", "Invalid asset");
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        cancellable = streamInfoTask;

                        // Anything that is neither a live stream nor an asset is read through
                        // StreamInfoTask using its URI.
                        streamInfoTask.execute(new String[]{item.uri});
                    }
                }
            }
            else
            {
                // Without a pending item, the progress dialog is swapped for the info dialog,
                // showing whatever the info fields hold.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    });
                }
                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the stored shuffle and
     * repeat modes, so they stay in step with the toggle buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                ShuffleMode shuffleMode = getShuffleMode();
                int id = shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                RepeatMode repeatMode = getRepeatMode();

                int id;
                switch (repeatMode)
                {
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from requestRingtoneOrSound and select the sound type. The track
     * index is read from pendingTrackIndex before the pending fields are cleared at the end,
     * whatever the code or result. An empty result array means the request was cancelled, so
     * nothing is set.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_RINGTONE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission granted.
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_NOTIFICATION:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission granted.
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_ALARM:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission granted.
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Coming back from a stop, an expandable playlist is refreshed from the manager's last status.
     * EXPANDED expands again and SAVED reloads the saved file with a one-day maxAge; any other
     * status leaves the playlist as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio179803_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                long maxAge = 24 * 60 * 60 * 1000;
                loadPlaylistFile(maxAge);
            }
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

    /**
     * Marks a configuration-change handover; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate needs to rebuild the info dialogs, the spinner and refresh flags and the
     * title text. The description scroll offset is read from the live view only while the info
     * dialog is showing. The pending item is written only when present, so a bundle without it
     * yields null on restore.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable(STATE_PENDING_ITEM, pendingItem);

        outState.putString(STATE_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(STATE_TRACK_INFO_SHOWN, showingTrackInfo);
        if (showingTrackInfo && infoView != null)
        {
            View v = infoView.findViewById(R.id.scrollview);
            if (v != null)
            {
                infoScrollY = v.getScrollY();
                outState.putInt(STATE_INFO_SCROLL_Y, infoScrollY);
            }
        }
        outState.putString(STATE_INFO_TITLE, infoTitle);
        outState.putString(STATE_INFO_ALBUM, infoAlbum);
        outState.putString(STATE_INFO_ARTIST, infoArtist);
        outState.putString(STATE_INFO_YEAR, infoYear);
        outState.putString(STATE_INFO_SHOUTCAST, infoShoutcast);
        outState.putString(STATE_INFO_DESC, infoDescription);

        outState.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);

        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Binds to AudioService unless a binding exists or is pending. It registers three receivers:
     * service state, ringtone results and playlist-manager results. Each is created only when its
     * field is null, and onStop unregisters and clears them, so starts and stops stay paired.
     * updatePlayerUi runs here and again from onServiceConnected once the binding arrives.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent service = new Intent("com.mivorio.dev531164.app555919.audio.action.START", null, this, AudioService.class);
            service.putExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
            bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            // Register to receive audio service state changes.
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev531164.app555919.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev531164.app555919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev531164.app555919.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev531164.app555919.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev531164.app555919.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                registerAppReceiver(audioReceiver, audioFilter);
        }

        if (ringtoneReceiver == null)
        {
            // Register to receive ringtone service results.
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev531164.app555919.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerAppReceiver(ringtoneReceiver, ringtoneFilter);
        }

        if (playlistReceiver == null)
        {
            // Register to receive playlist manager results.
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev531164.app555919.Audio179803.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev531164.app555919.Audio179803.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev531164.app555919.Audio179803.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev531164.app555919.Audio179803.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev531164.app555919.Audio179803.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerAppReceiver(playlistReceiver, playlistFilter);
        }

        updatePlayerUi();
    }

    /**
     * Undoes onStart. An expandable playlist is saved unless a save is already running, the cache
     * sync task is cancelled, the service is unbound and the receivers are unregistered. The
     * cached title view and seek bar are dropped so they are looked up again, and the refresh
     * spinner is hidden.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio179803_PlaylistManager.isSaving(this))
            savePlaylistFile();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Moves the seek bar once per second while the service plays. It reschedules itself only while
     * playing and does nothing once seekBar is null, which onStop sets. The loop therefore ends on
     * pause, on stop or when the screen is left.
     */
    private Runnable seekUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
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
                    if (audioService.isPlaying())
                    {
                        // Repeat as long as we are playing
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * pendingRestore asks for track 0 to start once playlist and service are both available.
     * startProgressWhenReady defers the refresh spinner until the menu exists, and
     * needRefreshAction keeps the refresh menu item. showingTrackInfo marks the info dialog as
     * open. playlistExpandable says the playlist comes through Audio179803_PlaylistManager rather
     * than straight from resources.
     */
    private boolean pendingRestore;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private boolean playlistExpandable;
    // Fields used to persist some UI state across configuration change (like rotation).
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Bundle keys for the state saved in onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_TRACK_INFO_SHOWN = "ShowingTrackInfo";
    private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";
    /**
     * Managed-dialog id of the progress dialog shown while track info is fetched;
     * DIALOG_TRACK_INFO (2) is the info dialog itself.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final String STATE_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_INFO_DESC = "TrackInfoDescription";
    private static final String STATE_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_PENDING_ITEM = "GettingTrackInfo";
    private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";
    /**
     * Keys in the activity's own preferences, written by savePreferences.
     */
    private static final String SETTINGS_LIST_INDEX = "listIndex";
    private static final String SETTINGS_CURRENT_TRACK = "currentTrack";
    private static final String SETTINGS_PLAYER_STATE = "playerState";
    /**
     * Name of the shared preferences file that holds the shuffle and repeat modes under the two
     * keys that follow.
     */
    private static final String ACTIVITY_SETTINGS_KEY = "com.mivorio.dev531164.app555919.AudioActivity";
    private static final String SETTINGS_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String SETTINGS_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Ringtone request types, also used as permission request codes by requestRingtoneOrSound and
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;
    /**
     * Context-menu group ids that onContextItemSelected dispatches on. onCreateItemContextMenu
     * adds entries in groups 1, 2, 3, 4 and 6, and every entry's item id carries the track index.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_TRACK = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESTART = 18;
    private static final int MENU_GROUP_DELETE = 19;
    private static final int MENU_GROUP_PLAY_NOW = 11;
    private static final int MENU_GROUP_START_DOWNLOAD = 12;
    private static final int MENU_GROUP_STOP_DOWNLOAD = 13;
    /**
     * Refresh menu item; it is null until the menu is built, and stays null when the refresh
     * action is removed.
     */
    private MenuItem refreshItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Receivers registered in onStart; each is non-null only while registered.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The list of activity classes comes from the activity_000_classes string-array resource.
     */
    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Mirrors AudioService broadcasts in the UI, but only while the service plays this activity's
     * playlist; broadcasts about other playlists are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isPlayingThisPlaylist())
            {
                if ("com.mivorio.dev531164.app555919.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateName = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);

                    // valueOf throws if the state extra is missing or does not name a
                    // PlaybackState; such a broadcast is ignored.
                    if (stateName == null)
                        return;
                    PlaybackState state;
                    try
                    {
                        state = PlaybackState.valueOf(stateName);
                    }
                    catch (IllegalArgumentException e)
                    {
                        return;
                    }
                    // Preparing shows the now-playing title and the pause button and zeroes the
                    // seek bar. Playing refreshes the whole player UI, and Paused shows the play
                    // button. Stopped zeroes the bar and clears a title that is not the no-track
                    // placeholder. Preparing, Playing and Stopped start blinkTimer with the time
                    // visible; Paused stops it. The list is redrawn after every state so the row
                    // states follow.
                    switch (state)
                    {
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());

                            updatePlayControls(true);

                            if (blinkTimer != null)
                            {
                                if (currentTimeView != null)
                                {
                                    blinkTimer.start();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;
                        case Playing:
                            updatePlayerUi();

                            updatePlayControls(true);

                            if (blinkTimer != null)
                            {
                                if (currentTimeView != null)
                                {
                                    blinkTimer.start();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        case Paused:
                            updatePlayControls(false);

                            if (blinkTimer != null)
                            {
                                blinkTimer.stop();
                            }
                            break;
                        case Stopped:
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            updatePlayControls(false);
                            if (blinkTimer != null)
                            {
                                if (currentTimeView != null)
                                {
                                    blinkTimer.start();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                            break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.mivorio.dev531164.app555919.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // The position extra defaults to 0 when it is missing.
                        int position = intent.getIntExtra("com.mivorio.dev531164.app555919.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }
                else if ("com.mivorio.dev531164.app555919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    // An empty text becomes the no-track placeholder. While the service is stopped
                    // and a real title is showing, the new text is replaced by an empty title.
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.NOW_PLAYING_TEXT");
                    if (nowPlaying == null || nowPlaying.length() == 0)
                    {
                        nowPlaying = getString(R.string.no_track);
                    }
                    else if (audioService != null)
                    {
                        if (audioService.getState() == PlaybackState.Stopped && statusText != null
                                && !statusText.equals(getString(R.string.no_track)))
                        {
                            nowPlaying = "";
                        }
                    }

                    setTrackTitle(nowPlaying);
                }
                else if ("com.mivorio.dev531164.app555919.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.mivorio.dev531164.app555919.broadcast.ERROR".equals(action))
                {
                    // A service error replaces the title text; a broadcast without a message
                    // changes nothing.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                    {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Takes results from Audio179803_PlaylistManager. A loaded or expanded playlist replaces the
     * activity's playlist with the stored shuffle and repeat modes applied, is merged into the
     * service and is shown. When no saved playlist could be loaded, an expansion from resources is
     * started.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev531164.app555919.Audio179803.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // sameService is computed before the playlist field is replaced, so it compares
                // the service's playlist with the old activity playlist. A service with no
                // playlist counts as the same.
                boolean sameService = audioService != null;
                if (sameService && audioService.getPlaylist() != null)
                {
                    //	Playing, make sure it is the same playlist.
                    sameService = audioService.getPlaylist().isSameAs(playlist);
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio179803_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    //	Restore current index from old playlist if it has changed.
                    mergePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded playlist is written back to the file with its restored modes.
                    savePlaylistFile();

                    if (sameService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlayerUi();

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                        {
                            blinkTimer.stop();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev531164.app555919.Audio179803.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be loaded, so one is built from the resource arrays
                // instead.
                expandPlaylist();
            }
            else if ("com.mivorio.dev531164.app555919.Audio179803.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as a load but without the save, since the expand request already asks
                // the manager to save. The spinner started by expandPlaylist is hidden at the end.
                boolean sameService = audioService != null;
                if (sameService && audioService.getPlaylist() != null)
                {
                    //	Playing, make sure it is the same playlist.
                    sameService = audioService.getPlaylist().isSameAs(playlist);
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio179803_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    //	Restore current index from old playlist if it has changed.
                    mergePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (sameService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev531164.app555919.Audio179803.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev531164.app555919.Audio179803.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // An error occurred while loading, saving or expanding the playlist.
                String playlistStatusValue = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS");
                if (playlistStatusValue != null)
                {
                    // PlaylistStatus.valueOf throws for a status string that names no constant.
                    // Only ERROR_EXPANDING has an effect here, hiding the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusValue);
                    switch (playlistStatus)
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev531164.app555919.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Background pass that brings the AudioCacheService entries for every track of the playlist in
     * line with the files and the player. A saved entry loses its saved flag when its file is
     * missing, or whenever caching is disabled, since fileExists then stays false. With a service
     * present, it also starts downloads for queued items when auto-download is on, resets stale
     * PLAYING or STREAMING entries to STOPPED, and marks the current track as STREAMING, PLAYING
     * or PAUSED. The activity field must be set before execute, because every step reads through
     * it.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio179803 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;
            if (activity.playlist == null || activity.cacheService == null)
            {
                if (activity.playlist != null)
                {
                    AudioCacheService cacheService = activity.cacheService;
                }
            }
            else
            {
                boolean keepFiles = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // With AudioItem.empty() no item matches, so every stale PLAYING or STREAMING
                    // state is reset to STOPPED.
                    AudioItem currentItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // Cancellation is checked once per track, so a cancel from onStop ends the
                    // loop at the next item.
                    int count = activity.playlist.size();
                    for (int p = 0; p < count; p++)
                    {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(p);
                        if (item != null)
                        {
                            String url = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);

                            // Check whether a saved file still exists.
                            if (activity.cacheService.contains(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                if (cacheItem.saved)
                                {
                                    boolean fileExists = false;
                                    if (keepFiles && activity.cacheService != null && url != null && url.length() > 0)
                                    {
                                        final String path = activity.cacheService.getPath(url);
                                        File file = new File(path);
                                        fileExists = file.exists();
                                    }
                                    if (!fileExists)
                                    {
                                        activity.cacheService.setSaved(url, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState itemState = cacheItem.state;
                                if (autoDownload && itemState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
                                {
                                    if (!isPlayingThisPlaylist || !isCurrentItem)
                                    {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Only the track the service is playing from this playlist receives a
                            // live state. A service that is neither playing nor paused leaves that
                            // entry unchanged.
                            if (isPlayingThisPlaylist && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only the saved-file check runs.
                    int count = activity.playlist.size();
                    for (int p = 0; p < count; p++)
                    {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(p);
                        if (item != null)
                        {
                            String url = item.uri;

                            // Check whether a saved file still exists.
                            if (activity.cacheService.contains(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                if (cacheItem.saved)
                                {
                                    boolean fileExists = false;
                                    if (keepFiles && activity.cacheService != null && url != null && url.length() > 0)
                                    {
                                        final String path = activity.cacheService.getPath(url);
                                        File file = new File(path);
                                        fileExists = file.exists();
                                    }
                                    if (!fileExists)
                                    {
                                        activity.cacheService.setSaved(url, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The result is boxed because the task uses Object types, and onPostExecute casts it
            // back.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Redraws the list only when an entry changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Track-info listener that holds the activity and the item as fields. Info goes to
     * showTrackInfo. A file error with code -1 or -3 records its message as lastBadHtml; other
     * codes are ignored.
     */
    static final class Audio179803$16 implements TrackInfoListener {
        final Audio179803 activity;
        final AudioItem item;

        Audio179803$16(Audio179803 audio, AudioItem item) {
            this.activity = audio;
            this.item = item;
        }

        @Override // com.mivorio.dev531164.app555919.TrackInfoListener
        public final void onTrackInfo(TrackMetadata metadata) {
            this.activity.showTrackInfo(this.item, metadata);
        }

        public final void onFileError(String message, int code) {
            switch (code) {
                case -3:
                case -1:
                    this.activity.lastBadHtml = message;
                    return;
                default:
            }
        }
    }

    /**
     * Listener that fills the info fields from metadata, or blanks them when metadata is null,
     * always keeping the playlist title and description. It removes and shows dialogs directly
     * instead of posting to handler, so it has to be called on the main thread.
     */
    static final class Audio179803$17 implements TrackInfoListener {
        final Audio179803 activity;
        final AudioItem item;

        Audio179803$17(Audio179803 audio, AudioItem item) {
            this.activity = audio;
            this.item = item;
        }

        @Override // com.mivorio.dev531164.app555919.TrackInfoListener
        public final void onTrackInfo(TrackMetadata metadata) {
            this.activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            this.activity.infoTitle = this.item.title;
            if (metadata != null) {
                this.activity.infoArtist = metadata.artist;
                this.activity.infoAlbum = metadata.album;
                this.activity.infoYear = metadata.year;
            } else {
                this.activity.infoArtist = "";
                this.activity.infoAlbum = "";
                this.activity.infoYear = "";
            }
            this.activity.infoShoutcast = "";
            this.activity.infoDescription = this.item.description;
            this.activity.showingTrackInfo = true;
            this.activity.showDialog(DIALOG_TRACK_INFO);
            Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
        }
    }

    /**
     * Runnable for an asset that could not be opened. It swaps the progress dialog for the info
     * dialog, showing the playlist's own title and description.
     */
    static final class Audio179803$18 implements Runnable {
        final Audio179803 activity;
        final AudioItem item;

        Audio179803$18(Audio179803 audio, AudioItem item) {
            this.activity = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            this.activity.infoTitle = this.item.title;
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
            this.activity.infoShoutcast = "";
            this.activity.infoDescription = this.item.description;
            this.activity.showingTrackInfo = true;
            this.activity.showDialog(DIALOG_TRACK_INFO);
            Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
        }
    }

    /**
     * Runnable that closes the progress dialog and reports with a long toast that no track info
     * could be obtained.
     */
    static final class Audio179803$19 implements Runnable {
        final Audio179803 activity;

        Audio179803$19(Audio179803 audio) {
            this.activity = audio;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
