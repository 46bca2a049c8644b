/*
 * Draws a compass dial (ring, ticks, labels, red north arrow and an optional declination line)
 * into a cached bitmap, then rotates that bitmap on each draw. startRotation reads
 * CompassSensorListener.azimuth and starts a 500 ms linear animation from the current heading
 * toward it, the shorter way round. onDraw interpolates and keeps invalidating until the animation
 * ends. When rotateWithCompass is set, the cached bitmap is rebuilt once the declination drifts
 * more than 1 degree from the value it was drawn with.
 */
package com.sylatra;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.SystemClock;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

/** Large compass dial with animated rotation. */
public class CompassViewLarge extends View {

  /**
   * angle is in degrees clockwise from up; major selects largeTextScale for the label.
   */
  private static class CompassPoint {
    final String label;
    final float angle;
    final boolean major;

    CompassPoint(String label, float angle, boolean major) {
      this.label = label;
      this.angle = angle;
      this.major = major;
    }
  }

  /**
   * Sixteen points 22.5 degrees apart. Entries with an empty label get a tick but no text.
   */
  private static final CompassPoint[] compassPoints = new CompassPoint[] {
          new CompassPoint("N", 0, true),
          new CompassPoint("", 22.5f, false),
          new CompassPoint("NE", 45, false),
          new CompassPoint("", 67.5f, false),
          new CompassPoint("E", 90, true),
          new CompassPoint("", 112.5f, false),
          new CompassPoint("SE", 135, false),
          new CompassPoint("", 157.5f, false),
          new CompassPoint("S", 180, true),
          new CompassPoint("", 202.5f, false),
          new CompassPoint("SW", 225, false),
          new CompassPoint("", 247.5f, false),
          new CompassPoint("W", 270, true),
          new CompassPoint("", 292.5f, false),
          new CompassPoint("NW", 315, false),
          new CompassPoint("", 337.5f, false)
  };

  /** Text sizes of compass labels. */
  float smallTextScale = 12;
  /**
   * Multiplied by density for text size. It also sets how far the ring is pulled in from the
   * radius to leave room for labels.
   */
  float largeTextScale = 18;

  int textColor = Color.WHITE;
  /** Animate rotation. */
  private float startHeading;
  private float targetHeading;
  /**
   * NaN until the first startRotation, which seeds it from the azimuth.
   */
  private float currentHeading = Float.NaN;
  /** Rendered compass. */
  private Bitmap compassBitmap;
  /**
   * The declination the bitmap was drawn with; it starts at 0.
   */
  private float cachedHeading;
  /**
   * Times in SystemClock.elapsedRealtime milliseconds. Both are 0 before any rotation, so onDraw
   * snaps straight to targetHeading.
   */
  private long animStart, animEnd;

  /**
   * When set, the ticks are drawn four extra times, each offset one pixel diagonally, before the
   * main pass.
   */
  boolean shadowEnabled = false;

  /** If true, the declination line is drawn and the bitmap is redrawn when the declination changes. */
  boolean rotateWithCompass = true;
  private final Paint linePaint = new Paint();
  private final TextPaint textPaint = new TextPaint();

  private final Path arrowPath = new Path();

  private final float density;

  public CompassViewLarge(Context context, AttributeSet attrs) {
    super(context, attrs);
    density = context.getResources().getDisplayMetrics().density;
    textPaint.setColor(textColor);
    textPaint.setAntiAlias(true);
    // This size is a placeholder; drawTicks sets the text size for each point.
    textPaint.setTextSize(32);
    textPaint.setTextAlign(Paint.Align.CENTER);
    textPaint.setFakeBoldText(true);
  }

  private void drawTicks(Canvas canvas, float radius) {
    // Shrinks the radius to leave room for labels outside the ring. Example: with density 2 and
    // largeTextScale 18, the radius drops by 2*(18-2)=32.
    radius -= density * (largeTextScale - density);
    canvas.drawCircle(0, 0, radius, linePaint);
    float start = radius - density * 4;
    linePaint.setStrokeWidth(density);
    for (CompassPoint point : compassPoints) {
      // Each point rotates the canvas, draws a 4 dp tick and a label 3 dp outside the ring, then
      // rotates back.
      canvas.rotate(point.angle);
      canvas.drawLine(0, -radius, 0, -start, linePaint);
      textPaint.setTextSize((point.major ? largeTextScale : smallTextScale) * density);
      canvas.drawText(point.label, 0f, -radius - density * 3, textPaint);
      canvas.rotate(-point.angle);
    }
    // Draws two diameters at the tick's inner radius, one vertical and one horizontal after the
    // 90-degree turn.
    canvas.drawLine(0, -start, 0, start, linePaint);
    canvas.rotate(90);
    linePaint.setStyle(Paint.Style.STROKE);
    canvas.drawLine(0, -start, 0, start, linePaint);
    canvas.rotate(-90);
  }

  private Bitmap getCompassBitmap() {
    // Only a declination change of more than 1 degree throws away the cached bitmap.
    if (rotateWithCompass && compassBitmap != null) {
      if (Math.abs(cachedHeading - CompassSensorListener.declination) > 1) {
        compassBitmap.recycle();
        compassBitmap = null;
        cachedHeading = CompassSensorListener.declination;
      }
    }
    if (compassBitmap == null) {
      linePaint.setAntiAlias(true);
      linePaint.setColor(textColor);
      linePaint.setStyle(Paint.Style.STROKE);
      linePaint.setStrokeWidth(1.5f * density);
      linePaint.setStrokeJoin(Paint.Join.ROUND);
      linePaint.setStrokeCap(Paint.Cap.ROUND);

      int w = getWidth() - getPaddingLeft() - getPaddingRight();
      int h = getHeight() - getPaddingTop() - getPaddingBottom();
      int cx = w / 2;
      int cy = h / 2;
      // The radius is half the smaller content side minus 1.5 dp. Example: 200x300 with no padding
      // at density 2 gives 100-3=97.
      int radius = Math.min(cx, cy) - (int)(3 * density / 2);
      // The bitmap covers the whole view, padding included, with its origin moved to the centre of
      // the content area.
      compassBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(compassBitmap);
      canvas.translate(cx + getPaddingLeft(), cy + getPaddingTop());
      if (shadowEnabled) {
        linePaint.setColor(Color.WHITE);
        textPaint.setColor(Color.WHITE);
        // The offsets visit (1,1), (1,-1), (-1,-1) and (-1,1); the final translate(1,-1) returns
        // to (0,0).
        canvas.translate(1, 1);
        drawTicks(canvas, radius);
        canvas.translate(0, -2);
        drawTicks(canvas, radius);
        canvas.translate(-2, 0);
        drawTicks(canvas, radius);
        canvas.translate(0, 2);
        drawTicks(canvas, radius);
        canvas.translate(1, -1);
        linePaint.setColor(textColor);
        textPaint.setColor(textColor);
      }
      linePaint.setColor(textColor);
      textPaint.setColor(textColor);
      drawTicks(canvas, radius);

      // Repeats drawTicks' shrink to get the ring radius; r2 is the inner end of the ticks.
      radius -= density * (largeTextScale - density);
      float r2 = radius - density * 4;
      arrowPath.reset();
      // Red triangle 8 dp wide, with its base 4 dp inside the tick ends and its apex on the ring,
      // marking north on the dial.
      arrowPath.moveTo(-density * 4, density * 4 - r2);
      arrowPath.lineTo(0, -radius);
      arrowPath.lineTo(density * 4, density * 4 - r2);
      arrowPath.close();

      linePaint.setColor(Color.RED);
      linePaint.setStyle(Paint.Style.FILL);
      canvas.drawPath(arrowPath, linePaint);
      if (rotateWithCompass) {
        // Rotated by the declination, a red line runs from the centre up to near the ring and a
        // text-colored line runs from the centre down to r2.
        canvas.rotate(CompassSensorListener.declination);
        linePaint.setColor(Color.RED);
        canvas.drawLine(0, 0, 0, density * 4 - radius, linePaint);
        linePaint.setColor(textColor);
        canvas.drawLine(0, 0, 0, r2, linePaint);
        canvas.rotate(-CompassSensorListener.declination);
      }
    }
    return compassBitmap;
  }

  public void startRotation() {
    // Changes of 0.5 degrees or less from the current target do not restart the animation.
    if (Math.abs(CompassSensorListener.azimuth - targetHeading) > 0.5f) {
      if (Float.isNaN(currentHeading)) {
        currentHeading = CompassSensorListener.azimuth;
      }
      // animated rotation
      startHeading = currentHeading;
      animStart = SystemClock.elapsedRealtime();
      animEnd = animStart + 500;
      targetHeading = CompassSensorListener.azimuth;
      // select shorter direction by selecting proper sign
      if (targetHeading > startHeading) {
        if (targetHeading - startHeading > 360 - targetHeading + startHeading) {
          startHeading += 360;
        }
      } else { // swapped
        if (startHeading - targetHeading > 360 - startHeading + targetHeading) {
          startHeading -= 360;
        }
      }
      invalidate();
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    int w = getWidth() - getPaddingLeft() - getPaddingRight();
    int h = getHeight() - getPaddingTop() - getPaddingBottom();
    int cx = w / 2;
    int cy = h / 2;
    canvas.translate(cx + getPaddingLeft(), cy + getPaddingTop());

    long time = SystemClock.elapsedRealtime();
    if (time > animEnd) {
      currentHeading = targetHeading;
    } else {
      // Linear interpolation. Example: 0 to 90 at 250 ms of 500 gives 45. invalidate schedules the
      // next frame until the time passes animEnd.
      currentHeading = startHeading + (targetHeading - startHeading) * (time - animStart) / (animEnd - animStart);
      invalidate();
    }
    canvas.rotate(-currentHeading);
    // The bitmap is offset so its content centre lands on the translated origin, so the dial
    // rotates about its own centre.
    canvas.drawBitmap(getCompassBitmap(), -cx - getPaddingLeft(), -cy - getPaddingTop(), linePaint);
  }

}
