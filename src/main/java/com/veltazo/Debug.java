package com.veltazo;

import android.util.Log;

/**
 * Debug output and counters of the tile engine.
 */
public abstract class Debug {

    /**
     * A counter for the engine's own debugging; it is reset whenever the GL surface and its tiles
     * are dropped.
     */
    public static int count;

    /**
     * The texture bound last, to tell which one a GL error concerns.
     */
    public static int lastTextureId;

    public static void log(String text) {
        Log.d("Veltazo", text);
    }
}
