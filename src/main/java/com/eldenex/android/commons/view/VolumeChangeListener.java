package com.eldenex.android.commons.view;

import android.view.View;

/**
 * Told when the user sets a new volume on a VolumeView.
 */
public interface VolumeChangeListener {

    /**
     * @param percentage the new volume, 0..1
     */
    void onVolumeChanged(View v, float percentage);
}
