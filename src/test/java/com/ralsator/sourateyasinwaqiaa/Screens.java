/*
 * Static helpers shared by the list and episode tests. host prepares the environment (mounted
 * storage, a fixed duration for every media source), starts the podcast host and creates both
 * services, so it must run before a screen opens. open builds an activity fully and settles. Rows
 * are looked up through the RecyclerView, and choose works a context menu by entry title, as a
 * long press and a pick would.
 */
package com.ralsator.sourateyasinwaqiaa;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import podcasthost.PodcastServer;

/** Test helper: the host of the screens (server, storage, media, services) and row menus. */
final class Screens {
    private Screens() {
    }

    /** Starts the podcast host on a copy of the test podcast; every source holds 10 s of audio. */
    static PodcastServer host(File folder) throws IOException {
        // Code that checks the external storage state sees it as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every source reports 10000 ms of audio and a 100 ms preparation delay, whatever its
        // data.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(10_000, 100));
        PodcastServer server = Broadcasts.podcastServer(folder);
        // Creates both services now, so their binders are registered before any screen binds to
        // them.
        Services.get(AudioCacheService.class);
        Services.get(AudioService.class);
        return server;
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup runs the activity through create, start and resume and makes it visible; the
        // settle lets its first load finish.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    static void settle() {
        // Twenty rounds of 25 ms, about 500 ms of idling in all.
        for (int i = 0; i < 20; i++) {
            Broadcasts.idle(25);
        }
    }

    static List<String> rows(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        // getChildCount covers only laid-out rows, which is why the screen tests use a tall
        // screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    static View row(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so that call
        // throws.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String rowText(Activity activity, int position, int id) {
        return ((TextView) row(activity, position).findViewById(id)).getText().toString();
    }

    /** The context menu a long press on the view shows. */
    static Menu contextMenu(Activity activity, View view) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // The view passes the menu to whoever built its context menu, such as an activity that
        // registered it, so the builder ends up with the same entries a long press would show.
        view.createContextMenu(menu);
        return menu;
    }

    static List<String> titles(Menu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    /** Chooses the entry of the view's context menu, as the activity is told of it. */
    static void choose(Activity activity, View view, String title) {
        Menu menu = contextMenu(activity, view);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.equals(item.getTitle().toString())) {
                // Calls the activity's handler directly instead of dispatching through the menu,
                // then settles so its effects land.
                activity.onContextItemSelected(item);
                settle();
                return;
            }
        }
        // The failure lists the entries that were there, to show which title was missing.
        throw new AssertionError("no " + title + " in " + titles(menu));
    }
}
