/*
 * Records local broadcasts and lets a test wait for them while worker threads and the Robolectric
 * main looper both keep running. listen registers one receiver for the given actions through
 * LocalBroadcastManager, and onReceive only appends to the received list. await and until poll for
 * up to ten seconds, stepping 10 ms at a time through idle, so anything posted to the main looper
 * gets its turn. podcastServer copies the /podcast test resource folder and starts a PodcastServer
 * on the copy.
 */
package com.ralsator.sourateyasinwaqiaa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import podcasthost.PodcastServer;

/** Test helper: records local broadcasts and waits for them while the main looper runs. */
final class Broadcasts extends BroadcastReceiver {
    /**
     * A copy-on-write list keeps the loop in await valid while onReceive adds intents or a test
     * clears the list between steps.
     */
    final List<Intent> received = new CopyOnWriteArrayList<>();

    static Broadcasts listen(String... actions) {
        Services.pump();
        Broadcasts broadcasts = new Broadcasts();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent matches only if every category it carries is also in the filter, so adding the
        // default category lets such broadcasts through as well as uncategorised ones.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .registerReceiver(broadcasts, filter);
        return broadcasts;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /** The first broadcast of the action, waiting up to ten seconds for it. */
    Intent await(String action) {
        // The first match is returned in arrival order, so a test awaiting an action a second time
        // must clear received first, or the earlier broadcast answers again.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            for (Intent intent : received) {
                if (action.equals(intent.getAction())) {
                    return intent;
                }
            }
            idle(10);
        }
        // The message lists every intent that did arrive, to show what was sent instead.
        throw new AssertionError("no broadcast " + action + " among " + received);
    }

    /** Lets worker threads run for millis, and the main looper's clock go on by as much. */
    static void idle(long millis) {
        Services.pump();
        // Running the looper before the sleep delivers what is already queued; advancing it by
        // millis afterwards fires messages that were posted with a delay inside that window.
        ShadowLooper.idleMainLooper();
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Runs the main looper until the condition holds, up to ten seconds. */
    static void until(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            // The condition is checked first, so one that already holds returns at once without
            // idling.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached");
            }
            idle(10);
        }
    }

    /** Starts the stand-in podcast host on a copy of the test podcast folder. */
    static PodcastServer podcastServer(File copy) throws IOException {
        // The resource URL's path is turned into a File, so the /podcast resource has to be a
        // folder on disk, not inside a jar.
        Path source = new File(Broadcasts.class.getResource("/podcast").getPath()).toPath();
        try (Stream<Path> files = Files.walk(source)) {
            // Files.walk yields the source folder first, with an empty relative path, and parents
            // before their children, so every folder is created before the files in it are copied.
            for (Path path : (Iterable<Path>) files::iterator) {
                Path target = copy.toPath().resolve(source.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    // REPLACE_EXISTING lets the copy go into a folder that already holds files of
                    // the same names.
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // Because the server runs on the copy, a test may change or stop the hosted files without
        // touching the classpath resources.
        return PodcastServer.start(copy);
    }
}
