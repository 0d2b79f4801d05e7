/*
 * Puts a SetupFragment into the activity's content view, so the fragment draws the whole launcher
 * screen.
 */
package com.eldenex.android.tvlced.app.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.eldenex.android.tvlced.app.fragment.SetupFragment;

/**
 * The launcher: shows the setup screen, which goes on to MainActivity. Started with the extra
 * autostart=false it stays and shows its buttons.
 */
public class SetupActivity extends FragmentActivity {

	@Override
	protected void onCreate( final Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		// On recreation the fragment manager restores the fragment by itself, so it is added only
		// on a fresh start; adding it every time would stack a second copy on the first.
		if ( savedInstanceState == null ) {
			getSupportFragmentManager().beginTransaction().add( android.R.id.content, new SetupFragment() ).commit();
		}
	}
}
