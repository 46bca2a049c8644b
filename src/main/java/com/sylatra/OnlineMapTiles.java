package com.sylatra;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.veltazo.Tile;
import com.veltazo.TileSource;

import java.io.File;
import java.util.HashMap;
import java.util.List;

/**
 * Tile source of the online map. Engine level L is web zoom maxZoom - L of the current map type,
 * so level 0 is the whole world at maxZoom, 256 << maxZoom pixels wide, and columns wrap around.
 * A requested tile is drawn from the tile cache directory when its file is there. Otherwise the
 * layer URLs of the map type are queued on the OnlineTileLoader; once the file has arrived the
 * view is told, and it draws the tile from the file on its next frame.
 */
public class OnlineMapTiles extends TileSource implements OnlineTileLoader.TileListener {

    /**
     * Downloads go to the tile path plus this suffix and are renamed when complete, so a frame
     * never decodes a file that is still being written.
     */
    private static final String PART_SUFFIX = ".part";

    /**
     * After a failed download no new download is queued for this long. MapType.lastUpdate holds
     * the time of the failure; resetDownloadTimes clears it when the network comes back.
     */
    private static final long RETRY_DELAY = 60000;

    private final OnlineMapSource owner;
    private final OnlineTileLoader loader;

    /**
     * Per map type id: total bytes and number of downloaded tiles.
     */
    private final HashMap<Integer, long[]> tileSizes = new HashMap<>();

    public OnlineMapTiles(OnlineMapSource owner) {
        this.owner = owner;
        loader = new OnlineTileLoader(this);
    }

    @Override
    public boolean isWrapX() {
        return true;
    }

    @Override
    public int getMinLevel() {
        return 0;
    }

    @Override
    public int getMaxLevel() {
        return owner.current.maxZoom - owner.current.minZoom;
    }

    @Override
    public void requestTile(Tile tile) {
        OnlineMapSource.MapType type = owner.current;
        File file = new File(owner.getTileDir(), owner.tileFileName(tile.col, tile.row, tile.level));
        if (file.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            if (bitmap != null) {
                tile.setBitmap(bitmap);
                bitmap.recycle();
                return;
            }
            // A cached file that does not decode is fetched again.
            file.delete();
        }

        if (type.lastUpdate + RETRY_DELAY > System.currentTimeMillis())
            return;

        List urls = type.getTileUrls(type.maxZoom - tile.level, tile.col, tile.row);
        if (!urls.isEmpty())
            loader.enqueue(urls, file.getAbsolutePath() + PART_SUFFIX, tile);
    }

    @Override
    public void onTileDownloaded(String path, Tile callback) {
        File part = new File(path);
        File file = new File(path.substring(0, path.length() - PART_SUFFIX.length()));
        long length = part.length();
        if (!part.renameTo(file)) {
            part.delete();
            return;
        }

        synchronized (tileSizes) {
            long[] sizes = tileSizes.get(owner.current.id);
            if (sizes == null) {
                sizes = new long[2];
                tileSizes.put(owner.current.id, sizes);
            }
            sizes[0] += length;
            sizes[1]++;
        }

        if (listener != null)
            listener.onTileReady(callback);
    }

    @Override
    public void onTileFailed(String path, Tile callback) {
        owner.current.lastUpdate = System.currentTimeMillis();
    }

    /**
     * Average size in bytes of the tiles downloaded for the map type so far, 0 before the first.
     */
    public int averageTileSize(int mapTypeId) {
        synchronized (tileSizes) {
            long[] sizes = tileSizes.get(mapTypeId);
            if (sizes == null || sizes[1] == 0)
                return 0;
            return (int) (sizes[0] / sizes[1]);
        }
    }

    /**
     * The provider is reused across map types, so closing only drops the downloads still queued.
     */
    @Override
    public void close() {
        loader.clearCache();
    }
}
