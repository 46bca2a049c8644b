/*
 * Wraps another drawable in a pin-shaped badge: a white, gray-outlined circle narrowing to a point
 * at the bottom, with the wrapped drawable drawn as a square inside the round part. Every size
 * scales with display density.
 */
package com.sylatra;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * @noinspection SameParameterValue
 */
public class UserPhoto extends Drawable {

    public UserPhoto(Context context, Drawable content) {
        this.content = content;
        float systemDensity = context.getResources().getDisplayMetrics().density;
        this.density = systemDensity;
    }

    private final Drawable content;
    private final float density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final Rect rect = new Rect();

    public Drawable getContent() {
        return content;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        rect.set(bounds);
        // Insets the outline by half a density unit so the stroke, density/2 wide and centered on
        // the path, stays inside the bounds.
        rect.left = (int)(rect.left + density/2);
        rect.right = (int)(rect.right - density/2);
        rect.top = (int)(rect.top + density/2);
        rect.bottom = (int)(rect.bottom - density/2);

        path.reset();
        // The arc's oval is a square as wide as the rect at its top. Starting at -255 degrees, the
        // same as 105, and sweeping 330 clockwise ends at 75, leaving a 30-degree gap centered on
        // the bottom; the line to the bottom center and the close turn that gap into the point.
        path.arcTo(rect.left, rect.top, rect.right, rect.top + rect.width(), -255, 330, true);
        path.lineTo(rect.centerX(), rect.bottom);
        path.close();

        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, paint);
        paint.setStrokeWidth(density/2);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xff666666);
        canvas.drawPath(path, paint);

        rect.set(bounds);
        // The wrapped drawable sits 3.5 density units inside the bounds and stays square because
        // its bottom is derived from its width.
        rect.left += density*3.5f;
        rect.right -= density*3.5f;
        rect.top += density*3.5f;
        rect.bottom = rect.top + rect.width();
        content.setBounds(rect);
        content.draw(canvas);
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicHeight() {
        // Height is width divided by 0.79; at density 2 the width is 84 and the height 106.
        return (int) (getIntrinsicWidth() / 0.79f);
    }

    @Override
    public int getIntrinsicWidth() {
        return (int) (41 * density) + 2;
    }
}
