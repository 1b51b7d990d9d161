package com.mivorio.dev531164.app555919;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index, a repeat mode and a shuffle mode.
 *
 * Track types: each entry of R.array.AudioNNNNNN_track_types is one token (AudioItem.TrackType)
 * for the entry of R.array.AudioNNNNNN_track_files at the same index:
 *   asset  - a bundled file; the files entry is its name under assets/&lt;folder&gt;/
 *   file   - a remote audio file (http URL) that may be downloaded to the cache
 *   stream - a live stream (http URL)
 *   feed   - a podcast feed (http URL of an RSS file): expanding the playlist replaces the entry
 *            with the feed's episodes (each &lt;item&gt;'s title, description and enclosure url,
 *            as "file" tracks). A playlist with a feed entry is expandable.
 * Folder: the bundled audio files of every screen live in src/main/assets/audio/, so folder is
 * "audio" for every playlist (screens open getAssets().openFd(folder + "/" + uri)).
 */
public class Playlist {
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** SHUFFLE plays the tracks in the order made by shuffle(); the list itself keeps its order. */
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/** How a playlist is expanded: AUTOMATIC by its playlist manager. */
	public enum ExpandMode { AUTOMATIC }

	/** Why next() is called: MANUAL by the user, COMPLETED when a track has played to its end. */
	public enum AdvanceReason { MANUAL, COMPLETED }

	/** The folder under assets/ that holds the bundled tracks. */
	static final String FOLDER = "audio";

	/**
	 * One generator shared by every playlist's shuffle().
	 */
	private static final Random RANDOM = new Random();

	public String id;
	public String title;
	public String description;
	public String author;
	public String imageUrl;
	public String link;
	public String folder = FOLDER;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	/** The playback state of the service's copy, for the screen to show and keep (saved on pause). */
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	/** Play order under SHUFFLE: order[k] is the index of the k-th track to play. */
	private int[] order;
	private int currentIndex;

	public Playlist(String id, String title, List<AudioItem> items) {
		this.id = id;
		this.title = title;
		// A copy: later changes to the caller's list do not reach the playlist, and its size never
		// changes, so order keeps the right length.
		this.items = new ArrayList<AudioItem>(items);
		this.order = new int[this.items.size()];
		// order starts as the identity, so SHUFFLE before any shuffle() plays in list order.
		for (int i = 0; i < order.length; i++)
			order[i] = i;
		// -1 marks "no current track" for an empty list.
		this.currentIndex = this.items.isEmpty() ? -1 : 0;
	}

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int index) {
		return items.get(index);
	}

	public String getUri(int index) {
		return items.get(index).uri;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/** The current track, or null when there is none. */
	public AudioItem getCurrentItem() {
		return isValidIndex(currentIndex) ? items.get(currentIndex) : null;
	}

	public void setCurrentIndex(int index) {
		// Not checked: an out-of-range index makes getCurrentItem() null, and next() from -1 goes
		// to the first position.
		currentIndex = index;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	/** Index of the first track matching item (AudioItem.matches), or -1. */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).matches(item))
				return i;
		return -1;
	}

	/** Index of the first track with this uri, or -1. */
	public int indexOfUri(String uri) {
		// A null uri never matches.
		for (int i = 0; i < items.size(); i++)
			if (uri != null && uri.equals(items.get(i).uri))
				return i;
		return -1;
	}

	/**
	 * Moves to the next track to play. A track that completed under ONE_TRACK is played again; past
	 * the last track the list starts over under ALL_TRACKS, else nothing moves.
	 * @return false when there is no next track
	 */
	public boolean next(AdvanceReason reason) {
		if (items.isEmpty())
			return false;
		// ONE_TRACK repeats only on completion; a manual next() still moves. The index is
		// unchanged but true is returned.
		if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
			return true;
		// E.g. with 3 tracks at position 2: 3 is past the end, so ALL_TRACKS wraps to position 0,
		// otherwise false. From index -1 this gives position 0.
		int position = position(currentIndex) + 1;
		if (position >= items.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS)
				return false;
			position = 0;
		}
		currentIndex = indexAt(position);
		return true;
	}

	/**
	 * Moves to the previous track; before the first one the list goes to its last track under
	 * ALL_TRACKS, else nothing moves.
	 * @return false when there is no previous track
	 */
	public boolean previous() {
		if (items.isEmpty())
			return false;
		int position = position(currentIndex) - 1;
		if (position < 0) {
			// An invalid current index never wraps, e.g. -1 gives position -2 and returns false.
			// ONE_TRACK does not apply to previous().
			if (repeatMode != RepeatMode.ALL_TRACKS || !isValidIndex(currentIndex))
				return false;
			position = items.size() - 1;
		}
		currentIndex = indexAt(position);
		return true;
	}

	/** Makes a new random play order that starts with the current track. */
	public void shuffle() {
		// shuffle() leaves currentIndex alone; play continues from position 0 of the new order,
		// which is the current track.
		List<Integer> rest = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++)
			if (i != currentIndex)
				rest.add(i);
		Collections.shuffle(rest, RANDOM);
		int k = 0;
		// E.g. 4 tracks with current 2: order becomes [2, then 0, 1 and 3 in random order]. With
		// no valid current track, all indices are shuffled.
		if (isValidIndex(currentIndex))
			order[k++] = currentIndex;
		for (Integer i : rest)
			order[k++] = i;
	}

	private int position(int index) {
		// An invalid index passes through unchanged, so that -1 + 1 reaches position 0.
		if (shuffleMode != ShuffleMode.SHUFFLE || !isValidIndex(index))
			return index;
		for (int k = 0; k < order.length; k++)
			if (order[k] == index)
				return k;
		// Not reached while order is a permutation of the indices, which the constructor and
		// shuffle() both keep.
		return -1;
	}

	private int indexAt(int position) {
		// position must be in 0..size()-1.
		return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
	}

	/** The same playlist: the same id (an expanded or reloaded copy is the same playlist). */
	public boolean isSameAs(Playlist other) {
		// Playlists without an id are never the same.
		return other != null && id != null && id.equals(other.id);
	}

	/** This very object. */
	public boolean matches(Object other) {
		return this == other;
	}

	/** The same tracks in the same play order. */
	public boolean hasSameOrder(Playlist other) {
		if (other == null || other.size() != size())
			return false;
		for (int i = 0; i < items.size(); i++)
			if (!items.get(i).matches(other.items.get(i)) || order[i] != other.order[i])
				return false;
		return true;
	}

	/**
	 * Called before playlists are compared. The comparisons read only the two playlists, so there
	 * is nothing to prepare.
	 */
	public static void prepare() {
	}

	/** True when some entry of the track types array asks to be expanded (a feed). */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesResId);
		String[] files = resources.getStringArray(filesResId);
		// Entries past the shorter array are ignored.
		for (int i = 0; i < types.length && i < files.length; i++)
			if (AudioItem.TrackType.fromToken(types[i]).isExpandable())
				return true;
		return false;
	}

	/**
	 * Saves a playlist to an app file as JSON, with the time it was saved, and loads it back.
	 * File: {"timestamp": ms, "id", "title", "description", "author", "imageUrl", "link",
	 * "folder", "currentIndex", "repeatMode", "shuffleMode", "tracks": [{"title", "description",
	 * "album", "artist", "year", "genre", "uri", "type"}]} (absent keys are null).
	 */
	public static class PlaylistLoader {
		public enum LoadState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		/** Set to CANCELLED from another thread to stop a load. */
		public volatile LoadState state = LoadState.PENDING;
		/** When the playlist was saved, in ms since the epoch. */
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Reads the file; a missing file throws FileNotFoundException, an unreadable one IOException. */
		public void load(Context context, String filename) throws IOException {
			// A load cancelled before it starts does nothing and stays CANCELLED.
			if (state == LoadState.CANCELLED)
				return;
			state = LoadState.RUNNING;
			try {
				String text;
				FileInputStream in = context.openFileInput(filename);
				try {
					text = new String(readAll(in), "UTF-8");
				} finally {
					in.close();
				}
				// A cancel during the read skips parsing and leaves the previous playlist in
				// place.
				if (state == LoadState.CANCELLED)
					return;
				JSONObject json = new JSONObject(text);
				Playlist loaded = fromJson(json);
				// A missing timestamp throws before the assignment below, so a failed load never
				// replaces the playlist.
				timestamp = json.getLong("timestamp");
				playlist = loaded;
				// A cancel during parsing stays CANCELLED, though the playlist and timestamp are
				// already replaced.
				if (state == LoadState.RUNNING)
					state = LoadState.FINISHED;
			} catch (JSONException e) {
				state = LoadState.FAILED;
				// Wrapped so that callers handle only IOException.
				throw new IOException(e);
			} catch (IOException e) {
				state = LoadState.FAILED;
				throw e;
			}
		}

		/** The playlist given or loaded. */
		public Playlist getPlaylist(Context context) {
			return playlist;
		}

		/** Writes the playlist with the current time. */
		public void save(Context context, String filename) throws IOException {
			// Sets RUNNING whatever the state was, including CANCELLED.
			state = LoadState.RUNNING;
			try {
				timestamp = System.currentTimeMillis();
				JSONObject json = toJson(playlist);
				json.put("timestamp", timestamp);
				FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(json.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				state = LoadState.FINISHED;
			} catch (JSONException e) {
				state = LoadState.FAILED;
				throw new IOException(e);
			} catch (IOException e) {
				state = LoadState.FAILED;
				throw e;
			}
		}

		public boolean isPending() {
			return state == LoadState.PENDING;
		}

		public boolean isRunning() {
			return state == LoadState.RUNNING;
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoadState.FAILED;
		}

		private static JSONObject toJson(Playlist p) throws JSONException {
			JSONObject json = new JSONObject();
			// put with a null value leaves the key out; text() reads a missing key back as null.
			json.put("id", p.id);
			json.put("title", p.title);
			json.put("description", p.description);
			json.put("author", p.author);
			json.put("imageUrl", p.imageUrl);
			json.put("link", p.link);
			json.put("folder", p.folder);
			json.put("currentIndex", p.currentIndex);
			json.put("repeatMode", p.repeatMode.name());
			json.put("shuffleMode", p.shuffleMode.name());
			JSONArray tracks = new JSONArray();
			for (AudioItem item : p.items) {
				JSONObject track = new JSONObject();
				track.put("title", item.title);
				track.put("description", item.description);
				track.put("album", item.album);
				track.put("artist", item.artist);
				track.put("year", item.year);
				track.put("genre", item.genre);
				track.put("uri", item.uri);
				// Stored as the lowercase name (e.g. "file"), the token form that fromToken reads
				// back.
				track.put("type", item.type.name().toLowerCase(java.util.Locale.US));
				tracks.put(track);
			}
			json.put("tracks", tracks);
			return json;
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			JSONArray tracks = json.getJSONArray("tracks");
			List<AudioItem> items = new ArrayList<AudioItem>();
			for (int i = 0; i < tracks.length(); i++) {
				JSONObject track = tracks.getJSONObject(i);
				AudioItem item = new AudioItem(text(track, "title"), text(track, "description"),
						track.getString("uri"), AudioItem.TrackType.fromToken(track.getString("type")));
				item.album = text(track, "album");
				item.artist = text(track, "artist");
				item.year = text(track, "year");
				item.genre = text(track, "genre");
				items.add(item);
			}
			Playlist p = new Playlist(text(json, "id"), text(json, "title"), items);
			p.description = text(json, "description");
			p.author = text(json, "author");
			p.imageUrl = text(json, "imageUrl");
			p.link = text(json, "link");
			p.folder = json.optString("folder", FOLDER);
			// Without a saved index the constructor's 0 or -1 stays; a saved index is not checked
			// against the track count.
			p.currentIndex = json.optInt("currentIndex", p.currentIndex);
			p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
			p.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
			return p;
		}

		private static String text(JSONObject json, String key) {
			// isNull is true for a missing key or JSON null; optString would turn both into "", so
			// text() keeps null.
			return json.isNull(key) ? null : json.optString(key);
		}
	}

	/**
	 * Builds a playlist from the four track arrays (files, titles, descriptions, track types). A
	 * feed entry becomes the feed's episodes, fetched over HTTP.
	 */
	public static class PlaylistExpander {
		/** The id of the playlist built. */
		public String path;
		public String title;
		public String description;
		public String author;
		public String imageUrl;
		public String link;
		public String folder = FOLDER;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		/** The class of the screen the playlist belongs to. */
		public String activityClassName;

		private enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		private volatile State state = State.PENDING;
		private final List<AudioItem> items = new ArrayList<AudioItem>();

		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String title) {
			this.path = id;
			this.title = title;
		}

		/** expand() on the four string arrays with these resource ids. */
		public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId,
				int descriptionsResId, int trackTypesResId) {
			Resources resources = context.getResources();
			return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
					resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
		}

		/** Adds one track per entry; a feed entry adds the feed's episodes instead. */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			// A cancel before expand() leaves the state CANCELLED.
			if (state == State.CANCELLED)
				return this;
			state = State.RUNNING;
			try {
				// titles, descriptions and trackTypes are read at the same index, so each must be
				// at least as long as files. A second call appends to the tracks already added.
				for (int i = 0; i < files.length; i++) {
					if (state == State.CANCELLED)
						return this;
					AudioItem.TrackType type = AudioItem.TrackType.fromToken(trackTypes[i]);
					// A feed entry's title and description are not used; its episodes carry their
					// own.
					if (type.isExpandable())
						items.addAll(readFeed(files[i]));
					else
						items.add(new AudioItem(titles[i], descriptions[i], files[i], type));
				}
				// A cancel during the loop leaves partial items, which build() does not return.
				if (state != State.CANCELLED)
					state = State.FINISHED;
			} catch (IOException e) {
				Log.w("Playlist", "cannot expand: " + e);
				state = State.FAILED;
			}
			return this;
		}

		/** The playlist, or null when expanding failed or was cancelled. */
		public Playlist build() {
			if (state == State.FAILED || state == State.CANCELLED)
				return null;
			// The constructor copies items, so the built playlist does not see later expansions.
			Playlist playlist = new Playlist(path, title, items);
			playlist.description = description;
			playlist.author = author;
			playlist.imageUrl = imageUrl;
			playlist.link = link;
			playlist.folder = folder;
			playlist.repeatMode = repeatMode;
			playlist.shuffleMode = shuffleMode;
			return playlist;
		}

		public void cancel() {
			state = State.CANCELLED;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		/** Fetches an RSS feed; each &lt;item&gt; with an enclosure becomes a "file" track. */
		static List<AudioItem> readFeed(String url) throws IOException {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try {
				// Only 200 is accepted; the feed is not read otherwise.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
				InputStream in = connection.getInputStream();
				try {
					return parseFeed(in);
				} finally {
					in.close();
				}
			} finally {
				connection.disconnect();
			}
		}

		static List<AudioItem> parseFeed(InputStream in) throws IOException {
			List<AudioItem> episodes = new ArrayList<AudioItem>();
			try {
				XmlPullParser parser = Xml.newPullParser();
				// A null encoding lets the parser take it from the XML declaration.
				parser.setInput(in, null);
				AudioItem episode = null;
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
					if (event == XmlPullParser.START_TAG) {
						String tag = parser.getName();
						// title and description before the first item (the channel's own) are
						// ignored because episode is still null.
						if ("item".equals(tag))
							episode = new AudioItem(null, null, null, AudioItem.TrackType.FILE);
						else if (episode != null && "title".equals(tag))
							episode.title = parser.nextText().trim();
						else if (episode != null && "description".equals(tag))
							episode.description = parser.nextText().trim();
						else if (episode != null && "enclosure".equals(tag))
							episode.uri = parser.getAttributeValue(null, "url");
					} else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
						// An item without an enclosure url is dropped.
						if (episode != null && episode.uri != null)
							episodes.add(episode);
						episode = null;
					}
				}
			} catch (XmlPullParserException e) {
				// Wrapped so that expand()'s IOException handler marks the expansion FAILED.
				throw new IOException(e);
			}
			return episodes;
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// read returns 0 only for an empty buffer, so the loop ends at end of stream (-1).
		for (int n; (n = in.read(buffer)) > 0; )
			out.write(buffer, 0, n);
		return out.toByteArray();
	}
}
