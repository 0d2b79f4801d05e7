/*
 * Shows the browse screen from the parent class with an ad banner added. onCreateView finds the ad
 * container, and later onActivityCreated fills it with a banner when both the resource flag and
 * the service's slot 1 check allow it.
 */
package com.eldenex.android.tvlced.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.eldenex.android.commons.view.AdBannerHolder;
import com.eldenex.android.tvlcdemo.R;
import com.eldenex.android.tvlced.app.activity.MainActivity;

public class YoutubeFragment extends WebBrowseFragment {

	private final AdBannerHolder bannerAds = new AdBannerHolder();

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (getActivity().getResources().getBoolean(R.bool.showBannerYoutube)
				&& (((MainActivity) getActivity())
						.bindVlcService()
						.isBannerEnabled(1))) {
			bannerAds.loadBanner(getActivity(), getActivity().getString(R.string.bannerYoutube), savedInstanceState);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		bannerAds.findContainer(view, R.id.fra_ads, savedInstanceState);

		return view;
	}
}
