/*
 * Shows one podcast episode from a shared Playlist and drives its playback and offline caching
 * through two bound services: an audio service that plays the playlist and a cache service that
 * keeps per-URI download status and saved seek positions. Both services are bound in onStart and
 * unbound in onStop, together with three local broadcast receivers. Connection callbacks,
 * receivers, buttons, the context menu and the options menu all feed into loadTrack, playWithMode,
 * setupSeekBar and the status helpers. These share the fields playlist, trackIndex, audioService
 * and audioCacheService, and most updates first check that the service is on this screen's track.
 */
package com.ralsator.sourateyasinwaqiaa;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * The track shown here is trackIndex within playlist. It can differ from the track the audio
 * service is on, which is why so many checks compare the two before touching the seek bar or
 * sending commands.
 */
public class Podcast27345_Episode extends AndromoActivity
{

    //region Constants

    // download menu items are only offered when enabled
    private static boolean downloadEnabled = false;

    /**
     * Bundle key under which onSaveInstanceState stores trackIndex and onCreate reads it back
     * after a configuration change or process restore.
     */
    private static final String KEY_TRACK_NUMBER = "Track";

    //endregion

    int parentActivityIndex = -1;

    // view models & services
    private View buttonsView;
    /**
     * Both buttons are looked up lazily. updatePlayPauseButtons keeps one hidden and the other
     * shown: pause while the service plays this track, play otherwise.
     */
    private ImageButton playButton, pauseButton;
    /**
     * When the service already holds a matching playlist, the connection callback replaces this
     * reference with the service's own object. From then on getCurrentIndex here follows the track
     * the service moves to.
     */
    private Playlist playlist;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and is
     * unregistered and set back to null in onStop. The null check therefore doubles as the
     * registered flag.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Obtained in onCreate. All three receivers register with it, so they only get broadcasts sent
     * in-process through the same manager.
     */
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    // navigation, track and state variables
    private int trackIndex = -1;

    //play modes and menu items
    private boolean textVisible, audioServiceBinding, audioServiceBound, audioCacheServiceBinding, audioCacheServiceBound, shareEnabled = false;
    /**
     * Starts as STREAM but is overwritten in onStart from PodcastPreferences. The play button and
     * the context menu's play item use it, while the stream item forces STREAM.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    /**
     * Captured in onCreateOptionsMenu and null until the options menu exists, so every visibility
     * updater checks them for null first.
     */
    private MenuItem goToTrackItem, downloadItem, cancelDownloadItem, deleteItem;

    /**
     * Created while the activity is constructed, so it posts to the main thread; the delayed
     * status restore after a delete runs there.
     */
    private final Handler uiHandler = new Handler();

    // view objects
    private TextView currentTimeView, totalTimeView, statusText;
    /**
     * Cached view reference whose progress and max are in milliseconds. onStop clears it, and
     * getSeekBar or setupSeekBar find it again on demand.
     */
    private SeekBar seekBar;
    /**
     * Shown only while a download reports a known total that is not yet reached;
     * hideDownloadProgress and a completed count hide it.
     */
    private ProgressBar downloadProgress;

    // colors
    private int textColor = -536870913;
    /**
     * Last toolbar background color from onToolbarSwatchReady; it is also painted onto the music
     * controls and episode header layouts.
     */
    private int toolbarColor;

    /**
     * Single listener instances, so updatePlayPauseButtons can swap the buttons area's click
     * handler between them without allocating each time.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    // region Service Connections
    private AudioService audioService;
    /**
     * Reached through ServiceBinder's serviceRef. It is null before binding, after onStop and
     * after a disconnect, so every use checks it.
     */
    private AudioCacheService audioCacheService;

    /**
     * On connect, reconciles this screen's playlist with the service's: it loads it into an empty
     * or idle service, adopts the service's copy when they match, and leaves a service busy with
     * another playlist alone. Without a playlist of its own, it can adopt the service's one.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            // If the reference yields null, the method returns before marking the service bound,
            // so later code keeps treating it as unbound.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            if(audioService == null) return;

            audioServiceBound = true;
            // setupSeekBar needs audioService, so it can only do real work once the reference
            // above is stored.
            setupSeekBar();
            if(playlist != null) {
                //make sure the audio service has this playlist loaded unless it is busy with another one
                final Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist == null || servicePlaylist.size() == 0) {
                    //service does not have a playlist loaded
                    audioService.setPlaylist(playlist);
                    // The value 2 is also sent as PLAYER_TYPE in every intent here, and the
                    // STATE_CHANGED receiver and the no-playlist branch below require the same
                    // value before acting.
                    audioService.playerType = 2;
                } else if(playlist.matches(servicePlaylist)) {
                    //service has the same playlist, so use the service's copy
                    playlist = servicePlaylist;
                } else {
                    //service has a different playlist loaded
                    if(servicePlaylist.playerState != AudioService.State.Preparing && servicePlaylist.playerState != AudioService.State.Playing && servicePlaylist.playerState != AudioService.State.Paused) {
                        //service is not playing another playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }

                // Menu visibility, such as the go-to item, depends on the service's playlist, so
                // the options menu is rebuilt after the reconcile.
                supportInvalidateOptionsMenu();

                // Restarts the paused blink only when the playlist's current index is the shown
                // track and the service reports Paused.
                if(audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.getState() == AudioService.State.Paused) {
                    final AudioItem item = playlist.getCurrentItem();
                    if(item != null && item.isSameItem(audioService.getCurrentItem())) {
                        //only blink if service is paused and the paused track is the one shown here
                        startBlinking();
                    }
                }
            } else {
                //check to see if audio service is playing
                final Playlist servicePlaylist = audioService.getPlaylist();
                // Adoption requires a non-empty service playlist loaded with player type 2.
                if(servicePlaylist != null && servicePlaylist.size() > 0 && audioService.playerType == 2) {

                    //adopt the service's playlist if it belongs to this activity
                    String activityClass = Podcast27345_Episode.this.getClass().getName();
                    // Ownership test: either the exact class name equals ownerClassName, or this
                    // class's name contains ownerName.
                    if (activityClass.equals(servicePlaylist.ownerClassName) || activityClass.contains(servicePlaylist.ownerName)) {
                        playlist = servicePlaylist;
                        // loadTrack sets trackIndex to the service's current index and fills all
                        // views for it.
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Clearing the reference makes every later check fall back to the unbound paths until
            // the next bind.
            audioServiceBound = false;
            audioService = null;
        }
    };

    /**
     * Once bound, loads the shared cache file, selects this podcast's own file, then refreshes the
     * status text, restores the saved position and syncs the cache menu items for the shown track.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The binder is cast to ServiceBinder; any other binder type would throw
            // ClassCastException here.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            audioCacheServiceBound = true;

            if(audioCacheService != null) {
                // Merge first, then select the podcast's file; onStart repeats the same pair when
                // the service is already bound.
                audioCacheService.loadAndMerge("audio_cache.dat");
                audioCacheService.selectFile("Podcast27345_cache.dat");

                if (playlist != null) {
                    final AudioItem item = playlist.getItem(trackIndex);
                    if(item != null) {
                        refreshCacheStatus(item.uri);
                        //only restore cached progress if audio service is not currently playing this file
                        final boolean playingTrackIsActive = audioService != null && playlist.matches(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                        // The saved position is skipped when the service is on this track, since
                        // setupSeekBar then shows the live position instead.
                        if(!playingTrackIsActive) {
                            restoreCachedProgress(item.uri);
                        }
                    }
                    // Menus are synced even when the shown track has no item, which hides
                    // download, cancel and delete.
                    updateCacheMenuItems();
                }

            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            audioCacheServiceBound = false;
            audioCacheService = null;
        }
    };

    // endregion

    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                // Each tick flips visibility, so the current time blinks while paused;
                // stopBlinking forces it back to visible.
                currentTimeView.setVisibility(textVisible ? View.VISIBLE : View.INVISIBLE);
                textVisible = !textVisible;
            }
        }

    });
    /**
     * Polls the service once a second while playing and reschedules itself. When playback pauses
     * or stops it stops reposting, and setupSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // Runs only with a seek bar and a service that is playing or paused; a stopped service
            // ends the loop.
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
            {
                //if playlist is the same and the current track is active, update progress
                if((playlist != null && playlist.matches(audioService.getPlaylist())) && audioService.currentTrackIndex == trackIndex) {
                    final int position = audioService.getPosition();
                    // A position of zero or less resets the bar to 0 and shows 0:00.
                    if(position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(FormatUtils.formatMilliseconds(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                if(audioService.isPlaying()) {
                    // View.postDelayed runs the updater on the UI thread. The loop continues only
                    // while isPlaying is true, so a pause ends it after one last update.
                    seekBar.postDelayed(this, 1000);
                }
            }
        }

    };

    /**
     * Lazy lookup that returns null if the layout has no seek bar. Callers check the result and
     * then use the seekBar field directly.
     */
    private SeekBar getSeekBar() {
        if(seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }


    /**
     * Get cache status, first checking audio cache service
     * @param uri The media URI to get status for
     * @param current The cache status currently known
     * @return either the status from the cache service
     * or the one provided as current by the caller
     */
    private CacheItem.Status resolveCacheStatus(String uri, CacheItem.Status current) {
        //first, check status in audio cache service
        final CacheItem.Status cacheServiceStatus = audioCacheService != null ? audioCacheService.getStatus(uri) : CacheItem.Status.NONE;
        // NONE means the cache service has no entry for the URI or is unbound, so the caller's
        // live state is shown. Example: PLAYING passed in with cache status STREAMING shows
        // STREAMING.
        if(cacheServiceStatus != CacheItem.Status.NONE) {
            return cacheServiceStatus;
        }

        //if audio cache service has no status, return the one provided as current by the caller
        return current;
    }

    /**
     * A textColor of -1 means derive the color from the toolbar theme attribute. If that attribute
     * id is 0, the previous textColor is kept. The chosen color then tints the play and pause
     * icons and colors the time, status, track and date texts.
     */
    private void applyColors(int textColor) {
        if(textColor == -1) {
            final int toolbarThemeId = ThemeUtils.getAttributeResourceId(Podcast27345_Episode.this, R.attr.toolbar_theme);
            if(toolbarThemeId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getColorScheme(Podcast27345_Episode.this, toolbarThemeId));
                this.textColor = textColor;
            }
        } else {
            this.textColor = textColor;
        }

        // Every view is optional; a missing id is simply skipped.
        final ImageView play = (ImageView)findViewById(R.id.play);
        if(play != null) {
            play.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView)findViewById(R.id.pause);
        if(pause != null) {
            pause.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView currentTime = (TextView)findViewById(R.id.time_current);
        if(currentTime != null) {
            currentTime.setTextColor(this.textColor);
        }
        final TextView status = (TextView)findViewById(R.id.status_text);
        if(status != null) {
            status.setTextColor(this.textColor);
        }
        final TextView totalTime = (TextView)findViewById(R.id.time_total);
        if(totalTime != null) {
            totalTime.setTextColor(this.textColor);
        }
        final TextView nowPlayingText = (TextView)findViewById(R.id.track_text);
        if(nowPlayingText != null) {
            nowPlayingText.setTextColor(this.textColor);
        }
        final TextView dateText = (TextView)findViewById(R.id.date_text);
        if(dateText != null) {
            dateText.setTextColor(this.textColor);
        }

    }

    /**
     * Starts the service first so it keeps running after this activity unbinds, then binds only if
     * not bound yet. When already bound the connection callback will not fire again, so the seek
     * bar is refreshed directly.
     */
    private void startAudioService(Intent intent) {
        startService(intent);

        if(!audioServiceBound) {    //not bound yet
            audioServiceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            //already bound to service, so refresh seek bar
            setupSeekBar();
        }
    }

    /**
     * Skips ids already in the menu, so repeated calls add no duplicates. All items go into group
     * 0 with order 0, so they appear in the order added.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleId) {
        if(menu.findItem(id) == null) {
            menu.add(0, id, 0, titleId);
        }
    }
    /**
     * STOPPED and READY clear the text; every other status shows its label from getLabel.
     */
    private void setCacheStatusText(CacheItem.Status status) {
        if(statusText == null) statusText = (TextView) findViewById(R.id.status_text);
        if(statusText != null) {
            if (status == CacheItem.Status.STOPPED || status == CacheItem.Status.READY) {
                statusText.setText("");  //don't display status "ready" or "stopped"
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Picks how to play the shown track. Assets and downloaded files play locally, other local
     * files are ignored, and remote files play from cache if downloaded. Otherwise they stream in
     * STREAM mode or start a download. Each play path sends the seek bar position as SEEK_TO and
     * stores it in the cache first.
     */
    private void playWithMode(PlaybackMode playbackMode) {
        // Returns early when there is no playlist or isValidIndex rejects trackIndex.
        if(playlist == null || !playlist.isValidIndex(trackIndex)) return;

        //make sure playlist is loaded by audio service, and the loaded service is set to start playing it
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
        }

        // A null item at a valid index also ends the call without any intent.
        AudioItem item = playlist.getItem(trackIndex);
        if(item == null) return;

        if (item.isAsset() || item.isDownloadedFile()) {      //play assets and downloads as local files
            final Intent intent = new Intent("com.ralsator.sourateyasinwaqiaa.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.ralsator.sourateyasinwaqiaa.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.ralsator.sourateyasinwaqiaa.extra.PLAYER_TYPE", 2);
            // The seek position is the bar's millisecond progress, so playback resumes where the
            // bar stands. For example, 90000 starts 90 seconds in, and 0 is used when there is no
            // bar.
            final int seekPos = getSeekProgress();
            intent.putExtra("com.ralsator.sourateyasinwaqiaa.extra.SEEK_TO", seekPos);
            // The position is saved only if the cache service is bound; the PLAY intent is sent
            // either way.
            if(audioCacheService != null) audioCacheService.setCacheIndex(item.uri, seekPos);
            setCacheStatusText(CacheItem.Status.PLAYING);
            startAudioService(intent);
            return;
        }

        if(item.isLocalFile()) return;        //do nothing for local device files, unless they are from download directory (handled above)

        // Items that are neither local nor remote are ignored as well.
        if(!item.isRemoteFile()) return;

        // Remote playback needs the cache service to choose between cached, streamed and
        // downloaded playback, so without it only a toast is shown.
        if(audioCacheService == null) {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
        }

        // A remote file already in the cache plays through the same PLAY intent as a local file.
        if(audioCacheService.isDownloaded(item.uri)) {
            //file is already in cache: play it
            final Intent intent = new Intent("com.ralsator.sourateyasinwaqiaa.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.ralsator.sourateyasinwaqiaa.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.ralsator.sourateyasinwaqiaa.extra.PLAYER_TYPE", 2);
            final int seekPos = getSeekProgress();
            intent.putExtra("com.ralsator.sourateyasinwaqiaa.extra.SEEK_TO", seekPos);
            audioCacheService.setCacheIndex(item.uri, seekPos);
            // The label is STREAMING when the service is on this same file and is streaming, and
            // PLAYING otherwise.
            setCacheStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
            startAudioService(intent);
            return;
        }

        // In STREAM mode, an undownloaded remote file is handed to the audio service to play
        // without downloading it first.
        if(playbackMode == PlaybackMode.STREAM) {
            final Intent intent = new Intent("com.ralsator.sourateyasinwaqiaa.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.ralsator.sourateyasinwaqiaa.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.ralsator.sourateyasinwaqiaa.extra.PLAYER_TYPE", 2);
            final int seekPos = getSeekProgress();
            intent.putExtra("com.ralsator.sourateyasinwaqiaa.extra.SEEK_TO", seekPos);
            audioCacheService.setCacheIndex(item.uri, seekPos);

            // The label is PLAYING only if the service is on this file and reports a cached copy;
            // otherwise it is STREAMING.
            setCacheStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingCachedFile() ? CacheItem.Status.PLAYING : CacheItem.Status.STREAMING);
            startAudioService(intent);
            return;
        }

        // Other modes download first. canDownload stops a second start while the file is queued,
        // downloading, downloaded or playing.
        if(canDownload(item.uri)) {
            final String uri = item.uri;
            if(uri != null && uri.length() > 0) {

                // Downloads need external storage; without it only a toast is shown.
                if(NetworkPolicy.isExternalStorageAvailable()) {
                    audioCacheService.setCacheIndex(item.uri, getSeekProgress());
                    // The second argument is true here, while the menu download commands pass
                    // false.
                    if(!audioCacheService.startDownload(uri, true)) {
                        //if an error occurred in starting download of file, don't wait for broadcast and update status now
                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * The buttons area is also a click target, and its listener is switched to match. Tapping it
     * pauses while playing and plays otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if(playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if(pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);

        if(buttonsView == null) buttonsView = findViewById(R.id.buttons);
        if(buttonsView != null) buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);

        if(playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if(pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }


    /**
     * Returns false when unbound. Otherwise it is true for any status except QUEUED, DOWNLOADING,
     * DOWNLOADED and PLAYING, so NONE, STOPPED or CANCELLED allow a new download.
     */
    private boolean canDownload(String uri) {
        if(audioCacheService == null) return false;
        final CacheItem.Status status = audioCacheService.getStatus(uri);   //get internal status
        return status != CacheItem.Status.QUEUED && status != CacheItem.Status.DOWNLOADING
                && status != CacheItem.Status.DOWNLOADED && status != CacheItem.Status.PLAYING;
    }


    /**
     * Makes the given index the shown track and fills the views from its AudioItem, then syncs
     * cache status, saved progress, total time, menus and play state with the services.
     */
    private void loadTrack(final int trackIndex)
    {
        // Without a playlist nothing changes, including trackIndex.
        if(playlist == null) return;

        //get track by index
        AudioItem item = playlist.getItem(trackIndex);
        // If getItem returns null, trackIndex and all views stay as they were.
        if(item == null) return;

        //set track index
        this.trackIndex = trackIndex;

        //set parsed data
        String title = item.title;
        String description = item.description;
        String date = "";
        // A date that DateParser understands becomes abbreviated text relative to now, measured in
        // minutes or more. A date it cannot parse is shown exactly as given.
        if(item.date != null && item.date.length() > 0) {
            final Date updatedDate = DateParser.parse(item.date);
            final Date now = new Date();

            if (updatedDate != null)
            {
                date = DateUtils.getRelativeTimeSpanString(updatedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                date = item.date;
            }
        }

        final TextView titleView = (TextView)findViewById(R.id.title_text);
        if(titleView != null) {
            titleView.setText(title);
        }

        //set track label text
        final TextView trackView = (TextView) findViewById(R.id.track_text);
        String trackText = "";
        // Example: index 2 in a playlist of 5 items formats x_of_y with 3 and 5, because the shown
        // number is one-based.
        if (this.trackIndex != -1 && playlist != null)
        {
            trackText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
            if(trackView != null) {
                trackView.setText(trackText);
                trackView.setVisibility(View.VISIBLE);
            }
        } else {
            if(trackView != null) {
                trackView.setVisibility(View.GONE);
            }
        }

        //set parsed date
        TextView dateView = (TextView) findViewById(R.id.date_text);
        // An empty date hides the date view rather than leaving a blank line.
        if(date != null && date.length() > 0) {
            if(dateView != null) {
                dateView.setText(date);
                dateView.setVisibility(View.VISIBLE);
            }
        } else {
            if(dateView != null) {
                dateView.setVisibility(View.GONE);
            }
        }

        //set description
        TextView descLabelView = (TextView)findViewById(R.id.description_text);
        // A null description shows the no_description string; an empty one is shown as empty.
        if(descLabelView != null) {
            descLabelView.setText(description == null ? getString(R.string.no_description) : description);
        }

        //set artist (currently, fields for this are hidden)
        TextView artistHeadingView = (TextView)findViewById(R.id.artist_heading);
        View artistLineView = findViewById(R.id.artist_line);
        TextView artistView = (TextView)findViewById(R.id.artist_text);
        String artist = "";
        if(artist.length() > 0) {
            if(artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
            if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
            if(artistView != null) {
                artistView.setText(artist);
                artistView.setVisibility(View.VISIBLE);
            }
        } else {
            if(artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
            if (artistLineView != null) artistLineView.setVisibility(View.GONE);
            if(artistView != null) artistView.setVisibility(View.GONE);
        }

        // The status text comes from the cache service alone here; updateStatusFromService below
        // may overwrite it with the live playback state.
        refreshCacheStatus(item.uri);

        // The download bar stays visible only while this file is downloading; later progress
        // broadcasts update it.
        if (cacheStatusOf(item.uri) != CacheItem.Status.DOWNLOADING)
        {
            hideDownloadProgress();
        }

        // Applies the saved cache position for this URI if it is above zero.
        restoreCachedProgress(item.uri);

        // item.duration is in seconds and is converted to milliseconds for the seek bar. For
        // example, 300 seconds gives a max of 300000. A duration of 0 leaves the previous total
        // and max in place.
        if(item.duration > 0) {
            setTotalTime(FormatUtils.formatSeconds(item.duration));
            if(getSeekBar() != null) seekBar.setMax(item.duration * 1000);
        }

        // Both menu updaters depend on the new trackIndex, so they run after it is set.
        updateGotoVisibility();
        updateCacheMenuItems();

        // Matches buttons, blinking and status text to the service's current state; it does
        // nothing when the service is unbound.
        updateStatusFromService();

        String activityTitle = getActivityTitleForAnalytics();
        String activitySource = "Podcast (" + AppHelper.getActivityLabel(this, parentActivityIndex) + ")";
    }

    /**
     * True when the bound service holds a playlist matching this one, whichever track it is on.
     */
    private boolean isPlaylistActive() {
        return playlist != null && audioService != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Returns false when unbound; QUEUED does not count as downloading here.
     */
    private boolean isDownloading(String uri) {
        if(audioCacheService == null) return false;
        final CacheItem.Status status = audioCacheService.getStatus(uri);   //get internal status
        return status == CacheItem.Status.DOWNLOADING;
    }

    /**
     * Compares the playlist's current index, which follows the service once the playlist is
     * shared, with the shown track.
     */
    private boolean isPlaylistCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Used where cancel should also be offered for a download that is still waiting in the queue.
     */
    private boolean isQueuedOrDownloading(String uri) {
        if(audioCacheService == null) return false;
        final CacheItem.Status status = audioCacheService.getStatus(uri);   //get internal status
        return status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING;
    }

    /**
     * Stricter than isPlaylistActive: the service's currentTrackIndex must also equal the shown
     * track.
     */
    private boolean isCurrentTrackActive() {
        return playlist != null && audioService != null && playlist.matches(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * A null or empty URI never counts as current, so broadcasts without a file are ignored.
     */
    private boolean isCurrentFile(String uri) {
        return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
    }

    /**
     * Returns NONE when unbound, the same default resolveCacheStatus uses.
     */
    private CacheItem.Status cacheStatusOf(String uri) {
        return audioCacheService != null ? audioCacheService.getStatus(uri) : CacheItem.Status.NONE;
    }

    /**
     * Pauses only when the service is on this screen's track. The cache status is set to PAUSED
     * before the PAUSE intent is sent.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
            if(audioCacheService != null) audioCacheService.setStatus(getCurrentUri(), CacheItem.Status.PAUSED);

            final Intent intent = new Intent("com.ralsator.sourateyasinwaqiaa.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Returns 0 when the layout has no seek bar.
     */
    private int getSeekProgress() {
        int seekPos = 0;
        if(getSeekBar() != null) seekPos = seekBar.getProgress();
        return seekPos;
    }

    private void setStatusText(String text) {
        if(statusText == null) statusText = (TextView) findViewById(R.id.status_text);
        if(statusText != null) statusText.setText(text);
    }

    /**
     * Returns an empty string when there is no playlist or no item at trackIndex. URI comparisons
     * against it then fail for any real file.
     */
    private String getCurrentUri() {
        String uri = "";
        if(playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if(item != null) uri = item.uri;
        }
        return uri;
    }

    /**
     * Without a bound cache service the status text is left as it is.
     */
    private void refreshCacheStatus(String uri) {
        if(audioCacheService != null) {
            setCacheStatusText(audioCacheService.getStatus(uri));
        }
    }
    
    /**
     * Looks the bar up once and then reuses the field.
     */
    private void hideDownloadProgress() {
        if(downloadProgress == null) downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if(downloadProgress != null) downloadProgress.setVisibility(View.GONE);
    }

    /**
     * Only positive saved positions are applied; 0 or less leaves the bar and the time text
     * unchanged.
     */
    private void restoreCachedProgress(String uri) {
        if(audioCacheService != null) {
            //if audio cache service has cached progress for this file, restore it
            final int progress = audioCacheService.getCacheIndex(uri);
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTime(FormatUtils.formatMilliseconds(progress));
            }
        }
    }

    /**
     * The go-to item shows when the service plays this playlist on a track other than the shown
     * one. The menu is invalidated only when visibility actually changes.
     */
    private void updateGotoVisibility() {
        if(goToTrackItem != null) {
            boolean currentVisible = goToTrackItem.isVisible();
            boolean goToVisible = (audioService != null && trackIndex != -1 && isPlaylistActive() && !isPlaylistCurrentTrack());
            if (currentVisible != goToVisible) {
                goToTrackItem.setVisible(goToVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String text) {
        if(totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if(totalTimeView != null) totalTimeView.setText(text);
    }


    /**
     * Recomputes download, cancel and delete visibility and invalidates the menu once, only if any
     * item changed. Cacheable means a remote file that is not yet downloaded.
     */
    private void updateCacheMenuItems() {
        boolean doInvalidateOptionsMenu = false;

        if(audioCacheService != null && playlist != null) {
            final String currentUri = getCurrentUri();
            final AudioItem item = playlist.getItem(trackIndex);
            // Download and cancel can only show for a cacheable item; delete uses the opposite
            // condition below.
            final boolean isCacheable = item != null && item.isRemoteFile() && !audioCacheService.isDownloaded(currentUri);

            if(downloadItem != null) {
                final boolean visible = downloadItem.isVisible();
                final boolean visibleShould = isCacheable && canDownload(currentUri);
                if(visible != visibleShould) {
                    downloadItem.setVisible(visibleShould);
                    doInvalidateOptionsMenu = true;
                }
            }

            if(cancelDownloadItem != null) {
                final boolean visible = cancelDownloadItem.isVisible();
                // Cancel appears here only while DOWNLOADING; onPrepareOptionsMenu also shows it
                // for QUEUED.
                final boolean visibleShould = isCacheable && isDownloading(currentUri);
                if(visible != visibleShould) {
                    cancelDownloadItem.setVisible(visibleShould);
                    doInvalidateOptionsMenu = true;
                }
            }

            if(deleteItem != null) {
                final boolean visible = deleteItem.isVisible();
                // Delete shows for a remote file that is downloaded, so it never shows together
                // with download for the same state.
                final boolean visibleShould = item != null && item.isRemoteFile() && audioCacheService.isDownloaded(getCurrentUri());
                if(visible != visibleShould) {
                    deleteItem.setVisible(visibleShould);
                    doInvalidateOptionsMenu = true;
                }
            }
        } else {
            // Without the cache service or a playlist, all three items are hidden.
            if(downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                doInvalidateOptionsMenu = true;
            }
            if(cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                doInvalidateOptionsMenu = true;
            }
            if(deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                doInvalidateOptionsMenu = true;
            }
        }

        if(doInvalidateOptionsMenu) {
            supportInvalidateOptionsMenu();
        }
    }
    private void setCurrentTime(String text) {
        if(currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if(currentTimeView != null) currentTimeView.setText(text);
    }

    /**
     * Applies the same state handling as the STATE_CHANGED receiver but reads the state from the
     * bound service, so it works after loading a track with no broadcast pending.
     */
    private void updateStatusFromService() {
        if(audioService == null) return;

        // The buttons follow isPlaying alone here, without checking which track is playing.
        updatePlayPauseButtons(audioService.isPlaying());

        final AudioService.State currentState = audioService.getState();
        if (currentState == AudioService.State.Playing) {
            setupSeekBar();
            stopBlinking();
            // Playing shows the cache service's status when it has one, such as STREAMING, and
            // PLAYING otherwise.
            setCacheStatusText(resolveCacheStatus(getCurrentUri(), CacheItem.Status.PLAYING));
        } else if (currentState == AudioService.State.Paused) {
            // Paused starts the blink of the current time and shows PAUSED.
            startBlinking();
            setCacheStatusText(CacheItem.Status.PAUSED);
        } else if (currentState == AudioService.State.Stopped) {
            // Stopped returns the bar to 0 and shows the cache status, or STOPPED, which
            // setCacheStatusText displays as empty.
            resetSeekBar();
            stopBlinking();
            setCacheStatusText(resolveCacheStatus(getCurrentUri(), CacheItem.Status.STOPPED));
        } else if(currentState == AudioService.State.Preparing) {
            stopBlinking();
            if(playlist != null) {
                final AudioItem item = playlist.getItem(trackIndex);
                if(item != null && item.isRemoteFile()) {
                    final boolean hasCachedFile = audioCacheService != null && audioCacheService.isDownloaded(item.uri);
                    // Buffering text is shown only for remote files not in the cache.
                    if(!hasCachedFile) {
                        setStatusText(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Resets only progress and time text; the max stays as it was.
     */
    private void resetSeekBar() {
        if(seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Looks the seek bar up afresh each time, then takes max and position from the service when it
     * is prepared on this track, or the saved cache position otherwise. It also installs the
     * user-seek listener and sets the play and pause buttons.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // Returns early with no bar or no service, so the listener and buttons are not touched
        // until the service connects.
        if (seekBar == null || audioService == null) return;

        //only do seek to current position if audio service is currently playing this playlist and the current track is active
        final boolean playingTrackIsActive = (playlist != null && playlist.matches(audioService.getPlaylist())) && audioService.currentTrackIndex == trackIndex;

        // Example: a prepared service on this track at 30000 of 180000 ms sets max 180000 and
        // progress 30000, and both times come from formatMilliseconds.
        if (audioService.isPrepared() && playingTrackIsActive) {
            seekBar.setMax(audioService.getDuration());
            final int position = audioService.getPosition();
            if(position > 0) {
                seekBar.setProgress(position);
                setCurrentTime(FormatUtils.formatMilliseconds(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            final int total = audioService.getDuration();
            setTotalTime(total > 0 ? FormatUtils.formatMilliseconds(total) : "0:00");

            // Starts the once-a-second progress loop only while playing.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            //if not using audio service, do seek to current progress in cache service
            AudioItem currentTrack = playlist != null ? playlist.getItem(trackIndex) : null;
            // The max is not changed on this path, so it keeps the value loadTrack set from the
            // item's duration.
            if(audioCacheService != null && currentTrack != null) {
                final int position = audioCacheService.getCacheIndex(currentTrack.uri);
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(FormatUtils.formatMilliseconds(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            } else {
                // With no cache data the progress is zeroed, but the time text is left as it is.
                seekBar.setProgress(0);
            }
        }

        // A new listener replaces the old one on each call, so repeated setup does not stack
        // listeners.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags act. setProgress calls from the updater and broadcasts also fire
                // this callback, but with fromUser false, and are ignored.
                if (fromUser && audioService != null)
                {
                    final boolean playingTrackIsActive = (playlist != null && playlist.matches(audioService.getPlaylist())) && audioService.currentTrackIndex == trackIndex;
                    // Seeks the service only when it is on this track. Otherwise the position is
                    // just stored, and playWithMode later reads it from the bar as SEEK_TO.
                    if(playingTrackIsActive) audioService.seekTo(progress);

                    setCurrentTime(FormatUtils.formatMilliseconds(progress));
                    //store seek progress for this file in cache
                    if(audioCacheService != null) audioCacheService.setCacheIndex(getCurrentUri(), progress);
                }
            }

        });

        // Pause shows only if the service is playing this very track.
        updatePlayPauseButtons(audioService.isPlaying() && playingTrackIsActive);
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();  //blink current time while paused
        }
    }
    /**
     * Needs currentTimeView to have been looked up already. It leaves the time visible, so
     * stopping during a hidden phase does not keep it invisible.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);    //ensure it's visible
        }
    }

    // region AndromoActivity implementation
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast27345_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Static, so one checker is shared by every instance of this screen.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // Finishes the activity before the default back handling runs.
        finish();
        super.onBackPressed();

    }

    /**
     * Handles the numeric ids added in onCreateContextMenu: 11 download and play, 12 download, 13
     * cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind and 19 delete. When the cache
     * service is unbound, download and delete fall back to intents that start it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent;
        switch (item.getItemId())
        {
            case 12:    //download
                if(audioCacheService != null) {
                    // The second argument false is the non-autoplay variant, matching the AUTOPLAY
                    // false extra in the intent path.
                    audioCacheService.startDownload(getCurrentUri(), false);
                } else {
                    //ask audio cache service to download file
                    intent = new Intent("com.ralsator.sourateyasinwaqiaa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ralsator.sourateyasinwaqiaa.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.ralsator.sourateyasinwaqiaa.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case 11:    //download and play
                if(playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if(audioItem != null) {
                        // Each download-and-play request gets a fresh notification id.
                        final int notificationId = NotificationIds.nextId();
                        // The pending intent targets the shown track of this playlist and is
                        // passed to the cache service with the autoplay flag, either directly or
                        // through the AUTOPLAY_INTENT extra.
                        final PendingIntent onDownloadPendingIntent = Podcast27345.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, notificationId);

                        if(audioCacheService != null) {
                            //perform autoplay, showing a notification in the meantime
                            audioCacheService.startDownload(getCurrentUri(), false, true, onDownloadPendingIntent);
                        } else {
                            //ask audio cache service to download file with autoPlay
                            intent = new Intent("com.ralsator.sourateyasinwaqiaa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ralsator.sourateyasinwaqiaa.extra.FROM_URI", getCurrentUri());
                            intent.putExtra("com.ralsator.sourateyasinwaqiaa.extra.AUTOPLAY", true);
                            intent.putExtra("com.ralsator.sourateyasinwaqiaa.extra.AUTOPLAY_INTENT", onDownloadPendingIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;

            case 19:    //delete
                if(audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentUri());
                } else {
                    intent = new Intent("com.ralsator.sourateyasinwaqiaa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ralsator.sourateyasinwaqiaa.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }

                return true;
            case 13:    //cancel download
                if(audioCacheService != null) {
                    // Cancel has no intent fallback, so it does nothing while unbound.
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;

        // Play uses the preferred mode read in onStart; stream forces STREAM regardless of it.
        case 15:    //play
                playWithMode(playbackMode);
                break;
            case 14:    //stream
                playWithMode(PlaybackMode.STREAM);
                break;
            case 17:    //stop
                //stop is not cached because it's really a service function
                if(isPlaylistActive()) {
                    // STOP is sent only when the service holds this playlist, whichever track it
                    // is on.
                    intent = new Intent("com.ralsator.sourateyasinwaqiaa.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 16:    //pause
                // Pause requires the service to be on the shown track.
                if(isCurrentTrackActive()) {
                    pausePlayback();
                }
                return true;
            case 18:    //rewind
                if(isPlaylistActive()) {
                    // Seeks the service to 0 and clears the saved position of the playlist's
                    // current item, which is the service's track. The bar resets only when that is
                    // also the shown track.
                    audioService.seekTo(0);

                    if(audioCacheService != null && playlist != null) {
                        //also reset cached progress position
                        final AudioItem audioItem = playlist.getCurrentItem();
                        if(audioItem != null) {
                            audioCacheService.setCacheIndex(audioItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackActive())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                return true;

            default:
                return super.onContextItemSelected(item);
        }

        String title = getActivityTitleForAnalytics();

        return true;

    }

    /**
     * Inflates the controls into the view stub, wires the buttons to click listeners and context
     * menus, resolves the parent index, restores trackIndex from saved state, loads the banner and
     * applies theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        //do initialization in base class - this is the first call in this overridden method
        super.onCreate(savedInstanceState);

        //get local broadcast manager for local broadcast notifications
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        //set title resource
        setToolbarTitle(R.string.Podcast27345_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if(viewStub != null)
        {
            // Setting the inflated id to -1, View.NO_ID, keeps the inflated layout's own id
            // instead of replacing it with the stub's.
            viewStub.setLayoutResource(R.layout.episode_controls);
            viewStub.setInflatedId(-1);
            View controls = viewStub.inflate();
            if(controls == null) viewStub.setVisibility(View.GONE);
        }

        if(playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if(playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Registering for context menus makes a long press open onCreateContextMenu for that
            // view.
            registerForContextMenu(playButton);
        }
        if(pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if(pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if(buttonsView == null) buttonsView = findViewById(R.id.buttons);
        if(buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // parentActivityIndex is resolved once, from the parent activity's class name.
        if (parentActivityIndex == -1) {
            // Resolved once per instance, from the parent activity's class name.
            parentActivityIndex = AppHelper.getActivityIndex(this, "com.ralsator.sourateyasinwaqiaa.Podcast27345");
        }

        // Bundle.getInt returns 0 when the key is missing, not -1, so a bundle without the key
        // selects index 0.
        if(savedInstanceState != null)
        {
            //check to see if playlist is set and index is not
            this.trackIndex = savedInstanceState.getInt(KEY_TRACK_NUMBER);
            // This depends on playlist already being set. onStart repeats the load with trackIndex
            // once the playlist manager provides one.
            if (playlist != null && this.trackIndex != -1)
            {
                loadTrack(this.trackIndex);
            }
        }

        // When no track is known yet, the intent's TRACK_INDEX picks one; a missing extra yields
        // -1.
        if (playlist != null && this.trackIndex == -1)
        {
            //get intent tht started this activity and check to see if it has track set
            Intent intent = getIntent();
            if (intent != null)
            {
                //get track index if present
                int playlistTrack = intent.getIntExtra("TRACK_INDEX", -1);
                //get playlist from playlist manager
                playlist = Podcast27345_PlaylistManager.getLoadedPlaylist();
                //load track, initializing everything
                loadTrack(playlistTrack);
            }
        }

        //set ads if enabled
        final LinearLayout adContentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad repeats the same banner load later.
        AdManager.loadBanner(this, adContentLayout);

        //allow volume control keys to set playback volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Called here only after the controls are inflated, so the tinted views exist.
        applyColors(-1);   //set colors automatically for the current theme

    }

    /**
     * Builds the menu from the current state. Remote files not yet downloaded get download, cancel
     * and stream items; other files get play, pause and stop by service state. Rewind and delete
     * are added in both cases when there is progress or a cached file.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);
        // A null menu ends the method before anything is added.
        if(menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if(audioCacheService == null || playlist == null) return;   //player has not finished initializing

        final AudioItem item = playlist.getItem(trackIndex);
        // Downloaded remote files fall to the else branch and are offered play like local files.
        if(item != null && item.isRemoteFile() && !audioCacheService.isDownloaded(getCurrentUri())) {
            //item has a URI but not in disk cache: put up appropriate menu items

            //add downloads first, then add remaining menu items below if applicable
            if(Podcast27345_Episode.downloadEnabled && canDownload(getCurrentUri())) {
                // Both download items depend on downloadEnabled and canDownload together.
                addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, 12, R.string.audio_context_menu_download);
            }

            // Cancel covers a queued download as well as a running one.
            if(isQueuedOrDownloading(getCurrentUri())) {
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            }

            //add stream command
            final CacheItem.Status status = audioCacheService == null ? null : audioCacheService.getStatus(getCurrentUri());   //get internal status
            // Stream is offered only when this file is not already streaming, downloading,
            // downloaded, playing or paused, for example in NONE or CANCELLED.
            final boolean canStreamFile = audioCacheService != null && status != CacheItem.Status.STREAMING && status != CacheItem.Status.DOWNLOADING
                    && status != CacheItem.Status.DOWNLOADED && status != CacheItem.Status.PLAYING && status != CacheItem.Status.PAUSED;
            if(canStreamFile) {
                addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            }

            //tests against playlist are to ensure we only show play/pause/stop if playlist is loaded into audio service
            if(isCurrentTrackActive() && audioService.isPlaying()) {
                //add pause command only if service is loaded with this playlist and playing
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }

            //stop is not cached because it's really a service function
            if(isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                //add stop command only if service is loaded with this playlist and playing or paused
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        } else {

            // This branch is taken only with no service bound.
            if(audioService == null) {
                //audio service not initialized: give option to play if not currently playing from this playlist
                if(!isCurrentTrackActive() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                //audio service loaded: add appropriate menu item depending on state

                //only add play command if current playlist is different or not currently playing
                if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                    // Play shows unless the service is playing this very track.
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }

                //add pause command only if service is loaded with this playlist and playing
                if (isCurrentTrackActive() && audioService.isPlaying()) {
                    // Pause and stop both need the service on the shown track; stop also applies
                    // while paused.
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                //add stop command only if service is loaded with this playlist and playing or paused
                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
        }

        //only add rewind command if there's a seekbar and there's something to rewind
        if(seekBar != null && seekBar.getProgress() > 0) {
            // Rewind needs a seek bar whose progress is above zero.
            addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        }

        // The earlier return guarantees audioCacheService is bound at this point.
        if(audioCacheService.isDownloaded(getCurrentUri())) {
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Captures the go-to and cache items for the visibility updaters, and removes share unless
     * shareEnabled is true.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Any of these can be null if the inflated menu lacks the id; every updater checks for
        // that.
        goToTrackItem = menu.findItem(R.id.goto_current_track);
         downloadItem = menu.findItem(R.id.download);
         cancelDownloadItem = menu.findItem(R.id.cancel_download);
         deleteItem = menu.findItem(R.id.delete);

        if(shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Share is removed rather than hidden, so onOptionsItemSelected only sees it when
            // shareEnabled is true.
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        final LinearLayout adContentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adContentLayout);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    /**
     * Reuses this screen for a new TRACK_INDEX. It refreshes the playlist from the manager when
     * the manager has one and loads the track; -1 or a missing extra leaves the shown track
     * unchanged.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if(intent != null) {
            // Replacing the intent makes later getIntent calls, such as the one in onStart, see
            // the new extras.
            setIntent(intent);  //replace intent

            final Playlist _playlist = Podcast27345_PlaylistManager.getLoadedPlaylist();
            if(_playlist != null) {
                playlist = _playlist;
            }

            final int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (newTrackIndex != -1) {
                loadTrack(newTrackIndex);
            }
        }
    }

    /**
     * Share and preferences break out of the switch to launch the prepared intent at the end;
     * every other handled item returns directly.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;

        switch (item.getItemId())
        {
            case R.id.cancel_download:
                if(audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;

            // Delete falls back to a DELETE intent that starts the cache service when it is
            // unbound.
            case R.id.delete:
                if(audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentUri());
                } else {
                    intent = new Intent("com.ralsator.sourateyasinwaqiaa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ralsator.sourateyasinwaqiaa.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;

            // Download mirrors the context menu's download item, without autoplay.
            case R.id.download:
                if(audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentUri(), false);
                } else {
                    intent = new Intent("com.ralsator.sourateyasinwaqiaa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ralsator.sourateyasinwaqiaa.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.ralsator.sourateyasinwaqiaa.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            // Jumps to the playlist's current index, which follows the service's track once the
            // playlist is shared; -1 means no current track and shows a toast.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        loadTrack(currentTrack);
                    }
                    else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;

            // Same rewind as the context menu: the service's track is reset to 0 and the bar only
            // if it is the shown track.
            case R.id.rewind:
                if(isPlaylistActive()) {
                    audioService.seekTo(0);
                    if(audioCacheService != null && playlist != null) {
                        //also reset cached progress position
                        final AudioItem audioItem = playlist.getCurrentItem();
                        if(audioItem != null) {
                            audioCacheService.setCacheIndex(audioItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackActive())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.share:
                String shareText = "";
                // Without a playlist, the share text falls back to the activity title.
                String title = getTitle().toString();
                if(playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if(audioItem != null) {
                        String itemTitle = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String updated = audioItem.date;

                        final boolean hasArtist = artist != null && artist.length() > 0;
                        final boolean hasAlbum = album != null && album.length() > 0;
                        final boolean hasDate = updated != null && updated.length() > 0;

                        // Appends a parenthesized suffix built from artist, album and date, in
                        // that order and comma separated. Example: title T, album A and a
                        // parseable date give T (A, date). A date DateParser cannot parse is left
                        // out.
                        if (hasArtist || hasAlbum || hasDate) {
                            itemTitle += " (";
                            if (hasArtist) {
                                itemTitle += artist;
                                if (hasAlbum) {
                                    itemTitle += ", " + album;
                                }
                                if (hasDate) {
                                    final Date date = DateParser.parse(updated);
                                    if (date != null)
                                        itemTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            } else if (hasAlbum) {
                                itemTitle += album;
                                if (hasDate) {
                                    final Date date = DateParser.parse(updated);
                                    if (date != null)
                                        itemTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            } else if (hasDate) {
                                final Date date = DateParser.parse(updated);
                                if (date != null)
                                    itemTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }

                            itemTitle += ")";
                        }
                        // The item URI follows the title, separated by a space.
                        shareText = itemTitle + " " + audioItem.uri;
                    }
                    // With a playlist but no item, title becomes an empty string.
                    title = shareText;
                }

                // The text is wrapped in the listening_to string and sent as plain text through
                // the ACTION_SEND intent launched after the switch.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                break;
            case R.id.stop:
                // STOP is sent only when the service holds this playlist.
                if(isPlaylistActive()) {
                    //stop is not cached because it's really a service function
                    final Intent stopIntent = new Intent("com.ralsator.sourateyasinwaqiaa.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;

            case R.id.preferences:
                // Opens the preferences screen; the play mode chosen there is read again in
                // onStart when this screen returns.
                intent = new Intent(this, PodcastPreferences.class);
                break;

            default:
                //for all other options, defer to base class to handle, return false if it is not handled
                return super.onOptionsItemSelected(item);
        }

        //launch activity set in intent
        startActivity(intent);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Unlike updateCacheMenuItems, sets every visibility unconditionally each time the menu is
     * prepared, and hides all three cache items when downloadEnabled is false.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        //determine if the go to current track menu item should be visible

        if (goToTrackItem != null) {
            if (playlist != null && audioService != null) {
                final boolean playlistLoaded = playlist.matches(audioService.getPlaylist());    //check to see if we are playing from the same source as the audioservice
                final int currentTrack = playlist.getCurrentIndex();
                // Example: shown track 2 while the service is on track 4 of the same playlist
                // shows go-to. On track 2, or with no current track (-1), it hides.
                goToTrackItem.setVisible(playlistLoaded && currentTrack != -1 && currentTrack != trackIndex);
            } else {
                goToTrackItem.setVisible(false);
            }
        }

        if(Podcast27345_Episode.downloadEnabled) {
            if (audioCacheService != null && playlist != null) {
                final String currentUri = getCurrentUri();
                final AudioItem item = playlist.getItem(trackIndex);
                // Same cacheable rule as updateCacheMenuItems: a remote item that is not yet
                // downloaded.
                final boolean isCacheable = item != null && item.isRemoteFile() && !audioCacheService.isDownloaded(currentUri);
                if (downloadItem != null) {
                    downloadItem.setVisible(isCacheable && canDownload(currentUri));
                }
                if (cancelDownloadItem != null) {
                    // Cancel here also covers QUEUED, not only DOWNLOADING.
                    cancelDownloadItem.setVisible(isCacheable && isQueuedOrDownloading(currentUri));
                }
                if (deleteItem != null) {
                    deleteItem.setVisible(item != null && item.isRemoteFile() && audioCacheService.isDownloaded(getCurrentUri()));

                }
            } else {
                //if no cache service, hide menus
                if (downloadItem != null) downloadItem.setVisible(false);
                if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
                if (deleteItem != null) deleteItem.setVisible(false);
            }
        } else {
            //if downloads disabled, hide menus
            if (downloadItem != null) downloadItem.setVisible(false);
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
            if (deleteItem != null) deleteItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState);
        // Save the current track index
        outState.putInt(KEY_TRACK_NUMBER, this.trackIndex);
    }

    /**
     * Fetches the playlist if needed, loads the saved or intent track, reads the preferred mode,
     * binds both services, registers the three receivers and sets up the seek bar. The binding
     * flags prevent a second bind while one is pending.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The playlist manager is asked only when no playlist is held, so an adopted service
        // playlist is kept across restarts.
        if(playlist == null) playlist = Podcast27345_PlaylistManager.getLoadedPlaylist();

        if(playlist != null)
        {
            // A trackIndex restored in onCreate, or left from before onStop, wins over the
            // intent's TRACK_INDEX.
            if (this.trackIndex != -1)
            {
                loadTrack(this.trackIndex);
            }
            else
            {
                //get intent tht started this activity and check to see if it has track set
                Intent intent = getIntent();
                if (intent != null) {
                    //get track index if present
                    int playlistTrack = intent.getIntExtra("TRACK_INDEX", -1);
                    if (playlistTrack != -1)
                    {
                        loadTrack(playlistTrack);
                    }
                }
            }
        }

        // Read on every start, so a mode changed in preferences applies on return.
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        //start and bind the audio service
        if(!audioServiceBound && !audioServiceBinding) {
            // The audio service is only bound here; it is started with startService when playback
            // is requested through startAudioService.
            audioServiceBinding = true;
            Intent intent = new Intent("com.ralsator.sourateyasinwaqiaa.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.ralsator.sourateyasinwaqiaa.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        //start and bind to audioCache service (if not bound or binding)
        if(!audioCacheServiceBound && !audioCacheServiceBinding) {
            // The cache service is both started and bound; BIND_IMPORTANT asks the system to treat
            // it as important to this client.
            audioCacheServiceBinding = true;
            Intent intent = new Intent("com.ralsator.sourateyasinwaqiaa.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if(audioCacheServiceBound && audioCacheService != null) {
            audioCacheService.loadAndMerge("audio_cache.dat");
            audioCacheService.selectFile("Podcast27345_cache.dat");
        }

        //register for audio broadcasts
        if(audioServiceReceiver == null) {
            // Audio service actions: state, now playing text, position, track change and error.
            IntentFilter filter = new IntentFilter("com.ralsator.sourateyasinwaqiaa.broadcast.STATE_CHANGED");
            filter.addAction("com.ralsator.sourateyasinwaqiaa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ralsator.sourateyasinwaqiaa.broadcast.POSITION_CHANGED");
            filter.addAction("com.ralsator.sourateyasinwaqiaa.broadcast.TRACK_CHANGED");
            filter.addAction("com.ralsator.sourateyasinwaqiaa.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        //register for download broadcasts
        if(fileDownloaderReceiver == null) {
            // Downloader actions: finished, progress, cancelled and error; the receiver acts on
            // progress, cancel and error.
            IntentFilter filter = new IntentFilter("com.ralsator.sourateyasinwaqiaa.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ralsator.sourateyasinwaqiaa.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ralsator.sourateyasinwaqiaa.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ralsator.sourateyasinwaqiaa.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if(fileDownloaderReceiver != null) localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
        }

        //register for audio cache service broadcasts
        if(audioCacheServiceReceiver == null) {
            // Cache service actions, matched by AudioCacheServiceReceiver for the shown file.
            IntentFilter filter = new IntentFilter("com.ralsator.sourateyasinwaqiaa.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.ralsator.sourateyasinwaqiaa.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.ralsator.sourateyasinwaqiaa.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.ralsator.sourateyasinwaqiaa.AudioCache.broadcast.DELETED");
            filter.addAction("com.ralsator.sourateyasinwaqiaa.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.ralsator.sourateyasinwaqiaa.AudioCache.broadcast.ERROR"); filter.addAction("com.ralsator.sourateyasinwaqiaa.AudioCache.broadcast.LOADED"); filter.addAction("com.ralsator.sourateyasinwaqiaa.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if(audioCacheServiceReceiver != null) localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // Runs before the services connect, so it returns early until audioService is set; the
        // connection callback calls it again.
        setupSeekBar();
    }

    /**
     * Requests a save of the cache state, then unbinds both services and unregisters the
     * receivers. Resetting the flags lets onStart bind again, and the cached status and seek bar
     * views are looked up again on demand.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Runs before the service reference is cleared below, so the bound instance is passed when
        // there is one.
        AudioCacheService.requestSave(this, audioCacheService);

        // Both the bound and binding flags are reset, so the next onStart starts a fresh bind.
        if(audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
            audioService = null;
        }

        if(audioCacheServiceBound) {
            unbindService(audioCacheServiceConnection);
            audioCacheServiceBound = false;
            audioCacheServiceBinding = false;
            audioCacheService = null;
        }

        if(audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if(audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Views are dropped so the next lookup finds them again.
        statusText = null;
        seekBar = null;
    }

    /**
     * A background of -1 means no color and leaves the layouts as they are. The text color is
     * applied either way, and -1 there makes applyColors derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleTextColor) {
        if(backgroundColor != -1) {
            toolbarColor = backgroundColor;
            final LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if(musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
            final LinearLayout episodeHeaderLayout = (LinearLayout)findViewById(R.id.episode_header);
            if(episodeHeaderLayout != null) {
                episodeHeaderLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(titleTextColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }
    // endregion

    final class PlayClickListener implements View.OnClickListener
    {
        PlayClickListener()
        {
        }

        @Override
        public void onClick(View v)
        {
            // Plays with the preferred mode, the same path as the context menu's play item.
            playWithMode(playbackMode);
            String title = getActivityTitleForAnalytics();
        }
    }
    final class PauseClickListener implements View.OnClickListener
    {
        PauseClickListener()
        {

        }

        @Override
        public void onClick(View v)
        {
            // Pauses only if the service is on this track; otherwise the tap does nothing.
            pausePlayback();
        }
    }

    /**
     * Reacts to audio service broadcasts. State changes update buttons, blinking and status;
     * position changes move the bar and store the position; track changes load the new track;
     * errors show an error status while bound.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.ralsator.sourateyasinwaqiaa.broadcast.STATE_CHANGED".equals(action)) {
                String newState = intent.getStringExtra("com.ralsator.sourateyasinwaqiaa.extra.STATE");
                final int playerType = intent.getIntExtra("com.ralsator.sourateyasinwaqiaa.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.ralsator.sourateyasinwaqiaa.extra.CURRENT_ITEM");

                // A state change counts only if it has player type 2, the playlist's current index
                // is the shown track, and the broadcast item is the same item. Any other state
                // broadcast resets this screen to idle.
                final boolean isOkToPlay = playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameItem(playlist.getCurrentItem());
                if(!isOkToPlay)
                {
                    //if state changes and this instance is NOT the one currently playing anything, permanently stop blinking
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    return;
                }

                // The STATE extra must name an AudioService.State constant; Enum.valueOf throws
                // IllegalArgumentException for an unknown name.
                final AudioService.State currentState = AudioService.State.valueOf(newState);
                // The branches below repeat updateStatusFromService, but with the broadcast's
                // state instead of the service's.
                updatePlayPauseButtons(currentState == AudioService.State.Playing);

                if (currentState == AudioService.State.Playing) {
                    setupSeekBar();
                    stopBlinking();
                    setCacheStatusText(resolveCacheStatus(getCurrentUri(), CacheItem.Status.PLAYING));
                } else if(currentState == AudioService.State.Paused) {
                    startBlinking();
                    setCacheStatusText(CacheItem.Status.PAUSED);
                } else if(currentState == AudioService.State.Stopped) {
                    resetSeekBar();
                    stopBlinking();
                    setCacheStatusText(resolveCacheStatus(getCurrentUri(), CacheItem.Status.STOPPED));
                } else if(currentState == AudioService.State.Preparing) {
                    stopBlinking();
                    if(playlist != null) {
                        final AudioItem item = playlist.getItem(trackIndex);
                        if(item != null && item.isRemoteFile()) {
                            final boolean hasCachedFile = audioCacheService != null && audioCacheService.isDownloaded(item.uri);
                            if(!hasCachedFile) {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                }

                // Only a Playing state refreshes the go-to menu item.
                if (AudioService.State.valueOf(newState) == AudioService.State.Playing) {
                    updateGotoVisibility();
                    return;
                }
            } else if("com.ralsator.sourateyasinwaqiaa.broadcast.POSITION_CHANGED".equals(action)) {
                final String uri = intent.getStringExtra("com.ralsator.sourateyasinwaqiaa.extra.FILE");

                // Positions for other files are ignored; a matching one moves the bar and is saved
                // in the cache.
                if(isCurrentFile(uri)) {
                    //if update is for the currently loaded file, set progress in seekbar
                    final int seekPosition = intent.getIntExtra("com.ralsator.sourateyasinwaqiaa.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(FormatUtils.formatMilliseconds(seekPosition));
                    }
                    //also store seek progress for this file in cache
                    if(audioCacheService != null) audioCacheService.setCacheIndex(uri, seekPosition);
                }
            } else if("com.ralsator.sourateyasinwaqiaa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // now playing text is not shown here
            } else if("com.ralsator.sourateyasinwaqiaa.broadcast.TRACK_CHANGED".equals(action)) {
                final int newTrackIndex = intent.getIntExtra("com.ralsator.sourateyasinwaqiaa.extra.TRACK_INDEX", -1);
                // Only a changed index triggers loadTrack.
                if (newTrackIndex != Podcast27345_Episode.this.trackIndex) {
                    loadTrack(newTrackIndex);
                }

            } else if("com.ralsator.sourateyasinwaqiaa.broadcast.ERROR".equals(action)) {
                // Shows ERROR whenever the service is bound, without checking which file failed.
                final boolean filePlaying = audioService != null;
                if(filePlaying) {
                    //show error status
                    setCacheStatusText(CacheItem.Status.ERROR);
                }
            }
        }
    }
    /**
     * Handles downloader progress, cancel and error broadcasts, acting only when FROM_URI equals
     * the shown file's URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if("com.ralsator.sourateyasinwaqiaa.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String uri = intent.getStringExtra("com.ralsator.sourateyasinwaqiaa.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    final long progress = intent.getLongExtra("com.ralsator.sourateyasinwaqiaa.extra.PROGRESS_BYTES", 0);
                    final long max = intent.getLongExtra("com.ralsator.sourateyasinwaqiaa.extra.TOTAL_BYTES", 0);

                    // With a known total, the status shows progress of total and the bar is sized
                    // in toProgressUnits; a total of 0 shows only the bytes downloaded so far.
                    final boolean canCalculatePercent = max > 0;
                    if(canCalculatePercent)
                    {
                        setStatusText(FormatUtils.formatDownloadProgress(context, progress, max, context.getString(R.string.downloading_x_of_y_bytesize)));

                        final int progressInt = FormatUtils.toProgressUnits(progress);
                        final int maxInt = FormatUtils.toProgressUnits(max);
                        if (downloadProgress == null)
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        if (downloadProgress != null) {
                            downloadProgress.setMax(maxInt);
                            downloadProgress.setProgress(progressInt);
                            // The bar hides once progress reaches the total, for example 5 of 5
                            // units.
                            downloadProgress.setVisibility(progressInt < maxInt ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusText(FormatUtils.formatDownloadSize(context, progress, context.getString(R.string.downloading_x_bytesize)));
                    }
                    // A progress broadcast shows the download is running, so the cancel item can
                    // appear.
                    updateCacheMenuItems();     //to activate cancel option
                }
            } else if("com.ralsator.sourateyasinwaqiaa.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.ralsator.sourateyasinwaqiaa.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    setCacheStatusText(CacheItem.Status.CANCELLED);
                    hideDownloadProgress();
                    updateCacheMenuItems(); //update according to cancelled status
                }
            } else if("com.ralsator.sourateyasinwaqiaa.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.ralsator.sourateyasinwaqiaa.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    final String errorMessage = intent.getStringExtra("com.ralsator.sourateyasinwaqiaa.extra.ERROR_MESSAGE");
                    // A non-empty error message is shown through error_message; otherwise the
                    // generic ERROR label is used.
                    if(errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setCacheStatusText(CacheItem.Status.ERROR);
                    }
                    // Error ends the download, so the bar hides and the cancel item is removed.
                    hideDownloadProgress();
                    updateCacheMenuItems(); //to take cancel off cancel download
                }
            }
        }
    }

    /**
     * Handles cache service broadcasts. Apart from LOADED, which matches either cache file name,
     * each acts only when the URI is the shown file.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if("com.ralsator.sourateyasinwaqiaa.AudioCache.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.ralsator.sourateyasinwaqiaa.extra.FILENAME");
                // Only the two files this screen loads and selects trigger a menu refresh.
                if(fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast27345_cache.dat"))) {
                    updateCacheMenuItems(); //may have become cacheable, or cached
                }
            } else if("com.ralsator.sourateyasinwaqiaa.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                final String uri = intent.getStringExtra("com.ralsator.sourateyasinwaqiaa.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    updateCacheMenuItems();     //to activate cancel option
                }
            } else if("com.ralsator.sourateyasinwaqiaa.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.ralsator.sourateyasinwaqiaa.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String uri = intent.getStringExtra("com.ralsator.sourateyasinwaqiaa.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    hideDownloadProgress();
                    updateCacheMenuItems();     //update to remove cancel menu command
                    // DOWNLOADED and ALREADY_IN_CACHE both end any download progress and show
                    // DOWNLOADED.
                    setCacheStatusText(CacheItem.Status.DOWNLOADED);

                    // Records DOWNLOADED in the cache, keeping the live position when the service
                    // is on this track.
                    if(audioCacheService != null && playlist != null) {

                        //store the downloaded status, with the current play position when the audio service is on this track
                        final int position = isCurrentTrackActive() ? audioService.getPosition() : -1;
                        // -1 stands for a service elsewhere or none. In that case only the
                        // DOWNLOADED status is stored, without a position.
                        if (position != -1) {
                            audioCacheService.setCacheIndex(uri, position, CacheItem.Status.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(uri, CacheItem.Status.DOWNLOADED);
                        }
                    }
                }
            } else if("com.ralsator.sourateyasinwaqiaa.AudioCache.broadcast.DELETED".equals(action)) {
                final String uri = intent.getStringExtra("com.ralsator.sourateyasinwaqiaa.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    // The deleted message stays for 4500 ms before a fresh status replaces it.
                    setStatusText(context.getString(R.string.status_deleted));
                    if (uiHandler != null) {
                        // After the delay, the status comes from the audio service when it is
                        // playing or paused, and otherwise from the cache service; the menu is
                        // then refreshed.
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(audioService != null) {
                                    if(audioService.isPlaying()) {
                                        setCacheStatusText(CacheItem.Status.PLAYING);
                                    } else if(audioService.isPaused()) {
                                        setCacheStatusText(CacheItem.Status.PAUSED);
                                    } else {
                                        if(audioCacheService != null) {
                                            setCacheStatusText(audioCacheService.getStatus(getCurrentUri()));
                                        }
                                    }
                                } else if(audioCacheService != null) {
                                    setCacheStatusText(audioCacheService.getStatus(getCurrentUri()));
                                }
                                updateCacheMenuItems();     //remove delete menu item, file doesn't exist anymore
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast27345_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if("com.ralsator.sourateyasinwaqiaa.AudioCache.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.ralsator.sourateyasinwaqiaa.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    setCacheStatusText(CacheItem.Status.CANCELLED);
                    updateCacheMenuItems(); //update according to cancelled status
                }
            } else if("com.ralsator.sourateyasinwaqiaa.AudioCache.broadcast.ERROR".equals(action)) {
                // Unlike the other cache broadcasts, ERROR and STATUS_CHANGE carry the URI in the
                // FILE extra rather than FROM_URI.
                final String uri = intent.getStringExtra("com.ralsator.sourateyasinwaqiaa.extra.FILE");
                if(uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    final String errorMessage = intent.getStringExtra("com.ralsator.sourateyasinwaqiaa.extra.ERROR_MESSAGE");
                    if(errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setCacheStatusText(CacheItem.Status.ERROR);
                    }
                    updateCacheMenuItems(); //to take cancel off cancel download
                }
            } else if ("com.ralsator.sourateyasinwaqiaa.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final String uri = intent.getStringExtra("com.ralsator.sourateyasinwaqiaa.extra.FILE");
                if(uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    final String status = intent.getStringExtra("com.ralsator.sourateyasinwaqiaa.extra.STATUS");
                    if(status != null)
                    {
                        // The STATUS extra must name a CacheItem.Status constant; Enum.valueOf
                        // throws for an unknown name.
                        final CacheItem.Status cacheStatus = CacheItem.Status.valueOf(status);
                        setCacheStatusText(cacheStatus);
                        updateCacheMenuItems(); //update according to status
                    }
                }
            }
        }
    }

}
