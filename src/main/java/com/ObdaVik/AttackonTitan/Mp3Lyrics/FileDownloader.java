/*
 * Runs each download intent on the IntentService worker thread. Meanwhile onStartCommand, on the
 * main thread, records CANCEL requests in cancelTimes so the worker can see them mid-download.
 * onHandleIntent checks cancelTimes, copies FROM_URI into a .part file beside TO_PATH through
 * copy, and renames it into place only after a full copy. Every outcome goes out through
 * broadcast, which carries the request's extras so receivers can tell which download a message
 * belongs to.
 */
package com.ObdaVik.AttackonTitan.Mp3Lyrics;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP(S), one intent at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR as local broadcasts that carry back the intent's
 * extras. The CANCEL action stops the running or queued download of its FROM_URI.
 */
public class FileDownloader extends IntentService {
    /**
     * Every extra, action and broadcast name starts with this prefix, and receivers must register
     * the full strings, for example PREFIX + ".FileDownloader.broadcast.PROGRESS".
     */
    static final String PREFIX = "com.ObdaVik.AttackonTitan.Mp3Lyrics";
    static final String EXTRA = PREFIX + ".extra.";
    static final String ACTION_CANCEL = PREFIX + ".FileDownloader.action.CANCEL";
    private static final String BROADCAST = PREFIX + ".FileDownloader.broadcast.";
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /** FROM_URI to the time of its last CANCEL: downloads started until then are cancelled. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /** Sends action with the extras of the intent it answers, and more. */
    static void broadcast(Context context, String action, Intent answered, Bundle more) {
        // CATEGORY_DEFAULT is added, so a receiver's IntentFilter must list that category to
        // match. The extras of more are put after those of answered and win on equal keys.
        Intent intent = new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
        if (answered.getExtras() != null) {
            intent.putExtras(answered.getExtras());
        }
        if (more != null) {
            intent.putExtras(more);
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    static Bundle errorMessage(Exception e) {
        Bundle bundle = new Bundle();
        // Falls back to toString when the message is null, so ERROR_MESSAGE is never null.
        bundle.putString(EXTRA + "ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
        return bundle;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so it reaches a download the worker is running.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Entries are never removed. A cancel without TIMESTAMP takes the current time, so it
            // stops every download of that URI whose TIMESTAMP is not later than now.
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"),
                intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent intent) {
        Long cancelTime = cancelTimes.get(intent.getStringExtra(EXTRA + "FROM_URI"));
        // A download counts as cancelled when a cancel for its URI is at or after its own
        // TIMESTAMP. With TIMESTAMP 1000, a cancel at 1500 stops it, while a new request at 2000
        // runs. A download without TIMESTAMP counts as 0, so any recorded cancel for its URI stops
        // it.
        return cancelTime != null && cancelTime >= intent.getLongExtra(EXTRA + "TIMESTAMP", 0L);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        if (isCancelled(intent)) {
            broadcast(this, BROADCAST + "CANCELLED", intent, null);
            return;
        }
        broadcast(this, BROADCAST + "DOWNLOADING", intent, null);
        File target = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        File partial = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null
                && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable content type " + type);
            }
            if (copy(connection, partial, intent)) {
                // copy has closed its streams before this rename. An existing target is deleted
                // first, and a failure of either step becomes an ERROR.
                if ((target.exists() && !target.delete()) || !partial.renameTo(target)) {
                    throw new IOException("Cannot write " + target);
                }
                broadcast(this, BROADCAST + "DOWNLOADED", intent, null);
            } else {
                partial.delete();
                broadcast(this, BROADCAST + "CANCELLED", intent, null);
            }
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught as well, so any failure inside the try still deletes the
            // part file and broadcasts ERROR.
            partial.delete();
            broadcast(this, BROADCAST + "ERROR", intent, errorMessage(e));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Copies the body to file with PROGRESS broadcasts; false when cancelled meanwhile. */
    private boolean copy(HttpURLConnection connection, File file, Intent intent) throws IOException {
        long total = connection.getContentLengthLong();
        long done = 0;
        long lastProgress = 0;
        byte[] buffer = new byte[8192];
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            for (int n; (n = in.read(buffer)) >= 0; ) {
                if (isCancelled(intent)) {
                    return false;
                }
                out.write(buffer, 0, n);
                done += n;
                // lastProgress starts at 0, so the first chunk reports. After that there is at
                // most one PROGRESS per 250 ms, plus one when done reaches total. When the length
                // is unknown, total is -1 and the last chunk may go unreported.
                if (SystemClock.uptimeMillis() - lastProgress >= PROGRESS_INTERVAL_MILLIS || done == total) {
                    lastProgress = SystemClock.uptimeMillis();
                    Bundle progress = new Bundle();
                    progress.putLong(EXTRA + "PROGRESS_BYTES", done);
                    progress.putLong(EXTRA + "TOTAL_BYTES", total);
                    broadcast(this, BROADCAST + "PROGRESS", intent, progress);
                }
            }
        }
        return true;
    }
}
