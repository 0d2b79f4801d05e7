/*
 * Opens a url through an ACTION_VIEW intent and finds another installed app whose package shares
 * the maker's prefix; both methods are static and keep no state.
 */
package com.eldenex.android.commons;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens links in other apps and looks up the player app on the device.
 */
public final class ExternalLinks {

	/**
	 * Packages of the maker's other editions start with this.
	 */
	private final static String EDITION_PREFIX = "com.eldenex.android.";

	private ExternalLinks() {
	}

	/**
	 * Opens the url with whatever app handles it; without one a short notice is shown.
	 */
	public static void openUrl( final Context context, final String url ) {
		final Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( url ) );
		// Starting an activity from a non-Activity context, such as a service or the application,
		// needs FLAG_ACTIVITY_NEW_TASK; from an Activity the new screen joins that activity's
		// task.
		if ( !( context instanceof Activity ) ) {
			intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		}
		try {
			context.startActivity( intent );
		}
		catch ( final ActivityNotFoundException e ) {
			// With no app for the url, the notice shows the url itself so the user can still read
			// it.
			Toast.makeText( context, url, Toast.LENGTH_LONG ).show();
		}
	}

	/**
	 * The launcher entry of another installed edition of this remote, or null when there is none.
	 */
	public static ResolveInfo findPlayerInfo( final Activity activity ) {
		final Intent launcher = new Intent( Intent.ACTION_MAIN ).addCategory( Intent.CATEGORY_LAUNCHER );
		// The first match in the package manager's listing of launcher activities wins, so with
		// two other editions installed either one may be returned.
		for ( final ResolveInfo info : activity.getPackageManager().queryIntentActivities( launcher, 0 ) ) {
			final String packageName = info.activityInfo.packageName;
			// The app's own package is excluded so it never finds itself.
			if ( packageName.startsWith( EDITION_PREFIX ) && !packageName.equals( activity.getPackageName() ) ) {
				return info;
			}
		}
		return null;
	}
}
