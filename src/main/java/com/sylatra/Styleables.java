package com.sylatra;

/**
 * Attribute arrays custom views read with obtainStyledAttributes.
 */
public final class Styleables {
    /** Index 0 is the compass colour. */
    public static final int[] COMPASS_VIEW = R.styleable.CompassView;

    private Styleables() {
    }
}
