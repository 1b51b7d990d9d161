package com.mivorio.dev531164.app555919;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP for FileDownloader: opens a connection, checks its content type and copies its body to a
 * file, reporting progress.
 */
final class HttpDownloader {

    interface ProgressListener {
        /** Returns true to cancel the download. */
        boolean reportProgress(long downloaded);

        void addTotalBytes(long bytes);
    }

    private HttpDownloader() {
    }

    /** Throws when the server does not answer with a 2xx status. */
    static HttpURLConnection openConnection(String url, String accept, String userAgent, int connectTimeoutMillis, int readTimeoutMillis) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeoutMillis);
        connection.setReadTimeout(readTimeoutMillis);
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        int status = connection.getResponseCode();
        // Any 2xx passes (200, 206); redirects left unfollowed (3xx) and errors throw.
        if (status / 100 != 2) {
            // The caller never receives the connection on this path, so it is closed here.
            connection.disconnect();
            throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + url);
        }
        return connection;
    }

    /** True when the response's content type (without parameters) is one of mimeTypes. */
    static boolean matchesContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        String type = connection.getContentType();
        if (type == null) {
            return false;
        }
        int parameters = type.indexOf(';');
        // Drops parameters, e.g. "audio/mpeg; charset=UTF-8" becomes "audio/mpeg", matched
        // ignoring case.
        if (parameters >= 0) {
            type = type.substring(0, parameters);
        }
        for (String mimeType : mimeTypes) {
            if (mimeType.equalsIgnoreCase(type.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The body goes to dest.part first and becomes dest when complete: a file at dest is always
     * whole. A download that fails or is cancelled leaves no file behind.
     */
    static void download(HttpURLConnection connection, File dest, ProgressListener listener) throws IOException {
        File part = new File(dest.getPath() + ".part");
        boolean complete = false;
        try {
            int length = connection.getContentLength();
            // getContentLength is -1 when the length is unknown; then no total is added and only
            // progress is reported.
            if (length > 0) {
                listener.addTotalBytes(length);
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                // Bytes of this body only, counted from 0.
                long downloaded = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    downloaded += count;
                    if (listener.reportProgress(downloaded)) {
                        // A cancel leaves complete false, so the finally block deletes the partial
                        // file and dest is never created.
                        return;
                    }
                }
            } finally {
                // Both streams are closed before the rename, so part holds the whole body when it
                // becomes dest.
                out.close();
                in.close();
            }
            if (!part.renameTo(dest)) {
                // The throw leaves complete false, so the part file is deleted too.
                throw new IOException("Unable to rename " + part + " to " + dest);
            }
            complete = true;
        } finally {
            // Runs on every path: success, cancel and failure.
            connection.disconnect();
            if (!complete) {
                part.delete();
            }
        }
    }
}
