/*
 * Shows one playlist of audio tracks, built from resource arrays, in a RecyclerView with play,
 * pause, previous, next, shuffle and repeat controls, and drives playback through a bound
 * AudioService and cache state through a bound AudioCacheService. Audio179746_PlaylistManager
 * loads, expands and saves the playlist: the activity sends it LOAD, EXPAND or SAVE intents,
 * passes playlists through its static current-playlist slot, and reacts to its answers in
 * PlaylistManagerReceiver. onStart binds the audio service and registers the three receivers, and
 * onStop unbinds and unregisters them, so broadcasts are only handled between those two calls.
 * Shuffle and repeat choices are kept in a named SharedPreferences file and are applied to each
 * playlist the manager delivers. Long-pressing a row opens a context menu for sharing or track
 * info; track info shows a progress dialog while a background task fetches metadata, then a dialog
 * filled from the fetched fields.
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

import com.mivorio.dev531164.app555919.Playlist.RepeatMode;
import com.mivorio.dev531164.app555919.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own item-click, context-menu and view-click listener: updateList passes
 * "this" three times to PlaylistAdapter, and onCreate attaches it to every transport and indicator
 * button it finds.
 */
public class Audio179746 extends MivorioActivity
        implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener {

  private static boolean enabled = true;

  /**
   * Holds the last background colour given to applyThemeColors; it is only replaced when that
   * method receives something other than -1.
   */
  private int backgroundColor;

  /**
   * Handles the answers of Audio179746_PlaylistManager to the LOAD, EXPAND and SAVE intents this
   * activity sends. onStart creates and registers it and onStop unregisters it, so answers that
   * arrive while the activity is stopped are not seen here; onRestart then asks the manager again.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    public PlaylistManagerReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      // A load succeeded. playPlaylist is decided before activePlaylist is replaced, because it
      // compares the service's playlist with the playlist shown until now. It is true when the
      // service has no playlist or holds the same one, so the loaded copy only takes over playback
      // when the service is not busy with another playlist.
      if ("com.mivorio.dev531164.app555919.Audio179746.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        boolean playPlaylist = false;
        if (audioService != null) {
          Playlist nowPlaying = audioService.getPlaylist();
          if (nowPlaying == null || nowPlaying.isSameAs(activePlaylist)) {
            playPlaylist = true;
          }
        }

        // The modes come from preferences and overwrite whatever the loaded playlist carried, so
        // the user's latest shuffle and repeat choice wins over the saved file.
        final RepeatMode repeatMode = getRepeatMode();
        final ShuffleMode shuffleMode = getShuffleMode();

        // The manager hands the result through its static slot rather than through the intent;
        // when the slot is empty nothing is updated and the refresh state stays as it was.
        final Playlist loadedPlaylist = Audio179746_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          activePlaylist = loadedPlaylist;
          activePlaylist.repeatMode = repeatMode;
          activePlaylist.shuffleMode = shuffleMode;
          // applyLoadedPlaylist may already give the playlist to the service after syncing its
          // current index; the later list, indicator and save steps then show and persist the
          // playlist with the preference modes applied.
          applyLoadedPlaylist(activePlaylist);
          updateList();
          updateIndicators();
          savePlaylist();

          // playPlaylist can only be true when audioService was non-null above, so the service is
          // set again here even if applyLoadedPlaylist returned early.
          if (playPlaylist) {
            audioService.setPlaylist(activePlaylist);
            audioService.retryCount = 0;
          }

          markPlaying();
          refreshSeekBar();
          markStopped();

          // When the restored playlist is the one the service holds and playback is paused, the
          // current time starts blinking, the same signal the Paused state broadcast gives.
          if (audioService != null && isActivePlaylistPlaying()) {
            AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Paused) {
              startBlinking();
            }
          }

          refreshUi();
        }
      } else if ("com.mivorio.dev531164.app555919.Audio179746.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // The manager could not give a saved playlist, so the activity asks it to build one; the
        // reply comes back as PLAYLIST_EXPANDED or as ERROR with ERROR_EXPANDING.
        expandPlaylist();
      } else if ("com.mivorio.dev531164.app555919.Audio179746.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same takeover as a load, but without savePlaylist, because expandPlaylist already asked
        // the manager to save after expanding, and without the seek bar and blinking refresh.
        boolean playPlaylist = false;
        if (audioService != null) {
          Playlist nowPlaying = audioService.getPlaylist();
          if (nowPlaying == null || nowPlaying.isSameAs(activePlaylist)) {
            playPlaylist = true;
          }
        }

        final RepeatMode repeatMode = getRepeatMode();
        final ShuffleMode shuffleMode = getShuffleMode();

        final Playlist loadedPlaylist = Audio179746_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          activePlaylist = loadedPlaylist;
          activePlaylist.repeatMode = repeatMode;
          activePlaylist.shuffleMode = shuffleMode;
          applyLoadedPlaylist(activePlaylist);
          updateList();
          updateIndicators();

          if (playPlaylist) {
            audioService.setPlaylist(activePlaylist);
            audioService.retryCount = 0;
          }

          refreshUi();
        }
        // Runs even when no playlist came back, so the spinner started by expandPlaylist always
        // stops once expansion finishes.
        hideRefreshProgress();
      } else if ("com.mivorio.dev531164.app555919.Audio179746.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.mivorio.dev531164.app555919.Audio179746.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status extra must be the exact name of a PlaylistStatus constant, because valueOf
        // throws IllegalArgumentException for any other string; a missing extra is skipped.
        String statusString =
          intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            // Only a failed expansion needs UI work here: it stops the refresh spinner that
            // expandPlaylist started.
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
  private PlaylistManagerReceiver playlistReceiver;

  /**
   * Registered in onStart for the two result actions that SetRingtoneService broadcasts after
   * setItemAsSound starts it, and unregistered in onStop.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      if ("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.mivorio.dev531164.app555919.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }
  private SetRingtoneReceiver ringtoneReceiver;

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    public AudioCacheServiceReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      refreshUi();
    }
  }

  /**
   * Mirrors the audio service's broadcasts in the controls. Every action is ignored unless
   * isActivePlaylistPlaying holds, so while the service plays some other playlist this screen's
   * title, buttons and seek bar are left alone.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    public AudioServiceReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      if (isActivePlaylistPlaying()) {
        if ("com.mivorio.dev531164.app555919.broadcast.STATE_CHANGED".equals(action)) {
          String state = intent.getStringExtra(
            "com.mivorio.dev531164.app555919.extra.STATE");
          intent.getIntExtra(
            "com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
          // A missing or unknown state is ignored.
          if (state == null) {
            return;
          }
          AudioService.PlaybackState playbackState;
          try {
            playbackState = AudioService.PlaybackState.valueOf(state);
          } catch (IllegalArgumentException e) {
            return;
          }
          switch (playbackState) {
            // A new track is starting: the title comes from the service, the pause button replaces
            // the play button, blinking stops, and progress drops to 0 and "0:00" until Playing
            // arrives.
            case Preparing:
              if (audioService != null) {
                setTrackTitle(audioService.getNowPlayingText());
              }
              updatePlayPauseButtons(true);
              stopBlinking();
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTime("0:00");
              break;

            // refreshSeekBar re-reads duration and position from the service and, while it plays,
            // schedules seekUpdater again, so the one-second position updates restart on each
            // Playing state.
            case Playing:
              markPlaying();
              refreshSeekBar();
              updatePlayPauseButtons(true);
              stopBlinking();
              break;

            case Paused:
              updatePlayPauseButtons(false);
              startBlinking();
              break;

            // Progress goes back to zero and the title is cleared, unless the title currently
            // holds the no_track text, which is kept.
            case Stopped:
              resetProgress();
              updatePlayPauseButtons(false);
              stopBlinking();
              if (statusText != null &&
                    !statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }
              break;

            default:
              break;
          }

          // Every handled state ends with a full list redraw so row indicators match the new
          // playback state; recyclerView is assumed set, as onCreate does.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else if ("com.mivorio.dev531164.app555919.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            int position = intent.getIntExtra(
              "com.mivorio.dev531164.app555919.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          } else {
            markStopped();
          }
        } else if ("com.mivorio.dev531164.app555919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          markNowPlayingChanged();
          String text = intent.getStringExtra(
            "com.mivorio.dev531164.app555919.extra.NOW_PLAYING_TEXT");
          if (text == null || text.length() == 0) {
            text = getString(R.string.no_track);
          } else {
            if (audioService != null &&
                audioService.getState() == AudioService.PlaybackState.Stopped &&
                statusText != null &&
                !statusText.equals(getString(R.string.no_track))) {
              text = "";
            }
          }
          setTrackTitle(text);
        } else if ("com.mivorio.dev531164.app555919.broadcast.TRACK_CHANGED".equals(action)) {
        } else if ("com.mivorio.dev531164.app555919.broadcast.ERROR".equals(action)) {
          // Errors from the service replace the track title; a broadcast without a message changes
          // nothing.
          final String errorMessage =
            intent.getStringExtra("com.mivorio.dev531164.app555919.extra.ERROR_MESSAGE");
          if (errorMessage != null) {
            setTrackTitle(errorMessage);
          }
        }
      }
    }
  }
  private AudioServiceReceiver audioServiceReceiver;

  /**
   * Cancelled and cleared in onStop, which also stops its loop early because the loop checks
   * isCancelled on each pass.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Brings the cache service's records in line with the shown playlist and the current playback,
   * off the UI thread, and reports through its Boolean result whether any record changed. The
   * activity field must be set before execute, because doInBackground reads everything through it.
   */
  final class CacheSyncTask
          extends AsyncTask {

    Audio179746 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean anyChanges = false;

      // Without a playlist or a bound cache service nothing is checked and the result is false, so
      // onPostExecute does not redraw.
      if (activity.activePlaylist != null &&
              activity.cacheService != null) {
        // Both settings are read once per run so every row is judged by the same values.
        final boolean keepFiles = CacheSettings.isCacheEnabled();
        final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

        if (activity.audioService != null) {
          AudioItem nowPlayingItem = null;
          // nowPlayingItem is only meaningful when the service holds this playlist; isNowPlaying
          // is only used together with playingActivePlaylist, so rows of a playlist the service is
          // not playing are never treated as current.
          final boolean playingActivePlaylist =
                  activity.activePlaylist.isSameAs(activity.audioService.getPlaylist());
          if (playingActivePlaylist) {
            nowPlayingItem = activity.audioService.getCurrentItem();
          } else {
            nowPlayingItem = AudioItem.empty();
          }

          final int count = activity.activePlaylist.size();
          // The bound is read once; isCancelled is checked before each row so a cancel from onStop
          // ends the pass between rows.
          for (int i = 0; !isCancelled() && i < count; ++i) {
            final AudioItem item = activity.activePlaylist.getItem(i);
            if (item != null) {
              final String uri = item.uri;
              final boolean isNowPlaying = item.matches(nowPlayingItem);

              if (activity.cacheService.contains(uri)) {
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                // A record keeps its saved flag only when caching is on and the file exists at the
                // cache path. For example, with keepFiles false every saved record is cleared;
                // with keepFiles true only records whose file is missing are cleared.
                if (cacheItem.saved &&
                        !(keepFiles && activity.hasCachedFile(uri))) {
                  activity.cacheService.setSaved(uri, false);
                  anyChanges = true;
                }

                CacheItem.CacheState state = cacheItem.state;
                // With auto-download on, a queued entry starts downloading, but only for
                // downloadable items that are not live streams.
                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable()) {
                    if (!item.type.isLiveStream()) {
                      activity.cacheService.download(
                              item.uri, false, false);
                    }
                  }
                } else if ((state == CacheItem.CacheState.PLAYING ||
                        state == CacheItem.CacheState.STREAMING) &&
                        !(playingActivePlaylist && isNowPlaying)) {
                  activity.cacheService.setStatus(uri,
                          CacheItem.CacheState.STOPPED);
                  anyChanges = true;
                }
              }

              // The current row gets STREAMING, PLAYING or PAUSED from the service state, even
              // when the cache service had no record for its uri; a stopped service leaves the row
              // as it is.
              if (playingActivePlaylist && isNowPlaying) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setStatus(uri,
                            CacheItem.CacheState.STREAMING);
                    anyChanges = true;
                  } else {
                    activity.cacheService.setStatus(uri,
                            CacheItem.CacheState.PLAYING);
                    anyChanges = true;
                  }
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setStatus(uri,
                          CacheItem.CacheState.PAUSED);
                  anyChanges = true;
                }
              }
            }
          }
        } else {
          final int count = activity.activePlaylist.size();
          for (int i = 0; !isCancelled() && i < count; ++i) {
            final AudioItem item = activity.activePlaylist.getItem(i);
            if (item != null) {
              final String uri = item.uri;
              if (activity.cacheService.contains(uri)) {
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                if (cacheItem.saved &&
                        !(keepFiles && activity.hasCachedFile(uri))) {
                  activity.cacheService.setSaved(uri, false);
                  anyChanges = true;
                }
              }
            }
          }
        }
      }

      // The untyped AsyncTask returns Object, so the flag is boxed here and cast back in
      // onPostExecute.
      return new Boolean(anyChanges);
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean anyChanges = (Boolean)result;
      // A cancelled task or a run with no changes skips the redraw, which avoids a full
      // notifyDataSetChanged on each sync.
      if (!isCancelled() && anyChanges && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final void onCancelled() {
    }

  }

  /**
   * Shared by all instances; shouldShowAds asks it with the placement name "none".
   */
  private static AdHelper adHelper = new AdHelper();

  /**
   * True when the track resource arrays make the playlist expandable. It chooses between asking
   * the manager to load a saved file and building the list straight from resources in onCreate,
   * and gates saving in onStop and reloading in onRestart; it survives recreation through the
   * instance state.
   */
  private boolean playlistExpandable;
  private boolean pendingPlayback;
  private boolean retainingInstance;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshItem;
  /**
   * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu replays
   * it once refreshItem has been found.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides in onCreateOptionsMenu whether the refresh item is kept or removed; it is set when the
   * playlist is expandable.
   */
  private boolean needRefreshAction;

  /**
   * True from the moment dialog 2 is shown until it is dismissed or cancelled; onSaveInstanceState
   * uses it to decide whether to save the dialog's scroll position, and onCreate uses it to accept
   * a saved playlist of any age.
   */
  boolean showingTrackInfo;
  private Playlist activePlaylist;

  private PlaylistLoader playlistLoader;

  private ImageButton playButton;
  private ImageButton pauseButton;
  private SeekBar seekBar;
  /**
   * The last text passed to setTrackTitle, kept even when the title view is missing, and saved
   * across recreation so the title can be restored in onCreate.
   */
  private String statusText;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;

  int appNameId = -1;

  /**
   * A sound request waiting for permission: pendingType holds the context-menu group (1 ringtone,
   * 2 notification, 3 alarm) and is also used as the permission request code, pendingPosition the
   * playlist index. -1 in either field means nothing is pending.
   */
  private int pendingType = -1;
  private int pendingPosition = -1;

  private PlayerType playerType = PlayerType.STREAM;

  private View trackInfoView;
  private Toast toast = null;

  private int activeColor = 0xDFFFFFFF;
  private int inactiveColor = 0xDFFFFFFF;

  /**
   * audioBindRequested blocks a second bindService while a bind is still waiting for
   * onServiceConnected; onStop resets both flags after unbinding.
   */
  private boolean audioBound = false;
  private boolean audioBindRequested = false;

  /**
   * With the values set here the context menu offers only track info and share, since the
   * ringtone, notification and alarm entries each need their flag on.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;

  private AudioService audioService;
  /**
   * Gets the AudioService object through the ServiceBinder returned on bind and aligns the
   * service's playlist with the shown one.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // Called when the connection with the service is established.
      ServiceBinder binder = (ServiceBinder)service;
      audioService = (AudioService)binder.serviceRef.get();
      audioBound = true;

      refreshSeekBar();
      markStopped();

      AudioService.PlaybackState state = audioService.getState();
      if (state == AudioService.PlaybackState.Paused) {
        startBlinking();
      }

      // Three cases: the service plays a non-empty playlist that is the same as the shown one, so
      // the activity adopts the service's instance with its live index; the service plays another
      // non-empty playlist, which is left alone; or the service has no or an empty playlist, so it
      // receives the shown one.
      if (activePlaylist != null && audioService != null) {
        final Playlist nowPlaying = audioService.getPlaylist();
        if (nowPlaying != null && nowPlaying.size() != 0) {
          if (activePlaylist.isSameAs(nowPlaying)) {
            activePlaylist = nowPlaying;
            audioService.retryCount = 0;
            // refreshUi always returns false, so this turns the service's auto-play off.
            audioService.setAutoPlay(refreshUi());
            refreshUi();

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(nowPlaying);
            }
          }
        } else {
          audioService.setPlaylist(activePlaylist);
          audioService.retryCount = 0;
          audioService.setAutoPlay(refreshUi());
        }

        refreshUi();

        // A playback request made before the service was bound starts track 0 now, and runs once
        // because the flag is cleared.
        if (pendingPlayback) {
          playTrack(0);
          pendingPlayback = false;
        }
      }

      updateIndicators();
    }

    // Only the bound flag is cleared; the audioService reference stays until onDestroy, so calls
    // made through it in between still reach the old object.
    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Called when the connection with the service has been
      // unexpectedly disconnected.
      audioBound = false;
    }
  };

  private AudioCacheService cacheService;
  private boolean cacheBound;
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // Called when the connection with the service is established.
      ServiceBinder binder = (ServiceBinder)service;
      cacheService = (AudioCacheService)binder.serviceRef.get();
      cacheBound = true;
      // The cache file name is fixed for this activity; the cache service does what it needs with
      // it once bound.
      cacheService.requestPlay("Audio179746_cache.dat");
      refreshUi();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Called when the connection with the service has been
      // unexpectedly disconnected.
      cacheBound = false;
      // The loader is dropped with the cache connection, so nothing keeps using it after the
      // service has gone.
      playlistLoader = null;
      refreshUi();
    }
  };

  /**
   * Each tick of the timer flips the current-time view between visible and invisible. blinkOn
   * starts false, so the first tick hides the time; stopBlinking always leaves it visible.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    private boolean blinkOn = false;

    @Override
    public final void run() {
      if (currentTimeView != null) {
        if (blinkOn) {
          currentTimeView.setVisibility(View.VISIBLE);
        }
        else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }

        blinkOn = !blinkOn;
      }
    }
  });
  /**
   * Created with the activity, so runnables posted to it from info-task callbacks run on the
   * thread that created the activity and can touch views and dialogs.
   */
  private final Handler handler = new Handler();
  /**
   * Records the display rotation seen in onCreate.
   */
  private int lastRotation = -1;

  public Audio179746() {
  }

  /**
   * Shows activePlaylist in the list: the first call creates the adapter, later calls swap its
   * playlist. The scroll position stored as "listIndex" by saveState is then restored, and a
   * waiting playback request starts track 0 when the service is stopped or paused on a different
   * playlist; a pause on this same playlist is left for the user to resume.
   */
  private void updateList() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        PlaylistAdapter playlistAdapter =
          new PlaylistAdapter(this, this, this, activePlaylist,
            R.layout.audio_list_row_audio179746);
        recyclerView.setAdapter(playlistAdapter);
      }
      else {
        PlaylistAdapter playlistAdapter =
          (PlaylistAdapter)recyclerView.getAdapter();
        if (playlistAdapter != null) {
          playlistAdapter.setPlaylist(activePlaylist);
        }
      }

      SharedPreferences state = getPreferences(MODE_PRIVATE);
      if (state != null) {
        int listIndex = state.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(listIndex);
        }
      }

      if (pendingPlayback && activePlaylist != null && audioService != null) {
        boolean unchangedPlaylist = activePlaylist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() && !unchangedPlaylist)) {
          playTrack(0);
        }

        pendingPlayback = false;
      }
    }
  }

  /**
   * Reads "PLAYLIST_MODE" from the shared mode file, defaulting to SEQUENTIAL. valueOf throws
   * IllegalArgumentException if the stored name is not a ShuffleMode constant; the fallbacks below
   * are used only when no preferences object was obtained.
   */
  private ShuffleMode getShuffleMode() {
    ShuffleMode shuffleMode = null;
    SharedPreferences pref = getSharedPreferences(
            "com.mivorio.dev531164.app555919.AudioActivity",
            Context.MODE_PRIVATE);
    if (pref != null) {
      String name = pref.getString(
        "PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
      shuffleMode = ShuffleMode.valueOf(name);
    }
    if (shuffleMode == null) {
      if (activePlaylist != null) {
        shuffleMode = activePlaylist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * Same lookup as getShuffleMode for "REPEAT_MODE", defaulting to OFF, with the same fallback
   * order: playlist, then service, then OFF.
   */
  private RepeatMode getRepeatMode() {
    RepeatMode repeatMode = null;
    SharedPreferences pref = getSharedPreferences(
            "com.mivorio.dev531164.app555919.AudioActivity",
            Context.MODE_PRIVATE);
    if (pref != null) {
      String name = pref.getString("REPEAT_MODE", RepeatMode.OFF.name());
      repeatMode = RepeatMode.valueOf(name);
    }
    if (repeatMode == null) {
      if (activePlaylist != null) {
        repeatMode = activePlaylist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * repeatMode must not be null, because switching on a null enum throws NullPointerException. OFF
   * shows the repeat icon in inactiveColor, ONE_TRACK the repeat-one icon in activeColor, and
   * ALL_TRACKS the repeat icon in activeColor.
   */
  private void updateRepeatIndicator(RepeatMode repeatMode) {
    ImageView repeatIndicator =
            (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      switch (repeatMode) {
        case OFF:
          repeatIndicator.setImageDrawable(
                  getResources().getDrawable(
                          R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(
                  inactiveColor, PorterDuff.Mode.SRC_IN);
          break;

        case ONE_TRACK:
          repeatIndicator.setImageDrawable(
                  getResources().getDrawable(
                          R.drawable.ic_repeat_one_black_24dp));
          repeatIndicator.setColorFilter(
                  activeColor, PorterDuff.Mode.SRC_IN);
          break;

        case ALL_TRACKS: {
          repeatIndicator.setImageDrawable(
                  getResources().getDrawable(
                          R.drawable.ic_repeat_black_24dp));

          final int colorPrimary = ThemeUtils.resolveColor(this,
                  R.attr.colorPrimary);
          repeatIndicator.setColorFilter(colorPrimary);

          repeatIndicator.setColorFilter(
                  activeColor, PorterDuff.Mode.SRC_IN);
          break;
        }

        default:
          repeatIndicator.setImageDrawable(
                  getResources().getDrawable(
                          R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(
                  inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Applies the mode to the service and the shown playlist, updates the icon, and stores the name
   * with commit, which writes synchronously so getRepeatMode right after reads the new value. The
   * toast is shown only for a non-empty message, so the options-menu path, which passes null, is
   * silent.
   */
  private void setRepeatMode(RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (activePlaylist != null) {
      activePlaylist.repeatMode = repeatMode;
    }

    updateRepeatIndicator(repeatMode);

    SharedPreferences pref = getSharedPreferences(
            "com.mivorio.dev531164.app555919.AudioActivity",
            Context.MODE_PRIVATE);
    if (pref != null) {
      SharedPreferences.Editor editor = pref.edit();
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
   * shuffleMode must not be null for the switch. SHUFFLE only recolours the button and keeps
   * whatever drawable it already has.
   */
  private void updateShuffleIndicator(ShuffleMode shuffleMode) {
    ImageButton shuffleIndicator =
            (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      switch (shuffleMode) {
        case SEQUENTIAL:
          shuffleIndicator.setImageDrawable(
                  getResources().getDrawable(
                          R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(
                  inactiveColor, PorterDuff.Mode.SRC_IN);
          break;

        case SHUFFLE:
          shuffleIndicator.setColorFilter(
                  activeColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          shuffleIndicator.setImageDrawable(
                  getResources().getDrawable(
                          R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(
                  inactiveColor, PorterDuff.Mode.SRC_IN);
          break;

      }
    }
  }

  /**
   * Turning shuffle on reorders the shown playlist and, separately, the service's playlist;
   * turning it off only changes the mode fields and reorders nothing.
   */
  private void setShuffleMode(ShuffleMode shuffleMode, String message) {
    if (activePlaylist != null) {
      activePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == ShuffleMode.SHUFFLE) {
        activePlaylist.shuffle();
      }
    }

    Playlist nowPlayingPlaylist = null;
    if (audioService != null) {
      nowPlayingPlaylist = audioService.getPlaylist();
    }
    if (nowPlayingPlaylist != null) {
      nowPlayingPlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == ShuffleMode.SHUFFLE) {
        // The service's playlist is only reshuffled when its order differs from the freshly
        // shuffled shown playlist, so a playlist whose order already agrees with the shown one
        // keeps that order.
        if (activePlaylist == null || !nowPlayingPlaylist.hasSameOrder(activePlaylist)) {
          nowPlayingPlaylist.shuffle();
        }
      }
    }

    updateShuffleIndicator(shuffleMode);

    // Stored with commit under "PLAYLIST_MODE", the key getShuffleMode and expandPlaylist read.
    SharedPreferences pref = getSharedPreferences(
            "com.mivorio.dev531164.app555919.AudioActivity",
            Context.MODE_PRIVATE);
    if (pref != null) {
      SharedPreferences.Editor editor = pref.edit();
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
   * Both indicators are driven from the stored preferences, not from the playlist fields, so they
   * show what getShuffleMode and getRepeatMode will return.
   */
  private void updateIndicators() {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * Polls the service position once a second while it plays and reposts itself only while
   * isPlaying is true; after a pause or stop the loop ends and refreshSeekBar starts it again. A
   * position of -1 shows "0:00" in the time text.
   */
  private Runnable seekUpdater =
          new Runnable() {
            @Override
            public final void run() {
              if (audioService != null) {
                if (seekBar != null) {
                  int position = audioService.getPosition();
                  if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(
                            TimeFormatter.format(position));
                  } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                  }

                  if (audioService.isPlaying()) {
                    seekBar.postDelayed(
                            seekUpdater, 1000);
                  }
                } else {
                  markStopped();
                }
              }
            }
          };

  /**
   * Handles the transport and indicator buttons set up in onCreate; every playback command is sent
   * as an intent to the service's own class with that service's action string.
   */
  @Override
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();

      // Play first hands the shown playlist to the service and then asks it to play the playlist's
      // current index, or index 0 when there is no playlist.
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(activePlaylist);
          audioService.retryCount = 0;
          Intent intent = new Intent(audioService.getPlayAction(),
                  null, this, audioService.getClass());
          final int currentTrackIndex =
                  (activePlaylist != null ? activePlaylist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX",
                  currentTrackIndex);
          intent.putExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
          startService(intent);
          Analytics.logEvent("Audio", "Play", "Audio179746");
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(),
                  null, this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(),
                  null, this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.prev) {
        if (isActivePlaylistPlaying()) {
          Intent intent = new Intent(audioService.getPreviousAction(),
                  null, this, audioService.getClass());
          startService(intent);
        } else if (activePlaylist != null) {
          activePlaylist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isActivePlaylistPlaying()) {
          Intent intent = new Intent(audioService.getNextAction(),
                  null, this, audioService.getClass());
          startService(intent);
        } else if (activePlaylist != null) {
          activePlaylist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        ShuffleMode shuffleMode = getShuffleMode();
        if (shuffleMode == ShuffleMode.SEQUENTIAL) {
          setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per tap.
        RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
          case OFF:
            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;

          case ONE_TRACK:
            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;

          case ALL_TRACKS:
            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;

          default:
            break;
        }
      }
    }
  }

  // Context menu groups: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info.
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    // Menu entries are only added for a valid index, and each carries the position as its item id
    // so onContextItemSelected can find the track again.
    if (activePlaylist != null) {
      if (activePlaylist.isValidIndex(position)) {
        AudioItem item = activePlaylist.getItem(position);
        if (item != null) {
          menu.setHeaderTitle(item.title);

          menu.add(6, position, 0,
                  R.string.audio_context_menu_track_info);
        } else {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry additionally needs a device with a phone radio, checked through
        // hasPhoneService.
        if (ringtoneEnabled && hasPhoneService()) {
          menu.add(1, position, 0,
                  R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
          menu.add(2, position, 0,
                  R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
          menu.add(3, position, 0,
                  R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
          menu.add(4, position, 0,
                  R.string.audio_context_menu_share);
        }
      }
    }
  }

  /**
   * Each handled group sets handled even when its action did nothing, so super only sees items
   * from other groups or with id -1.
   */
  @Override
  public boolean onContextItemSelected(final MenuItem item) {
    boolean handled = false;

    final int id = item.getItemId();
    // The menu item id is the playlist position set in onCreateItemContextMenu, and the group id picks
    // the action. Groups 11 to 19 are not added in this file.
    if (id != -1) {
      int groupId = item.getGroupId();
      switch (groupId) {
        // Track info only stores the item and opens progress dialog 3; onPrepareDialog for that
        // dialog starts the fetch and the result later opens dialog 2.
        case 6:
          if (activePlaylist != null) {
            AudioItem audioItem = activePlaylist.getItem(id);

            if (audioItem != null) {
              audioItem.type.isLiveStream();
              pendingItem = audioItem;
              showDialog(3);
            }
          }
          handled = true;
          break;

        // The sound entries need write access to system settings first; without it
        // requestWriteSettings sends the user to the settings screen, and onActivityResult resumes
        // the request from the stored pending fields.
        case 1:
          if (ringtoneEnabled) {
            if (canWriteSettings()) {
              setSoundWithPermission(1, id);
            } else {
              requestWriteSettings(1, id);
            }
          }
          handled = true;
          break;

        case 2:
          if (notificationEnabled) {
            if (canWriteSettings()) {
              setSoundWithPermission(2, id);
            } else {
              requestWriteSettings(2, id);
            }
          }
          handled = true;
          break;

        case 3:
          if (alarmEnabled) {
            if (canWriteSettings()) {
              setSoundWithPermission(3, id);
            } else {
              requestWriteSettings(3, id);
            }
          }
          handled = true;
          break;

        // Sharing sends a text/plain ACTION_SEND built from the item's details; a missing item or
        // playlist shows a toast and nothing is sent.
        case 4:
          if (shareEnabled) {
            String content = null;
            if (activePlaylist != null) {
              AudioItem audioItem = activePlaylist.getItem(id);
              if (audioItem != null) {
                content = describeTrack(audioItem);
                if (content.length() == 0) {
                  content =
                          getString(R.string.listening_to,
                                  AdsConfig.getAppName(this, appNameId));
                }
              }
              else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
              }
            }
            else {
              Toast.makeText(this, R.string.error_no_playlist,
                      Toast.LENGTH_LONG).show();
            }

            if (content != null) {
              Intent intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, content);
              startActivity(intent);
            }
          }
          handled = true;
          break;

        // Download with auto-play: through the bound cache service when available, or else by
        // starting AudioCacheService with a DOWNLOAD intent carrying the uri and AUTOPLAY true.
        // Live streams and items that are not downloadable are skipped.
        case 11:
          if (activePlaylist != null) {
            AudioItem theItem = activePlaylist.getItem(id);
            if (theItem != null &&
                    theItem.isDownloadable() &&
                    !theItem.type.isLiveStream()) {
              if (cacheService != null) {
                cacheService.download(theItem.uri, false, true);
              } else {
                Intent intent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", theItem.uri);
                intent.putExtra("com.mivorio.dev531164.app555919.extra.AUTOPLAY", true);
                startService(intent);
              }
              Analytics.logEvent("Audio", "Play", "Audio179746");
            }
          }
          handled = true;
          break;

        // Same as group 11 but with auto-play off on both paths.
        case 12:
          if (activePlaylist != null) {
            AudioItem theItem = activePlaylist.getItem(id);
            if (theItem != null &&
                    theItem.isDownloadable() &&
                    !theItem.type.isLiveStream()) {
              if (cacheService != null) {
                cacheService.download(theItem.uri, false, false);
              } else {
                Intent intent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", theItem.uri);
                intent.putExtra("com.mivorio.dev531164.app555919.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          handled = true;
          break;

        case 13:
          if (activePlaylist != null && cacheService != null) {
            AudioItem theItem = activePlaylist.getItem(id);
            if (theItem != null) {
              cacheService.cancelDownload(theItem.uri);
            }
          }
          handled = true;
          break;

        case 14:
          playTrack(id);
          Analytics.logEvent("Audio", "Play", "Audio179746");
          handled = true;
          break;

        case 15:
          playTrack(id);
          Analytics.logEvent("Audio", "Play", "Audio179746");
          handled = true;
          break;

        // Pause and stop only act when the long-pressed row is the current item of the playlist
        // the service holds; any other row leaves playback running.
        case 16:
          if (audioService != null && activePlaylist != null) {
            boolean fromPlaylist =
                    activePlaylist.isSameAs(audioService.getPlaylist());
            if (fromPlaylist && activePlaylist.isCurrentIndex(id)) {
              audioService.retryCount = 0;
              audioService.setAutoPlay(false);
              Intent intent = new Intent(audioService.getPauseAction(),
                      null, this, audioService.getClass());
              startService(intent);
            }
          }
          handled = true;
          break;

        case 17:
          if (audioService != null && activePlaylist != null) {
            boolean fromPlaylist =
                    activePlaylist.isSameAs(audioService.getPlaylist());
            if (fromPlaylist && activePlaylist.isCurrentIndex(id)) {
              audioService.retryCount = 0;
              audioService.setAutoPlay(false);
              Intent intent = new Intent(audioService.getStopAction(),
                      null, this, audioService.getClass());
              startService(intent);
            }
          }
          handled = true;
          break;

        // Rewinds a track: the current item of the played playlist is also seeked to 0 in the
        // service, while any other row only has its stored cache progress set to 0. The list
        // redraws only when something was changed.
        case 18: {
          if (audioService != null && activePlaylist != null) {
            boolean updateUi = false;
            boolean fromPlaylist =
                    activePlaylist.isSameAs(audioService.getPlaylist());
            if (fromPlaylist && activePlaylist.isCurrentIndex(id)) {
              audioService.retryCount = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);

              if (cacheService != null) {
                cacheService.setItemProgress(activePlaylist.getUri(id), 0);
              }
              updateUi = true;
            } else {
              if (cacheService != null) {
                cacheService.setItemProgress(activePlaylist.getUri(id), 0);
                updateUi = true;
              }
            }
            if (updateUi) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          handled = true;
          break;
        }

        // Removes the item's cached copy, through the bound cache service or by starting
        // AudioCacheService with a DELETE intent when it is not bound.
        case 19:
          if (activePlaylist != null) {
            AudioItem theItem = activePlaylist.getItem(id);
            if (theItem != null) {
              if (cacheService != null) {
                cacheService.deleteItem(theItem.uri);
              }
              else {
                Intent intent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DELETE",
                        null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", theItem.uri);
                startService(intent);
              }
            }
          }
          handled = true;
          break;
      }
    }

    if (!handled) {
      handled = super.onContextItemSelected(item);
    }

    return handled;
  }

  /**
   * True when the uri differs from the value last recorded in lastBadHtml; null gives false.
   * MetadataLoadListener records a uri whose fetch gave no metadata, so for example after a failed
   * fetch for U, a second track-info request for U skips the fetch and shows empty metadata.
   */
  private boolean isNewBadHtml(String uri) {
    return (uri != null && !uri.equals(lastBadHtml));
  }

  /**
   * The request code is the pendingType menu group passed to requestPermissions by
   * setSoundWithPermission. The pending fields are cleared after every result, granted or not,
   * including codes this method passes to super.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1: {
        if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setItemAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }

      case 2: {
        if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setItemAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }

      // Request code 3 is the alarm entry, but the sound type passed on is TYPE_ALARM. The menu
      // groups number ringtone, notification and alarm as 1, 2 and 3, while setItemAsSound and
      // soundTypeName use the RingtoneManager types.
      case 3: {
        if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setItemAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
        }
        break;
      }

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    pendingType = -1;
    pendingPosition = -1;
  }

  /**
   * Checks the file at the cache service's path for the uri; without a bound cache service or with
   * a null or empty uri the answer is false.
   */
  private boolean hasCachedFile(String uri) {
    boolean present = false;
    if (cacheService != null && uri != null && uri.length() > 0) {
      File file = new File(cacheService.getPath(uri));
      present = file.exists();
    }
    return present;
  }

  /**
   * Gives the label used in the toasts of setItemAsSound for the three RingtoneManager types.
   */
  private String soundTypeName(int type) {
    String name = null;

    switch (type) {
      case RingtoneManager.TYPE_RINGTONE: {
        name = getString(R.string.ringtone);
        break;
      }

      case RingtoneManager.TYPE_NOTIFICATION: {
        name = getString(R.string.notification_sound);
        break;
      }

      case RingtoneManager.TYPE_ALARM: {
        name = getString(R.string.alarm_sound);
        break;
      }

      // Only the three RingtoneManager types are accepted. Passing a menu group number such as 3
      // here throws.
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    return name;
  }

  /**
   * Prepares a loaded playlist for the service. When the service's playlist no longer matches the
   * one shown until now but is the same playlist as the loaded one, the loaded copy takes over the
   * service's current track; when it is a different playlist the method returns and the service
   * keeps it. If the service has no playlist, the loaded one is handed over directly.
   */
  private void applyLoadedPlaylist(Playlist loadedPlaylist) {
    if (audioService != null && loadedPlaylist != null) {
      Playlist nowPlaying = audioService.getPlaylist();
      if (nowPlaying != null) {
        Playlist.prepare();
        if (!nowPlaying.matches(activePlaylist)) {
          boolean samePlaylist = nowPlaying.isSameAs(loadedPlaylist);
          if (samePlaylist) {
            // The service's own index is kept unless it is -1 or points at an item other than the
            // service's current item; then the current item is looked up in the loaded playlist,
            // first as an item and then by uri. For example, index -1 with the current item at
            // position 7 of the loaded list gives 7.
            int index = nowPlaying.getCurrentIndex();
            if (index == -1 ||
                    !AudioItem.areSame(nowPlaying.getItem(index), audioService.getCurrentItem())) {
              AudioItem item = audioService.getCurrentItem();
              if (item != null) {
                index = loadedPlaylist.indexOf(item);
                if (index == -1) {
                  index = loadedPlaylist.indexOfUri(item.uri);
                }
              } else {
                index = -1;
              }
            }
            // An index still -1 or out of range leaves the loaded playlist's current index as it
            // was.
            if (loadedPlaylist.isValidIndex(index)) {
              loadedPlaylist.setCurrentIndex(index);
            }
          } else {
            return;
          }
        }
        // Copies the service's playback state into the playlist so a later saveState stores the
        // real state.
        loadedPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(loadedPlaylist);
      audioService.retryCount = 0;
    }
  }

  /**
   * Plays the track at index: it becomes the shown playlist's current index, the playlist goes to
   * the service with auto-play off, and a play intent carries the index. Nothing is sent when the
   * adapter has no item at that index or no service is known; recyclerView must be set.
   */
  private void playTrack(int index) {
    if (activePlaylist != null) {
      activePlaylist.setCurrentIndex(index);
    }

    AudioItem item = null;
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    if (adapter != null) {
      item = adapter.getItem(index);
    }

    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(activePlaylist);
        audioService.retryCount = 0;
        audioService.setAutoPlay(false);

        Intent intent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX", index);
        startService(intent);

        // Clearing the cached view makes refreshSeekBar reload the title from the service, because
        // it only does so while titleView is null.
        titleView = null;
        // After a disconnect the service object can still be known while unbound, so the same
        // intent is used to bind again; once connected, onServiceConnected refreshes the seek bar.
        if (!audioBound) {
          audioBindRequested = true;
          bindService(intent, audioConnection, BIND_AUTO_CREATE);
        } else {
          refreshSeekBar();
        }
      }
    }
  }

  /**
   * Second step of setting a sound, after settings access: stores the request, then asks for
   * external storage write permission, showing a rationale dialog first when the platform suggests
   * one. The request code is the menu group, which onRequestPermissionsResult maps to a
   * RingtoneManager type; with permission already granted the mapping happens here and the pending
   * fields are cleared.
   */
  private void setSoundWithPermission(int type, int index) {
    pendingType = type;
    pendingPosition = index;

    if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(
                getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int id) {
                switch (id) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Audio179746.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            pendingType);
                  break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingType = -1;
                    pendingPosition = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingPosition = -1;
              }
            });
      } else {
        ActivityCompat.requestPermissions(this,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                type);
      }
    } else {
      switch (type) {
        case 1: {
          setItemAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
          break;
        }

        case 2: {
          setItemAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }

        // This is the same mapping from menu group 3 to TYPE_ALARM as in
        // onRequestPermissionsResult. The two places must stay in step.
        case 3: {
          setItemAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
          break;
        }

        default:
          break;
      }

      pendingType = -1;
      pendingPosition = -1;
    }
  }

  /**
   * Only a TelephonyManager that reports PHONE_TYPE_NONE counts as no phone; a missing manager is
   * treated as having one.
   */
  private boolean hasPhoneService() {
    boolean has = true;

    final TelephonyManager telephony =
            (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    if (telephony != null) {
      if (telephony.getPhoneType() ==
              TelephonyManager.PHONE_TYPE_NONE) {
        has = false;
      }
    }

    return has;
  }

  /**
   * Before Android M no runtime grant exists for system settings, so writing is assumed allowed.
   */
  private boolean canWriteSettings() {
    boolean canWrite = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    }
    return canWrite;
  }

  /**
   * Asks the user to grant settings access. OK opens the system manage-write-settings screen for
   * this package with request code 50, which onActivityResult handles; Cancel, or dismissing the
   * dialog, drops the pending request.
   */
  private void requestWriteSettings(final int type, int index) {
    pendingType = type;
    pendingPosition = index;
    showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int id) {
                switch (id) {
                  case DialogInterface.BUTTON_POSITIVE:
                    Intent intent =
                            new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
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
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingPosition = -1;
              }
            });
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      // Returning from the write settings screen
      case 50:
        // A pending request continues into the storage permission step only if access was really
        // granted on the settings screen; otherwise it is dropped.
        if (canWriteSettings()) {
          if (pendingType != -1 && pendingPosition != -1) {
            setSoundWithPermission(pendingType, pendingPosition);
          }
        } else {
          pendingType = -1;
          pendingPosition = -1;
        }
        break;

      default:
        break;
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Final step of setting a sound; type must be a RingtoneManager type, since soundTypeName throws
   * for others. It needs mounted external storage, a playlist and a valid index; live streams, and
   * ringtones on devices without a phone, are refused with a toast. Otherwise SetRingtoneService
   * gets the item, the playlist folder and the type, and answers through the broadcasts of
   * SetRingtoneReceiver.
   */
  private void setItemAsSound(int index, int type) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (activePlaylist != null) {
        AudioItem item = null;
        if (activePlaylist.isValidIndex(index)) {
          item = activePlaylist.getItem(index);
        }
        if (item != null) {
          boolean liveStream = item.type.isLiveStream();

          if (liveStream) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream,
                            soundTypeName(type)), Toast.LENGTH_LONG).show();
          } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_FOLDER",
                    activePlaylist.folder);
            intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
              soundTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Reuses a single Toast, so quick repeated shuffle or repeat taps replace the visible text
   * instead of queueing one toast per tap.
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

  private static boolean markPlaying() {
    return true;
  }

  private static boolean markStopped() {
    return false;
  }

  private static boolean markNowPlayingChanged() {
    return true;
  }

  /**
   * Stores the first fully visible row, or 0 when none is fully visible, for updateList to scroll
   * back to, plus the playlist's player state and current index. playerState must be non-null
   * because its name is stored.
   */
  private void saveState() {
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION) {
        listIndex = 0;
      }

      SharedPreferences state = getPreferences(MODE_PRIVATE);
      if (state != null) {
        SharedPreferences.Editor editor = state.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          if (activePlaylist != null) {
            editor.putString("playerState",
              activePlaylist.playerState.name());
            editor.putInt("currentTrack", activePlaylist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Builds the share text as the title followed by album, artist and year in brackets, joined by
   * ", ", with the uri added for remote items. For example, title "Song", album "LP", no artist,
   * year "1999" gives "Song (LP, 1999)". Without a title the uri alone is used; the result is
   * always wrapped in the listening_to string.
   */
  private String describeTrack(final AudioItem item) {
    String description = "";

    if (item != null) {
      final String title = item.title;
      if (title != null && title.length() > 0) {
        final String album = item.album;
        final String artist = item.artist;
        final String year = item.year;

        boolean hasAlbum = false;
        boolean hasArtist = false;
        boolean hasYear = false;
        if ((album != null) && (album.length() > 0)) {
          hasAlbum = true;
        }
        if ((artist != null) && (artist.length() > 0)) {
          hasArtist = true;
        }
        if ((year != null) && (year.length() > 0)) {
          hasYear = true;
        }

        description = title;
        if (hasAlbum || hasArtist || hasYear) {
          description += " (";

          if (hasAlbum) {
            description += album;
            if (hasArtist) {
              description += ", " + artist;
            }
            if (hasYear) {
              description += ", " + year;
            }
          }
          else if (hasArtist) {
            description += artist;
            if (hasYear) {
              description += ", " + year;
            }
          }
          else {
            description += year;
          }

          description += ")";
        }

        if (item.isRemote()) {
          if (description.length() > 0) {
            description += " ";
          }
          description += item.uri;
        }
      } else if (item.uri != null && item.uri.length() > 0) {
        description = item.uri;
      }
    }

    return getString(R.string.listening_to, description);
  }

  private static boolean refreshUi() {
    return false;
  }

  /**
   * Looks the seek bar up again when the cached one was cleared in onStop, so a Stopped broadcast
   * still resets it.
   */
  private void resetProgress() {
    if (seekBar == null) {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }

    setCurrentTime("0:00");
  }

  /**
   * Stops the timer and leaves the time visible; startBlinking starts it. Paused playback blinks.
   */
  private void stopBlinking() {
    if (blinkTimer != null) {
      if (currentTimeView != null) {
        blinkTimer.stop();

        currentTimeView.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Pairs with stopBlinking; the Paused state and paused service connections start it.
   */
  private void startBlinking() {
    if (blinkTimer != null) {
      blinkTimer.start();
    }
  }

  /**
   * Caches the title view on first use; onStop and playTrack clear the cache so the view is looked
   * up again.
   */
  private void setTrackTitle(String text) {
    statusText = text;
    if (titleView == null) {
      titleView = (TextView)findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(text);
    }
  }

  private void setCurrentTime(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  private void setTotalTime(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  /**
   * "Playing" here means the service holds the same playlist as the one shown, whatever its
   * playback state; without a service or a playlist it is false.
   */
  private boolean isActivePlaylistPlaying() {
    boolean playing = false;

    if (audioService != null && activePlaylist != null) {
      Playlist nowPlaying = audioService.getPlaylist();
      if (activePlaylist.isSameAs(nowPlaying)) {
        playing = true;
      }
    }

    return playing;
  }

  /**
   * Looks the seek bar up anew each time and enables it only while the service holds the shown
   * playlist. When the service is prepared, the maximum becomes the track duration, the position
   * and both time texts are filled, and seekUpdater is scheduled if playing; otherwise progress is
   * 0.
   */
  private void refreshSeekBar() {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isActivePlaylistPlaying()) {
        seekBar.setEnabled(true);

        if (audioService.isPrepared()) {
          int duration = audioService.getDuration();
          seekBar.setMax(duration);

          if (titleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(
                    TimeFormatter.format(position));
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
            seekBar.postDelayed(seekUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }

        // Only user drags seek the service, and only for the playlist it holds; updates made by
        // code arrive with fromUser false and are ignored here.
        seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                  @Override
                  public final void onProgressChanged(SeekBar seekBar,
                                                      int progress,
                                                      boolean fromUser) {
                    if (fromUser && audioService != null) {
                      if (isActivePlaylistPlaying()) {
                        audioService.seekTo(progress);
                      }

                      setCurrentTime(TimeFormatter.format(progress));
                    }
                  }

                  @Override
                  public final void onStartTrackingTouch(SeekBar seekBar) {
                  }

                  @Override
                  public final void onStopTrackingTouch(SeekBar seekBar) {
                  }
                });

        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
      }
    }
  }

  /**
   * Shows exactly one of the two buttons: pause only while playing is true and the service holds
   * the shown playlist, play in every other case.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean isPlaying = (playing && isActivePlaylistPlaying());

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isPlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Asks the manager to rebuild the playlist: a PlaylistExpander with the fixed path and the
   * preference modes is stored in the manager's static slot, and the EXPAND intent carries the
   * four track resource arrays, the save file name and the save-after-expanding flag. The spinner
   * then runs until PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING arrives.
   */
  private void expandPlaylist() {
    Intent expandIntent =
            new Intent("com.mivorio.dev531164.app555919.Audio179746.PlaylistManager.action.EXPAND", null,
                    getApplicationContext(), Audio179746_PlaylistManager.class);
    Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);
    expander.path = "Audio179746/playlist_555919_531164_179746";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.activityClassName = getClass().getName();

    Audio179746_PlaylistManager.setCurrentPlaylist(expander.build());
    expandIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio179746_track_files);
    expandIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio179746_track_titles);
    expandIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio179746_track_descriptions);
    expandIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio179746_track_types);
    expandIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179746_playlist.json");
    expandIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);

    showRefreshProgress();
  }

  /**
   * The spinner replaces the refresh item's action view; when the menu does not exist yet the
   * request is remembered for onCreateOptionsMenu.
   */
  private void showRefreshProgress() {
    if (refreshItem != null) {
      MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
      startProgressWhenReady = false;
    }
    else {
      startProgressWhenReady = true;
    }
  }

  private void hideRefreshProgress() {
    if (refreshItem != null) {
      MenuItemCompat.setActionView(refreshItem, null);
    }
    startProgressWhenReady = false;
  }

  /**
   * Hands activePlaylist to the manager through its static slot and asks it to write it to the
   * same file name that loadPlaylist reads.
   */
  private void savePlaylist() {
    Intent saveIntent =
      new Intent("com.mivorio.dev531164.app555919.Audio179746.PlaylistManager.action.SAVE", null,
      this, Audio179746_PlaylistManager.class);
    saveIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME",
      "Audio179746_playlist.json");
    Audio179746_PlaylistManager.setCurrentPlaylist(activePlaylist);
    startService(saveIntent);
  }

  /**
   * Colours the music controls. color -1 takes the text colour of the toolbar theme; without a
   * toolbar theme activeColor keeps its previous value. inactiveColor is derived from activeColor
   * through the toolbar theme, or equals it when there is none. Shuffle and repeat start in
   * inactiveColor until updateIndicators recolours them.
   */
  private void applyColors(int color) {
    if (color == -1) {
      int toolbarThemeRes =
        ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarThemeRes != 0) {
        Context themedContext = ThemeUtils.getThemedContext(this, toolbarThemeRes);

        activeColor = ThemeUtils.getTextColor(themedContext);
      }
    }
    else {
      activeColor = color;
    }

    inactiveColor = activeColor;

    int toolbarThemeRes =
      ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarThemeRes != 0) {
      Context themedContext =
        ThemeUtils.getThemedContext(this, toolbarThemeRes);
      inactiveColor = ThemeUtils.getInactiveColor(themedContext, activeColor);
    }

    ImageView playIndicator =
      (ImageView)findViewById(R.id.play);
    if (playIndicator != null) {
      playIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseIndicator =
      (ImageView)findViewById(R.id.pause);
    if (pauseIndicator != null) {
      pauseIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    TextView titleIndicator =
      (TextView)findViewById(R.id.track_title);
    if (titleIndicator != null) {
      titleIndicator.setTextColor(activeColor);
    }

    TextView currentTimeIndicator =
      (TextView)findViewById(R.id.time_current);
    if (currentTimeIndicator != null) {
      currentTimeIndicator.setTextColor(activeColor);
    }

    ImageView prevIndicator =
      (ImageView)findViewById(R.id.prev);
    if (prevIndicator != null) {
      prevIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextIndicator =
      (ImageView)findViewById(R.id.next);
    if (nextIndicator != null) {
      nextIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView shuffleIndicator =
      (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatIndicator =
      (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    TextView totalTimeIndicator =
      (TextView)findViewById(R.id.time_total);
    if (totalTimeIndicator != null) {
      totalTimeIndicator.setTextColor(activeColor);
    }
  }

  @Override
  public final String[] getActivityClasses() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Ends a track-info fetch: clears the task and the pending item, then posts to the handler so
   * the progress dialog is removed and dialog 2 is shown on the handler's thread, starting at the
   * top of its scroll view.
   */
  private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
    infoTask = null;
    pendingItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(3);
          updateTrackInfo(item, metadata);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          // The analytics label depends on whether the uri is the value last recorded in
          // lastBadHtml.
          if (isNewBadHtml(item.uri)) {
            Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
          } else {
            Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
          }
        }
      });
    }
  }

  /**
   * The item whose info is being fetched; onPrepareDialog for dialog 3 reads it, and it is saved
   * as a Parcelable so a recreated activity can fetch again.
   */
  AudioItem pendingItem;
  Cancellable infoTask;
  /**
   * Written by the metadata listener and read on the UI thread, so it is declared volatile.
   */
  volatile String lastBadHtml;

  /**
   * These fields hold the text of the track-info dialog; they are saved in onSaveInstanceState and
   * restored in onCreate so dialog 2 can be refilled after recreation.
   */
  String trackTitle;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;
  int trackInfoScrollY;

  /**
   * Fills the dialog fields. Metadata other than the TrackMetadata.empty() instance, compared by
   * reference, adds the stream's song title to the item title after two line breaks and builds
   * trackShoutcast from the listener counts and bitrate. Artist, album and year are always blanked
   * here, so dialog 2 hides those sections.
   */
  private void updateTrackInfo(AudioItem item, TrackMetadata metadata) {
    String newLine = System.getProperty("line.separator");

    if (metadata != null && metadata != TrackMetadata.empty()) {
      String streamTitle = metadata.getSongTitle();
      if (streamTitle.length() > 0) {
        trackTitle = item.title + newLine + newLine + streamTitle;
      } else {
        trackTitle = item.title;
      }

      // A status of 0 reads as offline, any other value as online.
      trackShoutcast = (metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
      trackShoutcast += newLine;
      trackShoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
      trackShoutcast += newLine;
      trackShoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
      trackShoutcast += newLine;
      trackShoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners);
      trackShoutcast += newLine;
      trackShoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
    } else {
      trackTitle = item.title;
      trackShoutcast = "";
    }

    trackArtist = "";
    trackAlbum = "";
    trackYear = "";
    trackDescription = item.description;
  }

 /*
  * ########################################################################
  * Track info helper classes.
  * ########################################################################
  */

  static class TrackLoadListener implements TrackInfoListener {
    private Audio179746 activity;
    private AudioItem item;

    TrackLoadListener(Audio179746 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
    }

    public void onTrackInfo(TrackMetadata metadata) {
      activity.showTrackInfo(item, metadata);
    }

    public void timeout(Cancellable task) {
      activity.showTrackInfo(item, TrackMetadata.empty());
    }

    public void trackError(Cancellable task) {
      activity.showTrackInfo(item, TrackMetadata.empty());
    }
  }

  /**
   * Listener for live streams; a null result is reported as an error with the item's uri, which
   * records the uri in lastBadHtml so the next request for it skips the fetch.
   */
  static class MetadataLoadListener implements TrackInfoListener {
    private Audio179746 activity;
    private AudioItem item;

    MetadataLoadListener(Audio179746 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
    }

    public void onTrackInfo(TrackMetadata metadata) {
      if (metadata == null) metadataError(null, item.uri); else activity.showTrackInfo(item, metadata);
    }

    public void metadataError(MetadataFetchTask task, String html) {
      activity.lastBadHtml = html;
      activity.showTrackInfo(item, TrackMetadata.empty());
    }
  }

  /**
   * Removes the progress dialog and reports that no item could be read, used when dialog 3 is
   * prepared without a pending item.
   */
  static class NullItemRunnable implements Runnable {
    private Audio179746 activity;

    NullItemRunnable(Audio179746 activity) {
      this.activity = activity;
    }

    @Override
    public final void run() {
      activity.removeDialog(3);

      if (activity.handler != null) {
        Toast.makeText(activity, R.string.error_could_not_get_selected_item,
          Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * Removes the progress dialog and shows the same error toast when opening an asset for its info
   * failed.
   */
  static class TrackErrorRunnable implements Runnable {
    private Audio179746 activity;
    private AudioItem item;

    TrackErrorRunnable(Audio179746 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
    }

    @Override
    public final void run() {
      activity.removeDialog(3);

      if (activity.handler != null) {
        Toast.makeText(activity, R.string.error_could_not_get_selected_item,
          Toast.LENGTH_LONG).show();
      }
    }
  }

 /*
  * ########################################################################
  * Dialog helper methods.
  * ########################################################################
  */

  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                 DialogInterface.OnCancelListener cancelListener) {
    android.support.v7.app.AlertDialog.Builder builder =
      new android.support.v7.app.AlertDialog.Builder(this);

    builder.setMessage(message)
      .setPositiveButton(android.R.string.ok, listener)
      .setNegativeButton(android.R.string.cancel, listener)
      .setOnCancelListener(cancelListener)
      .create().show();
  }

  /*
   * ########################################################################
   * Android framework methods.
   * ########################################################################
   */

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The base onCreate is called first; the views looked up below must already exist when it
    // returns.
    super.onCreate(savedInstanceState);

    setActivityTitle(R.string.Audio179746_activity_title);

    // Inflates the music controls into the stub's place; with NO_ID the inflated root keeps the id
    // from its own layout.
    ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
    if (musicControlsStub != null) {
      musicControlsStub.setLayoutResource(R.layout.music_controls);
      musicControlsStub.setInflatedId(View.NO_ID);
      View musicControlsLayout = musicControlsStub.inflate();
      if (musicControlsLayout == null) {
        musicControlsStub.setVisibility(View.GONE);
      }
    }

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }

    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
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

    // The list view must exist in the content layout; it is used without a null check here and in
    // later calls.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    boolean gettingInfo = false;
    // Restores the track-info dialog fields, the title text and the refresh-menu state saved in
    // onSaveInstanceState. A restored pending item means a fetch was running, which affects the
    // allowed playlist age below.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      gettingInfo = (pendingItem != null);
      trackTitle = savedInstanceState.getString("TrackInfoTitle");
      trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackArtist = savedInstanceState.getString("TrackInfoArtist");
      trackYear = savedInstanceState.getString("TrackInfoYear");
      trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // A playback request never carries over a recreation.
    pendingPlayback = false;

    // While the manager is loading or expanding, no new request is sent and its answer arrives
    // through the broadcasts once onStart registers the receiver. Otherwise an expandable playlist
    // is loaded from its saved file, and a fixed one is built right here from the resource arrays
    // with the preference modes.
    if (!Audio179746_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable =
        Playlist.isExpandable(this, R.array.Audio179746_track_types,
          R.array.Audio179746_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;

        // 86400000 ms is 24 hours, the largest age of a saved playlist file that is still
        // accepted. Age 0, used while track info is being shown or fetched, accepts any age.
        long maxAge = 86400000L;
        if (showingTrackInfo || gettingInfo) {
          maxAge = 0;
        }

        loadPlaylist(maxAge);
      }
      else {
        Playlist.PlaylistExpander expander =
          new Playlist.PlaylistExpander(this);
        expander.path = "Audio179746/playlist_555919_531164_179746";
        Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio179746_track_files,
          R.array.Audio179746_track_titles,
          R.array.Audio179746_track_descriptions,
          R.array.Audio179746_track_types);
        loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
        loaded.shuffleMode = getShuffleMode();
        loaded.repeatMode = getRepeatMode();
        loaded.activityClassName = getClass().getName();
        activePlaylist = loaded.build();

        updateList();
      }
    }
    else {
      // On a fresh start while the manager is busy, the expandable flag is still worked out so the
      // refresh item appears; a recreated activity keeps the restored value.
      if (savedInstanceState == null) {
        playlistExpandable =
          Playlist.isExpandable(this, R.array.Audio179746_track_types,
            R.array.Audio179746_track_files);
        needRefreshAction = playlistExpandable;
      }

      if (Audio179746_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }

    // Volume keys change the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // -1 takes the colours from the toolbar theme; applyThemeColors may apply a given colour
    // later.
    applyColors(-1);
  }

  @Override
  protected final void setContentLayout() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected final boolean shouldShowAds() {
    return(adHelper.isEnabled(this, "none"));
  }

  @Override
  protected final String getActivityTitle() {
    return "Audio";
  }

  /**
   * -1 for background keeps the current controls background; the colour argument goes through
   * applyColors, where -1 again means the theme's colour.
   */
  @Override
  protected final void applyThemeColors(int background, int color) {
    if (background != -1) {
      backgroundColor = background;
      LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(backgroundColor);
      }
    }
    applyColors(color);
  }

  /**
   * Negative positions are ignored; any other position plays that track and logs the event.
   */
  @Override
  public final void onItemClick(int position) {
    if (position >= 0) {
      playTrack(position);
      Analytics.logEvent("Audio", "Play", "Audio179746");
    }
  }

  /**
   * Asks the manager to read the saved playlist file, accepting it only up to maxAge milliseconds
   * old; the answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an expansion.
   */
  private void loadPlaylist(long maxAge) {
    Intent loadIntent =
      new Intent("com.mivorio.dev531164.app555919.Audio179746.PlaylistManager.action.LOAD", null,
        this, Audio179746_PlaylistManager.class);
    loadIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179746_playlist.json");
    loadIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(loadIntent);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // The share item is set to always show in the action bar with its icon, or removed altogether.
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

    // The refresh item is kept only while the playlist is expandable; a spinner requested before
    // the menu existed is shown now.
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        showRefreshProgress();
      }
    }
    else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return(super.createOptionsMenu(inflater, menu));
  }

  /**
   * Checks the submenu entries that match the stored shuffle and repeat preferences each time the
   * menu opens, so the menu cannot drift from the indicators.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleModeItem = menu.findItem(
            R.id.shuffle_mode);
    if (shuffleModeItem != null) {
      SubMenu shuffleSubMenu = shuffleModeItem.getSubMenu();
      if (shuffleSubMenu != null) {
        int selectedMenuItem;
        ShuffleMode shuffleMode =
                getShuffleMode();
        if (shuffleMode == ShuffleMode.SEQUENTIAL) {
          selectedMenuItem = R.id.shuffle_mode_off;
        } else {
          selectedMenuItem = R.id.shuffle_mode_on;
        }
        MenuItem shuffleItem =
                shuffleSubMenu.findItem(selectedMenuItem);
        if (shuffleItem != null) {
          shuffleItem.setChecked(true);
        }
      }
    }

    MenuItem repeatModeItem = menu.findItem(
            R.id.repeat_mode);
    if (repeatModeItem != null) {
      SubMenu repeatSubMenu = repeatModeItem.getSubMenu();
      if (repeatSubMenu != null) {
        int selectedMenuItem;
        RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
          case OFF:
            selectedMenuItem = R.id.repeat_mode_off;
            break;

          case ONE_TRACK:
            selectedMenuItem = R.id.repeat_mode_single;
            break;

          case ALL_TRACKS:
            selectedMenuItem = R.id.repeat_mode_all;
            break;

          default:
            selectedMenuItem = R.id.repeat_mode_off;
            break;
        }
        MenuItem repeatItem =
                repeatSubMenu.findItem(selectedMenuItem);
        if (repeatItem != null) {
          repeatItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    switch (item.getItemId()) {
      // The scroll position is stored before the rebuild so updateList can return to it when
      // PLAYLIST_EXPANDED arrives.
      case R.id.refresh:
        saveState();
        expandPlaylist();
        Analytics.logEvent("Audio", "Refresh", "Audio179746");
        Analytics.logEvent("Audio", "Refresh", null);
        handled = true;
        break;

      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(),
                  null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;

      // The shuffle entries leave handled false, so super.onOptionsItemSelected also runs for
      // them.
      case R.id.shuffle_mode_on:
        setShuffleMode(ShuffleMode.SHUFFLE, null);
        break;

      case R.id.shuffle_mode_off:
        setShuffleMode(ShuffleMode.SEQUENTIAL, null);
        break;

      // The repeat entries only apply, and only count as handled, when a playlist exists.
      case R.id.repeat_mode_off:
        if (activePlaylist != null) {
          setRepeatMode(RepeatMode.OFF, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (activePlaylist != null) {
          setRepeatMode(RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_all:
        if (activePlaylist != null) {
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;

      // Shares the service's now-playing text and, for remote items, the uri when the service is
      // prepared; otherwise describes the shown playlist's current item. When both give nothing,
      // the app's name is shared instead.
      case R.id.share: {
          String content = "";
          if (audioService != null && audioService.isPrepared()) {
            String title = audioService.getNowPlayingText();
            if (title != null && title.length() > 0 &&
                    !title.equals(getString(R.string.no_track))) {
              content = getString(R.string.listening_to, title);
            }

            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null && currentItem.isRemote()) {
              if (content.length() > 0) {
                content += " ";
              }
              content += currentItem.uri;
            }
          } else if (activePlaylist != null && activePlaylist.getCurrentIndex() != -1) {
            AudioItem nowPlayingItem = activePlaylist.getCurrentItem();
            content = describeTrack(nowPlayingItem);
          }

          if (content.length() == 0) {
            content = getString(R.string.listening_to, AdsConfig.getAppName(this, appNameId));
          }

          Intent intent = new Intent(Intent.ACTION_SEND);
          intent.setType("text/plain");
          intent.putExtra(Intent.EXTRA_TEXT, content);
          startActivity(intent);
          handled = true;
          break;
      }
    }

    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * Binds the audio service unless bound or a bind is already on its way, and registers the three
   * receivers that are not yet registered; the null checks make a second call without onStop
   * harmless. The seek bar is then refreshed from any service already known.
   */
  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    if (!audioBound && !audioBindRequested) {
      // Bind to the audio service
      audioBindRequested = true;
      Intent audioIntent = new Intent("com.mivorio.dev531164.app555919.audio.action.START", null,
              this, AudioService.class);
      audioIntent.putExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
      bindService(audioIntent, audioConnection, BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null) {
      IntentFilter filter =
              new IntentFilter("com.mivorio.dev531164.app555919.broadcast.STATE_CHANGED");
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
      IntentFilter filter =
              new IntentFilter("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev531164.app555919.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        registerAppReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter filter =
        new IntentFilter("com.mivorio.dev531164.app555919.Audio179746.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev531164.app555919.Audio179746.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev531164.app555919.Audio179746.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev531164.app555919.Audio179746.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev531164.app555919.Audio179746.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        registerAppReceiver(playlistReceiver, filter);
      }
    }

    refreshSeekBar();
  }

  /**
   * Re-syncs with the manager after a stop: an EXPANDED status expands again, a SAVED status
   * reloads the file with the 24-hour limit. Fixed playlists are not touched.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio179746_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  /**
   * The scroll position and current index are stored on every pause so updateList can restore
   * them.
   */
  @Override
  protected void onPause() {
    super.onPause();

    saveState();

    retainingInstance = false;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
   * cache sync, unbinds, and unregisters all receivers. The cached title view and seek bar are
   * dropped so the next start looks them up again, and the spinner is hidden.
   */
  @Override
  protected void onStop() {
    super.onStop();

    if (playlistExpandable &&
        !Audio179746_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    if (audioBound) {
      unbindService(audioConnection);
      audioBound = false;
      audioBindRequested = false;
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

    titleView = null;
    seekBar = null;

    hideRefreshProgress();
  }

  /**
   * Cancels a running info fetch and stops the blink timer; the audioService reference is dropped
   * here rather than in onStop.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();

    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingItem = null;
    audioService = null;
    if (blinkTimer != null) {
      blinkTimer.stop();
    }
  }

  /**
   * Stores the track-info fields and refresh state read back in onCreate. The scroll offset is
   * only stored while dialog 2 is showing and its scroll view exists.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);

    if (pendingItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
    }

    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    savedInstanceState.putString("TrackInfoTitle", trackTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackArtist);
    savedInstanceState.putString("TrackInfoYear", trackYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  // Dialog ids: 2 shows the track info, 3 shows progress while it is fetched.
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    LayoutInflater inflater;
    ProgressDialog pd;

    switch (id) {
    case 2:
      inflater = LayoutInflater.from(this);
      trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
      dialog = new android.support.v7.app.AlertDialog.Builder(this)
              .setCancelable(true)
              .setView(trackInfoView)
              .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int whichButton) {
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
      pd = new ProgressDialog(this);
      dialog = pd;
      pd.setMessage(getString(R.string.getting_track_info));
      pd.setIndeterminate(true);
      pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialog) {
          if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
            pendingItem = null;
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

  /**
   * Runs on every showDialog call, after creation. For dialog 2 each section of the track-info
   * layout is shown with its text or hidden when the text is empty. For dialog 3 a new fetch
   * starts each time the dialog is prepared.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == 2) {
      if (showingTrackInfo) {
        if (trackInfoView != null) {
          TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (titleText != null) {
            if (trackTitle != null && trackTitle.length() > 0) {
              titleText.setText(trackTitle);
            } else {
              titleText.setText(getString(R.string.track_has_no_title));
            }
          }

          final View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
          final View artistRule = trackInfoView.findViewById(R.id.artist_line);
          final TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
          if (trackArtist != null && trackArtist.length() > 0) {
            if (artistHeader != null) {
              artistHeader.setVisibility(View.VISIBLE);
            }
            if (artistRule != null) {
              artistRule.setVisibility(View.VISIBLE);
            }
            if (artist != null) {
              artist.setText(trackArtist);
              artist.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistHeader != null) {
              artistHeader.setVisibility(View.GONE);
            }
            if (artistRule != null) {
              artistRule.setVisibility(View.GONE);
            }
            if (artist != null) {
              artist.setVisibility(View.GONE);
            }
          }

          final View albumHeader = trackInfoView.findViewById(R.id.album_heading);
          final View albumRule = trackInfoView.findViewById(R.id.album_line);
          final TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
          if (trackAlbum != null && trackAlbum.length() > 0) {
            if (albumHeader != null) {
              albumHeader.setVisibility(View.VISIBLE);
            }
            if (albumRule != null) {
              albumRule.setVisibility(View.VISIBLE);
            }
            if (album != null) {
              album.setText(trackAlbum);
              album.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumHeader != null) {
              albumHeader.setVisibility(View.GONE);
            }
            if (albumRule != null) {
              albumRule.setVisibility(View.GONE);
            }
            if (album != null) {
              album.setVisibility(View.GONE);
            }
          }

          final View yearHeader = trackInfoView.findViewById(R.id.year_heading);
          final View yearRule = trackInfoView.findViewById(R.id.year_line);
          final TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
          if (trackYear != null && trackYear.length() > 0) {
            if (yearHeader != null) {
              yearHeader.setVisibility(View.VISIBLE);
            }
            if (yearRule != null) {
              yearRule.setVisibility(View.VISIBLE);
            }
            if (year != null) {
              year.setText(trackYear);
              year.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearHeader != null) {
              yearHeader.setVisibility(View.GONE);
            }
            if (yearRule != null) {
              yearRule.setVisibility(View.GONE);
            }
            if (year != null) {
              year.setVisibility(View.GONE);
            }
          }

          final View scHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          final View scRule = trackInfoView.findViewById(R.id.shoutcast_line);
          final TextView scInfo = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackShoutcast != null && trackShoutcast.length() > 0) {
            if (scHeading != null) {
              scHeading.setVisibility(View.VISIBLE);
            }
            if (scRule != null) {
              scRule.setVisibility(View.VISIBLE);
            }
            if (scInfo != null) {
              scInfo.setText(trackShoutcast);
              scInfo.setVisibility(View.VISIBLE);
            }
          } else {
            if (scHeading != null) {
              scHeading.setVisibility(View.GONE);
            }
            if (scRule != null) {
              scRule.setVisibility(View.GONE);
            }
            if (scInfo != null) {
              scInfo.setVisibility(View.GONE);
            }
          }

          final View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
          final View descriptionRule = trackInfoView.findViewById(R.id.description_line);
          final TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
          if (trackDescription != null && trackDescription.length() > 0) {
            if (descriptionHeader != null) {
              descriptionHeader.setVisibility(View.VISIBLE);
            }
            if (descriptionRule != null) {
              descriptionRule.setVisibility(View.VISIBLE);
            }
            if (description != null) {
              description.setText(trackDescription);
              description.setVisibility(View.VISIBLE);

              // The scroll is posted so it runs after the view has laid out the new text;
              // scrolling at once could not reach offsets beyond the old content.
              final ScrollView scrollView =
                  (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
            if (descriptionHeader != null) {
              descriptionHeader.setVisibility(View.GONE);
            }
            if (descriptionRule != null) {
              descriptionRule.setVisibility(View.GONE);
            }
            if (description != null) {
              description.setVisibility(View.GONE);
            }
          }
        }
      }
    } else if (id == 3) {
      if (pendingItem != null) {
        // A live stream whose uri is not the value last recorded in lastBadHtml gets a metadata
        // fetch; a uri already recorded shows empty metadata at once.
        if (pendingItem.type.isLiveStream()) {
          if (isNewBadHtml(pendingItem.uri)) {
            final AudioItem item = pendingItem;
            pendingItem = item;

            MetadataLoadListener loadListener =
                new MetadataLoadListener(this, item);
            MetadataFetchTask task = new MetadataFetchTask(loadListener);
            infoTask = task;
            task.execute(item.uri);
          } else {
            showTrackInfo(pendingItem, TrackMetadata.empty());
          }
        } else {
          final AudioItem item = pendingItem;
          pendingItem = item;

          TrackLoadListener loadListener = new TrackLoadListener(this, item);
          // Assets are opened from the playlist's folder when it has one; for example, folder
          // "music" and uri "a.mp3" give "music/a.mp3". Other items are read as streams from their
          // uri.
          if (item.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(loadListener);
            infoTask = task;

            try {
              String path = item.uri;
              final String audioFolderName =
                  (activePlaylist != null ? activePlaylist.folder : null);
              if (audioFolderName != null && !"".equals(audioFolderName)) {
                path = audioFolderName + "/" + path;
              }

              AssetFileDescriptor afd = getAssets().openFd(path);
              task.execute(afd);
            } catch (IOException e) {
              e.printStackTrace();
              infoTask = null;
              pendingItem = null;

              if (handler != null) {
                handler.post(new TrackErrorRunnable(this, item));
              }
            }
          } else {
            StreamInfoTask task = new StreamInfoTask(loadListener);
            infoTask = task;
            task.execute(item.uri);
          }
        }
      } else {
        // No pending item means nothing to look up; the progress dialog is removed through
        // NullItemRunnable.
        if (handler != null) {
          handler.post(new NullItemRunnable(this));
        }

        Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
      }
    }
  }

	/**
	 * Listener that shows the fetched info; its error callback only records the html for codes -1
	 * and -3 and opens no dialog.
	 */
	final class Audio179746$16
		implements TrackInfoListener
	{
	  final Audio179746 owner;
	  final AudioItem item;

	  Audio179746$16(Audio179746 parent, AudioItem audioItem)
	  {
	    owner = parent;item = audioItem;
	  }

	  @Override
	  public final void onTrackInfo(TrackMetadata metadata)
	  {
	    owner.showTrackInfo(item, metadata);
	  }

	  public final void onError(String html, int errorCode)
	  {
	    switch (errorCode)
	    {
	    default:
	      break;
	    case -1:
	    case -3:
	      owner.lastBadHtml = html;
	      break;
	    }
	  }
	}

	/**
	 * Listener that fills the dialog from metadata artist, album and year, or blanks them when the
	 * metadata is null, and then opens dialog 2 itself without going through showTrackInfo.
	 */
	final class Audio179746$17
		implements TrackInfoListener
	{
		final Audio179746 owner;
	  final AudioItem item;

	  Audio179746$17(Audio179746 parent, AudioItem audioItem)
	  {
	    owner = parent;item = audioItem;
	  }

	  @Override
	  public final void onTrackInfo(TrackMetadata metadata)
	  {
	    owner.removeDialog(3);
	    owner.trackTitle = item.title;

	    if (metadata != null)
	    {
	    	owner.trackArtist = metadata.artist;
	    	owner.trackAlbum = metadata.album;
	    	owner.trackYear = metadata.year;
	    }
	    else
	    {
	    	owner.trackArtist = "";
	    	owner.trackAlbum = "";
	    	owner.trackYear = "";
	    }

		owner.trackShoutcast = "";

	    owner.trackDescription = item.description;
	    owner.showingTrackInfo = true;
	    owner.showDialog(2);
	    Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	  }
	}

	/**
	 * Opens dialog 2 with only the item's title and description, blanking the fetched fields, and
	 * logs the asset error.
	 */
	final class Audio179746$18
		implements Runnable
	{
		final Audio179746 owner;
	  final AudioItem item;

	  Audio179746$18(Audio179746 parent, AudioItem audioItem)
	  {
	    owner = parent; item = audioItem;
	  }

	  @Override
	  public final void run()
	  {
	    owner.removeDialog(3);
	    owner.trackTitle = item.title;
	    owner.trackArtist = "";
	    owner.trackAlbum = "";
	    owner.trackYear = "";
	    owner.trackShoutcast = "";
	    owner.trackDescription = item.description;
	    owner.showingTrackInfo = true;
	    owner.showDialog(2);
	    Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	  }
	}

	/**
	 * Removes the progress dialog and shows a toast that track info could not be read.
	 */
	static final class Audio179746$19 implements Runnable { final Audio179746 owner;

	  Audio179746$19(Audio179746 parent)
	  {
	    owner = parent; }  @Override public final void run() { owner.removeDialog(3);

	    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	  }
	}
}
