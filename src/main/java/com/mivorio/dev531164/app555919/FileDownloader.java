/*
 * Downloads one URI per queued intent, either to a file path or into a directory under a name
 * guessed from the URI, and reports each stage as a broadcast carrying the source URI.
 * onHandleIntent reads the extras on the service's worker thread and calls download. download
 * resolves the destination, holds a Wi-Fi lock, opens the connection through HttpDownloader and
 * streams into the file, while a DownloadProgressListener turns progress reports into PROGRESS
 * broadcasts. onStartCommand and onDestroy run on the main thread and cancel by setting the
 * volatile cancelled flag and the listener's own flag.
 */
package com.mivorio.dev531164.app555919;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	DownloadProgressListener progressListener;
	private volatile String currentUri;
	private volatile boolean cancelled;

	public FileDownloader() {
		super("FileDownloader");
	}

	private File download(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite) {
		if ((fromUri != null) && (toPath != null)) {
			File dest = new File(toPath);
			if (dest.isDirectory()) {
				String filename = URLUtil.guessFileName(fromUri, null, null);
				if (filename == null) {
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				}
				dest = new File(dest, filename);
			}
			// An existing file counts as a success, so the caller broadcasts DOWNLOADED with no
			// network access.
			if (!overwrite && dest.exists()) {
				return dest;
			}
			WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			WifiManager.WifiLock lock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
			try {
				if (lock != null) {
					// Not reference counted, so the single release in the finally block frees the
					// lock however often it was acquired.
					lock.setReferenceCounted(false);
					try {
						lock.acquire();
					} catch (UnsupportedOperationException ex) {
						ex.printStackTrace();
					}
				}
				String destPath = dest.getAbsolutePath();
				broadcastDownloading(fromUri, destPath);
				// Kept in a field so onStartCommand and onDestroy can flag this download; a fresh
				// listener also restarts the byte total at zero.
				progressListener = new DownloadProgressListener(fromUri);
				DownloadProgressListener listener = progressListener;
				if (fromUri == null) {
					throw new IllegalArgumentException("spec cannot be null");
				}
				HttpURLConnection connection = HttpDownloader.openConnection(fromUri, acceptHeader, null, 30000, 60000);
				// A null connection is turned into an IOException so the catch below reports an
				// error and no destination is returned.
				if (connection == null) {
					throw new IOException("Unable to open connection.");
				}
				if (connection != null) {
					// Checked before any body is written. FileNotFoundException is an IOException,
					// so the catch below broadcasts it as an ERROR and null is returned.
					if (unacceptableMimeTypes != null && HttpDownloader.matchesContentType(connection, unacceptableMimeTypes)) {
						throw new FileNotFoundException("Unacceptable content-type.");
					}
					HttpDownloader.download(connection, dest, listener);
				}
				return dest;
			} catch (IOException e) {
				e.printStackTrace();
				broadcastError(fromUri, e.getMessage());
			} finally {
				if (lock != null && lock.isHeld()) {
					lock.release();
				}
			}
		}
		return null;
	}

	private void broadcastCancelled(String fromUri) {
		// Every broadcast here sets the default category and FROM_URI, so receivers can tell which
		// download an event belongs to.
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev531164.app555919.FileDownloader.broadcast.CANCELLED");
		intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", fromUri);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}

	private void broadcastDownloading(String fromUri, String destPath) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev531164.app555919.FileDownloader.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev531164.app555919.extra.TO_PATH", destPath);
		sendBroadcast(intent);
	}

	private void broadcastError(String fromUri, String errorMessage) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev531164.app555919.FileDownloader.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev531164.app555919.extra.ERROR_MESSAGE", errorMessage);
		sendBroadcast(intent);
	}

	/**
	 * totalBytes is the sum of the listener's addTotalBytes calls, so it stays 0 until a size is
	 * reported.
	 */
	private void broadcastProgress(String fromUri, long progressBytes, long totalBytes) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev531164.app555919.FileDownloader.broadcast.PROGRESS");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev531164.app555919.extra.PROGRESS_BYTES", progressBytes);
		intent.putExtra("com.mivorio.dev531164.app555919.extra.TOTAL_BYTES", totalBytes);
		sendBroadcast(intent);
	}

	/**
	 * Raises both flags, so a download still running on the worker thread stops broadcasting
	 * progress and reports itself cancelled.
	 */
	@Override
	public void onDestroy() {
		cancelled = true;
		if (progressListener != null) {
			progressListener.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Volatile, because onStartCommand compares cancel requests against it from the main
		// thread.
		currentUri = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.FROM_URI");
		String path = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev531164.app555919.extra.UNACCEPTABLE_MIME_TYPES");
		boolean overwrite = intent.getBooleanExtra("com.mivorio.dev531164.app555919.extra.OVERWRITE", true);
		if ((currentUri != null) && (path != null)) {
			File file = download(currentUri, path, acceptHeader, unacceptableMimeTypes, overwrite);
			// Checked first, so a download cancelled part way broadcasts CANCELLED instead of
			// DOWNLOADED even when a file came back.
			if (cancelled) {
				broadcastCancelled(currentUri);
				return;
			}
			if (file != null) {
				boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev531164.app555919.extra.AUTOPLAY", false);
				String fromUri = currentUri;
				String destPath = file.getAbsolutePath();
				final Intent downloadedIntent = new Intent();
				downloadedIntent.setAction("com.mivorio.dev531164.app555919.FileDownloader.broadcast.DOWNLOADED");
				downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				downloadedIntent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", fromUri);
				downloadedIntent.putExtra("com.mivorio.dev531164.app555919.extra.TO_PATH", destPath);
				downloadedIntent.putExtra("com.mivorio.dev531164.app555919.extra.AUTOPLAY", autoPlay);
				sendBroadcast(downloadedIntent);
			}
		} else {
			broadcastError(currentUri, getString(R.string.error_invalid_parameters));
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals("com.mivorio.dev531164.app555919.FileDownloader.action.CANCEL")) {
				String fromUri = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.FROM_URI");
				if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(currentUri))) {
					cancelled = true;
					if (progressListener != null) {
						progressListener.cancelled = true;
					}
					broadcastCancelled(currentUri);
					stopSelf();
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private final class DownloadProgressListener implements HttpDownloader.ProgressListener {
		boolean cancelled;
		private long totalBytes;
		private String fromUri;

		DownloadProgressListener(String fromUri) {
			this.fromUri = fromUri;
		}

		/**
		 * Broadcasts only while not cancelled and returns the flag, so after cancellation every
		 * report answers true.
		 */
		@Override
		public final boolean reportProgress(long downloaded) {
			if (!cancelled) {
				broadcastProgress(this.fromUri, downloaded, this.totalBytes);
			}
			return cancelled;
		}

		@Override
		public final void addTotalBytes(long bytes) {
			this.totalBytes += bytes;
		}
	}
}
