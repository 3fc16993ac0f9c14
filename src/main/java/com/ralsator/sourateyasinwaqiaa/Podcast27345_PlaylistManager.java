/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step sets the status field through
 * setStatus, which also saves it to private shared preferences, so the static is… helpers can read
 * progress from any component. A load reads a PlaylistFile and publishes the result in the static
 * loadedPlaylist. An expand builds a new playlist from loadedPlaylist plus string-array resources
 * named in the intent, and may then save it. A save writes loadedPlaylist. CANCEL is handled on
 * the main thread in onStartCommand, which flags the operation objects held in the volatile fields
 * that the worker checks.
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

import com.ralsator.sourateyasinwaqiaa.Playlist.PlaylistBuilder;
import com.ralsator.sourateyasinwaqiaa.Playlist.PlaylistFile;
import com.ralsator.sourateyasinwaqiaa.Playlist.PlaylistFile.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists in a background
 * thread.
 */
public class Podcast27345_PlaylistManager extends IntentService {
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread;
     * every change goes through setStatus so the stored copy matches.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by CANCEL in onStartCommand and never cleared here, so it stays true for the rest
     * of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds the builder of the current or last expand so that CANCEL and onDestroy can cancel it
     * from the main thread while the worker is inside addTracks.
     */
    private volatile PlaylistBuilder expander;
    /**
     * Holds the file of the current or last load or save so that CANCEL and onDestroy can mark it
     * cancelled from the main thread.
     */
    private volatile PlaylistFile playlistFile;
    /**
     * Set in onCreate; every broadcast of this service goes through it, so receivers must register
     * with the LocalBroadcastManager rather than the context.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives service instances; it is the source for EXPAND and SAVE and is
     * replaced after each successful load or expand.
     */
    private static Playlist loadedPlaylist;

    public Podcast27345_PlaylistManager() {
        super(Podcast27345_PlaylistManager.class.getSimpleName());
    }

    /**
     * Creates an intent that makes this service load the given playlist file without any age
     * limit. If the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(final Context context, final String path) {
        Intent action = new Intent(getActionPrefix() + "action.LOAD", null, context, Podcast27345_PlaylistManager.class);
        action.putExtra("com.ralsator.sourateyasinwaqiaa.PlaylistManager.extra.FILENAME", path);
        // A value of 0 turns the age check off, because loadPlaylist applies maxAge only when it
        // is positive; without this extra onHandleIntent would fall back to one day.
        action.putExtra("com.ralsator.sourateyasinwaqiaa.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return action;
    }

    /**
     * Handle action Load in the provided background thread with the provided
     * parameters.
     */
    private Playlist loadPlaylist(String path, long maxAge) {
        // Returns null on any failure. A positive maxAge rejects a file older than that many
        // milliseconds, or stamped in the future, as STALE. A cancelled open leaves the status
        // unchanged, and a failed one is ERROR_LOADING.
        Playlist result = null;

        // Stored in the field before reading so that a CANCEL arriving during read can reach this
        // object.
        playlistFile = new PlaylistFile();

        if (playlistFile != null) {
            try {
                // Taken before the read, so the age is measured from the request time rather than from
                // the end of reading.
                long now = System.currentTimeMillis();

                playlistFile.read(this, path);

                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    // With maxAge 86,400,000 and a file stamped 90,000,000 ms before now, fileAge
                    // exceeds maxAge and the load ends STALE; with the stamp 1,000 ms in the
                    // future, fileAge is -1,000 and it is also STALE.
                    long fileAge = now - playlistFile.timestamp;

                    if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = playlistFile.toPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before onHandleIntent sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reads the status last stored in the shared preferences of this service.
     *
     * @param context The context whose shared preferences are read.
     * @return The stored status, or {@link PlaylistStatus#UNKNOWN} if none is stored.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences statusValues =
                context.getSharedPreferences("com.ralsator.sourateyasinwaqiaa.Podcast27345.PlaylistManager",
                        Context.MODE_PRIVATE);

        if (statusValues != null) {
            if (statusValues.contains("STATUS")) {
                // The contains check makes an absent key give UNKNOWN; valueOf throws
                // IllegalArgumentException for a string that is not a PlaylistStatus name, and
                // storeStatus only ever writes value.name().
                String storedString = statusValues.getString("STATUS", PlaylistStatus.UNKNOWN.name());

                status = PlaylistStatus.valueOf(storedString);
            }
        }

        return status;
    }

    /**
     * @return Prefix of the actions and broadcasts of this service.
     */
    public static String getActionPrefix() {
        // Shared by the action and broadcast names, so a receiver listens for, for example, this
        // prefix plus "broadcast.PLAYLIST_SAVED".
        return "com.ralsator.sourateyasinwaqiaa.Podcast27345.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        // Replaces the playlist that later EXPAND and SAVE requests will use.
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty path, ends in ERROR_SAVING and an error broadcast; a
     * write IOException does the same, and success ends in SAVED and PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String path) {
        if (playlist != null && path != null && !"".equals(path)) {
            setStatus(PlaylistStatus.SAVING);

            // Assigning the field while status is SAVING means onDestroy leaves this write alone.
            playlistFile = new PlaylistFile(playlist);

            if (playlistFile != null) {
                try {
                    playlistFile.write(this, path);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(path);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(path, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(path, null);
        }
    }

    /**
     * Keeps the in-memory status and the stored "STATUS" value in step, so getStoredStatus and the
     * is… helpers see every change.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus("STATUS", status);
    }

    private void broadcastSaved(String path) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralsator.sourateyasinwaqiaa.PlaylistManager.extra.FILENAME", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Store a status of this PlaylistManager into its shared preferences.
     *
     * @param key   The preference key to store the status under.
     * @param value The status of this PlaylistManager.
     * @see PlaylistStatus
     */
    private void storeStatus(String key, PlaylistStatus value) {
        // The preference file name must match the one in getStoredStatus, or the stored status
        // would never be found.
        SharedPreferences statusValues =
                getSharedPreferences("com.ralsator.sourateyasinwaqiaa.Podcast27345.PlaylistManager", Context.MODE_PRIVATE);

        if (statusValues != null) {
            SharedPreferences.Editor statusEditor = statusValues.edit();

            if (statusEditor != null) {
                statusEditor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so the stored status is in
                // place before the broadcast that follows it.
                statusEditor.commit();
            }
        }
    }

    /**
     * The STATUS extra carries the current status, so callers set the failure status first; path
     * and id are added only when non-null.
     */
    private void broadcastError(String path, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralsator.sourateyasinwaqiaa.PlaylistManager.extra.STATUS", status.name());

        if (path != null) {
            intent.putExtra("com.ralsator.sourateyasinwaqiaa.PlaylistManager.extra.FILENAME", path);
        }

        if (playlistId != null) {
            intent.putExtra("com.ralsator.sourateyasinwaqiaa.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * This and the two helpers below read the stored status rather than the field, so they work
     * with no running instance; a status stored by an operation that never finished stays in place
     * until the next setStatus.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus s = getStoredStatus(context);

        return s == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because onHandleIntent sends every broadcast through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop any file operation still in progress unless a playlist is being saved.
        if ( status != PlaylistStatus.SAVING &&
             (playlistFile != null) &&
             (playlistFile.isStarted() || playlistFile.isRunning())
        ) {
            // Cancels through the state field, the same way onStartCommand does.
            playlistFile.state = LoadState.CANCELLED;
        }

        // Unlike the file, the expander is cancelled whatever the status.
        if ( (expander != null) && (expander.isStarted() || expander.isRunning()) ) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ( ( getActionPrefix() + "action.LOAD").equals(action)) {
                // Set before the extras are read so that isLoadingOrExpanding is true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.ralsator.sourateyasinwaqiaa.PlaylistManager.extra.FILENAME");
                // One day. It is used only when the intent carries no max age;
                // createLoadIntent always sends 0.
                final long maxAge =
                        intent.getLongExtra("com.ralsator.sourateyasinwaqiaa.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                DateUtils.DAY_IN_MILLIS);

                // A null or empty filename skips loading and ends in ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Any cancel source wins over a loaded playlist, including the never-cleared
                    // cancelled flag and an expander cancelled during an earlier EXPAND, giving
                    // CANCELLED_LOADING.
                    if (cancelled ||
                            ((playlistFile != null) && playlistFile.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())
                    ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent intentSuccess = new Intent();
                                intentSuccess.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                intentSuccess.addCategory(Intent.CATEGORY_DEFAULT);
                                // Published before the broadcast is sent, so receivers that call
                                // getLoadedPlaylist see the new playlist.
                                loadedPlaylist = playlist;
                                intentSuccess.putExtra("com.ralsator.sourateyasinwaqiaa.PlaylistManager.extra.FILENAME", filename);
                                intentSuccess.putExtra("com.ralsator.sourateyasinwaqiaa.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(intentSuccess);
                            }
                        } else {
                            Intent intentFail = new Intent();
                            intentFail.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            intentFail.addCategory(Intent.CATEGORY_DEFAULT);
                            // STATUS is whatever loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            intentFail.putExtra("com.ralsator.sourateyasinwaqiaa.PlaylistManager.extra.STATUS", status.name());
                            intentFail.putExtra("com.ralsator.sourateyasinwaqiaa.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(intentFail);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (( getActionPrefix() + "action.EXPAND").equals(action)) {
                // Set first so isExpanding and the other helpers report the expand for its whole
                // length.
                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local variable, so a setLoadedPlaylist call during the expand
                // does not change the source.
                Playlist source = loadedPlaylist;

                if (source != null) {
                    String playlistId = source.id;
                    boolean saveAfterExpanding = false;
                    int arrayResourceId;
                    int titlesResourceId;
                    int descriptionsResourceId;
                    int trackTypesResourceId;
                    String filename;
                    Playlist playlist = null;

                    // Each of these four ids defaults to 0, which getStringArray below rejects
                    // with Resources.NotFoundException, so an EXPAND intent must carry all four.
                    arrayResourceId =
                            intent.getIntExtra("com.ralsator.sourateyasinwaqiaa.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResourceId =
                            intent.getIntExtra("com.ralsator.sourateyasinwaqiaa.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResourceId =
                            intent.getIntExtra("com.ralsator.sourateyasinwaqiaa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

                    trackTypesResourceId =
                            intent.getIntExtra("com.ralsator.sourateyasinwaqiaa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    filename =
                            intent.getStringExtra("com.ralsator.sourateyasinwaqiaa.PlaylistManager.extra.FILENAME");

                    // A null filename also passes this test, since "".equals(null) is false;
                    // savePlaylist then reports ERROR_SAVING for it.
                    if (!"".equals(filename)) {
                        saveAfterExpanding =
                                intent.getBooleanExtra("com.ralsator.sourateyasinwaqiaa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError( null, source.id);
                        return;
                    } else {
                        if (source != null) {

                            Resources res = this.getResources();

                            if (res != null) {

                                // Stored in the field before addTracks so that a CANCEL can stop
                                // it while it works.
                                expander = new PlaylistBuilder(source.id, source.title);

                                if (expander != null) {
                                    String[] uriStrings = res.getStringArray(arrayResourceId);
                                    String[] titleStrings = res.getStringArray(titlesResourceId);
                                    String[] descriptionStrings = res.getStringArray((descriptionsResourceId));
                                    String[] trackTypes = res.getStringArray((trackTypesResourceId));

                                    expander.description = source.description;
                                    expander.imageUrl = source.imageUrl;
                                    expander.author = source.author;
                                    expander.link = source.link;
                                    expander.episodeClassName = source.ownerClassName;

                                    // The four arrays are passed together; entry i of each
                                    // describes one track.
                                    playlist = expander.addTracks(uriStrings, titleStrings, descriptionStrings, trackTypes).build();
                                }
                            }
                        }
                    }

                    // A cancel during building wins over any playlist it returned.
                    if ( expander != null && expander.isCancelled() ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError( null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService hears of the new playlist before loadedPlaylist is
                            // replaced and the broadcast is sent.
                            AudioService.onPlaylistExpanded(playlist);

                            if (playlist != null) {
                                Intent success = new Intent();
                                success.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                                success.addCategory(Intent.CATEGORY_DEFAULT);
                                loadedPlaylist = playlist;
                                success.putExtra("com.ralsator.sourateyasinwaqiaa.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(success);
                            }

                            if (saveAfterExpanding) {
                                // savePlaylist moves the status on to SAVING and then SAVED or
                                // ERROR_SAVING, so EXPANDED is not the last stored value in this
                                // case.
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError( null, playlistId);
                        }
                    }
                } else {
                    // Without a loaded playlist there is nothing to expand, so the error carries
                    // neither path nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError( null, null);
                }
            } else if (( getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the static playlist; if none was loaded or set, savePlaylist ends in
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra("com.ralsator.sourateyasinwaqiaa.PlaylistManager.extra.FILENAME"));
            } else if (( getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the intent joins the worker queue, so a CANCEL takes effect
     * while another job is still running instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ( ( getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;

                if (playlistFile != null) {
                    playlistFile.state = LoadState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }
                // Requests the stop, after which onDestroy repeats the cancel on any file or
                // expander still running.
                stopSelf();
            }
        }

        // CANCEL intents are also passed on here, and reach onHandleIntent, where that branch does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
