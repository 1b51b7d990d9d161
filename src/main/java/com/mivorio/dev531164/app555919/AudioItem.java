package com.mivorio.dev531164.app555919;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. uri is a file name under assets/&lt;playlist folder&gt;/ for a bundled
 * track, else an http(s) URL.
 */
public class AudioItem implements Parcelable {
	/** The kind of a track, written in lower case in the R.array.AudioNNNNNN_track_types arrays. */
	public enum TrackType {
		/** A bundled file in the app's assets. */
		ASSET,
		/** A remote audio file, which may be downloaded to the cache. */
		FILE,
		/** A live stream. */
		STREAM,
		/** A podcast feed: expanding the playlist replaces it with the feed's episodes. */
		FEED;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		public boolean isExpandable() {
			return this == FEED;
		}

		/** The type written as token ("asset", "file", "stream", "feed") in a track_types array. */
		public static TrackType fromToken(String token) {
			// Trimming and Locale.US let " File " match, and keep the upper-casing fixed whatever
			// the device language. An unknown token throws IllegalArgumentException.
			return valueOf(token.trim().toUpperCase(Locale.US));
		}
	}

	/**
	 * One shared instance: anyone who changes its fields changes them for every caller of empty().
	 */
	private static final AudioItem EMPTY = new AudioItem();

	public String title;
	public String description;
	public String album;
	public String artist;
	public String year;
	public String genre;
	public String uri;
	public TrackType type;

	public AudioItem() {
	}

	public AudioItem(String title, String description, String uri, TrackType type) {
		this.title = title;
		this.description = description;
		this.uri = uri;
		this.type = type;
	}

	/** The shared item that stands for "no track". */
	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	public boolean isDownloadable() {
		return type == TrackType.FILE;
	}

	/** True where uri is a web address, worth showing beside the title. */
	public boolean isRemote() {
		// A null type counts as not remote.
		return type != null && type != TrackType.ASSET;
	}

	/** The same track: same type, uri and title (a rebuilt item matches the one it replaced). */
	public boolean matches(AudioItem other) {
		// Description, album, artist, year and genre are ignored, so a copy with refreshed tags
		// still counts as the same track.
		return other != null && type == other.type && same(uri, other.uri) && same(title, other.title);
	}

	/** Both null, or the same track. */
	public static boolean areSame(AudioItem a, AudioItem b) {
		// Two nulls are the same. A null and a non-null item never are.
		return a == b || (a != null && a.matches(b));
	}

	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(description);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
		out.writeString(genre);
		out.writeString(uri);
		// A null type travels as a null string and comes back as null.
		out.writeString(type == null ? null : type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem();
			// The read order must match writeToParcel.
			item.title = in.readString();
			item.description = in.readString();
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			item.genre = in.readString();
			item.uri = in.readString();
			String type = in.readString();
			item.type = type == null ? null : TrackType.valueOf(type);
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
