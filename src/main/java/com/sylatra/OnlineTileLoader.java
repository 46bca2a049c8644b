/*
 * Downloads map tiles on one background thread, writes each tile to a file path and tells a
 * listener whether it succeeded. Callers enqueue a list of source URLs plus a target path. The map
 * of pending requests, keyed by path, is both the lock and the wake-up signal for the worker. The
 * worker takes the oldest entry, fetches it and removes it only when done. A single URL is copied
 * straight to the file, while several are drawn over each other into one PNG.
 */
package com.sylatra;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.veltazo.Tile;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OnlineTileLoader {

    public interface TileListener {
        /**
         * The Tile object given to enqueue is handed back unchanged, so the caller can match the
         * result to its request.
         */
        void onTileDownloaded(String path, Tile callback);

        void onTileFailed(String path, Tile callback);
    }

    private static class TileRequest {
        final List urls;
        final String path;
        final Tile callback;

        TileRequest(List _urls, String _path, Tile _callback) {
            urls = _urls;
            path = _path;
            callback = _callback;
        }
    }

    /**
     * Holds pending requests, not downloaded tiles. With access order and no get calls, iteration
     * follows insertion order. Once there are more than capacity entries, the eldest pending
     * request is dropped without any listener call.
     */
    private static class LruTileCache extends LinkedHashMap {
        private final int capacity;

        LruTileCache(int capacity) {
            super(capacity, 0.75f, true); // true = access-order (LRU)
            this.capacity = capacity;
        }

        @Override
        protected boolean removeEldestEntry(Map.Entry eldest) {
            return size() > capacity;
        }
    }

    private final TileListener listener;
    private final DownloadThread worker;
    private final LruTileCache cache;

    /**
     * The worker is started last, after every field it reads has been assigned.
     */
    OnlineTileLoader(TileListener _listener) {
        worker = new DownloadThread();
        cache = new LruTileCache(64);
        listener = _listener;
        worker.start();
    }

    private void processRequest(TileRequest request) throws IOException {
        // On failure the partly written file is deleted and the listener is told before the
        // exception reaches the worker.
        try {
            fetchTile(request.urls, request.path);
        } catch (IOException e) {
            FileUtils.deletePath(request.path);
            listener.onTileFailed(request.path, request.callback);
            throw e;
        }
        listener.onTileDownloaded(request.path, request.callback);
    }

    static void fetchTile(List urls, String path) throws IOException {
        SylatraLog.logDebug("OnlineTileLoader", "downloadTile: " + path);

        // An empty list takes the else branch and writes a fully transparent 256x256 PNG.
        if (urls.size() == 1) {
            // Fast path: single URL — stream directly to file, no bitmap allocation
            BufferedOutputStream out = null;
            try {
                out = new BufferedOutputStream(new FileOutputStream(path));
                streamTile((String) urls.get(0), out);
            } finally {
                FileUtils.close(out);
            }
        } else {
            // Multiple URLs: draw the tiles on top of each other into one bitmap
            Bitmap compositeBitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
            Canvas compositeCanvas = new Canvas(compositeBitmap);
            Paint p = new Paint();

            for (Iterator iterator = urls.iterator(); iterator.hasNext(); ) {
                String url = (String) iterator.next();
                ByteArrayOutputStream buffer = null;
                try {
                    buffer = new ByteArrayOutputStream();
                    streamTile(url, buffer);

                    byte[] data = buffer.toByteArray();
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    if (bitmap != null) {
                        compositeCanvas.drawBitmap(bitmap, 0.0f, 0.0f, p);
                        bitmap.recycle();
                    }
                } finally {
                    FileUtils.close(buffer);
                }
            }

            BufferedOutputStream out = null;
            try {
                out = new BufferedOutputStream(new FileOutputStream(path));
                // PNG is lossless, so the quality argument 100 has no effect on the output.
                compositeBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                FileUtils.close(out);
            }
            compositeBitmap.recycle();
        }
    }

    private static void streamTile(String url, OutputStream out) throws IOException {
        SylatraLog.logDebug("OnlineTileLoader", "downloadTile: from " + url);
        HttpURLConnection connection = (HttpURLConnection) new URL(HttpDownloader.toHttps(url)).openConnection();
        // Tighter limits than HttpDownloader: 5 s to connect and 15 s to read.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(15000);
        connection.setRequestProperty("User-Agent", AppContext.instance.getToken());
        connection.connect();
        int status = connection.getResponseCode();
        if (status == HttpURLConnection.HTTP_OK) {
            InputStream in = null;
            try {
                in = connection.getInputStream();
                byte[] buffer = new byte[1024];
                while (true) {
                    int n = in.read(buffer);
                    // A read of -1 marks the end of the stream.
                    if (n <= 0) {
                        break;
                    }
                    out.write(buffer, 0, n);
                }
            } finally {
                FileUtils.close(in);
                connection.disconnect();
            }
        } else {
            // A non-200 status writes nothing and raises an IOException naming the status and the
            // URL.
            connection.disconnect();
            throw new IOException("HTTP error " + status + " for " + url);
        }
    }

    void clearCache() {
        synchronized (cache) {
            cache.clear();
        }
    }

    /**
     * A path that is already pending is ignored, so repeated requests for a tile while it is
     * queued or downloading cause one fetch. notifyAll wakes the worker if it is waiting.
     */
    void enqueue(List urls, String path, Tile callback) {
        TileRequest request = new TileRequest(urls, path, callback);
        synchronized (cache) {
            if (!cache.containsKey(path)) {
                cache.put(path, request);
                cache.notifyAll();
            }
        }
    }

    class DownloadThread extends Thread {
        @Override
        public void run() {
            while (true) {
                try {
                    synchronized (cache) {
                        // A single check rather than a loop; a spurious wake-up falls through to
                        // the size checks below.
                        if (cache.size() == 0) {
                            cache.wait();
                        }
                    }

                    if (cache.size() != 0) {
                        TileRequest request = null;
                        synchronized (cache) {
                            if (cache.size() != 0) {
                                // Takes the first entry, the oldest pending request, but leaves it
                                // in the map so enqueue keeps ignoring its path during the
                                // download.
                                request = (TileRequest) cache.values().iterator().next();
                            }
                        }

                        if (request != null) {
                            try {
                                processRequest(request);
                            } catch (IOException e) {
                                // A failed download drops every pending request, not only the one
                                // that failed.
                                synchronized (cache) {
                                    cache.clear();
                                }
                                SylatraLog.logErrorWithThrowable("OnlineTileLoader", "downloadTile: " + request.path, e);
                            }
                            synchronized (cache) {
                                // Removed after processing whether it succeeded or failed; after a
                                // failure the map is already empty.
                                cache.remove(request.path);
                            }
                        }
                    }

                    // The thread ends either here, between requests, or through
                    // InterruptedException while it is waiting.
                    if (Thread.interrupted()) {
                        return;
                    }
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
}
