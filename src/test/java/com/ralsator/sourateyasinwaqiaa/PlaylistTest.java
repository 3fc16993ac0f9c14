/*
 * Exercises Playlist directly: index moves under the repeat and shuffle modes, id matching against
 * full equality, whether resource track arrays can be expanded from a feed, and the JSON round
 * trip through PlaylistFile. The list helper builds a playlist from URIs alone, with empty title,
 * description and type arrays. Malformed saved files and malformed feeds are checked to give null
 * rather than a partial list.
 */
package com.ralsator.sourateyasinwaqiaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import podcasthost.PodcastServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    private static Playlist list(String id, String... uris) {
        String[] empty = new String[0];
        // Because the types array is empty, every item ends up as ASSET (checked in the matches
        // test).
        return new Playlist.PlaylistBuilder(id, "t").addTracks(uris, empty, empty, empty).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatModeAtBothEnds() {
        Playlist playlist = list("P/1", "a.wav", "b.wav", "c.wav");
        // A new list stands before its first track at -1, and the first next moves it to 0.
        assertEquals(-1, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        // At index 0 previous fails while the repeat mode does not wrap.
        assertFalse(playlist.previous());
        playlist.setCurrentIndex(2);
        // At the last index both OFF and ONE_TRACK refuse a manual next and keep the index at 2.
        for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] {Playlist.RepeatMode.OFF, Playlist.RepeatMode.ONE_TRACK}) {
            playlist.repeatMode = mode;
            assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
            assertEquals(2, playlist.getCurrentIndex());
        }
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: next goes from 2 to 0 and previous from 0 back to 2.
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(1, playlist.getCurrentIndex());

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Over 20 shuffled steps each index stays in range and always differs from the one before,
        // so shuffle never picks the current track again.
        for (int i = 0; i < 20; i++) {
            int before = playlist.getCurrentIndex();
            assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
            assertTrue(playlist.isValidIndex(playlist.getCurrentIndex()));
            assertTrue(before != playlist.getCurrentIndex());
        }
        assertNull(playlist.getItem(-1));
        assertNull(playlist.getItem(3));
    }

    @Test
    public void matchesComparesIdsAndIsEqualToAlsoTheItems() {
        Playlist a = list("P/1", "a.wav", "b.wav");
        // matches compares ids only, so a list with other items still matches; isEqualTo also
        // needs the same items in the same order and count.
        assertTrue(a.matches(list("P/1", "c.wav")));
        assertFalse(a.matches(list("P/2", "a.wav", "b.wav")));
        assertFalse(a.matches(null));
        assertTrue(a.isEqualTo(list("P/1", "a.wav", "b.wav")));
        assertFalse(a.isEqualTo(list("P/1", "b.wav", "a.wav")));
        assertFalse(a.isEqualTo(list("P/1", "a.wav")));
        assertFalse(a.isEqualTo("P/1"));
        assertEquals(1, a.indexOfUri("b.wav"));
        assertEquals(-1, a.indexOfItem(AudioItem.empty()));
        // ownerName is the part of the id before the slash: "P/1" gives "P", and
        // "Podcast1/podcast_playlist_0" gives "Podcast1" below.
        assertEquals("P", a.ownerName);
        assertEquals(AudioItem.Type.ASSET, a.getItem(0).type);
    }

    @Test
    public void onlyAFeedEntryWithAnAddressMakesAListExpandable() {
        // Only the Podcast27345 arrays hold a feed entry with an address, so only they can be
        // expanded.
        assertTrue(Playlist.isExpandable(app, R.array.Podcast27345_track_types, R.array.Podcast27345_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Podcast27344_track_types, R.array.Podcast27344_track_files));
    }

    @Test
    public void theSavedFileKeepsEveryField() throws Exception {
        Playlist playlist = list("Podcast1/podcast_playlist_0", "http://h/x.wav");
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        AudioItem item = playlist.getItem(0);
        item.title = "T";
        item.description = "D";
        item.artist = "Ar";
        item.album = "Al";
        item.date = "Mon, 07 Dec 2026 08:00:00 GMT";
        item.duration = 61;
        item.type = AudioItem.Type.LIVE_STREAM;
        // write stamps the file with the current time, which the read below finds less than 60 s
        // old.
        new Playlist.PlaylistFile(playlist).write(app, "round.json");

        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.read(app, "round.json");
        assertFalse(file.hasFailed());
        assertTrue(System.currentTimeMillis() - file.timestamp < 60_000);
        Playlist back = file.toPlaylist(app);
        AudioItem read = back.getItem(0);
        assertEquals("http://h/x.wav", read.uri);
        assertEquals("T", read.title);
        assertEquals("D", read.description);
        assertEquals("Ar", read.artist);
        assertEquals("Al", read.album);
        assertEquals("Mon, 07 Dec 2026 08:00:00 GMT", read.date);
        assertEquals(61, read.duration);
        assertEquals(AudioItem.Type.LIVE_STREAM, read.type);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, back.repeatMode);
        assertEquals("Podcast1", back.ownerName);
    }

    @Test
    public void malformedFilesFail() throws Exception {
        try (OutputStream out = app.openFileOutput("bad.json", 0)) {
            // The JSON is cut off inside the items array, so the read fails and toPlaylist gives
            // null.
            out.write("{\"timestamp\": 1, \"items\": [".getBytes(StandardCharsets.UTF_8));
        }
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.read(app, "bad.json");
        assertTrue(file.hasFailed());
        assertNull(file.toPlaylist(app));

        File folder = temp.newFolder("host");
        // The RSS is cut off mid-tag; building from it gives null instead of a list with a partial
        // item.
        Files.write(new File(folder, "broken.xml").toPath(), "<rss><channel><item><title>x</chan".getBytes(StandardCharsets.UTF_8));
        PodcastServer server = PodcastServer.start(folder);
        try {
            String[] feed = {"http://podcast.example/broken.xml"};
            String[] types = {"FEED"};
            assertNull(new Playlist.PlaylistBuilder("P/1", "t").addTracks(feed, feed, feed, types).build());
        } finally {
            server.stop();
        }
    }
}
