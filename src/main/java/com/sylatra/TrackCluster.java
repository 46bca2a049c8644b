/*
 * Snaps this deque's points onto a map and stores the thinned result as a vertex buffer. simplify
 * sizes a PathBuffer from the current point count, keeps each snapped point that moved far enough,
 * then empties the deque.
 */
package com.sylatra;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class TrackCluster extends LinkedDeque {

    class PathBuffer {
        protected final FloatBuffer vertices;
        protected final int offsetX;
        protected final int offsetY;
        protected int count;

        PathBuffer(int offsetX, int offsetY) {
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            // Holds two 4-byte floats for every point present now, so the buffer must be created
            // before clear().
            ByteBuffer byteBuffer = ByteBuffer.allocateDirect(size() * 8);
            byteBuffer.order(ByteOrder.nativeOrder());
            vertices = byteBuffer.asFloatBuffer();
        }

        void add(MapInfo.MapPoint point) {
            // Writes at absolute index 2*count, doubling coordinates, shifting by the map size and
            // flipping y; x=5 with offsetX=100 gives -90.
            vertices.put (2 * count, (float)point.x * 2 - offsetX);
            vertices.put (2 * count + 1, -(float)point.y * 2 + offsetY);
            count ++;
        }
    }

    public int vertexCount;
    public PathBuffer buffer;

    public void simplify(MapInfo mapData) {
        buffer = new PathBuffer(mapData.getInfo().sizeX, mapData.getInfo().sizeY);
        MapInfo.MapPoint previousPoint = new MapInfo.MapPoint(0, 0);
        for (Point2D point: this) {
            double before_x = previousPoint.x;
            double before_y = previousPoint.y;
            mapData.findNearest(point.x, point.y, previousPoint);
            double after_x = previousPoint.x;
            double after_y = previousPoint.y;
            // Keeps a point only if the snapped position moved more than 8 units, squared distance
            // above 64; (10,10) to (10,20) gives 100, kept.
            if ((before_x - after_x) * (before_x - after_x) +
                    (before_y - after_y) * (before_y - after_y) > 64) {
                buffer.add(previousPoint);
            }
        }
        clear();
    }
}
