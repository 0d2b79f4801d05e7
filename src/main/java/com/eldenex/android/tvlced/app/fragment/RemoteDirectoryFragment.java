/*
 * Adds an ad banner to the remote directory screen inherited from RemoteBrowseFragment. The banner
 * container is looked up in the inflated view during onCreateView, and the banner itself is loaded
 * later in onActivityCreated only when it is enabled.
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

public class RemoteDirectoryFragment extends RemoteBrowseFragment {
    private static final Logger log = org.slf4j.LoggerFactory.getLogger(RemoteDirectoryFragment.class);

    private final AdBannerHolder adBanner = new AdBannerHolder();

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Both the resource flag and the service's banner setting for id 3 must be true; the
        // activity is cast to MainActivity to bind the service.
        if (getActivity().getResources().getBoolean(R.bool.showBannerRemoteDir) && ((MainActivity)getActivity()).bindVlcService().isBannerEnabled(3)) {
            this.adBanner.loadBanner(getActivity(), getActivity().getString(R.string.bannerRemoteDir), savedInstanceState);
        }
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View v = super.onCreateView(inflater, container, savedInstanceState);
        // The inflated layout must contain a view with id fra_ads for the banner to be placed.
        this.adBanner.findContainer(v, R.id.fra_ads, savedInstanceState);

        return v;
    }
}
