package com.mivorio.dev531164.app555919;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the tags (title, artist, album, year) of a remote audio file from the head of its bytes,
 * not the whole file. Delivers null when the file can't be had or read (logged).
 */
public class StreamInfoTask extends AsyncTask<String, Void, TrackMetadata> implements Cancellable {

	private static final String TAG = "StreamInfoTask";
	/**
	 * 15 s, applied both to connecting and to each read.
	 */
	private static final int TIMEOUT = 15000;
	/** The bytes asked for: the tags stand at the start; cover art after them may be cut off. */
	private static final int HEAD = 64 * 1024;

	private final TrackInfoListener listener;

	public StreamInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackMetadata doInBackground(String... uris) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(uris[0]).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			// "bytes=0-65535" asks for the first 64 KiB. A server without range support answers
			// 200 with the whole file, which is why both codes are accepted below.
			connection.setRequestProperty("Range", "bytes=0-" + (HEAD - 1));
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
				Log.w(TAG, "No file: " + uris[0] + " (HTTP " + code + ")");
				return null;
			}
			InputStream in = connection.getInputStream();
			try {
				// The tags at the start only: the ID3v1 tag at the end would need the whole file.
				return TrackMetadata.readTags(in, -1);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.w(TAG, "Unreadable file: " + uris[0], e);
			return null;
		} finally {
			// Runs on every path, including the early return for a bad status code.
			if (connection != null) connection.disconnect();
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		// Runs on the main thread. metadata may be null, or the shared empty().
		listener.onTrackInfo(metadata);
	}
}
