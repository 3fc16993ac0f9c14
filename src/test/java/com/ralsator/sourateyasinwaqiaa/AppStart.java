/*
 * Starts the local podcast server and obtains both services. It then builds every launcher
 * activity of the app's own package in turn, lets pending work run, and prints the toolbar titles
 * and list rows on its screen. print walks the view tree and hands each list row to collectTexts,
 * which gathers its visible texts into one line. The server is stopped after the last activity.
 */
package com.ralsator.sourateyasinwaqiaa;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import podcasthost.PodcastServer;

/**
 * The README's start command: opens each MAIN/LAUNCHER activity of the manifest in Robolectric,
 * lets the main looper run until the screen settles and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        // The podcast host is the stand-in server in stubs/, reached through the HTTP proxy setting.
        PodcastServer server = PodcastServer.start(new File(AppStart.class.getResource("/podcast").toURI()));
        Services.get(AudioCacheService.class);
        Services.get(AudioService.class);
        // setPackage limits the query to this app's own activities.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0);
        for (ResolveInfo info : found) {
            Class<? extends Activity> type =
                    (Class<? extends Activity>) Class.forName(info.activityInfo.name);
            // setup() takes the activity through create, start, resume and visible before the
            // screen is read.
            Activity activity = Robolectric.buildActivity(type).setup().get();
            settle();
            View root = activity.getWindow().getDecorView();
            System.out.println("== " + info.activityInfo.name);
            print(root);
        }
        server.stop();
    }

    /**
     * Calls Broadcasts.idle(100) thirty times so that work the activity posts after starting can
     * land before the screen is printed.
     */
    private static void settle() {
        for (int i = 0; i < 30; i++) {
            Broadcasts.idle(100);
        }
    }

    /**
     * A toolbar gives only its title and a RecyclerView one line per row, and neither is walked
     * further. Other groups are searched child by child, and plain leaf views print nothing.
     */
    private static void print(View view) {
        if (view instanceof Toolbar) {
            System.out.println("Title: " + ((Toolbar) view).getTitle());
            return;
        }
        if (view instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) view;
            // Only rows the list currently holds as children are printed, not every item of its
            // adapter.
            for (int i = 0; i < list.getChildCount(); i++) {
                List<String> texts = new ArrayList<>();
                collectTexts(list.getChildAt(i), texts);
                System.out.println("  " + String.join(" | ", texts));
            }
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        // Only the TextView's own visibility is checked, and empty texts are dropped so the row
        // line keeps just real values.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
