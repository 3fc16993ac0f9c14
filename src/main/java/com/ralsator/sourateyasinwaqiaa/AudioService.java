/*
 * Plays one playlist with a single MediaPlayer on the main thread. onStartCommand turns action
 * intents into play, pause, stop, next and previous. A PLAY for a playlist it does not hold starts
 * a wait: it fires the playlist manager's load intent, and onPlaylistLoaded later brings the list.
 * prepare picks the data source by track type: asset, device file, cached download or stream.
 * Completion advances by the service's repeat mode. Every change goes out as a local broadcast.
 * The service runs in the foreground with a notification only while a screen has asked for it and
 * a track is playing.
 */
package com.ralsator.sourateyasinwaqiaa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays one playlist with a MediaPlayer; bound by the screens and started with its action
 * intents. Every change of state is sent as a local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum State { Playing, Paused, Stopped, Preparing }

    private static final String ACTION = "com.ralsator.sourateyasinwaqiaa.audio.action.";
    private static final String EXTRA = "com.ralsator.sourateyasinwaqiaa.extra.";
    private static final String BROADCAST = "com.ralsator.sourateyasinwaqiaa.broadcast.";
    private static final String CHANNEL = "audio_player";

    /** The running player, if any; read from the managers' worker threads. */
    private static volatile AudioService instance;

    /** Owner type of the playback; the screens write 2. */
    public int playerType;
    /** Index of the current track in the held playlist, -1 for none. */
    public int currentTrackIndex = -1;

    private Playlist playlist;
    private MediaPlayer player;
    /** The item the player holds, null when released. */
    private AudioItem loadedItem;
    private State state = State.Stopped;
    private boolean foregroundMode;
    private boolean autoPlay = true;
    private int pendingSeek = -1;
    private boolean streaming;
    private boolean playingCachedFile;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private String nowPlayingTitle = "";
    private LocalBroadcastManager broadcaster;
    /**
     * Null until the cache service binding completes; until then, remote tracks are streamed even
     * if they were downloaded.
     */
    private AudioCacheService cache;

    /** A PLAY waiting for its playlist to be loaded: the id, track, seek and notification text. */
    private String awaitedPlaylistId;
    private int awaitedTrack = -1;
    private int awaitedSeek = -1;
    private String awaitedTitle;
    /**
     * Listens for the playlist manager's failure broadcasts during a wait, and is unregistered
     * when the wait ends.
     */
    private BroadcastReceiver managerReceiver;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder instanceof ServiceBinder) {
                cache = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    /**
     * Called on a playlist manager's worker thread with the list it loaded (maybe null): a running
     * player waiting for that list takes it on the main thread and plays the waiting track.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null && loaded != null) {
            // Moves the hand-over to the main thread, where all of the player's state is touched.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    service.playlistArrived(loaded);
                }
            });
        }
    }

    /**
     * Called on a manager's worker thread with the newly expanded list; the player takes it
     * through the screens' setPlaylist.
     */
    static void onPlaylistExpanded(Playlist expanded) {
    }

    private void playlistArrived(Playlist loaded) {
        // A list with another id, or one arriving when no wait is open, is ignored.
        if (loaded.id != null && loaded.id.equals(awaitedPlaylistId)) {
            // Track and seek are read before endWait, which ends the wait.
            int track = awaitedTrack;
            int seek = awaitedSeek;
            // The wait ends before setPlaylist, so the awaited title no longer stands in for the
            // now-playing text.
            endWait();
            setPlaylist(loaded);
            play(track, seek);
        }
    }

    private void endWait() {
        awaitedPlaylistId = null;
        awaitedTitle = null;
        if (managerReceiver != null) {
            broadcaster.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
        // An unknown stored name falls back to OFF instead of failing the service's creation.
        String stored = getSharedPreferences("com.ralsator.sourateyasinwaqiaa.SoundBoardActivity", MODE_PRIVATE)
                .getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
        try {
            repeatMode = Playlist.RepeatMode.valueOf(stored);
        } catch (IllegalArgumentException e) {
            repeatMode = Playlist.RepeatMode.OFF;
        }
        // Notification channels exist only from Android O on; older versions post without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // BIND_AUTO_CREATE starts the cache service if it is not running; the binding is undone in
        // onDestroy.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // Releases the player, then ends any wait so its receiver is unregistered before the
        // service goes away.
        release();
        endWait();
        unbindService(cacheConnection);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder around this same service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if (intent != null && intent.hasExtra(EXTRA + "PLAYER_TYPE")) {
            // Kept from earlier calls when the intent does not carry a player type.
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        }
        if (getPlayAction().equals(action)) {
            int track = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            int seek = intent.getIntExtra(EXTRA + "SEEK_TO", -1);
            String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            // Plays at once when no id is given or the held list already has that id; otherwise it
            // waits for the list.
            if (id != null && (playlist == null || !id.equals(playlist.id))) {
                awaitPlaylist(intent, id, track, seek);
            } else {
                play(track, seek);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // Moves through advance, so NEXT follows the service's repeat mode like a finished
            // track does.
            if (playlist != null && advance()) {
                play(playlist.getCurrentIndex(), -1);
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex(), -1);
            }
        }
        // START_NOT_STICKY: after being killed, the service is not recreated just to receive a
        // null intent.
        return START_NOT_STICKY;
    }

    /** Asks the playlist manager for the list and waits for onPlaylistLoaded to bring it. */
    private void awaitPlaylist(Intent intent, String id, int track, int seek) {
        // A new wait replaces any earlier one and unregisters its receiver.
        endWait();
        awaitedPlaylistId = id;
        awaitedTrack = track;
        awaitedSeek = seek;
        awaitedTitle = intent.getStringExtra(EXTRA + "TITLE");
        String prefix = intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX");
        // Without a prefix there is no failure receiver, and the wait ends only when the list
        // arrives or another wait replaces it.
        if (prefix != null) {
            managerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent broadcast) {
                    endWait();
                }
            };
            // For example, a prefix "p." makes the receiver listen for
            // "p.broadcast.PLAYLIST_NOT_LOADED" and "p.broadcast.ERROR".
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcaster.registerReceiver(managerReceiver, filter);
        }
        PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        if (load != null) {
            try {
                load.send();
            } catch (PendingIntent.CanceledException e) {
                endWait();
            }
        }
        // While no track is current, the awaited title becomes the now-playing text.
        updateNowPlayingTitle();
    }

    String getPlayAction() {
        return ACTION + "PLAY";
    }

    String getPauseAction() {
        return ACTION + "PAUSE";
    }

    String getStopAction() {
        return ACTION + "STOP";
    }

    String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    String getNextAction() {
        return ACTION + "NEXT";
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /** Holds this list; the current track is stopped first when it is another list. */
    void setPlaylist(Playlist newPlaylist) {
        // Stops only when playlist.matches says the new list differs and something is loaded or
        // playing.
        if (playlist != null && !playlist.matches(newPlaylist) && state != State.Stopped) {
            stop();
        }
        playlist = newPlaylist;
        int loadedIndex = newPlaylist == null ? -1 : newPlaylist.indexOfItem(loadedItem);
        // While a track is loaded, its index stays the current one, whatever the list says.
        currentTrackIndex = newPlaylist == null ? -1 : loadedIndex != -1 ? loadedIndex : newPlaylist.getCurrentIndex();
    }

    AudioItem getCurrentItem() {
        AudioItem item = playlist == null ? null : playlist.getItem(currentTrackIndex);
        return item == null ? AudioItem.empty() : item;
    }

    State getState() {
        return state;
    }

    boolean isPlaying() {
        return state == State.Playing;
    }

    boolean isPaused() {
        return state == State.Paused;
    }

    boolean isStopped() {
        return state == State.Stopped;
    }

    boolean isActive() {
        return state == State.Playing || state == State.Paused || state == State.Preparing;
    }

    boolean isPrepared() {
        return state == State.Playing || state == State.Paused;
    }

    boolean isStreaming() {
        return player != null && streaming;
    }

    boolean isPlayingCachedFile() {
        return player != null && playingCachedFile;
    }

    int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    void seekTo(int ms) {
        if (isPrepared()) {
            player.seekTo(ms);
        } else {
            pendingSeek = ms;
        }
        sendPosition(ms);
    }

    void setForegroundMode(boolean foreground) {
        foregroundMode = foreground;
        updateForeground();
    }

    void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }

    String getNowPlayingTitle() {
        AudioItem item = getCurrentItem();
        if (item != AudioItem.empty()) {
            // Falls back from the title to the uri, then to the awaited title, then to the
            // no_track string.
            return item.title == null || item.title.isEmpty() ? item.uri : item.title;
        }
        return awaitedTitle != null ? awaitedTitle : getString(R.string.no_track);
    }

    /** Plays track index (-1: the list's current one, else the first), from seek when given. */
    private void play(int index, int seek) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (index == -1) {
            // Example: if the list's current index is 5 in a three-track list, the index is not
            // valid, so play starts at 0.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        if (!playlist.isValidIndex(index)) {
            return;
        }
        // The same track, already prepared, is only seeked and resumed instead of being loaded
        // again.
        if (isPrepared() && AudioItem.areSame(loadedItem, playlist.getItem(index))) {
            if (seek >= 0) {
                player.seekTo(seek);
            }
            if (isPaused()) {
                player.start();
                setState(State.Playing);
            }
            return;
        }
        prepare(index, seek);
    }

    private void prepare(int index, int seek) {
        // Releasing first also clears loadedItem, so a failed prepare leaves no track marked as
        // loaded.
        release();
        // Worked out before currentTrackIndex is overwritten; TRACK_CHANGED is sent only when the
        // index really changes.
        boolean moved = index != currentTrackIndex;
        currentTrackIndex = index;
        playlist.setCurrentIndex(index);
        pendingSeek = seek;
        AudioItem item = playlist.getItem(index);
        loadedItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        streaming = false;
        playingCachedFile = false;
        try {
            if (item.isAsset()) {
                String path = playlist.folder == null || playlist.folder.isEmpty()
                        ? item.uri : playlist.folder + "/" + item.uri;
                // The descriptor is closed as soon as setDataSource returns.
                try (AssetFileDescriptor fd = getAssets().openFd(path)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else if (item.isLocalFile()) {
                player.setDataSource(item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri);
            } else if (item.isRemoteFile() && cache != null && cache.isDownloaded(item.uri)) {
                playingCachedFile = true;
                player.setDataSource(cache.getPath(item.uri));
            } else {
                streaming = true;
                player.setDataSource(item.uri);
            }
            if (moved) {
                Intent changed = broadcast("TRACK_CHANGED");
                changed.putExtra(EXTRA + "TRACK_INDEX", index);
                broadcaster.sendBroadcast(changed);
            }
            setState(State.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Some exceptions have no message, so their toString is sent instead.
            fail(e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Callbacks from a player that has since been released and replaced are ignored.
        if (mediaPlayer != player) {
            return;
        }
        // A seek of 0 or -1 needs no call, since playback already starts at the beginning.
        if (pendingSeek > 0) {
            player.seekTo(pendingSeek);
        }
        pendingSeek = -1;
        // With autoplay off, a prepared track waits in Paused until the next PLAY.
        if (autoPlay) {
            player.start();
            setState(State.Playing);
        } else {
            setState(State.Paused);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (mediaPlayer != player) {
            return;
        }
        // Reports the end position before the next track replaces the current item.
        sendPosition(player.getDuration());
        if (repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            player.seekTo(0);
            player.start();
            setState(State.Playing);
        } else if (advance()) {
            prepare(playlist.getCurrentIndex(), -1);
        } else {
            // At the end of the list, the player is released and the state becomes Stopped.
            release();
            setState(State.Stopped);
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail("Media player error " + what + " (" + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // afterwards.
        return true;
    }

    /** The held list moved on by the player's repeat mode; false at the end. */
    private boolean advance() {
        Playlist.RepeatMode listMode = playlist.repeatMode;
        // The list's own repeat mode is swapped for the service's only during next(), and the
        // finally block restores it even if next throws.
        playlist.repeatMode = repeatMode;
        try {
            return playlist.next(Playlist.AdvanceReason.MANUAL);
        } finally {
            playlist.repeatMode = listMode;
        }
    }

    private void pause() {
        if (isPlaying()) {
            player.pause();
            setState(State.Paused);
            sendPosition(player.getCurrentPosition());
        }
    }

    private void stop() {
        if (player != null) {
            // A track still preparing has no position yet, so 0 is reported.
            sendPosition(isPrepared() ? player.getCurrentPosition() : 0);
        }
        release();
        setState(State.Stopped);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        loadedItem = null;
    }

    private void fail(String message) {
        release();
        setState(State.Stopped);
        Intent error = broadcast("ERROR");
        error.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcaster.sendBroadcast(error);
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // Mirrors the state and the current index into the held list, so readers of the list
            // see what the player does.
            playlist.playerState = newState;
            playlist.setCurrentIndex(currentTrackIndex);
        }
        Intent changed = broadcast("STATE_CHANGED");
        changed.putExtra(EXTRA + "STATE", newState.name());
        changed.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        changed.putExtra(EXTRA + "CURRENT_ITEM", getCurrentItem());
        broadcaster.sendBroadcast(changed);
        updateNowPlayingTitle();
        // Foreground is re-evaluated on every state change, so leaving Playing drops the
        // notification.
        updateForeground();
    }

    private void updateNowPlayingTitle() {
        String title = getNowPlayingTitle();
        // The broadcast carries no text; receivers read getNowPlayingTitle, and only a real change
        // sends it.
        if (!title.equals(nowPlayingTitle)) {
            nowPlayingTitle = title;
            broadcaster.sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED"));
        }
    }

    private void sendPosition(int ms) {
        Intent position = broadcast("POSITION_CHANGED");
        // Carries the current track's uri, so receivers can ignore positions that belong to
        // another track.
        position.putExtra(EXTRA + "FILE", getCurrentItem().uri);
        position.putExtra(EXTRA + "SEEK_POSITION", ms);
        broadcaster.sendBroadcast(position);
    }

    private static Intent broadcast(String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /** Foreground with the notification while a screen drives playback and a track plays. */
    private void updateForeground() {
        if (foregroundMode && isPlaying()) {
            startForeground(R.id.audio_player_notification, buildNotification());
        } else {
            // Passing true also removes the notification.
            stopForeground(true);
        }
    }

    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getNowPlayingTitle())
                .setOngoing(true)
                .setOnlyAlertOnce(true);
        if (playlist != null && playlist.ownerClassName != null) {
            Intent open = new Intent().setClassName(this, playlist.ownerClassName)
                    .putExtra("TRACK_INDEX", currentTrackIndex)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // With request code 0 and FLAG_UPDATE_CURRENT, the one PendingIntent always carries
            // the latest track index.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }
}
