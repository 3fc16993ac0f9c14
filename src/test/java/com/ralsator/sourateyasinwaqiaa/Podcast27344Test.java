/*
 * Drives the Podcast27344 screens as a user would and checks the resulting AudioService and
 * AudioCacheService state and the stored preferences. Before each test a PodcastServer starts on a
 * copy of the test podcast folder and the list screen is opened. Screens helpers open activities,
 * pick context menu entries and settle the looper, and Services.get fetches the running service to
 * check. The h1000dp qualifier sets a screen height of 1000dp for every test.
 */
package com.ralsator.sourateyasinwaqiaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import podcasthost.PodcastServer;

/** The Podcast27344 list and episode screens. */
@Config(qualifiers = "h1000dp")
@RunWith(RobolectricTestRunner.class)
public class Podcast27344Test {
    /**
     * The URI of the list's second row (index 1), fetched from the test host; row 0 is a bundled
     * tone.
     */
    private static final String TRACK_1 = "http://podcast.example/podcast27344/track1.wav";
    /**
     * Name of the SharedPreferences file where REPEAT_MODE is read back.
     */
    private static final String STORED = "com.ralsator.sourateyasinwaqiaa.SoundBoardActivity";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private PodcastServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    private Podcast27344 list;

    @Before
    public void setUp() throws Exception {
        server = Screens.host(temp.newFolder("podcast"));
        list = Screens.open(Podcast27344.class, new Intent(app, Podcast27344.class));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private AudioService player() {
        return Services.get(AudioService.class);
    }

    private Podcast27344_Episode episode(int position) {
        Screens.row(list, position).performClick();
        // The row click only records the episode intent on the shadow, so the screen is opened
        // from that intent.
        return Screens.open(Podcast27344_Episode.class, shadowOf(list).getNextStartedActivity());
    }

    private static String text(Podcast27344_Episode screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void tap(Podcast27344_Episode screen) {
        screen.findViewById(R.id.buttons).performClick();
        // Settling after each tap lets the service commands run before the test checks player
        // state.
        Screens.settle();
    }

    private void click(int id) {
        list.findViewById(id).performClick();
        Screens.settle();
    }

    @Test
    public void theFixedListPlaysFromItsRowMenusAndPlayerBar() {
        assertEquals("Podcast 27344", ((Toolbar) list.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(List.of("Opening tone", "Track 1", "Track 2"), Screens.rows(list));
        // The fixed list has no refresh entry in its toolbar menu.
        assertNull(((Toolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));

        // Play on row 0 plays the bundled asset audio/tone.wav, so the player is not streaming.
        Screens.choose(list, Screens.row(list, 0), "Play");
        assertTrue(player().isPlaying());
        assertFalse(player().isStreaming());
        assertEquals("audio/tone.wav", player().getCurrentItem().uri);

        Screens.choose(list, Screens.row(list, 1), "Stream");
        assertTrue(player().isStreaming());
        assertEquals(TRACK_1, player().getCurrentItem().uri);
        Screens.choose(list, Screens.row(list, 1), "Pause");
        assertTrue(player().isPaused());
        Screens.choose(list, Screens.row(list, 1), "Start from beginning");
        assertEquals(0, player().getPosition());
        Screens.choose(list, Screens.row(list, 1), "Stop");
        assertTrue(player().isStopped());

        // After Stop, the bar's play button resumes on track 1, which makes next go to 2 and prev
        // back to 1.
        click(R.id.play);
        assertTrue(player().isPlaying());
        click(R.id.next);
        assertEquals(2, player().currentTrackIndex);
        click(R.id.prev);
        assertEquals(1, player().currentTrackIndex);
        click(R.id.pause);
        assertTrue(player().isPaused());
        click(R.id.stop);
        assertTrue(player().isStopped());
    }

    @Test
    public void repeatModesFollowTheMenuAndTheButton() {
        // The menu sets ALL_TRACKS, and the button then cycles ALL_TRACKS to OFF to ONE_TRACK and
        // back to ALL_TRACKS.
        shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", app.getSharedPreferences(STORED, 0).getString("REPEAT_MODE", ""));
        for (String mode : new String[] {"OFF", "ONE_TRACK", "ALL_TRACKS"}) {
            list.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(mode, app.getSharedPreferences(STORED, 0).getString("REPEAT_MODE", ""));
        }
        Screens.choose(list, Screens.row(list, 2), "Stream");
        // Streaming the last row and moving the looper clock 10.5 s on is expected to end that
        // track, and ALL_TRACKS wraps play to index 0.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(10_500, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(0, player().currentTrackIndex);
    }

    @Test
    public void theAutoPlayTrackIsNotRestartedWhenTheScreenIsMadeAgain() {
        // AutoPlayTrack starts track 1; opening the screen again with the same intent must leave
        // the paused track paused instead of starting it again.
        Intent launch = new Intent(app, Podcast27344.class).putExtra("AutoPlayTrack", 1);
        Podcast27344 playing = Screens.open(Podcast27344.class, launch);
        assertTrue(player().isPlaying());
        assertEquals(1, player().currentTrackIndex);
        Screens.choose(playing, Screens.row(playing, 1), "Pause");
        Screens.open(Podcast27344.class, launch);
        assertTrue(player().isPaused());
    }

    @Test
    public void rowsAndMenuItemsOpenTheOtherScreens() {
        Screens.row(list, 2).performClick();
        Intent episode = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast27344_Episode.class.getName(), episode.getComponent().getClassName());
        // The episode intent carries the row position as TRACK_INDEX.
        assertEquals(2, episode.getIntExtra("TRACK_INDEX", -1));

        Screens.choose(list, Screens.row(list, 1), "Stream");
        // goto_current_track opens the episode of the track playing now, index 1.
        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        assertEquals(1, shadowOf(list).getNextStartedActivity().getIntExtra("TRACK_INDEX", -1));
        shadowOf(list).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theEpisodeStreamsPausesAndRemembersTheSeekPosition() {
        Podcast27344_Episode screen = episode(1);
        assertEquals("Track 1", text(screen, R.id.title_text));
        // Track index 1 shows as "2 of 3" because the count is one-based.
        assertEquals("2 of 3", text(screen, R.id.track_text));
        assertEquals("The first track.", text(screen, R.id.description_text));
        tap(screen);
        assertTrue(player().isPlaying());
        assertTrue(player().isStreaming());
        // The total time of 0:10 is shown only once the stream has started.
        assertEquals("0:10", text(screen, R.id.time_total));
        tap(screen);
        assertTrue(player().isPaused());

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // A user-made seek to 4000 ms moves the player and is stored as the cache index for the
        // track too.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        Screens.settle();
        assertEquals(4000, player().getPosition());
        assertEquals(4000, Services.get(AudioCacheService.class).getCacheIndex(TRACK_1));
    }

    @Test
    public void downloadModeDownloadsThenPlaysAndTheListDeletes() {
        Screens.choose(list, Screens.row(list, 0), "Play");
        // The tone is left at 3000 ms, a position the downloaded track must not take over.
        player().seekTo(3000);
        // In DOWNLOAD play mode the first tap downloads the track and the second plays the cached
        // file.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Podcast27344_Episode screen = episode(1);
        tap(screen);
        AudioCacheService cache = Services.get(AudioCacheService.class);
        Broadcasts.until(() -> cache.isDownloaded(TRACK_1));
        Screens.settle();
        // The tone's position is not taken as the track's.
        assertTrue(cache.getCacheIndex(TRACK_1) < 3000);
        tap(screen);
        assertTrue(player().isPlaying());
        assertTrue(player().isPlayingCachedFile());

        File file = new File(cache.getPath(TRACK_1));
        Screens.choose(list, Screens.row(list, 1), "Delete download");
        // Deletion is awaited on the file itself, since removing it may finish after the menu
        // choice returns.
        Broadcasts.until(() -> !file.exists());
        assertFalse(cache.isDownloaded(TRACK_1));
    }

    @Test
    public void aTrackPlayingOnOneListIsNotShownOnTheOther() {
        Screens.choose(list, Screens.row(list, 1), "Stream");
        // The playing row is marked as activated and offers Pause in its menu; the Podcast27345
        // list shows neither on any of its three rows while the player stays on TRACK_1.
        assertTrue(Screens.row(list, 1).isActivated());
        assertTrue(Screens.titles(Screens.contextMenu(list, Screens.row(list, 1))).contains("Pause"));

        Podcast27345 other = Screens.open(Podcast27345.class, new Intent(app, Podcast27345.class));
        for (int i = 0; i < 3; i++) {
            assertFalse(Screens.row(other, i).isActivated());
            assertFalse(Screens.titles(Screens.contextMenu(other, Screens.row(other, i))).contains("Pause"));
        }
        assertEquals(TRACK_1, player().getCurrentItem().uri);
    }
}
