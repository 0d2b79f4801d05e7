package com.eldenex.android.tvlced.app.activity.headless;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Headless fragment to hold data needed for statefull
 * objects that DO NOT have a container on which they can save it.
 *
 */
public final class RetainedFragment extends Fragment
{
	public ActivityHandler handler = new ActivityHandler();
	
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		// retain this fragment across re-creation of the activity
		setRetainInstance( true );
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		handler.pause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		// The activity is set before resume, so replayed messages see the recreated activity.
		handler.setActivity( getActivity() );
		handler.resume();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// Drops the activity reference so the retained handler does not outlive it.
		handler.setActivity( null );
	}
}
