/*
 * Runs playlist work on the IntentService worker thread: reading a playlist file, expanding the
 * current playlist with tracks taken from string-array resources, and writing a playlist to a
 * file. The intent action picks the branch in onHandleIntent. Every step records a PlaylistStatus
 * in shared preferences through setStatus, so other components can poll progress with readStatus
 * and the isXxx helpers, and every outcome is sent as a local broadcast. Loaded and expanded
 * playlists are cached in a static field, which the expand and save actions then read. A cancel
 * request is caught in onStartCommand, and onDestroy also cancels an unfinished read or build.
 */
package com.ralsator.sourateyasinwaqiaa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists in a background
 * thread and reports the results through local broadcasts.
 *
 * @see IntentService
 */
public class Audio219986_PlaylistManager extends IntentService {

    private static final String TAG = "Audio219986_PlaylistManager";
    private static final String ACTION_PREFIX =
            "com.ralsator.sourateyasinwaqiaa.Audio219986.PlaylistManager.action.";
    private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL_LOAD_OR_SAVE = ACTION_PREFIX + "CANCEL";
    private static final String BROADCAST_PREFIX =
            "com.ralsator.sourateyasinwaqiaa.Audio219986.PlaylistManager.broadcast.";
    private static final String EXTRA_PREFIX =
            "com.ralsator.sourateyasinwaqiaa.PlaylistManager.extra.";
    private static final String PREFS_NAME_PREFIX =
            "com.ralsator.sourateyasinwaqiaa.Audio219986.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    private static final String EXTRA_PLAYLIST_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_ARRAY_RESID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_ARRAY_RESID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_ARRAY_RESID = EXTRA_PREFIX
            + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_ARRAY_RESID = EXTRA_PREFIX
            + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_ERROR_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
            + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
            + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
            + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_LOAD_MAX_AGE_MILLISECS = EXTRA_PREFIX
            + "MAX_AGE_MILLISECS";
    /**
     * Static, so it is shared by every instance of the service and outlives one service instance
     * while the process lives. Loads, expands and setCurrentPlaylist write it, and the expand and
     * save actions read it.
     */
    private static Playlist mCurrentPlaylist = null;
    /**
     * In-memory copy of the last status passed to setStatus. Broadcasts and onDestroy read it. It
     * is volatile because onDestroy runs on the main thread while the worker writes it.
     */
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
    /**
     * Set to true only by a cancel intent in onStartCommand on the main thread. The worker reads
     * it during load and expand.
     */
    private volatile boolean mCancelled = false;
    /**
     * Holds the file object currently being read or written, so a cancel arriving on the main
     * thread can flip its state mid-operation.
     */
    private volatile Playlist.PlaylistFile mPlaylistFile = null;
    /**
     * Holds the builder of the current expansion, so onStartCommand and onDestroy can cancel it.
     */
    private volatile Playlist.PlaylistBuilder mPlaylistBuilder = null;
    /**
     * Assigned in onCreate, which runs before any intent is handled.
     */
    private LocalBroadcastManager mBroadcastManager;

    public Audio219986_PlaylistManager() {
        super(TAG);
    }

    /**
     * Builds the explicit start intent for a load. Because this intent always carries the age
     * extra, the one-day default in onHandleIntent applies only to load intents built elsewhere
     * without that extra.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // age limit of zero means that there is no age limit.
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
                Audio219986_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_LOAD_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns a playlist only when the read was neither cancelled nor failed and the file is young
     * enough. It records FRESH, STALE, NOT_FOUND or ERROR_LOADING along the way. Every other path
     * returns null.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAge) {
        Playlist playlist = null;

        // Stored in the field before reading starts, so that a cancel can reach this reader while
        // it is still running.
        mPlaylistFile = new Playlist.PlaylistFile();

        if (mPlaylistFile != null) {

            try {
                // The clock is read before the file, so the time spent reading does not count
                // toward the playlist's age.
                long timeNow = System.currentTimeMillis();

                mPlaylistFile.read(this, playlistFilename);

                // A cancelled load returns null and leaves the status unchanged, and a failed one
                // is ERROR_LOADING. The caller checks for cancellation afterwards.
                if (!mPlaylistFile.isCancelled() && !mPlaylistFile.hasFailed()) {

                    // age limit of zero means that there is no age limit.
                    long playlistAge = timeNow - mPlaylistFile.timestamp;

                    // Example: with maxAge at one day (86400000) and a file written two hours ago,
                    // the age is 7200000, so the playlist counts as FRESH. A timestamp in the
                    // future gives a negative age, which counts as STALE unless maxAge is zero or
                    // less.
                    if ((maxAge <= 0L) || ((playlistAge >= 0L) && (playlistAge <= maxAge))) {
                        playlist = mPlaylistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Only a fresh playlist is handed to AudioService; a stale one is dropped
                        // here.
                        AudioService.onPlaylistLoaded(playlist);
                    } else
                        setStatus(PlaylistStatus.STALE);
                } else if (mPlaylistFile.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            } catch (FileNotFoundException exc) {
                // FileNotFoundException is a subclass of IOException and is caught first, so a
                // missing file is reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException exc) {
                exc.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Lets any component holding a ContextWrapper read the status the service last saved. It
     * returns UNKNOWN when no status was ever written. A stored name that matches no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME_PREFIX, Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(PREFS_STATUS))
                status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getPrefix() {
        return PREFS_NAME_PREFIX + ".";
    }

    /**
     * Lets other code supply the playlist that the expand and save actions will work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        mCurrentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return mCurrentPlaylist;
    }

    /**
     * A null playlist, or a null or empty filename, is rejected with ERROR_SAVING and an error
     * broadcast, and nothing is written. Otherwise the status is SAVING while the write runs,
     * which also keeps onDestroy from cancelling this file.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {

        if ((playlist == null) || (playlistFilename == null) || ("".equals(playlistFilename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            mPlaylistFile = new Playlist.PlaylistFile(playlist);

            if (mPlaylistFile != null) {

                try {
                    mPlaylistFile.write(this, playlistFilename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(playlistFilename);
                } catch (IOException exc) {
                    exc.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(playlistFilename, null);
                }
            }
        }
    }

    /**
     * These helpers read the persisted value, not mStatus. A status saved when the process stopped
     * mid-operation, such as EXPANDING, is still reported afterwards.
     */
    static boolean isExpanding(ContextWrapper c) {
        return (readStatus(c) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);

        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Keeps mStatus and the stored preference in step. Receivers and other components see the same
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        mStatus = status;
        saveStatus(PREFS_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        mBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves the enum constant's name, which readStatus parses back with valueOf. Renaming a
     * constant would make previously saved values unreadable. commit writes synchronously, so the
     * status is stored before the next broadcast goes out.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME_PREFIX, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts sent through this manager stay inside the app's process.
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The status extra comes from mStatus, so setStatus must run before this call. The filename
     * and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PLAYLIST_ERROR_STATUS, mStatus.name());

        if (filename != null)
            intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);

        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        mBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {

        // A read that is still running is marked cancelled, but a file being saved is left to
        // finish. A running build is cancelled as well.
        if ((mStatus != PlaylistStatus.SAVING) && (mPlaylistFile != null)
                && (mPlaylistFile.isStarted() || mPlaylistFile.isRunning()))
            mPlaylistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;

        if ((mPlaylistBuilder != null) && (mPlaylistBuilder.isStarted() || mPlaylistBuilder.isRunning()))
            mPlaylistBuilder.cancel();

        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null)
            return;

        final String action = intent.getAction();

        if (ACTION_LOAD_PLAYLIST.equals(action)) {
            // LOADING is stored first, so isLoadingOrExpanding reports true while the file is
            // read.
            setStatus(PlaylistStatus.LOADING);
            final String playlistFilename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);

            // the playlist is loaded only if it's new enough.
            final long maxAge = intent.getLongExtra(EXTRA_PLAYLIST_LOAD_MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS);

            // A missing or empty filename never reaches loadPlaylist. The error broadcast carries
            // ERROR_LOADING.
            if ((playlistFilename == null) || ("".equals(playlistFilename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistFilename, null);
            } else {
                Playlist newPlaylist = loadPlaylist(playlistFilename, maxAge);

                // Cancellation from any of the three sources outranks the load result. The
                // broadcast then carries CANCELLED_LOADING even when a playlist was read.
                if (mCancelled || ((mPlaylistFile != null) && mPlaylistFile.isCancelled())
                        || ((mPlaylistBuilder != null) && mPlaylistBuilder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilename, null);
                } else if (newPlaylist == null) {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_PLAYLIST_ERROR_STATUS, mStatus.name());
                    notLoadedIntent.putExtra(EXTRA_PLAYLIST_FILENAME, playlistFilename);
                    mBroadcastManager.sendBroadcast(notLoadedIntent);
                } else {

                    if (newPlaylist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // cache the loaded playlist as the current playlist.
                        mCurrentPlaylist = newPlaylist;

                        loadedIntent.putExtra(EXTRA_PLAYLIST_FILENAME, playlistFilename);
                        // Only the id is broadcast. Receivers obtain the playlist itself through
                        // getCurrentPlaylist.
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        mBroadcastManager.sendBroadcast(loadedIntent);
                    }
                }
            }
        } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Taken into a local once, so a concurrent setCurrentPlaylist cannot change which
            // playlist is being expanded midway.
            Playlist currentPlaylist = mCurrentPlaylist;

            if (currentPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlistId = currentPlaylist.id;

            // All four resource ids must be supplied. The default 0 is not a valid resource id, so
            // getStringArray would throw Resources.NotFoundException.
            final int filesArrayResourceId = intent.getIntExtra(
                    EXTRA_FILES_ARRAY_RESID, 0);
            final int titlesArrayResourceId = intent.getIntExtra(
                    EXTRA_TITLES_ARRAY_RESID, 0);
            final int descriptionsArrayResourceId = intent.getIntExtra(
                    EXTRA_DESCRIPTIONS_ARRAY_RESID, 0);
            final int trackTypesArrayResourceId = intent.getIntExtra(
                    EXTRA_TRACK_TYPES_ARRAY_RESID, 0);
            final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);

            // Saving happens only when the flag is set and the filename is not empty. A null
            // filename passes this test, but savePlaylist then rejects it with ERROR_SAVING.
            final boolean savePlaylist = (!"".equals(filename))
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist newPlaylist;

            // A cancel that arrived before the build starts skips the build entirely.
            if (mCancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.id);
                newPlaylist = null;
                return;
            } else {
                Resources res = getResources();

                if (res != null) {
                    // The new playlist keeps the current playlist's id, title, description,
                    // author, category and comment, and takes its tracks from the resource arrays.
                    // The builder is kept in the field so a cancel can stop it.
                    mPlaylistBuilder = new Playlist.PlaylistBuilder(currentPlaylist.id,
                            currentPlaylist.title);

                    if (mPlaylistBuilder != null) {
                        String[] files = res.getStringArray(filesArrayResourceId);
                        String[] titles = res.getStringArray(titlesArrayResourceId);
                        String[] descriptions = res.getStringArray(descriptionsArrayResourceId);
                        String[] trackTypes = res.getStringArray(trackTypesArrayResourceId);

                        mPlaylistBuilder.description = currentPlaylist.description;
                        mPlaylistBuilder.author = currentPlaylist.author;
                        mPlaylistBuilder.category = currentPlaylist.category;
                        mPlaylistBuilder.comment = currentPlaylist.comment;

                        newPlaylist = mPlaylistBuilder.addTracks(files, titles,
                                descriptions, trackTypes).build();
                    } else
                        newPlaylist = null;
                } else
                    newPlaylist = null;
            }

            // A cancelled build outranks any playlist it may have returned.
            if ((mPlaylistBuilder != null) && mPlaylistBuilder.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (newPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService is given the expanded playlist before the broadcast goes out.
                AudioService.onPlaylistExpanded(newPlaylist);

                // broadcast the expanded playlist.
                if (newPlaylist != null) {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // cache the expanded playlist as the current playlist.
                    mCurrentPlaylist = newPlaylist;

                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    mBroadcastManager.sendBroadcast(expandedIntent);
                }

                // The save runs on the same worker thread after the expansion, so the status moves
                // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                if (savePlaylist)
                    savePlaylist(newPlaylist, filename);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
            // savePlaylist sets SAVING again, or sets ERROR_SAVING when nothing is cached or the
            // filename is missing or empty.
            setStatus(PlaylistStatus.SAVING);

            final String playlistFilename = intent
                    .getStringExtra(EXTRA_PLAYLIST_FILENAME);

            Playlist currentPlaylist = mCurrentPlaylist;

            // Writes the cached playlist, which is whatever was last loaded, expanded or set
            // through setCurrentPlaylist.
            savePlaylist(currentPlaylist, playlistFilename);
        } else if (ACTION_CANCEL_LOAD_OR_SAVE.equals(action)) {
            // cancelling is handled in onStartCommand().
        }
    }

    /**
     * Called on the main thread as each intent arrives, before it is queued. A cancel therefore
     * takes effect during the current work instead of waiting behind it. The cancel intent still
     * reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL_LOAD_OR_SAVE.equals(action)) {
                mCancelled = true;

                // Flipping the state lets the running read or write notice the cancel.
                if (mPlaylistFile != null)
                    mPlaylistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;

                if (mPlaylistBuilder != null)
                    mPlaylistBuilder.cancel();

                // Stopping the service leads to onDestroy, which cancels any read or build that is
                // still running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
