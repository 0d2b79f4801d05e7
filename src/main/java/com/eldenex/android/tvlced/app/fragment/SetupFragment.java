/*
 * A concrete setup screen that keeps all its behaviour from SetupFragmentBase. Its constructor and
 * both lifecycle overrides only call the superclass, so the views, the progress tracking and the
 * service start all come from the base class.
 */
package com.eldenex.android.tvlced.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.eldenex.android.commons.view.AdBannerHolder;

import org.slf4j.Logger;

public class SetupFragment extends SetupFragmentBase {

	final static Logger logger= org.slf4j.LoggerFactory.getLogger(SetupFragment.class);
	
	private final AdBannerHolder adsHelper= new AdBannerHolder();
	
	public SetupFragment() {
		super();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}
}
