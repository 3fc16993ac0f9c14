/*
 * Checks the three scrim inset layouts. Built with an insetForeground attribute, a layout does not
 * draw at first and turns drawing on once fitSystemWindows hands it insets. Built without one, it
 * stays non-drawing. In both cases fitSystemWindows reports the insets as consumed.
 */
package com.ralsator.sourateyasinwaqiaa;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScrimInsetsLayoutTest {

    @Test
    public void aScrimTurnsDrawingOnWhenInsetsArrive() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet withScrim = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#80000000").build();
        AttributeSet without = Robolectric.buildAttributeSet().build();
        // Nonzero top and bottom insets, so there is an area for the scrim to cover.
        Rect insets = new Rect(0, 63, 0, 126);

        ScrimInsetsFrameLayout frame = new ScrimInsetsFrameLayout(activity, withScrim);
        ScrimInsetsLinearLayout linear = new ScrimInsetsLinearLayout(activity, withScrim);
        ScrimInsetsRelativeLayout relative = new ScrimInsetsRelativeLayout(activity, withScrim);
        // Checked only on the frame: before any insets arrive, even a layout with a scrim does not
        // draw.
        assertTrue(frame.willNotDraw());
        assertTrue(frame.fitSystemWindows(insets));
        assertTrue(linear.fitSystemWindows(insets));
        assertTrue(relative.fitSystemWindows(insets));
        for (View view : new View[] {frame, linear, relative}) {
            assertFalse(view.willNotDraw());
        }

        // With no insetForeground attribute there is nothing to paint, so drawing stays off even
        // after the insets arrive.
        ScrimInsetsFrameLayout plain = new ScrimInsetsFrameLayout(activity, without);
        ScrimInsetsLinearLayout plainLinear = new ScrimInsetsLinearLayout(activity, without);
        ScrimInsetsRelativeLayout plainRelative = new ScrimInsetsRelativeLayout(activity, without);
        assertTrue(plain.fitSystemWindows(insets));
        assertTrue(plainLinear.fitSystemWindows(insets));
        assertTrue(plainRelative.fitSystemWindows(insets));
        for (View view : new View[] {plain, plainLinear, plainRelative}) {
            assertTrue(view.willNotDraw());
        }
    }
}
