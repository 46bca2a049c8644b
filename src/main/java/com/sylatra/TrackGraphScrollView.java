/*
 * Turns two-finger move gestures into a zoom factor clamped between minZoom and maxZoom, and
 * passes ordinary touches to the normal horizontal scrolling. Scroll changes invalidate the first
 * child, while zoom changes re-layout it, because the child reads zoom when it measures its width.
 * Both paths set redrawPending, which TrackGraphView.onDraw forwards to its plum listener and then
 * clears. TrackGraphView also reads pointerCount and lowers minZoom.
 */
package com.sylatra;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

import com.veltazo.PointerUtils;

public class TrackGraphScrollView extends HorizontalScrollView {
    /**
     * Set whenever the child is asked to redraw because of a scroll or zoom; the child resets it
     * after reporting it.
     */
    boolean redrawPending;
    /**
     * Pointer count from the latest touch event, read by TrackGraphView to keep its centre-point
     * offsets fixed during a pinch.
     */
    public int pointerCount;

    private final float maxZoom = 2.0f;
    /**
     * Public so TrackGraphView.onMeasure can lower it until the whole track fits the visible
     * width.
     */
    public float minZoom = 0.5f;

    /**
     * Zoom per pixel of finger separation, captured on the first move of a pinch; 0 means no pinch
     * is in progress.
     */
    private float pinchBase;
    public float zoom = 1.0f;

    public TrackGraphScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupView();
    }

    void setupView() {
        // we want TrackGraphScrollView drawn in a software layer
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        setDrawingCacheEnabled(false);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (getChildCount() > 0) {
            redrawPending = true;
            getChildAt(0).invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        this.pointerCount = PointerUtils.getPointerCount(ev);
        if (this.pointerCount == 2 && ev.getAction() == MotionEvent.ACTION_MOVE) {
            int pinchWidth = Math.abs((int)ev.getX() - (int)PointerUtils.getPointerX(ev, 1));
            // First move of a new pinch: the base is fixed here, so later moves scale zoom in
            // proportion to the finger distance. A zero width is ignored to avoid dividing by
            // zero.
            if (pinchBase == 0.0f) {
                if (pinchWidth == 0) {
                    return true;
                }
                pinchBase = zoom / pinchWidth;
            }
            // Example: zoom 1.0 and a starting width of 200 give a base of 0.005, so a width of
            // 300 gives 1.5 and a width of 500 gives 2.5, clamped to 2.0.
            float pinchZoom = Math.max(Math.min(pinchBase * pinchWidth, maxZoom), minZoom);
            if (pinchZoom != zoom) {
                zoom = pinchZoom;
                if (getChildCount() > 0) {
                    redrawPending = true;
                    // Layout rather than invalidate, since the child computes its width from zoom
                    // in onMeasure.
                    getChildAt(0).requestLayout();
                }
            }
            return true;
        } else {
            // Any other event ends the pinch, so the next pinch captures a fresh base.
            pinchBase = 0.0f;
            return super.onTouchEvent(ev);
        }
    }
}
