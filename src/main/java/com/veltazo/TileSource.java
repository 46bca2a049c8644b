package com.veltazo;

import java.io.Closeable;

/**
 * Supplies the tiles of one image to ZoomableTileView and the pixels of each level to tile
 * generation. Level 0 is full size and each level up halves the image.
 *
 * Sources come in two generations of method names. The level set (getLevelCount, getMinLevel,
 * getMaxLevel, loadLevel, readPixels, drawTile, release) is what the view and tile generation
 * call; the zoom set (getMinZoom, getMaxZoom, hasZoomLevel, getPixels, loadTile, reset) is what
 * ZipTileServer implements. By default each level method falls through to its zoom counterpart,
 * with zoom numbered like level.
 */
public abstract class TileSource implements Closeable {

    public interface TileListener {
        /**
         * Called when a tile that requestTile could not fill at once has become available; it may
         * come from any thread. The view then asks for the tile again on its next frame.
         */
        void onTileReady(Tile tile);
    }

    /**
     * Image size in pixels at level 0.
     */
    public int width;
    public int height;

    protected String path;
    protected TileListener listener;

    public void setTileListener(TileListener listener) {
        this.listener = listener;
    }

    public int getLevelCount() {
        return getMaxZoom();
    }

    public int getMinLevel() {
        return getMinZoom();
    }

    /**
     * The coarsest level the view uses.
     */
    public int getMaxLevel() {
        return getLevelCount();
    }

    public int getHeight() {
        return height;
    }

    /**
     * Whether columns repeat around the image, as for a world map.
     */
    public boolean isWrapX() {
        return false;
    }

    /**
     * Pixels by which the tile grid is shifted left and up against the image.
     */
    public int getTileOverlapX() {
        return 0;
    }

    public int getTileOverlapY() {
        return 0;
    }

    /**
     * Called before the view asks for the tiles of a frame.
     */
    public void beginFrame() {
    }

    /**
     * Called after a frame with its first visible column and row and its level.
     */
    public void updateView(int tileX0, int tileY0, int level) {
    }

    /**
     * Fills the tile now if the source can; tile.ready tells the view whether it did. A source that
     * loads in the background overrides this and calls the listener later.
     */
    public void requestTile(Tile tile) {
        drawTile(tile);
    }

    public void drawTile(Tile tile) {
        loadTile(tile);
    }

    /**
     * Makes the level's pixels readable by readPixels. False when the level cannot be loaded.
     */
    public boolean loadLevel(int level) {
        return hasZoomLevel(level);
    }

    /**
     * Reads tile (tx, ty) of the level as 256 x 256 packed pixels.
     */
    public void readPixels(int tx, int ty, int level, int[] pixels) {
        getPixels(level, tx << 8, ty << 8, pixels);
    }

    /**
     * Frees the decoded levels.
     */
    public void release() {
        reset();
    }

    public void releaseLevels() {
        release();
    }

    public int getMinZoom() {
        return 0;
    }

    public int getMaxZoom() {
        return 0;
    }

    public boolean hasZoomLevel(int zoom) {
        return zoom >= getMinZoom() && zoom <= getMaxZoom();
    }

    /**
     * Reads the 256 x 256 pixels whose top left is (x0, y0) at the zoom.
     */
    public void getPixels(int zoom, int x0, int y0, int[] pixels) {
    }

    public void loadTile(Tile tile) {
    }

    public void reset() {
    }

    @Override
    public void close() {
    }
}
