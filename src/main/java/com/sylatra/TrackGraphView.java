/*
 * Plots a track's speed, elevation and heart rate as curves along a horizontal axis that is either
 * distance (xAxisType 0) or elapsed time (1), inside a TrackGraphScrollView. onMeasure makes the
 * view wider as the track distance and the scroller zoom grow. onDraw builds paths only for the
 * visible slice and takes the point under the centre line, the "plum", as the reference for the
 * readouts. That point is reported to the plum listener and to the track, and its offset is stored
 * in beginningDistance and beginningDuration. onMeasure and setXAxisType use that offset to scroll
 * so the same point stays centred after a zoom or axis change. setParentScroller must be called
 * before measuring, drawing, refreshTrack, scrollToEnd or setXAxisType, because they use the
 * scroller without a null check.
 */
package com.sylatra;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.location.Location;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

public class TrackGraphView extends View {
    /**
     * Called on every onDraw that has a listener set, with the centre point (null if nothing was
     * visible) and the scroller's pending-redraw flag.
     */
    public interface PlumListener {
        void onPlumChanged(Location location, boolean redrawPending);
    }

    private TrackGraphScrollView scroller;
    private Track track;
    /**
     * 0 plots by distance, 1 by elapsed time; time is refused for tracks whose endTime is 0.
     */
    private int xAxisType = 0;

    /**
     * Speed axis range: the track's maxSpeed, at least 3, plus 0.5 on top, down to -0.5.
     */
    private float maxValue;
    private float minValue;

    private float totalDistance;
    private float totalDuration;
    /**
     * Distance and elapsed time of the centre point; while two pointers are down, onDraw keeps the
     * values from before the pinch.
     */
    private float beginningDistance;
    private float beginningDuration;

    /**
     * X of the last single-pointer touch, or 0 if more than one pointer was down.
     */
    private float lastTouchX;
    private Location plumLocation;
    private PlumListener plumListener;

    //paths which will be drawn on screen
    private final Path pathSpeed = new Path();
    private final Path pathElevation = new Path();
    private final Path pathHeartRate = new Path();

    private final Paint paintSpeed = new Paint();
    private final Paint paintElevation = new Paint();
    private final Paint paintPlum = new Paint();
    private final TextPaint paintText = new TextPaint();

    //colors resolved once when paints are initialized
    private int colorSpeed;
    private int colorElevation;
    private int colorHeartRate;
    private int colorBackground;
    private int colorActiveText;
    private int colorNormalText;

    /**
     * Scroller zoom at the last measure; a mismatch tells onMeasure that the zoom changed and the
     * scroll must be recentred.
     */
    private float zoomScale = 1.0f;

    /**
     * Draws the text four times in the background colour, offset by one pixel diagonally, then
     * once in the foreground colour, giving a halo that keeps it readable over the curves. The
     * paint is left set to the foreground colour.
     */
    private static void drawOutlinedText(Canvas canvas, String text, float x, float y, Paint paint, int foregroundColor, int backgroundColor) {
        paint.setColor(backgroundColor);
        canvas.drawText(text, x + 1, y + 1, paint);
        canvas.drawText(text, x + 1, y - 1, paint);
        canvas.drawText(text, x - 1, y + 1, paint);
        canvas.drawText(text, x - 1, y - 1, paint);
        paint.setColor(foregroundColor);
        canvas.drawText(text, x, y, paint);
    }

    public TrackGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }

    /**
     * Pulls a speed above maxSpeed back just under it, by an amount based on its fractional part.
     * Example: speed 12.5 with max 10 gives 10 - 12.5*0.5/20 = 9.6875.
     */
    private float dampSpeed(float speed, float maxSpeed) {
        return maxSpeed - speed * (speed - (int)speed) / 20.0f;
    }

    /**
     * Stroke widths, dash lengths and text size are multiplied by the screen density so they keep
     * the same physical size.
     */
    void initPaints(Context context) {
        final Resources res = context.getResources();
        final DisplayMetrics metrics = res.getDisplayMetrics();
        final float densityMultiplier = metrics.density;

        paintSpeed.setAntiAlias(true);
        paintSpeed.setStyle(Paint.Style.STROKE);
        paintSpeed.setStrokeWidth(2.5f * densityMultiplier);
        paintSpeed.setStrokeJoin(Paint.Join.ROUND);
        paintSpeed.setStrokeCap(Paint.Cap.ROUND);

        paintElevation.setAntiAlias(true);
        paintElevation.setStyle(Paint.Style.STROKE);
        paintElevation.setStrokeWidth(1.5f * densityMultiplier);
        paintElevation.setStrokeJoin(Paint.Join.ROUND);
        paintElevation.setStrokeCap(Paint.Cap.ROUND);

        paintPlum.setAntiAlias(true);
        paintPlum.setStyle(Paint.Style.STROKE);
        paintPlum.setColor(ContextCompat.getColor(context, R.color.track_graph_plum_line));
        paintPlum.setPathEffect(new DashPathEffect(new float[]{2.0f * densityMultiplier, 2.0f * densityMultiplier}, 0.0f));
        paintPlum.setStrokeWidth(1.0f * densityMultiplier);
        paintPlum.setStrokeJoin(Paint.Join.ROUND);
        paintPlum.setStrokeCap(Paint.Cap.ROUND);

        colorSpeed = ContextCompat.getColor(context, R.color.track_graph_speed_color);
        colorElevation = ContextCompat.getColor(context, R.color.track_graph_elevation_color);
        colorHeartRate = ContextCompat.getColor(context, R.color.track_graph_heartrate_color);
        colorBackground = ContextCompat.getColor(context, R.color.track_graph_background_color);

        colorNormalText = ContextCompat.getColor(context, R.color.track_graph_normal_text_color);
        colorActiveText = ContextCompat.getColor(context, R.color.track_graph_active_text_color);

        paintText.setAntiAlias(true);
        paintText.setTextSize(16.0f * densityMultiplier);

        // we want TrackGraphView drawn in a software layer
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        setDrawingCacheEnabled(false);
    }

    /**
     * VISIBLE pushes the current centre point to the track as its last location; any other value
     * clears it.
     */
    public void setPlumActive(int visibility) {
        if (track != null) {
            if (visibility == VISIBLE) {
                track.setLastLocation(plumLocation);
            } else {
                track.setLastLocation(null);
            }
        }
    }

    public void scrollToEnd() {
        // HorizontalScrollView clamps scrollTo to its content, so asking for the view's full width
        // lands on the right end.
        scroller.scrollTo(getWidth(), 0);
    }

    public void toggleXAxisType() {
        // setXAxisType may refuse the switch to time, in which case nothing changes.
        setXAxisType(xAxisType == 0 ? 1 : 0);
    }

    /**
     * Ignores null. A different track goes through setTrack. The same track only has its ranges
     * recomputed and keeps following the end if it was scrolled fully right.
     */
    public void refreshTrack(Track track) {
        if (track == null) {
            return;
        }
        if (track != this.track) {
            setTrack(track);
        } else {
            maxValue = (float)Math.max(track.maxSpeed, 3.0) + 0.5f;
            minValue = -0.5f;
            totalDistance = (float)track.distance;
            totalDuration = track.endTime - track.startTime;

            // Scrolled fully right when the visible right edge equals this view's width.
            if (scroller.getScrollX() + scroller.getWidth() == getWidth())
                scroller.scrollTo(getWidth(), 0);

            invalidate();
            // Layout as well as redraw, because totalDistance sets the width in onMeasure.
            requestLayout();
        }
    }

    /**
     * Elapsed time remaining after the centre point.
     */
    public long getEndingDuration() {
        return track.endTime - track.startTime - (long)beginningDuration;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        //check track is still there
        if (track == null || track.getPoints() == null) {
            return;
        }

        //find the coordinates of currently displayed portion of canvas
        final int visibleWidth = scroller.getWidth();
        // Visible window in this view's coordinates, from the scroller's offset.
        final int 左 = scroller.getScrollX();
        final int right = 左 + visibleWidth;

        //how long our canvas actually is
        final int canvasWidth = getWidth();
        final int canvasHeight = getHeight();

        //height of one line of text
        final float rowHeight = paintText.getTextSize();

        //reset plot paths and plum location
        pathSpeed.reset();
        pathElevation.reset();
        pathHeartRate.reset();
        plumLocation = null;
        // During a pinch the old offsets are kept so onMeasure can recentre on them at the new
        // zoom.
        if (scroller.pointerCount < 2) {
            beginningDistance = 0.0f;
            beginningDuration = 0.0f;
        }

        //find elevation range for y axis
        float maxElevation = -1000000.0f;
        float minElevation = +1000000.0f;
        // Elevation range padded by 20 at each end so the curve never touches the text rows.
        float AJUST = 20.0f;

        for (TrackPoint point : this.track.getPoints()) {
            float value = (float)point.getAltitudeAboveOffset();
            if (maxElevation < value) {
                maxElevation = value;
            }
            if (minElevation > value) {
                minElevation = value;
            }
        }
        maxElevation += AJUST;
        minElevation -= AJUST;

        float maxRate = -1000000.0f;
        float minRate = +1000000.0f;
        // Heart rate 0 means no reading and is left out of the range.
        for (TrackPoint point : this.track.getPoints()) {
            int value = point.heartRate;
            if (value == 0) continue;
            if (maxRate < value) {
                maxRate = value;
            }
            if (minRate > value) {
                minRate = value;
            }
        }

        maxRate += 10.0f;
        minRate -= 10.0f;
        // Padded by 10 and then widened to span at least 60. Example: readings 120..140 become
        // 110..150 (span 40), then 100..160.
        float range = maxRate - minRate;
        if (range < 60.0f) {
            float diff = (60.0f - range) / 2.0f;
            maxRate += diff;
            minRate -= diff;
        }

        //values shown for the point under the plum
        long timePlum = 0;
        float elevationPlum = 0.0f;
        int rateplum = 0;
        float speedPlum = 0.0f;
        float bearingPlum = 0.0f;
        int lastx = 0;
        int numberOfPoints = 0;
        int i=0;

        float pointRate =0;

        // Iterate through the points...
        for (TrackPoint point : this.track.getPoints()) {
            // oldI is index of this point
            int oldI = i;
            i++;

            // x is the x coordinate of this point (by distance or by time)
            float x;
            if (xAxisType == 0) {
                // Maps distance 0..totalDistance onto visibleWidth/2..canvasWidth-visibleWidth/2,
                // so the first and last points can both sit under the centre line. Example:
                // visible 400, canvas 1400, total 5000, point at 2500 gives 2500*1000/5000 + 200 =
                // 700.
                x = (float) point.distance * (canvasWidth - visibleWidth) / totalDistance + visibleWidth / 2.0f;
            } else {
                x = (point.getTime() - track.startTime) * (canvasWidth - visibleWidth) / totalDuration + visibleWidth / 2.0f;
            }
            //check we visibly moved from last time
            int distx = (int) x;
            // lastx starts at 0, so a point landing in column 0 is also skipped.
            if (distx == lastx) {
                //we haven't - we'd be drawing duplicate lines across same pixel
                continue;
            }
            //check this point is currently visible already
            if (x < 左) {
                //it isn't - we strip everything before left edge of visibleWidth
                lastx = distx;
                continue;
            }

            //calculate y coordinates
            float speed = point.getSpeed();
            if (speed > this.track.maxSpeed) speed = dampSpeed(speed, (float)this.track.maxSpeed);
            //put our coordinates through screen transform and add to path
            float alt = (float)point.getAltitudeAboveOffset();
            int rate = point.heartRate;
            // The last point left of centre wins, so the plum is the nearest point at or before
            // the centre; if the first visible point is already past centre, it is used.
            if (x < 左 + visibleWidth / 2.0f || plumLocation == null) {
                //store these values as those for center point - they will be used to draw plum and
                //ensure it sticks to the point in relation to which current stats were calculated
                bearingPlum = (float)point.distance;
                timePlum = point.getTime();
                plumLocation = point;
                if (scroller.pointerCount < 2) {
                    beginningDistance = (float) point.distance;
                    beginningDuration = point.getTime() - track.startTime;
                }
                speedPlum = speed;
                elevationPlum = alt;
                rateplum = rate;
            }
            // Maps each value into the band between one text row below the top and one above the
            // bottom. Example: height 300, row 40, speed 5 on -0.5..10.5 gives 260 - 5.5*220/11 =
            // 150.
            float yMinusSpeed = canvasHeight - rowHeight - (speed        - minValue) * (canvasHeight - rowHeight * 2) / (maxValue - minValue);
            float yMinusElevation = canvasHeight - rowHeight - (alt          - minElevation) * (canvasHeight - rowHeight * 2) / (maxElevation - minElevation);
            float yMinusRate = canvasHeight - rowHeight - (rate - minRate) * (canvasHeight - rowHeight * 2) / (maxRate - minRate);
            // A GpsLocation point starts a new subpath instead of joining the previous one, so the
            // curves break there.
            if (point instanceof GpsLocation) {
                pathSpeed.moveTo(x, yMinusSpeed);
                pathElevation.moveTo(x, yMinusElevation);
                if (rate != 0) pathHeartRate.moveTo(x, yMinusRate);
            }
            else {
                if (numberOfPoints != 0) {
                    pathSpeed.lineTo(x, yMinusSpeed);
                    pathElevation.lineTo(x, yMinusElevation);
                    // Heart-rate lines only join two consecutive drawn points that both have a
                    // nonzero rate.
                    if (rate != 0) {
                        if (pointRate == 0) {
                            pathHeartRate.moveTo(x, yMinusRate);
                        } else {
                            pathHeartRate.lineTo(x, yMinusRate);
                        }
                    }
                }
                else {
                    // For the first drawn point, a segment is added from the previous list point
                    // at its recorded column, so the curves enter continuously from the left edge.
                    if (oldI > 0) {
                        TrackPoint oldPoint = this.track.getPoints().get(oldI -1);
                        float oldSpeed = oldPoint.getSpeed();
                        if (oldSpeed > this.track.maxSpeed) oldSpeed = dampSpeed(oldSpeed, (float)this.track.maxSpeed);
                        float oldAlt = (float) oldPoint.getAltitudeAboveOffset();
                        float oldRate = oldPoint.heartRate;
                        float yMinusOldSpeed = canvasHeight - rowHeight     - (oldSpeed - minValue) * (canvasHeight - rowHeight * 2) / (maxValue - minValue);
                        float yMinusOldElevation = canvasHeight - rowHeight - (oldAlt   - minElevation) * (canvasHeight - rowHeight * 2) / (maxElevation - minElevation);
                        float yMinusOldRate = canvasHeight - rowHeight      - (oldRate  - minRate)  * (canvasHeight - rowHeight * 2) / (maxRate - minRate);
                        pathSpeed.moveTo(lastx,yMinusOldSpeed);
                        pathSpeed.lineTo(x, yMinusSpeed);
                        pathElevation.moveTo(lastx,yMinusOldElevation);
                        pathElevation.lineTo(x, yMinusElevation);
                        if (rate != 0) {
                            if (oldRate == 0) {
                                pathHeartRate.moveTo(x, yMinusRate);
                            } else {
                                pathHeartRate.moveTo(lastx, yMinusOldRate);
                                pathHeartRate.lineTo(x, yMinusRate);
                            }
                        }
                    }
                    else
                    {
                        // The very first point of the track has no predecessor, so the curves just
                        // start here.
                        pathSpeed.moveTo(x, yMinusSpeed);
                        pathElevation.moveTo(x, yMinusElevation);
                        if (rate != 0) {
                            pathHeartRate.moveTo(x, yMinusRate);
                        }
                    }
                }
            }
            pointRate = rate;
            //update last used dist value
            lastx = distx;
            numberOfPoints++;

            // Stops after the first point past the right edge, so the line still reaches that
            // edge.
            if (x > right) {
                //we're now out of visible area - break from loop
                break;
            }
        }

        //setup plum for other components
        if (plumListener != null) {
            //pass it on to the track as well
            track.setLastLocation(plumLocation);
            plumListener.onPlumChanged(plumLocation, scroller.redrawPending);
            scroller.redrawPending = false;
        }

        // Heart rate uses the thinner paint. Speed and elevation both use the thicker paint with
        // their own colours, and speed is skipped when the track has no speed.
        paintElevation.setColor(colorHeartRate);
        canvas.drawPath(pathHeartRate, paintElevation);

        paintSpeed.setColor(colorSpeed);
        if (track.maxSpeed > 0.0)
            canvas.drawPath(pathSpeed, paintSpeed);
        paintSpeed.setColor(colorElevation);
        canvas.drawPath(pathElevation, paintSpeed);

        //draw plum
        final float plumX = 左 + visibleWidth / 2.0f;
        canvas.drawLine(plumX, 0, plumX, canvasHeight, paintPlum);

        final Context context = getContext();
        // Units and formats come from the app's user settings.
        String xElevation = AppState.INSTANCE.getUserInfo().formatElevation((float) elevationPlum);
        String xSpeed = AppState.INSTANCE.getUserInfo().formatSpeed((float) speedPlum);
        String xHeartRate = (rateplum ==0 ) ? "" : (int) rateplum + "bpm";
        String xBearing = AppState.INSTANCE.getUserInfo().formatDistance((float) bearingPlum);
        // Elapsed time is measured from the first point's time, not track.startTime.
        String xDuration = track.getPoints().isEmpty() ? "" : CoordinateFormat.formatDuration(context, timePlum - track.getPoints().get(0).getTime());

        if (track.maxSpeed > 0.0) {
            paintText.setTextAlign(Paint.Align.LEFT);
            // Speed goes on the top row to the right of the line, heart rate at the visible right
            // edge, and elevation to the left of the line.
            drawOutlinedText(canvas, xSpeed, plumX + rowHeight / 2, rowHeight, paintText, colorSpeed, colorBackground);
        }
        paintText.setTextAlign(Paint.Align.RIGHT);
        drawOutlinedText(canvas, xHeartRate, 左 + visibleWidth - rowHeight / 2, rowHeight, paintText, colorHeartRate, colorBackground);
        paintText.setTextAlign(Paint.Align.RIGHT);
        drawOutlinedText(canvas, xElevation, plumX - rowHeight / 2, rowHeight, paintText, colorElevation, colorBackground);
        paintText.setTextAlign(Paint.Align.LEFT);
        // Distance and duration go on the bottom row on either side of the line; whichever drives
        // the current x axis gets the active colour.
        drawOutlinedText(canvas, xBearing,  plumX + rowHeight * 2 / 3.0f, canvasHeight - rowHeight / 4, paintText, (xAxisType == 0) ? colorActiveText : colorNormalText, colorBackground);
        paintText.setTextAlign(Paint.Align.RIGHT);
        if (track.endTime > 0) {
            drawOutlinedText(canvas, xDuration, plumX - rowHeight * 2 / 3.0f, canvasHeight - rowHeight / 4, paintText, (xAxisType == 0) ? colorNormalText : colorActiveText, colorBackground);
        }
    }

    /**
     * Width is the scroller width plus totalDistance*density/10 scaled by zoom, on both axis
     * types. Example: scroller 800, distance 5000, density 2, zoom 1 gives 1800. When the zoom has
     * changed, it scrolls so the centre point keeps its place: its x is offset*(this part) +
     * visible/2, so scrolling to offset*(this part) puts it back under the line.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int measuredHeight = getMeasuredHeight();
        final Resources res = getContext().getResources();
        final DisplayMetrics metrics = res.getDisplayMetrics();
        final float densityMultiplier = metrics.density;
        float xAxisWidth = 0;
        if ( xAxisType == 0 ) {
            xAxisWidth = (scroller.getMeasuredWidth() + ((totalDistance * densityMultiplier) / 10.0f) * scroller.zoom);
            if (((scroller.getMeasuredWidth() + ((totalDistance * densityMultiplier) / 10.0f * zoomScale)) != xAxisWidth))
                scroller.scrollTo((int) (((beginningDistance * densityMultiplier) / 10.0f) * scroller.zoom), 0);
        }
        else {
            xAxisWidth = (scroller.getMeasuredWidth() + ((totalDistance * densityMultiplier) / 10.0f) * scroller.zoom);
            if (((scroller.getMeasuredWidth() + ((totalDistance * densityMultiplier) / 10.0f * zoomScale)) != xAxisWidth))
                scroller.scrollTo((int) ((float)(beginningDuration) / (float)(totalDuration) * totalDistance* densityMultiplier / 10.0f * scroller.zoom), 0);
        }
        // Lets the pinch zoom out until the track part equals the scroller width. Example:
        // scroller 800, distance 20000, density 2 gives 0.2. A zero distance divides to infinity,
        // which leaves 0.5.
        scroller.minZoom = Math.min(0.5f, scroller.getMeasuredWidth() / ((totalDistance * densityMultiplier) / 10.0f));
        this.zoomScale = scroller.zoom;
        // The measured width ignores the width spec.
        setMeasuredDimension((int) xAxisWidth, measuredHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getPointerCount() == 1) {
            lastTouchX = event.getX();
        }
        else {
            lastTouchX = 0;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Also puts the scroller in a software layer with no drawing cache, like this view.
     */
    public void setParentScroller(TrackGraphScrollView scroller) {
        this.scroller = scroller;
        scroller.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        this.scroller.setDrawingCacheEnabled(false);
    }

    /**
     * The same track is ignored. Otherwise all cached ranges, paths and offsets are cleared, zoom
     * goes back to 1, and the time axis is dropped if the track has no endTime.
     */
    public void setTrack(Track track) {
        if (this.track == track)
            return;
        this.track = track;
        zoomScale = 1.0f;
        totalDistance = 0;
        totalDuration = 0;
        pathSpeed.reset();
        pathElevation.reset();
        pathHeartRate.reset();
        maxValue = 0;
        minValue = 0;
        plumLocation = null;
        beginningDistance = 0;
        beginningDuration = 0;
        if (xAxisType == 1 && track != null && track.endTime == 0) {
            xAxisType = 0;
        }
        if (scroller != null) {
            scroller.zoom = 1.0f;
            if (track != null) {
                // The last stopped track opens at its start; the current track keeps following its
                // end if it was already scrolled fully right.
                if (track == TrackManager.instance.getLastStoppedTrack()) {
                    scroller.scrollTo(0, 0);    // scroll track details to beginning on track select
                } else if (track == TrackManager.instance.getCurrentTrack()) {
                    if (scroller.getScrollX() + scroller.getWidth() == getWidth())
                        scroller.scrollTo(getWidth(), 0);
                    invalidate();
                }
            }
        }
        if (track != null) {
            maxValue = (float)Math.max(track.maxSpeed, 3.0) + 0.5f;
            minValue = -0.5f;
            totalDistance = (float)track.distance;
            totalDuration = track.endTime - track.startTime;
        }
        // Width depends on totalDistance, so a new layout is needed.
        requestLayout();
    }

    /**
     * Switching scrolls so the centre point stays under the line on the new axis. Time uses
     * beginningDuration/totalDuration of the track part of the width.
     */
    public void setXAxisType(int xAxisType) {
        if (this.xAxisType == xAxisType)
            return;
        if (xAxisType == 1 && track != null && track.endTime == 0)
            return;
        this.xAxisType = xAxisType;
        final Resources res = getContext().getResources();
        final DisplayMetrics metrics = res.getDisplayMetrics();
        final float densityMultiplier = metrics.density;
        if (this.xAxisType == 0)
        {
            scroller.scrollTo((int) (((beginningDistance * densityMultiplier) / 10.0f) * scroller.zoom), 0);
        }
        else {
            scroller.scrollTo((int) ((float)(beginningDuration) / (float)(totalDuration) * totalDistance * densityMultiplier / 10.0f * scroller.zoom), 0);
        }
        requestLayout();
        invalidate();
    }

    public float getBeginningDistance() {
        return beginningDistance;
    }

    public long getBeginningDuration() { return (long)beginningDuration; }

    public float getEndingDistance() {
        // Distance remaining after the centre point.
        return totalDistance - beginningDistance;
    }

    public float getLastTouchX() {
        return lastTouchX;
    }

    public Location getPlumLocation() {
        return plumLocation;
    }

    public Track getTrack() {
        return track;
    }

    public int getXAxisType() {
        return xAxisType;
    }

    public void setPlumListener(PlumListener listener) {
        plumListener = listener;
    }
}
