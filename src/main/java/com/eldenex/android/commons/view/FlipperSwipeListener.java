/*
 * Turns horizontal flings into showNext and showPrevious calls on a FixedViewFlipper. The distance
 * and speed thresholds come from the platform's view configuration for the flipper's context.
 */
package com.eldenex.android.commons.view;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Flips a FixedViewFlipper on a horizontal fling. A fling from right to left brings in the next
 * child (onSwipeRight), a fling from left to right the previous one (onSwipeLeft). Subclasses
 * override these to do more after calling super.
 */
public class FlipperSwipeListener extends GestureDetector.SimpleOnGestureListener {

    private final FixedViewFlipper flipper;
    private final int minDistance;
    private final int minVelocity;

    public FlipperSwipeListener(final FixedViewFlipper flipper) {
        this.flipper = flipper;
        final ViewConfiguration config = ViewConfiguration.get(flipper.getContext());
        // Twice the touch slop, so a tap with slight movement is not taken as a swipe; with a slop
        // of 8 px, a fling must cover 16 px.
        this.minDistance = config.getScaledTouchSlop() * 2;
        this.minVelocity = config.getScaledMinimumFlingVelocity();
    }

    @Override
    public boolean onDown(final MotionEvent e) {
        // GestureDetector returns this value for the down event, so a view that returns the
        // detector's result keeps receiving the move and up events a fling needs.
        return true;
    }

    @Override
    public boolean onFling(final MotionEvent start, final MotionEvent end,
                           final float velocityX, final float velocityY) {
        // Either event may be null; the fling is then ignored.
        if (start == null || end == null) {
            return false;
        }
        final float dx = end.getX() - start.getX();
        final float dy = end.getY() - start.getY();
        // Rejects flings that are more vertical than horizontal, too short, or too slow
        // horizontally. For dx 120 and dy 40, the fling counts if 120 px reaches minDistance and
        // velocityX reaches minVelocity.
        if (Math.abs(dx) <= Math.abs(dy) || Math.abs(dx) < minDistance
                || Math.abs(velocityX) < minVelocity) {
            return false;
        }
        // A negative dx means the finger moved leftward.
        if (dx < 0) {
            onSwipeRight(start, end, velocityX, velocityY);
        } else {
            onSwipeLeft(start, end, velocityX, velocityY);
        }
        return true;
    }

    /**
     * Shows the next child.
     */
    protected void onSwipeRight(final MotionEvent start, final MotionEvent end,
                                final float velocityX, final float velocityY) {
        flipper.showNext();
    }

    /**
     * Shows the previous child.
     */
    protected void onSwipeLeft(final MotionEvent start, final MotionEvent end,
                               final float velocityX, final float velocityY) {
        flipper.showPrevious();
    }
}
