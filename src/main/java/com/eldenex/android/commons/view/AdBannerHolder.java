package com.eldenex.android.commons.view;

/**
 * Stand-in for the ad banner holder: ads are not rebuilt, so it loads nothing.
 */
public class AdBannerHolder {
}
