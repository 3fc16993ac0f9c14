/*
 * Plays a three-track playlist from podcast resources through AudioService on Robolectric's
 * MediaPlayer shadow and checks its broadcasts and state. It covers preparing and playing,
 * positions across pause and stop, repeat modes at track ends, open errors, the foreground
 * notification, and a play for another playlist that waits for it to load. Commands go in as
 * service intents, and the main looper clock is advanced by hand so time-based behaviour is exact.
 */
package com.ralsator.sourateyasinwaqiaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String EXTRA = "com.ralsator.sourateyasinwaqiaa.extra.";
    private static final String BROADCAST = "com.ralsator.sourateyasinwaqiaa.broadcast.";
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private Playlist playlist;
    private Broadcasts broadcasts;

    @Before
    public void setUp() {
        // The device's part: each source holds ten seconds of audio, ready after 100 ms.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(10_000, 100));
        broadcasts = Broadcasts.listen(BROADCAST + "STATE_CHANGED", BROADCAST + "TRACK_CHANGED",
                BROADCAST + "ERROR", BROADCAST + "POSITION_CHANGED");
        Services.get(AudioCacheService.class);
        service = Services.get(AudioService.class);
        playlist = new Playlist.PlaylistBuilder(app).loadTracks(app, R.array.Podcast27344_track_files,
                R.array.Podcast27344_track_titles, R.array.Podcast27344_track_descriptions, R.array.Podcast27344_track_types).build();
        playlist.id = "Podcast27344/podcast_playlist_0";
        service.setPlaylist(playlist);
        // The tests expect the state broadcasts to carry player type 2, which every send() intent
        // also sets.
        service.playerType = 2;
    }

    /**
     * A negative track or seek leaves that extra out; idle(0) then runs the work the start posted.
     */
    private void send(String action, int track, int seek) {
        Intent intent = new Intent(action, null, app, AudioService.class).putExtra(EXTRA + "PLAYER_TYPE", 2);
        if (track >= 0) {
            intent.putExtra(EXTRA + "TRACK_INDEX", track);
        }
        if (seek >= 0) {
            intent.putExtra(EXTRA + "SEEK_TO", seek);
        }
        app.startService(intent);
        Broadcasts.idle(0);
    }

    /**
     * Advances the main looper's clock by millis and runs what falls due, such as the 100 ms
     * preparation and track ends.
     */
    private static void run(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /**
     * STATE extras of STATE_CHANGED broadcasts in order of arrival.
     */
    private List<String> states() {
        return broadcasts.received.stream().filter(i -> (BROADCAST + "STATE_CHANGED").equals(i.getAction()))
                .map(i -> i.getStringExtra(EXTRA + "STATE")).collect(Collectors.toList());
    }

    /**
     * Track indexes from TRACK_CHANGED, with -9 marking an intent without one.
     */
    private List<Integer> trackChanges() {
        return broadcasts.received.stream().filter(i -> (BROADCAST + "TRACK_CHANGED").equals(i.getAction()))
                .map(i -> i.getIntExtra(EXTRA + "TRACK_INDEX", -9)).collect(Collectors.toList());
    }

    @Test
    public void playsAnAssetAndARemoteTrack() {
        for (int track : new int[] {0, 1}) {
            broadcasts.received.clear();
            send(service.getPlayAction(), track, -1);
            // 200 ms covers the 100 ms preparation, so both states are in.
            run(200);
            assertEquals(List.of("Preparing", "Playing"), states());
            // The last broadcast received carries the item now playing.
            AudioItem item = broadcasts.received.get(broadcasts.received.size() - 1).getParcelableExtra(EXTRA + "CURRENT_ITEM");
            assertEquals(playlist.getItem(track).uri, item.uri);
            assertEquals(2, broadcasts.await(BROADCAST + "STATE_CHANGED").getIntExtra(EXTRA + "PLAYER_TYPE", 0));
            // Track 1 is the remote one, so only it counts as streaming.
            assertEquals(track == 1, service.isStreaming());
            int position = service.getPosition();
            run(1000);
            // At least 900 of the 1000 ms run must show in the position, allowing some slack.
            assertTrue(service.getPosition() >= position + 900);
            assertEquals(track, playlist.getCurrentIndex());
            assertEquals(AudioService.State.Playing, playlist.playerState);
        }
        // After the loop, index 1 is current, so its title is expected.
        assertEquals("Track 1", service.getNowPlayingTitle());
    }

    @Test
    public void pauseResumesWhereItWasAndStopForgetsThePosition() {
        send(service.getPlayAction(), 1, 3000);
        run(200);
        assertTrue(service.getPosition() >= 3000);
        run(1000);
        send(service.getPauseAction(), -1, -1);
        int paused = service.getPosition();
        assertTrue(service.isPaused());
        run(1000);
        assertEquals(paused, service.getPosition());
        // Play with no seek on a paused track continues from the paused position.
        send(service.getPlayAction(), 1, -1);
        assertTrue(service.isPlaying());
        assertEquals(paused, service.getPosition());

        send(service.getStopAction(), -1, -1);
        assertTrue(service.isStopped());
        assertEquals(-1, service.getPosition());
        assertFalse(service.isActive());
    }

    @Test
    public void trackEndsFollowTheRepeatMode() {
        send(service.getPlayAction(), 1, -1);
        run(200);
        send(service.getNextAction(), -1, -1);
        run(200);
        send(service.getPreviousAction(), -1, -1);
        run(200);
        // Next and previous each announce a track change: 1 to 2 and back to 1.
        assertEquals(List.of(1, 2, 1), trackChanges());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // 10 s is a full track, so ONE_TRACK restarts track 1 with no TRACK_CHANGED, as the next
        // list check confirms.
        run(10_000);
        assertEquals(1, service.currentTrackIndex);
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With OFF, track 1 ends and moves to 2, whose end stops playback since 2 is the last
        // index; 25 s covers both.
        run(25_000);
        assertEquals(List.of(1, 2, 1, 2), trackChanges());
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2, -1);
        // 10 300 ms covers the 100 ms preparation and the 10 s track, and ALL_TRACKS wraps from
        // the last index to 0.
        run(10_300);
        assertEquals(List.of(1, 2, 1, 2, 0), trackChanges());
        assertTrue(service.isPlaying());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void aSourceThatCannotBeOpenedStopsWithAnError() {
        AudioItem missing = new AudioItem();
        missing.uri = "audio/missing.wav";
        // One asset track whose file does not exist; preparing it must fail, broadcast ERROR with
        // a message and leave the service stopped.
        Playlist broken = new Playlist.PlaylistBuilder("Broken/1", "b").addTracks(new String[] {"audio/missing.wav"},
                new String[0], new String[0], new String[] {"ASSET"}).build();
        service.setPlaylist(broken);
        send(service.getPlayAction(), 0, -1);
        Intent error = broadcasts.await(BROADCAST + "ERROR");
        assertNotNull(error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }

    @Test
    public void theNotificationShowsWhilePlayingInForegroundMode() {
        service.setForegroundMode(true);
        send(service.getPlayAction(), 0, -1);
        run(200);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        // The notification text is track 0's title.
        assertEquals("Opening tone", shadowOf(notification).getContentText().toString());
        send(service.getStopAction(), -1, -1);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void aPlayForAnotherListWaitsUntilItIsLoaded() throws Exception {
        Playlist saved = new Playlist.PlaylistBuilder("Podcast27345/podcast_playlist_0", "P").addTracks(
                new String[] {"http://podcast.example/podcast27345/episode1.wav", "http://podcast.example/podcast27345/episode2.wav"},
                new String[] {"Episode 1", "Episode 2"}, new String[0], new String[] {"REMOTE", "REMOTE"}).build();
        // The other playlist is written to a file that the load intent names.
        new Playlist.PlaylistFile(saved).write(app, "Podcast27345_playlist.json");
        Intent load = Podcast27345_PlaylistManager.createLoadIntent(app, "Podcast27345_playlist.json");
        // The play names a playlist other than the current one and carries a PendingIntent that
        // loads it, plus a title to show meanwhile.
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYLIST_ID", "Podcast27345/podcast_playlist_0")
                .putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Podcast27345_PlaylistManager.getActionPrefix())
                .putExtra(EXTRA + "TITLE", "Episode 2")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        app.startService(play);
        Broadcasts.idle(0);
        // The title from the intent is shown at once, before the list is loaded.
        assertEquals("Episode 2", service.getNowPlayingTitle());
        // Playback starts only after the load, on the requested list at index 1.
        Broadcasts.until(service::isPlaying);
        assertEquals("Podcast27345/podcast_playlist_0", service.getPlaylist().id);
        assertEquals("http://podcast.example/podcast27345/episode2.wav", service.getCurrentItem().uri);
    }
}
