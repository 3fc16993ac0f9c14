/*
 * Tests the episode list screen against a local podcast host whose files sit in a temporary
 * folder. The host counts feed requests, so the tests can show that the first open fetches the
 * feed and saves it as a JSON playlist, and that a later open reuses it. Other tests rewrite or
 * delete the served feed file to test refresh and its failure. They also drive the player through
 * row context menus and the player bar, check the repeat-mode preference and its effect on
 * playback, and check which screens rows and menu items start.
 */
package com.ralsator.sourateyasinwaqiaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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

// A tall screen, so that every row of the list is laid out.
@Config(qualifiers = "h1000dp")
@RunWith(RobolectricTestRunner.class)
public class Podcast27345Test {
    /**
     * Path both inside the served folder and on the host, so it is used to count requests and to
     * edit the feed file on disk.
     */
    private static final String FEED = "/podcast27345/feed.xml";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private PodcastServer server;
    private File served;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Kept so tests can change the files the host serves.
        served = temp.newFolder("podcast");
        server = Screens.host(served);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Podcast27345 open() {
        return Screens.open(Podcast27345.class, new Intent(app, Podcast27345.class));
    }

    private AudioService player() {
        return Services.get(AudioService.class);
    }

    @Test
    public void theFeedIsListedSavedAndLoadedAgainWithoutFetching() {
        Podcast27345 list = open();
        assertEquals("Podcast 27345", ((Toolbar) list.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(List.of("Episode 1", "Episode 2", "Episode 3"), Screens.rows(list));
        // Saving the playlist happens after the rows show, so the test waits for the file before
        // counting requests.
        Broadcasts.until(() -> app.getFileStreamPath("Podcast27345_playlist.json").exists());
        assertEquals(1, server.requestCount(FEED));

        Podcast27345 again = open();
        assertEquals(List.of("Episode 1", "Episode 2", "Episode 3"), Screens.rows(again));
        // Still one request: the second screen takes its list from what was already loaded or
        // saved, not from the host.
        assertEquals(1, server.requestCount(FEED));

        // The loaded list keeps its episode screen: the player's notification opens it.
        Screens.choose(again, Screens.row(again, 1), "Stream");
        // The notification's content intent is a PendingIntent; its shadow gives back the intent
        // it wraps, which must name the episode screen.
        Intent tapped = shadowOf(shadowOf(player()).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Podcast27345_Episode.class.getName(), tapped.getComponent().getClassName());
        Podcast27345_Episode episode = Screens.open(Podcast27345_Episode.class, tapped);
        assertEquals("Episode 2", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void refreshFetchesTheFeedAgainAndKeepsTheListWhenItCannot() throws Exception {
        Podcast27345 list = open();
        File feed = new File(served, FEED);
        String text = new String(Files.readAllBytes(feed.toPath()), StandardCharsets.UTF_8);
        // Inserts an Episode 4 item just before the item titled "Notes". The match depends on the
        // feed's exact indentation; if it is not found, replace changes nothing and the four-row
        // check fails.
        Files.write(feed.toPath(), text.replace("    <item>\n      <title>Notes", "    <item>\n      <title>Episode 4</title>\n"
                + "      <enclosure url=\"http://podcast.example/podcast27345/episode4.wav\" type=\"audio/wav\"/>\n    </item>\n"
                + "    <item>\n      <title>Notes").getBytes(StandardCharsets.UTF_8));
        shadowOf(list).clickMenuItem(R.id.refresh);
        Screens.settle();
        assertEquals(2, server.requestCount(FEED));
        assertEquals(List.of("Episode 1", "Episode 2", "Episode 3", "Episode 4"), Screens.rows(list));

        // With the feed deleted, the next refresh cannot fetch it.
        Files.delete(feed.toPath());
        shadowOf(list).clickMenuItem(R.id.refresh);
        // Checked before settling: the refresh item's action view stays expanded while the fetch
        // runs.
        assertTrue(((Toolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh).isActionViewExpanded());
        Screens.settle();
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast27345_PlaylistManager.getStoredStatus(list));
        assertFalse(((Toolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh).isActionViewExpanded());
        // The failed refresh stores ERROR_EXPANDING and collapses the item, but the four rows from
        // the last good fetch stay.
        assertEquals(4, Screens.rows(list).size());
    }

    @Test
    public void rowMenusAndThePlayerBarDriveThePlayer() {
        Podcast27345 list = open();
        Screens.choose(list, Screens.row(list, 1), "Stream");
        AudioService player = player();
        assertTrue(player.isPlaying());
        assertEquals("http://podcast.example/podcast27345/episode2.wav", player.getCurrentItem().uri);
        // The row of the current track is marked activated.
        assertTrue(Screens.row(list, 1).isActivated());

        Screens.choose(list, Screens.row(list, 1), "Pause");
        assertTrue(player.isPaused());
        Screens.choose(list, Screens.row(list, 1), "Start from beginning");
        // Exactly 0 here, because the player was paused before the rewind, so the position does
        // not advance.
        assertEquals(0, player.getPosition());
        Screens.choose(list, Screens.row(list, 1), "Stop");
        assertTrue(player.isStopped());

        // The player bar acts on the current track, which is still track 1, so next gives 2 and
        // prev gives 1 again.
        list.findViewById(R.id.play).performClick();
        Screens.settle();
        assertTrue(player.isPlaying());
        list.findViewById(R.id.next).performClick();
        Screens.settle();
        assertEquals(2, player.currentTrackIndex);
        list.findViewById(R.id.prev).performClick();
        Screens.settle();
        assertEquals(1, player.currentTrackIndex);
        list.findViewById(R.id.pause).performClick();
        Screens.settle();
        assertTrue(player.isPaused());
        list.findViewById(R.id.stop).performClick();
        Screens.settle();
        assertTrue(player.isStopped());
    }

    @Test
    public void repeatModesFollowTheMenuAndTheButton() {
        Podcast27345 list = open();
        // The repeat mode is stored in a preferences file under this name, not in the default
        // shared preferences.
        String stored = "com.ralsator.sourateyasinwaqiaa.SoundBoardActivity";
        shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", app.getSharedPreferences(stored, 0).getString("REPEAT_MODE", ""));
        shadowOf(list).clickMenuItem(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", app.getSharedPreferences(stored, 0).getString("REPEAT_MODE", ""));

        // The button cycles on from ONE_TRACK, the value the menu left: ONE_TRACK to ALL_TRACKS to
        // OFF and back to ONE_TRACK.
        String[] cycle = {"ALL_TRACKS", "OFF", "ONE_TRACK"};
        for (String mode : cycle) {
            list.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(mode, app.getSharedPreferences(stored, 0).getString("REPEAT_MODE", ""));
        }
        // The player follows: with ONE_TRACK a finished track starts again.
        Screens.choose(list, Screens.row(list, 2), "Stream");
        // Runs the main looper 10.5 s ahead, past the 10 s that Screens.host gives every source,
        // so the track ends; under ONE_TRACK the same last track plays again.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(10_500, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(player().isPlaying());
        assertEquals(2, player().currentTrackIndex);
    }

    @Test
    public void rowsAndMenuItemsOpenTheOtherScreens() {
        Podcast27345 list = open();
        Screens.row(list, 2).performClick();
        Intent episode = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast27345_Episode.class.getName(), episode.getComponent().getClassName());
        // The TRACK_INDEX extra carries the tapped row's position.
        assertEquals(2, episode.getIntExtra("TRACK_INDEX", -1));

        Screens.choose(list, Screens.row(list, 1), "Stream");
        // This menu item opens the player's current track (index 1, streamed just above), not a
        // tapped row.
        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        Intent current = shadowOf(list).getNextStartedActivity();
        assertEquals(1, current.getIntExtra("TRACK_INDEX", -1));
        assertEquals(Podcast27345_Episode.class.getName(), current.getComponent().getClassName());

        shadowOf(list).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }
}
