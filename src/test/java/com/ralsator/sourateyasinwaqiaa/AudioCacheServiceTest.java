/*
 * Drives AudioCacheService against a local podcast server and checks, through the cache broadcasts
 * it records, the whole download path. That covers the queued, downloading and downloaded states,
 * failures and cancellation that leave no file, deletes, autoplay PendingIntents, and saving,
 * loading and merging of cache files. Each test gets a fresh temporary folder for the server and a
 * mounted external storage state, and the server is stopped after each test.
 */
package com.ralsator.sourateyasinwaqiaa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import podcasthost.PodcastServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String URI = "http://podcast.example/podcast27345/episode1.wav";
    /**
     * Prefix of every cache broadcast action; setUp joins it with six action names.
     */
    private static final String CACHE = "com.ralsator.sourateyasinwaqiaa.AudioCache.broadcast.";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private PodcastServer server;
    private File served;
    private final Application app = RuntimeEnvironment.getApplication();
    private Broadcasts broadcasts;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        served = temp.newFolder("podcast");
        server = Broadcasts.podcastServer(served);
        // Intents for these six actions collect in broadcasts.received in arrival order; tests
        // clear that list between phases.
        broadcasts = Broadcasts.listen(CACHE + "STATUS_CHANGE", CACHE + "DOWNLOADED", CACHE + "ERROR",
                CACHE + "DELETED", CACHE + "LOADED", CACHE + "SAVED");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Status names of STATUS_CHANGE intents for URI only, in the order received; other files'
     * status changes are ignored.
     */
    private List<String> statuses() {
        List<String> list = new ArrayList<>();
        for (Intent intent : broadcasts.received) {
            if ((CACHE + "STATUS_CHANGE").equals(intent.getAction()) && URI.equals(intent.getStringExtra(AudioCacheService.EXTRA_FILE))) {
                list.add(intent.getStringExtra(AudioCacheService.EXTRA_STATUS));
            }
        }
        return list;
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void downloadPutsTheServedFileInTheCacheAndLeavesTheForeground() throws Exception {
        AudioCacheService cache = Services.get(AudioCacheService.class);
        assertTrue(cache.startDownload(URI, false));
        // The foreground notification is already set when startDownload returns true.
        assertNotNull(shadowOf(cache).getLastForegroundNotification());

        Intent done = broadcasts.await(CACHE + "DOWNLOADED");
        String path = done.getStringExtra("com.ralsator.sourateyasinwaqiaa.extra.TO_PATH");
        assertEquals(URI, done.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertTrue(path.startsWith(cache.getCacheDirPath() + "/"));
        assertArrayEquals(Files.readAllBytes(new File(served, "podcast27345/episode1.wav").toPath()),
                Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache.isDownloaded(URI));
        assertEquals(path, cache.getPath(URI));
        // Exactly these three states, so a plain download sends no other state change.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
        assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
        // Asking again for a file already downloaded still returns true but posts no download
        // notification.
        assertTrue(cache.startDownload(URI, false));
        assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
        assertEquals("episode1.wav", cache.getDisplayName(URI));
        // The display name is the URL's last segment, and getCacheFilePath maps it back to the
        // stored path.
        assertEquals(path, cache.getCacheFilePath("episode1.wav"));
    }

    @Test
    public void theDownloadIntentWorksUnboundAndAutoplaySendsThePendingIntent() {
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        // Started by intent with no bound client. When the download completes, the service sends
        // the autoplay PendingIntent, which shows up among the application's broadcast intents.
        app.startService(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, URI)
                .putExtra("com.ralsator.sourateyasinwaqiaa.extra.AUTOPLAY", true)
                .putExtra("com.ralsator.sourateyasinwaqiaa.extra.AUTOPLAY_INTENT", autoplay));
        broadcasts.await(CACHE + "DOWNLOADED");
        assertTrue(Services.get(AudioCacheService.class).isDownloaded(URI));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "test.AUTOPLAY".equals(i.getAction())));
    }

    @Test
    public void aDownloadOfAnotherCacheFileThatTheCurrentOneHoldsAutoplaysAndIsAnnouncedOnce() {
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        AudioCacheService cache = Services.get(AudioCacheService.class);
        cache.selectFile("Podcast27345_cache.dat");
        // idle(50) lets the selected file load before the download starts.
        Broadcasts.idle(50);
        // The URI is downloading under one cache file while the other selected file also has it
        // queued. The download must still finish once, with one DOWNLOADED broadcast and one
        // autoplay.
        cache.startDownload(URI, false, true, autoplay);
        cache.selectFile("Podcast27344_cache.dat");
        cache.setCacheIndex(URI, 0, CacheItem.Status.QUEUED);
        broadcasts.await(CACHE + "DOWNLOADED");
        // Extra time after the first DOWNLOADED, so a second download or autoplay would have been
        // counted.
        Broadcasts.idle(200);
        assertTrue(cache.isDownloaded(URI));
        assertEquals(1, broadcasts.received.stream().filter(i -> (CACHE + "DOWNLOADED").equals(i.getAction())).count());
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream().filter(i -> "test.AUTOPLAY".equals(i.getAction())).count());
    }

    @Test
    public void aFailedDownloadSaysWhyAndLeavesNoFile() throws Exception {
        // A page served as HTML; its download must fail with a message naming text/html and leave
        // nothing cached.
        Files.write(new File(served, "page.html").toPath(), "<html>no audio</html>".getBytes());
        AudioCacheService cache = Services.get(AudioCacheService.class);
        String missing = "http://podcast.example/podcast27345/missing.wav";
        String page = "http://podcast.example/page.html";

        cache.startDownload(missing, false);
        Intent error = broadcasts.await(CACHE + "ERROR");
        // A missing file fails with the server's 404 in the message and ERROR as its status.
        assertTrue(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("404"));
        assertEquals(missing, error.getStringExtra(AudioCacheService.EXTRA_FILE));
        assertEquals(CacheItem.Status.ERROR, cache.getStatus(missing));
        // Cleared so the next await sees only the second error.
        broadcasts.received.clear();

        cache.startDownload(page, false);
        error = broadcasts.await(CACHE + "ERROR");
        assertTrue(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, cache.getStatus(page));
        assertFalse(cache.isDownloaded(page));
        // list() is null when the cache folder does not exist, which counts as empty.
        String[] left = new File(cache.getCacheDirPath()).list();
        assertEquals(0, left == null ? 0 : left.length);
        assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void cancellingARunningDownloadLeavesNoFile() {
        // Each chunk is delayed so the download is still running when it is cancelled.
        server.setChunkDelayMillis(200);
        AudioCacheService cache = Services.get(AudioCacheService.class);
        cache.startDownload(URI, false);
        Broadcasts.until(() -> cache.getStatus(URI) == CacheItem.Status.DOWNLOADING);
        cache.cancelDownload(URI);
        Broadcasts.until(() -> cache.getStatus(URI) == CacheItem.Status.CANCELLED);
        // Time for the running transfer to stop and remove its partial file before the folder is
        // checked.
        Broadcasts.idle(300);
        assertFalse(cache.isDownloaded(URI));
        String[] left = new File(cache.getCacheDirPath()).list();
        assertEquals(0, left == null ? 0 : left.length);
    }

    @Test
    public void deletingRemovesTheDownloadedFile() {
        AudioCacheService cache = Services.get(AudioCacheService.class);
        cache.startDownload(URI, false);
        broadcasts.await(CACHE + "DOWNLOADED");
        File file = new File(cache.getPath(URI));
        // Deleting by call; a second delete of the same URI returns false because nothing is left.
        assertTrue(cache.deleteCachedFile(URI));
        assertEquals(URI, broadcasts.await(CACHE + "DELETED").getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(URI));
        assertFalse(cache.deleteCachedFile(URI));

        broadcasts.received.clear();
        cache.startDownload(URI, false);
        broadcasts.await(CACHE + "DOWNLOADED");
        // Second round: the same delete through an ACTION_DELETE intent.
        app.startService(new Intent(AudioCacheService.ACTION_DELETE, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, URI));
        broadcasts.await(CACHE + "DELETED");
        assertFalse(new File(cache.getPath(URI)).exists());

        // A delete still ends well when the service is destroyed before it completes.
        broadcasts.received.clear();
        cache.startDownload(URI, false);
        broadcasts.await(CACHE + "DOWNLOADED");
        File again = new File(cache.getPath(URI));
        assertTrue(cache.deleteCachedFile(URI));
        cache.onDestroy();
        broadcasts.await(CACHE + "DELETED");
        assertFalse(again.exists());
    }

    @Test
    public void positionsSurviveSavingAndLoadingAndTheLegacyFileIsMergedOnce() throws Exception {
        AudioCacheService cache = Services.get(AudioCacheService.class);
        cache.setCacheIndex(URI, 5000, CacheItem.Status.PAUSED);
        // An unknown URI gives -1 as its position.
        assertEquals(-1, cache.getCacheIndex("http://podcast.example/other.wav"));
        cache.selectFile("Podcast27345_cache.dat");
        // The position set before selectFile is still read after it.
        assertEquals(5000, cache.getCacheIndex(URI));
        AudioCacheService.requestSave(app, cache);
        broadcasts.await(CACHE + "SAVED");
        cache.onDestroy();
        // The name is registered with null before a fresh service opens the same file, which then
        // broadcasts LOADED and still gives 5000.
        AudioCacheService.registerMap("Podcast27345_cache.dat", null);

        AudioCacheMap legacy = new AudioCacheMap(10, null);
        legacy.setCacheIndex("http://podcast.example/legacy.wav", 7000);
        // The legacy file, written with AudioCacheMap.write into the app's private files.
        try (OutputStream out = app.openFileOutput("audio_cache.dat", 0)) {
            legacy.write(out);
        }
        broadcasts.received.clear();
        AudioCacheService fresh = org.robolectric.Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.selectFile("Podcast27345_cache.dat");
        broadcasts.await(CACHE + "LOADED");
        assertEquals(5000, fresh.getCacheIndex(URI));
        broadcasts.received.clear();

        // Merging adds the legacy entry without losing the selected file's own position, and the
        // legacy file is then deleted.
        fresh.loadAndMerge("audio_cache.dat");
        broadcasts.await(CACHE + "LOADED");
        assertEquals(7000, fresh.getCacheIndex("http://podcast.example/legacy.wav"));
        assertEquals(5000, fresh.getCacheIndex(URI));
        Broadcasts.idle(100);
        assertFalse(app.getFileStreamPath("audio_cache.dat").exists());
        // A second merge finds no legacy file and starts no service.
        fresh.loadAndMerge("audio_cache.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void requestSaveWritesOnlyWhatChanged() throws Exception {
        AudioCacheService cache = Services.get(AudioCacheService.class);
        cache.selectFile("Podcast27345_cache.dat");
        Broadcasts.idle(50);
        cache.setCacheIndex(URI, 1000, CacheItem.Status.PAUSED);
        AudioCacheService.requestSave(app, cache);
        broadcasts.await(CACHE + "SAVED");
        broadcasts.received.clear();

        // With nothing changed since the last save, neither a request naming the service nor one
        // with null produces SAVED within the wait.
        AudioCacheService.requestSave(app, cache);
        AudioCacheService.requestSave(app, null);
        Broadcasts.idle(200);
        assertTrue(broadcasts.received.stream().noneMatch(i -> (CACHE + "SAVED").equals(i.getAction())));

        cache.setStatus(URI, CacheItem.Status.STOPPED);
        // A request with null still writes a change made through the service.
        AudioCacheService.requestSave(app, null);
        broadcasts.await(CACHE + "SAVED");

        // A change made while a save runs is written by the next request.
        broadcasts.received.clear();
        cache.setStatus(URI, CacheItem.Status.PAUSED);
        AudioCacheService.requestSave(app, cache);
        // The sleep lets the PAUSED save start before STOPPED is set; the final await fails if
        // that change was treated as already written.
        Thread.sleep(5);
        cache.setStatus(URI, CacheItem.Status.STOPPED);
        broadcasts.await(CACHE + "SAVED");
        broadcasts.received.clear();
        AudioCacheService.requestSave(app, cache);
        broadcasts.await(CACHE + "SAVED");
    }
}
