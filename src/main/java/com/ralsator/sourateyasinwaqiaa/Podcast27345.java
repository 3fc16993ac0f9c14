/*
 * Shows a podcast's track list in a RecyclerView and drives playback, download caching, track info
 * dialogs, sharing and ringtone setting for it. It works through the bound AudioService and
 * AudioCacheService, the Podcast27345_PlaylistManager service and local broadcasts. onCreate
 * either builds the playlist from resource arrays or asks the playlist manager to load a saved
 * copy, and a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast installs that copy later. onStart
 * binds both services and registers four receivers, and onStop undoes all of that. The playlist,
 * audioService and audioCacheService fields are shared by the service connections, the receivers
 * and CacheSyncTask, and each may be null until its source arrives. Context menu entries carry an
 * action as group id and a track position as item id, and permission round trips hold that pair in
 * pendingGroupId and pendingItemId.
 */
package com.ralsator.sourateyasinwaqiaa;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast27345 extends AndromoActivity implements View.OnClickListener,
        ItemListeners.ItemClickListener, ItemListeners.ItemContextListener,
        PlaylistAdapter.RowClickListener, PlaylistAdapter.RowMenuListener {

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Index passed to AppHelper.getAppName when share text falls back to the app name. It starts
     * at -1 on every new instance, and onCreate fills it once.
     */
    int appNameIndex = -1;

    /**
     * Last text given to setStatusText. It is written to the instance state under StatusText, so
     * onCreate can show it again after recreation.
     */
    private String statusText;

    private CacheHandle cacheHandle;

    private MenuItem refreshMenuItem;

    /**
     * Progress updates from POSITION_CHANGED broadcasts and from progressRunnable skip all their
     * work while this is null. onStop clears it together with the other cached views.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;

    /**
     * Holds the swatch color passed to onToolbarSwatchReady, unless that swatch is -1.
     */
    private int toolbarColor;

    /**
     * Gates the download and download-and-play context entries. It is static, so one value is
     * shared by every instance of this activity.
     */
    private static boolean downloadEnabled;

    /**
     * Receiver fields are created and registered in onStart and unregistered and nulled in onStop.
     * A null field therefore means that receiver is not registered, and that is how onStart avoids
     * registering a receiver twice.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Shared by all instances because it is static; isParentReachable asks it with this activity
     * and the material key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Flags gating the ringtone, alarm and notification actions in onContextItemSelected, the
     * share context entry and its handling, and the share toolbar action in onCreateOptionsMenu.
     */
    private boolean showRingtoneAction, showAlarmAction, showNotificationAction,
            shareEnabled, showShareAction;

    private int unusedColorA = -536870913, unusedColorB = -536870913;

    /**
     * The list that is shown and handed to the audio service. It is replaced when the playlist
     * manager broadcasts a loaded or expanded list, and it is replaced by the service's own copy
     * when that copy matches it on connect.
     */
    private Playlist playlist;

    /**
     * URI of the last live stream whose metadata came back empty. A stream with this URI opens the
     * info dialog without a new fetch, and the value is kept across recreation.
     */
    volatile String lastBadHtml;

    /**
     * Texts shown by track info dialog 2. They are filled by the info callbacks or by
     * showTrackInfo, written to the instance state and read back in onCreate.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
            trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * True while dialog 2 is meant to be on screen. Its OK button and its cancel listener clear
     * it, and onCreate restores it after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched while progress dialog 3 shows. It is saved as a parcelable
     * and restored in onCreate, and a non-null value there also shortens the playlist max age to
     * zero.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch for dialog 3. Cancelling the dialog or destroying the activity cancels it
     * and nulls it.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Created in onCreateDialog for dialog 2 and filled in onPrepareDialog. onSaveInstanceState
     * reads its scroll view from here.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog. It is saved only while the dialog shows and is
     * reapplied after the description text is set.
     */
    int trackInfoScrollY;

    /**
     * True when the track resource arrays need expansion by the playlist manager. An expandable
     * list is then loaded from Podcast27345_playlist.json, saved in onStop and refreshed in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set when refresh progress should show but the refresh menu item does not exist yet;
     * onCreateOptionsMenu replays it through showRefreshAction.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu item is kept; onCreate sets it from playlistExpandable and it is
     * saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Only the newest sync task is tracked. Each service connect or cache load replaces this
     * reference, and onStop cancels whichever one it holds.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The started flags mark a bind request that has been sent and not yet connected. They keep
     * onStart from binding again before the connection arrives, and onStop clears each pair.
     */
    private AudioService audioService;
    private boolean audioServiceBound = false, audioServiceStarted = false;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound, cacheServiceStarted;

    /**
     * Main thread handler created with the activity. Dialog work from the fetch callbacks and from
     * onPrepareDialog is posted through it.
     */
    private final Handler uiHandler = new Handler();

    /**
     * autoPlayPending asks for track 0 to start once both the playlist and the player exist.
     * retainingInstance is true from onRetainCustomNonConfigurationInstance until the next
     * onPause.
     */
    private boolean autoPlayPending, retainingInstance;

    /**
     * Track index taken from the AutoPlayTrack intent extra, or -1. It is reset to -1 after the
     * first attempt to play it, whether or not playback started.
     */
    private int autoPlayTrack = -1;

    /**
     * Default play mode read from PodcastPreferences in every onStart.
     */
    private PlaybackMode playerMode = PlaybackMode.STREAM;

    /**
     * Cached lookup of R.id.track_title. playTrack and onStop reset it so the next setStatusText
     * looks the view up again.
     */
    private TextView trackTitleView;

    /**
     * Blink phase flipped by each blinkTimer tick.
     */
    private boolean textVisible = false;

    /**
     * Display rotation read at the end of onCreate; it stays -1 when the window manager returns no
     * display.
     */
    private int displayRotation = -1;

    /**
     * One toast reused by setRepeatMode, so each repeat change updates the same toast's text.
     */
    private Toast statusToast = null;

    /**
     * Action group id and track position of a ringtone request that waits on a permission dialog
     * or the write settings screen. Both are -1 when nothing waits.
     */
    private int pendingGroupId = -1, pendingItemId = -1;

    // Reconciles the cache state of every playlist item with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] params) {
            // The result is true when any cache entry changed, and onPostExecute redraws the list
            // only then. Both loops stop early once the task is cancelled, as onStop does. The
            // fields are read once, since the main thread nulls or replaces them meanwhile.
            final Playlist playlist = Podcast27345.this.playlist;
            final AudioCacheService audioCacheService = Podcast27345.this.audioCacheService;
            final AudioService audioService = Podcast27345.this.audioService;
            boolean changed = false;
            if (playlist != null && audioCacheService != null) {
                // Files count as present only while external storage is available, so with storage
                // gone every downloaded flag in the list is cleared below.
                boolean cacheAllowed = NetworkPolicy.isExternalStorageAvailable();
                boolean downloadAllowed = NetworkPolicy.isDownloadAllowed();
                if (audioService != null) {
                    // With a bound player, cache statuses are also reconciled with what the player
                    // is doing. activeItem is an empty item when the player holds another list, so
                    // no track matches it and no track is treated as active.
                    boolean playlistIsActive = playlist.matches(audioService.getPlaylist());
                    AudioItem activeItem = playlistIsActive ? audioService.getCurrentItem() : AudioItem.empty();
                    final int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isActive = item.isSameItem(activeItem);
                            // Tracks with no cache entry skip this part but can still receive a
                            // playing status further down.
                            if (audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // A downloaded flag is cleared when its file is gone or storage is
                                // unavailable, and that counts as a change.
                                if (cacheItem.downloaded) {
                                    if (!(cacheAllowed && isCachedFileExisting(cacheItem.filePath))) {
                                        audioCacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (cacheAllowed && isCachedFileExisting(cacheItem.filePath)) {
                                        audioCacheService.setFlag(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                // Queued remote tracks that are not live streams start downloading
                                // when the network policy allows it. A PLAYING or STREAMING status
                                // left on a track the player is not on becomes STOPPED; for
                                // example, a track that was streaming before the player moved to
                                // another track ends up STOPPED.
                                CacheItem.Status status = cacheItem.status;
                                if (downloadAllowed && status == CacheItem.Status.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.startDownload(item.uri, false);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!playlistIsActive || !isActive)) {
                                    audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The player's current track gets STREAMING or PLAYING while it plays,
                            // or PAUSED while it is paused. A stopped player leaves the status as
                            // it is.
                            if (playlistIsActive && isActive) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player, only the downloaded flag and file existence are
                    // reconciled. Tracks that are already consistent hit continue, so they do not
                    // count as a change and do not cause a redraw.
                    final int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (cacheAllowed && isCachedFileExisting(cacheItem.filePath)) {
                                        continue;
                                    }
                                    audioCacheService.setFlag(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAllowed && isCachedFileExisting(cacheItem.filePath)) {
                                        audioCacheService.setFlag(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A task cancelled by onStop, or replaced by a newer one, must not redraw the list.
            if (isCancelled()) {
                return;
            }
            // Redraws only when doInBackground reported at least one change.
            if (!(Boolean) result) {
                return;
            }
            if (Podcast27345.this.recyclerView != null) {
                RecyclerView.Adapter adapter = Podcast27345.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True only for a non-empty name whose path, resolved through the cache service, exists on
     * disk. It is false while the cache service is unbound, which CacheSyncTask treats as a
     * missing file.
     */
    private boolean isCachedFileExisting(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * groupId 1, 2 or 3 selects ringtone, notification or alarm, and it also serves as the
     * permission request code, so onRequestPermissionsResult can map a grant back to a type. The
     * pair is stored first because the answer arrives later. With the permission already granted
     * the sound is set at once and the pair is cleared.
     */
    private void setRingtoneOrRequestPermission(int groupId, int itemId) {
        pendingGroupId = groupId;
        pendingItemId = itemId;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // After an earlier denial a rationale is due, so a confirm dialog explains the request
            // before asking again. Declining or cancelling that dialog clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast27345.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingGroupId);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingGroupId = pendingItemId = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingGroupId = pendingItemId = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        groupId);
            }
        } else {
            // Any other group id sets nothing but still clears the pending pair.
            switch (groupId) {
                case 1:
                    setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingGroupId = pendingItemId = -1;
        }
    }

    /**
     * Asks the playlist manager service to load Podcast27345_playlist.json, passing maxAge under
     * the MAX_AGE_MILLISECS extra. PlaylistManagerReceiver handles the PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and a not-loaded answer falls back to expandPlaylist.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent intent = new Intent("com.ralsator.sourateyasinwaqiaa.Podcast27345.PlaylistManager.action.LOAD", null,
                this, Podcast27345_PlaylistManager.class);
        intent.putExtra("com.ralsator.sourateyasinwaqiaa.PlaylistManager.extra.FILENAME", "Podcast27345_playlist.json");
        intent.putExtra("com.ralsator.sourateyasinwaqiaa.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /**
     * True for a non-null URI that differs from lastBadHtml, which means a metadata fetch for it
     * is still tried.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Passes the result of a live stream metadata fetch to showTrackInfo for the item the fetch
     * was started for.
     */
    private class StreamInfoCallback implements TrackInfoLoader.Listener {
        private final AudioItem mItem;

        StreamInfoCallback(AudioItem item) {
            super();
            mItem = item;
        }

        @Override
        public void onTrackInfoLoaded(StreamInfo info) {
            showTrackInfo(mItem, info);
        }
    }

    /**
     * Receives the tag fields read from a file or asset. An empty or null title falls back to the
     * item title, the stream section is left empty and the description comes from the item.
     */
    private class FileInfoCallback implements TrackInfoLoader.Listener {
        private final AudioItem mItem;

        FileInfoCallback(AudioItem item) {
            super();
            mItem = item;
        }

        @Override
        public void onTrackInfo(String title, String album, String artist, String year) {
            trackInfoTask = null;
            pendingTrackItem = null;
            // The progress dialog is removed before dialog 2 is shown, so the two never stay up
            // together.
            removeDialog(3);
            trackInfoTitle = title != null && title.length() > 0 ? title : mItem.title;
            trackInfoAlbum = album;
            trackInfoArtist = artist;
            trackInfoYear = year;
            trackInfoShoutcast = "";
            trackInfoDescription = mItem.description;
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog(2);
        }
    }

    /**
     * Shows the info dialog for item with only its title and description, the same as a stream
     * fetch that returned no data.
     */
    static void showTrackInfo(Podcast27345 podcast, AudioItem item, DownloadResult result) {
        podcast.showTrackInfo(item, StreamInfo.empty());
    }

    /**
     * Sets every track info text to empty and the scroll offset to the top.
     */
    static void resetTrackInfo(Podcast27345 podcast) {
        podcast.trackInfoTitle = podcast.trackInfoAlbum = podcast.trackInfoArtist = "";
        podcast.trackInfoYear = podcast.trackInfoShoutcast = podcast.trackInfoDescription = "";
        podcast.trackInfoScrollY = 0;
    }

    /**
     * Replaces each null track info text with an empty string and leaves the texts that are
     * already set alone.
     */
    static void prepareTrackInfoFields(Podcast27345 podcast) {
        if (podcast.trackInfoTitle == null) podcast.trackInfoTitle = "";
        if (podcast.trackInfoAlbum == null) podcast.trackInfoAlbum = "";
        if (podcast.trackInfoArtist == null) podcast.trackInfoArtist = "";
        if (podcast.trackInfoYear == null) podcast.trackInfoYear = "";
        if (podcast.trackInfoShoutcast == null) podcast.trackInfoShoutcast = "";
        if (podcast.trackInfoDescription == null) podcast.trackInfoDescription = "";
    }

    /**
     * Removing dialog 2 makes the next showDialog(2) build a fresh view through onCreateDialog.
     */
    static void hideTrackInfo(Podcast27345 podcast) {
        podcast.removeDialog(2);
    }

    /**
     * Clears the fetch state at once and posts the UI work, so it runs on the main thread whatever
     * thread calls it. With stream data the title gets the stream title after two line breaks, and
     * a block is built with online status, current and unique listeners, peak, maximum and
     * bitrate. Without stream data only title and description show. For example, item Live with
     * stream title News shows Live, a blank line, then News.
     */
    private void showTrackInfo(AudioItem item, StreamInfo streamInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null)
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                String shoutcastString = "";
                // Comparison is by identity with the StreamInfo.empty() instance, which marks the
                // no-data case.
                if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                    String newline = System.getProperty("line.separator");
                    if (streamInfo.getStreamTitle().length() > 0) {
                        trackInfoTitle = item.title + newline + newline + streamInfo.getStreamTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    StringBuilder sb = new StringBuilder();
                    sb.append(getString(streamInfo.onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                    sb.append(newline);
                    sb.append(getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners));
                    sb.append(newline);
                    sb.append(getString(R.string.metadata_peak_listeners, streamInfo.peakListeners));
                    sb.append(newline);
                    sb.append(getString(R.string.metadata_max_listeners, streamInfo.maxListeners));
                    sb.append(newline);
                    sb.append(getString(R.string.metadata_bitrate, streamInfo.bitrate));
                    shoutcastString = sb.toString();
                } else {
                    trackInfoTitle = item.title;
                }
                trackInfoShoutcast = shoutcastString;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                // A stream whose metadata could not be read is remembered, so it is not fetched again.
                if ((streamInfo == null || streamInfo == StreamInfo.empty()) && isNewBadHtml(item.uri)) {
                    lastBadHtml = item.uri;
                }
            }
        });
    }

    /**
     * Dialog 3 is an indeterminate progress shown while track info is fetched, and cancelling it
     * cancels the fetch. Dialog 2 shows the info, and its OK button and cancel clear
     * showingTrackInfo so the dialog is not treated as showing after recreation. Other ids go to
     * the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        final Dialog dialog;
        switch(dialogId) {
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
        }
        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown. For dialog 2, each section (artist, album, year,
     * stream, description) shows with its heading and divider only when its text is non-empty, and
     * is set GONE otherwise. For dialog 3 the fetch for pendingTrackItem starts here, so showing
     * the dialog is what launches the work.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch(dialogId) {
            case 2:
                if (showingTrackInfo && trackInfoView != null){
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or null title shows the track_has_no_title text instead.
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title);
                        titleText.setText(title);
                    }
                    // Artist info
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }
                    // Album info
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }
                    // Year info
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }
                    // Shoutcast info
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);

                    }
                    // Description
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new description text has
                            // been laid out and there is height to scroll into.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    // Live streams fetch stream metadata unless this URI already came back empty.
                    // In that case the dialog opens with title and description only.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingTrackItem = item;
                            StreamInfoCallback streamCallback = new StreamInfoCallback(item);
                            MetadataFetchTask metadataFetchTask = new MetadataFetchTask(streamCallback);
                            trackInfoTask = metadataFetchTask;
                            metadataFetchTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        // Other tracks have their tags read. Assets go through a file descriptor
                        // opened from the app assets, and anything else is read by URI.
                        pendingTrackItem = item;
                        FileInfoCallback trackCallback = new FileInfoCallback(item);
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(trackCallback);
                            trackInfoTask = assetInfoTask;
                            try {
                                String fileName = item.uri;
                                String folder = playlist.folder;
                                // A non-empty playlist folder is prefixed, so track a.mp3 in
                                // folder sounds opens sounds/a.mp3.
                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }
                                final AssetFileDescriptor afd = getAssets().openFd(fileName);
                                assetInfoTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (uiHandler != null)
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, StreamInfo.empty());
                                    }
                                });
                            }
                        } else {
                            StreamInfoTask streamInfoTask = new StreamInfoTask(trackCallback);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item, the progress dialog is removed and an error toast
                    // shown. Both are posted, so they run after this preparation returns.
                    if (uiHandler != null)
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Podcast27345.this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
                break;
        }
    }

    /**
     * One listener serves both OK and Cancel so it can switch on the button. Back or an outside
     * touch goes to onCancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * canWriteSettings is false only from API 23 on, and this access is granted on a system
     * settings screen. The pair is kept, and onActivityResult with request code 50 resumes the
     * request once access exists.
     */
    private void requestWriteSettingsAccess(int groupId, int itemId) {
        pendingGroupId = groupId;
        pendingItemId = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ralsator.sourateyasinwaqiaa"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingGroupId = pendingItemId = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingGroupId = pendingItemId = -1;
                    }
                });
    }

    /**
     * Hands newPlaylist to the audio service and carries over the service's current track and
     * player state. If the service holds a different list that does not match newPlaylist, nothing
     * changes. Otherwise the current track comes from the service's list. When that index no
     * longer points at the playing item, the item is searched for in newPlaylist, first as an item
     * and then by URI, and the result is applied only if it is a valid index there.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist foundPlaylist = audioService.getPlaylist();
            if (foundPlaylist != null) {
                Playlist.beginSync();
                if (!foundPlaylist.isEqualTo(playlist)) {
                    if (!foundPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int foundTrack = foundPlaylist.getCurrentIndex();
                    // Example: the service list says index 3 but the service plays an item found
                    // at 5 in newPlaylist. indexOfItem returns 5 and newPlaylist's current index
                    // becomes 5.
                    if (foundTrack == -1 ||
                            !AudioItem.areSame(foundPlaylist.getItem(foundTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            foundTrack = newPlaylist.indexOfItem(currentItem);
                            if (foundTrack == -1) {
                                foundTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            foundTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(foundTrack)) {
                        newPlaylist.setCurrentIndex(foundTrack);
                    }
                }
                // The state is copied even when the lists are equal, so the new list shows the
                // same playing or paused state as the player.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service has no list yet, so the new list is installed
            // directly.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Keeps the text for onSaveInstanceState and shows it in the track title view. The view is
     * looked up once and cached until playTrack or onStop resets it.
     */
    private void setStatusText(String statusText) {
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Creates the adapter the first time and afterwards swaps in the current playlist and cache
     * service, then scrolls to the saved row. Pending auto-play also runs here, but only with a
     * bound player that is stopped or paused on another list, so playback already running on this
     * list continues. For example, AutoPlayTrack 2 plays track 2, and otherwise autoPlayPending
     * plays track 0.
     */
    private void updateAdapter() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    audioCacheService, R.layout.podcast_list_row_podcast27345));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
                if (audioCacheService != null) {
                    adapter.setCacheHandle(audioCacheService);
                }
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean active = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !active)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    // Nothing pending: returns before touching autoPlayPending.
                    return;
                }
                boolean active = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !active)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid item, not a live
     * stream, and telephony for the ringtone type. Each failure shows its own toast and stops.
     * SetRingtoneService does the work, with the item, the playlist folder and the RingtoneManager
     * type as extras.
     */
    private void setAsRingtone(int itemId, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                // hasTelephony is false only when a TelephonyManager exists and reports
                // PHONE_TYPE_NONE; only the ringtone type is refused then.
                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.ralsator.sourateyasinwaqiaa.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.ralsator.sourateyasinwaqiaa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.ralsator.sourateyasinwaqiaa.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException, so callers pass only ringtone, notification or alarm.
     */
    private String ringtoneTypeName(int type) {
        int stringRes = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringRes);
    }

    /**
     * Makes position current in the playlist. Then, when both the adapter item and the player
     * exist, it sends a play intent with the track index. If the cache service holds a stored
     * position of 0 or more for the URI, that position goes in a SEEK_TO extra. When the player is
     * not bound yet, the same intent is used to bind, and onServiceConnected then syncs the list.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        // recyclerView is set in onCreate, so this relies on being called after it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setForegroundMode(true);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.ralsator.sourateyasinwaqiaa.extra.TRACK_INDEX", position);
            if (audioCacheService != null) {
                int seekTo = audioCacheService.getCacheIndex(item.uri);
                if (seekTo >= 0) {
                    intent.putExtra("com.ralsator.sourateyasinwaqiaa.extra.SEEK_TO", seekTo);
                }
            }
            startService(intent);
            // Cleared so the next setStatusText looks the title view up again.
            trackTitleView = null;
            if (!audioServiceBound) {
                audioServiceStarted = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ralsator.sourateyasinwaqiaa.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ralsator.sourateyasinwaqiaa.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles playlist manager broadcasts. A loaded or expanded list replaces the current one,
     * gets repeat off and the current shuffle mode, is synced into the player and the adapter, and
     * the menu is rebuilt. updatePlayback is computed before the swap against the old list, so a
     * player with no list or the old list receives the new one. A loaded list is saved again,
     * while expandPlaylist asks the manager to save after expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ralsator.sourateyasinwaqiaa.Podcast27345.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updatePlayback = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode order = currentShuffleMode();
                Playlist loadedPlaylist = Podcast27345_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = order;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    savePlaylist();
                    if (updatePlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    Podcast27345.this.supportInvalidateOptionsMenu();
                }
            } else if ("com.ralsator.sourateyasinwaqiaa.Podcast27345.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy could be loaded, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.ralsator.sourateyasinwaqiaa.Podcast27345.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updatePlayback = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode order = currentShuffleMode();
                Playlist loadedPlaylist = Podcast27345_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = order;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    if (updatePlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    Podcast27345.this.supportInvalidateOptionsMenu();
                }
                // Expansion has ended, so the refresh progress stops whether or not a list came
                // back.
                hideRefreshAction();
            } else if ("com.ralsator.sourateyasinwaqiaa.Podcast27345.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ralsator.sourateyasinwaqiaa.Podcast27345.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.ralsator.sourateyasinwaqiaa.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Handles cache service broadcasts. A deleted file for a track in this list shows a toast, and
     * loading either the shared or this list's cache file starts a new sync and redraws the rows.
     * Status changes redraw, and errors show their message when it is non-empty.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ralsator.sourateyasinwaqiaa.AudioCache.broadcast.DOWNLOADED".equals(action)  ||
                    "com.ralsator.sourateyasinwaqiaa.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.ralsator.sourateyasinwaqiaa.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(uri);
                }
            } else if ("com.ralsator.sourateyasinwaqiaa.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.ralsator.sourateyasinwaqiaa.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    if (playlist.indexOfUri(uri) != -1) {
                        Toast.makeText(Podcast27345.this,
                                R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.ralsator.sourateyasinwaqiaa.AudioCache.broadcast.LOADED".equals(action)) {
                String name = intent.getStringExtra("com.ralsator.sourateyasinwaqiaa.extra.FILENAME");
                if (name != null && (name.equals("audio_cache.dat") ||
                        name.equals("Podcast27345_cache.dat"))) {
                    // The sync runs after a cache file loads, because flags and statuses read from
                    // it may disagree with the files on disk and with the player.
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }
                    RecyclerView.Adapter adapter = Podcast27345.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.ralsator.sourateyasinwaqiaa.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = Podcast27345.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ralsator.sourateyasinwaqiaa.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.ralsator.sourateyasinwaqiaa.AudioCache.broadcast.ERROR".equals(action)) {
                String errorDetails = intent.getStringExtra("com.ralsator.sourateyasinwaqiaa.extra.ERROR_MESSAGE");
                if (errorDetails != null && errorDetails.length() > 0) {
                    Toast.makeText(Podcast27345.this,
                            errorDetails, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Ignores every broadcast unless the player holds this list. State changes redraw the rows,
     * position changes move the seek bar and the time text, and errors go to the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlaylistActive()) return;
            if ("com.ralsator.sourateyasinwaqiaa.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ralsator.sourateyasinwaqiaa.extra.STATE");
                int playerType = intent.getIntExtra("com.ralsator.sourateyasinwaqiaa.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ralsator.sourateyasinwaqiaa.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.ralsator.sourateyasinwaqiaa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    if (currentTimeView == null)
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    if (currentTimeView != null)
                        currentTimeView.setText(FormatUtils.formatMilliseconds(currentPosition));
                }
            } else if ("com.ralsator.sourateyasinwaqiaa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.ralsator.sourateyasinwaqiaa.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ralsator.sourateyasinwaqiaa.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ralsator.sourateyasinwaqiaa.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Puts a playlist built from the builder settings, without loadTracks, into the manager's
     * shared slot. It then asks the manager to expand it from the four resource arrays and save
     * the result to the JSON file. The answer arrives as PLAYLIST_EXPANDED or an ERROR broadcast,
     * and both stop the refresh progress started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ralsator.sourateyasinwaqiaa.Podcast27345.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast27345_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Podcast27345/podcast_playlist_4";
        builder.refreshMode = Playlist.RefreshMode.MANUAL;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.episodeClassName = "com.ralsator.sourateyasinwaqiaa.Podcast27345_Episode";
        Podcast27345_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.ralsator.sourateyasinwaqiaa.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast27345_track_files);
        intent.putExtra("com.ralsator.sourateyasinwaqiaa.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast27345_track_titles);
        intent.putExtra("com.ralsator.sourateyasinwaqiaa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast27345_track_descriptions);
        intent.putExtra("com.ralsator.sourateyasinwaqiaa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast27345_track_types);
        intent.putExtra("com.ralsator.sourateyasinwaqiaa.PlaylistManager.extra.FILENAME", "Podcast27345_playlist.json");
        intent.putExtra("com.ralsator.sourateyasinwaqiaa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Shuffle mode given to each new, expanded or reloaded playlist and tested by the shuffle
     * indicator.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
        if (order == null) {
            if (playlist != null) {
                order = playlist.shuffleMode;
            } else if (audioService != null) {
                order = audioService.getShuffleMode();
            } else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Takes the service from the binder's serviceRef. A player with no list or an empty one is
     * given this list. A player holding a matching list keeps it, and that copy becomes the shown
     * list, so the activity and the player share one object. The cache statuses are then resynced
     * and the menu rebuilt so the go to current track item can appear.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioServiceBound = true;
            if (playlist != null && audioService != null) {
                Playlist foundPlaylist = audioService.getPlaylist();
                if (foundPlaylist == null || foundPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setForegroundMode(true);
                } else {
                    if (playlist.matches(foundPlaylist)) {
                        playlist = foundPlaylist;
                        audioService.playerType = 2;
                        audioService.setForegroundMode(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(foundPlaylist);
                        }
                    }
                }
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }
                // Pending auto-play runs here when updateAdapter ran before the player was bound,
                // and as there only when the player is stopped, or paused on another playlist.
                boolean idle = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (idle) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (idle) playTrack(0);
                    autoPlayPending = false;
                }
            }
            Podcast27345.this.supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            audioServiceBound = false;
        }
    };

    /**
     * Loads the shared cache file merged in, selects this list's own file, lets a player holding
     * this list run in foreground, hands the service to the adapter and resyncs. The same two file
     * names decide which LOADED broadcasts start a sync.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.loadAndMerge("audio_cache.dat");
            audioCacheService.selectFile("Podcast27345_cache.dat");
            if (audioService != null && playlist != null) {
                if (playlist.matches(audioService.getPlaylist())) {
                    audioService.setForegroundMode(true);
                }
            }
            PlaylistAdapter adapter = (PlaylistAdapter) Podcast27345.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheHandle(audioCacheService);
            }
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Drops the adapter's cache handle so the rows stop reading from the lost service.
            cacheServiceBound = false;
            cacheHandle = null;
            PlaylistAdapter adapter = (PlaylistAdapter) Podcast27345.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheHandle(null);
            }
        }
    };

    /**
     * Each tick flips the current time text between visible and invisible, and does nothing while
     * that view has not been found.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(textVisible ? View.VISIBLE : View.INVISIBLE);
                textVisible = !textVisible;
            }
        }
    });

    /**
     * Copies the player position into the seek bar and time text, and repeats once a second while
     * playing. It stops rescheduling when playback stops, so it must be posted again to restart. A
     * position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null || seekBar == null) {
                return;
            }
            int currentPosition = audioService.getPosition();
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                if (currentTimeView == null)
                    currentTimeView = (TextView) findViewById(R.id.time_current);
                if (currentTimeView != null)
                    currentTimeView.setText(FormatUtils.formatMilliseconds(currentPosition));
            } else {
                seekBar.setProgress(currentPosition);
                if (currentTimeView == null)
                    currentTimeView = (TextView) findViewById(R.id.time_current);
                if (currentTimeView != null)
                    currentTimeView.setText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * The go to current track item shows only while the player holds this list and the list has a
     * current index. supportInvalidateOptionsMenu calls after loads and connects run this again.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gtItem = menu.findItem(R.id.goto_current_track);
        if (gtItem != null) {
            boolean canShowCurrent = false;
            if (playlist != null && audioService != null) {
                boolean active = playlist.matches(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                canShowCurrent = active && currentIndex != -1;
            }
            gtItem.setVisible(canShowCurrent);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast27345_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int targetColor) {
        // A swatch of -1 keeps the previous color.
        if (swatch != -1) toolbarColor = swatch;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The manager reads the list from its shared slot, so the list is put there before the service
     * starts. The reply comes back as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ralsator.sourateyasinwaqiaa.Podcast27345.PlaylistManager.action.SAVE", null,
                this, Podcast27345_PlaylistManager.class);
        intent.putExtra("com.ralsator.sourateyasinwaqiaa.PlaylistManager.extra.FILENAME", "Podcast27345_playlist.json");
        Podcast27345_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Below API 23 no grant exists for this, so the answer is true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only when the external storage state is MEDIA_MOUNTED; read-only media counts as not
     * mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Restores the dialog and status state, reads auto-play from the intent, then starts getting
     * the playlist. If the manager is already loading or expanding, only flags are set and its
     * broadcast delivers the list later. Otherwise an expandable list is loaded from file, and a
     * list that is not expandable is built at once from the resource arrays and shown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast27345_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Computed here because the field starts at -1 on each new instance.
        if (appNameIndex == -1)
            appNameIndex = AppHelper.getAppNameIndex(this);

        boolean showingTrackInfoPrev = false;
        boolean trackInfoInProgress = false;
        if (savedInstanceState != null) {
            showingTrackInfoPrev = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            // This key must stay identical to the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoInProgress = pendingTrackItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            final String status = savedInstanceState.getString("StatusText");
            if (status != null) {
                setStatusText(status);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Only the AutoPlayTrack extra drives playback; -1 means no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Nothing asks for track 0 here, so only AutoPlayTrack can start playback from this
        // screen's launch.
        autoPlayPending = false;

        // Begin loading Playlist objects
        boolean loading = Podcast27345_PlaylistManager.isLoadingOrExpanding(this);

        // With the manager idle, the type and file arrays decide whether the list needs expansion.
        if (!loading) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast27345_track_types,
                    R.array.Podcast27345_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // try to load the list from saved file
                long maxAge = !showingTrackInfoPrev && !trackInfoInProgress ?
                        DateUtils.DAY_IN_MILLIS : 0L;
                // One day. An age of zero is passed instead when the track info
                // dialog was showing or being fetched before recreation.
                loadPlaylistWithMaxAge(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Podcast27345/podcast_playlist_4";
                builder = builder.loadTracks(this,
                        R.array.Podcast27345_track_files,
                        R.array.Podcast27345_track_titles,
                        R.array.Podcast27345_track_descriptions,
                        R.array.Podcast27345_track_types);
                builder.refreshMode = Playlist.RefreshMode.MANUAL;
                builder.shuffleMode = currentShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.episodeClassName = "com.ralsator.sourateyasinwaqiaa.Podcast27345_Episode";
                playlist = builder.build();
                updateAdapter();
            }
        } else {
            // On a fresh start during a running load the flags were not restored, so they are
            // recomputed. After recreation the saved values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast27345_track_types,
                        R.array.Podcast27345_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // An expansion still running shows the refresh progress again, or queues it until the
            // menu exists.
            if (Podcast27345_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // End loading Playlist objects

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Binds the player, starts and binds the cache service, and registers the four local
     * receivers. Each step runs only when it has not already been done, so a repeated onStart does
     * not bind or register twice. If the cache service is still bound, its files are loaded and
     * selected again.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // The player is only bound here. Play intents from playTrack, onClick and the context menu
        // start it later.
        if (!audioServiceBound && !audioServiceStarted) {
            audioServiceStarted = true;
            Intent intent = new Intent("com.ralsator.sourateyasinwaqiaa.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ralsator.sourateyasinwaqiaa.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it keeps running after onStop unbinds.
        if (!cacheServiceBound && !cacheServiceStarted) {
            cacheServiceStarted = true;
            Intent intent = new Intent("com.ralsator.sourateyasinwaqiaa.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            // BIND_IMPORTANT raises the cache service's priority while this binding lasts.
            bindService(intent, cacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheServiceBound) {
            if (audioCacheService != null) {
                audioCacheService.loadAndMerge("audio_cache.dat");
                audioCacheService.selectFile("Podcast27345_cache.dat");
            }
        }

        // Local broadcasts reach only receivers in this app process.
        if (audioCacheServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.ralsator.sourateyasinwaqiaa.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.ralsator.sourateyasinwaqiaa.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.ralsator.sourateyasinwaqiaa.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.ralsator.sourateyasinwaqiaa.AudioCache.broadcast.DELETED");
            filter.addAction("com.ralsator.sourateyasinwaqiaa.AudioCache.broadcast.LOADED");
            filter.addAction("com.ralsator.sourateyasinwaqiaa.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.ralsator.sourateyasinwaqiaa.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioCacheServiceReceiver,
                        filter);
            }
        }

        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.ralsator.sourateyasinwaqiaa.broadcast.STATE_CHANGED");
            filter.addAction("com.ralsator.sourateyasinwaqiaa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ralsator.sourateyasinwaqiaa.broadcast.POSITION_CHANGED");
            filter.addAction("com.ralsator.sourateyasinwaqiaa.broadcast.TRACK_CHANGED");
            filter.addAction("com.ralsator.sourateyasinwaqiaa.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver,
                        filter);
            }
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.ralsator.sourateyasinwaqiaa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ralsator.sourateyasinwaqiaa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                        setRingtoneReceiver,
                        filter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.ralsator.sourateyasinwaqiaa.Podcast27345.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ralsator.sourateyasinwaqiaa.Podcast27345.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ralsator.sourateyasinwaqiaa.Podcast27345.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ralsator.sourateyasinwaqiaa.Podcast27345.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ralsator.sourateyasinwaqiaa.Podcast27345.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(
                        playlistManagerReceiver,
                        filter);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the scroll position and current track so updateAdapter can restore them.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, and cancels the
     * sync task. It then unbinds both services, asks the cache to save, unregisters the receivers
     * and forgets the cached views. The adapter loses its cache handle and requestSave receives
     * audioCacheService before that field is nulled.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable &&
                !Podcast27345_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceStarted = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheHandle(null);
        }

        // Called before audioCacheService is set to null, so the bound instance is passed.
        AudioCacheService.requestSave(this, audioCacheService);
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;
            audioCacheService = null;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                    audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                    audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                    setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                    playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;

        // Progress updates stop touching the seek bar from here on.
        seekBar = null;

        // Any refresh progress stops with the activity.
        hideRefreshAction();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private static String analyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Negative positions are ignored. The episode screen is given the list through the manager's
     * shared slot, which is set before launch, and the launch is handed to
     * AdManager.showInterstitial as an ActivityLaunchRequest.
     */
    @Override
    public final void openEpisode(final int position) {
        if (position < 0) return;
        // Launch the Episode activity with this position
        Intent episodeIntent = new Intent(this, Podcast27345_Episode.class);
        episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        episodeIntent.putExtra("TRACK_INDEX", position);
        Podcast27345_PlaylistManager.setLoadedPlaylist(playlist);
        AdManager.showInterstitial(this,
                new ActivityLaunchRequest(this, episodeIntent));
    }

    /**
     * Marks that this instance is being retained across a configuration change; onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the dialog, status and refresh flags that onCreate reads back. The description scroll
     * offset is read from the live view only while the info dialog shows; otherwise the last
     * stored value is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null){
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * True when the player is bound and holds a list that matches this one.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the player state
     * and current track in this activity's private preferences. commit writes synchronously before
     * onPause returns.
     */
    private void saveListPosition() {
        if (layoutManager == null) return;
        int visiblePos = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (visiblePos == -1) visiblePos = 0;
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putInt("listIndex", visiblePos);
                if (playlist != null) {
                    spe.putString("playerState", playlist.playerState.name());
                    spe.putInt("currentTrack", playlist.getCurrentIndex());
                }
                spe.commit();
            }
        }
    }

    /**
     * Only listIndex is read back, and an absent key scrolls to the top.
     */
    private void restoreListPosition() {
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            int visiblePos = sp.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(visiblePos);
        }
    }

    /**
     * Transport buttons send intents to the player service. Previous and next move the player when
     * it holds this list, and otherwise only move the list's current index and redraw. Repeat
     * cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    // Play installs this list in the player first, then asks for its current
                    // index, or index 0 when there is no list.
                    intent.putExtra("com.ralsator.sourateyasinwaqiaa.extra.TRACK_INDEX", playlist != null ?
                            playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ralsator.sourateyasinwaqiaa.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // With another list playing, previous only moves this list's own position without
                // affecting playback.
                if (!isPlaylistActive()) {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.next) {
                if (!isPlaylistActive()) {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.indicator_shuffle) {
                String message;
                Playlist.ShuffleMode shuffleMode;
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
            } else if (viewId == R.id.indicator_repeat) {
                // A null list counts as OFF, so the first tap repeats the current track.
                Playlist.RepeatMode repeatState = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatState) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Applies the mode to the player and to the list, and stores its name under REPEAT_MODE in the
     * preferences file of that name. message is shown only when it is non-empty, and menu choices
     * pass null so they change the mode without a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        SharedPreferences sp = getSharedPreferences("com.ralsator.sourateyasinwaqiaa.SoundBoardActivity", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString("REPEAT_MODE", repeat.name());
                spe.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * Each entry is added with a group id naming the action and the track position as item id.
     * onContextItemSelected switches on the group id, so both places must stay in step: 11
     * download and play, 12 download, 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop,
     * 18 rewind, 19 delete, 4 share.
     */
    @Override
    public void populateContextMenu(ContextMenu menu, int position) {
        // Invalid positions add nothing, not even a header.
        if (playlist == null) return;
        if (!playlist.isValidIndex(position)) return;
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Without the cache service only the share entry can be added.
        if (audioCacheService != null) {
            // Remote tracks that are neither live nor downloaded get cache actions here. Every
            // other track, including downloaded ones, gets play controls in the else branch.
            if (item != null && item.isRemote() &&
                    !item.type.isLiveStream() &&
                    !audioCacheService.isDownloaded(item.uri)) {
                if (downloadEnabled) {
                    CacheItem.Status status = audioCacheService.getStatus(item.uri);
                    // Download is offered only while the track is not queued, downloading,
                    // downloaded or playing, and download and play is also hidden while it
                    // streams. Example: a STOPPED track gets both 11 and 12, and a STREAMING one
                    // gets only 12.
                    boolean canDownload = status != CacheItem.Status.QUEUED
                            && status != CacheItem.Status.DOWNLOADING
                            && status != CacheItem.Status.DOWNLOADED
                            && status != CacheItem.Status.PLAYING;
                    if (canDownload) {
                        if (audioCacheService.getStatus(item.uri) != CacheItem.Status.STREAMING) {
                            menu.add(11, position, 0,
                                    R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, position, 0,
                                R.string.audio_context_menu_download);
                    }
                }
                // Cancel appears only during a download.
                if (audioCacheService.getStatus(item.uri) == CacheItem.Status.DOWNLOADING) {
                    menu.add(13, position, 0,
                            R.string.audio_context_menu_cancel_download);
                }
                CacheItem.Status streamStatus = audioCacheService.getStatus(item.uri);
                // Stream is offered unless the track is streaming, downloading, downloaded or
                // playing.
                if (streamStatus != CacheItem.Status.STREAMING
                        && streamStatus != CacheItem.Status.DOWNLOADING
                        && streamStatus != CacheItem.Status.DOWNLOADED
                        && streamStatus != CacheItem.Status.PLAYING) {
                    menu.add(14, position, 0,
                            R.string.audio_context_menu_stream);
                }
                // Current track means the player holds this playlist and position is its current
                // index.
                boolean isCurrentTrack = audioService != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position);
                if (isCurrentTrack && audioService.isPlaying()) {
                    menu.add(16, position, 0,
                            R.string.audio_context_menu_pause);
                }
                if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, position, 0,
                            R.string.audio_context_menu_stop);
                    // Rewind needs a player position past 0. For a track the player is not on, a
                    // stored cache position above 0 is used instead.
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, position, 0,
                                R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getCacheIndex(item.uri) > 0) {
                    menu.add(18, position, 0,
                            R.string.audio_context_menu_rewind);
                }
            } else {
                boolean isCurrentTrack = audioService != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position);
                // This branch reads the list's stored player state rather than asking the player.
                AudioService.State playbackState = playlist.playerState;
                // Play is hidden only for the current track while it plays.
                if (!isCurrentTrack || playbackState != AudioService.State.Playing) {
                    menu.add(15, position, 0,
                            R.string.audio_context_menu_play);
                }
                if (isCurrentTrack) {
                    if (playbackState == AudioService.State.Playing ||
                            playbackState == AudioService.State.Preparing) {
                        menu.add(16, position, 0,
                                R.string.audio_context_menu_pause);
                    }
                    if (playbackState != AudioService.State.Stopped) {
                        menu.add(17, position, 0,
                                R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, position, 0,
                                R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (audioCacheService.getCacheIndex(item.uri) > 0) {
                        menu.add(18, position, 0,
                                R.string.audio_context_menu_rewind);
                    }
                }
                // Delete is offered only for downloaded files.
                if (item != null &&
                        audioCacheService.isDownloaded(item.uri)) {
                    menu.add(19, position, 0,
                            R.string.audio_context_menu_delete);
                }
            }
        }
        // Share is added whether or not the cache service is bound.
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group id set when the menu was built. Every handled group returns true
     * even when its checks skip the action. Unknown groups and item id -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null &&
                                audioItem.isRemote() &&
                                !audioItem.type.isLiveStream()) {
                            // A fresh notification id doubles as the PendingIntent request code,
                            // so each download gets its own PendingIntent rather than matching an
                            // existing one.
                            int notificationId = NotificationIds.nextId();
                            PendingIntent autoPlayIntent =
                                    createPlayPendingIntent(this, playlist, itemId,
                                            audioItem.title, notificationId);
                            if (autoPlayIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                                } else {
                                    // Without a bound cache service the same request goes out as a
                                    // DOWNLOAD intent with the autoplay extras, which also starts
                                    // the service.
                                    Intent intent = new Intent("com.ralsator.sourateyasinwaqiaa.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ralsator.sourateyasinwaqiaa.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra("com.ralsator.sourateyasinwaqiaa.extra.AUTOPLAY",
                                            true);
                                    intent.putExtra("com.ralsator.sourateyasinwaqiaa.extra.AUTOPLAY_INTENT",
                                            autoPlayIntent);
                                    startService(intent);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(Podcast27345.this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return true;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null &&
                                audioItem.isRemote() &&
                                !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false);
                            } else {
                                Intent intent = new Intent("com.ralsator.sourateyasinwaqiaa.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ralsator.sourateyasinwaqiaa.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.ralsator.sourateyasinwaqiaa.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                }
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;
                }
                // Stream and play both go through playTrack.
                case 14:
                case 15: {
                    playTrack(itemId);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
                case 16: {
                    // Pause acts only when the item is the current track of the list the player
                    // holds.
                    if (audioService != null &&
                            playlist != null &&
                            playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 2;
                        audioService.setForegroundMode(true);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    return true;
                }
                case 17: {
                    if (audioService != null &&
                            playlist != null &&
                            playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 2;
                        audioService.setForegroundMode(true);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    return true;
                }
                case 18: {
                    if (audioService != null && playlist != null) {
                        // The current track is rewound in the player and its stored cache position
                        // reset. Any other track only has its stored position set to 0, which
                        // playTrack later sends as SEEK_TO 0.
                        boolean playerRewound = false, cacheRewound = false;
                        if (playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemId)) {
                            playerRewound = true;
                            audioService.playerType = 2;
                            audioService.setForegroundMode(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setCacheIndex(playlist.getItemUri(itemId), 0);
                            }
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setCacheIndex(playlist.getItemUri(itemId), 0);
                                cacheRewound = true;
                            }
                        }
                        if (playerRewound || cacheRewound) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                }
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.ralsator.sourateyasinwaqiaa.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ralsator.sourateyasinwaqiaa.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                }
                case 4: {
                    if (shareEnabled) {
                        Intent share = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                // The share text names the track with album, artist, date and URI
                                // inside the listening_to string.
                                String title = describeItem(audioItem);
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to,
                                            AppHelper.getAppName(Podcast27345.this, appNameIndex));
                                }
                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    return true;
                }
                // For ringtone, notification and alarm, a missing write settings access is
                // requested first. Otherwise the storage permission is checked, which may end in
                // setting the sound at once.
                case 1: {
                    if (showRingtoneAction) {
                        if (canWriteSettings()) {
                            setRingtoneOrRequestPermission(groupId, itemId);
                        } else {
                            requestWriteSettingsAccess(groupId, itemId);
                        }
                    }
                    return true;
                }
                case 2: {
                    if (showNotificationAction) {
                        if (canWriteSettings()) {
                            setRingtoneOrRequestPermission(groupId, itemId);
                        } else {
                            requestWriteSettingsAccess(groupId, itemId);
                        }
                    }
                    return true;
                }
                case 3: {
                    if (showAlarmAction) {
                        if (canWriteSettings()) {
                            setRingtoneOrRequestPermission(groupId, itemId);
                        } else {
                            requestWriteSettingsAccess(groupId, itemId);
                        }
                    }
                    return true;
                }
                // Stores the item and opens progress dialog 3, whose onPrepareDialog step starts
                // the fetch.
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    return true;
                }
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * The request code keeps this PendingIntent apart from others with an equal intent. With flags
     * 0, an existing one with the same code and intent is returned unchanged.
     */
    static PendingIntent createPlayPendingIntent(Context context,
                                                 Playlist playlist,
                                                 int trackIndex,
                                                 String name,
                                                 int requestCode) {
        return PendingIntent.getService(context, requestCode,
                createPlayIntent(context, playlist, trackIndex, name), 0);
    }

    /**
     * Builds a PLAY intent for AudioService with track index, player type 2, playlist id, the
     * manager's action prefix and, when present, a title.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist,
                                           int trackIndex, String name) {
        Intent intent = new Intent("com.ralsator.sourateyasinwaqiaa.audio.action.PLAY", null,
                context, AudioService.class);
        intent.putExtra("com.ralsator.sourateyasinwaqiaa.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.ralsator.sourateyasinwaqiaa.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.ralsator.sourateyasinwaqiaa.extra.PLAYLIST_ID",
                    playlist.id);
        }
        intent.putExtra("com.ralsator.sourateyasinwaqiaa.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast27345_PlaylistManager.getActionPrefix());
        if (name != null && !name.isEmpty()) {
            intent.putExtra("com.ralsator.sourateyasinwaqiaa.extra.TITLE", name);
        }
        // A PendingIntent for loading Podcast27345_playlist.json travels with the play intent, so
        // the service has a way to load the list itself.
        Intent loadIntent = Podcast27345_PlaylistManager.createLoadIntent(context, "Podcast27345_playlist.json");
        intent.putExtra("com.ralsator.sourateyasinwaqiaa.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, NotificationIds.nextId(), loadIntent, 0));
        return intent;
    }

    /**
     * Builds the title, then album, artist and formatted date in parentheses when present, then
     * the URI, all inside the listening_to string. A date counts only if DateParser can parse it.
     * Example: title Ep1, artist Ann, no album, no date and URI u gives Ep1 (Ann) u. An item
     * without a title uses just its URI.
     */
    private String describeItem(AudioItem item) {
        String fullTitle = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                StringBuilder sb = new StringBuilder();
                sb.append(title);
                String album = item.album;
                String artist = item.artist;
                String date = item.date;
                boolean hasAlbum = album != null && album.length() > 0,
                        hasArtist = artist != null && artist.length() > 0,
                        hasDate = date != null && date.length() > 0 && DateParser.parse(date) != null;
                if (hasAlbum || hasArtist || hasDate) {
                    sb.append(" (");
                    if (hasAlbum) {
                        sb.append(album);
                        if (hasArtist) {
                            sb.append(", ");
                            sb.append(artist);
                        }
                        if (hasDate) {
                            Date convertedDate = DateParser.parse(date);
                            sb.append(", ");
                            sb.append(DateUtils.formatDateTime(
                                    this, convertedDate.getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
                        }
                    } else if (hasArtist) {
                        sb.append(artist);
                        if (hasDate) {
                            Date convertedDate = DateParser.parse(date);
                            sb.append(", ");
                            sb.append(DateUtils.formatDateTime(
                                    this, convertedDate.getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
                        }
                    } else if (hasDate) {
                        Date convertedDate = DateParser.parse(date);
                        sb.append(DateUtils.formatDateTime(
                                this, convertedDate.getTime(),
                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
                    }
                    sb.append(")");
                }
                if (sb.length() > 0) {
                    sb.append(" ");
                }
                sb.append(item.uri);
                fullTitle = sb.toString();
            } else {
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    fullTitle = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, fullTitle);
    }

    /**
     * Request codes are the group ids 1, 2 and 3 passed by setRingtoneOrRequestPermission, so a
     * grant sets the matching type for pendingItemId and a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending pair is cleared after every code, the default included.
        pendingGroupId = pendingItemId = -1;
    }

    /**
     * For an expandable list the interstitial is reset and the list is refreshed from the
     * manager's stored status. An expanded list is expanded again and its result replaces the
     * shown list.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resetInterstitial();
            PlaylistStatus status = Podcast27345_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // A saved list is reloaded with the same one-day age used in onCreate.
                loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Code 50 comes back from the write settings screen. With access now granted, the stored
     * ringtone request resumes through the permission check; without it the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingGroupId != -1 && pendingItemId != -1) {
                        setRingtoneOrRequestPermission(pendingGroupId, pendingItemId);
                    }
                } else {
                    pendingGroupId = pendingItemId = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Collapsing the action view ends the refresh progress, and the flag is cleared so a later
     * menu rebuild does not start it again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * When the menu is not built yet the request is remembered, and onCreateOptionsMenu replays
     * it.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Cancels any running track info fetch and drops the pending item and the player reference
     * before the superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Share is pinned as an action when enabled and removed otherwise. The refresh item is kept
     * only when needRefreshAction is set, and its reference is stored for the show and hide calls.
     * A progress request made before the menu existed is replayed now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Returns true for handled items. Shuffle choices, and repeat choices without a playlist,
     * report unhandled so the superclass sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        Intent intent;
        Playlist.RepeatMode repeat;
        Playlist.ShuffleMode shuffleMode;
        switch (menuItem.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeat = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeat, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeat = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeat = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeat, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                // With an active player the text is the now playing title, unless it equals the
                // no_track text, plus the current URI. Otherwise it describes the list's current
                // item, and when both give nothing it names the app.
                String text = "";
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        text += (text.length() > 0 ? " " : "") + item.uri;
                    }
                } else if (playlist != null) {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        text = describeItem(playlist.getCurrentItem());
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            AppHelper.getAppName(Podcast27345.this, appNameIndex));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(share);
                break;
            // Opens the episode screen at the current track only when the player holds this list
            // and it has a current index; otherwise a toast says there is no current track.
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean active = playlist.matches(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if (active && currentIndex != -1) {
                        // Launch the Episode activity with this position
                        Intent gotoTrackIntent = new Intent(this, Podcast27345_Episode.class);
                        gotoTrackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        gotoTrackIntent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast27345_PlaylistManager.setLoadedPlaylist(playlist);
                        intent = gotoTrackIntent;
                    } else {
                        intent = null;
                    }
                } else {
                    intent = null;
                }
                if (intent != null) {
                    startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                handled = false;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

}
