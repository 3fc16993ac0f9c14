/*
 * Base activity for the podcast screens. onCreate lets the subclass set its layout, then installs
 * the toolbar and shows the Up arrow for detail screens or screens with a reachable parent.
 * onPostCreate reads the theme's colorPrimary, tints the status bar when asked, and passes the
 * colour to the subclass. onResume posts the late ad hook once per instance. Up either finishes a
 * detail screen or starts the first declared parent activity and finishes this one.
 */
package com.ralsator.sourateyasinwaqiaa;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the podcast screens: sets the subclass's layout, installs its toolbar as the action bar
 * and handles Up navigation to the parent screens the subclass names.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether an activity has a parent screen Up can lead to. */
    public static class ParentChecker {
        public ParentChecker() {
        }

        /** True when a parent class name of the activity resolves to an activity of this app. */
        public boolean isReachable(Activity activity, String style) {
            // Only subclasses of AndromoActivity can have a parent; any other activity gives
            // false.
            return activity instanceof AndromoActivity && findParent((AndromoActivity) activity) != null;
        }
    }

    /**
     * Set on the first onResume and never cleared, so the hook is posted once per activity
     * instance; a recreated activity is a new instance and posts again.
     */
    private boolean delayedAdLoadPosted;

    /** The first parent class name, other than the activity's own, that names an activity here. */
    static String findParent(AndromoActivity activity) {
        PackageManager packageManager = activity.getPackageManager();
        for (String name : activity.getParentClassNamesArray()) {
            // The activity's own name is skipped so that Up never restarts the same screen.
            if (name.equals(activity.getClass().getName())) {
                continue;
            }
            try {
                // Throws NameNotFoundException when the manifest declares no such activity; that
                // name is then passed over.
                packageManager.getActivityInfo(new ComponentName(activity, name), 0);
                return name;
            } catch (PackageManager.NameNotFoundException e) {
                // not an activity of this app
            }
        }
        return null;
    }

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public abstract String[] getParentClassNamesArray();

    protected abstract void setContentView();

    /** The swatch colours once the subclass's views exist; -1 for none. */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int titleTextColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before findViewById, because the toolbar lives in the subclass's layout.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // Without a toolbar view, the theme's own action bar, if any, is kept;
            // getSupportActionBar may then be null.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        TypedValue value = new TypedValue();
        int color = -1;
        // resolveAttribute with true follows references. The type range check accepts only a plain
        // colour int, so a value that is still a reference or a non-colour leaves color at -1.
        if (getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.colorPrimary, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            color = value.data;
        }
        // setStatusBarColor exists from Lollipop on, so older devices keep their status bar as it
        // is.
        if (getHandleCustomWindowColor() && color != -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(color);
        }
        // The title colour is always passed as -1 here; only the background colour comes from the
        // theme.
        onToolbarSwatchReady(color, -1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!delayedAdLoadPosted) {
            delayedAdLoadPosted = true;
            // The Handler is created on the main thread, so the runnable runs after onResume has
            // returned rather than inside it.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    onDelayedAdLoad();
                }
            });
        }
    }

    /** Late ad hook: this build loads no ads. */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int stringRes) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(stringRes);
        }
    }

    /** Ends a subclass's onCreateOptionsMenu: no shared items; the menu shows when showMenu. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        return showMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (isDetailActivity()) {
                // Detail screens go back to whatever is below them in the task instead of starting
                // a parent.
                finish();
                return true;
            }
            // CLEAR_TOP brings an existing parent instance forward and drops the activities above
            // it. When no parent is found, the item falls through to the default handling.
            String parent = isParentReachable() ? findParent(this) : null;
            if (parent != null) {
                startActivity(new Intent().setClassName(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
