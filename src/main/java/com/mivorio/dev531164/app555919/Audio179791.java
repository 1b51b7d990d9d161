/*
 * Drives an audio playlist screen. It builds or loads a Playlist, either directly from resource
 * arrays or through the Audio179791_PlaylistManager service, which answers with broadcasts, and
 * shows it in a RecyclerView. It binds to AudioService to play, pause, seek and step through
 * tracks. Playback state comes back through AudioServiceReceiver broadcasts and
 * ServiceConnectionImpl, and both feed syncPlaybackUi, the play/pause buttons, the seek bar and
 * the time labels. Shuffle and repeat choices are kept in shared preferences under PREFS_NAME and
 * copied onto both the activity's playlist and the service's playlist. Receivers are registered in
 * onStart and removed, with the service unbound, in onStop.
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
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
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

import com.mivorio.dev531164.app555919.AudioService.PlaybackState;
import com.mivorio.dev531164.app555919.CacheItem.CacheState;
import com.mivorio.dev531164.app555919.Playlist.AdvanceReason;
import com.mivorio.dev531164.app555919.Playlist.ExpandMode;
import com.mivorio.dev531164.app555919.Playlist.PlaylistExpander;
import com.mivorio.dev531164.app555919.Playlist.RepeatMode;
import com.mivorio.dev531164.app555919.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio179791 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent )
		{
		}
	}
	
	/**
	 * Copies AudioService broadcasts onto the controls. Every action is dropped unless the
	 * service's playlist isSameAs the one this screen shows, so another list playing in the
	 * service cannot move this seek bar or replace this title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			
			if (!isPlayingThisPlaylist()) {
				return;
			}
			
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
				// A track is starting. The title comes from the service and the pause button
				// shows. Blinking stops and the time label is pinned VISIBLE, because the blink
				// may have left it INVISIBLE. Position is reset to 0:00 until position broadcasts
				// arrive.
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
				// syncPlaybackUi rereads duration, position and totals from the service and
				// reposts the one-second progressUpdater while the service plays.
				case Playing:
					syncPlaybackUi();
					
					updatePlayPauseButtons(true);
					
					if (blinkTimer != null && currentTimeView != null) {
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				// Paused shows the play button and starts blinkTimer, which toggles the
				// current-time label on each tick until a later state stops it.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkTimer != null) {
						blinkTimer.start();
					}
					break;
				case Stopped:
					// seekBar is set to null in onStop, so it is looked up again here before it is
					// reset.
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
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
					
					// The title is blanked only when it shows some text other than the no_track
					// string. A null statusText and the no_track placeholder are both left as they
					// are.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				default:
					break;
				}
				
				// Every handled state change rebinds all rows, so the list redraws from the
				// playlist after the controls are updated.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev531164.app555919.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are dropped until a seek bar has been found, either by
				// syncPlaybackUi or by the Stopped branch.
				if (seekBar == null) {
					return;
				}
				// The position goes unchanged to both the bar and TimeFormatter. A missing extra
				// reads as 0 and shows as the start of the track.
				int position = intent.getIntExtra("com.mivorio.dev531164.app555919.extra.SEEK_POSITION", 0);
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.format(position));
				
			} else if ("com.mivorio.dev531164.app555919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.NOW_PLAYING_TEXT");
				
				// Empty or missing text becomes the no_track string. Non-empty text is still
				// blanked while the service is Stopped and the title shows something other than
				// the placeholder, so a late name broadcast does not bring back a title after a
				// stop.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					text = "";
				}
				setTrackTitle( text );
			} else if (!"com.mivorio.dev531164.app555919.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev531164.app555919.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.ERROR_MESSAGE");

				if (errorMessage != null) {
					setTrackTitle( errorMessage );
				}
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			
			if (!"com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev531164.app555919.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	/**
	 * Handles the playlist manager's results. LOADED and EXPANDED both adopt the manager's current
	 * playlist, put the stored shuffle and repeat modes on it, hand it to the service and rebind
	 * the list. NOT_LOADED falls back to expanding from resources, and an expansion error ends the
	 * refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			
			if ("com.mivorio.dev531164.app555919.Audio179791.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out against the old playlist, before the field is replaced. The service
				// is given the new list only if it has none or is already playing the old one, so
				// a different list the service is playing is not swapped out.
				boolean attachToService = (audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist)
						)
						);

				// Modes are read from preferences and written onto the loaded list, so the user's
				// stored choices override whatever the saved file held.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getPlaylistMode();
				
				Playlist loadedPlaylist = Audio179791_PlaylistManager.getCurrentPlaylist();
				
				if (loadedPlaylist != null) {
					// In both branches playlist is set before attachPlaylistToService, which
					// compares the service list against this field.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylistToService(playlist);

                    refreshList();
					
		        	updateShuffleIndicator(getPlaylistMode());
		    		updateRepeatIndicator(getRepeatMode());

					// Only the LOADED branch saves here. The EXPANDED result was already saved by
					// the manager, because expandPlaylist passes SAVE_AFTER_EXPANDING.
					savePlaylist();
					
					if (attachToService) {
						audioService.setPlaylist(playlist);
						// retryCount is reset to 0 each time the service is handed a playlist,
						// here and in the other hand-over paths of this class.
						audioService.retryCount = 0;
					}
					
					syncPlaybackUi();
					
					// isPlayingThisPlaylist only checks that the lists match. The state check
					// below restarts blinking when the loaded list belongs to a paused session.
					if ( audioService != null && isPlayingThisPlaylist() ) {
						PlaybackState audioServiceState = audioService.getState();
						
						// the load result may arrive after playback was paused
						if (audioServiceState == PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}	
				}
			} else if ("com.mivorio.dev531164.app555919.Audio179791.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A saved file that is missing or too old leads to a fresh expansion from
				// resources. The spinner then stays up until PLAYLIST_EXPANDED or an
				// ERROR_EXPANDING status arrives.
				expandPlaylist();
			} else if ("com.mivorio.dev531164.app555919.Audio179791.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean attachToService = (audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist)
						)
						);

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getPlaylistMode();
				
				Playlist loadedPlaylist = Audio179791_PlaylistManager.getCurrentPlaylist();
				
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					// The modes come from preferences, read at the top of this branch, not from
					// the expander's output.
					playlist.shuffleMode = shuffleMode;
					attachPlaylistToService(playlist);
					
					refreshList();
		        	updateShuffleIndicator(getPlaylistMode());
		    		updateRepeatIndicator(getRepeatMode());
					
					if (attachToService) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				
				// Hidden even when the manager returned no playlist, so the spinner does not
				// outlive the expansion request.
				hideRefreshProgress();
			} else if (!"com.mivorio.dev531164.app555919.Audio179791.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev531164.app555919.Audio179791.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS");
				
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					
					// Only an expansion failure changes the screen: it stops the spinner that
					// expandPlaylist started.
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
     * Builds the share or now-playing text for one track. It starts with the title, adds a
     * bracketed list of whichever of album, artist and year are non-empty, in that order and
     * joined by commas, and appends the uri for remote items. Example: title Song, artist Band,
     * year Y and no album give Song (Band, Y). Without a title the uri alone is used, otherwise
     * empty text. A null track also gives empty text. The result is always wrapped in the
     * listening_to string.
     */
    private String getNowPlayingText( AudioItem track ) {
    	String text;
    	
    	if (track != null) {
    		if (track.title != null && track.title.length() > 0) {
    			text = track.title;
    			
    			String trackAlbum = track.album;
				String trackArtist = track.artist;
				String trackYear = track.year;
				boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
				boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
				boolean hasYear = (trackYear != null && trackYear.length() > 0);

				// The bracket is added only when at least one of the three parts is present, so a
				// bare title gets no empty brackets.
				if (hasAlbum || hasArtist || hasYear) {
					text += " (";
					
					if (hasAlbum) {
						text += trackAlbum;
						
						if (hasArtist) {
							text += ", " + trackArtist;
						}
						if (hasYear) {
							text += ", " + trackYear;
						}
					} else if (hasArtist) {
						text += trackArtist;
						
						if (hasYear) {
							text += ", " + trackYear;
						}
					} else if (hasYear) {
						text += trackYear;
					}
					
					text += ")";
				}
				
				// Remote items also carry their uri after a space, for example Song (Band)
				// followed by the uri, so a shared text points to the stream.
				if (track.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += track.uri;
				}
			} else if ( track.uri != null && track.uri.length() > 0 ) {
				text = track.uri;
			} else {
				text = "";
			}
    	} else {
    		text = "";
    	}
    	
    	return getString(R.string.listening_to, text);
    }
    
    /**
     * Asks the manager service to read the JSON playlist file. allowedAge travels as the max-age
     * extra in milliseconds; callers pass 86400000, which is 24 hours, or 0. The answer comes back
     * to PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long allowedAge) {
		Intent playlistManagerIntent = new Intent("com.mivorio.dev531164.app555919.Audio179791.PlaylistManager.action.LOAD", null, Audio179791.this, Audio179791_PlaylistManager.class);
		
		playlistManagerIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179791_playlist.json");
    	playlistManagerIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS", allowedAge);
    	
        startService(playlistManagerIntent);
	}
	
	/**
	 * The intent carries only the file name. The playlist itself goes to the service through the
	 * static setCurrentPlaylist slot, which is set before startService so the service finds it
	 * when it runs.
	 */
	private void savePlaylist() {
		Intent playlistManagerIntent = new Intent("com.mivorio.dev531164.app555919.Audio179791.PlaylistManager.action.SAVE", null, Audio179791.this, Audio179791_PlaylistManager.class);

		playlistManagerIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179791_playlist.json");
		
		Audio179791_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(playlistManagerIntent);
	}

    /**
     * Runs when a metadata fetch ends. The pending fetch fields are cleared at once, then on the
     * UI thread the progress dialog is swapped for the info dialog. With stream metadata, the
     * title gains the current song after a blank line, and the stream section lists status,
     * listener counts and bitrate. Without it, the title is the item's own title. Artist, album
     * and year are blanked either way.
     */
    private void showTrackInfo( final AudioItem item, final TrackMetadata metadata ) {    	
    	
		// Cleared before posting, so a state save that happens now no longer records a fetch in
		// progress under GettingTrackInfo.
		trackInfoTask = null;
		pendingTrackItem = null;

    	if (uiHandler != null) {
    		uiHandler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// The == test against TrackMetadata.empty() treats only that exact returned
					// object as no data. Any other metadata object, even one with empty fields,
					// goes to the else branch.
					if (metadata == null || metadata == TrackMetadata.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String nl = System.getProperty("line.separator");
						
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + nl + nl + metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						
						// A status of 0 is shown as offline and any other value as online. Each
						// following line is filled from one formatted string resource.
						trackInfoShoutcast = ((metadata.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + nl +
								getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + nl +
								getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl +
								getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl +
								getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// The scroll offset is reset so a freshly fetched dialog opens at the top.
					// onSaveInstanceState updates it if the dialog is open across rotation.
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
					showDialog(DIALOG_SHOW_TRACK_INFO);

                    // Logged as valid when the uri differs from the last uri whose metadata fetch
                    // came back empty.
                    if ( isNewHtmlUrl(item.uri) ) {
                        Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
				}
			} );
    	}
    }
    
    /**
     * True for a non-null url that differs from lastBadTrackInfoHtml. onPrepareDialog uses it to
     * skip the network fetch for a stream whose last metadata fetch returned nothing.
     */
    private boolean isNewHtmlUrl(String url) {
    	return (url != null && !url.equals( lastBadTrackInfoHtml ));
    }

    // True when the audio cache service holds a file for this uri that exists on disk.
    private boolean cachedFileExists(String uri) {
    	return audioCacheService != null && uri != null && uri.length() > 0
    			&& new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * Hands newPlaylist to the service and carries over the service's position and player state.
     * If the service's list does not match playlist but isSameAs newPlaylist, the current index is
     * taken from the service. When that index no longer points at the service's current item, the
     * item is found again in newPlaylist by item, then by uri. If the service list is neither, the
     * method returns and the service keeps its list.
     */
    private void attachPlaylistToService(Playlist newPlaylist) {
    	if (audioService != null && newPlaylist != null) {
    		Playlist servicePlaylist = audioService.getPlaylist();
    		if (servicePlaylist != null) {
    			Playlist.prepare();
    			// Both shown callers set playlist to newPlaylist before calling, so this compares
    			// the service list with the incoming one.
    			if (!servicePlaylist.matches(playlist)) {
    				if (!servicePlaylist.isSameAs(newPlaylist)) {
    					return;
    				}
    				int index = servicePlaylist.getCurrentIndex();
    				// -1 means the service's list has no current track. A mismatch with
    				// getCurrentItem means the list order has changed since that index was set.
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
    				// An index that is still -1 or out of range leaves newPlaylist's own current
    				// index unchanged.
    				if (newPlaylist.isValidIndex(index)) {
    					newPlaylist.setCurrentIndex(index);
    				}
    			}
    			// Copies the service's playback state onto the new list, so savePreferences can
    			// store it under playerState.
    			newPlaylist.playerState = audioService.getState();
    		}
    		audioService.setPlaylist(newPlaylist);
    		audioService.retryCount = 0;
    	}
    }
    
    /**
     * SHUFFLE keeps the current icon and tints it with the active colour. Every other mode puts
     * back the shuffle icon and applies the inactive colour.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (mode) {
			case SHUFFLE:
				shuffleIndicator.setColorFilter(activeIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
	    		break;
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
	    		break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
	    		break;
			}
		}
	}

	/**
	 * Applies a shuffle mode to the activity's playlist and to the service's playlist. It then
	 * updates the indicator, stores the mode under PLAYLIST_MODE and shows message as a toast if
	 * it is non-empty. Switching to SEQUENTIAL only changes the mode field and does not reorder
	 * either list here.
	 */
	private void setPlaylistMode(ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == ShuffleMode.SHUFFLE) {
                // The service list is shuffled only when hasSameOrder says its order differs from
                // the freshly shuffled activity list, or when there is no activity list. A list
                // already in the same order is not shuffled a second time.
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }
		
		updateShuffleIndicator(mode);
		
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the choice is stored before the click handler
				// returns. getPlaylistMode reads it back on the next toggle.
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

    /**
     * OFF shows the repeat icon in the inactive colour. ALL_TRACKS shows the same icon in the
     * active colour, and ONE_TRACK the repeat-one icon in the active colour.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary) );
				repeatIndicator.setColorFilter(activeIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(activeIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
	    		break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
	    		break;
			}
		}
	}
	
	/**
	 * Same pattern as setPlaylistMode, for repeat. The mode goes to the service first, then to the
	 * activity's playlist, the indicator and the REPEAT_MODE preference, with an optional toast.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
        }

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);
		
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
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
	 * Both buttons share clickListener, which tells them apart by its which argument
	 * (BUTTON_POSITIVE or BUTTON_NEGATIVE). Back or a tap outside goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, clickListener)
		.setNegativeButton(android.R.string.cancel, clickListener)
		.setOnCancelListener(cancelListener)
		.create().show();
	}

	/**
	 * The pause button shows only when playing is true and the service is playing this playlist.
	 * Otherwise the play button shows. The two are never visible together.
	 */
	private void updatePlayPauseButtons( boolean playing ) {
		boolean isPlayingThisPlaylist = (playing && isPlayingThisPlaylist());

		// The buttons are found again when the cached references are null, so this method also
		// works before they are cached.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingThisPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingThisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * type is the permission kind used throughout this class: 1 for ringtone, 2 for notification,
	 * 3 for alarm. It is also the request code for requestPermissions, so
	 * onRequestPermissionsResult maps the same numbers back to sound types. If storage access is
	 * already granted, the sound is set at once and the pending fields are cleared. Otherwise they
	 * stay set until the permission result arrives.
	 */
	private void checkStoragePermissionThenSet( final int type, final int index ) {
		pendingPermissionKind = type;
		pendingPermissionTrack = index;
		
		if (ContextCompat.checkSelfPermission(Audio179791.this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio179791.this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            	// When Android asks for a rationale, the system request waits for the user's OK.
            	// Cancel, negative or any other button clears the pending kind and track, so a
            	// stale request is not carried into a later result.
            	showConfirmDialog(
        				getString(R.string.file_save_permission_request),

        				new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_NEGATIVE:
									pendingPermissionKind = -1;
									pendingPermissionTrack = -1;
									break;
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio179791.this,
											new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionKind);
									break;
								default:
									pendingPermissionKind = -1;
									pendingPermissionTrack = -1;
									break;
								}
							}
        				},

        				new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								pendingPermissionKind = -1;
								pendingPermissionTrack = -1;
							}
        				}
        		);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Audio179791.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
        	// permission kind 3 maps to the alarm sound type 4
        	switch (type) {
        	case 1:
        		setAsSound(index, android.media.RingtoneManager.TYPE_RINGTONE);
        		break;
        	case 2:
        		setAsSound(index, android.media.RingtoneManager.TYPE_NOTIFICATION);
                break;
        	case 3:
        		setAsSound(index, android.media.RingtoneManager.TYPE_ALARM);
                break;
        	default:
        		break;
        	}

			// The pending request has been served, so it is cleared here. With -1 in both fields a
			// later activity result cannot replay it.
			pendingPermissionKind = -1;
			pendingPermissionTrack = -1;
        }
	}
	
	/**
	 * On API 23 and later, changing system sounds needs a grant from a system settings screen. OK
	 * opens that screen for this package. onActivityResult, keyed by REQUEST_CODE_WRITE_SETTINGS,
	 * then continues to the storage check with the saved kind and track.
	 */
	private void requestWriteSettingsPermission(final int type, final int index) {
		pendingPermissionKind = type;
		pendingPermissionTrack = index;

		showConfirmDialog(
				getString(R.string.write_settings_permission_request),

				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionKind = -1;
								pendingPermissionTrack = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev531164.app555919"));
								startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
								break;
							default:
								pendingPermissionKind = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				},

                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionKind = -1;
                        pendingPermissionTrack = -1;
                    }
                }
		);
	}
	
	/**
	 * Rebuilds the playlist from the resource arrays through the manager service. An expander with
	 * this screen's asset path, the stored modes and this class name is built and placed in the
	 * static slot. The service then gets the resource ids for files, titles, descriptions and
	 * types, plus the file to save the result to. The spinner shows until PLAYLIST_EXPANDED or an
	 * error arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev531164.app555919.Audio179791.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio179791_PlaylistManager.class);
		
		PlaylistExpander expander = new PlaylistExpander(this);

		expander.path = "Audio179791/" + "playlist_555919_531164_179791";

		expander.expandMode = ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = getClass().getName();

		// The built expander output goes through the static slot, since the intent only carries
		// resource ids.
		Audio179791_PlaylistManager.setCurrentPlaylist(expander.build());
		
		intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio179791_track_files);
		intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio179791_track_titles);
		intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio179791_track_descriptions);
		intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio179791_track_types);
		intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179791_playlist.json");
		
		intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    	startService(intent);
    	showRefreshProgress();
	}
	
	/**
	 * One Toast is reused, so a quick second message replaces the first one's text instead of
	 * queueing behind it.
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
	 * Binds playlist to the RecyclerView. The adapter is created on the first call and later only
	 * given the new playlist. The scroll position saved by savePreferences is then restored. When
	 * needsReload is set, playback restarts at track 0 if the service is stopped, or if it is
	 * paused on a different list.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter( new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_audio179791 ) );
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist( playlist );
				}
			}
			
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			
			if (settings != null) {
				// listIndex is the first fully visible row saved in onPause or before a refresh.
				// The default 0 scrolls to the top.
				int listIndex = settings.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			
			if (needsReload && playlist != null && audioService != null) {
				boolean audioServiceHasSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				
				if (audioService.isStopped()) {
					playTrack(0);
				} else if (audioService.isPaused()) {
					// A paused session of this same list is left paused, so reopening the screen
					// does not discard its position.
					if (!audioServiceHasSamePlaylist) {
						playTrack(0);
					}
				}
				needsReload = false;
			}
		}
	}
    
	/**
	 * True when the service is bound and its playlist isSameAs this screen's. It does not check
	 * whether audio is actually playing, only whether the lists are the same.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null && playlist != null ? playlist.isSameAs(audioService.getPlaylist()) : false);
	}
	
	/**
	 * Reads REPEAT_MODE from preferences, defaulting to OFF. The playlist and the service are
	 * consulted only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (settings != null) {
			mode = RepeatMode.valueOf(settings.getString("REPEAT_MODE",RepeatMode.OFF.name()));
		}
		
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}
		
		return mode;
	}

	/**
	 * Reads PLAYLIST_MODE from preferences, defaulting to SEQUENTIAL. The playlist and the service
	 * are only consulted when no preferences object is returned.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		ShuffleMode mode = null;
		
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (settings != null) {
			mode = ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()) );
		}
		
		if (mode == null) {	
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		
		return mode;
	}
	
	/**
	 * A backgroundColor of -1 keeps the current controls background. textColor is passed on, where
	 * -1 means take the colours from the toolbar theme.
	 */
	@Override
    protected final void applyThemeColors(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
			controlsBackgroundColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(controlsBackgroundColor);
			}
		}
		applyThemeColors(textColor);
	}
	
	private boolean canWriteSettings() {
		// Before API 23 there is no runtime grant for system settings, so writing is treated as
		// allowed.
		return (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) ? android.provider.Settings.System.canWrite(this) : true;
	}
	
	/**
	 * A device without a TelephonyManager counts as having telephony; only PHONE_TYPE_NONE gives
	 * false. Ringtone entries are hidden and ringtone requests refused when this is false.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	/**
	 * Maps the three RingtoneManager types to display names for error toasts. Any other type
	 * throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		switch (type) {
		case android.media.RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case android.media.RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case android.media.RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}
	
	/**
	 * Checks, in this order: mounted external storage, a playlist, a valid index, that the item is
	 * not a live stream, and telephony when the type is ringtone. Each failure shows its own long
	 * toast. When all pass, SetRingtoneService is started with the item, the playlist folder and
	 * the type.
	 */
	private void setAsSound(int menuItemIndex, int type) {
		boolean canModifyExternal = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		
		if (canModifyExternal) {
			if (playlist != null) {
				AudioItem selectedItem = (playlist.isValidIndex(menuItemIndex)) ? playlist.getItem(menuItemIndex) : null;
				if (selectedItem != null) {
					if (selectedItem.type.isLiveStream()) {
						Toast.makeText( Audio179791.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == android.media.RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Audio179791.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent msgIntent = new Intent(this, SetRingtoneService.class);
					   	msgIntent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_ITEM", selectedItem);
					   	msgIntent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					   	msgIntent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_TYPE", type);
					   	startService(msgIntent);
					}
				} else {
					Toast.makeText(Audio179791.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio179791.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText( Audio179791.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * statusText keeps the title, so onSaveInstanceState can restore it and the receivers can
	 * compare it with the no_track string.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null) {
			trackTitleView.setText(title);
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

	/**
	 * Moves the playlist to index, hands the list to the service with auto-play off, and sends the
	 * play action with TRACK_INDEX. The item is read from the adapter, so nothing is sent when the
	 * adapter has no row at index or the service is not bound yet. The playlist cursor still moves
	 * in that case.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
        }
		
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
		
		if (item != null) {

			if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX", index);
				startService(intent);

                // Set to null so the next syncPlaybackUi sets the title from the service, which it
                // only does while this field is null.
                trackTitleView = null;

				// If the service is not bound, bind with the same intent. ServiceConnectionImpl
				// then runs syncPlaybackUi once the connection is made.
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					syncPlaybackUi();
				}
			}
		}
	}
	
	/**
	 * The refresh menu item may not exist yet when an expansion starts from onCreate.
	 * startProgressWhenReady records the request, and onCreateOptionsMenu replays it.
	 */
	private void showRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
    }

    /**
     * Clearing startProgressWhenReady as well keeps a menu that is built later from starting a
     * spinner for a finished expansion.
     */
    private void hideRefreshProgress() {
    	if (refreshItem != null) {
    		MenuItemCompat.setActionView(refreshItem, null);
    	}
    	startProgressWhenReady = false;
    }
    
    /**
     * Polls the service once a second while it plays and copies the position to the seek bar and
     * the label. It stops reposting itself when isPlaying is false; syncPlaybackUi starts it
     * again.
     */
    private Runnable progressUpdater = new Runnable() {
    	public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTimeText( TimeFormatter.format(progress) );
					} else {
						// A position of -1 from the service is shown as 0:00 on the label.
						seekBar.setProgress(progress);
						setCurrentTimeText( "0:00" );
					}
					
					// Repost handler to update progress every second
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
    };

    /**
     * Pulls the whole playback state from the service into the controls. When this screen's list
     * is playing and the track is prepared, the bar gets the duration as max and the position as
     * progress, and the labels get formatted times, with -1 shown as 0:00. A new seek listener is
     * attached on each call. When another list or none is playing, the bar is disabled.
     */
    private void syncPlaybackUi() {
		
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			boolean isPlayingThisPlaylist = (audioService != null && isPlayingThisPlaylist());
			
			if (isPlayingThisPlaylist) {
				seekBar.setEnabled(true);
								
				if (audioService.isPrepared()) {
					seekBar.setMax( audioService.getDuration() );

					// The title is set only when the cached view is null; playTrack and onStop set
					// it to null to force this.
					if (trackTitleView == null) {
                        setTrackTitle( audioService.getNowPlayingText() );
					}

					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText( TimeFormatter.format(position) );
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText( "0:00" );
					}
					
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText( TimeFormatter.format(duration) );
					} else {
						setTotalTimeText( "0:00" );
					}
					
					// Repost handler to update progress every second
					if (audioService.isPlaying()) {
						// Starts the one-second progress loop. Each syncPlaybackUi call while
						// playing posts another one.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only while this list is playing. The label
						// follows the drag either way, so the thumb position is readable.
						if (fromUser) {
                            if (audioService != null) {
                            	if (isPlayingThisPlaylist()) {
                            		audioService.seekTo(progress);
								}

                                setCurrentTimeText( TimeFormatter.format(progress) );
                            }
                        }
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				
				// Button visibility follows the service's isPlaying here, not the broadcast that
				// led to this call.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}
	
    /**
     * Transport buttons reach the service through started intents that carry its play, pause,
     * stop, previous or next action. When another list is playing, previous and next only move
     * this playlist's cursor and redraw the rows, so a start track can be picked without
     * interrupting the other list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Play resumes from the playlist's current index, or 0 when there is no
					// playlist. The list is handed to the service first, so it plays this screen's
					// tracks.
					playIntent.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
					startService(playIntent);
		        	Analytics.logEvent("Audio", "Play", "Audio179791");
				}
            } else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
            } else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
            } else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio179791.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
            } else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.next(AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio179791.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
            } else if (id == R.id.indicator_shuffle) {
				ShuffleMode mode = getPlaylistMode();

				// Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
				// state.
				if (mode == ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
        	} else if (id == R.id.indicator_repeat) {
				RepeatMode origRepeatMode = getRepeatMode();
        	
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				switch (origRepeatMode) {
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				default:
					break;
				}
        	}
        }
    }

	/**
	 * The last background colour applied to the controls bar. Passing -1 to applyThemeColors
	 * leaves it unchanged.
	 */
	private int controlsBackgroundColor;

	// requires playlist to be initialized
	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					contextMenu.setHeaderTitle(item.title);
					contextMenu.add(CONTEXT_MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
				} else {
					contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
				}
			
				// The ringtone entry also needs telephony, matching the check setAsSound makes
				// later.
				if (ringtoneAllowed && hasTelephony()) {
					contextMenu.add(CONTEXT_MENU_GROUP_RINGTONES, index, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationAllowed) {
					contextMenu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUNDS, index, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmAllowed) {
					contextMenu.add(CONTEXT_MENU_GROUP_ALARM_SOUNDS, index, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareAllowed) {
	            	contextMenu.add(CONTEXT_MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public final void onItemClick(int index) {
		// Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (index >= 0) {
			playTrack(index);
			Analytics.logEvent("Audio", "Play", "Audio179791");
		}
	}

    /**
     * Dispatches on the group id set in onCreateItemContextMenu, with the track index as the item
     * id. The three sound types first pass the write-settings check, then the storage check.
     * Unknown groups and an item id of -1 fall through to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem selectedItem) {
        boolean handled;

        int menuItemIndex = selectedItem.getItemId();
		int groupId = selectedItem.getGroupId();

        if (menuItemIndex != -1) {
	    	switch (groupId) {
	    	case CONTEXT_MENU_GROUP_RINGTONES:
				if (ringtoneAllowed) {
					if (!canWriteSettings()) {
						// Kinds 1, 2 and 3 here are the ringtone, notification and alarm kinds
						// that checkStoragePermissionThenSet and onRequestPermissionsResult switch
						// on.
						requestWriteSettingsPermission(1, menuItemIndex);
					} else {
						checkStoragePermissionThenSet(1, menuItemIndex);
					}
				}
				handled = true;
				break;
	    	case CONTEXT_MENU_GROUP_ALARM_SOUNDS:
				if (alarmAllowed) {
					if (!canWriteSettings()) {
						requestWriteSettingsPermission(3, menuItemIndex);
					} else {
						checkStoragePermissionThenSet(3, menuItemIndex);
					}
				}
				handled = true;
				break;
	    	case CONTEXT_MENU_GROUP_NOTIFICATION_SOUNDS:
				if (notificationAllowed) {
					if (!canWriteSettings()) {
						requestWriteSettingsPermission(2, menuItemIndex);
					} else {
						checkStoragePermissionThenSet(2, menuItemIndex);
					}
				}
				handled = true;
				break;
	        case CONTEXT_MENU_GROUP_CACHE: {
				if (playlist != null) {
					
					AudioItem selectedTrackItem = playlist.getItem( menuItemIndex );
					
					if (selectedTrackItem != null)
					{
						// Live streams and items that cannot be downloaded are skipped. With the
						// cache service held, it is called directly; otherwise a DOWNLOAD intent
						// starts it. This group asks for autoplay and the DOWNLOAD group below
						// does not.
						if (selectedTrackItem.isDownloadable() && !selectedTrackItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(selectedTrackItem.uri, false, true);
							} else {
								Intent serviceIntent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", selectedTrackItem.uri);
								serviceIntent.putExtra("com.mivorio.dev531164.app555919.extra.AUTOPLAY", true);
								startService(serviceIntent);
							}
							Analytics.logEvent("Audio", "Play", "Audio179791");
						}
					}
				}
				
				handled = true;
				break;
	        }
	        case CONTEXT_MENU_GROUP_DOWNLOAD: {
				if (playlist != null) {
					
					AudioItem selectedTrackItem = playlist.getItem( menuItemIndex );
					
					if (selectedTrackItem != null)
					{
						if (selectedTrackItem.isDownloadable() && !selectedTrackItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(selectedTrackItem.uri, false, false);
							} else {
								Intent serviceIntent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", selectedTrackItem.uri);
								serviceIntent.putExtra("com.mivorio.dev531164.app555919.extra.AUTOPLAY", false);
								startService(serviceIntent);
							}
						}
					}
				}
				
				handled = true;
				break;
	        }
	    	case CONTEXT_MENU_GROUP_TRACK_INFO: {
	    		handled = true;
	    		
	    		if (playlist != null) {
	    			AudioItem selectedTrack = playlist.getItem(menuItemIndex);
    		
	    			if (selectedTrack != null) {
	    				selectedTrack.type.isLiveStream();
	            		// onPrepareDialog reads pendingTrackItem when the progress dialog is
	            		// prepared, and that step starts the metadata fetch.
	            		pendingTrackItem = selectedTrack;
	            		showDialog(DIALOG_GETTING_TRACK_INFO);
	            	}
	    		}
	    		break;
	    	}
	    	case CONTEXT_MENU_GROUP_SHARE:
				if (shareAllowed) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(menuItemIndex);
						if (item != null) {
						   	String text = getNowPlayingText(item);
						   	// Falls back to naming the app when the track text is empty.
						   	if (text.length() == 0) {
						   		text = getString(R.string.listening_to, AdsConfig.getAppName(this, appNameId));
						   	}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(Audio179791.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Audio179791.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				handled = true;
				break;
	        case CONTEXT_MENU_GROUP_SET_AS_CURRENT_TRACK:
				playTrack(menuItemIndex);
                Analytics.logEvent("Audio", "Play", "Audio179791");
				handled = true;
	        	break;
            case CONTEXT_MENU_GROUP_PLAY:
                playTrack(menuItemIndex);
                Analytics.logEvent("Audio", "Play", "Audio179791");
				handled = true;
	            break;
            case CONTEXT_MENU_GROUP_PAUSE_CURRENT_TRACK:
            	if (audioService != null && playlist != null) {
            		if (isPlayingThisPlaylist()) {
            			// Pause and stop act only on the row of the current track of the list that
            			// is playing. Other rows are marked handled with no effect.
            			if (playlist.isCurrentIndex(menuItemIndex)) {
            				audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
				}
				handled = true;
	            break;
            case CONTEXT_MENU_GROUP_STOP_CURRENT_TRACK:
            	if (audioService != null && playlist != null) {
                	if (isPlayingThisPlaylist()) {
                		if (playlist.isCurrentIndex(menuItemIndex)) {
                            audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
				}
				handled = true;
	            break;
            case CONTEXT_MENU_GROUP_RESET_CURRENT_TRACK:
            	if (audioService != null && playlist != null) {
            		boolean didChange = false;
            		// When this row is the playing track, the service also seeks to 0. Either way
            		// the cached progress for the row's uri is set to 0, and rows redraw only when
            		// something changed.
            		if (isPlayingThisPlaylist() && playlist.isCurrentIndex(menuItemIndex)) {
                        audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(menuItemIndex), 0);
						}
						didChange = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(menuItemIndex), 0);
						didChange = true;
					}
					if (didChange) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				handled = true;
	            break;
	        case CONTEXT_MENU_GROUP_UNQUEUE: {
	        	if (playlist != null) {
					
					AudioItem selectedTrackItem = playlist.getItem( menuItemIndex );
					
					if (selectedTrackItem != null)
					{
						if (audioCacheService != null) {
							audioCacheService.deleteItem(selectedTrackItem.uri);
						} else {
							Intent serviceIntent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", selectedTrackItem.uri);
							startService(serviceIntent);
						}
					}
				}
				
				handled = true;
	            break;
            }
	        case CONTEXT_MENU_GROUP_STOP_AUDIO_CACHE: {
				if (audioCacheService != null && playlist != null) {
					AudioItem selectedTrackItem = playlist.getItem( menuItemIndex );
					
					if (selectedTrackItem != null)
					{
						audioCacheService.cancelDownload(selectedTrackItem.uri);
					}					
				}
				handled = true;
	            break;
	        }

        	default:
        		handled = false;
        		break;
	    	}
        } else {
        	handled = false;
        }
    	
    	// Only unhandled items reach super, so the activity's base menu handling still sees
    	// unknown groups.
    	if (!handled) {
    		return super.onContextItemSelected(selectedItem);
    	} else {
    		return handled;
    	}
	}
	
	/**
	 * Holds the activity the connection was made for. On connect it takes the cache service
	 * instance from the binder's serviceRef and marks it bound.
	 */
	class AudioCacheServiceConnection implements ServiceConnection {
		private Audio179791 origActivity;
		
		public AudioCacheServiceConnection(Audio179791 activity) {
			origActivity = activity;
		}
		
		public void onServiceConnected(ComponentName className, 
									   IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			origActivity.audioCacheService = (AudioCacheService)serviceBinder.serviceRef.get();
			origActivity.cacheServiceBound = true;
			
			origActivity.audioCacheService.requestPlay("Audio179791_cache.dat");
		}
	
		public void onServiceDisconnected(android.content.ComponentName className) {
			origActivity.cacheServiceBound = false;
			origActivity.playlistLoaderRef = null;
		}
	}
	
	/**
	 * On connect, stores the service, syncs the controls and restarts blinking if the service is
	 * paused. It then reconciles playlists: a missing or empty service list receives this screen's
	 * list, and a service list that isSameAs it replaces this screen's instance, so both share one
	 * object and the adapter shows the service's current index. The indicators are refreshed last.
	 */
	class ServiceConnectionImpl implements ServiceConnection {

        private Audio179791 origActivity;
		
		public ServiceConnectionImpl(Audio179791 activity) {
			origActivity = activity;
		}
		
		public void onServiceConnected(ComponentName className, 
									   IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			origActivity.audioService = (AudioService)serviceBinder.serviceRef.get();
			origActivity.serviceBound = true;
			
			origActivity.syncPlaybackUi();
			
			// If the track is paused, make sure the time is blinking
			if ( origActivity.audioService.getState() == PlaybackState.Paused ) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			
			if (origActivity.playlist != null && origActivity.audioService != null) {
				Playlist audioServicePlaylist = origActivity.audioService.getPlaylist();
				
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
					// Auto-play is turned off, so handing over the list does not start playback by
					// itself.
					origActivity.audioService.setPlaylist(origActivity.playlist);
					origActivity.audioService.retryCount = 0;
					origActivity.audioService.setAutoPlay(false);
				} else if (origActivity.playlist.isSameAs(audioServicePlaylist)) {
					origActivity.playlist = audioServicePlaylist;
					if (origActivity.audioService != null) {
						origActivity.audioService.retryCount = 0;
                        origActivity.audioService.setAutoPlay(false);
					}
					
					PlaylistAdapter adapter = (PlaylistAdapter)origActivity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist( origActivity.playlist );
					}
				}

				// needsReload is cleared after the restart, so refreshList does not play track 0 a
				// second time.
				if (origActivity.needsReload) {
					origActivity.playTrack(0);
					origActivity.needsReload = false;
				}
			}
			
            origActivity.updateShuffleIndicator(origActivity.getPlaylistMode());
			origActivity.updateRepeatIndicator(origActivity.getRepeatMode());
		}
	
		public void onServiceDisconnected(android.content.ComponentName className) {
			origActivity.serviceBound = false;
		}
	}
	
	/**
	 * A toolbarPrimary of -1 takes the active colour from the toolbar theme's text colour and
	 * keeps the field default when there is no theme. The inactive colour is derived from the
	 * active one through the toolbar theme, or equals it without one. Transport buttons and labels
	 * get the active colour; shuffle and repeat start inactive until their update methods recolour
	 * them.
	 */
	private void applyThemeColors(int toolbarPrimary) {
		if (toolbarPrimary == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context toolbarTextAppearance = ThemeUtils.getThemedContext(this, toolbarTheme);
                activeIconColor = ThemeUtils.getTextColor(toolbarTextAppearance);
            }
        } else {
			activeIconColor = toolbarPrimary;
        }
		inactiveIconColor = activeIconColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			Context toolbarTextAppearance = ThemeUtils.getThemedContext(this, toolbarTheme);
			inactiveIconColor = ThemeUtils.getInactiveColor(toolbarTextAppearance, activeIconColor);
		}

		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(activeIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(activeIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(activeIconColor);
		}
		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(activeIconColor);
		}
		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(activeIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(activeIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(inactiveIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(inactiveIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(activeIconColor);
		}
	}
	
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;

	/**
	 * Request code for the system write-settings screen, apart from the storage request codes 1 to
	 * 3.
	 */
	private final static int REQUEST_CODE_WRITE_SETTINGS = 50;

    private CacheStateUpdateTask cacheUpdateTask;
	
	private View trackInfoView;
	/**
	 * The dialog's text and scroll offset are kept in fields, so onSaveInstanceState can store
	 * them and onPrepareDialog can rebuild the dialog after rotation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * The item whose info is being fetched. While non-null it is saved as GettingTrackInfo, and
	 * onCreate then treats the info dialog as started.
	 */
	AudioItem pendingTrackItem;

	Cancellable trackInfoTask;
	/**
	 * Written from the metadata callbacks and read by isNewHtmlUrl. A uri stored here makes later
	 * info requests for it skip the fetch.
	 */
	volatile String lastBadTrackInfoHtml;
	
    private boolean playlistExpandable;
    /**
     * When set, the next refreshList or service connection starts track 0 and then clears it.
     */
    private boolean needsReload;
    
    private boolean retainingInstance;
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    
    /**
     * A spinner request made before the refresh menu item existed; onCreateOptionsMenu acts on it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is set for expandable playlists.
     */
    private boolean needRefreshAction;
    
	/**
	 * True while the info dialog is open. Its OK button and its cancel both clear it.
	 */
	boolean showingTrackInfo;
    
    private final static String PREFS_NAME = "com.mivorio.dev531164.app555919.AudioActivity";
    
    private final static int DIALOG_SHOW_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Passed to AdsConfig.getAppName for the share text used when no track text is available.
     */
    int appNameId = -1;
    private Playlist playlist;
    private PlaylistLoader playlistLoaderRef;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;

	private String statusText;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 in either field means no sound request is pending.
	 */
	private int pendingPermissionKind = -1;
	private int pendingPermissionTrack = -1;

    private PlayerType playerMode = PlayerType.STREAM;
    
    private Toast toast = null;
    private int activeIconColor = -536870913;
    private int inactiveIconColor = -536870913;
    
    /**
     * serviceBindRequested stops a second bindService while the first connection is still pending.
     * onStop resets both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    
    private boolean shareActionVisible = true;
    private boolean titleBlinkVisible = false;
    
    /**
     * Created with no looper argument, so it uses the looper of the thread that builds the
     * activity, and posts run on the main thread.
     */
    private final Handler uiHandler = new Handler();
    
    private AudioService audioService;
	private int lastRotation = -1;
	
	private ServiceConnection audioConnection = new ServiceConnectionImpl(this);
	private ServiceConnection cacheConnection = new AudioCacheServiceConnection(this);
	
    /**
     * A background pass over the playlist that brings the cache service's entries up to date.
     * Saved flags are cleared when caching is off or the file is gone, and queued downloads resume
     * when auto-download is on. PLAYING or STREAMING marks move off tracks that are not the
     * service's current one and onto the one that is. Returns true when anything changed, so
     * onPostExecute redraws the list.
     */
    final class CacheStateUpdateTask extends AsyncTask {

		Audio179791 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean needsUpdate;
			
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cachingEnabled = CacheSettings.isCacheEnabled();
				boolean resumeQueuedDownloads = CacheSettings.isAutoDownloadEnabled();
				
				if (activity.audioService != null) {
	                boolean hasSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
	                
	                // When another list is playing, the current item is AudioItem.empty(), and
	                // each item's matches check below runs against it.
	                AudioItem currentAudioServiceItem = (hasSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
	                
					int itemCount = activity.playlist.size();
					needsUpdate = false;
					
					// The loop checks isCancelled, so the cancel in onStop ends the pass early.
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String itemUri = item.uri;
							
							boolean itemMatchesCurrent = item.matches(currentAudioServiceItem);
							
				            if (activity.audioCacheService.contains(itemUri)) {
				            	CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
				            	
				            	// A saved entry stays saved only while caching is enabled and its
				            	// file exists on disk.
				            	if (cacheItem.saved && !(cachingEnabled && activity.cachedFileExists(itemUri))) {
									activity.audioCacheService.setSaved(itemUri, false);
									needsUpdate = true;
				            	}

				            	CacheState itemCacheState = cacheItem.state;
				            	
				            	// Queued items resume only with auto-download on, and only if they
				            	// are downloadable and not live streams.
				            	if (resumeQueuedDownloads && itemCacheState == CacheState.QUEUED) {
				            		if (item.isDownloadable() && !item.type.isLiveStream()) {
				            			activity.audioCacheService.download(item.uri, false, false);
				            		}
				            	} else if (itemCacheState == CacheState.PLAYING || itemCacheState == CacheState.STREAMING) {
				            		// A PLAYING or STREAMING mark on any track other than the
				            		// service's current one of this list is reset to STOPPED.
				            		if (!hasSamePlaylist || !itemMatchesCurrent) {
				            			activity.audioCacheService.setStatus(itemUri, CacheState.STOPPED);
				            			needsUpdate = true;
				            		}
				            	}
				            }
				            
				            // The current track is marked STREAMING or PLAYING by how the service
				            // plays it, or PAUSED. A stopped service leaves the mark as it is.
				            if (hasSamePlaylist && itemMatchesCurrent) {
				            	if (activity.audioService.isPlaying()) {
								    boolean isStreaming = activity.audioService.isStreaming();
								            	
								    if (isStreaming) {
								    	activity.audioCacheService.setStatus(itemUri, CacheState.STREAMING);
								    	needsUpdate = true;
								    } else {
								    	activity.audioCacheService.setStatus(itemUri, CacheState.PLAYING);
										needsUpdate = true;
								    }
								} else if (activity.audioService.isPaused()) {
										activity.audioCacheService.setStatus(itemUri, CacheState.PAUSED);
										needsUpdate = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the saved flags are checked, since no track
					// can be current.
					int itemCount = activity.playlist.size();
					needsUpdate = false;

					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String itemUri = item.uri;
							
							if (activity.audioCacheService.contains(itemUri)
									&& activity.audioCacheService.getItem(itemUri).saved
									&& !(cachingEnabled && activity.cachedFileExists(itemUri))) {
								activity.audioCacheService.setSaved(itemUri, false);
								needsUpdate = true;
				            }
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.audioCacheService;
				}
				needsUpdate = false;
			}
			
			return new Boolean(needsUpdate);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean needsUpdate = (Boolean)result;
			
			// The result is ignored after cancellation, and an unchanged pass skips the list
			// redraw.
			if (!isCancelled() && needsUpdate.booleanValue() && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
    }

    /**
     * Each tick flips the current-time label between visible and hidden. Code that stops the timer
     * also sets the label VISIBLE, because the stop can land on a hidden tick.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				if (titleBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});
	
	/**
	 * Context menu group ids. onContextItemSelected switches on them, while the item id carries
	 * the track index.
	 */
	protected final static int CONTEXT_MENU_GROUP_RINGTONES = 1;
	protected final static int CONTEXT_MENU_GROUP_NOTIFICATION_SOUNDS = 2;
	protected final static int CONTEXT_MENU_GROUP_ALARM_SOUNDS = 3;
	protected final static int CONTEXT_MENU_GROUP_SHARE = 4;
	protected final static int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
	protected final static int CONTEXT_MENU_GROUP_CACHE = 11;
	protected final static int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
	protected final static int CONTEXT_MENU_GROUP_STOP_AUDIO_CACHE = 13;
	protected final static int CONTEXT_MENU_GROUP_PLAY = 14;
	protected final static int CONTEXT_MENU_GROUP_SET_AS_CURRENT_TRACK = 15;
	protected final static int CONTEXT_MENU_GROUP_PAUSE_CURRENT_TRACK = 16;
	protected final static int CONTEXT_MENU_GROUP_STOP_CURRENT_TRACK = 17;
	protected final static int CONTEXT_MENU_GROUP_RESET_CURRENT_TRACK = 18;
	protected final static int CONTEXT_MENU_GROUP_UNQUEUE = 19;
	
	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
    protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
    }
	
	@Override
    protected final boolean shouldShowAds() {
		return adHelper.isEnabled(this, "none");
	}
	
	@Override
    protected final String getActivityTitle()
    {
    	return "Audio";
    }
    
    private static boolean firstRun = true;
	
    private static MivorioActivity.AdHelper adHelper = new MivorioActivity.AdHelper();
    
	/**
	 * Back from the write-settings screen. If the grant is now in place, the pending sound request
	 * goes on to the storage check; otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		switch (requestCode) {
		case REQUEST_CODE_WRITE_SETTINGS:
			boolean canWrite = canWriteSettings();

			if (canWrite) {
				if (pendingPermissionKind != -1 && pendingPermissionTrack != -1) {
					checkStoragePermissionThenSet(pendingPermissionKind,
							pendingPermissionTrack);
				}
			} else {
				pendingPermissionKind = -1;
				pendingPermissionTrack = -1;
			}
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Request codes 1 to 3 are the permission kinds from checkStoragePermissionThenSet. setAsSound
	 * reads pendingPermissionTrack before the fields are cleared at the end, and they are cleared
	 * for every request code, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
		switch (requestCode) {
		  case 1:
			  if ((grantResults.length > 0) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				  setAsSound(pendingPermissionTrack, android.media.RingtoneManager.TYPE_RINGTONE);
			  }
			  break;
		  case 2:
			  if ((grantResults.length > 0) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				  setAsSound(pendingPermissionTrack, android.media.RingtoneManager.TYPE_NOTIFICATION);
              }
              break;
		  case 3:
			  if ((grantResults.length > 0) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				  setAsSound(pendingPermissionTrack, android.media.RingtoneManager.TYPE_ALARM);
              }
			  break;
		  default:
              super.onRequestPermissionsResult(requestCode, permissions, grantResults);
              break;
		}

		pendingPermissionKind = -1;
		pendingPermissionTrack = -1;
    }
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Inflates the controls, wires the button clicks and restores dialog, title and refresh state,
	 * then obtains the playlist. Expandable playlists load from the saved file through the manager
	 * service, and the result arrives later by broadcast. Others are built directly from the
	 * resource arrays. If the manager is already loading, only the refresh state is restored.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		
		boolean startedShowingTrackInfo;

		setActivityTitle(R.string.Audio179791_activity_title);

		// setInflatedId(View.NO_ID) keeps the id from the inflated layout's root.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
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
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}
		
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );
		
		if ( savedInstanceState != null ) {
			showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			lastBadTrackInfoHtml = savedInstanceState.getString( "LastBad7Html" );
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable( "GettingTrackInfo" );
			// A fetch in progress counts as showing track info, which affects the max age passed
			// to loadPlaylist below.
			startedShowingTrackInfo = (pendingTrackItem != null) ? true : showingTrackInfo;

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
			
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			startedShowingTrackInfo = false;
		}
		
		needsReload = false;

		if (!Audio179791_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio179791_track_types, R.array.Audio179791_track_files);

        	if (playlistExpandable) {
        		needRefreshAction = true;
                // A saved file up to 24 hours old (86400000 ms) is accepted normally. While the
                // info dialog is open or being fetched, a max age of 0 is passed.
                loadPlaylist(!showingTrackInfo && !startedShowingTrackInfo ? 86400000L : 0L);
        	} else {
        		PlaylistExpander builder = new PlaylistExpander(this);
        		
				builder.path = "Audio179791/" + "playlist_555919_531164_179791";

				PlaylistExpander loadedBuilder = builder.fromResources(this, R.array.Audio179791_track_files, R.array.Audio179791_track_titles, R.array.Audio179791_track_descriptions, R.array.Audio179791_track_types);

				loadedBuilder.expandMode = ExpandMode.AUTOMATIC;
				loadedBuilder.shuffleMode = getPlaylistMode();
				loadedBuilder.repeatMode = getRepeatMode();
				loadedBuilder.activityClassName = getClass().getName();

				playlist = loadedBuilder.build();
				refreshList();
        	}
		} else {
			// After a rotation these flags come from the saved state, so they are only worked out
			// again for a fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio179791_track_types, R.array.Audio179791_track_files);
				needRefreshAction = playlistExpandable;
            }

			if (Audio179791_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
        }

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    	Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		
		// -1 takes the icon colours from the toolbar theme.
		applyThemeColors(-1);
	}
	
	/**
	 * Binds to AudioService once, registers the three receivers, each guarded by a null check so a
	 * repeated onStart does not register twice, and syncs the controls. onStop undoes each of
	 * these.
	 */
	@Override
    protected void onStart()
    {
		super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);
		
		// BIND_AUTO_CREATE creates the service if it is not running. The requested flag blocks a
		// second bind until onStop resets it.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
		
			Intent intent = new Intent("com.mivorio.dev531164.app555919.audio.action.START", null, this, AudioService.class);
			intent.putExtra( "com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
			bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.mivorio.dev531164.app555919.broadcast.STATE_CHANGED");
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
		
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev531164.app555919.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerAppReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.mivorio.dev531164.app555919.Audio179791.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev531164.app555919.Audio179791.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev531164.app555919.Audio179791.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev531164.app555919.Audio179791.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev531164.app555919.Audio179791.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerAppReceiver(playlistManagerReceiver, filter);
			}
		}
		
		// Runs before the bind completes, so the seek bar may stay disabled until
		// ServiceConnectionImpl syncs again.
		syncPlaybackUi();
	}

	/**
	 * For expandable playlists, returning to the screen re-expands if the manager's last status
	 * was EXPANDED, or reloads a saved file up to 24 hours old if it was SAVED.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
            AdManager.refresh();
			final PlaylistStatus plStatus = Audio179791_PlaylistManager.getStatus(this);

			if (plStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (plStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Saves the dialog, refresh and title state that onCreate reads back. The scroll offset is
	 * taken from the open dialog's ScrollView before it is stored.
	 */
	@Override
    public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);

	    if ( pendingTrackItem != null ) {
			outState.putParcelable( "GettingTrackInfo", pendingTrackItem );
		}
	    
	    outState.putString("LastBad7Html", lastBadTrackInfoHtml );

	    outState.putBoolean("ShowingTrackInfo", showingTrackInfo );

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById( R.id.scrollview );
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle );
		outState.putString("TrackInfoAlbum", trackInfoAlbum );
		outState.putString("TrackInfoArtist", trackInfoArtist );
		outState.putString("TrackInfoYear", trackInfoYear );
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast );
		outState.putString("TrackInfoDescription", trackInfoDescription );

	    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
	    outState.putBoolean("NeedRefreshAction", needRefreshAction);
	    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

	    outState.putString( "StatusText", statusText );
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	  super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
    protected void onUserLeaveHint() {
    }
	
	@Override
    protected void onResume() {
		super.onResume();
    }
    
	@Override
    protected void onPause() {
    	super.onPause();

		// The list position is saved on every pause, so refreshList can restore it after a
		// restart.
		savePreferences();
		
		retainingInstance = false;
    }
	
	/**
	 * Stores the first fully visible row, or 0 when there is none, and, when there is a playlist,
	 * its player state and current index, all in the activity's private preferences.
	 */
	private void savePreferences() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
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
	 * Saves the playlist unless a save is already running, cancels the cache task, unbinds and
	 * unregisters. Cached views are dropped so they are looked up again after a restart.
	 */
	@Override
    protected void onStop() {
		super.onStop();
		
		if (playlistExpandable && !Audio179791_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		
		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}
		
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

		// These views are cleared so the next sync and the next broadcasts look them up again.
		trackTitleView = null;
		seekBar = null;
		
		hideRefreshProgress();
	}
	
	@Override
    protected void onDestroy() {
		super.onDestroy();
		
		// Cancelling the fetch stops it from calling showTrackInfo on a destroyed activity.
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
	
	/**
	 * The refresh item exists only when needRefreshAction is set. A spinner requested before the
	 * menu existed is started here.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.audio_list_options_menu, menu);
    	
        if (shareActionVisible) {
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
	    	if (startProgressWhenReady) {
	    		showRefreshProgress();
	    	}
    	} else {
    		refreshItem = null;
    		menu.removeItem(R.id.refresh);
    	}
    	
    	return super.createOptionsMenu(inflater, menu);
    }
    
    /**
     * Checks the shuffle and repeat submenu items that match the stored modes; unknown repeat
     * modes check off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	MenuItem modeMenuItem = menu.findItem( R.id.shuffle_mode );
    	if (modeMenuItem != null) {
    		SubMenu submenu = modeMenuItem.getSubMenu();
    		if (submenu != null) {
    			
    			ShuffleMode mode = getPlaylistMode();
    			
    			int menuItemId;
    			
    			if (mode == ShuffleMode.SEQUENTIAL) {
    				menuItemId = R.id.shuffle_mode_off;
    			} else {
    				menuItemId = R.id.shuffle_mode_on;
    			}
    			
    			MenuItem selectedItem = submenu.findItem(menuItemId);
    			if (selectedItem != null) {
    				selectedItem.setChecked(true);
    			}
    		}
    	}
    	
    	modeMenuItem = menu.findItem( R.id.repeat_mode );
		if (modeMenuItem != null) {
			SubMenu submenu = modeMenuItem.getSubMenu();
			if (submenu != null) {
				
				RepeatMode mode = getRepeatMode();
				
				int menuItemId;
				
				switch (mode) {
				case ALL_TRACKS:
					menuItemId = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					menuItemId = R.id.repeat_mode_single;
					break;
				case OFF:
					menuItemId = R.id.repeat_mode_off;
					break;
				default:
					menuItemId = R.id.repeat_mode_off;
					break;
				}
				
				MenuItem selectedItem = submenu.findItem(menuItemId);
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}
		
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * The shuffle items return handled false, so super also sees them. The repeat items count as
     * handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled;

        switch (item.getItemId()) {
		case R.id.goto_current_track:
	    	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	    	handled = true;
	    	break;
        case R.id.shuffle_mode_on:
        	setPlaylistMode(ShuffleMode.SHUFFLE, null);
        	handled = false;
        	break;
        case R.id.shuffle_mode_off:
        	setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
        	handled = false;
        	break;
        case R.id.repeat_mode_off:
        	if (playlist != null) {
        		setRepeatMode(RepeatMode.OFF, null);
        		handled = true;
        	} else {
        		handled = false;
        	}
        	break;
        case R.id.repeat_mode_all:
        	if (playlist != null) {
        		setRepeatMode(RepeatMode.ALL_TRACKS, null);
        		handled = true;
        	} else {
        		handled = false;
        	}
        	break;
        case R.id.repeat_mode_single:
        	if (playlist != null) {
        		setRepeatMode(RepeatMode.ONE_TRACK, null);
        		handled = true;
        	} else {
        		handled = false;
        	}
        	break;
        // The scroll position is saved before the expansion, so refreshList can restore it when
        // the new list arrives.
        case R.id.refresh:
			savePreferences();

	    	expandPlaylist();
	    	Analytics.logEvent("Audio", "Refresh", "Audio179791");
			Analytics.logEvent("Audio", "Refresh", null);
	    	handled = true;
	    	break;
        case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
	    	break;
        // The share text prefers the service's now-playing text, if it is prepared and not the
        // no_track string, plus the remote uri. Otherwise it uses the playlist's current track,
        // and if that is also empty, the app name.
        case R.id.share: {
        	String text = "";

            if (audioService != null && audioService.isPrepared()) {
                String current = audioService.getNowPlayingText();
                if (current != null && current.length() > 0 &&
                        !current.equals( getString(R.string.no_track) ) )
                {
                    text = getString(R.string.listening_to, current);
                }

                AudioItem currentAudioServiceItem = audioService.getCurrentItem();
                if (currentAudioServiceItem != null && currentAudioServiceItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += currentAudioServiceItem.uri;
                }
            } else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getNowPlayingText(playlist.getCurrentItem());
                }
            }
            if (text.length() == 0) {
            	text = getString(R.string.listening_to, AdsConfig.getAppName(this, appNameId));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(shareIntent);
            handled = true;
            break;
        }
		default:
	    		handled = false;
	    	break;
        }
    	
    	if (handled) {
    		return true;
    	} else {
    		return super.onOptionsItemSelected(item);
    	}
    }
    
    /**
     * Fills the info dialog from the trackInfo fields, hides each section whose text is empty and
     * restores the scroll offset after layout. For the progress dialog it starts the fetch. Live
     * streams fetch stream metadata unless their uri last failed, assets are read through a file
     * descriptor, and other items go through StreamInfoTask.
     */
    @Override
    protected void onPrepareDialog (int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
    	
    	if (id == DIALOG_SHOW_TRACK_INFO) {
    		if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView trackText = (TextView)trackInfoView.findViewById(R.id.title_text);
    				if (trackText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            trackText.setText(trackInfoTitle);
                        } else {
                            trackText.setText(getString(R.string.track_has_no_title));
                        }
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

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
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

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
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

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
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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

					final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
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

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById( R.id.scrollview );

							if (scrollView != null) {
								// Posted, so the scroll runs after the new text has been laid out
								// and the saved offset can be reached.
								scrollView.post( new Runnable() {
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
			}
    	} else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem audioItem = pendingTrackItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					if (isNewHtmlUrl(audioItem.uri)) {
						pendingTrackItem = audioItem;
						TrackInfoListener metadataListener = new TrackInfoListener() {
							public void onTrackInfo(TrackMetadata metadata) {
								// An empty result marks the uri as bad, so later requests for it
								// skip the fetch.
								if (metadata == null || metadata == TrackMetadata.empty()) {
									lastBadTrackInfoHtml = audioItem.uri;
								}

								showTrackInfo(audioItem, metadata);
							}
						};
						MetadataFetchTask metadataTask = new MetadataFetchTask(metadataListener);
						trackInfoTask = metadataTask;
						metadataTask.execute( audioItem.uri );
					} else {
						// A known-bad stream shows the dialog at once with only its own title.
						showTrackInfo(audioItem, TrackMetadata.empty());
					}
				} else {
					pendingTrackItem = audioItem;

					TrackInfoListener infoListener = new TrackInfoListener() {
						public void onTrackInfo(TrackMetadata metadata) {
							showTrackInfo(audioItem, metadata);
						}
					};

					if (audioItem.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
						trackInfoTask = assetInfoTask;

						try {
							String uri = audioItem.uri;
							String audioFolderName = playlist != null ? playlist.folder : null;
							String assetPath;
							// The asset path is folder/uri, or the uri alone when the playlist has
							// no folder.
							if (audioFolderName == null || "".equals(audioFolderName)) {
								assetPath = uri;
							} else {
								assetPath = audioFolderName + "/" + uri;
							}

							AssetFileDescriptor afd = getAssets().openFd( assetPath );
							assetInfoTask.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									public void run() {
										showTrackInfo(audioItem, null);
									}
								} );
							}
						}
					} else {
						StreamInfoTask streamInfoTask = new StreamInfoTask(infoListener);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute( audioItem.uri );
					}
				}
			} else {
				// With no item to fetch, the progress dialog is removed and an error toast is
				// shown.
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							Toast.makeText(Audio179791.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} );
				}
				Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
    }
	
	/**
	 * Cancelling the progress dialog cancels the running fetch and clears the pending item, so a
	 * later save does not record the fetch.
	 */
	@Override
    protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_GETTING_TRACK_INFO: {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						
						trackInfoTask = null;

						pendingTrackItem = null;
						
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			} );
			
			return dialog;
		}
		case DIALOG_SHOW_TRACK_INFO:
			// trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its child
			// views.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			
			return new AlertDialog.Builder(this)
			.setCancelable(true)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				// Both closing paths clear showingTrackInfo, so onPrepareDialog and the next state
				// save treat the dialog as closed.
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			})
			.create();
	
		default:
	    	return super.onCreateDialog(id);
		}
	}

	@Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set here and cleared in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
	

    /**
     * Passes results on to showTrackInfo and stores the url as bad for response codes -1 and -3,
     * so isNewHtmlUrl skips it next time.
     */
    final class ShowTrackInfoLoadListener implements TrackInfoListener {
    	final Audio179791 owner;
    	final AudioItem item;
    	ShowTrackInfoLoadListener(Audio179791 owner, AudioItem item) {
    		this.owner = owner;
    		this.item  = item;
    	}
    	@Override
    	public final void onTrackInfo(TrackMetadata trackMetadata) {
    		owner.showTrackInfo(item, trackMetadata); }
    	public final void onLoadError(String url, int responseCode) {
    		switch (responseCode) {
    		case -3:
    		case -1:
    			owner.lastBadTrackInfoHtml = url; 
    			break;
    		default:
    			break;
    		}
    	}
    }

    /**
     * Fills the info fields from media metadata, using artist, album and year or blanks when null.
     * It then saves preferences and shows the dialog.
     */
    final class ShowTrackInfoCallback implements TrackInfoListener {
    	final Audio179791 owner;
    	final AudioItem item;
    	ShowTrackInfoCallback(Audio179791 owner, AudioItem item) {
    		this.owner = owner;
    		this.item  = item;
    	}
    	@Override
    	public final void onTrackInfo(TrackMetadata mediaMetadata) {
    		// Dialog 3 is removed before dialog 2 shows the info, so both dialogs are never shown together.
    		owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
    		owner.trackInfoTitle = item.title;
    		if (mediaMetadata != null) {
    			owner.trackInfoArtist = mediaMetadata.artist;
    			owner.trackInfoAlbum  = mediaMetadata.album;
    			owner.trackInfoYear   = mediaMetadata.year;
    		}
    		else
    			owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = "";
    		owner.trackInfoShoutcast = "";
    		owner.trackInfoDescription = item.description;
    		owner.showingTrackInfo = true;
    		owner.savePreferences();
    		owner.showDialog(DIALOG_SHOW_TRACK_INFO);
    		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    	}
    }

    /**
     * Shows the info dialog with only the item's title and description, after removing the
     * progress dialog.
     */
    final class ShowTrackInfoErrorTask implements Runnable {
    	final Audio179791 owner;
    	final AudioItem item;
    	ShowTrackInfoErrorTask(Audio179791 owner, AudioItem item) {
    		this.owner = owner;
    		this.item  = item;
    	}
    	@Override
    	public final void run() {
    		owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
    		owner.savePreferences();
    		owner.trackInfoTitle = item.title;
    		owner.trackInfoArtist = "";
    		owner.trackInfoAlbum = "";
    		owner.trackInfoYear = "";
    		owner.trackInfoShoutcast = "";
    		owner.trackInfoDescription = item.description;
    		owner.showingTrackInfo = true;
    		owner.showDialog(DIALOG_SHOW_TRACK_INFO);
    		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    	}
    }

    /**
     * Removes the progress dialog and shows a toast saying track info could not be obtained.
     */
    final class TrackInfoErrorToast implements Runnable {
    	final Audio179791 owner;
    	TrackInfoErrorToast(Audio179791 owner) {
    		this.owner = owner;
    	}
    	@Override
    	public final void run() {
    		owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
    		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    	}
    }
}
