/*
 * Adds an ad banner to the favorites screen. onCreateView lets FavoritesFragment build the view
 * and then hands it to AdBannerHolder to find the R.id.fra_ads container; onActivityCreated, which
 * runs after it, loads the banner only when the showBannerFavorites resource is true and the
 * service's isBannerEnabled(1) returns true.
 */
package com.eldenex.android.tvlced.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.eldenex.android.commons.view.AdBannerHolder;
import com.eldenex.android.tvlcdemo.R;
import com.eldenex.android.tvlced.app.activity.MainActivity;

public class BannerFragment extends FavoritesFragment {


    private final AdBannerHolder adBanner = new AdBannerHolder();


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast requires the host to be MainActivity, and bindVlcService is called on each
        // onActivityCreated.
        if (getActivity ().getResources ().getBoolean (R.bool.showBannerFavorites) && ((MainActivity) getActivity ()).bindVlcService ().isBannerEnabled (1))
			adBanner.loadBanner (getActivity (),
					getActivity ().getString (R.string.bannerFavorites), savedInstanceState);
        
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result =  super.onCreateView(inflater, container, savedInstanceState);
        adBanner.findContainer (result, R.id.fra_ads, savedInstanceState);
        return result;
    }


}
