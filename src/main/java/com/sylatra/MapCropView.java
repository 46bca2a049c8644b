/*
 * Darkens everything outside a centered square and outlines that square, so the square reads as a
 * crop frame over whatever lies beneath the view. The constructor sets up both paints once. onDraw
 * recomputes the square from the current drawing rect on every pass and reuses the three Rect
 * fields instead of allocating new ones.
 */
package com.sylatra;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class MapCropView extends View {

  private final Paint shadePaint = new Paint();
  private final Paint borderPaint = new Paint();
  private final Rect viewRect = new Rect();
  private final Rect cropRect = new Rect();
  private final Rect shadeRect = new Rect();

  public MapCropView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public MapCropView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    shadePaint.setARGB(125, 50, 50, 50);
    borderPaint.setStrokeWidth(3);
    borderPaint.setColor(0x66000000);
    borderPaint.setStyle(Paint.Style.STROKE);
    borderPaint.setAntiAlias(true);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    this.getDrawingRect(viewRect);

    // calculate crop square (90% of shorter side)
    int minSide = Math.min(viewRect.width(), viewRect.height());
    // Integer math: a 1000x600 view gives minSide 600 and cropSide 540.
    int cropSide = minSide * 9 / 10;

    // calculate centered square
    int cx = (viewRect.left + viewRect.right) / 2;
    int cy = (viewRect.top + viewRect.bottom) / 2;

    cropRect.left = cx - cropSide / 2;
    // Right and bottom come from left and top plus cropSide, so the square is exactly cropSide
    // wide even when cropSide is odd; for 1000x600 the crop spans 230..770 by 30..570.
    cropRect.right = cropRect.left + cropSide;
    cropRect.top = cy - cropSide / 2;
    cropRect.bottom = cropRect.top + cropSide;

    // top
    shadeRect.left = viewRect.left;
    shadeRect.right = viewRect.right;
    shadeRect.top = viewRect.top;
    shadeRect.bottom = cropRect.top;
    canvas.drawRect(shadeRect, shadePaint);

    // bottom
    shadeRect.top = cropRect.bottom;
    shadeRect.bottom = viewRect.bottom;
    canvas.drawRect(shadeRect, shadePaint);

    // left
    shadeRect.left = viewRect.left;
    shadeRect.right = cropRect.left;
    // The side bands cover only the crop's height, so they don't overlap the top and bottom bands
    // and double the shade in the corners.
    shadeRect.top = cropRect.top;
    shadeRect.bottom = cropRect.bottom;
    canvas.drawRect(shadeRect, shadePaint);

    // right
    shadeRect.left = cropRect.right;
    shadeRect.right = viewRect.right;
    canvas.drawRect(shadeRect, shadePaint);

    // border
    canvas.drawRect(cropRect, borderPaint);
  }
}
