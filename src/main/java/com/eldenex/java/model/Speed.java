/*
 * Holds one float speed value, 0 until setValue is called.
 */
package com.eldenex.java.model;

import java.io.Serializable;

public class Speed implements Serializable {

    private float value;

    public void setValue(final float value) {
        this.value = value;
    }

}
