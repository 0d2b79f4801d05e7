package com.eldenex.android.tvlced.app.activity;

import com.eldenex.android.tvlced.app.service.VlcService;

/**
 * An activity that keeps the bound VlcService for its screens.
 */
public interface VlcServiceHolder {

	/**
	 * The bound service, or null while none is bound.
	 */
	VlcService getVlcService();
}
