/*
 * A LinearLayout that paints a drawable scrim over the system window insets, with the same steps
 * as ScrimInsetsFrameLayout. The scrim is read from the shared attribute set when the view is
 * built, the insets are stored and a redraw is requested in fitSystemWindows, and draw paints
 * strips along the four edges on top of the children.
 */
package com.ralsator.sourateyasinwaqiaa;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
    /**
     * A single Rect reused for all four strips, so draw allocates nothing per frame.
     */
    private Rect bounds = new Rect();

    public interface OnInsetsCallback {
    }

    /**
     * Null when insetForeground is unset; draw then paints no scrim.
     */
    private Drawable scrim;
    /**
     * Stays null until fitSystemWindows runs.
     */
    private Rect insets;
    /**
     * Kept but not called in this class.
     */
    private OnInsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Shares the ScrimInsetsFrameLayout attribute set and reads only insetForeground, as the
        // scrim.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout,
                defStyle, 0);
        if (a == null)
            return;
        scrim = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        a.recycle();
        // Drawing stays off until fitSystemWindows has insets and a scrim.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // The scrim is drawn after super so it covers the children.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (this.insets != null && this.scrim != null) {
            int restoreTo = canvas.save();
            // Offsets the canvas by the scroll position so the strips stay on screen edges.
            canvas.translate(getScrollX(), getScrollY());
            // Top
            this.bounds.set(0, 0, width, this.insets.top);
            // Example: insets left 48, right 0, top 63, bottom 126 on a 1080 by 1920 view give a
            // left strip from x 0 to 48 between rows 63 and 1794, and an empty right strip.
            this.scrim.setBounds(this.bounds);
            this.scrim.draw(canvas);
            // Bottom
            this.bounds.set(0, height - this.insets.bottom, width, height);
            this.scrim.setBounds(this.bounds);
            this.scrim.draw(canvas);
            // Left
            this.bounds.set(0, this.insets.top, this.insets.left, height - insets.bottom);
            this.scrim.setBounds(this.bounds);
            this.scrim.draw(canvas);
            // Right
            this.bounds.set(width - insets.right, this.insets.top, width, height - insets.bottom);
            this.scrim.setBounds(this.bounds);
            this.scrim.draw(canvas);
            canvas.restoreToCount(restoreTo);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // A copy, since the caller owns the Rect it passes.
        this.insets = new Rect(insets);
        setWillNotDraw(this.scrim == null);
        // Repaints on the next animation frame with the new insets.
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // True marks the insets consumed, so the children do not apply them again.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (this.scrim != null) {
            // Registered so the drawable can ask this view to redraw; cleared in
            // onDetachedFromWindow.
            this.scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.scrim != null) {
            this.scrim.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }
}
