/*
 * Keeps the audio cache map for one named cache file and coordinates the separate services that
 * download, save, load and update entries, relaying each outcome to the UI as a local BROADCAST_*
 * intent. Requests arrive as start commands or direct calls through the binder. Results come back
 * through four inner receivers that onCreate registers with LocalBroadcastManager and onDestroy
 * unregisters. The receivers and methods share currentCache and currentFileName, a static registry
 * of maps by file name that the saver is handed by name, the pendingDownloads set with the
 * activeDownloads counter that keep the service in the foreground, and the lastChangedAt and
 * lastSavedAt timestamps that decide whether a save is needed. Loading is asynchronous: selecting
 * a file installs a placeholder map at once, and switchCache runs again when LOADED arrives.
 */
package com.ralsator.sourateyasinwaqiaa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// region AudioCacheService
public class AudioCacheService
        extends Service
        implements CacheHandle
{
    // region External broadcasts
    public static final String  BROADCAST_STATUS_CHANGE     = "com.ralsator.sourateyasinwaqiaa.AudioCache.broadcast.STATUS_CHANGE";
    /**
     * Sent by broadcastLoaded with EXTRA_FILENAME, both after a regular load of the current file
     * and after another file has been merged in.
     */
    public static final String  BROADCAST_LOADED            = "com.ralsator.sourateyasinwaqiaa.AudioCache.broadcast.LOADED";
    /**
     * Carries EXTRA_FILE, which is an empty string from broadcastError() or the uri when an
     * EXTRA_ERROR_MESSAGE comes with it.
     */
    public static final String  BROADCAST_ERROR             = "com.ralsator.sourateyasinwaqiaa.AudioCache.broadcast.ERROR";
    /**
     * Sent when the saver reports success for the name in savingFileName, with that name in
     * EXTRA_FILENAME.
     */
    public static final String  BROADCAST_SAVED             = "com.ralsator.sourateyasinwaqiaa.AudioCache.broadcast.SAVED";
    /**
     * Sent when the downloader starts on a uri of the current map, with EXTRA_FROM_URI and
     * EXTRA_TO_PATH.
     */
    public static final String  BROADCAST_DOWNLOADING       = "com.ralsator.sourateyasinwaqiaa.AudioCache.broadcast.DOWNLOADING";
    /**
     * Sent from the downloader receiver or, for downloads handed to the updater, from the updater
     * receiver, with the same two extras as DOWNLOADING.
     */
    public static final String  BROADCAST_DOWNLOADED        = "com.ralsator.sourateyasinwaqiaa.AudioCache.broadcast.DOWNLOADED";
    /**
     * Sent after a cached file was removed from disk, either by deleteCachedFile or through the
     * map's delete listener.
     */
    public static final String  BROADCAST_DELETED           = "com.ralsator.sourateyasinwaqiaa.AudioCache.broadcast.DELETED";
    /**
     * Used for both saver and loader cancellations, so EXTRA_FILENAME is the only thing that tells
     * them apart.
     */
    public static final String  BROADCAST_CANCELLED         = "com.ralsator.sourateyasinwaqiaa.AudioCache.broadcast.CANCELLED";
    /**
     * Sent by startDownload when the file is already on disk and no download is started.
     */
    public static final String  BROADCAST_ALREADY_IN_CACHE  = "com.ralsator.sourateyasinwaqiaa.AudioCache.broadcast.ALREADY_IN_CACHE";
    // endregion

    // region Actions
    private static final String ACTION_START                = "com.ralsator.sourateyasinwaqiaa.AudioCache.action.START";
    /**
     * onStartCommand loads EXTRA_FILENAME, or the current file name when none is given.
     */
    private static final String ACTION_LOAD_CACHE           = "com.ralsator.sourateyasinwaqiaa.AudioCache.action.LOAD_CACHE";
    /**
     * requestSave sends this with EXTRA_ONLY_IF_CHANGED set when no service instance is at hand.
     */
    public  static final String ACTION_SAVE_CACHE           = "com.ralsator.sourateyasinwaqiaa.AudioCache.action.SAVE_CACHE";
    public  static final String ACTION_DOWNLOAD             = "com.ralsator.sourateyasinwaqiaa.AudioCache.action.DOWNLOAD";
    public  static final String ACTION_DELETE               = "com.ralsator.sourateyasinwaqiaa.AudioCache.action.DELETE";
    public  static final String ACTION_SET_ITEM             = "com.ralsator.sourateyasinwaqiaa.AudioCache.action.SET_ITEM";
    // endregion

    // region Extras
    private static final String EXTRA_FILENAME                = "com.ralsator.sourateyasinwaqiaa.extra.FILENAME";
    /**
     * Set by loadAndMerge; the loader receiver reads it back from LOADED, FILE_NOT_FOUND and ERROR
     * to choose the merge path.
     */
    public  static final String EXTRA_MERGE_AND_DELETE        = "com.ralsator.sourateyasinwaqiaa.extra.MERGE_AND_DELETE";
    /**
     * With this set, ACTION_SAVE_CACHE saves only while hasPendingSave() is true.
     */
    public  static final String EXTRA_ONLY_IF_CHANGED         = "com.ralsator.sourateyasinwaqiaa.extra.ONLY_IF_CHANGED";
    /**
     * Carries the uri in requests to the updater and in its result broadcasts.
     */
    public  static final String EXTRA_KEY                     = "com.ralsator.sourateyasinwaqiaa.extra.KEY";
    public  static final String EXTRA_PATH                    = "com.ralsator.sourateyasinwaqiaa.extra.PATH";
    public  static final String EXTRA_FROM_URI                = "com.ralsator.sourateyasinwaqiaa.extra.FROM_URI";
    private static final String EXTRA_TO_PATH                 = "com.ralsator.sourateyasinwaqiaa.extra.TO_PATH";
    /**
     * Holds the uri in status-change and error broadcasts.
     */
    public  static final String EXTRA_FILE                    = "com.ralsator.sourateyasinwaqiaa.extra.FILE";
    /**
     * Holds the CacheItem.Status name() string, so a receiver can map it back with valueOf.
     */
    public  static final String EXTRA_STATUS                  = "com.ralsator.sourateyasinwaqiaa.extra.STATUS";
    public  static final String EXTRA_ERROR_MESSAGE           = "com.ralsator.sourateyasinwaqiaa.extra.ERROR_MESSAGE";
    /**
     * Names the cache file a download belongs to; the downloader receiver compares it with
     * currentFileName to decide whether the download is for the current file.
     */
    public  static final String EXTRA_AUDIO_CACHE_FILENAME    = "com.ralsator.sourateyasinwaqiaa.extra.AUDIO_CACHE_FILENAME";
    // endregion

    // region defaultCapacity
    static int defaultCapacity()
    {
        // Passed as the first argument to every AudioCacheMap constructed in this class.
        return 1024;
    }
    // endregion

    // region startForegroundNotification
    private void startForegroundNotification(@NonNull Notification notification)
    {
        // Each started download adds one; the receivers subtract one per finished, cancelled or
        // failed pending download, and leave the foreground at zero.
        ++activeDownloads;
        // Uses the same id as the progress notify() calls, so progress updates replace the content
        // of this foreground notification.
        startForeground(R.id.audio_download_notification, notification);
    }
    // endregion

    // region requestSave
    static void requestSave(@NonNull Context context, @Nullable AudioCacheService service)
    {
        // A live instance saves directly, and saveCurrent itself skips the save when nothing
        // changed since the last successful one.
        if (service != null)
        {
            service.saveCurrent();
        }
        else
        {
            // The four-argument constructor sets the action and the explicit component in one
            // step.
            Intent intent = new Intent(
                    ACTION_SAVE_CACHE,
                    null,
                    context.getApplicationContext(),
                    AudioCacheService.class
            );
            // onStartCommand falls back to the current file name, because no EXTRA_FILENAME is
            // given here.
            intent.putExtra(EXTRA_ONLY_IF_CHANGED, true);
            context.startService(intent);
        }
    }
    // endregion

    // region registerMap
    public static void registerMap(@Nullable String fileName, @Nullable AudioCacheMap map)
    {
        // Null or empty names are ignored, so the registry never holds an empty key.
        if (fileName != null && fileName.length() > 0)
        {
            // The registry is created on first registration and is static, so every service
            // instance and every caller of getMap sees the same maps.
            if (cacheRegistry == null)
            {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null)
            {
                if (map != null)
                {
                    // A later registration under the same name replaces the earlier map.
                    cacheRegistry.put(fileName, map);
                }
                else
                {
                    // Passing a null map removes the name, which keeps null values out of the
                    // ConcurrentHashMap, since it rejects them.
                    cacheRegistry.remove(fileName);
                }
            }
        }
    }
    /**
     * Cache file name to map; a save looks its map up here by the name it is given.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    // endregion

    // region markNotFound/isNotFound
    private static void markNotFound(@NonNull Context context, @Nullable String fileName)
    {
        // Null or empty names are ignored.
        if (fileName != null && fileName.length() > 0)
        {
            // The flags live in the private preferences file "AudioCacheService" under "notfound_"
            // followed by the file name, and nothing in this class clears them.
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (sp != null)
            {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + fileName, true);
                    // apply() writes the flag in the background, so a crash right after can lose
                    // it.
                    editor.apply();
                }
            }
        }
    }
    /**
     * Returns the stored not-found flag despite the local variable's name; null, empty or
     * unflagged names give false.
     */
    private static boolean isNotFound(@NonNull Context context, @Nullable String fileName)
    {
        boolean found = false;

        if (fileName != null && fileName.length() > 0)
        {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (sp != null)
            {
                found = sp.getBoolean("notfound_" + fileName, false);
            }
        }

        return found;
    }
    // endregion

    // region getMap
    public static AudioCacheMap getMap(@Nullable String fileName)
    {
        // Gives null for an empty name, before any registration, or when no map is registered
        // under the name.
        AudioCacheMap map = null;

        if (fileName != null && fileName.length() > 0 && cacheRegistry != null)
        {
            map = cacheRegistry.get(fileName);
        }

        return map;
    }
    // endregion

    // region startSaver
    private void startSaver(@Nullable String fileName, @Nullable AudioCacheMap map)
    {
        // Null or empty names and a null map start nothing.
        if (fileName != null && fileName.length() > 0)
        {
            if (map != null)
            {
                // Only one save per name runs at a time, but a save of another name may start
                // meanwhile; savingFileName then follows the newest save, and the saver receiver
                // ignores results for any other name.
                if (!fileName.equals(savingFileName))
                {
                    Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                    // The saver receives only the file name, so the map has to be registered under
                    // it before the saver starts.
                    registerMap(fileName, map);
                    saverIntent.putExtra(EXTRA_FILENAME, fileName);
                    savingFileName = fileName;
                    // Taken before the save starts; on SAVED it becomes lastSavedAt. Example: a
                    // change at 100, save start at 200, another change at 250, then SAVED:
                    // lastSavedAt is 200 < 250, so a save is still pending.
                    savingStartedAt = System.currentTimeMillis();
                    // On Android O and later, a service started this way must call startForeground
                    // soon after it starts.
                    ContextCompat.startForegroundService(this, saverIntent);
                }
            }
        }
    }
    // endregion

    // region switchCache
    private void switchCache(@NonNull String newFileName, boolean mergeCurrent)
    {
        // Once the loader has registered a map for this name, it is found here and the else branch
        // runs.
        AudioCacheMap newMap = getMap(newFileName);
        // No map is registered under this name yet. The current map (with merging on) or an
        // empty one becomes the placeholder at once and the file is loaded asynchronously. When
        // LOADED arrives, switchCache runs again with merging on.
        if (newMap == null)
        {
            // Without merging, or with no current map, a fresh empty map replaces the current one;
            // with merging, the current map itself is registered under the new name, so its
            // entries stay.
            if (!mergeCurrent || currentCache == null) currentCache = new AudioCacheMap(
                    defaultCapacity(),
                    deleteListener
            );
            // Attached so that each status change stamps lastChangedAt and sends a status
            // broadcast.
            currentCache.statusListener = internalStatusListener;
            // Registered before the load starts, so that until the loader registers its own map,
            // getMap for this name returns this placeholder.
            registerMap(newFileName, currentCache);
            // loadFile does nothing if this name is already loading.
            loadFile(newFileName);
        }
        else
        {
            // Whatever code registered this map, from here on it reports deletions and status
            // changes to this service.
            newMap.deleteListener = deleteListener;
            newMap.statusListener = internalStatusListener;
            // When the registry still holds the placeholder installed above, it is the same object
            // as currentCache and no merge happens.
            if (mergeCurrent && currentCache != null && newMap != currentCache)
            {
                // merge is called on the registered map, with the outgoing current map as its
                // argument.
                newMap.merge(currentCache);
            }
            currentCache = newMap;
        }
        // Set on both paths; the loader receiver compares incoming LOADED names with this value.
        currentFileName = newFileName;
    }
    // endregion

    // region persistCurrent
    private void persistCurrent()
    {
        // Registering first means the saver writes the outgoing map under its own name before
        // selectFile switches away from it.
        registerMap(currentFileName, currentCache);
        saveFile(currentFileName);
    }
    // endregion

    // region saveCurrent
    private boolean hasPendingSave()
    {
        // lastChangedAt is stamped by every status change, merge and load. lastSavedAt takes the
        // start time of a save only when the saver reports SAVED, so a cancelled or failed save,
        // and a change made while the save ran, stay pending.
        return lastChangedAt > lastSavedAt;
    }

    /**
     * Called when the last active download ends, from onDestroy, and from requestSave.
     */
    private void saveCurrent()
    {
        if (hasPendingSave())
        {
            System.currentTimeMillis();
            // If no file is selected, currentFileName is empty and startSaver does nothing.
            startSaver(currentFileName, currentCache);
        }
    }

    /**
     * Uris whose download results this instance still waits for; it is set back to null each time
     * it becomes empty.
     */
    private Set<String>             pendingDownloads;
    /**
     * Set in onCreate and used for the progress updates.
     */
    private NotificationManager     notificationManager;
    /**
     * Built once and reused, so settings from one build, such as the last progress bar, carry over
     * to the next.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Never below zero; each decrement site clamps the counter at zero.
     */
    private int                     activeDownloads;
    /**
     * Millisecond stamp of the last status change, merge-load or regular load.
     */
    private long                    lastChangedAt;
    /**
     * Start time of the last save whose SAVED was received; hasPendingSave compares lastChangedAt
     * with it.
     */
    private long                    lastSavedAt;
    /**
     * Start time of the save named in savingFileName.
     */
    private long                    savingStartedAt;
    // endregion

    // region getNotificationBuilder
    private NotificationCompat.Builder getNotificationBuilder()
    {
        // Built lazily; on Android O and later, the "audio_cache" channel id must match the
        // channel created in onCreate.
        if (notificationBuilder == null)
        {
            notificationBuilder =
                    new NotificationCompat.Builder(
                            getApplicationContext(),
                            "audio_cache")
                            .setContentTitle(
                                    getString(
                                            R.string.status_downloading
                                    )
                            )
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(
                                    android.R.drawable.stat_sys_download
                            )
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }
    // endregion

    // region saveFile
    private void saveFile(@Nullable String fileName)
    {
        // Whatever name is passed, the map saved is currentCache, and startSaver registers it
        // under that name.
        startSaver(fileName, currentCache);
    }
    // endregion

    // region addPending
    private void addPending(@NonNull String uri)
    {
        // The set is created on first use, because every site that empties it also sets it to
        // null.
        if (pendingDownloads == null)
        {
            pendingDownloads = new ArraySet<>();
        }
        // Adding a uri twice has no effect; startDownload also returns early for a pending uri, so
        // it counts each uri once.
        pendingDownloads.add(uri);
    }
    // endregion

    // region FileDownloaderReceiver
    @SuppressWarnings("ALL")
    public class FileDownloaderReceiver
            extends BroadcastReceiver
    {
        /**
         * Handles every result the downloader reports, but only for the current file's downloads
         * or for uris present in the current map.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String      action      = intent.getAction();
            String      filename    = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // A missing EXTRA_AUDIO_CACHE_FILENAME makes isCurrent false, which leaves only the
            // isInCache check.
            boolean     isCurrent   = (filename != null && filename.equals(currentFileName));

            // This check is a separate if rather than part of the else-if chain below; DOWNLOADING
            // matches none of the later actions, so the chain has no effect on it.
            if ("com.ralsator.sourateyasinwaqiaa.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrent || currentCache.isInCache(fromUri))
                    {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The status listener stamps lastChangedAt and sends
                        // BROADCAST_STATUS_CHANGE before the DOWNLOADING broadcast below.
                        currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // Marking the uri pending means that a later DOWNLOADED, CANCELLED or
                        // ERROR decrements activeDownloads for it.
                        addPending(fromUri);

                        Intent uiIntent = new Intent();
                        uiIntent.setAction(BROADCAST_DOWNLOADING);
                        uiIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        uiIntent.putExtra(EXTRA_FROM_URI, fromUri);
                        uiIntent.putExtra(EXTRA_TO_PATH, toPath);
                        localBroadcastManager.sendBroadcast(uiIntent);
                    }
                }
            }

            // DOWNLOADED has two jobs: updating the current map when the uri belongs to it, and
            // handing downloads of other cache files to the updater.
            if ("com.ralsator.sourateyasinwaqiaa.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0)
                {
                    boolean wasPending = false;

                    if (isCurrent || currentCache.isInCache(uri))
                    {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // Paired with deleteCachedFile, which sets the flag back to false when the
                        // file is removed.
                        currentCache.setFlag(uri, true);
                        currentCache.setStatus(uri, CacheItem.Status.DOWNLOADED);

                        // A download of another named cache file autoplays and is announced once,
                        // when the updater below reports SAVED.
                        boolean byUpdater = !isCurrent && filename != null && !filename.isEmpty();
                        // Example: a download tagged "a" while "b" is current gives byUpdater
                        // true, so autoplay and the DOWNLOADED broadcast wait for the updater's
                        // SAVED.
                        if (!byUpdater && intent.getBooleanExtra("com.ralsator.sourateyasinwaqiaa.extra.AUTOPLAY", false))
                        {
                            PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra("com.ralsator.sourateyasinwaqiaa.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null)
                            {
                                try
                                {
                                    // A PendingIntent that was cancelled throws CanceledException,
                                    // which is ignored so the rest of the bookkeeping still runs.
                                    autoplayIntent.send();
                                }
                                catch(PendingIntent.CanceledException ignored) {}
                            }
                        }

                        // Must be computed before the uri is removed from pendingDownloads below;
                        // any download of the current file counts as pending.
                        wasPending = isCurrent || isPending(uri);

                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        // Sent here only for downloads that the updater does not handle.
                        if (!byUpdater) broadcastDownloaded(uri, path);

                        // A download of the current file counts as pending even when this instance
                        // never counted it, so the clamp below keeps the counter at zero.
                        if (wasPending)
                        {
                            --activeDownloads;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                // The save runs once, after the last active download ends, and
                                // writes the flag and status changes of all of them.
                                saveCurrent();
                                // true also removes the download notification.
                                stopForeground(true);
                            }
                        }
                    }

                    // This also covers a missing file name, but the checks below then skip the
                    // updater.
                    if (!isCurrent)
                    {
                        // Let the updater mark the item as downloaded in the cache file it belongs to
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // The updater is started only when the cache file name, the uri and the
                        // target path are all non-empty.
                        if (filename != null && !filename.isEmpty()
                                && uri != null && !uri.isEmpty()
                                && path != null && !path.isEmpty())
                        {
                            Intent updaterIntent = new Intent(
                                    "com.ralsator.sourateyasinwaqiaa.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class
                            );
                            if (intent != null)
                            {
                                // Copies every downloader extra, including the autoplay flag and
                                // PendingIntent, then overwrites the three below, so the updater's
                                // SAVED can trigger autoplay.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                            updaterIntent.putExtra(EXTRA_KEY, uri);
                            updaterIntent.putExtra(EXTRA_PATH, path);
                            // The updater's SAVED, CANCELLED and ERROR come back to
                            // AudioCacheUpdaterReceiver with the uri in EXTRA_KEY.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }

            }
            else if ("com.ralsator.sourateyasinwaqiaa.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                // Progress only refreshes the notification; the map is not touched.
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrent || currentCache.isInCache(fromUri))
                    {
                    // Missing extras give 0; both values are later cast to int, so byte counts of
                    // 2^31 or more wrap.
                    long     progressBytes      = intent.getLongExtra("com.ralsator.sourateyasinwaqiaa.extra.PROGRESS_BYTES", 0);
                    long     totalBytes         = intent.getLongExtra("com.ralsator.sourateyasinwaqiaa.extra.TOTAL_BYTES", 0);
                    String   toPath             = intent.getStringExtra(EXTRA_TO_PATH);
                    String   toFilename         = "";
                    // Takes the name after the last separator: "/a/b.mp3" gives "b.mp3", a
                    // backslash counts only when there is no '/', a path with no separator is kept
                    // whole, and a null path gives "".
                    if (toPath != null)
                    {
                        int lastSlash = toPath.lastIndexOf('/');
                        if (lastSlash < 0)
                        {
                            lastSlash = toPath.lastIndexOf('\\');
                        }
                        if (lastSlash >= 0)
                        {
                            toFilename = toPath.substring(lastSlash+1);
                        }
                        else
                        {
                            toFilename = toPath;
                        }
                    }

                    // region Notification
                    Notification notification = getNotificationBuilder()
                            .setContentText(toFilename)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Same id as startForeground, so this updates the foreground notification
                    // rather than adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                    // endregion
                    }
                }
            }
            else if ("com.ralsator.sourateyasinwaqiaa.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                // A cancelled download sends no UI broadcast of its own; the status change
                // broadcast is the only signal.
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrent || currentCache.isInCache(fromUri))
                    {
                        // The status change stamps lastChangedAt, so the save below writes the
                        // CANCELLED status.
                        currentCache.setStatus(fromUri, CacheItem.Status.CANCELLED);

                        // The same release pattern as in DOWNLOADED: drop the uri from the pending
                        // set, decrement, and at zero clamp, save and leave the foreground.
                        if (isCurrent || isPending(fromUri))
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.ralsator.sourateyasinwaqiaa.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0)
                {
                    // The status is set before the error broadcast, so the status change reaches
                    // the UI first.
                    if (isCurrent || currentCache.isInCache(fromUri))
                    {
                        currentCache.setStatus(fromUri, CacheItem.Status.ERROR);
                        // The message comes from the downloader; a null or empty one selects
                        // broadcastError() below.
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

                        // A non-empty downloader message is passed on in EXTRA_ERROR_MESSAGE, with
                        // the uri in EXTRA_FILE. Without one, broadcastError() sends an empty
                        // EXTRA_FILE.
                        if (errorMessage != null && errorMessage.length() > 0)
                        {
                            Intent uiIntent = new Intent();
                            uiIntent.setAction(BROADCAST_ERROR);
                            uiIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            uiIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage); uiIntent.putExtra(EXTRA_FILE, fromUri);
                            localBroadcastManager.sendBroadcast(uiIntent);
                        }
                        else
                        {
                            broadcastError();
                        }

                        // Released the same way as cancelled downloads, so one failed download
                        // does not hold the service in the foreground.
                        if (isCurrent || isPending(fromUri))
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Registered through LocalBroadcastManager, so only broadcasts sent through it in this process
     * reach the receiver.
     */
    private FileDownloaderReceiver downloaderReceiver;
    // endregion

    // region AudioCacheSaverReceiver
    @SuppressWarnings("ALL")
    public class AudioCacheSaverReceiver
            extends BroadcastReceiver
    {
        /**
         * Results for names other than savingFileName are ignored, which covers any save that was
         * overtaken by a newer save.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.ralsator.sourateyasinwaqiaa.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName))
                {
                    // Only a successful save stamps lastSavedAt, so hasPendingSave stays true
                    // after CANCELLED or ERROR. The start time is taken, so changes made while
                    // the save ran are still saved later.
                    lastSavedAt = savingStartedAt;
                    // The UI learns of the save only after lastSavedAt has been updated.
                    Intent uiIntent = new Intent();
                    uiIntent.setAction(BROADCAST_SAVED);
                    uiIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    uiIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(uiIntent);
                    // Clearing the name lets a later startSaver save the same file again.
                    savingFileName = "";
                    // A load waiting in pendingFileName starts once the save has ended, so that a
                    // save and a load of a file never run together here.
                    if (pendingFileName != null && !pendingFileName.isEmpty())
                    {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.ralsator.sourateyasinwaqiaa.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                // lastSavedAt stays unchanged, so the changes remain pending and are saved on the
                // next attempt.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName))
                {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (pendingFileName != null && !pendingFileName.isEmpty())
                    {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.ralsator.sourateyasinwaqiaa.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                // broadcastError() sends an empty EXTRA_FILE, so the UI cannot tell which file
                // failed.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName))
                {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && !pendingFileName.isEmpty())
                    {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Registered in onCreate and unregistered in onDestroy, as are the other three receivers.
     */
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * The name of the save in flight, "" when none; reset in onCreate, onDestroy and after every
     * saver result for it.
     */
    private String                  savingFileName;
    // endregion

    // region AudioCacheLoaderReceiver
    public class AudioCacheLoaderReceiver
            extends BroadcastReceiver
    {
        /**
         * Merge-and-delete loads and regular loads share these broadcasts and are told apart by
         * EXTRA_MERGE_AND_DELETE.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.ralsator.sourateyasinwaqiaa.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0)
                {
                    // The merge path takes in another file's entries and then removes that file.
                    if (intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false))
                    {
                        boolean merged = false;
                        // Loading the current file with merging on would merge it into itself, so
                        // that case is skipped.
                        if (filename.length() > 0 && !filename.equals(currentFileName))
                        {
                            // Only a map that the loader registered under this name can be merged;
                            // without one, nothing merges and no LOADED is sent.
                            AudioCacheMap map = getMap(filename);
                            if (map != null)
                            {
                                if (map != null)
                                {
                                    map.deleteListener = deleteListener;
                                    map.statusListener = internalStatusListener;
                                    // The loaded map receives the current map's entries and then
                                    // becomes current.
                                    if (map != currentCache && currentCache != null)
                                    {
                                        map.merge(currentCache);
                                    }
                                    currentCache = map;
                                    // Registered under currentFileName, not the loaded name, so
                                    // the next save of the current file writes the combined
                                    // entries.
                                    registerMap(currentFileName, currentCache);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File file = getFileStreamPath(filename);
                                if (file.exists())
                                {
                                    // The file is deleted on the task's own schedule, after its
                                    // entries have been merged.
                                    new FileDeleteTask(new FileDeleteTask.Callback() {
                                        @Override
                                        public void onComplete(boolean success)
                                        {
                                            // The outcome of deleting the merged file is ignored
                                        }
                                    }).execute(file.getAbsolutePath());
                                }
                                // Marked so that loadAndMerge never asks for this name again, even
                                // if the deletion fails.
                                markNotFound(AudioCacheService.this, filename);
                                // The loaded map now lives only under the current name.
                                if (cacheRegistry != null)
                                {
                                    cacheRegistry.remove(filename);
                                }
                                merged = true;
                            }
                        }
                        if (merged)
                        {
                            // Stamped so that hasPendingSave becomes true and the merged map is
                            // saved.
                            lastChangedAt = System.currentTimeMillis();
                            // Carries the merged file's name, not the current one.
                            broadcastLoaded(filename);
                        }
                    }
                    else
                    {
                        // A regular load for a name that is no longer current is ignored, which
                        // drops the result of a file the user switched away from.
                        if (filename.equals(currentFileName))
                        {
                            // The registry entry for this name now decides: a loader-registered
                            // map takes in the placeholder's entries, while the placeholder itself
                            // is simply kept.
                            switchCache(filename, true);
                            if (pendingFileName != null && filename.equals(pendingFileName))
                            {
                                pendingFileName = "";
                            }
                            // Stamped so that entries from the placeholder merge are saved.
                            lastChangedAt = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // Cleared so that loadFile can load this name again.
                            loadingFileName = "";
                        }
                    }
                }
            }
            else if ("com.ralsator.sourateyasinwaqiaa.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only the regular load in flight is matched; loadAndMerge never sets
                // loadingFileName.
                if (filename != null && filename.equals(loadingFileName))
                {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }
            else if ("com.ralsator.sourateyasinwaqiaa.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing merge file is only flagged, with no UI broadcast, so later
                // loadAndMerge calls skip it.
                if (intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false))
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFileName))
                {
                    // The placeholder installed by switchCache stays current with whatever entries
                    // it holds.
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if ("com.ralsator.sourateyasinwaqiaa.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Merge-load errors are silent and the name is not flagged, so a later
                // loadAndMerge may try it again.
                if (!intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false))
                {
                    if (filename != null && filename.equals(loadingFileName))
                    {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * The name of the regular load in flight, "" when none; loadFile uses it to skip duplicate
     * requests.
     */
    private String                  loadingFileName;
    // endregion

    // region AudioCacheUpdaterReceiver
    @SuppressWarnings("ALL")
    public class AudioCacheUpdaterReceiver
            extends BroadcastReceiver
    {
        /**
         * Finishes the downloads that the downloader receiver handed to the updater for other
         * cache files.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.ralsator.sourateyasinwaqiaa.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String uri = intent.getStringExtra(EXTRA_KEY);
                if (uri != null && uri.length() > 0)
                {
                    String path = intent.getStringExtra(EXTRA_PATH);

                    // The updater's broadcast carries the autoplay extras from the request, so
                    // autoplay held back in the downloader receiver happens here.
                    if (intent.getBooleanExtra("com.ralsator.sourateyasinwaqiaa.extra.AUTOPLAY", false))
                    {
                        PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra("com.ralsator.sourateyasinwaqiaa.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                        {
                            try {
                                autoplayIntent.send();
                            }
                            catch(PendingIntent.CanceledException ignored) {}
                        }
                    }

                    // If the downloader receiver already released this uri because it was in the
                    // current map, the else branch runs and the download is only announced.
                    if (isPending(uri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, path);
                        --activeDownloads;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        // Announced even when this instance never counted the download.
                        broadcastDownloaded(uri, path);
                    }
                }
            }
            else if ("com.ralsator.sourateyasinwaqiaa.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                // Only a counted download matters here; no UI broadcast is sent and the map status
                // stays unchanged.
                String uri      = intent.getStringExtra(EXTRA_KEY);
                if (uri != null && uri.length() > 0 && isPending(uri))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.ralsator.sourateyasinwaqiaa.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                // Updater errors only release the counted download; the UI hears nothing.
                String uri      = intent.getStringExtra(EXTRA_KEY);
                if (uri != null && uri.length() > 0 && isPending(uri))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    private AudioCacheUpdaterReceiver updaterReceiver;
    // endregion

    // region onBind
    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new binder built around this instance.
        return new AudioCacheServiceBinder<>(this);
    }
    // endregion

    // region onUnbind
    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }
    // endregion

    // region Member fields
    private LocalBroadcastManager   localBroadcastManager;
    /**
     * "" means that no file is selected; selectFile treats that case as the first selection.
     */
    private String                  currentFileName      = "";
    /**
     * A file to load once the running save ends; loadFile and the LOADED handler clear it when the
     * names match.
     */
    private String                  pendingFileName      = "";
    /**
     * The map calls this with the key, the path and the result of a deletion.
     */
    private AudioCacheMap.DeleteListener deleteListener  =
            (key, path, success) -> {
                if (success)
                {
                    broadcastDeleted(key, path);
                }
                else
                {
                    // The message is built from a string resource with the path filled in.
                    broadcastError(key, getString(R.string.unable_to_delete_file, path));
                }
            };
    /**
     * Declared after deleteListener because field initializers run in source order, and a listener
     * declared later would still be null here.
     */
    private AudioCacheMap           currentCache         = new AudioCacheMap(
                                                                    defaultCapacity(),
                                                                    deleteListener
                                                                );
    /**
     * When set, internalStatusListener passes every status change on to it.
     */
    private CacheStatusListener     statusListener;

    /**
     * Attached to every map this service makes current, so every status change marks the data as
     * unsaved.
     */
    private CacheHandle.CacheStatusListener internalStatusListener =
        (uri, status) -> {
            // This stamp is what hasPendingSave compares against the last successful save.
            lastChangedAt = System.currentTimeMillis();

            Intent uiIntent = new Intent();
            uiIntent.setAction(BROADCAST_STATUS_CHANGE);
            uiIntent.addCategory(Intent.CATEGORY_DEFAULT);
            uiIntent.putExtra(EXTRA_STATUS, status.name());
            uiIntent.putExtra(EXTRA_FILE, uri);
            // localBroadcastManager is set in onCreate, so broadcasts only work after that.
            localBroadcastManager.sendBroadcast(uiIntent);

            if (statusListener != null)
            {
                statusListener.onStatusChanged(uri, status);
            }
        };
    // endregion

    // region onCreate
    @Override
    public void onCreate()
    {
        // Everything below must run before any start command or receiver uses
        // localBroadcastManager or notificationManager.
        super.onCreate();
        // Grab local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Notification channel for audio caching service
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; the id "audio_cache" must match
        // getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Create notification channel
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            // The download notification is hidden on the lock screen, shows no badge, lights or
            // vibration, and low importance keeps it silent.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // AudioCacheMap.NULL is treated like a missing map and replaced.
        if (currentCache == null || currentCache == AudioCacheMap.NULL)
        {
            currentCache = new AudioCacheMap(defaultCapacity(), deleteListener);
        }
        // Without this listener, changes in the initial map would never mark a save as pending.
        currentCache.statusListener = internalStatusListener;

        // region FileDownloaderReceiver
        if (downloaderReceiver == null)
        {
            // CATEGORY_DEFAULT lets intents that carry that category match, because every category
            // on an intent must also be in the filter.
            IntentFilter intentFilter = new IntentFilter("com.ralsator.sourateyasinwaqiaa.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ralsator.sourateyasinwaqiaa.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.ralsator.sourateyasinwaqiaa.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.ralsator.sourateyasinwaqiaa.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.ralsator.sourateyasinwaqiaa.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        // endregion

        // region AudioCacheSaverReceiver
        if (saverReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.ralsator.sourateyasinwaqiaa.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.ralsator.sourateyasinwaqiaa.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.ralsator.sourateyasinwaqiaa.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // No save is in flight right after registration.
                savingFileName = "";
            }
        }
        // endregion

        // region AudioCacheLoaderReceiver
        if (loaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.ralsator.sourateyasinwaqiaa.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.ralsator.sourateyasinwaqiaa.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.ralsator.sourateyasinwaqiaa.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.ralsator.sourateyasinwaqiaa.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // No regular load is in flight right after registration.
                loadingFileName = "";
            }
        }
        // endregion

        // region AudioCacheUpdaterReceiver
        if (updaterReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.ralsator.sourateyasinwaqiaa.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.ralsator.sourateyasinwaqiaa.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.ralsator.sourateyasinwaqiaa.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
        // endregion
    }
    // endregion

    // region onTaskRemoved
    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }
    // endregion

    // region onLowMemory
    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }
    // endregion

    // region onStartCommand
    @Override
    public int onStartCommand(Intent intent, int flags, int startid)
    {
        // START_NOT_STICKY keeps the system from recreating the service after it is killed, so no
        // null intent arrives from such a restart.
        String action = intent.getAction();
        // region ACTION_START
        if (action.equals(ACTION_START))
        {
        }
        // endregion

        else
        // region ACTION_SAVE_CACHE
        if (action.equals(ACTION_SAVE_CACHE))
        {
            // An empty name with no current file still reaches saveFile, and startSaver then
            // ignores it.
            String filenameExtra = intent.getStringExtra(EXTRA_FILENAME);

            // Fall back to the current file name if no file name was given
            if ((filenameExtra == null || filenameExtra.length() == 0) &&
                currentFileName != null && currentFileName.length() > 0)
            {
                filenameExtra = currentFileName;
            }

            // Example: with lastChangedAt 500 and lastSavedAt 500 nothing is saved; one more
            // status change makes the save run.
            if (intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false))
            {
                if (hasPendingSave())
                {
                    saveFile(filenameExtra);
                }
            }
            else
            {
                saveFile(filenameExtra);
            }
        }
        // endregion

        else
        // region ACTION_LOAD_CACHE
        if (action.equals(ACTION_LOAD_CACHE))
        {
            String filenameExtra = intent.getStringExtra(EXTRA_FILENAME);

            // Fall back to the current file name if no file name was given
            if ((filenameExtra == null || filenameExtra.length() == 0) &&
                currentFileName != null && currentFileName.length() > 0)
            {
                filenameExtra = currentFileName;
            }

            // loadFile ignores null or empty names and names that are already loading.
            loadFile(filenameExtra);
        }
        // endregion

        else
        // region ACTION_SET_ITEM
        if (action.equals(ACTION_SET_ITEM))
        {
        }
        // endregion

        else
        // region ACTION_DOWNLOAD
        if (action.equals(ACTION_DOWNLOAD))
        {
            // The boolean result of startDownload is not used for start commands.
            startDownload(
                    intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getBooleanExtra("com.ralsator.sourateyasinwaqiaa.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.ralsator.sourateyasinwaqiaa.extra.AUTOPLAY", false),
                    (PendingIntent) intent.getParcelableExtra("com.ralsator.sourateyasinwaqiaa.extra.AUTOPLAY_INTENT")
            );
        }
        // endregion

        else
        // region ACTION_DELETE
        if (action.equals(ACTION_DELETE))
        {
            // The outcome reaches the UI only as a DELETED or ERROR broadcast.
            deleteCachedFile(
                    intent.getStringExtra(EXTRA_FROM_URI)
            );
        }
        // endregion

        return Service.START_NOT_STICKY;
    }
    // endregion

    // region onDestroy
    @Override
    public void onDestroy()
    {
        // Once unregistered, results from the helper services no longer reach this instance.
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing this before saveCurrent below keeps an unanswered save of the same name
            // from blocking the final save.
            savingFileName = "";
        }
        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The final save runs in its own foreground service, so it can finish after this instance
        // is gone.
        saveCurrent();
        if (currentCache != null)
        {
            // The map may stay in the static registry, so its listeners are removed to stop it
            // calling back into the destroyed service.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        // From here on, the accessors below return their defaults.
        currentCache = null;

        super.onDestroy();
    }
    // endregion

    // region isDownloaded
    public final boolean isDownloaded(@Nullable String uri)
    {
        // False when there is no map.
        return (currentCache != null ? currentCache.isDownloaded(uri) : false);
    }
    // endregion

    // region getCacheFilePath
    public final String getCacheFilePath(@Nullable String filePath)
    {
        // Null or empty input gives "".
        if (filePath == null || filePath.isEmpty())
        {
            return "";
        }
        // Example: "a.mp3" with directory "/d/cache" gives "/d/cache/a.mp3"; absolute paths are
        // returned unchanged, and with no map the directory is "" so the result is "/a.mp3".
        return new File(filePath).isAbsolute() ? filePath : getCacheDirPath() + "/" + filePath;
    }
    // endregion

    // region getCacheDirPath
    public final String getCacheDirPath()
    {
        // "" when there is no map.
        return (currentCache != null ? currentCache.getCacheDir() : "");
    }
    // endregion

    // region getPath
    public final String getPath(@Nullable String uri)
    {
        // "" when there is no map.
        return (currentCache != null ? currentCache.getPath(uri) : "");
    }
    // endregion

    // region getCacheIndex
    @Override
    public final int getCacheIndex(@Nullable String uri)
    {
        // -1 when there is no map.
        return (currentCache != null ? currentCache.getCacheIndex(uri) : -1);
    }
    // endregion

    // region setCacheIndex
    public final void setCacheIndex(@Nullable String uri, int index)
    {
        if (currentCache != null)
        {
            currentCache.setCacheIndex(uri, index);
        }
    }

    /**
     * Sets the index and the status in one call on the map.
     */
    public final void setCacheIndex(@Nullable String uri, int index, CacheItem.Status status)
    {
        if (currentCache != null)
        {
            currentCache.setCacheIndex(uri, index, status);
        }
    }
    // endregion

    // region getStatus
    @Override
    public final CacheItem.Status getStatus(@Nullable String uri)
    {
        // NONE when there is no map.
        return (currentCache != null ? currentCache.getStatus(uri) : CacheItem.Status.NONE);
    }
    // endregion

    // region setStatus
    public final void setStatus(@Nullable String uri, CacheItem.Status status)
    {
        if (currentCache != null)
        {
            currentCache.setStatus(uri, status);
        }
    }
    // endregion

    // region setFlag
    public final void setFlag(@Nullable String uri, boolean flag)
    {
        if (currentCache != null)
        {
            currentCache.setFlag(uri, flag);
        }
    }
    // endregion

    // region getDisplayName
    public final String getDisplayName(@Nullable String uri)
    {
        return (currentCache != null ? currentCache.getDisplayName(uri) : "");
    }
    // endregion

    // region startDownload
    public final boolean startDownload(
            @Nullable   String      uri,
                        boolean     autoplay)
    {
        // Never overwrites and passes no autoplay PendingIntent.
        return startDownload(uri, false, autoplay, null);
    }

    public final boolean startDownload(
            @Nullable   String          uri,
                        boolean         overwrite,
                        boolean         autoplay,
            @Nullable   PendingIntent   pendingIntent)
    {
        // A pending uri returns true at once, so a repeated request does not count the download
        // twice.
        if (isPending(uri)) return true;

        boolean canDownload = false;
        if (currentCache != null)
        {
            if (uri != null && !uri.isEmpty())
            {
                // Unless overwriting, reuse a file that is already downloaded
                boolean alreadyInCache = false;
                if (!overwrite)
                {
                    // The map's downloaded state alone is not trusted; the file has to exist on
                    // disk as well.
                    alreadyInCache = currentCache.isDownloaded(uri);
                    if (alreadyInCache)
                    {
                        // Double-check we really have this file
                        final String path = currentCache.getPath(uri);
                        File file = new File(path);
                        // A missing file falls through to a new download.
                        alreadyInCache = file.exists();
                        if (alreadyInCache)
                        {
                            // We can grab the file and go on
                            currentCache.setStatus(uri, CacheItem.Status.READY);
                            broadcastAlreadyInCache(uri, path);
                            return true;
                        }
                    }
                }

                // When the policy forbids downloads, the method returns false and leaves the
                // status unchanged.
                canDownload = NetworkPolicy.isDownloadAllowed();

                if (canDownload)
                {
                    // The status change marks the map as changed and reaches the UI before the
                    // download starts.
                    currentCache.setStatus(uri, CacheItem.Status.QUEUED);

                    File directory = new File(currentCache.getCacheDir());
                    if (!directory.exists())
                    {
                        // The result of mkdirs is not checked.
                        directory.mkdirs();
                    }
                    // The computed path is stored in the map, so the getPath call below and later
                    // lookups return it.
                    String path = currentCache.getFile(uri);
                    currentCache.setPath(uri, path);

                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra(EXTRA_FROM_URI, uri);
                    intent.putExtra(EXTRA_TO_PATH, currentCache.getPath(uri));
                    intent.putExtra("com.ralsator.sourateyasinwaqiaa.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.ralsator.sourateyasinwaqiaa.extra.AUTOPLAY", autoplay);
                    // The downloader echoes this name back, and the downloader receiver compares
                    // it with currentFileName.
                    intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                    intent.putExtra("com.ralsator.sourateyasinwaqiaa.extra.TIMESTAMP", System.currentTimeMillis());
                    if (pendingIntent != null)
                    {
                        intent.putExtra("com.ralsator.sourateyasinwaqiaa.extra.AUTOPLAY_INTENT", pendingIntent);
                    }
                    intent.putExtra("com.ralsator.sourateyasinwaqiaa.extra.OVERWRITE", false);
                    ArrayList<java.lang.String> unacceptableMimeTypes = new ArrayList<>();
                    // Responses of type text/html are listed as unacceptable for the downloader.
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra(
                            "com.ralsator.sourateyasinwaqiaa.extra.UNACCEPTABLE_MIME_TYPES",
                            unacceptableMimeTypes
                    );
                    // Only a download that really starts counts as active and goes to the foreground.
                    startForegroundNotification(getNotificationBuilder().setContentText("").build()); startService(intent);

                    // From here the downloader receiver treats the uri's results as counted and
                    // decrements activeDownloads for them.
                    addPending(uri);
                }
            }
        }
        return canDownload;
    }
    // endregion

    // region cancelDownload
    public final void cancelDownload(@Nullable String uri)
    {
        if (currentCache != null)
        {
            if (uri != null && !uri.isEmpty())
            {
                CacheItem.Status status = currentCache.getStatus(uri);
                // Only queued or running downloads can be cancelled; the cleanup itself follows
                // when the downloader sends CANCELLED.
                if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
                {
                    Intent intent = new Intent(
                            "com.ralsator.sourateyasinwaqiaa.FileDownloader.action.CANCEL",
                            null,
                            getApplicationContext(),
                            FileDownloader.class
                    );
                    intent.putExtra(EXTRA_FROM_URI, uri);
                    intent.putExtra("com.ralsator.sourateyasinwaqiaa.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                    startService(intent);
                }
            }
        }
    }
    // endregion

    // region deleteCachedFile
    public final boolean deleteCachedFile(@Nullable String uri)
    {
        // True means that deletion was allowed and started; the actual result comes later as a
        // DELETED or ERROR broadcast.
        boolean userCanDeleteThis = false;

        if (currentCache != null)
        {
            if (uri != null && uri.length() > 0)
            {
                // Deleting also depends on NetworkPolicy.isDownloadAllowed(), and only files the
                // map marks as downloaded qualify.
                if (NetworkPolicy.isDownloadAllowed() && currentCache.isDownloaded(uri))
                {
                    userCanDeleteThis = true;
                    final String path = currentCache.getPath(uri);
                    // An empty stored path still returns true, although nothing is changed.
                    if (path != null && path.length() > 0)
                    {
                        File file = new File(path);
                        if (file.exists())
                        {
                            // The map is held here, as onDestroy may drop currentCache first.
                            final AudioCacheMap cache = currentCache;
                            // The callback clears the flag and resets the status only after the
                            // file is really gone.
                            new FileDeleteTask(new FileDeleteTask.Callback() {
                                @Override
                                public void onComplete(boolean success)
                                {
                                    if (success)
                                    {
                                        cache.setFlag  (uri, false);
                                        cache.setStatus(uri, CacheItem.Status.READY);
                                        broadcastDeleted(uri, path);
                                    }
                                    else
                                    {
                                        // A failed deletion leaves the flag and status unchanged.
                                        broadcastError(uri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                        }
                        else
                        {
                            // The file is already missing, so the entry is reset without a DELETED
                            // broadcast.
                            currentCache.setFlag  (uri, false);
                            currentCache.setStatus(uri, CacheItem.Status.READY);
                        }
                    }
                }
            }
        }

        return userCanDeleteThis;
    }
    // endregion

    // region getItem
    public final CacheItem getItem(@Nullable String uri)
    {
        // With no map, CacheItem.get() supplies the result.
        return (currentCache != null ? currentCache.getItem(uri) : CacheItem.get());
    }
    // endregion

    // region isInCache
    public final boolean isInCache(@Nullable String uri)
    {
        // False when there is no map.
        return (currentCache != null ? currentCache.isInCache(uri) : false);
    }
    // endregion

    // region isPending
    final boolean isPending(@Nullable String uri)
    {
        // A null uri or an empty pending set gives false.
        return (pendingDownloads != null && uri != null && pendingDownloads.contains(uri));
    }
    // endregion

    // region loadFile
    final void loadFile(String filenameExtra)
    {
        if (filenameExtra != null && filenameExtra.length() > 0)
        {
            // Don't start loading a file that is already being loaded
            if (!filenameExtra.equals(loadingFileName))
            {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra(EXTRA_FILENAME, filenameExtra);
                // Set before the loader starts, so a second request for the same name made in
                // between is skipped.
                loadingFileName = filenameExtra;
                startService(loaderIntent);

                // A load that was waiting for a save is no longer waiting once it starts here.
                if (filenameExtra.equals(pendingFileName))
                {
                    pendingFileName = "";
                }
            }
        }
    }
    // endregion

    // region loadAndMerge
    public final void loadAndMerge(@NonNull String fileName)
    {
        // Names flagged as not found are never requested again.
        if (fileName.length() > 0 && !isNotFound(this, fileName))
        {
            if (!fileName.equals(currentFileName))
            {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra(EXTRA_FILENAME, fileName);
                // This flag sends the loader's results down the merge path, and loadingFileName is
                // left alone so regular load tracking is unaffected.
                loaderIntent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(loaderIntent);
            }
        }
    }
    // endregion

    // region selectFile
    public final void selectFile(@NonNull String fileNameToSelect)
    {
        // An empty name is ignored.
        if (fileNameToSelect.length() > 0)
        {
            if (currentCache != null)
            {
                // Do nothing if trying to select the same file again
                if (fileNameToSelect.equals(currentFileName))
                {
                    return;
                }
                // On the first selection, entries added before any file was chosen are kept by
                // merging the current map into the new file.
                if (currentFileName == null || currentFileName.length() <= 0)
                {
                    switchCache(fileNameToSelect, true);
                    return;
                }
                else
                {
                    // The outgoing map is saved under its old name before the switch.
                    persistCurrent();
                }
            }

            // With no current map, the switch happens without saving anything; otherwise it runs
            // after the persist above and starts from a fresh or registered map without merging.
            switchCache(fileNameToSelect, false);
        }
    }
    // endregion

    // region broadcasts
    final void broadcastLoaded(@NonNull String filePath)
    {
        // The extra is named FILENAME but holds whatever name the caller passes, here always a
        // cache file name.
        Intent uiIntent = new Intent();
        uiIntent.setAction(BROADCAST_LOADED);
        uiIntent.addCategory(Intent.CATEGORY_DEFAULT);
        uiIntent.putExtra(EXTRA_FILENAME, filePath);
        localBroadcastManager.sendBroadcast(uiIntent);
    }

    final void broadcastError()
    {
        Intent uiIntent = new Intent();
        uiIntent.setAction(BROADCAST_ERROR);
        uiIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty EXTRA_FILE marks an error that is not tied to any uri.
        uiIntent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(uiIntent);
    }

    final void broadcastError(@NonNull String uri, @NonNull String errorMessage)
    {
        Intent uiIntent = new Intent();
        uiIntent.setAction(BROADCAST_ERROR);
        uiIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The uri-specific form, used for failed deletions.
        uiIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        uiIntent.putExtra(EXTRA_FILE, uri);
        localBroadcastManager.sendBroadcast(uiIntent);
    }

    /**
     * Shared by saver and loader cancellations.
     */
    final void broadcastCancelled(@NonNull String filename)
    {
        Intent uiIntent = new Intent();
        uiIntent.setAction(BROADCAST_CANCELLED);
        uiIntent.addCategory(Intent.CATEGORY_DEFAULT);
        uiIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(uiIntent);

    }

    /**
     * Used by both the downloader receiver and the updater receiver.
     */
    final void broadcastDownloaded(@NonNull String fromUri, @NonNull String toPath)
    {
        Intent uiIntent = new Intent();
        uiIntent.setAction(BROADCAST_DOWNLOADED);
        uiIntent.addCategory(Intent.CATEGORY_DEFAULT);
        uiIntent.putExtra(EXTRA_FROM_URI, fromUri);
        uiIntent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(uiIntent);
    }

    /**
     * Used by the delete listener and by the deleteCachedFile callback.
     */
    final void broadcastDeleted(@NonNull String fromUri, @NonNull String toPath)
    {
        Intent uiIntent = new Intent();
        uiIntent.setAction(BROADCAST_DELETED);
        uiIntent.addCategory(Intent.CATEGORY_DEFAULT);
        uiIntent.putExtra(EXTRA_FROM_URI, fromUri);
        uiIntent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(uiIntent);
    }

    /**
     * Only startDownload sends this, and no download is counted for it.
     */
    private void broadcastAlreadyInCache(@NonNull String fromUri, @NonNull String toPath)
    {
        Intent uiIntent = new Intent();
        uiIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
        uiIntent.addCategory(Intent.CATEGORY_DEFAULT);
        uiIntent.putExtra(EXTRA_FROM_URI, fromUri);
        uiIntent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(uiIntent);
    }

    // endregion

}
// endregion
