package com.veltazo;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.WeakHashMap;

import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

/**
 * One 256 x 256 cell of the image at one level, held as a GL texture. Level 0 is full size and
 * each level up halves the image, so the cell covers 256 << level image pixels. Tiles are made
 * and drawn on the thread that owns the GL context.
 */
public class Tile {
    /**
     * Shared scratch arrays for all instances. Each call overwrites them.
     */
    private static int[] tmpName = new int[1];
    private static int[] cropRect = new int[4];

    /**
     * Numbers the tiles made since the last cache reset.
     */
    public static int nextId = 0;

    /**
     * Texture names per GL context. The view drops whole caches of tiles at once (new source, new
     * surface), so a name is given back once its tile has been collected and is then reused.
     */
    private static final WeakHashMap<GL11, TexturePool> pools = new WeakHashMap<>();

    public final int id;

    public int col;
    public int row;
    public int level;

    /**
     * The same cell under the names the tile sources read: tileX/tileY (BitmapServer, Jpeg),
     * x/y (TileBitmapServer, FileTileSource, ZipTileServer) and zoom (ZipTileServer). They are set
     * once here; only the shared placeholder tile has col, row and level rewritten later, and it is
     * never handed to a source.
     */
    public final int tileX;
    public final int tileY;
    public final int x;
    public final int y;
    public final int zoom;

    /**
     * Set once pixels have been uploaded, cleared when the texture is handed to another tile.
     */
    public boolean ready;

    private final GL11 gl;
    private int textureId;
    private TextureRef textureRef;

    public Tile(GL11 gl, int col, int row, int level) {
        this.gl = gl;
        this.col = col;
        this.row = row;
        this.level = level;
        tileX = x = col;
        tileY = y = row;
        zoom = level;
        id = nextId++;
    }

    /**
     * Takes over the texture of the tile the cache dropped to make room for this one, so the
     * number of textures stays bounded by the cache size. The dropped tile is no longer ready.
     */
    public void setFallback(Tile evicted) {
        if (evicted != null && evicted != this && textureId == 0 && evicted.textureId != 0) {
            TexturePool pool = evicted.textureRef.pool;
            pool.held.remove(evicted.textureRef);
            textureId = evicted.textureId;
            textureRef = new TextureRef(this, textureId, pool);
            evicted.textureId = 0;
            evicted.textureRef = null;
            evicted.ready = false;
        }
    }

    /**
     * Uploads the pixels during the call: callers reuse or recycle the bitmap right after.
     */
    public void setBitmap(Bitmap bitmap) {
        bindTexture();
        GLUtils.texImage2D(GL11.GL_TEXTURE_2D, 0, bitmap, 0);
        setCrop(bitmap.getWidth(), bitmap.getHeight());
        ready = true;
    }

    public void drawBitmap(Bitmap bitmap) {
        setBitmap(bitmap);
    }

    /**
     * Uploads 256 x 256 pixels of packed RGB, 3 bytes per pixel, during the call.
     */
    public void setBuffer(ByteBuffer buffer) {
        bindTexture();
        // Rows of 768 bytes are 4-aligned already; 1 keeps any row length safe.
        gl.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
        gl.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGB, 256, 256, 0,
                GL11.GL_RGB, GL11.GL_UNSIGNED_BYTE, buffer);
        setCrop(256, 256);
        ready = true;
    }

    /**
     * Draws the tile as a size x size square whose top left is (x, y) in view pixels, y counted
     * from the top. GL counts from the bottom, so y is flipped against viewHeight.
     */
    public void draw(float x, float y, float size, int viewHeight) {
        if (textureId == 0)
            return;
        gl.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
        ((GL11Ext) gl).glDrawTexfOES(x, viewHeight - y - size, 0, size, size);
    }

    /**
     * Same as draw for whole-pixel positions and sizes.
     */
    public void drawAligned(int x, int y, int size, int viewHeight) {
        if (textureId == 0)
            return;
        gl.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
        ((GL11Ext) gl).glDrawTexiOES(x, viewHeight - y - size, 0, size, size);
    }

    private void bindTexture() {
        if (textureId == 0) {
            TexturePool pool = pools.get(gl);
            if (pool == null) {
                pool = new TexturePool();
                pools.put(gl, pool);
            }
            TextureRef released = (TextureRef) pool.released.poll();
            if (released != null) {
                pool.held.remove(released);
                textureId = released.name;
            } else {
                gl.glGenTextures(1, tmpName, 0);
                textureId = tmpName[0];
            }
            textureRef = new TextureRef(this, textureId, pool);
            gl.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
            gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
            gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
            gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_CLAMP_TO_EDGE);
            gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL11.GL_CLAMP_TO_EDGE);
        } else {
            gl.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
        }
    }

    /**
     * A negative crop height flips the texture for glDrawTex, as in Texture.uploadTexture.
     */
    private void setCrop(int width, int height) {
        cropRect[0] = 0;
        cropRect[1] = height;
        cropRect[2] = width;
        cropRect[3] = -height;
        gl.glTexParameteriv(GL11.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, cropRect, 0);
    }

    private static class TexturePool {
        final ReferenceQueue<Tile> released = new ReferenceQueue<>();
        /**
         * Keeps the references reachable, so they are queued when their tiles go.
         */
        final HashSet<TextureRef> held = new HashSet<>();
    }

    private static class TextureRef extends WeakReference<Tile> {
        final int name;
        final TexturePool pool;

        TextureRef(Tile tile, int name, TexturePool pool) {
            super(tile, pool.released);
            this.name = name;
            this.pool = pool;
            pool.held.add(this);
        }
    }
}
