/*
 * Drives the playlist manager services through their LOAD, EXPAND, SAVE and CANCEL actions under
 * Robolectric, and checks the local broadcasts and stored status each one leaves. Before every
 * test a PodcastServer starts on a fresh copy of the test podcast folder, and it is stopped after
 * the test. Extras share one EXTRA prefix, while action and broadcast names use each manager's own
 * prefix. A Broadcasts receiver is always registered before the service starts, so no broadcast is
 * missed. The list a manager holds is set and read through static methods, so tests put it in
 * place before a command and read it back after.
 */
package com.ralsator.sourateyasinwaqiaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import podcasthost.PodcastServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Every manager's extras use this one prefix, unlike actions and broadcasts, which use the
     * prefix of their own manager.
     */
    private static final String EXTRA = "com.ralsator.sourateyasinwaqiaa.PlaylistManager.extra.";
    private static final String P45 = Podcast27345_PlaylistManager.getActionPrefix();

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private PodcastServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        server = Broadcasts.podcastServer(temp.newFolder("podcast"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static <T extends Service> T start(Class<T> type, Intent intent) {
        // create and then startCommand with flags 0 and startId 1 hand the intent to
        // onStartCommand, and the returned instance lets a test send further commands to the same
        // running service.
        return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
    }

    private Intent intent(String action, Class<? extends Service> type) {
        return new Intent(action, null, app, type);
    }

    /**
     * The track arrays always come from Podcast27345 resources, and SAVE_AFTER_EXPANDING is true
     * only when a file name is given, so passing null expands without saving.
     */
    private Intent expand(String action, Class<? extends Service> type, String file) {
        return intent(action, type)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast27345_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast27345_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast27345_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast27345_track_types)
                .putExtra(EXTRA + "FILENAME", file)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", file != null);
    }

    /**
     * A list with an id and a title but no tracks, which expanding fills from the feed (three
     * episodes below).
     */
    private static Playlist feedList() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Podcast27345/podcast_playlist_0", "Podcast 27345");
        return builder.build();
    }

    /**
     * Writes a saved one-item list whose timestamp decides whether a later LOAD counts it as fresh
     * or stale.
     */
    private void writeJson(String name, long timestamp) throws Exception {
        try (OutputStream out = app.openFileOutput(name, 0)) {
            out.write(("{\"timestamp\":" + timestamp + ",\"id\":\"Podcast27345/podcast_playlist_0\",\"items\":"
                    + "[{\"uri\":\"http://podcast.example/podcast27345/episode1.wav\",\"type\":\"REMOTE\"}]}")
                    .getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A file that opens but holds no list. */
    private void writeCorrupt() throws Exception {
        try (OutputStream out = app.openFileOutput("corrupt.json", 0)) {
            out.write("not a list".getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void loadGivesTheFreshListAndTellsWhyOthersFail() throws Exception {
        Broadcasts broadcasts = Broadcasts.listen(P45 + "broadcast.PLAYLIST_LOADED",
                P45 + "broadcast.PLAYLIST_NOT_LOADED", P45 + "broadcast.ERROR");
        // A list 60 s old loads as FRESH while one 25 h old is refused as STALE, so the freshness
        // limit lies between those two ages.
        writeJson("fresh.json", System.currentTimeMillis() - 60_000);
        start(Podcast27345_PlaylistManager.class, intent(P45 + "action.LOAD", Podcast27345_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "fresh.json"));
        Intent loaded = broadcasts.await(P45 + "broadcast.PLAYLIST_LOADED");
        assertEquals("fresh.json", loaded.getStringExtra(EXTRA + "FILENAME"));
        assertEquals("Podcast27345/podcast_playlist_0", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(1, Podcast27345_PlaylistManager.getLoadedPlaylist().size());
        assertEquals(PlaylistStatus.FRESH, Podcast27345_PlaylistManager.getStoredStatus(app));

        writeJson("stale.json", System.currentTimeMillis() - 25 * 3600_000L);
        start(Podcast27345_PlaylistManager.class, intent(P45 + "action.LOAD", Podcast27345_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "stale.json"));
        Intent stale = broadcasts.await(P45 + "broadcast.PLAYLIST_NOT_LOADED");
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
        // Cleared because await returns the first match, and the stale broadcast would otherwise
        // answer the next PLAYLIST_NOT_LOADED check.
        broadcasts.received.clear();

        writeCorrupt();
        start(Podcast27345_PlaylistManager.class, Podcast27345_PlaylistManager.createLoadIntent(app, "corrupt.json"));
        assertEquals("ERROR_LOADING", broadcasts.await(P45 + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        // After a failed load the busy flag must be off again, or later loads would be seen as
        // still in progress.
        assertFalse(Podcast27345_PlaylistManager.isLoadingOrExpanding(app));
        broadcasts.received.clear();

        start(Podcast27345_PlaylistManager.class, Podcast27345_PlaylistManager.createLoadIntent(app, "missing.json"));
        assertEquals("NOT_FOUND", broadcasts.await(P45 + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // An empty file name is reported through the ERROR broadcast rather than
        // PLAYLIST_NOT_LOADED, still with the ERROR_LOADING status.
        start(Podcast27345_PlaylistManager.class, Podcast27345_PlaylistManager.createLoadIntent(app, ""));
        assertEquals("ERROR_LOADING", broadcasts.await(P45 + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
        assertFalse(Podcast27345_PlaylistManager.isLoadingOrExpanding(app));
    }

    @Test
    public void expandFetchesTheFeedSavesItAndLoadReadsItBack() {
        Broadcasts broadcasts = Broadcasts.listen(P45 + "broadcast.PLAYLIST_EXPANDED",
                P45 + "broadcast.PLAYLIST_SAVED", P45 + "broadcast.PLAYLIST_LOADED");
        // EXPAND works on the list the manager already holds, so the empty feed list is set first.
        Podcast27345_PlaylistManager.setLoadedPlaylist(feedList());
        start(Podcast27345_PlaylistManager.class, expand(P45 + "action.EXPAND", Podcast27345_PlaylistManager.class, "Podcast27345_playlist.json"));

        assertEquals("Podcast27345/podcast_playlist_0",
                broadcasts.await(P45 + "broadcast.PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        // PLAYLIST_SAVED follows PLAYLIST_EXPANDED here only because a file name was passed to
        // expand.
        broadcasts.await(P45 + "broadcast.PLAYLIST_SAVED");
        Playlist expanded = Podcast27345_PlaylistManager.getLoadedPlaylist();
        assertEquals(3, expanded.size());
        for (int i = 0; i < 3; i++) {
            AudioItem item = expanded.getItem(i);
            assertEquals("Episode " + (i + 1), item.title);
            assertEquals("http://podcast.example/podcast27345/episode" + (i + 1) + ".wav", item.uri);
            assertEquals(AudioItem.Type.REMOTE, item.type);
            assertEquals(1, item.duration);
            // Every episode takes the list title as its album, while artist and date (kept as the
            // feed's text) are read per episode.
            assertEquals("Podcast 27345", item.album);
        }
        assertEquals("A Guest", expanded.getItem(1).artist);
        assertEquals("The Reciter", expanded.getItem(0).artist);
        assertEquals("Mon, 07 Dec 2026 08:00:00 GMT", expanded.getItem(0).date);
        assertEquals("Recitations, one episode a week.", expanded.description);
        assertEquals(PlaylistStatus.SAVED, Podcast27345_PlaylistManager.getStoredStatus(app));

        // Clearing the held list makes the following LOAD prove it re-reads the saved file, and
        // isEqualTo then compares the ids and items of both lists.
        Podcast27345_PlaylistManager.setLoadedPlaylist(null);
        start(Podcast27345_PlaylistManager.class, Podcast27345_PlaylistManager.createLoadIntent(app, "Podcast27345_playlist.json"));
        broadcasts.await(P45 + "broadcast.PLAYLIST_LOADED");
        assertTrue(expanded.isEqualTo(Podcast27345_PlaylistManager.getLoadedPlaylist()));
    }

    @Test
    public void expandAndSaveFailWithoutAListOrAFeed() {
        Broadcasts broadcasts = Broadcasts.listen(P45 + "broadcast.ERROR");
        // No list is set in this test, and an expand without one ends in ERROR_EXPANDING.
        start(Podcast27345_PlaylistManager.class, expand(P45 + "action.EXPAND", Podcast27345_PlaylistManager.class, null));
        assertEquals("ERROR_EXPANDING", broadcasts.await(P45 + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
        broadcasts.received.clear();

        // SAVE with nothing to write reports ERROR_SAVING on the ERROR broadcast.
        start(Podcast27345_PlaylistManager.class, intent(P45 + "action.SAVE", Podcast27345_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "none.json"));
        assertEquals("ERROR_SAVING", broadcasts.await(P45 + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
        broadcasts.received.clear();

        // With the host stopped the feed cannot be fetched; the error still names the list being
        // expanded.
        server.stop();
        Podcast27345_PlaylistManager.setLoadedPlaylist(feedList());
        start(Podcast27345_PlaylistManager.class, expand(P45 + "action.EXPAND", Podcast27345_PlaylistManager.class, null));
        Intent error = broadcasts.await(P45 + "broadcast.ERROR");
        assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals("Podcast27345/podcast_playlist_0", error.getStringExtra(EXTRA + "PLAYLIST_ID"));
    }

    @Test
    public void saveWritesTheCurrentList() {
        Broadcasts broadcasts = Broadcasts.listen(P45 + "broadcast.PLAYLIST_SAVED");
        Podcast27345_PlaylistManager.setLoadedPlaylist(feedList());
        start(Podcast27345_PlaylistManager.class, intent(P45 + "action.SAVE", Podcast27345_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "saved.json"));
        assertEquals("saved.json", broadcasts.await(P45 + "broadcast.PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(app.getFileStreamPath("saved.json").isFile());
        assertFalse(Podcast27345_PlaylistManager.isSavingOrExpanding(app));
    }

    @Test
    public void cancelStopsARunningExpand() {
        Broadcasts broadcasts = Broadcasts.listen(P45 + "broadcast.ERROR", P45 + "broadcast.PLAYLIST_EXPANDED");
        // A 300 ms chunk delay on the server keeps the expand in flight long enough for CANCEL to
        // arrive while it runs.
        server.setChunkDelayMillis(300);
        Podcast27345_PlaylistManager.setLoadedPlaylist(feedList());
        Podcast27345_PlaylistManager manager = start(Podcast27345_PlaylistManager.class,
                expand(P45 + "action.EXPAND", Podcast27345_PlaylistManager.class, null));
        // Waiting for the first feed request makes sure the cancel hits a fetch that has already
        // started, not one still queued.
        Broadcasts.until(() -> server.requestCount("/podcast27345/feed.xml") > 0);
        assertTrue(Podcast27345_PlaylistManager.isLoadingOrExpanding(app));
        // Calling onStartCommand on the same instance, with startId 2, sends CANCEL to the service
        // that is running the expand instead of building a new one.
        manager.onStartCommand(intent(P45 + "action.CANCEL", Podcast27345_PlaylistManager.class), 0, 2);
        Intent error = broadcasts.await(P45 + "broadcast.ERROR");
        assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Podcast27345_PlaylistManager.getStoredStatus(app));
    }

    @Test
    public void anExpandAfterACancelEndsAsCancelledOnce() {
        String prefix = Podcast27344_PlaylistManager.getActionPrefix();
        Broadcasts broadcasts = Broadcasts.listen(prefix + "broadcast.ERROR");
        Podcast27344_PlaylistManager.setCurrentPlaylist(feedList());
        // CANCEL comes before any expand; the later EXPAND on the same instance still ends as
        // CANCELLED_EXPANDING, so the cancel is kept until then.
        Podcast27344_PlaylistManager manager = start(Podcast27344_PlaylistManager.class,
                intent(prefix + "action.CANCEL", Podcast27344_PlaylistManager.class));
        manager.onStartCommand(expand(prefix + "action.EXPAND", Podcast27344_PlaylistManager.class, null), 0, 2);
        assertEquals("CANCELLED_EXPANDING", broadcasts.await(prefix + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
        // After another 200 ms exactly one ERROR broadcast has arrived, so the cancelled expand is
        // reported only once.
        Broadcasts.idle(200);
        assertEquals(1, broadcasts.received.size());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Podcast27344_PlaylistManager.readStatus(app));
    }

    @Test
    public void podcast27344ManagerExpandsSavesAndLoads() throws Exception {
        String prefix = Podcast27344_PlaylistManager.getActionPrefix();
        Broadcasts broadcasts = Broadcasts.listen(prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.PLAYLIST_LOADED",
                prefix + "broadcast.PLAYLIST_NOT_LOADED");
        Playlist list = feedList();
        // This manager names its accessors setCurrentPlaylist, getCurrentPlaylist and readStatus
        // instead of the Loaded/getStoredStatus names.
        Podcast27344_PlaylistManager.setCurrentPlaylist(list);
        start(Podcast27344_PlaylistManager.class, expand(prefix + "action.EXPAND", Podcast27344_PlaylistManager.class, "p44.json"));
        broadcasts.await(prefix + "broadcast.PLAYLIST_SAVED");
        Playlist expanded = Podcast27344_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());
        assertEquals(PlaylistStatus.SAVED, Podcast27344_PlaylistManager.readStatus(app));

        start(Podcast27344_PlaylistManager.class, Podcast27344_PlaylistManager.createLoadIntent(app, "p44.json"));
        broadcasts.await(prefix + "broadcast.PLAYLIST_LOADED");
        assertTrue(expanded.isEqualTo(Podcast27344_PlaylistManager.getCurrentPlaylist()));

        writeCorrupt();
        start(Podcast27344_PlaylistManager.class, Podcast27344_PlaylistManager.createLoadIntent(app, "corrupt.json"));
        assertEquals("ERROR_LOADING", broadcasts.await(prefix + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void audio219986ManagerLoadsAndExpands() throws Exception {
        // This manager's prefix is written out in full because no getActionPrefix call is used for
        // it here.
        String prefix = "com.ralsator.sourateyasinwaqiaa.Audio219986.PlaylistManager.";
        Broadcasts broadcasts = Broadcasts.listen(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_EXPANDED",
                prefix + "broadcast.PLAYLIST_NOT_LOADED");
        writeJson("a.json", System.currentTimeMillis());
        start(Audio219986_PlaylistManager.class, Audio219986_PlaylistManager.createLoadIntent(app, "a.json"));
        broadcasts.await(prefix + "broadcast.PLAYLIST_LOADED");
        Playlist loaded = Audio219986_PlaylistManager.getCurrentPlaylist();
        assertEquals(1, loaded.size());

        // Without a file name the expand stops at EXPANDED, not SAVED, and the loaded one-item
        // list grows to the feed's three.
        start(Audio219986_PlaylistManager.class, expand(prefix + "action.EXPAND", Audio219986_PlaylistManager.class, null));
        broadcasts.await(prefix + "broadcast.PLAYLIST_EXPANDED");
        assertEquals(3, Audio219986_PlaylistManager.getCurrentPlaylist().size());
        assertSame(PlaylistStatus.EXPANDED, Audio219986_PlaylistManager.readStatus(app));
        // Expanding through this manager leaves the Podcast27345 manager holding no list.
        assertNull(Podcast27345_PlaylistManager.getLoadedPlaylist());

        writeCorrupt();
        start(Audio219986_PlaylistManager.class, Audio219986_PlaylistManager.createLoadIntent(app, "corrupt.json"));
        broadcasts.await(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        // assertSame works because the statuses are enum constants.
        assertSame(PlaylistStatus.ERROR_LOADING, Audio219986_PlaylistManager.readStatus(app));
    }
}
