/*
 * Draws a small arrow rotated by a heading shared by every instance. updateHeading accepts only
 * changes larger than 3 degrees, and invalidateTree redraws every CompassView within a view
 * hierarchy. With no target location the arrow follows the heading alone. With a location set, it
 * points along the bearing from the app's current location to that target.
 */
package com.sylatra;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.location.Location;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/** Small compass arrow pointing to north or toward a given location. */
public class CompassView extends View {
  /**
   * Static heading in degrees, shared by every instance and written by updateHeading.
   */
  public static float heading;

  private final Paint paint = new Paint();
  private final Path arrowPath = new Path();
  /** Direction this compass points with the up direction. */
  private float orientation;
  /**
   * Starts as gray and can be replaced by the first styled attribute or by setColor.
   */
  private int color;

  /** Null to point relative to north. */
  private Location location;

  public CompassView(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.color = Color.GRAY;
    init(context, attrs);
  }

  private void init(Context context, AttributeSet attrs) {
    if (attrs != null) {
      TypedArray a = context.getTheme().obtainStyledAttributes(
              attrs,
              Styleables.COMPASS_VIEW,
              0, 0);
      try {
        // Index 0 of Styleables.COMPASS_VIEW; gray is used when the attribute is absent.
        color = a.getColor(0, Color.GRAY);
      } finally {
        a.recycle();
      }
    }
    float density = context.getResources().getDisplayMetrics().density;
    // The arrow is in dp scaled by density and centred on the origin, so onDraw can rotate it
    // about the view centre. Its tip is at -8, its tail corners at +9 and its notch at +8.
    arrowPath.moveTo(0, density * -8);
    arrowPath.lineTo(-3 * density, 9 * density);
    arrowPath.lineTo(0, 8 * density);
    arrowPath.lineTo(3 * density, 9 * density);
    arrowPath.close();
  }

  /** Invalidates all compass views in given ViewGroup */
  public static void invalidateTree(ViewGroup viewGroup) {
    if(viewGroup == null)
      return;

    int childCount = viewGroup.getChildCount();
    for (int i = 0; i < childCount; i++) {
      View child = viewGroup.getChildAt(i);
      // Recursion reaches nested groups. Only CompassView leaves are invalidated.
      if (child instanceof ViewGroup)
        invalidateTree((ViewGroup) child);
      else if (child instanceof CompassView)
        child.invalidate();
    }
  }

  public static boolean updateHeading(float newHeading) {
    // Example: with heading 10, a new value of 12 returns false and leaves heading unchanged,
    // while 14 is stored and returns true. There is no wrap-around, so 359 against 1 counts as a
    // change of 358.
    if (Math.abs(heading - newHeading) > 3) {
      heading = newHeading;
      return true;
    }
    return false;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    paint.setAntiAlias(true);
    paint.setColor(color);
    paint.setStyle(Paint.Style.FILL);
    int width = getWidth();
    int height = getHeight();
    canvas.translate(width / 2, height / 2);
    if (location != null) {
      Location myLoc = AppState.INSTANCE.getCurLocation();
      if (myLoc != null) {
        // If the current location is unknown, orientation keeps the value from the previous draw.
        orientation = heading - myLoc.bearingTo(location);
      }
    } else {
      orientation = heading;
    }

    // The canvas turns by the negated orientation, so a larger heading turns the arrow
    // counter-clockwise.
    canvas.rotate(-orientation);
    canvas.drawPath(arrowPath, paint);
  }

  public void setColor(int color) {
    this.color = color;
    invalidate();
  }

  public static float getGlobalOrientation() {
    return heading;
  }

  public void setLocation(Location location) {
    this.location = location;
  }
  public void setOrientation(float orientation) {
    // onDraw overwrites this value unless a location is set and no current location is known.
    this.orientation = orientation;
  }

}
