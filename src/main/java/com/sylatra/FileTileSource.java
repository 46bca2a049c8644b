/*
 * Draws map tiles by decoding one image file per tile from paths that the owning map builds from
 * the tile's x, y and level. The number of zoom levels comes from the map's geoZMin and geoZMax.
 */
package com.sylatra;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.veltazo.Tile;

public class FileTileSource extends TileBitmapServer {
    public FileTileSource(MapInfo mapInfo) {
        super(mapInfo);
    }

    @Override
    public boolean loadLevel(int i) {
        return false;
    }

    @Override
    public int getMinLevel() {
        return 0;
    }

    @Override
    public int getMaxLevel() {
        // Levels count from zero, so geoZMin 10 and geoZMax 16 give a maximum level of 6.
        return owner.getInfo().geoZMax - owner.getInfo().geoZMin;
    }

    @Override
    public int getHeight() {
        return owner.getInfo().sizeY;
    }

    @Override
    public void readPixels(int tx, int ty, int level, int[] pixels) {
    }

    @Override
    public int getLevelCount() {
        return owner.getInfo().geoZMax - owner.getInfo().geoZMin;
    }

    @Override
    public void drawTile(Tile tile) {

        // decodeFile returns null when the file is missing or cannot be decoded, and the tile is
        // then left as it was.
        Bitmap bitmap = BitmapFactory.decodeFile(owner.tilePath(tile.x, tile.y, tile.level));
        if (bitmap != null){
            tile.drawBitmap(bitmap);
            // The bitmap is recycled as soon as drawBitmap returns, which frees its pixel memory
            // for each tile.
            bitmap.recycle();
        }
    }

    @Override
    public void releaseLevels() {
        super.releaseLevels();
    }
}
