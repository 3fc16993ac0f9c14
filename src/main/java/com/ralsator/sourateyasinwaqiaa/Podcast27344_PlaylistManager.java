/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome goes out as a local broadcast and is saved as a status name in private shared
 * preferences, so other components can poll it through the static status helpers. A load reads a
 * playlist file, checks its age and, on success, publishes it through the static current-playlist
 * field. An expand rebuilds that current playlist from four string-array resources and can save it
 * afterwards. Cancel requests are acted on in onStartCommand, on the calling thread, by flagging
 * the service and cancelling any loader or builder that is in flight.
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
 * An {@link IntentService} subclass for managing playlists in a background thread.
 */
public class Podcast27344_PlaylistManager extends IntentService {

	/**
	 * Action and broadcast names all start with this prefix, and getActionPrefix returns it so
	 * callers can match names built from it.
	 */
	private static final String PREFIX = "com.ralsator.sourateyasinwaqiaa.Podcast27344.PlaylistManager.";
    public static final String ACTION_LOAD = PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    /**
     * These broadcast actions are private, so a listener can only rebuild them from the prefix
     * plus the suffix shown here.
     */
    private static final String PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR = PREFIX + "broadcast.ERROR";

    public static final String EXTRA_FILES_RES_ID = "com.ralsator.sourateyasinwaqiaa.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.ralsator.sourateyasinwaqiaa.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ralsator.sourateyasinwaqiaa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ralsator.sourateyasinwaqiaa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = "com.ralsator.sourateyasinwaqiaa.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.ralsator.sourateyasinwaqiaa.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.ralsator.sourateyasinwaqiaa.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.ralsator.sourateyasinwaqiaa.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ralsator.sourateyasinwaqiaa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private LocalBroadcastManager broadcaster;

	/**
	 * These fields are volatile because the worker thread writes loader and builder while
	 * onStartCommand and onDestroy read and cancel them from another thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	
	private volatile Playlist.PlaylistBuilder builder;

	/**
	 * broadcastError copies this field into EXTRA_STATUS, so setStatus must run before any error
	 * broadcast for the right cause to be reported.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Nothing in this class clears the flag, so once a cancel arrives it stays set for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;

	private static final String STATUS_PREF = "STATUS";

	// the medialist currently in use
	private static Playlist currentPlaylist;

    private static final String PLAYLIST_MANAGER_PREFS_NAME = "com.ralsator.sourateyasinwaqiaa.Podcast27344.PlaylistManager";

	public Podcast27344_PlaylistManager() {
        super("Podcast27344_PlaylistManager");
    }

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so a load started this way accepts
	 * the file whatever its timestamp. An intent without this extra falls back to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast27344_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing, cancelled, failed or unreadable. Status
	 * records which case, except that a cancel leaves it unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// The clock is read before the file is read, so the reading time does not count
				// toward the age. For example, a file stamped 3,600,000 ms earlier passes a
				// one-day limit of 86,400,000. A timestamp in the future gives a negative age,
				// which fails the check and counts as STALE.
				long currentMillis = System.currentTimeMillis();
				loader.read(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long playlistAgeMillisecs = currentMillis - loader.timestamp;
					boolean mustCheckAge = maxAgeMillisecs > 0;
					if (!mustCheckAge || (playlistAgeMillisecs >= 0 &&
							playlistAgeMillisecs <= maxAgeMillisecs)) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	    
    /**
     * The status is read from preferences rather than from a service field, so it works without a
     * running instance and gives UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(
				PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
    	if (prefs != null && prefs.contains(STATUS_PREF))
    		status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	    
    public static String getActionPrefix() {
        return PREFIX;
    }

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips the write and goes straight to
	 * ERROR_SAVING with an error broadcast. SAVING is recorded before writing, so onDestroy leaves
	 * the loader alone while a write is under way.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean ok = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			ok = true;
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null) return;
			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				ok = false;
				e.printStackTrace();
			}
		}

		if (!ok) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatus(STATUS_PREF, newStatus);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

    /**
     * commit writes synchronously, so once setStatus returns, readStatus in any component sees the
     * new value.
     */
    private void putStatus(String pref, PlaylistStatus value) {
    	SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
    	if (prefs != null) {
	    	SharedPreferences.Editor editor = prefs.edit();
	    	if (editor != null) {
	    		editor.putString(pref, value.name());
	    		editor.commit();
		    }
	    }
	}

	/**
	 * A null filename or id is simply left out of the extras, so receivers must test whether each
	 * extra is present.
	 */
	private void broadcastError(String filename, String playlistId) {	
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers go through readStatus, so they report the last persisted step, which may come
	 * from an earlier service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The loader is not cancelled during a save, so a write in progress is not flagged as
		// cancelled. Its state is set directly rather than through a method.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isStarted() || loader.isRunning()) {
				loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
		}

		if (builder != null) {
			if (builder.isStarted() || builder.isRunning())
				builder.cancel();
		}

		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is one day.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				// An empty or missing filename fails before any file access, with no filename
				// extra when it is null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Any of three cancel signals overrides whatever status loadPlaylist recorded, so
				// a cancelled load always reports CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled()) ||
						(builder != null && builder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is set before the broadcast goes out, so receivers
                        // that call getCurrentPlaylist see the newly loaded playlist.
                        currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					// A failed load carries the status that loadPlaylist recorded, such as STALE,
					// NOT_FOUND or ERROR_LOADING, so receivers can tell the causes apart.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
				}
            } else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				String playlistId;
				Resources res;
				int filesResourceID;
				int titlesResourceID;
				int descriptionsResourceID;
				int trackTypesResourceID;
				String filename;

				// Expanding needs a playlist that is already current; without one the request
				// fails with ERROR_EXPANDING and no playlist id.
				Playlist current = Podcast27344_PlaylistManager.getCurrentPlaylist();
				if (current != null) {
					playlistId = current.id;

					filesResourceID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResourceID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResourceID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResourceID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test when the extra is true, and savePlaylist
					// then reports ERROR_SAVING.
					boolean doSave = ("".equals(filename) == false) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else if (current != null) {
						res = getResources();
						if (res != null) {
							// The builder starts from the current playlist's id and title, and its
							// author, category, description and language are copied over, so the
							// expanded playlist keeps that metadata while the four arrays supply
							// the tracks.
							builder = new Playlist.PlaylistBuilder(current.id, current.title);
							if (builder != null) {
								String[] files = res.getStringArray(filesResourceID);
								String[] titles = res.getStringArray(titlesResourceID);
								String[] descriptions = res.getStringArray(descriptionsResourceID);
								String[] trackTypes = res.getStringArray(trackTypesResourceID);
								builder.author = current.author;
								builder.category = current.category;
								builder.description = current.description;
								builder.language = current.language;
								playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}


					// The cancel check comes after build because builder.cancel can be called from
					// onStartCommand while the tracks are being added.
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					// did the service finish its job?
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the playlist before the current playlist is
                        // replaced and the broadcast is sent.
                        AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}

						// The save runs after the expanded broadcast, so the stored status moves
						// on from EXPANDED to SAVED or ERROR_SAVING.
						if (doSave) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
            } else if (ACTION_SAVE.equals(action)) {
				// savePlaylist records SAVING again and saves whatever playlist is current at the
				// moment this request runs.
				setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
        }
    }

	/**
	 * This runs on the calling thread while the worker may still be busy, so a cancel takes effect
	 * at once instead of waiting in the queue. The intent is still queued by super, and
	 * onHandleIntent later ignores it.
	 */
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;

				if (builder != null)
					builder.cancel();
				
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
    
}
