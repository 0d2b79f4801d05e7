/*
 * Holds five float picture settings, each 0 until its setter runs. Only setters exist here;
 * PlayerStatus keeps one instance, reached through getVideoAdjustments and filled in place.
 */
package com.eldenex.java.model;

import java.io.Serializable;

public class VideoAdjustments implements Serializable {

    private float brightness;
    private float contrast;
    private float hue;
    private float saturation;
    private float gamma;

    public void setBrightness(float brightness) {
        this.brightness = brightness;
    }

    public void setContrast(float contrast) {
        this.contrast = contrast;
    }

    public void setHue(float hue) {
        this.hue = hue;
    }

    public void setSaturation(float saturation) {
        this.saturation = saturation;
    }

    public void setGamma(float gamma) {
        this.gamma = gamma;
    }

}
