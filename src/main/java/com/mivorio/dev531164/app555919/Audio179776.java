/*
 * Runs an audio playlist screen: a RecyclerView of tracks, a music-controls bar and a seek bar,
 * all driven by a bound AudioService. The playlist is either built at once from string-array
 * resources through PlaylistExpander, or requested from the Audio179776_PlaylistManager service
 * with LOAD, EXPAND and SAVE intents; results come back as broadcasts to PlaylistManagerReceiver,
 * which installs the list, hands it to AudioService and redraws the adapter. Playback commands go
 * to AudioService as intents, and its state, position and title broadcasts feed
 * AudioServiceReceiver, which updates the seek bar, time labels, title and play/pause buttons.
 * Shuffle and repeat modes live in a shared-preferences file read by loadPlaylistMode and
 * loadRepeatMode. The service binding and the three receivers are set up in onStart and released
 * in onStop, so UI updates only flow while the activity is visible.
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

import com.mivorio.dev531164.app555919.AudioService.PlaybackState;
import com.mivorio.dev531164.app555919.CacheItem.CacheState;
import com.mivorio.dev531164.app555919.Playlist.AdvanceReason;
import com.mivorio.dev531164.app555919.Playlist.ExpandMode;
import com.mivorio.dev531164.app555919.Playlist.PlaylistExpander;
import com.mivorio.dev531164.app555919.Playlist.RepeatMode;
import com.mivorio.dev531164.app555919.Playlist.ShuffleMode;

public class Audio179776 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
  private static boolean firstLaunch = true;
  /**
   * Static, so one helper serves every instance of the activity; shouldShowAds asks it whether ads
   * are enabled for the "none" key.
   */
  private static AdHelper themeHelper = new AdHelper();

  /**
   * Last background colour passed to applyThemeColors other than -1; it is painted onto the
   * music_controls bar.
   */
  private int toolbarColor;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * Passed to AdsConfig.getAppName to build the fallback share text when no track label could be
   * made.
   */
  int stationIndex = -1;
  /**
   * True when the track resources need expanding through the playlist manager service; it decides
   * whether onCreate loads asynchronously, whether onStop saves the list and whether onRestart
   * reloads it, and it is kept in the saved-state bundle.
   */
  private boolean playlistExpandable;
  /**
   * When true, the next service connection or track-list refresh starts track 0 and then clears
   * the flag; onCreate resets it to false.
   */
  private boolean pendingPlaylistSync;

  private Playlist playlist;
  /**
   * Taken from the binder in onServiceConnected and dropped in onDestroy; almost every control
   * path checks it for null because commands can arrive before binding finishes.
   */
  private AudioService audioService;
  /**
   * Set by cacheServiceConnection; when it is null, the download and delete actions fall back to
   * sending intents to AudioCacheService.
   */
  private AudioCacheService audioCacheService;
  /**
   * serviceBound is set once the connection callback runs, serviceBindRequested as soon as
   * bindService is called; onStart checks both so a bind still in flight is not requested twice,
   * and onStop clears both after unbinding.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;
  private boolean cacheBound;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause clears it.
   */
  private boolean configurationRetained;
  private PlaylistLoader playlistTask;

  /**
   * Ringtone request in progress: code 1 ringtone, 2 notification, 3 alarm, plus the playlist
   * position. They survive the trip to the write-settings screen and the permission prompt; -1 in
   * either means nothing is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayerType streamType = PlayerType.STREAM;

  /**
   * Each of these flags gates both the context-menu entry and its handler, so a disabled sound
   * type can't be reached even from a stale menu item.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationSoundEnabled = false;
  private boolean alarmSoundEnabled = false;

  /**
   * shareActionEnabled controls the options-menu share action; shareEnabled controls the per-track
   * share entry in the context menu.
   */
  private boolean shareActionEnabled = true;
  private boolean shareEnabled = true;

  private ImageButton playButton;
  private ImageButton pauseButton;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  /**
   * Flipped by the blink timer on each tick so the current-time label alternates between visible
   * and invisible while paused.
   */
  private boolean labelVisible = false;
  /**
   * A single Toast is reused by showToast, so quick successive messages replace the text instead
   * of queuing several toasts.
   */
  private Toast toast = null;
  /**
   * Overwritten by applyThemeColor, which onCreate calls; primaryColor tints active controls and
   * secondaryColor tints inactive shuffle and repeat indicators.
   */
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;
  private TextView trackTitleView;
  private CacheSyncTask cacheSyncTask;

  /**
   * Inflated when dialog 2 is created and filled in by onPrepareDialog; onSaveInstanceState reads
   * its scroll position.
   */
  private View trackInfoView;
  /**
   * Contents of the track-info dialog. All of them are written to the saved-state bundle, so a
   * rotation reopens the dialog with the same text; a null or empty value hides that section.
   */
  int trackInfoScrollY;
  boolean showingTrackInfo;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched while progress dialog 3 is shown; it is parcelled on save so
   * onCreate knows a fetch was under way.
   */
  AudioItem pendingTrackItem;
  /**
   * Running info fetch; cancelled when the progress dialog is cancelled or the activity is
   * destroyed.
   */
  Cancellable trackInfoTask;
  /**
   * Compared with a track URI in isNewErrorPage to skip a second Shoutcast fetch; set by the error
   * callback for status -3 or -1. volatile makes a write from any thread visible to later reads.
   */
  volatile String lastBadHtml;

  /**
   * The refresh action item exists only after onCreateOptionsMenu, so progressRequested remembers
   * a spinner request made earlier and refreshPending decides whether the item is kept at all.
   */
  private MenuItem refreshMenuItem;
  private boolean refreshPending;
  private boolean progressRequested;

  /**
   * Last text given to setTrackTitle; saved across recreation and checked when playback stops to
   * decide whether to blank the title.
   */
  private String statusText;

  /**
   * Asks the playlist manager to read the saved JSON playlist; maxAge is how old that file may be
   * in milliseconds, and onCreate passes 86400000 (one day) or 0. The answer arrives as
   * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver expand the resources
   * instead.
   */
  private void startPlaylistLoad(long maxAge) {
    Intent intent = new Intent("com.mivorio.dev531164.app555919.Audio179776.PlaylistManager.action.LOAD", null, this, Audio179776_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179776_playlist.json");
    intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  //---- AudioList interfaces ----

  @Override
  public final void onItemClick(int pos) {
    // Negative positions, which the adapter can report for a row no longer bound, are ignored.
    if (pos >= 0) {
      playTrack(pos);
      Analytics.logEvent("Audio", "Play", "Audio179776");
    }
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, final int pos) {
    // The context menu encodes the action as the group id and the playlist position as the item
    // id; onContextItemSelected switches on the group (6 info, 1 ringtone, 2 notification, 3
    // alarm, 4 share). A null item still gets a header but no info entry.
    Playlist list = playlist;
    if (list != null && list.isValidIndex(pos)) {
      AudioItem item = playlist.getItem(pos);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // Ringtone needs a phone; hasTelephony also returns true when no TelephonyManager is
      // available.
      if (ringtoneEnabled && hasTelephony()) {
        menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
      }

      if (notificationSoundEnabled) {
        menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
      }

      if (alarmSoundEnabled) {
        menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (shareEnabled) {
        menu.add(4, pos, 0, R.string.audio_context_menu_share);
      }
    }
  }

  //---- Activity configuration ----

  @Override
  protected final void applyThemeColors(int backgroundColor, int foregroundColor) {
    // -1 means keep the current toolbar background; the foreground colour goes to applyThemeColor,
    // where -1 means resolve it from the toolbar theme.
    if (backgroundColor != -1) {
      toolbarColor = backgroundColor;
      LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }

    applyThemeColor(foregroundColor);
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
  protected final boolean shouldShowAds() {
    return themeHelper.isEnabled(this, "none");
  }

  @Override
  protected final void setContentLayout() {
    setContentView(R.layout.audio_main);
  }

  //---- Plumbing ----

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Request codes 1 to 3 come from playWithStoragePermission and match the sound type chosen. A
    // grant goes on to setTrackAsSound with the stored position; a denial does nothing, and every
    // outcome, including codes forwarded to super, clears the pending request.
    switch (requestCode) {
      case 1: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }

    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Code 50 is the system write-settings screen opened by requestSettingsPermission. If the
    // permission was granted the flow continues to the storage-permission step with the stored
    // request; otherwise the pending request is dropped. All results still go to super.
    switch (requestCode) {
      case 50:
        if (canWriteSettings()) {
          if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
            playWithStoragePermission(pendingRequestCode, pendingTrackIndex);
          }
        }
        else {
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
        }

        break;

      default:
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Saving the fetch item lets onCreate see that a fetch was running; the dialog manager
    // restores the progress dialog, whose onPrepareDialog restarts the fetch.
    if (pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }

    outState.putString("LastBad7Html", lastBadHtml);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll position is read only while the info dialog is open; onPrepareDialog scrolls back
    // to it after recreation.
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

    // Spinner and refresh flags are saved because the options menu is rebuilt after recreation and
    // needs them to restore the refresh item and its progress view.
    outState.putBoolean("StartProgressWhenActionReady", progressRequested);
    outState.putBoolean("NeedRefreshAction", refreshPending);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the activity is being recreated for a configuration change; onPause resets it.
    configurationRetained = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  //---- Audio dialogs ----

  @Override
  protected Dialog onCreateDialog(int id) {
    // Dialog 2 shows track info and dialog 3 is the progress dialog shown while info is fetched.
    // Closing dialog 2 by OK or by cancelling clears showingTrackInfo so a later save does not
    // reopen it.
    Dialog dialog = null;

    switch (id) {
      case 2:
        LayoutInflater vi = LayoutInflater.from(this);
        trackInfoView = vi.inflate(R.layout.audio_track_info, null);

        dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setCancelable(true)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int button) {
                  showingTrackInfo = false;
                }
              })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                  showingTrackInfo = false;
                }
              })
            .create();

        break;

      case 3:
        // Cancelling the progress dialog aborts the fetch, forgets the pending item and discards
        // the dialog instance, so a later request gets a fresh one.
        dialog = new ProgressDialog(this);
        ProgressDialog progressDialog = (ProgressDialog)dialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackItem = null;
              removeDialog(3);
            }
          }
        });

        break;

      default:
        dialog = super.onCreateDialog(id);
    }

    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    // showDialog calls this before each showing. Case 2 fills the views from the trackInfo fields;
    // case 3 is where the fetch for pendingTrackItem actually starts, so showing the progress
    // dialog is what launches the work.
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case 2:
        if (showingTrackInfo && trackInfoView != null) {
          TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (titleTextView != null) {
            // A missing title shows the no-title string instead of an empty header.
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
              titleTextView.setText(trackInfoTitle);
            }
            else {
              titleTextView.setText(getString(R.string.track_has_no_title));
            }
          }

          // Artist, album, year, Shoutcast and description all follow one pattern: heading,
          // divider line and text become VISIBLE together when the value is non-empty, and all
          // three become GONE otherwise, so no empty section is left behind.
          final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
          final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
          TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeadingView != null) {
              artistHeadingView.setVisibility(View.VISIBLE);
            }

            if (artistLineView != null) {
              artistLineView.setVisibility(View.VISIBLE);
            }

            if (artistTextView != null) {
              artistTextView.setText(trackInfoArtist);
              artistTextView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (artistHeadingView != null) {
              artistHeadingView.setVisibility(View.GONE);
            }

            if (artistLineView != null) {
              artistLineView.setVisibility(View.GONE);
            }

            if (artistTextView != null) {
              artistTextView.setVisibility(View.GONE);
            }
          }

          final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
          final View albumLineView = trackInfoView.findViewById(R.id.album_line);
          TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeadingView != null) {
              albumHeadingView.setVisibility(View.VISIBLE);
            }

            if (albumLineView != null) {
              albumLineView.setVisibility(View.VISIBLE);
            }

            if (albumTextView != null) {
              albumTextView.setText(trackInfoAlbum);
              albumTextView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (albumHeadingView != null) {
              albumHeadingView.setVisibility(View.GONE);
            }

            if (albumLineView != null) {
              albumLineView.setVisibility(View.GONE);
            }

            if (albumTextView != null) {
              albumTextView.setVisibility(View.GONE);
            }
          }

          final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
          final View yearLineView = trackInfoView.findViewById(R.id.year_line);
          TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeadingView != null) {
              yearHeadingView.setVisibility(View.VISIBLE);
            }

            if (yearLineView != null) {
              yearLineView.setVisibility(View.VISIBLE);
            }

            if (yearTextView != null) {
              yearTextView.setText(trackInfoYear);
              yearTextView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (yearHeadingView != null) {
              yearHeadingView.setVisibility(View.GONE);
            }

            if (yearLineView != null) {
              yearLineView.setVisibility(View.GONE);
            }

            if (yearTextView != null) {
              yearTextView.setVisibility(View.GONE);
            }
          }

          final View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
          final View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeadingView != null) {
              shoutcastHeadingView.setVisibility(View.VISIBLE);
            }

            if (shoutcastLineView != null) {
              shoutcastLineView.setVisibility(View.VISIBLE);
            }

            if (shoutcastTextView != null) {
              shoutcastTextView.setText(trackInfoShoutcast);
              shoutcastTextView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (shoutcastHeadingView != null) {
              shoutcastHeadingView.setVisibility(View.GONE);
            }

            if (shoutcastLineView != null) {
              shoutcastLineView.setVisibility(View.GONE);
            }

            if (shoutcastTextView != null) {
              shoutcastTextView.setVisibility(View.GONE);
            }
          }

          final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
          final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeadingView != null) {
              descriptionHeadingView.setVisibility(View.VISIBLE);
            }

            if (descriptionLineView != null) {
              descriptionLineView.setVisibility(View.VISIBLE);
            }

            if (descriptionTextView != null) {
              descriptionTextView.setText(trackInfoDescription);
              descriptionTextView.setVisibility(View.VISIBLE);

              // The restore is posted so it runs after the pending layout pass, when the
              // ScrollView has content to scroll to; only the description section restores the
              // position.
              final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
          else {
            if (descriptionHeadingView != null) {
              descriptionHeadingView.setVisibility(View.GONE);
            }

            if (descriptionLineView != null) {
              descriptionLineView.setVisibility(View.GONE);
            }

            if (descriptionTextView != null) {
              descriptionTextView.setVisibility(View.GONE);
            }
          }
        }

        break;

      case 3:
        // Three fetch paths: a live stream queries Shoutcast metadata with MetadataFetchTask,
        // unless its URI equals lastBadHtml, in which case it is shown without metadata; an asset
        // is read through AssetInfoTask from an asset file descriptor; anything else goes to
        // StreamInfoTask with the URI.
        AudioItem item = pendingTrackItem;
        if (item != null) {
          if (item.type.isLiveStream()) {
            if (isNewErrorPage(item.uri)) {
              pendingTrackItem = item;
              TrackInfoListener callback = new TrackInfoListener() {
                @Override
                public void onTrackInfo(final TrackMetadata metadata) {
                  onShoutcastInfoLoaded(item, metadata);
                }
              };

              MetadataFetchTask task = new MetadataFetchTask(callback);
              trackInfoTask = task;
              task.execute(item.uri);
            }
            else {
              // Shows the station at once with empty metadata rather than fetching again.
              onShoutcastInfoLoaded(item, TrackMetadata.empty());
            }
          }
          else {
            pendingTrackItem = item;
            TrackInfoListener callback = new TrackInfoListener() {
              @Override
              public void onTrackInfo(final TrackMetadata metadata) {
                // The callback treats null metadata as empty and clears the task fields at once;
                // the dialog work is posted to handler, which was created on the main thread, so
                // it runs there whichever thread the task calls back on.
                final AudioItem requestItem = item;
                final TrackMetadata tags = metadata != null ? metadata : TrackMetadata.empty();
                final String album = tags.album, artist = tags.artist, year = tags.year;
                trackInfoTask = null;
                pendingTrackItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(3);

                      trackInfoTitle = requestItem.title;
                      trackInfoDescription = requestItem.description;
                      // A new track always opens the info dialog scrolled to the top.
                      trackInfoScrollY = 0;
                      trackInfoAlbum = album != null ? album : "";
                      trackInfoArtist = artist != null ? artist : "";
                      trackInfoYear = year != null ? year : "";
                      trackInfoShoutcast = "";

                      showingTrackInfo = true;
                      showDialog(2);
                    }
                  });
                }
              }
            };

            if (item.isAsset()) {
              AssetInfoTask task = new AssetInfoTask(callback);
              trackInfoTask = task;
              try {
                // Assets sit under the playlist folder: folder "music" and URI "a.mp3" open
                // "music/a.mp3"; a null or empty folder leaves the URI as the asset path.
                String filename = item.uri;
                String folder = playlist != null ? playlist.folder : null;
                if (folder != null && !"".equals(folder)) {
                  filename = folder + "/" + filename;
                }

                AssetFileDescriptor afd = getAssets().openFd(filename);
                task.execute(afd);
              }
              catch (IOException e) {
                e.printStackTrace();
                trackInfoTask = null;
                pendingTrackItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(3);
                      Toast.makeText(Audio179776.this,
                               R.string.error_could_not_get_selected_item,
                               Toast.LENGTH_SHORT).show();
                    }
                  });
                }
              }
            }
            else {
              StreamInfoTask task = new StreamInfoTask(callback);
              trackInfoTask = task;
              task.execute(item.uri);
            }
          }
        }
        else {
          // Without an item there is nothing to fetch, so the progress dialog is dismissed and an
          // error is shown and logged.
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(3);
                Toast.makeText(Audio179776.this,
                               R.string.error_could_not_get_selected_item,
                               Toast.LENGTH_SHORT).show();
              }
            });
          }

          Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
        break;
    }
  }

  /**
   * Builds the info dialog for a live stream. The task fields are cleared at once, while the text
   * work is posted to the main thread because this is called from the fetch callback.
   */
  private void onShoutcastInfoLoaded(final AudioItem item, final TrackMetadata metadata) {
    trackInfoTask = null;
    pendingTrackItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);

          // Metadata that is null or the empty() value gives a title-only dialog with no Shoutcast
          // block.
          if (metadata != null && metadata != TrackMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
              // Example: station "Radio X" and song "Tune" give "Radio X", a blank line, then
              // "Tune", using the platform line separator.
              trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
            }
            else {
              trackInfoTitle = item.title;
            }

            StringBuilder builder = new StringBuilder();
            // Status 0 is shown as offline and any other value as online; the listener counts and
            // bitrate follow, one per line.
            builder.append(metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
            builder.append(newline);
            builder.append(getString(R.string.metadata_current_listeners,
                                     metadata.currentListeners, metadata.uniqueListeners));
            builder.append(newline);
            builder.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
            builder.append(newline);
            builder.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
            builder.append(newline);
            builder.append(getString(R.string.metadata_bitrate, metadata.bitrate));
            trackInfoShoutcast = builder.toString();
          }
          else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }

          // Streams carry no tag fields, so they are blanked to keep the previous track's artist,
          // album and year from showing.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          // The analytics label depends on whether the URI equals lastBadHtml at the moment the
          // dialog opens.
          if (isNewErrorPage(item.uri)) {
            Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
          }
          else {
            Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
          }
        }
      });
    }
  }

  @Override
  protected void onPause() {
    // Persists the list scroll position and player state each time the activity leaves the
    // foreground.
    super.onPause();
    savePlaybackPosition();
    configurationRetained = false;
  }

  //---- Options menu preferences ----

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Runs each time the menu opens, so the radio items always reflect the stored modes:
    // SEQUENTIAL checks "off" and any other shuffle mode checks "on".
    MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
    if (submenuItem != null) {
      SubMenu submenu = submenuItem.getSubMenu();
      if (submenu != null) {
        ShuffleMode mode = loadPlaylistMode();
        int id = mode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem option = submenu.findItem(id);
        if (option != null) {
          option.setChecked(true);
        }
      }
    }

    submenuItem = menu.findItem(R.id.repeat_mode);
    if (submenuItem != null) {
      SubMenu submenu = submenuItem.getSubMenu();
      if (submenu != null) {
        RepeatMode mode = loadRepeatMode();
        int id;
        switch (mode) {
          // The default label shares the OFF branch, so an unexpected mode shows "repeat off".
          default:
          case OFF: id = R.id.repeat_mode_off; break;
          case ONE_TRACK: id = R.id.repeat_mode_single; break;
          case ALL_TRACKS: id = R.id.repeat_mode_all; break;
        }

        MenuItem option = submenu.findItem(id);
        if (option != null) {
          option.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // The share item is shown as an action or removed; the refresh item stays only while
    // refreshPending is set. A spinner request made before the menu existed is applied now that
    // refreshMenuItem is available.
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareActionEnabled) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    if (refreshPending) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressRequested) {
        showProgressIndicator();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.createOptionsMenu(inflater, menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = false;

    switch (item.getItemId()) {
      case R.id.share:
        String message = "";
        // When the service has a prepared track, the text is "listening to" plus its title,
        // followed by the URI for remote items; otherwise the playlist's current item is
        // formatted, and if both give nothing the app name is used.
        if (audioService != null && audioService.isPrepared()) {
          String title = audioService.getNowPlayingText();
          // The no-track placeholder is not worth sharing and is skipped.
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            message = getString(R.string.listening_to, title);
          }

          AudioItem current = audioService.getCurrentItem();
          if (current != null && current.isRemote()) {
            if (message.length() > 0) {
              message += " ";
            }

            message += current.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
          AudioItem selected = playlist.getCurrentItem();
          message = formatTrackLabel(selected);
        }

        if (message.length() == 0) {
          message = getString(R.string.listening_to,
                              AdsConfig.getAppName(this, stationIndex));
        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(sendIntent);

        result = true;

        break;

      case R.id.stop:
        AudioService service = audioService;
        if (service != null) {
          Intent stopIntent = new Intent(service.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }

        result = true;
        break;

      case R.id.refresh:
        // The scroll position is saved before expanding so the rebuilt list can scroll back to it
        // in refreshTrackList.
        savePlaybackPosition();
        expandPlaylist();
        Analytics.logEvent("Audio", "Refresh", "Audio179776");
        Analytics.logEvent("Audio", "Refresh", null);
        result = true;
        break;

      case R.id.shuffle_mode_on:
        setPlaylistMode(ShuffleMode.SHUFFLE, null);
        break;

      case R.id.shuffle_mode_off:
        setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
        break;

      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(RepeatMode.OFF, null);
          result = true;
        }

        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ONE_TRACK, null);
          result = true;
        }

        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
          result = true;
        }

        break;

      // This build has no current-track navigation and always answers with a toast.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        result = true;
        break;
    }

    return result || super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int pos = item.getItemId();
    if (pos != -1) {
      Intent intent;

      switch (item.getGroupId()) {
        case 1:
          // Sound types 1 to 3 need the write-settings permission first: if granted, the flow
          // moves to the storage step, otherwise a confirm dialog leads to the settings screen and
          // onActivityResult resumes it.
          if (ringtoneEnabled) {
            if (canWriteSettings()) {
              playWithStoragePermission(1, pos);
            }
            else {
              requestSettingsPermission(1, pos);
            }
          }

          break;

        case 2:
          if (notificationSoundEnabled) {
            if (canWriteSettings()) {
              playWithStoragePermission(2, pos);
            }
            else {
              requestSettingsPermission(2, pos);
            }
          }

          break;

        case 3:
          if (alarmSoundEnabled) {
            if (canWriteSettings()) {
              playWithStoragePermission(3, pos);
            }
            else {
              requestSettingsPermission(3, pos);
            }
          }

          break;

        // Shares the formatted label of the long-pressed track, with toasts for a missing item or
        // missing playlist.
        case 4:
          if (shareEnabled) {
            intent = null;
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(pos);
              if (audioItem != null) {
                String message = formatTrackLabel(audioItem);
                if (message.length() == 0) {
                  message = getString(R.string.listening_to,
                                      AdsConfig.getAppName(this, stationIndex));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
              }
              else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            }
            else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if (intent != null) {
              startActivity(intent);
            }
          }

          break;

        // Storing the item and showing dialog 3 starts the fetch from onPrepareDialog.
        case 6: {
          Playlist list = playlist;
          if (list != null) {
            AudioItem audioItem = list.getItem(pos);
            if (audioItem != null) {
              audioItem.type.isLiveStream();
              pendingTrackItem = audioItem;
              showDialog(3);
            }
          }

          break;
        }

        // Groups 11 and 12 both download a non-live, downloadable track, 11 with autoplay and 12
        // without; a bound cache service is called directly, otherwise an intent starts
        // AudioCacheService.
        case 11: {
          Playlist list = playlist;
          if (list != null) {
            AudioItem audioItem = playlist.getItem(pos);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.download(audioItem.uri, false, true);
              }
              else {
                intent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.mivorio.dev531164.app555919.extra.AUTOPLAY", true);
                startService(intent);
              }

              Analytics.logEvent("Audio", "Play", "Audio179776");
            }
          }

          break;
        }

        case 12: {
          Playlist list = playlist;
          if (list != null) {
            AudioItem audioItem = playlist.getItem(pos);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.download(audioItem.uri, false, false);
              }
              else {
                intent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.mivorio.dev531164.app555919.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }

          break;
        }

        // Cancelling needs the bound cache service; there is no intent fallback.
        case 13: {
          Playlist list = playlist;
          if (list != null && audioCacheService != null) {
            AudioItem audioItem = playlist.getItem(pos);
            if (audioItem != null) {
              audioCacheService.cancelDownload(audioItem.uri);
            }
          }

          break;
        }

        case 14:
          playTrack(pos);
          Analytics.logEvent("Audio", "Play", "Audio179776");
          break;

        case 15:
          playTrack(pos);
          Analytics.logEvent("Audio", "Play", "Audio179776");
          break;

        // Pause (16) and stop (17) act only when the service holds this playlist and the position
        // is its current track; retries are reset and autoplay turned off before the command
        // intent is sent.
        case 16: {
          AudioService service = audioService;
          Playlist list = playlist;
          if (service != null && list != null && list.isSameAs(service.getPlaylist()) && list.isCurrentIndex(pos)) {
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }

          break;
        }

        case 17: {
          AudioService service = audioService;
          Playlist list = playlist;
          if (service != null && list != null && list.isSameAs(service.getPlaylist()) && list.isCurrentIndex(pos)) {
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }

          break;
        }

        // Restart from the start: for the service's current track it also seeks playback to 0; in
        // both paths the cached progress for the URI is reset when the cache service is bound, and
        // the list is redrawn only if something changed.
        case 18: {
          AudioService service = audioService;
          Playlist list = playlist;
          if (service != null && list != null) {
            boolean refreshList = false;
            if (list.isSameAs(service.getPlaylist()) && list.isCurrentIndex(pos)) {
              audioService.retryCount = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if (audioCacheService != null) {
                audioCacheService.setItemProgress(list.getUri(pos), 0);
              }

              refreshList = true;
            }
            else if (audioCacheService != null) {
              audioCacheService.setItemProgress(list.getUri(pos), 0);
              refreshList = true;
            }

            if (refreshList) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }

          break;
        }

        // Deletes the cached copy of the track, directly or through a DELETE intent when the cache
        // service is not bound.
        case 19: {
          Playlist list = playlist;
          if (list != null) {
            AudioItem audioItem = playlist.getItem(pos);
            if (audioItem != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteItem(audioItem.uri);
              }
              else {
                intent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", audioItem.uri);
                startService(intent);
              }
            }
          }

          break;
        }

        default:
          return super.onContextItemSelected(item);
      }

      // Any handled group consumes the event.
      return true;
    }

    return super.onContextItemSelected(item);
  }

  //---- Main ----

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setActivityTitle(R.string.Audio179776_activity_title);

    // setInflatedId(View.NO_ID) lets the inflated root keep the id from its layout, which
    // applyThemeColors later looks up as music_controls.
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // All control buttons share this activity as click listener; onClick dispatches by view id.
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

    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }

    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    // The adapter is attached later by refreshTrackList once a playlist exists.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Do initial song list load here
    boolean shouldExpand = false;
    // Restores dialog, fetch and status state. shouldExpand first records whether an info dialog
    // or a fetch was in progress.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      shouldExpand = showingTrackInfo || (pendingTrackItem != null);

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // Reapplies the last status text to the title view.
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      progressRequested = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    pendingPlaylistSync = false;

    boolean shouldRefresh = true;
    // If the manager service is already loading, another load is not started and the result
    // arrives by broadcast. Otherwise shouldExpand becomes true only when neither a dialog nor a
    // fetch was active: a fresh launch loads with a one-day maximum age, while recreation during a
    // dialog passes 0.
    if (!Audio179776_PlaylistManager.isLoading(this)) {
      shouldExpand = !showingTrackInfo && !shouldExpand;
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio179776_track_types,
                                                  R.array.Audio179776_track_files);
      if (playlistExpandable) {
        refreshPending = true;
        startPlaylistLoad(shouldExpand ? 86400000 : 0);
      }
      else {
        // A list that needs no expansion is built synchronously from the resource arrays with the
        // stored modes and shown right away.
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.path = "Audio179776/playlist_555919_531164_179776";
        expander = expander.fromResources(this, R.array.Audio179776_track_files,
                                    R.array.Audio179776_track_titles,
                                    R.array.Audio179776_track_descriptions,
                                    R.array.Audio179776_track_types);
        expander.expandMode = ExpandMode.AUTOMATIC;
        expander.shuffleMode = loadPlaylistMode();
        expander.repeatMode = loadRepeatMode();
        expander.activityClassName = getClass().getName();
        playlist = expander.build();
        refreshTrackList();
      }

      shouldRefresh = false;
    }
    else if (savedInstanceState == null) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio179776_track_types,
                                                  R.array.Audio179776_track_files);
      refreshPending = playlistExpandable;
    }

    // Shows the spinner if the manager is busy expanding; it is queued until the menu exists.
    if (shouldRefresh && Audio179776_PlaylistManager.isExpanding(this)) {
      showProgressIndicator();
    }

    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // -1 makes applyThemeColor resolve the colours from the toolbar theme.
    applyThemeColor(-1);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void onDestroy() {
    // Cancels any running info fetch and stops the blink timer; the service binding and receivers
    // are released earlier, in onStop.
    super.onDestroy();

    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    pendingTrackItem = null;
    if (blinkTimer != null) {
      blinkTimer.stop();
    }
    audioService = null;
  }

  @Override
  protected void onStart() {
    super.onStart();

    streamType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !serviceBindRequested) {
      serviceBindRequested = true;
      Class<?> serviceClass = AudioService.class;
      Intent intent = new Intent("com.mivorio.dev531164.app555919.audio.action.START", null, this, serviceClass);
      intent.putExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
      bindService(intent, serviceConnection, BIND_AUTO_CREATE);
    }

    // Each receiver is created and registered only when its field is null; onStop unregisters and
    // nulls them, so they are active only while started.
    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531164.app555919.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.mivorio.dev531164.app555919.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.mivorio.dev531164.app555919.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.mivorio.dev531164.app555919.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.mivorio.dev531164.app555919.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      AudioServiceReceiver receiver = new AudioServiceReceiver();
      audioServiceReceiver = receiver;
      if (receiver != null) {
        registerAppReceiver(receiver, intentFilter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.mivorio.dev531164.app555919.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      SetRingtoneReceiver receiver = new SetRingtoneReceiver();
      setRingtoneReceiver = receiver;
      if (receiver != null) {
        registerAppReceiver(receiver, intentFilter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531164.app555919.Audio179776.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.mivorio.dev531164.app555919.Audio179776.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.mivorio.dev531164.app555919.Audio179776.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.mivorio.dev531164.app555919.Audio179776.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.mivorio.dev531164.app555919.Audio179776.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      PlaylistManagerReceiver receiver = new PlaylistManagerReceiver();
      playlistManagerReceiver = receiver;
      if (receiver != null) {
        registerAppReceiver(receiver, intentFilter);
      }
    }

    // The service may not be bound yet, in which case this only disables the seek bar; the
    // connection callback syncs again.
    syncWithService();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // Expandable playlists are written back on stop unless the manager is already saving.
    if (playlistExpandable && !Audio179776_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Binding and all three receivers are released so no broadcast reaches a stopped activity.
    if (serviceBound) {
      unbindService(serviceConnection);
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

    // Clearing the cached title view makes the next syncWithService reload the title from the
    // service, because it sets the title only when the view field is null.
    trackTitleView = null;
    seekBar = null;

    hideProgressIndicator();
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
  protected void onRestart() {
    // For expandable lists, the manager status decides the work: EXPANDED re-expands the
    // resources, SAVED reloads the file with a one-day maximum age, and any other status leaves
    // the list alone.
    super.onRestart();

    if (playlistExpandable) {
      AdManager.refresh();

      PlaylistStatus status = Audio179776_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        startPlaylistLoad(86400000);
      }
    }
  }

  //---- Buttons ----

  @Override
  public void onClick(View v) {
    // Play hands the current playlist to the service and plays its current index, or 0 without a
    // playlist. Prev and next go to the service when it holds this playlist; otherwise only the
    // local cursor moves and the list is redrawn.
    if (v != null) {
      Intent intent;
      int id = v.getId();
      if (id == R.id.play) {
        AudioService service = audioService;
        if (service != null) {
          service.setPlaylist(playlist);
          service.retryCount = 0;
          intent = new Intent(service.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
          startService(intent);

          Analytics.logEvent("Audio", "Play", "Audio179776");
        }
      }
      else if (id == R.id.pause) {
        AudioService service = audioService;
        if (service != null) {
          intent = new Intent(service.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.stop) {
        AudioService service = audioService;
        if (service != null) {
          intent = new Intent(service.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.prev) {
        if (isServicePlayingPlaylist()) {
          intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else {
          Playlist list = playlist;
          if (list != null) {
            list.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (id == R.id.next) {
        if (isServicePlayingPlaylist()) {
          intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else {
          Playlist list = playlist;
          if (list != null) {
            list.next(AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (id == R.id.indicator_shuffle) {
        // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF to ONE_TRACK to
        // ALL_TRACKS and back to OFF, each with a toast.
        ShuffleMode mode = loadPlaylistMode();
        if (mode == ShuffleMode.SEQUENTIAL) {
          setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else {
          setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat) {
        RepeatMode mode = loadRepeatMode();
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

  //---- Service connection ----

  private void syncWithService() {
    // Refreshes the seek bar and labels from the service. The bar is enabled only when the service
    // holds this playlist; its range is the track duration, a position or duration of -1 shows
    // "0:00", and the once-a-second updater is started only while playing.
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isServicePlayingPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
          int max = audioService.getDuration();
          seekBar.setMax(max);
          if (trackTitleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
          else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }

          int duration = audioService.getDuration();
          if (duration != -1) {
            setTotalTimeText(TimeFormatter.format(duration));
          }
          else {
            setTotalTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
        else {
          seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
              if (fromUser && audioService != null) {
                if (isServicePlayingPlaylist()) {
                  audioService.seekTo(progress);
                }

                setCurrentTimeText(TimeFormatter.format(progress));
              }
            }
          });

        updatePlayControls(audioService.isPlaying());
      }
      else {
        seekBar.setEnabled(false);
      }
    }
  }

  /**
   * When the binding completes, it stores the service, syncs the UI, starts blinking if paused and
   * reconciles playlists: a non-empty service list equal to ours replaces our instance so both
   * share one cursor; otherwise our list is handed to the service.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      audioService = (AudioService)((ServiceBinder) service).serviceRef.get();
      serviceBound = true;

      syncWithService();

      if (audioService.getState() == PlaybackState.Paused) {
        if (blinkTimer != null) {
          blinkTimer.start();
        }
      }

      Playlist list = playlist;
      if (list != null) {
        AudioService boundService = audioService;
        if (boundService != null) {
          Playlist servicePlaylist = boundService.getPlaylist();
          if (servicePlaylist != null && servicePlaylist.size() != 0) {
            if (list.isSameAs(servicePlaylist)) {
              // The service's instance becomes the shared one, so index changes on either side are
              // seen by both.
              playlist = servicePlaylist;
              boundService.retryCount = 0;
              boundService.setAutoPlay(false);

              PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
              if (adapter != null) {
                adapter.setPlaylist(servicePlaylist);
              }
            }
          }
          else {
            boundService.setPlaylist(playlist);
            boundService.retryCount = 0;
            boundService.setAutoPlay(false);
          }

          // A deferred "play first track" request is carried out once both a service and a
          // playlist exist.
          if (pendingPlaylistSync) {
            playTrack(0);
            pendingPlaylistSync = false;
          }
        }
      }

      updateShuffleButton(loadPlaylistMode());
      updateRepeatButton(loadRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Only the bound flag is cleared; audioService keeps its last reference.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // After storing the cache service, it asks it to play from the activity's cache data file.
      audioCacheService = (AudioCacheService)((ServiceBinder) service).serviceRef.get();
      cacheBound = true;

      audioCacheService.requestPlay("Audio179776_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      playlistTask = null;
    }
  };

  //---- Track position stuff ----

  private Runnable progressUpdater = new Runnable() {
    // Runs on the seek bar's message queue once a second, updating the bar and label, and
    // reschedules itself only while the service is playing, so it stops on its own after a pause
    // or stop.
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
          else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  //---- Playlist stuff ----

  private void playTrack(int index) {
    // Moves the local cursor first; the track is sent to the service only if the adapter has an
    // item at that index and a service exists.
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }

    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.retryCount = 0;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX", index);
      startService(intent);
      // Nulling the title view makes the following sync reload the title for the new track.
      trackTitleView = null;
      // When not bound, the play intent itself is used to bind, and the connection callback
      // performs the sync.
      if (!serviceBound) {
        serviceBindRequested = true;
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
      }
      else {
        syncWithService();
      }
    }
  }

  private void syncServicePlaylist(Playlist loadedList) {
    // Prepares a freshly loaded list to replace the service's one. If the service plays a
    // different playlist entirely, it is left alone; otherwise its current track and player state
    // are carried over before the loaded list is handed to the service.
    if (audioService != null && loadedList != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        if (!servicePlaylist.matches(playlist)) {
          if (!servicePlaylist.isSameAs(loadedList)) {
            return;
          }

          // Carry the service's current track over to the loaded playlist
          int index = servicePlaylist.getCurrentIndex();
          // The service's index is trusted only if it still points at the item actually playing;
          // otherwise the item is looked up in the loaded list, first as an item and then by URI.
          // Example: index 3 holds "b.mp3" but "c.mp3" is playing at position 5 of the loaded
          // list, so the loaded list's current index becomes 5.
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem current = audioService.getCurrentItem();
            if (current != null) {
              index = loadedList.indexOf(current);
              if (index == -1) {
                index = loadedList.indexOfUri(current.uri);
              }
            }
            else {
              index = -1;
            }
          }

          if (loadedList.isValidIndex(index)) {
            loadedList.setCurrentIndex(index);
          }
        }

        loadedList.playerState = audioService.getState();
      }

      audioService.setPlaylist(loadedList);
      audioService.retryCount = 0;
    }
  }

  private void expandPlaylist() {
    // The manager takes its starting playlist from the static setCurrentPlaylist, built without
    // fromResources and carrying only path, modes and activity class; the intent names the
    // resource arrays to expand and asks for a save afterwards. The spinner stays until
    // PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
    Intent intent = new Intent("com.mivorio.dev531164.app555919.Audio179776.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio179776_PlaylistManager.class);
    PlaylistExpander expander = new PlaylistExpander(this);
    expander.path = "Audio179776/playlist_555919_531164_179776";
    expander.expandMode = ExpandMode.AUTOMATIC;
    expander.shuffleMode = loadPlaylistMode();
    expander.repeatMode = loadRepeatMode();
    expander.activityClassName = getClass().getName();
    Audio179776_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio179776_track_files);
    intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio179776_track_titles);
    intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio179776_track_descriptions);
    intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio179776_track_types);
    intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179776_playlist.json");
    intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showProgressIndicator();
  }

  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev531164.app555919.Audio179776.PlaylistManager.action.SAVE", null, this, Audio179776_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179776_playlist.json");
    // The manager reads the list to save from this static slot, so it must be set before the SAVE
    // intent is sent.
    Audio179776_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void refreshTrackList() {
    // The adapter is created on the first call and reused after that. The list scrolls to the
    // saved row, and a pending sync starts track 0 if the service is stopped, or paused on another
    // playlist; the flag is cleared either way.
    if (recyclerView != null) {
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter == null) {
        adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio179776);
        recyclerView.setAdapter(adapter);
      }
      else {
        PlaylistAdapter audioListAdapter = (PlaylistAdapter)adapter;
        if (audioListAdapter != null) {
          audioListAdapter.setPlaylist(playlist);
        }
      }

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        int visiblePos = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(visiblePos);
        }
      }

      if (pendingPlaylistSync && playlist != null && audioService != null) {
        boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
          playTrack(0);
        }

        pendingPlaylistSync = false;
      }
    }
  }

  private boolean isServicePlayingPlaylist() {
    // Means the service holds a playlist isSameAs ours, whether or not audio is playing.
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  private void savePlaybackPosition() {
    if (layoutManager != null) {
      // The first fully visible row, or 0 when none is, goes to the activity's private preferences
      // with the player state name and current index; commit writes synchronously.
      int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (pos == -1) {
        pos = 0;
      }

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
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

  //---- Playlist mode stuff ----

  private RepeatMode loadRepeatMode() {
    // The preferences file is shared with setRepeatMode and defaults to OFF. valueOf never returns
    // null, so the playlist, service and OFF fallbacks apply only when no preferences object is
    // returned; an unknown stored name makes valueOf throw.
    RepeatMode mode = null;
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }

    if (mode == null) {
      Playlist list = playlist;
      if (list != null) {
        mode = list.repeatMode;
      }
      else if (audioService != null) {
        mode = audioService.getRepeatMode();
      }
      else {
        mode = RepeatMode.OFF;
      }
    }

    return mode;
  }

  private ShuffleMode loadPlaylistMode() {
    // Same scheme as loadRepeatMode, with SEQUENTIAL as the default.
    ShuffleMode mode = null;
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
    }

    if (mode == null) {
      Playlist list = playlist;
      if (list != null) {
        mode = list.shuffleMode;
      }
      else if (audioService != null) {
        mode = audioService.getShuffleMode();
      }
      else {
        mode = ShuffleMode.SEQUENTIAL;
      }
    }

    return mode;
  }

  private void updateShuffleButton(ShuffleMode mode) {
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      // SEQUENTIAL and unknown modes reset the icon and use the inactive colour; SHUFFLE only
      // changes the tint to the active colour.
      switch (mode) {
        case SEQUENTIAL:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;

        case SHUFFLE:
          shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private void updateRepeatButton(RepeatMode mode) {
    ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      // ONE_TRACK uses the repeat-one icon; ALL_TRACKS keeps the normal icon in the active colour,
      // and OFF uses the inactive colour.
      switch (mode) {
        case OFF:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private void setPlaylistMode(ShuffleMode shuffle, String message) {
    // The local list is reshuffled when shuffle turns on. The service's list is reshuffled only if
    // its order differs from the local one, so a shared or identical list keeps the order just
    // produced. The mode is then persisted and announced.
    Playlist list = playlist;
    if (list != null) {
      list.shuffleMode = shuffle;
      if (shuffle == ShuffleMode.SHUFFLE) {
        list.shuffle();
      }
    }

    list = null;
    AudioService service = audioService;
    if (service != null) {
      list = service.getPlaylist();
    }

    if (list != null) {
      list.shuffleMode = shuffle;
      if (shuffle == ShuffleMode.SHUFFLE) {
        if (playlist != null) {
          if (!list.hasSameOrder(playlist)) {
            list.shuffle();
          }
        }
        else {
          list.shuffle();
        }
      }
    }

    updateShuffleButton(shuffle);
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffle.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private void setRepeatMode(RepeatMode repeat, String message) {
    // Both the service and the local list get the mode, so the current and any later handover of
    // the playlist agree; the preference makes it survive restarts.
    AudioService service = audioService;
    if (service != null) {
      service.setRepeatMode(repeat);
    }

    Playlist list = playlist;
    if (list != null) {
      list.repeatMode = repeat;
    }

    updateRepeatButton(repeat);
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeat.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private boolean isCacheFilePresent(String uri) {
    // True only with a bound cache service, a non-empty URI and an existing file at the cache path
    // for that URI.
    return audioCacheService != null && uri != null && uri.length() > 0
           && new File(audioCacheService.getPath(uri)).exists();
  }

  //---- Ringtone downloading and setting ----

  private void requestSettingsPermission(int requestCode, int trackIndex) {
    // Stores the pending request, then OK opens the system write-settings screen for this package
    // with code 50; the other button or cancelling drops the request.
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
                      new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int button) {
                          switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                              intent.setData(Uri.parse("package:com.mivorio.dev531164.app555919"));
                              startActivityForResult(intent, 50);
                              break;

                            default:
                              pendingRequestCode = -1;
                              pendingTrackIndex = -1;
                              break;
                          }
                        }
                      },
                      new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                          pendingRequestCode = -1;
                          pendingTrackIndex = -1;
                        }
                      });
  }

  private void playWithStoragePermission(int requestCode, int trackIndex) {
    // With storage permission already granted, the sound is set at once and the pending state
    // cleared. Otherwise, after an earlier denial a rationale dialog comes first; else the system
    // prompt appears directly. The permission request code equals the sound code so the result
    // handler knows the type.
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;

    if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
                          new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                              switch (button) {
                                case DialogInterface.BUTTON_POSITIVE:
                                  ActivityCompat.requestPermissions(Audio179776.this,
                                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                    pendingRequestCode);
                                  break;

                                default:
                                  pendingRequestCode = -1;
                                  pendingTrackIndex = -1;
                                  break;
                              }
                            }
                          },
                          new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                              pendingRequestCode = -1;
                              pendingTrackIndex = -1;
                            }
                          });
      }
      else {
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
      }
    }
    else {
      switch (requestCode) {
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

      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  private void setTrackAsSound(int pos, int type) {
    // Checks in order: external storage mounted, playlist present, valid index with an item, not a
    // live stream, and a phone for ringtones; each failure shows its own toast. On success
    // SetRingtoneService receives the item, the playlist folder and the sound type.
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      AudioItem audioItem = null;
      Playlist list = playlist;
      if (list != null) {
        if (list.isValidIndex(pos)) {
          audioItem = list.getItem(pos);
        }

        if (audioItem != null) {
          if (!audioItem.type.isLiveStream()) {
            if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_ITEM", audioItem);
              intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_FOLDER", list.folder);
              intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_TYPE", type);
              startService(intent);
            }
            else {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                             Toast.LENGTH_LONG).show();
            }
          }
          else {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                           Toast.LENGTH_LONG).show();
          }
        }
        else {
          Toast.makeText(this,
                         R.string.error_could_not_get_selected_item,
                         Toast.LENGTH_LONG).show();
        }

      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
            .show();
      }
    }
    else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  private String getSoundTypeName(int soundType) {
    // Only the three RingtoneManager types are accepted; any other value throws.
    String result = null;

    switch (soundType) {
      case RingtoneManager.TYPE_RINGTONE:
        result = getString(R.string.ringtone); break;
      case RingtoneManager.TYPE_NOTIFICATION:
        result = getString(R.string.notification_sound); break;
      case RingtoneManager.TYPE_ALARM:
        result = getString(R.string.alarm_sound); break;
      default:
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }

    return result;
  }

  //---- Receivers and handlers ----

  private final Handler handler = new Handler();
  private int lastRotation = -1;

  /**
   * While paused, each tick flips the current-time label: with labelVisible false, the first tick
   * hides it and sets the flag, the next shows it again. Other states stop the timer and force the
   * label visible.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        if (labelVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        }
        else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }

        labelVisible = !labelVisible;
      }
    }
  });

  /**
   * Every broadcast is ignored unless the service holds this activity's playlist, so another
   * playlist's playback does not change this screen.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (isServicePlayingPlaylist()) {
        if ("com.mivorio.dev531164.app555919.broadcast.STATE_CHANGED".equals(action)) {
          String stateName = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.STATE");
          intent.getIntExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
          // A missing or unknown state extra is ignored.
          if (stateName == null) {
            return;
          }
          PlaybackState state;
          try {
            state = PlaybackState.valueOf(stateName);
          } catch (IllegalArgumentException e) {
            return;
          }
          switch (state) {
            case Stopped:
              // The bar may have been cleared in onStop, so it is looked up again before being
              // reset.
              if (seekBar == null) {
                seekBar = (SeekBar)findViewById(R.id.seekbar);
              }

              if (seekBar != null) {
                seekBar.setProgress(0);
              }

              setCurrentTimeText("0:00");
              updatePlayControls(false);
              if (blinkTimer != null) {
                if (currentTimeView != null) {
                  blinkTimer.stop();
                  currentTimeView.setVisibility(View.VISIBLE);
                }
              }

              // On stop the title is blanked, unless it already shows the no-track placeholder.
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }

              break;

            case Playing:
              syncWithService();
              updatePlayControls(true);
              if (blinkTimer != null) {
                if (currentTimeView != null) {
                  blinkTimer.stop();
                  currentTimeView.setVisibility(View.VISIBLE);
                }
              }

              break;

            // A track being prepared shows its title, the pause button and a zeroed position right
            // away.
            case Preparing:
              if (audioService != null) {
                setTrackTitle(audioService.getNowPlayingText());
              }

              updatePlayControls(true);
              if (blinkTimer != null) {
                if (currentTimeView != null) {
                  blinkTimer.stop();
                  currentTimeView.setVisibility(View.VISIBLE);
                }
              }

              if (seekBar != null) {
                seekBar.setProgress(0);
              }

              setCurrentTimeText("0:00");
              break;

            case Paused:
              updatePlayControls(false);

              if (blinkTimer != null) {
                blinkTimer.start();
              }

              break;

            default:
              break;
          }

          // Row indicators depend on the playback state, so the whole list is redrawn after every
          // state change.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else if ("com.mivorio.dev531164.app555919.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            int seekPosition = intent.getIntExtra("com.mivorio.dev531164.app555919.extra.SEEK_POSITION", 0);
            seekBar.setProgress(seekPosition);
            setCurrentTimeText(TimeFormatter.format(seekPosition));
          }
        }
        else if ("com.mivorio.dev531164.app555919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          // Empty text becomes the no-track placeholder; while stopped, non-empty text is blanked
          // unless the title already shows the placeholder.
          String message = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.NOW_PLAYING_TEXT");
          if (message == null || message.length() == 0) {
            message = getString(R.string.no_track);
          } else if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              message = "";
            }
          }

          setTrackTitle(message);
        }
        else if ("com.mivorio.dev531164.app555919.broadcast.ERROR".equals(action)) {
          String message = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.ERROR_MESSAGE");
          if (message != null) {
            setTrackTitle(message);
          }
        }
      }
    }
  }

  private void showToast(String message) {
    // Empty or null messages are ignored; otherwise the shared toast gets the new text and is
    // shown.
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

  private void applyThemeColor(int color) {
    // -1 resolves the primary colour from the toolbar theme's text colour, keeping the old value
    // if the theme attribute is missing. The secondary colour is the theme's inactive version of
    // the primary, or the primary itself without the attribute; the shuffle and repeat indicators
    // start in it.
    if (color == -1) {
      int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeAttr != 0) {
        primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttr));
      }
    }
    else {
      primaryColor = color;
    }

    secondaryColor = primaryColor;
    int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeAttr != 0) {
      secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeAttr), primaryColor);
    }

    ImageView playButton = (ImageView)findViewById(R.id.play);
    if (playButton != null) {
      playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseButton = (ImageView)findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }

    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }

    ImageView prevButton = (ImageView)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView nextButton = (ImageView)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }

    textView = (TextView)findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }
  }

  private void setTrackTitle(String text) {
    // statusText is stored even when the view is missing so it still reaches the saved-state
    // bundle.
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }

    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }

    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  private void setTotalTimeText(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }

    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  private void updatePlayControls(boolean playing) {
    // The pause button shows only when the service holds this playlist and is playing; play and
    // pause are never visible together.
    playing = playing && isServicePlayingPlaylist();
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }

    if (playButton != null) {
      if (playing) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      if (playing) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private String formatTrackLabel(AudioItem selected) {
    // The title comes first, followed by the non-empty tags in parentheses. Examples: "Song" with
    // artist "Band" gives "Song (Band)"; album "LP" and artist "Band" give "Song (LP, Band)".
    // Remote items add a space and the URI; with no title only the URI is used. The result is
    // always passed through the listening_to string.
    String message = "";
    if (selected != null) {
      String title = selected.title;
      if (title != null && title.length() > 0) {
        message = title;
        String album = selected.album;
        String artist = selected.artist;
        String year = selected.year;

        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasAlbum || hasArtist || hasYear) {
          message += " (";
          if (hasAlbum) {
            message += album;
            if (hasArtist) {
              message += ", " + artist;
            }
            if (hasYear) {
              message += ", " + year;
            }
          }
          else if (hasArtist) {
            message += artist;
            if (hasYear) {
              message += ", " + year;
            }
          }
          else if (hasYear) {
            message += year;
          }

          message += ")";
        }

        if (selected.isRemote()) {
          if (message.length() > 0) {
            message += " ";
          }

          message += selected.uri;
        }
      }
      else {
        String url = selected.uri;
        if (url != null && url.length() > 0) {
          message = selected.uri;
        }
      }
    }

    message = getString(R.string.listening_to, message);
    return message;
  }

  private boolean isNewErrorPage(String uri) {
    // A null URI is never new; while lastBadHtml is null, any non-null URI counts as new.
    return uri != null && !uri.equals(lastBadHtml);
  }

  private boolean canWriteSettings() {
    // Before Android M there is no runtime write-settings permission, so it counts as granted.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }

    return true;
  }

  private boolean hasTelephony() {
    TelephonyManager telephony = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as telephony present; otherwise any phone type other than
    // NONE.
    boolean hasTelephony = telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    return hasTelephony;
  }

  private void showConfirmDialog(String message, DialogInterface.OnClickListener onConfirm, DialogInterface.OnCancelListener onCancel) {
    // Both buttons share one listener, which tells them apart by the button argument; back or an
    // outside tap goes to onCancel.
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, onConfirm)
        .setNegativeButton(android.R.string.cancel, onConfirm)
        .setOnCancelListener(onCancel)
        .create()
        .show();
  }

  private void showProgressIndicator() {
    // With the refresh item present, its action view becomes an indeterminate spinner; otherwise
    // the request is remembered for onCreateOptionsMenu.
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
      progressRequested = false;
    }
    else {
      progressRequested = true;
    }
  }

  private void hideProgressIndicator() {
    // Also clears any queued request so a menu built later does not show a stale spinner.
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, null);
    }

    progressRequested = false;
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev531164.app555919.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // LOADED and EXPANDED both adopt the manager's current playlist with the stored modes, hand
      // it to the service and redraw; LOADED also saves it and restarts blinking if paused, and
      // EXPANDED hides the spinner. NOT_LOADED falls back to expanding the resources.
      String action = intent.getAction();
      if ("com.mivorio.dev531164.app555919.Audio179776.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Evaluated before the playlist field is replaced, so it compares the service with the
        // list shown before this load; true also when the service holds no list.
        boolean playlistMatches = audioService != null
                                  && (audioService.getPlaylist() == null
                                      || audioService.getPlaylist().isSameAs(playlist));

        RepeatMode repeat = loadRepeatMode();
        ShuffleMode shuffle = loadPlaylistMode();

        Playlist loadedList = Audio179776_PlaylistManager.getCurrentPlaylist();
        if (loadedList != null) {
          playlist = loadedList;
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;
          syncServicePlaylist(playlist);
          refreshTrackList();
          updateShuffleButton(loadPlaylistMode());
          updateRepeatButton(loadRepeatMode());
          savePlaylist();
          if (playlistMatches) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }

          syncWithService();
          if (audioService != null && isServicePlayingPlaylist() && audioService.getState() == PlaybackState.Paused) {
            if (blinkTimer != null) {
              blinkTimer.start();
            }
          }
        }
      }
      else if ("com.mivorio.dev531164.app555919.Audio179776.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      }
      else if ("com.mivorio.dev531164.app555919.Audio179776.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean playlistMatches = audioService != null
                                  && (audioService.getPlaylist() == null
                                      || audioService.getPlaylist().isSameAs(playlist));

        RepeatMode repeat = loadRepeatMode();
        ShuffleMode shuffle = loadPlaylistMode();

        Playlist loadedList = Audio179776_PlaylistManager.getCurrentPlaylist();
        if (loadedList != null) {
          playlist = loadedList;
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;
          syncServicePlaylist(playlist);
          refreshTrackList();
          updateShuffleButton(loadPlaylistMode());
          updateRepeatButton(loadRepeatMode());
          if (playlistMatches) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }
        }

        hideProgressIndicator();
      }
      else if ("com.mivorio.dev531164.app555919.Audio179776.PlaylistManager.broadcast.ERROR".equals(action)) {
        String value = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS");
        if (value != null) {
          // valueOf throws on an unknown status name; only ERROR_EXPANDING needs handling, to
          // remove the spinner.
          PlaylistStatus status = PlaylistStatus.valueOf(value);
          switch (status) {
            case ERROR_EXPANDING:
              hideProgressIndicator();
              break;
          }
        }
      }
    }
  }

  /**
   * Background pass that reconciles cache entries with the playlist and playback. Saved entries
   * lose the saved mark if caching is off or the file is gone; queued entries are downloaded when
   * auto-download is on; PLAYING or STREAMING entries not currently playing become STOPPED; the
   * current track gets STREAMING, PLAYING or PAUSED. activity must be set before execute, since it
   * is dereferenced without a check.
   */
  final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
    Audio179776 activity;

    @Override
    protected Boolean doInBackground(Object... params) {
      boolean result = false;
      if (activity.playlist != null && activity.audioCacheService != null) {
        boolean cacheEnabled = CacheSettings.isCacheEnabled();
        boolean autoCache = CacheSettings.isAutoDownloadEnabled();
        AudioService audioService = activity.audioService;
        CacheItem cacheItem;
        if (audioService != null) {
          boolean playListPlaying = activity.playlist.isSameAs(audioService.getPlaylist());
          // When the service plays another playlist, items are compared with the empty item for
          // the current-track checks.
          AudioItem currentItem = playListPlaying ? audioService.getCurrentItem() : AudioItem.empty();
          // The loop also checks isCancelled each pass, so onStop's cancel ends it between tracks.
          for (int trackIndex = 0, count = activity.playlist.size();
               trackIndex < count && !isCancelled();
               ++trackIndex) {
            AudioItem item = activity.playlist.getItem(trackIndex);
            if (item != null) {
              String uri = item.uri;
              boolean isCurrentItem = item.matches(currentItem);
              if (activity.audioCacheService.contains(uri)) {
                cacheItem = activity.audioCacheService.getItem(uri);
                if (cacheItem.saved && !(cacheEnabled && activity.isCacheFilePresent(uri))) {
                  activity.audioCacheService.setSaved(uri, false);
                  result = true;
                }

                CacheState state = cacheItem.state;
                if (autoCache && state == CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    activity.audioCacheService.download(item.uri,
                                                 false, false);
                  }
                }
                else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                  if (!isCurrentItem || !playListPlaying) {
                    activity.audioCacheService.setStatus(uri,
                                                 CacheState.STOPPED);
                    result = true;
                  }
                }
              }

              if (playListPlaying && isCurrentItem) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setStatus(uri, CacheState.STREAMING);
                    result = true;
                  }
                  else {
                    activity.audioCacheService.setStatus(uri, CacheState.PLAYING);
                    result = true;
                  }
                }
                else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setStatus(uri, CacheState.PAUSED);
                  result = true;
                }
              }
            }
          }
        }
        else {
          // Without a service, only the saved-mark check runs.
          for (int trackIndex = 0, count = activity.playlist.size();
               trackIndex < count && !isCancelled();
               ++trackIndex) {
            AudioItem item = activity.playlist.getItem(trackIndex);
            if (item != null) {
              String uri = item.uri;
              if (activity.audioCacheService.contains(uri)) {
                cacheItem = activity.audioCacheService.getItem(uri);
                if (cacheItem.saved && !(cacheEnabled && activity.isCacheFilePresent(uri))) {
                  activity.audioCacheService.setSaved(uri, false);
                  result = true;
                }
              }
            }
          }
        }
      }
      else if (activity.playlist != null) {
        AudioCacheService cacheService = activity.audioCacheService;
      }

      return new Boolean(result);
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Boolean result) {
      // The list is redrawn only when some entry changed and the task was not cancelled.
      if (!isCancelled() && result && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

    /**
     * Dismisses the progress dialog and shows an unable-to-get-info toast; it calls dialog methods
     * directly, so it must run on the main thread.
     */
    final class Audio179776$19 implements Runnable
    {
    	final Audio179776 owner;

    	Audio179776$19(Audio179776 activity)
    	{
    		owner = activity;
    	}

    	@Override
    	public final void run()
    	{
    		owner.removeDialog(3);
    		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    	}
    }

    /**
     * Fills the info fields from media metadata, or with empty strings when it is null, then opens
     * dialog 2 and logs the event; it touches the UI directly, so it must be invoked on the main
     * thread.
     */
    final class Audio179776$17 implements TrackInfoListener
    {
    	final Audio179776 owner;
    	final AudioItem item;

    	Audio179776$17(Audio179776 activity, AudioItem audioItem)
    	{
    		owner = activity;
    		item = audioItem;
    	}

    	@Override
    	public final void onTrackInfo(TrackMetadata metadata)
    	{
    		owner.removeDialog(3);
    		owner.trackInfoTitle = item.title;
    		if (metadata != null)
    		{
    			owner.trackInfoArtist = metadata.artist;
    			owner.trackInfoAlbum = metadata.album;
    			owner.trackInfoYear = metadata.year;
    		} else
    		{
    			owner.trackInfoArtist = "";
    			owner.trackInfoAlbum = "";
    			owner.trackInfoYear = "";
    		}
    		owner.trackInfoShoutcast = "";
    		owner.trackInfoDescription = item.description;
    		owner.showingTrackInfo = true;
    		owner.showDialog(2);
    		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    	}
    }

    /**
     * Fallback when the asset descriptor can't be read: only title and description are shown, with
     * every tag field blanked.
     */
    final class Audio179776$18 implements Runnable
    {
    	final Audio179776 owner;
    	final AudioItem item;

    	Audio179776$18(Audio179776 activity, AudioItem audioItem)
    	{
    		owner = activity;
    		item = audioItem;
    	}

    	@Override
    	public final void run()
    	{
    		owner.removeDialog(3);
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

    /**
     * Shoutcast listener: onError records the returned html in lastBadHtml for status -3 or -1 and
     * ignores other statuses; onTrackInfo forwards to onShoutcastInfoLoaded, which does its own
     * posting to the main thread.
     */
    final class Audio179776$16 implements TrackInfoListener
    {
    	final Audio179776 owner;
    	final AudioItem item;

    	Audio179776$16(Audio179776 activity, AudioItem audioItem)
    	{
    		owner = activity;
    		item = audioItem;
    	}

    	public final void onError(String html, int status)
    	{
    		switch (status)
    		{
    		case -3:
    		case -1:
    			owner.lastBadHtml = html;
    			return;
    		}
    	}

    	@Override
    	public final void onTrackInfo(TrackMetadata metadata)
    	{
    		owner.onShoutcastInfoLoaded(item, metadata);
    	}
    }
}
