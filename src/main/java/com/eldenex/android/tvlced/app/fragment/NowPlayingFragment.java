/*
 * Extends the base now-playing screen with an ad banner. The banner holder first gets its
 * container from the view built in onCreateView, which the fragment lifecycle runs before
 * onActivityCreated. onActivityCreated then loads a banner only when all three of its conditions
 * hold.
 */
package com.eldenex.android.tvlced.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.eldenex.android.commons.view.AdBannerHolder;
import com.eldenex.android.tvlcdemo.R;
import com.eldenex.android.tvlced.app.activity.MainActivity;

public class NowPlayingFragment extends NowPlayingBaseFragment {
	private final AdBannerHolder adsHelper= new AdBannerHolder();
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The banner loads only if the showBannerNowPlaying flag is true, the service's current
		// host is not 6 and the service is in state 1. If any check fails, the container stays
		// empty.
		if(getActivity().getResources().getBoolean(R.bool.showBannerNowPlaying)
				&& ((MainActivity)getActivity()).bindVlcService().getCurrentHost() != 6
				&&((MainActivity)getActivity()).bindVlcService().isInState(1))
			adsHelper.loadBanner(getActivity(), 
				getActivity().getString(R.string.bannerNowPlaying), savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View inflated = super.onCreateView(inflater, container, savedInstanceState);
		adsHelper.findContainer(inflated, R.id.fra_ads, savedInstanceState);
		return inflated;
	}
}
