/*
 * Catches the exception that ViewFlipper's detach can throw and still stops flipping, so detaching
 * the view does not crash the app.
 */
package com.eldenex.android.commons.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * A ViewFlipper that survives the platform bug where onDetachedFromWindow throws
 * IllegalArgumentException ("Receiver not registered") when the flipper is detached twice.
 */
public class FixedViewFlipper extends ViewFlipper {

    public FixedViewFlipper(final Context context) {
        super(context);
    }

    public FixedViewFlipper(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDetachedFromWindow() {
        try {
            super.onDetachedFromWindow();
        } catch (IllegalArgumentException e) {
            // stopFlipping is called so the flipper ends up not flipping even though the super
            // call did not finish.
            stopFlipping();
        }
    }
}
