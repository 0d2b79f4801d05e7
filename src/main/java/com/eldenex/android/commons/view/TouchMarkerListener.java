/*
 * Dims the touched view to half opacity from the down event until the up or cancel.
 */
package com.eldenex.android.commons.view;

import android.view.MotionEvent;
import android.view.View;

/**
 * Marks a button while it is touched by dimming it; the touch itself is left to the button.
 */
public class TouchMarkerListener implements View.OnTouchListener {

	private final static float MARKED_ALPHA = 0.5f;

	@Override
	public boolean onTouch( final View view, final MotionEvent event ) {
		switch ( event.getActionMasked() ) {
			case MotionEvent.ACTION_DOWN:
				view.setAlpha( MARKED_ALPHA );
				break;
			// Cancel restores the view too, so the dim doesn't stick when a parent, such as a
			// scrolling list, takes over the gesture.
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				view.setAlpha( 1f );
				break;
			default:
				break;
		}
		// Returning false leaves the event to the view, so clicks still fire.
		return false;
	}
}
