/*
 * Wraps one OpenGL ES 1.1 texture. A drawable is rendered into a square power-of-two bitmap and
 * uploaded with linear filtering and edge clamping. The texture is later drawn either directly
 * with the draw-texture extension or, when an overlay is attached, through the overlay at the same
 * position. The GL object given to the constructor is used for every call, and all instances share
 * the two static scratch arrays.
 */
package com.veltazo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.opengl.GLUtils;

import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

public abstract class Texture {
    private static int[] tmpName = new int[1];
    private static int[] cropRect = new int[4];

    private TileOverlay overlay;

    public int width;
    public int height;

    public int offsetX;
    public int offsetY;

    /**
     * Power-of-two size of the uploaded bitmap, which can exceed width and height, the drawable's
     * own size.
     */
    protected int textureWidth;
    protected int textureHeight;

    private int textureId;
    private GL11 gl;

    public Texture(GL11 g) {
        gl = g;
    }

    public Texture(GL11 g, Drawable drawable) {
        gl = g;
        if (drawable != null) {
            loadDrawable(drawable);
        }
    }

    public void loadDrawable(Drawable drawable) {
        width = drawable.getIntrinsicWidth();
        height = drawable.getIntrinsicHeight();

        // Each side is doubled from 16 until it covers the drawable, then both take the larger
        // value: a 40 by 100 drawable gives 64 and 128, so the bitmap is 128 square.
        textureWidth = 16;
        while (textureWidth < width)
            textureWidth *= 2;

        textureHeight = 16;
        while (textureHeight < height)
            textureHeight *= 2;

        textureWidth = Math.max(textureWidth, textureHeight);
        textureHeight = textureWidth;

        Bitmap bitmap = Bitmap.createBitmap(textureWidth, textureHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The drawable keeps its own size and sits in the bitmap's top-left corner; the rest of
        // the bitmap stays transparent.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);

        uploadTexture(bitmap);

        bitmap.recycle();
    }

    public void uploadTexture(Bitmap bitmap) {
        gl.glGenTextures(1, tmpName, 0);
        // A new texture name is generated on each upload and kept as the one that bind and draw
        // use.
        textureId = tmpName[0];

        gl.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
        Debug.lastTextureId = textureId;

        ZoomableTileView.checkGlError(gl, "bind on init");

        gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);

        gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL11.GL_CLAMP_TO_EDGE);

        // Replace mode draws texels as they are, ignoring the current color.
        gl.glTexEnvf(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_REPLACE);

        GLUtils.texImage2D(GL11.GL_TEXTURE_2D, 0, bitmap, 0);

        // Crop rectangle with negative height flips the image for glDrawTexfOES
        cropRect[0] = 0;
        cropRect[1] = bitmap.getWidth();
        cropRect[2] = bitmap.getWidth();
        cropRect[3] = -bitmap.getHeight();

        ((GL11) gl).glTexParameteriv(GL11.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, cropRect, 0);

        ZoomableTileView.checkGlError(gl, "init");
    }

    public void bind() {
        gl.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
        ZoomableTileView.checkGlError(gl, "bind");
        Debug.lastTextureId = textureId;
    }

    public void draw(int x, int y) {
        bind();

        // Both paths place the texture's lower edge textureHeight below y, so y marks its top
        // edge.
        if (overlay == null) {
            ((GL11Ext) gl).glDrawTexfOES(x, y - textureHeight, 0, textureWidth, textureHeight);
        } else {
            gl.glPushMatrix();
            gl.glLoadIdentity();

            gl.glTranslatef(x, y - textureHeight, 0);
            overlay.draw(gl, true, false);

            gl.glPopMatrix();
        }
    }

    public TileOverlay getOverlay() {
        return overlay;
    }

    public void setOverlay(TileOverlay o) {
        this.overlay = o;
    }


}
