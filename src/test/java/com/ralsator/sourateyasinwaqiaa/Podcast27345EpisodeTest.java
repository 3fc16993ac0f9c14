/*
 * Tests the episode screen that a tap on a list row opens. Each test starts a local podcast host
 * in a temporary folder, opens the list against it, and then builds the episode activity from the
 * intent the list recorded. The tests check the shown episode details, streaming and pausing, and
 * the seek position that the cache service keeps. They also cover download mode (download, play
 * the cached file, then delete from the list) and the play button's context menu. The host is
 * stopped after every test.
 */
package com.ralsator.sourateyasinwaqiaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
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

/**
 * A tall screen, so that every row is laid out and a row lookup by position finds a view holder.
 */
@Config(qualifiers = "h1000dp")
@RunWith(RobolectricTestRunner.class)
public class Podcast27345EpisodeTest {
    private static final String EPISODE_1 = "http://podcast.example/podcast27345/episode1.wav";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private PodcastServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    private Podcast27345 list;

    @Before
    public void setUp() throws Exception {
        // The host has to be set up before the list opens, so the list finds mounted storage, the
        // fake media durations and both services already running.
        server = Screens.host(temp.newFolder("podcast"));
        list = Screens.open(Podcast27345.class, new Intent(app, Podcast27345.class));
    }

    @After
    public void tearDown() {
        // Each test starts its own host in setUp, so this one is stopped here.
        server.stop();
    }

    /** Taps the row and opens the episode screen the list asks for. */
    private Podcast27345_Episode episode(int position) {
        // Robolectric does not start the activity for the click. It only records the intent, and
        // getNextStartedActivity removes it from the queue, so each call picks up the intent of
        // its own click.
        Screens.row(list, position).performClick();
        return Screens.open(Podcast27345_Episode.class, shadowOf(list).getNextStartedActivity());
    }

    private static String text(Podcast27345_Episode screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void tap(Podcast27345_Episode screen) {
        // One click toggles between play and pause. The settle after it lets the service act
        // before the test reads its state.
        screen.findViewById(R.id.buttons).performClick();
        Screens.settle();
    }

    @Test
    public void showsTheEpisode() {
        Podcast27345_Episode screen = episode(0);
        assertEquals("Episode 1", text(screen, R.id.title_text));
        assertEquals("1 of 3", text(screen, R.id.track_text));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.date_text).getVisibility());
        assertFalse(text(screen, R.id.date_text).isEmpty());
        assertEquals("The first episode.", text(screen, R.id.description_text));
        assertEquals("0:01", text(screen, R.id.time_total));

        Podcast27345_Episode third = episode(2);
        assertEquals("3 of 3", text(third, R.id.track_text));
        // The third episode's feed entry has no description, so the placeholder text is shown.
        assertEquals("No description", text(third, R.id.description_text));
    }

    @Test
    public void streamsPausesAndRemembersTheSeekPosition() {
        Podcast27345_Episode screen = episode(0);
        tap(screen);
        AudioService player = Services.get(AudioService.class);
        assertTrue(player.isPlaying());
        // The default play mode is STREAM (see PodcastPreferencesTest), so the first tap streams
        // from the host instead of downloading.
        assertTrue(player.isStreaming());
        assertEquals(EPISODE_1, player.getCurrentItem().uri);
        tap(screen);
        assertTrue(player.isPaused());

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a user drag would. The 4000 ms should
        // then reach both the player and the cache service's stored index for this episode.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        Screens.settle();
        assertEquals(4000, player.getPosition());
        assertEquals(4000, Services.get(AudioCacheService.class).getCacheIndex(EPISODE_1));
    }

    @Test
    public void downloadModeDownloadsThenPlaysTheFileAndTheListOffersDelete() {
        // First streams episode 2 and seeks it to 3000 ms, so that another track has a stored
        // position that must not leak into episode 1.
        Screens.choose(list, Screens.row(list, 1), "Stream");
        Services.get(AudioService.class).seekTo(3000);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        // Slows the host's chunks so the download lasts long enough for the "Downloading" status
        // and the progress bar to be seen.
        server.setChunkDelayMillis(300);
        Podcast27345_Episode screen = episode(0);
        // A bare click with no settle, so the download has not finished by the time its
        // in-progress status is checked.
        screen.findViewById(R.id.buttons).performClick();
        AudioCacheService cache = Services.get(AudioCacheService.class);
        Broadcasts.until(() -> text(screen, R.id.status_text).startsWith("Downloading "));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.download_progress).getVisibility());
        Broadcasts.until(() -> cache.isDownloaded(EPISODE_1));
        Screens.settle();
        assertEquals("Downloaded", text(screen, R.id.status_text));
        assertEquals("Downloaded", Screens.rowText(list, 0, R.id.row_status));
        // Episode 2's position is not taken as this one's.
        assertTrue(cache.getCacheIndex(EPISODE_1) < 3000);

        // With the file downloaded, the same button now plays the cached file instead of
        // streaming.
        tap(screen);
        AudioService player = Services.get(AudioService.class);
        assertTrue(player.isPlaying());
        assertTrue(player.isPlayingCachedFile());
        tap(screen);
        File file = new File(cache.getPath(EPISODE_1));
        assertTrue(file.exists());
        // The delete is chosen from the list row's menu, not the episode screen, and the test
        // waits until the file is gone.
        Screens.choose(list, Screens.row(list, 0), "Delete download");
        Broadcasts.until(() -> !file.exists());
        assertFalse(cache.isDownloaded(EPISODE_1));
    }

    @Test
    public void thePlayButtonMenuStopsAndRewinds() {
        Podcast27345_Episode screen = episode(1);
        tap(screen);
        AudioService player = Services.get(AudioService.class);
        assertTrue(player.isPlaying());
        View buttons = screen.findViewById(R.id.buttons);
        Screens.choose(screen, buttons, "Start from beginning");
        // Compares whole seconds only, because playback may move on a few milliseconds after the
        // rewind; any value from 0 to 999 ms gives 0.
        assertEquals(0, player.getPosition() / 1000);
        Screens.choose(screen, buttons, "Stop");
        assertTrue(player.isStopped());
    }
}
