/*
 * Feeds tiles to the BitmapServer base from image files whose paths MapInfo.tilePath builds from
 * column, row and level. The available levels are found by probing for the (0, 0) tile file at
 * levels 0 through 3.
 */
package com.sylatra;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.veltazo.BitmapServer;
import com.veltazo.Tile;

import java.io.File;

public class TileBitmapServer extends BitmapServer {

    final MapInfo owner;

    public TileBitmapServer(MapInfo mapData) {
        super(mapData.getStoragePath());
        owner = mapData;
    }

    @Override
    public int getLevelCount() {
        // Returns the highest level whose (0, 0) tile exists: files at levels 0 to 2 give 2, and
        // no files give 0.
        for (int i = 3; i >= 0; i--) {
            File file = new File(owner.tilePath(0, 0, i));
            if (file.exists()) return i;
        }
        return 0;
    }

    @Override
    public int getMinLevel() {
        // Returns the lowest level whose (0, 0) tile exists, or 3 when none does.
        for (int i = 0; i <= 3; i++) {
            File file = new File(owner.tilePath(0, 0, i));
            if (file.exists()) return i;
        }
        return 3;
    }

    @Override
    public void drawTile(Tile tile) {
        // A missing or undecodable file leaves the tile undrawn. The decoded bitmap is recycled
        // right after drawBitmap returns.
        Bitmap bitmap = BitmapFactory.decodeFile(owner.tilePath(tile.x, tile.y, tile.level));
        if (bitmap != null) {
            tile.drawBitmap(bitmap);
            bitmap.recycle();
        }
    }

    @Override
    public void releaseLevels() {
        super.releaseLevels();
    }
}
