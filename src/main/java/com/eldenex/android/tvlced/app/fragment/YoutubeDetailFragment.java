/*
 * Shows the video detail screen from the parent class with an ad banner added. Android calls
 * onCreateView before onActivityCreated, so the banner holder finds its ad container in the
 * inflated view before a banner is loaded into it.
 */
package com.eldenex.android.tvlced.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.eldenex.android.commons.view.AdBannerHolder;
import com.eldenex.android.tvlcdemo.R;
import com.eldenex.android.tvlced.app.activity.MainActivity;

import org.slf4j.Logger;

public class YoutubeDetailFragment extends VideoDetailFragment {

	private static final Logger log = org.slf4j.LoggerFactory.getLogger(YoutubeDetailFragment.class);

	private final AdBannerHolder bannerAds = new AdBannerHolder();

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// A banner loads only if the resource flag is set and the service reports banners enabled
		// for slot 4. The cast needs the hosting activity to be a MainActivity, or it throws
		// ClassCastException.
		if (getActivity().getResources().getBoolean(R.bool.showBannerYoutubeDetail)
				&& (((MainActivity) getActivity())
						.bindVlcService()
						.isBannerEnabled(4))) {
			bannerAds.loadBanner(getActivity(), getActivity().getString(R.string.bannerYoutubeDetail), savedInstanceState);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		bannerAds.findContainer(view, R.id.fra_ads, savedInstanceState);

		return view;
	}
}
