package com.mivorio.dev531164.app555919;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Gets a live stream's status from its Shoutcast v1 page {@code <stream url>/7.html}.
 * Delivers null when there is no connection, no page, or a page it can't read (logged).
 */
public class MetadataFetchTask extends AsyncTask<String, Void, TrackMetadata> implements Cancellable {

	private static final String TAG = "MetadataFetchTask";
	private static final int TIMEOUT = 15000;
	/** A status page is a line; more than this is not one. */
	private static final int MAX_PAGE = 16 * 1024;

	private final TrackInfoListener listener;

	public MetadataFetchTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackMetadata doInBackground(String... uris) {
		String uri = uris[0];
		String page = uri.endsWith("/") ? uri + "7.html" : uri + "/7.html";
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(page).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			// Shoutcast v1 sends its status pages to browsers only
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			int code = connection.getResponseCode();
			// Only 200 is read; any other status counts as no page.
			if (code != HttpURLConnection.HTTP_OK) {
				Log.w(TAG, "No page: " + page + " (HTTP " + code + ")");
				return null;
			}
			StringBuilder html = new StringBuilder();
			InputStream in = connection.getInputStream();
			Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
			char[] buffer = new char[1024];
			int n;
			// The cap is checked before each read, so up to one buffer (1024 chars) past MAX_PAGE
			// may be kept. A cancel stops reading and what was read is still parsed.
			while (html.length() < MAX_PAGE && !isCancelled() && (n = reader.read(buffer)) >= 0) {
				html.append(buffer, 0, n);
			}
			reader.close();
			TrackMetadata metadata = TrackMetadata.parse(html.toString());
			if (metadata == null) Log.w(TAG, "Unreadable page: " + page);
			return metadata;
		} catch (IOException e) {
			Log.w(TAG, "No connection: " + page, e);
			return null;
		} finally {
			if (connection != null) connection.disconnect();
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		// AsyncTask skips onPostExecute for a cancelled task, so the listener hears nothing after
		// a cancel.
		listener.onTrackInfo(metadata);
	}
}
