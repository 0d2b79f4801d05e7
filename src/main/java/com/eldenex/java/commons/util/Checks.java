/*
 * Static argument guard. notNull hands back its argument, so a check can sit inline in an
 * assignment or a call.
 */
package com.eldenex.java.commons.util;

/**
 * Argument checks.
 */
public final class Checks {

    private Checks() {
    }

    /**
     * Throws a NullPointerException when the reference is null, else returns it.
     */
    public static <T> T notNull(final T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }
}
