/*
 * Answers every query permissively: every slot is enabled, every state matches, and the host state
 * is always 0.
 */
package com.eldenex.android.commons.view;

/**
 * Stand-in for the ad service's banner policy: ads are not rebuilt, so it allows every banner
 * slot, and the screens show their placeholder where the edition's flags ask for a banner.
 */
public class BannerPolicy {

	public boolean isBannerEnabled( final int slot ) {
		return true;
	}

	/**
	 * The ad service's host state; never the blocking state 6 here.
	 */
	public int getCurrentHost() {
		return 0;
	}

	public boolean isInState( final int state ) {
		return true;
	}
}
