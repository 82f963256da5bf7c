/*
 * Handles download requests one at a time on the IntentService worker thread. A request ends early
 * if its URI has a pending cancel, or if its target already exists and OVERWRITE is not set.
 * Otherwise the response body streams into a temp file that is renamed onto the target. Cancels
 * are marked in a concurrent set from onStartCommand, so a running download sees them between
 * buffer reads. Each outcome goes out as a local broadcast that names the request it belongs to.
 */
package com.melberio.alonalaonwae;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP(S) to TO_PATH, one request at a time, and broadcasts how it goes.
 * The file is written at the map's temp path and moved to TO_PATH only when it is complete.
 */
public class FileDownloader extends IntentService {
    /**
     * Actions and broadcast names are built on this prefix, for example PREFIX +
     * "broadcast.ERROR".
     */
    private static final String PREFIX = "com.melberio.alonalaonwae.FileDownloader.";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    /**
     * Prefix of every extra key, both those read from requests and those written to broadcasts.
     */
    private static final String EXTRA = "com.melberio.alonalaonwae.extra.";

    /** URIs whose CANCEL came in; onStartCommand adds them at once, ahead of the queue. */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    private LocalBroadcastManager broadcastManager;

    /**
     * IntentService uses this name for its worker thread.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set up here, ahead of any intent, because every broadcast goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as each intent arrives, so the URI is marked while a
        // download ahead of the CANCEL in the queue is still running.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (fromUri != null) {
                cancelled.add(fromUri);
            }
        }
        // The super call queues the intent, a CANCEL included, so that it later reaches
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no request and is skipped.
        if (intent == null) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Every request queued before this cancel has been handled: it is spent.
            cancelled.remove(fromUri);
            return;
        }
        // remove() consumes the mark, so only one queued request for this URI is dropped, and it
        // is reported CANCELLED without any connection being made.
        if (cancelled.remove(fromUri)) {
            broadcast("CANCELLED", intent, null);
            return;
        }
        File target = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // Without OVERWRITE, an existing file counts as done and is reported DOWNLOADED with no
        // request made.
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.exists()) {
            broadcastDownloaded(intent);
            return;
        }
        broadcast("DOWNLOADING", intent, null);
        // Writing to a separate temp path keeps a partial file from ever appearing at TO_PATH.
        File temp = new File(AudioCacheMap.tempPathOf(target.getAbsolutePath()));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any status other than 200, even another 2xx such as 206, is reported as an error.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared, trimmed and lowercased:
            // "Text/HTML; charset=utf-8" is checked as "text/html", so the list's entries must be
            // lowercase to match.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                broadcastError(intent, "Unacceptable content type " + type);
                return;
            }
            // This is -1 when the server sends no length, and it is passed on unchanged as
            // TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long progress = 0;
            long lastReport = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Checked once per buffer; the output is closed before the partial temp file
                    // is deleted, and the second close by try-with-resources does nothing.
                    if (cancelled.remove(fromUri)) {
                        out.close();
                        temp.delete();
                        broadcast("CANCELLED", intent, null);
                        return;
                    }
                    out.write(buffer, 0, n);
                    progress += n;
                    long now = System.currentTimeMillis();
                    // Progress is limited to one broadcast per 250 ms; lastReport starts at 0, so
                    // the first buffer always reports.
                    if (now - lastReport >= 250) {
                        lastReport = now;
                        broadcastProgress(intent, progress, total);
                    }
                }
            }
            // A final report, so listeners see the full count even when the last buffer fell
            // inside the 250 ms window.
            broadcastProgress(intent, progress, total);
            // renameTo returns false rather than throwing, for example when the target is on
            // another filesystem, and the temp file is then removed.
            if (!temp.renameTo(target)) {
                temp.delete();
                broadcastError(intent, "Unable to move the download to " + target);
                return;
            }
            broadcastDownloaded(intent);
        } catch (IOException e) {
            // Covers connection, read and write failures; the temp file may be partial or absent,
            // and delete() returns false without throwing when it is absent.
            temp.delete();
            broadcastError(intent, e.toString());
        } finally {
            // Runs on every path, the early returns inside the try included.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcastProgress(Intent request, long progress, long total) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA + "PROGRESS_BYTES", progress);
        intent.putExtra(EXTRA + "TOTAL_BYTES", total);
        broadcast("PROGRESS", request, intent);
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcast("ERROR", request, intent);
    }

    private void broadcastDownloaded(Intent request) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        // The cast selects the Parcelable overload of putExtra; a request without AUTOPLAY_INTENT
        // passes null.
        intent.putExtra(EXTRA + "AUTOPLAY_INTENT", (android.os.Parcelable) request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        broadcast("DOWNLOADED", request, intent);
    }

    /** Sends the broadcast with the request's FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME. */
    private void broadcast(String name, Intent request, Intent intent) {
        // Callers with no extras of their own pass null.
        if (intent == null) {
            intent = new Intent();
        }
        // For example, name "PROGRESS" gives the action PREFIX + "broadcast.PROGRESS".
        intent.setAction(PREFIX + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        // LocalBroadcastManager delivers only to receivers registered in this process.
        broadcastManager.sendBroadcast(intent);
    }
}
