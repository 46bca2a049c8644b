/*
 * Serves map tiles from a zip archive whose entries are JPEG images named zoom_x_y.jpg. The
 * constructor opens the archive and copies the map size from the map info. loadTile decodes the
 * matching entry into the tile, padding any image narrower or shorter than 256 pixels onto a 256
 * by 256 bitmap. The zoom range is found by probing for each level's top-left tile.
 */
package com.sylatra;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.veltazo.Tile;
import com.veltazo.TileSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipTileServer extends TileSource {

    private final ZipFile zipFile;

    public ZipTileServer(MapInfo map) throws IOException {
        zipFile = new ZipFile(map.getTempFile(), ZipFile.OPEN_READ);

        width = map.getInfo().sizeX;
        height = map.getInfo().sizeY;
    }

    @Override
    public void loadTile(Tile tile) {
        // For example, zoom 3, x 5, y 2 reads entry 3_5_2.jpg; a missing entry leaves the tile
        // unchanged.
        ZipEntry entry = zipFile.getEntry(tile.zoom + "_" + tile.x + "_" + tile.y + ".jpg");
        if (entry != null) {
            try {
                InputStream inputStream = zipFile.getInputStream(entry);
                BitmapFactory.Options opts = new BitmapFactory.Options();
                Bitmap img = BitmapFactory.decodeStream(inputStream, null, opts);
                inputStream.close();
                if (img != null) {
                    // The smaller image is drawn at the top-left corner, and the rest of the
                    // padded bitmap is left unfilled.
                    if (opts.outHeight < 256 || opts.outWidth < 256) {
                        // pad tile images smaller than 256x256
                        Bitmap nimg = Bitmap.createBitmap(256, 256, img.getConfig());
                        Canvas c = new Canvas(nimg);
                        c.drawBitmap(img, 0, 0, null);
                        tile.setBitmap(nimg);
                        nimg.recycle();
                    } else {
                        tile.setBitmap(img);
                    }
                    img.recycle();
                }
            } catch (IOException e) {
                SylatraLog.logWarningWithThrowable("MapTileServerCompressed", "failed to init tile", e);
            }
        }
    }

    @Override
    public int getMinZoom() {
        // Checks levels 0 through 16 for a 0_0 tile, and the first one found is the minimum; for
        // example, entries 2_0_0 and 5_0_0 give 2. With no such entry the result is 0.
        for (int i = 0; i <= 16; ++i) {
            if (zipFile.getEntry(i + "_" + 0 + "_" + 0 + ".jpg") != null) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public int getMaxZoom() {
        // The same probe run from 16 downwards, so the example above gives 5.
        for (int i = 16; i >= 0; --i) {
            if (zipFile.getEntry(i + "_" + 0 + "_" + 0 + ".jpg") != null) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public void close() {
        // Closes the archive; loadTile and the zoom probes read from it, so they need it open.
        FileUtils.close(zipFile);
    }

    @Override
    public boolean hasZoomLevel(int zoom) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void getPixels(int zoom, int x0, int y0, int[] px) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void reset() {
    }

}
