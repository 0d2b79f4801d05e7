package com.eldenex.android.tvlced.app.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.eldenex.android.tvlcdemo.R;

/**
 * The main screen. Screens are added into R.id.rightColumn.
 */
public class MainActivity extends FragmentActivity {

	@Override
	protected void onCreate( final Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_main );
	}
}
