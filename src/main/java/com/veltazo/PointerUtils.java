package com.veltazo;

import android.view.MotionEvent;

/**
 * Multi-touch helpers over MotionEvent. The getPointer* spellings are the same calls under the
 * names TrackGraphScrollView uses.
 */
public class PointerUtils {

    public static int pointerCount(MotionEvent event) {
        return event.getPointerCount();
    }

    public static float pointerX(MotionEvent event, int index) {
        return event.getX(index);
    }

    public static float pointerY(MotionEvent event, int index) {
        return event.getY(index);
    }

    public static int getPointerCount(MotionEvent event) {
        return pointerCount(event);
    }

    public static float getPointerX(MotionEvent event, int index) {
        return pointerX(event, index);
    }
}
