/*
 * Holds the screen's banner container and fills it with a fixed yellow label reading "Ad", sized
 * like a banner. findContainer must run first; until it finds the container, loadBanner does
 * nothing.
 */
package com.eldenex.android.commons.view;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Stand-in for the ad banner holder: ads are not rebuilt, so where a banner would load it shows a
 * plain placeholder in the screen's banner container.
 */
public class AdBannerHolder {

	private ViewGroup container;

	public void findContainer( final View root, final int id, final Bundle savedInstanceState ) {
		container = (ViewGroup) root.findViewById( id );
	}

	public void loadBanner( final Activity activity, final String adUnitId, final Bundle savedInstanceState ) {
		if ( container == null ) {
			return;
		}
		final TextView placeholder = new TextView( activity );
		placeholder.setText( "Ad" );
		placeholder.setGravity( Gravity.CENTER );
		placeholder.setTextColor( Color.BLACK );
		placeholder.setBackgroundColor( Color.rgb( 255, 214, 102 ) );
		// The ad unit id is carried only as the label's content description.
		placeholder.setContentDescription( adUnitId );
		// The container is emptied first so that repeated loads replace the label rather than
		// stack it.
		container.removeAllViews();
		// The height is 50 dp in pixels: on a display of density 2 the label is 100 px high and as
		// wide as the container.
		container.addView( placeholder, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, (int) ( 50 * activity.getResources().getDisplayMetrics().density ) ) );
		container.setVisibility( View.VISIBLE );
	}
}
