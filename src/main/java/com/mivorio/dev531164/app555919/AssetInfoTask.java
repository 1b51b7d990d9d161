package com.mivorio.dev531164.app555919;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the tags (title, artist, album, year) of a bundled audio file from its bytes.
 * Delivers null when the file can't be read (logged). As with MediaMetadataRetriever, the
 * descriptor stays open: closing it is for the one who opened it.
 */
public class AssetInfoTask extends AsyncTask<AssetFileDescriptor, Void, TrackMetadata> implements Cancellable {

	private static final String TAG = "AssetInfoTask";

	private final TrackInfoListener listener;

	public AssetInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
		try {
			InputStream in = files[0].createInputStream();
			// getLength is the size of this one file inside the package, which readTags takes
			// along with the stream.
			return TrackMetadata.readTags(in, files[0].getLength());
		} catch (IOException e) {
			Log.w(TAG, "Unreadable file", e);
			// A null result still reaches onTrackInfo, so listeners must accept null.
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		// Runs on the main thread, so the listener may touch views.
		listener.onTrackInfo(metadata);
	}
}
