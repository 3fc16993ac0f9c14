/*
 * Fetches one URL to a local path per queued intent on the IntentService worker thread, writing
 * into a .part file and renaming it onto the target only when the copy finished without a cancel.
 * Every outcome (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) goes out as a local
 * broadcast built by broadcast(), which echoes the request's FROM_URI and AUDIO_CACHE_FILENAME so
 * receivers can match it. Cancel intents are caught in onStartCommand on the main thread and
 * stored in cancelRequests, which the worker polls between buffers; that map is the state both
 * threads share.
 */
package com.ralsator.sourateyasinwaqiaa;

import android.app.IntentService;
import android.app.PendingIntent;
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
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file at a time over HTTP and reports through local broadcasts. Its CANCEL action
 * is handled on the main thread, so it reaches a running download.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.ralsator.sourateyasinwaqiaa.extra.";
    private static final String BROADCAST = "com.ralsator.sourateyasinwaqiaa.FileDownloader.broadcast.";
    static final String ACTION_CANCEL = "com.ralsator.sourateyasinwaqiaa.FileDownloader.action.CANCEL";
    private static final long PROGRESS_INTERVAL_MS = 250;

    /** Latest cancel request per uri: downloads of that uri requested before it are cancelled. */
    private final Map<String, Long> cancelRequests = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel is recorded even while
     * onHandleIntent is busy with an earlier download; the cancel intent still goes to super and
     * is then dropped at the top of onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (uri != null) {
                // A cancel without TIMESTAMP is stamped with the current time, so it covers every
                // request stamped at or before this moment.
                cancelRequests.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A request at 1000 with a cancel at 1000 counts as cancelled, while a cancel at 999 does not,
     * so a newer request for the same uri survives an older cancel.
     */
    private boolean isCancelled(String uri, long requestedAt) {
        Long cancelledAt = cancelRequests.get(uri);
        return cancelledAt != null && cancelledAt >= requestedAt;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        // A missing TIMESTAMP reads as 0, so any cancel recorded for this uri applies to the
        // request.
        long requestedAt = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        if (fromUri == null || toPath == null) {
            send(intent, "ERROR", "Nothing to download");
            return;
        }
        // Checked before any network work, so a request cancelled while still queued opens no
        // connection.
        if (isCancelled(fromUri, requestedAt)) {
            send(intent, "CANCELLED", null);
            return;
        }
        File target = new File(toPath);
        // Without OVERWRITE an existing target is reported as DOWNLOADED as it is, and no request
        // is sent.
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.exists()) {
            sendDownloaded(intent, toPath);
            return;
        }
        Intent downloading = broadcast(intent, "DOWNLOADING");
        downloading.putExtra(EXTRA + "TO_PATH", toPath);
        LocalBroadcastManager.getInstance(this).sendBroadcast(downloading);

        // Bytes go to a sibling .part file so the target path never holds a partial copy; each
        // failure and cancel path deletes it.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setInstanceFollowRedirects(true);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Anything but 200, including 204 or 206, becomes an ERROR carrying the status code
            // and message.
            if (code != HttpURLConnection.HTTP_OK) {
                send(intent, "ERROR", "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            // Parameters after ';' are dropped and the type is lowercased, so "Audio/MPEG;
            // charset=x" matches an entry "audio/mpeg"; entries in UNACCEPTABLE_MIME_TYPES must be
            // lowercase, and a missing header becomes "".
            type = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(type)) {
                send(intent, "ERROR", "Unacceptable content type " + type);
                return;
            }
            // getContentLength() is -1 when the length is unknown, which becomes 0 here, so
            // receivers then get TOTAL_BYTES 0.
            long total = Math.max(connection.getContentLength(), 0);
            File folder = part.getParentFile();
            if (folder != null) {
                folder.mkdirs();
            }
            long done = 0;
            // Starting at 0 makes the first chunk always broadcast PROGRESS; after that at most
            // one goes out per 250 ms.
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    // Polled once per buffer of up to 8 KiB; the break leaves try-with-resources,
                    // which closes both streams before the .part file is deleted below.
                    if (isCancelled(fromUri, requestedAt)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
                        lastProgress = now;
                        Intent progress = broadcast(intent, "PROGRESS");
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        progress.putExtra(EXTRA + "TO_PATH", toPath);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            }
            // Checked again after the streams close, so a cancel that arrives after the last read
            // still wins over the completed file.
            if (isCancelled(fromUri, requestedAt)) {
                part.delete();
                send(intent, "CANCELLED", null);
            } else if ((target.exists() && !target.delete()) || !part.renameTo(target)) {
                part.delete();
                send(intent, "ERROR", "Unable to write " + toPath);
            } else {
                sendDownloaded(intent, toPath);
            }
        } catch (IOException e) {
            part.delete();
            send(intent, "ERROR", e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** A broadcast echoing FROM_URI and AUDIO_CACHE_FILENAME of the request. */
    private static Intent broadcast(Intent request, String name) {
        Intent intent = new Intent(BROADCAST + name);
        // A receiver's IntentFilter must list CATEGORY_DEFAULT, since a filter matches only when
        // it holds every category of the intent.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        return intent;
    }

    private void send(Intent request, String name, String errorMessage) {
        Intent intent = broadcast(request, name);
        if (errorMessage != null) {
            intent.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendDownloaded(Intent request, String toPath) {
        Intent intent = broadcast(request, "DOWNLOADED");
        intent.putExtra(EXTRA + "TO_PATH", toPath);
        // AUTOPLAY and, when present, AUTOPLAY_INTENT are copied onto the DOWNLOADED broadcast
        // only, not onto the other outcomes.
        intent.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        PendingIntent autoplay = request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
        if (autoplay != null) {
            intent.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
