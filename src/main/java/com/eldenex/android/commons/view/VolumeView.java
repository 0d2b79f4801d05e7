/*
 * Draws a gray track and an orange level inside the padding, both at full height, with the level's
 * width proportional to the stored percentage. The dragging flag set by touch events decides
 * whether setPercentage is applied, and the listener is called from ACTION_UP alone.
 */
package com.eldenex.android.commons.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A horizontal volume bar. setPercentage shows a volume (0..1; NaN counts as 0, values outside are
 * clamped). A tap or drag sets the volume at the touched point; the listener is told when the
 * finger is lifted, and only then. While the finger is down, setPercentage is ignored so that
 * status updates do not move the bar under it.
 */
public class VolumeView extends View {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint levelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private VolumeChangeListener listener;
    private float percentage;
    /**
     * True from a down or move until the up or cancel that ends the touch.
     */
    private boolean dragging;

    public VolumeView(final Context context) {
        this(context, null);
    }

    public VolumeView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(Color.DKGRAY);
        levelPaint.setColor(Color.rgb(0xff, 0x88, 0x00));
    }

    public void setOnVolumeChangeListener(final VolumeChangeListener listener) {
        this.listener = listener;
    }

    public void setPercentage(final float percentage) {
        if (!dragging) {
            this.percentage = clamp(percentage);
            invalidate();
        }
    }

    private static float clamp(final float value) {
        if (Float.isNaN(value) || value < 0f) {
            return 0f;
        }
        return Math.min(value, 1f);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        final int left = getPaddingLeft();
        final int top = getPaddingTop();
        final int right = getWidth() - getPaddingRight();
        final int bottom = getHeight() - getPaddingBottom();
        canvas.drawRect(left, top, right, bottom, trackPaint);
        // With a content width of 300 px and a volume of 0.4, the level covers the first 120 px.
        canvas.drawRect(left, top, left + (right - left) * percentage, bottom, levelPaint);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        // The touched point is measured inside the padding: with 10 px of left padding and 200 px
        // of content width, a touch at x 60 gives (60 - 10) / 200 = 0.25. Touches left of the
        // content give 0, and touches right of it give 1.
        final int width = getWidth() - getPaddingLeft() - getPaddingRight();
        // A view that is not yet laid out has no width, so any touch then reads as 0.
        final float value = width > 0 ? clamp((event.getX() - getPaddingLeft()) / width) : 0f;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                dragging = true;
                percentage = value;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                dragging = false;
                percentage = value;
                invalidate();
                if (listener != null) {
                    listener.onVolumeChanged(this, percentage);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancel keeps the dragged level on screen but reports nothing, and the next
                // setPercentage replaces it.
                dragging = false;
                return true;
            default:
                // Other actions, such as extra pointers, go to View's default handling.
                return super.onTouchEvent(event);
        }
    }
}
