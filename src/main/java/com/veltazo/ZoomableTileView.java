/*
 * Shows a large tiled image on an OpenGL surface with drag, fling, pinch, double-tap and
 * zoom-button control, and can wrap the image horizontally. Touch handlers and two small
 * animations change the zoom and scroll; applyZoom splits the zoom into a tile level and a
 * leftover scale, keeps a focus point fixed on screen, and then updateLimits clamps or wraps the
 * scroll. Each drawFrame advances any animation or fling and walks the visible tile grid from the
 * centre outwards. Tiles not loaded yet are replaced by the nearest ready coarser tile, by ready
 * finer children, or by a checkered placeholder. Queued tiles are drawn from the coarsest level to
 * the finest, so finer detail ends up on top. Tiles come from the TileSource given to
 * setTileSource, whose listener asks for a new frame each time a tile becomes ready.
 */
package com.veltazo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.Scroller;
import android.widget.ZoomButtonsController;

import com.sylatra.FileUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Iterator;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Subclasses must implement onLongPressed. The class is itself the double-tap listener of its
 * gesture detector and the zoom-button listener, so double taps and zoom buttons both lead to
 * animateZoomStep.
 */
abstract public class ZoomableTileView extends GlSurfaceBase
        implements ZoomButtonsController.OnZoomListener,
        GestureDetector.OnDoubleTapListener {
    /**
     * Set only by setTileSource; while it is null, drawFrame only clears the screen.
     */
    protected TileSource source;
    /**
     * View size in pixels, set in onGlSurfaceChanged or, if still zero, read from
     * getWidth/getHeight in setTileSource.
     */
    protected int viewWidth;
    protected int viewHeight;
    /**
     * Image size in source pixels, that is, at zoom 1.
     */
    protected int imageWidth;
    protected int imageHeight;

    /**
     * Tile overlap in source pixels, read from the source. When either value is non-zero,
     * drawFrame paints the screen area outside the image black.
     */
    protected int tileOverlapY;
    protected int tileOverlapX;

    private ZoomButtonsController zoomController;

    /**
     * Keyed by column, row and level, with room for 300 tiles. overflowCache holds only maxLevel
     * tiles and is built lazily in getTile; emptyTile is the shared placeholder from getEmptyTile.
     */
    private TileCache tileCache;
    private TileCache overflowCache;
    private Tile emptyTile;

    /**
     * Scroll offset in screen pixels of the zoomed image. With wrapX, x is kept in [0, imageWidth
     * * zoom) by wrapScrollX; otherwise x lies in [0, maxScrollX].
     */
    protected double scrollX;
    protected double scrollY;
    /**
     * Recomputed by updateLimits whenever the zoom or the view size changes.
     */
    protected double maxScrollX;
    protected double maxScrollY;
    private Scroller scroller;
    private GestureDetector gestureDetector;

    /**
     * Chosen by applyZoom so that zoomStep equals zoom * 2^zoomLevel: tiles of level zoomLevel are
     * drawn 256 * zoomStep screen pixels wide.
     */
    private int zoomLevel;
    private float zoomStep;

    /**
     * Screen point and image point (focusWorldX/Y, in source pixels) that applyZoom keeps on top
     * of each other while the zoom changes.
     */
    private int focusX;
    private int focusY;
    private double focusWorldX;
    private double focusWorldY;

    private VelocityTracker velocityTracker = VelocityTracker.obtain();

    /**
     * Set when a two-finger gesture drops to one finger, so the fling that follows the last lift
     * is ignored; cleared by the next single-finger move or by onFling.
     */
    private boolean skipFling;
    private boolean fingerDown = false;
    /**
     * Screen pixels per image pixel, kept by applyZoom within [minZoom, maxZoom].
     */
    protected float zoom = 0.0f;
    /**
     * Ratio of zoom to finger distance at pinch start; 0 means no pinch is in progress.
     */
    private float pinchBaseZoom;

    /**
     * Tile levels the source serves; a tile of level L covers 256 << L image pixels on each side.
     */
    protected int minLevel = 0;
    protected int maxLevel = 3;

    private ZoomAnimation zoomAnimation = new ZoomAnimation();
    private ScrollAnimation scrollAnimation = new ScrollAnimation();
    /**
     * minZoom is recomputed as the zoom at which the whole image fits the view.
     */
    protected float minZoom = 0.0f;
    protected float maxZoom = 2.0f;
    public boolean wrapX = true;
    /**
     * One list per tile level, 24 in all. drawFrame fills them while walking the grid, then drains
     * them from maxLevel down to 0 and clears each one.
     */
    private ArrayList[] drawLists = new ArrayList[]{
            new ArrayList(),
            new ArrayList(),
            new ArrayList(),
            new ArrayList(),
            new ArrayList(),
            new ArrayList(),
            new ArrayList(),
            new ArrayList(),
            new ArrayList(),
            new ArrayList(),
            new ArrayList(),
            new ArrayList(),
            new ArrayList(),
            new ArrayList(),
            new ArrayList(),
            new ArrayList(),
            new ArrayList(),
            new ArrayList(),
            new ArrayList(),
            new ArrayList(),
            new ArrayList(),
            new ArrayList(),
            new ArrayList(),
            new ArrayList()};

    /**
     * Sets up the 300-tile cache, the fling scroller and a gesture detector whose listener keeps
     * its own state for damping drags.
     */
    public ZoomableTileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Debug.log("Memory " + Runtime.getRuntime().maxMemory());
        Debug.log("Caching " + 300 + " tiles");
        tileCache = new TileCache(300);
        scroller = new Scroller(context);

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            float lastDistanceX = 0;
            float lastDistanceY = 0;
            long lastScrollTime = 0;

            // Ignored while a zoom or scroll animation runs, right after a pinch (skipFling), or
            // when either event has more than one pointer. The scroller only stores the fling;
            // drawFrame steps it on each frame.
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2,
                                   float velocityX, float velocityY) {
                setFingerIsDown(false);
                if (!isAnimating()) {
                    int ptrCount1 = PointerUtils.pointerCount(e1);
                    int ptrCount2 = PointerUtils.pointerCount(e2);
                    if (!skipFling && ptrCount1 <= 1 && ptrCount2 <= 1) {
                        // When wrapping, x is unbounded and drawFrame folds it back with
                        // wrapScrollX; only y is limited to [0, maxScrollY].
                        if (wrapX) {
                            scroller.fling(
                                    (int) Math.round(scrollX),
                                    (int) Math.round(scrollY),
                                    Math.round(-velocityX),
                                    Math.round(-velocityY),
                                    Integer.MIN_VALUE, Integer.MAX_VALUE,
                                    0, (int) Math.ceil(maxScrollY));
                        } else {
                            scroller.fling(
                                    (int) Math.round(scrollX),
                                    (int) Math.round(scrollY),
                                    Math.round(-velocityX),
                                    Math.round(-velocityY),
                                    0, (int) Math.ceil(maxScrollX),
                                    0, (int) Math.ceil(maxScrollY));
                        }
                        redraw();
                    }
                    // Reset even when the fling was skipped, so only one fling is ignored after a
                    // pinch.
                    skipFling = false;
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                onLongPressed(e);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                    float distanceX, float distanceY) {
                int ptrCount1 = PointerUtils.pointerCount(e1);
                int ptrCount2 = PointerUtils.pointerCount(e2);
                if (ptrCount1 <= 1 && ptrCount2 <= 1) {
                    long scrollTime = e2.getEventTime();

                    // After a pause, damp large jumps at the start of a new scroll.
                    if (lastScrollTime + 500 < scrollTime) {
                        // If more than 500 ms have passed since the last scroll event, a first
                        // step of, say, 20 px becomes 1 px, while steps within ±6 px pass
                        // unchanged.
                        if (distanceX > 6)
                            distanceX = 1;
                        else if (distanceX < -6)
                            distanceX = -1;
                        if (distanceY > 6)
                            distanceY = 1;
                        else if (distanceY < -6)
                            distanceY = -1;
                    }
                    // Damp direction reversals.
                    if ((distanceX > 0) != (lastDistanceX > 0))
                        distanceX /= 100;
                    // The sign is compared with the already damped previous step, and zero counts
                    // as non-positive, so the first move after a standstill (previous 0) in the
                    // positive direction is also divided by 100.
                    if ((distanceY > 0) != (lastDistanceY > 0))
                        distanceY /= 100;
                    lastDistanceX = distanceX;
                    lastDistanceY = distanceY;
                    lastScrollTime = scrollTime;


                    // Previous position is kept so a redraw is requested only when the scroll
                    // crosses a whole pixel.
                    double prevX = scrollX;
                    double prevY = scrollY;
                    if (wrapX) {
                        // Drag distances are in screen pixels, the same unit as scrollX/Y; y is
                        // always clamped, and x is wrapped or clamped depending on wrapX.
                        setScroll(wrapScrollX(scrollX + distanceX),
                                Math.min(Math.max(scrollY + distanceY, 0), maxScrollY));
                    } else {
                        setScroll(Math.min(Math.max(scrollX + distanceX, 0), maxScrollX),
                                Math.min(Math.max(scrollY + distanceY, 0), maxScrollY));
                    }

                    if ((int) scrollX != (int) prevX || (int) scrollY != (int) prevY) {
                        redraw();
                    }
                }
                return true;
            }
        });
        // Double taps go to onDoubleTap in this class rather than to the anonymous listener.
        gestureDetector.setOnDoubleTapListener(this);
        setVerticalScrollBarEnabled(true);
        setHorizontalScrollBarEnabled(true);
        setScrollBarStyle(SCROLLBARS_OUTSIDE_OVERLAY);
    }

    /**
     * Both overrides report scroll bars as enabled, whatever setters are called later.
     */
    @Override
    public boolean isHorizontalScrollBarEnabled() {
        return true;
    }

    @Override
    public boolean isVerticalScrollBarEnabled() {
        return true;
    }

    @Override
    protected int computeHorizontalScrollOffset() {
        Debug.log("computeHorizontalScrollOffset: " + scrollX);
        return (int)scrollX;
    }

    @Override
    protected int computeVerticalScrollExtent() {
        Debug.log("computeVerticalScrollExtent: " + viewHeight);
        return viewHeight;
    }

    @Override
    protected int computeVerticalScrollOffset() {
        Debug.log("computeVerticalScrollOffset: " + scrollY);
        return (int)scrollY;
    }

    @Override
    protected int computeHorizontalScrollExtent() {
        return viewWidth;
    }

    @Override
    protected int computeHorizontalScrollRange() {
        // The reported range is maxScrollX and the extent is the view size, so the scroll bar
        // thumb size is based on the maximum scroll rather than the zoomed image width.
        return (int)maxScrollX;
    }

    @Override
    protected int computeVerticalScrollRange() {
        Debug.log("computeVerticalScrollRange: " + maxScrollY);
        return (int)maxScrollY;
    }

    /**
     * Touching stops any fling still running, so the content halts under the finger; the touch
     * point becomes the focus until a pinch moves it.
     */
    protected void onTouchDown(int x, int y, MotionEvent event) {
        if (!scroller.isFinished()) {
            scroller.abortAnimation();
        }
        velocityTracker.clear();
        velocityTracker.addMovement(event);
        focusX = x;
        focusY = y;

        setFingerIsDown(true);
    }

    /**
     * Called from onTouchEvent only for moves with exactly one pointer.
     */
    protected void onTouchMove(int x, int y, MotionEvent event) {
        // Implement when needed.
    }

    protected void onTouchUp(int x, int y, MotionEvent event) {
        velocityTracker.addMovement(event);
        setFingerIsDown(false);
    }

    /**
     * offsetX/offsetY are image coordinates that are placed at the view centre once defaultZoom
     * (raised to at least minZoom) has been applied.
     */
    public void setTileSource(TileSource src, float defaultZoom, float offsetX, float offsetY) {
        // The previous source is closed before the new one is installed and given the listener.
        FileUtils.close(source);
        source = src;
        // Every ready tile only requests a frame; drawFrame then finds the tile in the cache.
        source.setTileListener(new TileSource.TileListener() {
            @Override
            public void onTileReady(Tile tile) {
                ZoomableTileView.this.onTileReady(tile);
            }
        });
        wrapX = src.isWrapX();
        minLevel = src.getMinLevel();
        maxLevel = src.getMaxLevel();
        // Cached tiles, the overflow cache and the placeholder all belong to the old source and
        // are dropped; the tile id counter starts again at 0.
        tileCache.clear();
        Tile.nextId = 0;

        imageWidth = src.width;
        imageHeight = src.height;
        overflowCache = null;
        emptyTile = null;
        tileOverlapX = src.getTileOverlapX();
        tileOverlapY = src.getTileOverlapY();

        // Covers a source set before onGlSurfaceChanged has reported a size.
        if (viewWidth == 0)
            viewWidth = getWidth();
        if (viewHeight == 0)
            viewHeight = getHeight();

        // Fit-to-view zoom, e.g. a 1080x1920 view and a 4000x3000 image give min(0.27, 0.64) =
        // 0.27.
        minZoom = (float) Math.min(viewWidth / (float) imageWidth, viewHeight / (float) imageHeight);
        zoom = Math.max(minZoom, defaultZoom);
        focusX = viewWidth / 2;
        focusY = viewHeight / 2;
        focusWorldX = offsetX;
        focusWorldY = offsetY;
        // applyZoom derives the scroll from the focus fields just set, which puts the offset point
        // at the view centre.
        applyZoom(zoom);

        requestFrame();
    }

    /**
     * Hook called by setScroll only when the position actually changes.
     */
    protected void onPositionChanged() {
        // Implement when needed.
    }

    /**
     * Resets the same state as onGlSurfaceCreated, including Debug.count, so both start from an
     * empty cache.
     */
    @Override
    protected void releaseResources() {
        tileCache.clear();
        overflowCache = null;
        Tile.nextId = 0;
        emptyTile = null;
        Debug.count = 0;
    }

    /**
     * Renders one frame; the caller is expected to provide a current GL context. When more tiles
     * are still missing or motion continues, it asks for another frame at the end.
     */
    @Override
    protected void drawFrame(GL11 gl) {
        gl.glClear(GL11.GL_COLOR_BUFFER_BIT);
        if (source == null)
            return;

        boolean midAnimation = false;
        // A running zoom animation takes precedence; a scroll animation advances only in frames
        // with no zoom animation running.
        if (zoomAnimation.hasStarted() && !zoomAnimation.hasEnded()) {
            long ct = AnimationUtils.currentAnimationTimeMillis();
            zoomAnimation.getTransformation(ct, null);
            midAnimation = true;
        } else if (scrollAnimation.hasStarted() && !scrollAnimation.hasEnded()) {
            long ct = AnimationUtils.currentAnimationTimeMillis();
            scrollAnimation.getTransformation(ct, null);
            midAnimation = true;
        }

        boolean scrolling = false;
        // A fling step: the scroller is advanced here rather than on a timer, and its result goes
        // through the same wrap or clamp rules as a drag.
        if (!scroller.isFinished()) {
            int prevX = scroller.getCurrX();
            int prevY = scroller.getCurrY();
            scroller.computeScrollOffset();
            int currX = scroller.getCurrX();
            int currY = scroller.getCurrY();
            // A step that produced no movement ends the fling, so frames stop being requested for
            // it.
            if (currX == prevX && currY == prevY)
                scroller.abortAnimation();
            if (wrapX) {
                setScroll(wrapScrollX(currX), Math.min(currY, maxScrollY));
            } else {
                setScroll(Math.min(currX, maxScrollX), Math.min(currY, maxScrollY));
            }
            scrolling = !scroller.isFinished();
        }

        // Converts screen pixels to tile indices at zoomLevel; e.g. zoomStep 0.8 makes tiles 204.8
        // px wide, so scrollX 1000 starts in tile column 4.
        float zoomFactor = 1.0f / (zoomStep * 256);

        // Visible tile range, widened by the overlap and clipped to the image; the end indices are
        // exclusive.
        int tileX0 = Math.max((int)((scrollX - getMarginLeft() + tileOverlapX * zoom) * zoomFactor), 0);
        int tileY0 = Math.max((int)((scrollY - getMarginTop() + tileOverlapY * zoom) * zoomFactor), 0);
        // Rounds up when dividing by the tile span; e.g. imageWidth 5000 at level 2 gives (5000 +
        // 1023) >> 10 = 5 columns.
        int xBits = (1 << (8 + zoomLevel)) - 1;
        int imageTileWidth = (imageWidth + xBits + tileOverlapX) >> (8 + zoomLevel);
        int imageTileHeight = (imageHeight + xBits + tileOverlapY) >> (8 + zoomLevel);
        int tileX1 = Math.min(imageTileWidth,
                (int) Math.ceil((scrollX + viewWidth + tileOverlapX * zoom) * zoomFactor));
        int tileY1 = Math.min(imageTileHeight,
                (int) Math.ceil((scrollY + viewHeight + tileOverlapY * zoom) * zoomFactor));

        // With wrapping, the column range follows the view and may run past either image edge;
        // each column is folded back into range inside the loop.
        if (wrapX) {
            tileX0 = (int) Math.floor(scrollX * zoomFactor);
            tileX1 = (int) Math.ceil((scrollX + viewWidth) * zoomFactor);
        }

        // Offset that centers an image smaller than the view
        float tspX = Math.max((viewWidth - imageWidth * zoom) * 0.5f, getMarginLeft());
        // E.g. a 1080 px view showing a 1000 px image at zoom 0.5 gives tspX 290; once the zoomed
        // image is wider than the view, the margin value wins.
        float tspY = Math.max((viewHeight - imageHeight * zoom) * 0.5f, getMarginTop());

        // Stays true only if every visited position had a tile of zoomLevel itself; otherwise
        // another frame is requested.
        boolean paintComplete = true;
        // beginFrame and updateView bracket every requestTile call made while building this frame.
        source.beginFrame();
        // Tiles are visited from the center outwards
        for (int ty = tileY0; ty < tileY1; ++ty) {
            // For rows 2..6, middleY is 4 and the visiting order is 4, 5, 3, 6, 2: even steps go
            // up, odd steps go down.
            int middleY = (tileY0 + tileY1 - 1) / 2;
            int dy = ((ty - tileY0) + 1) / 2;
            int ty2 = (((ty - tileY0)) % 2 == 0) ? (middleY - dy) : (middleY + dy);

            for (int tx = tileX0; tx < tileX1; ++tx) {
                int middleX = (tileX0 + tileX1 - 1) / 2;
                int dx = ((tx - tileX0) + 1) / 2;
                // For an even count, e.g. columns 0..3, the order is 1, 2, 0, 3, so every column
                // is still visited once.
                int tx2 = (((tx - tileX0)) % 2 == 0) ? (middleX - dx) : (middleX + dx);
                // Folds a wrapped column back into [0, imageTileWidth) by one image width,
                // matching the wrapped range set above.
                if (tx2 >= imageTileWidth)
                    tx2 -= imageTileWidth;
                else if (tx2 < 0)
                    tx2 += imageTileWidth;
                // The tile drawn by default is the nearest ready one at this level or a coarser
                // level; it may also be an overflow tile that is not ready.
                Tile tile = getTile(tx2, ty2, zoomLevel);

                // Only when nothing is moving is the exact tile created and requested; during
                // flings and animations the cached fallback is enough. The exact tile gets the
                // object returned by tileCache.put as its fallback, and if it is still not ready
                // the lookup is repeated.
                if (tile.level != zoomLevel && !scrolling && !midAnimation) {
                    tile = (Tile) tileCache.get(tx2, ty2, zoomLevel);
                    if (tile == null) {
                        tile = new Tile(gl, tx2, ty2, zoomLevel);
                        tile.setFallback((Tile) tileCache.put(tx2, ty2, zoomLevel, tile));
                    }
                    source.requestTile(tile);
                    if (!tile.ready) {
                        tile = getTile(tx2, ty2, zoomLevel);
                    }
                }

                // While the exact tile is missing, the ready children one level finer are queued
                // as well: tile (tx, ty) covers children (2tx..2tx+1, 2ty..2ty+1). Because finer
                // lists are drawn last, these children appear over the coarse fallback.
                if (zoomLevel > 0 && (tile.level != zoomLevel || !tile.ready)) {
                    ArrayList list = drawLists[zoomLevel - 1];

                    Tile child = (Tile) tileCache.get((tx2 << 1), (ty2 << 1), (zoomLevel - 1));
                    if (child != null && child.ready && !list.contains(child))
                        list.add(child);
                    child = (Tile) tileCache.get((tx2 << 1), (ty2 << 1) + 1, (zoomLevel - 1));
                    if (child != null && child.ready && !list.contains(child))
                        list.add(child);
                    child = (Tile) tileCache.get((tx2 << 1) + 1, (ty2 << 1), (zoomLevel - 1));
                    if (child != null && child.ready && !list.contains(child))
                        list.add(child);
                    child = (Tile) tileCache.get((tx2 << 1) + 1, (ty2 << 1) + 1, (zoomLevel - 1));
                    if (child != null && child.ready && !list.contains(child))
                        list.add(child);
                }

                // The level is saved before a possible swap to the placeholder, so paintComplete
                // still reflects the real tile.
                int tileLevel = tile.level;
                // No ready tile, or only one more than three levels coarser: the shared
                // placeholder is relabelled to this position and drawn right away, below
                // everything queued in drawLists.
                if (!tile.ready || tile.level > zoomLevel + 3) {
                    tile = getEmptyTile();
                    tile.col = tx2;
                    tile.row = ty2;
                    tile.level = zoomLevel;
                    drawTile(tile, zoomStep, scrollX - tspX, scrollY - tspY);
                } else {
                    ArrayList list = drawLists[tile.level];
                    // Coarse tiles are shared by many grid positions, so they are queued once;
                    // tiles of the current level are added without the membership check.
                    if ((tile.level == zoomLevel || !list.contains(tile)) &&
                            tile.ready)
                        list.add(tile);
                }

                if (paintComplete && tileLevel != zoomLevel)
                    paintComplete = false;
            }
        }

        // Queued tiles are offset by the overlap, so the overlapping border of each tile sits
        // outside its nominal cell.
        double tileSpX = scrollX - tspX + tileOverlapX * zoom;
        double tileSpY = scrollY - tspY + tileOverlapY * zoom;
        // Coarsest level first, so finer tiles are painted over coarser ones.
        for (int level = maxLevel; level >= 0; --level) {
            ArrayList list = drawLists[level];
            Iterator it = list.iterator();
            while (it.hasNext()) {
                Tile tile = (Tile) it.next();
                drawTile(tile, zoomStep, tileSpX, tileSpY);
            }

            list.clear();
        }
        // Tells the source which top-left tile and level this frame showed.
        source.updateView(tileX0, tileY0, zoomLevel);

        // Masks the screen area outside the image with black quads, covering any overlapping tile
        // border drawn past the image edges.
        if (tileOverlapX != 0 || tileOverlapY != 0) {
            gl.glMatrixMode(GL11.GL_PROJECTION);
            gl.glEnableClientState(GL11.GL_VERTEX_ARRAY);
            gl.glPushMatrix();
            gl.glLoadIdentity();
            // Sets up a projection that maps pixel coordinates (0..viewWidth, 0..viewHeight) to
            // clip space, so drawQuad can work in pixels.
            gl.glScalef(2f / viewWidth, 2f / viewHeight, 1);
            gl.glTranslatef(-viewWidth / 2, -viewHeight / 2, 0);

            gl.glDisable(GL11.GL_TEXTURE_2D);
            gl.glDisable(GL11.GL_DEPTH_TEST);
            gl.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
            gl.glColor4f(0, 0, 0, 1);
            // Screen coordinates of the image's top-left and bottom-right corners; each side of
            // the view beyond them is filled.
            float admx = tileScreenX(0);
            float admy = tileScreenY(0);
            float amxx = tileScreenX(imageWidth);
            float amxy = tileScreenY(imageHeight);
            if (admy > 0)
                drawQuad(0, 0, viewWidth, (int) admy);
            if (amxy < viewHeight)
                drawQuad(0, (int) amxy, viewWidth, viewHeight + 1);
            if (admx > 0)
                drawQuad(0, 0, (int) admx, viewHeight + 1);
            if (amxx < viewWidth)
                drawQuad((int) amxx, 0, viewWidth, viewHeight + 1);

            // Restores the texture, blend and client state set in onGlSurfaceCreated, which tile
            // drawing in later frames relies on.
            gl.glPopMatrix();
            gl.glEnable(GL11.GL_TEXTURE_2D);
            gl.glBlendFunc(GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
            gl.glDisableClientState(GL11.GL_VERTEX_ARRAY);
        }

        // && binds tighter than ||: a running animation always requests a frame, while missing
        // tiles or a fling request one only when no finger is down.
        if ((!paintComplete || scrolling) && !fingerDown || midAnimation)
            requestFrame();
        checkGlError(gl, "draw");
    }

    /**
     * Logs any pending GL error with the given tag and returns its code, GL_NO_ERROR if none.
     */
    public static int checkGlError(GL10 gl, String op) {
        int error = gl.glGetError();
        if (error != GL11.GL_NO_ERROR) {
            Debug.log("glerror " + error + "; " + op);
        }
        return error;
    }

    /**
     * Larger of the horizontal and vertical gaps; the pinch zoom uses this as its finger distance.
     */
    private int chebyshevDistance(int x0, int y0, int x1, int y1) {
        return Math.max(Math.abs(x0 - x1), Math.abs(y0 - y1));
    }

    /**
     * Fills the rectangle from (x0, y0) to (x1, y1), given in top-left screen pixels, with the
     * current colour, as a four-vertex triangle strip.
     */
    private void drawQuad(int x0, int y0, int x1, int y1) {
        FloatBuffer vertices = ByteBuffer
                .allocateDirect(10 * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();

        // GL's origin is in the lower left
        vertices.put(0, x0);
        vertices.put(1, viewHeight - y0);
        vertices.put(2, x1);
        vertices.put(3, viewHeight - y0);
        vertices.put(4, x0);
        vertices.put(5, viewHeight - y1);
        vertices.put(6, x1);
        vertices.put(7, viewHeight - y1);
        vertices.position(0);
        // Two floats per vertex, tightly packed.
        gl.glVertexPointer(2, GL11.GL_FLOAT, 0, vertices);

        gl.glDrawArrays(GL11.GL_TRIANGLE_STRIP, 0, 4);
    }

    /**
     * tspX/tspY are the screen-pixel offsets to subtract; the tile's place and size on screen
     * follow from its level relative to zoomLevel.
     */
    private void drawTile(Tile tile, float zoomStep, double tspX, double tspY) {
        // Levels above the current one; e.g. sd 1 makes a tile cover 512 units of the current
        // grid, and sd -1 makes it cover 128.
        int sd = tile.level - zoomLevel;
        // With zoomStep exactly 1, grid units equal screen pixels, so integer positions are used
        // and the first copy goes through drawAligned.
        if (zoomStep == 1) {
            int dd = (int) ((tile.col << (8 + sd)) - Math.round(tspX));
            int dd2 = (int) ((tile.row << (8 + sd)) - Math.round(tspY));
            int ddd = ((sd < 0) ?
                    (256 >> -sd)
                    :
                    (256 << sd));

            tile.drawAligned(dd, dd2, ddd, viewHeight);
            if (wrapX) {
                int i = 1;
                // Extra copies one zoomed image width apart, to the right while they still start
                // inside the view.
                float wrappingOffsetX = imageWidth * zoom;
                while (dd + i * wrappingOffsetX < viewWidth) {
                    tile.draw(dd + i * wrappingOffsetX, dd2, ddd, viewHeight);
                    i++;
                }
                i = 1;
                // Copies to the left while their right edge, at dd - i * width + ddd, is still
                // right of 0.
                while (dd - i * wrappingOffsetX > -ddd) {
                    tile.draw(dd - i * wrappingOffsetX, dd2, ddd, viewHeight);
                    i++;
                }
            }
        } else {
            // Same layout scaled by zoomStep; e.g. col 3, sd 0, zoomStep 0.8 gives x = 768 * 0.8 -
            // tspX = 614.4 - tspX and width 204.8.
            float dd = (float) ((tile.col << (8 + sd)) * (double) zoomStep - Math.round(tspX));
            float dd2 = (float) ((tile.row << (8 + sd)) * (double) zoomStep - Math.round(tspY));
            float ddd = ((sd < 0) ?
                    (256 >> -sd) * zoomStep
                    :
                    (256 << sd) * zoomStep);
            tile.draw(dd, dd2, ddd, viewHeight);
            if (wrapX) {
                int i = 1;
                float wrappingOffsetX = imageWidth * zoom;
                while (dd + i * wrappingOffsetX < viewWidth) {
                    tile.draw(dd + i * wrappingOffsetX, dd2, ddd, viewHeight);
                    i++;
                }
                i = 1;
                while (dd - i * wrappingOffsetX > -ddd) {
                    tile.draw(dd - i * wrappingOffsetX, dd2, ddd, viewHeight);
                    i++;
                }
            }
        }
    }

    /**
     * True while either animation has started and not yet ended; used to ignore flings during
     * animations.
     */
    private boolean isAnimating() {
        return (zoomAnimation.hasStarted() && !zoomAnimation.hasEnded()) ||
                (scrollAnimation.hasStarted() && !scrollAnimation.hasEnded());
    }

    private void onTileReady(Tile tile) {
        // Runs from the source's listener; it only asks for a frame, and drawFrame picks the tile
        // up from the cache.
        requestFrame();
    }

    // Returns the nearest ready tile at this or a coarser level, falling back to the top level.
    private Tile getTile(int tx, int ty, int level) {
        // Each step up a level halves the indices, e.g. (5, 3) at level 0 becomes (2, 1) at level
        // 1 and (1, 0) at level 2. Only levels below maxLevel are looked up in tileCache.
        for (int lv = level; lv < maxLevel; ++lv) {
            Tile tile = (Tile) tileCache.get(tx, ty, lv);
            if (tile != null) {
                if (tile.ready)
                    return tile;
            }

            tx >>= 1;
            ty >>= 1;
        }

        // Capacity is the number of maxLevel tiles plus a border of two, capped at 20; e.g.
        // 5000x3000 with maxLevel 3 gives (2 + 2) * (1 + 2) = 12.
        if (overflowCache == null) {
            int ww = imageWidth / (256 << maxLevel);
            int hh = imageHeight / (256 << maxLevel);
            ww += 2;
            hh += 2;
            overflowCache = new TileCache(Math.min(20, (ww * hh)));
        }
        // The maxLevel tile is created and requested on first use and is returned even when not
        // ready; drawFrame then draws the placeholder for it.
        Tile tile = (Tile) overflowCache.get(tx, ty, maxLevel);
        if (tile == null) {
            tile = new Tile(gl, tx, ty, maxLevel);
            tile.setFallback(null);
            overflowCache.put(tx, ty, maxLevel, tile);
        }
        if (!tile.ready) {
            source.requestTile(tile);
        }
        return tile;
    }

    /**
     * Built once per source or GL reset (setTileSource and releaseResources clear it): a 256x256
     * bitmap with a solid fill and dashed grid lines every 16 px.
     */
    private Tile getEmptyTile() {
        if (emptyTile != null) {
            return emptyTile;
        }
        final int TILE_SIZE = 256;
        final int CELL_SIZE = 16;
        Bitmap bitmap = Bitmap.createBitmap(TILE_SIZE, TILE_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFDED7D6);
        canvas.drawRect(0.0f, 0.0f, TILE_SIZE, TILE_SIZE, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.0f);
        paint.setPathEffect(new DashPathEffect(new float[]{1, 1}, 0));
        paint.setColor(0xFFC6BEBD);
        for (int i = 0; i < TILE_SIZE; i += CELL_SIZE) {
            canvas.drawLine(0.0f, (float) i, TILE_SIZE, (float) i, paint);
            canvas.drawLine((float) i, 0.0f, (float) i, TILE_SIZE, paint);
        }

        // Created at level maxLevel + 1, above any real level; drawFrame rewrites its col, row and
        // level before each use.
        emptyTile = new Tile(gl, 0, 0, maxLevel + 1);
        emptyTile.setFallback(null);
        emptyTile.setBitmap(bitmap);
        return emptyTile;
    }

    protected boolean getFingerIsDown() {
        return fingerDown;
    }

    protected void setFingerIsDown(boolean down) {
        fingerDown = down;
    }

    /**
     * Stores a new position and calls onPositionChanged only when a value actually changes, so
     * repeated identical updates cause no callbacks.
     */
    protected void setScroll(double aScrollX, double aScrollY) {
        if (scrollX != aScrollX || scrollY != aScrollY) {
            scrollX = aScrollX;
            scrollY = aScrollY;
            onPositionChanged();
        }
    }

    /**
     * Wraps or clamps the destination with the same rules as dragging, then animates to it over
     * 300 ms; drawFrame advances the animation.
     */
    public void animateScrollTo(double destinationX, double destinationY) {
        double x = destinationX;
        if (!wrapX) {
            x = Math.max(0, Math.min(destinationX, maxScrollX));
        } else {
            x = wrapScrollX(x);
        }
        double y = Math.max(0, Math.min(destinationY, maxScrollY));

        scrollAnimation.setDuration(300);
        scrollAnimation.startScrollAnimation((float) scrollX, (float) scrollY, (float) x, (float) y);
        redraw();
    }

    /**
     * The zoom is clamped to [minZoom, maxZoom], then doubled into zoomStep once per level until
     * it reaches 0.55 or maxLevel is hit.
     */
    protected void applyZoom(float zoomFactor) {
        zoom = Math.min(Math.max(zoomFactor, minZoom), maxZoom);

        zoomLevel = 0;
        zoomStep = zoom;
        // Levels below minLevel are never used, so zoomStep is doubled up to minLevel first,
        // whatever the zoom.
        while (zoomLevel < minLevel) {
            zoomStep *= 2.0f;
            ++zoomLevel;
        }

        // E.g. zoom 0.2 with levels 0..3: 0.2 becomes 0.4 at level 1 and 0.8 at level 2, so tiles
        // are drawn at 0.8 of their pixel size.
        while (zoomStep < 0.55f && zoomLevel < maxLevel) {
            zoomStep *= 2.0f;
            ++zoomLevel;
        }

        // Keep the focus point at the same screen position
        float tspX = Math.max((viewWidth - imageWidth * zoom) * 0.5f, getMarginLeft());
        float tspY = Math.max((viewHeight - imageHeight * zoom) * 0.5f, getMarginTop());
        // Solves tspX - scrollX + focusWorldX * zoom = focusX for scrollX; e.g. world x 400, zoom
        // 2, focusX 360, tspX 0 give scrollX 440.
        setScroll(focusWorldX * zoom - (focusX - tspX), focusWorldY * zoom - (focusY - tspY));

        // Runs after the scroll is set, so the new limits clamp or wrap the position computed from
        // the focus.
        updateLimits();

        // When a zoom controller exists, its zoom-in and zoom-out buttons are disabled at maxZoom
        // and minZoom.
        if (zoomController != null) {
            zoomController.setZoomInEnabled(zoom < maxZoom);
            zoomController.setZoomOutEnabled(zoom > minZoom);
        }
        Debug.log("  changeZoomFactor zoomFactor:" + zoom +
                " z:" + zoomLevel + " f:" + zoomStep);
    }

    /**
     * Zooms immediately so that image point (atX, atY) sits at the view centre; the zoom is raised
     * to at least minZoom.
     */
    public void setZoomAt(float zoomFactor, float atX, float atY) {
        zoom = Math.max(minZoom, zoomFactor);
        focusX = viewWidth / 2;
        focusY = viewHeight / 2;
        focusWorldX = atX;
        focusWorldY = atY;
        applyZoom(zoom);
    }

    /**
     * Zooms toward the next power of two. Zooming in with maxLevel 3 tests 0.25, 0.5, 1, 2 and
     * picks the first above oldZoom / 0.8, e.g. 0.3 goes to 0.5. Zooming out picks the first power
     * below oldZoom / 1.25, e.g. 0.5 goes to 0.25.
     */
    public void animateZoomStep(boolean zoomIn) {
        float oldZoom = zoom;
        float newZoom;
        if (zoomIn) {
            newZoom = maxZoom;
            double fl = Math.pow(0.5, maxLevel);
            while (fl < maxZoom) {
                fl *= 2;
                if (oldZoom < 0.8f * fl) {
                    newZoom = (float) fl;
                    break;
                }
            }
        } else {
            newZoom = minZoom;
            double fl = 1.0f;
            while (fl < maxZoom)
                fl *= 2;
            while (fl > minZoom) {
                fl /= 2;
                if (oldZoom > 1.25f * fl) {
                    newZoom = (float) fl;
                    break;
                }
            }
        }

        zoomAnimation.setDuration(300);
        // The target is clamped again, since a power of two may fall outside [minZoom, maxZoom];
        // focus fields set by the caller decide which point stays fixed.
        zoomAnimation.startZoomAnimation(zoom, Math.min(Math.max(newZoom, minZoom), maxZoom));
        redraw();
    }

    @Override
    public void onGlSurfaceChanged(int w, int h) {
        // The image point at the old centre is captured before the size changes, so applyZoom
        // keeps it centred in the resized view.
        focusWorldX = screenToWorldX(viewWidth / 2);
        focusWorldY = screenToWorldY(viewHeight / 2);

        viewWidth = w;
        viewHeight = h;
        focusX = w / 2;
        focusY = h / 2;
        // Fit zoom for the new size; applyZoom clamps the current zoom to it and recomputes the
        // scroll limits.
        minZoom = Math.min(w / (float) imageWidth, h / (float) imageHeight);
        applyZoom(zoom);

        Debug.log("size changed " + w + "x" + h + " zoom " + zoom + " limits " +
                maxScrollX + "x" + maxScrollY);
        beginGl();
        gl.glViewport(0, 0, w, h);
        checkGlError(gl, "glViewport");
        endGl();
        redraw();
    }

    /**
     * Sets the fixed GL state that drawing relies on: no lighting, flat shading, textures on and
     * blending on.
     */
    @Override
    public boolean onGlSurfaceCreated(GL11 gl) {
        Debug.log("Enter onSurfaceCreated");

        if (disableDither)
            gl.glDisable(GL11.GL_DITHER);
        else
            gl.glEnable(GL11.GL_DITHER);

        gl.glHint(GL11.GL_PERSPECTIVE_CORRECTION_HINT, GL11.GL_NICEST);

        gl.glClearColor(0, 0, 0, 1);
        gl.glShadeModel(GL11.GL_FLAT);

        gl.glDisable(GL11.GL_LIGHTING);

        gl.glEnable(GL11.GL_BLEND);
        // Source colour added in full over (1 - source alpha) of the destination, i.e. blending
        // for premultiplied-alpha colours.
        gl.glBlendFunc(GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);

        gl.glEnable(GL11.GL_TEXTURE_2D);
        // Texels replace the fragment colour, so the current glColor does not tint tiles.
        gl.glTexEnvf(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_REPLACE);

        // Clears the tile cache and resets the tile id counter, as releaseResources does.
        Debug.count = 0;
        tileCache.clear();
        Tile.nextId = 0;
        return true;
    }

    /**
     * Image x to screen x: centring or margin offset, minus scroll, plus x scaled by zoom; with
     * wrapping the result is folded into [0, imageWidth * zoom).
     */
    protected float tileScreenX(double pos) {
        double r = (ZoomableTileView.this.viewWidth -
                ((double) imageWidth) * zoom) * 0.5;
        double screenX = Math.max(r, getMarginLeft()) - scrollX + pos * zoom;
        if (wrapX) {
            return (float) wrapScrollX(screenX);
        }
        return (float) screenX;
    }
    protected float tileScreenY(double pos) {
        double r = (ZoomableTileView.this.viewHeight -
                ((double) imageHeight) * zoom) * 0.5;
        // Same mapping vertically, without wrapping.
        return (float)(Math.max(r, getMarginTop()) - scrollY + pos * zoom);
    }

    /**
     * Inverse of tileScreenX, without wrapping; e.g. screen x 360 with offset 0, scrollX 440 and
     * zoom 2 gives image x 400.
     */
    protected double screenToWorldX(float screenX) {
        double r = (ZoomableTileView.this.viewWidth -
                ((double) imageWidth) * zoom) * 0.5;
        return (double)(screenX - Math.max(r, getMarginLeft()) + scrollX) / zoom;
    }
    protected double screenToWorldY(float screenY) {
        double r = (ZoomableTileView.this.viewHeight -
                ((double) imageHeight) * zoom) * 0.5;
        return (double)(screenY - Math.max(r, getMarginTop()) + scrollY) / zoom;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Hides the zoom buttons when the view leaves the window.
        if (zoomController != null)
            zoomController.setVisible(false);
    }

    /**
     * All four margins default to 0; they feed the centring offsets, the visible tile range and
     * the scroll limits.
     */
    public int getMarginLeft() {
        return 0;
    }

    public int getMarginTop() {
        return 0;
    }

    public int getMarginRight() {
        return 0;
    }

    public int getMarginBottom() {
        return 0;
    }

    public float getZoom() {
        return zoom;
    }

    protected abstract void onLongPressed(MotionEvent event);

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    /**
     * The tapped image point becomes the fixed point of the zoom. At maxZoom the zoom animates
     * back to 1 (maxZoom at most 2) or to 2; otherwise it goes one step in.
     */
    @Override
    public boolean onDoubleTap(MotionEvent e) {
        focusWorldX = screenToWorldX((int) e.getX());
        focusWorldY = screenToWorldY((int) e.getY());

        if (zoom == maxZoom) {
            zoomAnimation.setDuration(300);
            int desiredZoom = (maxZoom <= 2.0f) ? 1 : 2;
            zoomAnimation.startZoomAnimation(zoom, Math.min(Math.max(desiredZoom, minZoom), maxZoom));
            redraw();
        } else {
            animateZoomStep(true);
        }
        return true;
    }

    /**
     * The gesture detector sees every event first, so drags, flings, long presses and double taps
     * are handled there; pinches and pointer bookkeeping are handled here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        int x = (int) event.getX();
        int y = (int) event.getY();

        int ptrCount = PointerUtils.pointerCount(event);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (zoomController != null)
                    zoomController.setVisible(true);
                onTouchDown(x, y, event);
                break;
            case MotionEvent.ACTION_MOVE:
                // The first single-finger move after a pinch moves the focus to the remaining
                // finger and clears skipFling.
                if (ptrCount == 1) {
                    if (skipFling) {
                        velocityTracker.clear();
                        focusX = x;
                        focusY = y;
                        skipFling = false;
                    }
                    onTouchMove(x, y, event);
                } else if (ptrCount == 2) {
                    int x2 = (int) PointerUtils.pointerX(event, 1);
                    int y2 = (int) PointerUtils.pointerY(event, 1);

                    int zoomDistance = chebyshevDistance(x, y, x2, y2);
                    // The base ratio is taken once per pinch, if ACTION_POINTER_DOWN did not
                    // already set it.
                    if (pinchBaseZoom == 0) {
                        pinchBaseZoom = zoom / (float) zoomDistance;
                    }
                    focusX = (x + x2) / 2;
                    focusY = (y + y2) / 2;
                    focusWorldX = screenToWorldX(focusX);
                    focusWorldY = screenToWorldY(focusY);


                    // Zoom scales linearly with finger distance: at zoom 1 with fingers 200 px
                    // apart, spreading to 300 px gives 1.5, clamped to [minZoom, maxZoom].
                    float newZoom = Math.max(Math.min((pinchBaseZoom * zoomDistance), maxZoom), minZoom);
                    if (newZoom != zoom) {
                        applyZoom(newZoom);
                        redraw();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                onTouchUp(x, y, event);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting one of two fingers marks the next fling for skipping.
                if (ptrCount == 2)
                    skipFling = true;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger starts a pinch: the current zoom becomes the ratio's base for
                // the opening finger distance.
                if (ptrCount == 2) {
                    int zoomDistance = chebyshevDistance(x, y,
                            (int) PointerUtils.pointerX(event, 1),
                            (int) PointerUtils.pointerY(event, 1));
                    pinchBaseZoom = zoom / (float) zoomDistance;
                }
                break;
        }

        // Any pointer count other than two ends the pinch; during a pinch the velocity samples are
        // cleared.
        if (ptrCount != 2) {
            pinchBaseZoom = 0;
        } else {
            velocityTracker.clear();
        }
        return true;
    }

    /**
     * Folds x into [0, imageWidth * zoom); e.g. width 1000 at zoom 0.5 maps -120 to 380 and 1230
     * to 230.
     */
    public double wrapScrollX(double sx) {
        while (sx < 0)
            sx += imageWidth * zoom;
        return sx % (imageWidth * zoom);
    }

    /**
     * Maximum scroll is the zoomed image size minus the view size plus both margins, but at least
     * 0; e.g. 2000 px at zoom 0.5 in a 720 px view gives 280.
     */
    protected void updateLimits() {
        float imgW = imageWidth * zoom;
        float imgH = imageHeight * zoom;
        maxScrollX = Math.max(imgW - viewWidth + getMarginLeft() + getMarginRight(), 0);
        maxScrollY = Math.max(imgH - viewHeight + getMarginTop() + getMarginBottom(), 0);

        if (wrapX) {
            // Reapplies wrapping or clamping to the current position under the new limits.
            setScroll(wrapScrollX(scrollX), Math.max(Math.min(scrollY, maxScrollY), 0));
        } else {
            setScroll(Math.max(Math.min(scrollX, maxScrollX), 0), Math.max(Math.min(scrollY, maxScrollY), 0));
        }

        Debug.log("updateMaxPos maxPos: " + maxScrollX + "x" + maxScrollY + " " +
                imgW + "x" + imgH + " " + viewWidth + "x" + viewHeight + " " + zoom + " " + zoom + " " +
                imageWidth + "x" + imageHeight);
    }

    /**
     * Zoom-button callback: keeps the view centre fixed and takes one animateZoomStep.
     */
    @Override
    public void onZoom(boolean zoomIn) {
        focusX = viewWidth / 2;
        focusY = viewHeight / 2;
        focusWorldX = screenToWorldX(viewWidth / 2);
        focusWorldY = screenToWorldY(viewHeight / 2);
        animateZoomStep(zoomIn);
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        // Implement when needed.
    }

    /**
     * Animation driven by drawFrame through getTransformation rather than by a view; each step
     * calls applyZoom with the interpolated zoom.
     */
    class ZoomAnimation extends Animation {
        protected float fromZoom;
        protected float toZoom;

        ZoomAnimation() {
            setDuration(1000);
        }

        public void startZoomAnimation(float fromZoom, float toZoom) {
            this.fromZoom = fromZoom;
            this.toZoom = toZoom;
            start();
            // The first getTransformation call after start fixes the start time and applies the
            // starting value at once.
            getTransformation(AnimationUtils.currentAnimationTimeMillis(), null);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Moves from fromZoom to toZoom as interpolatedTime goes from 0 to 1; applyZoom clamps
            // the result and keeps the focus point fixed.
            applyZoom(fromZoom + (toZoom - fromZoom) * interpolatedTime);
        }
    }

    /**
     * Animates the scroll position the same way; drawFrame advances it only in frames with no zoom
     * animation running.
     */
    class ScrollAnimation extends Animation {
        protected float fromX;
        protected float fromY;
        protected float toX;
        protected float toY;

        ScrollAnimation() {
            setDuration(1000);
        }

        public void startScrollAnimation(float fromX, float fromY, float toX, float toY) {
            this.fromX = fromX;
            this.fromY = fromY;
            this.toX = toX;
            this.toY = toY;
            start();
            getTransformation(AnimationUtils.currentAnimationTimeMillis(), null);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Interpolated values go straight to setScroll without wrapping or clamping, since
            // animateScrollTo already checked the target.
            setScroll(
                    (fromX + (toX - fromX) * interpolatedTime),
                    (fromY + (toY - fromY) * interpolatedTime));
        }
    }

}
