/*
 * Loads a rectangular grid of 16-bit elevation samples from the first entry of a zip archive, then
 * traces contour lines and answers point lookups from it. load fills gridPerDegree, the inclusive
 * index bounds and the row-major elevations array, and buildContours and elevationAt read that
 * state, so load must succeed first. buildContours estimates terrain roughness and picks a contour
 * interval from that. It then walks every grid cell with a per-cell tracer that adds
 * level-crossing segments to a TrackSegmentList. elevationAt bilinearly interpolates the four
 * samples around a coordinate, and the value -0x8000 marks a missing sample throughout.
 */
package com.sylatra;

import android.location.Location;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import lombok.SneakyThrows;

import net.lingala.zip4j.exception.ZipException;

import errors.MapError;

import net.lingala.zip4j.core.ZipFile;

import net.lingala.zip4j.io.ZipInputStream;

import net.lingala.zip4j.model.FileHeader;

public class ElevationGrid {

    /**
     * Candidate intervals in feet, finest first; buildContours takes the first entry whose
     * estimated line count passes its limits.
     */
    static ContourInterval[] feetSpacings = {
        new ContourInterval(20, 100),
        new ContourInterval(50, 200),
        new ContourInterval(100, 500),
        new ContourInterval(200, 1000),
        new ContourInterval(500, 1000),
        new ContourInterval(1000, 1000),};

    /**
     * Candidate intervals in meters, finest first, chosen the same way as the feet list.
     */
    static ContourInterval[] metricSpacings = {
        new ContourInterval(10, 50),
        new ContourInterval(20, 100),
        new ContourInterval(50, 200),
        new ContourInterval(100, 500),
        new ContourInterval(200, 1000),
        new ContourInterval(500, 1000),
        new ContourInterval(1000, 1000),};

    /**
     * Samples per degree; columns count from longitude -180 and rows from latitude -90, and
     * minX..maxX and minY..maxY are inclusive, so a row holds maxX - minX + 1 samples.
     */
    int gridPerDegree;
    int minX, maxX, minY, maxY;
    short[] elevations;

    static class ContourInterval {

        int spacing;
        int maxLength;

        ContourInterval(int spacing, int maxLength) {
            this.spacing = spacing;
            this.maxLength = maxLength;
        }
    }

    /**
     * Sums, over every deltaPixels-th sample, the absolute difference to the sample deltaPixels
     * below plus the one deltaPixels to the right, skipping points where any of the four corners
     * is missing. For example, aa=100, ab=130 and ba=90 add 30 + 10 = 40.
     */
    private long sumVariation(int deltaPixels) {

        int width = (maxX - minX + 1);
        long va = 0;

        // Stopping deltaPixels short of maxX and maxY keeps bx and the lower row inside the grid.
        for (int x = minX; x <= maxX - deltaPixels; x += deltaPixels) {
            int ax = x - minX;
            int bx = x - minX + deltaPixels;

            for (int y = minY; y <= maxY - deltaPixels; y += deltaPixels) {

                int ay = y - minY;
                short aa = elevations[ay * width + ax];
                short ba = elevations[ay * width + bx];
                short ab = elevations[(ay + deltaPixels) * width + ax];
                short bb = elevations[(ay + deltaPixels) * width + bx];

                if (aa != -0x8000 && ab != -0x8000 && ba != -0x8000 && bb != -0x8000) {
                    int abDiff = Math.abs(aa - ab);
                    int baDiff = Math.abs(aa - ba);
                    va += (abDiff + baDiff);
                }
            }
        }
        return va;
    }

    /**
     * Adds the crossing segments of every contour level inside the cell whose lower-left corner is
     * (x, y), and returns how many were added. The cell reads x+1 and y+1, so x must be below maxX
     * and y below maxY.
     */
    private int traceCell(int x, int y, TrackSegmentList lines) {

        double a, b, c, d, fa, fb, fc, fd;
        int min, max, level;
        boolean hab, had, hcd, hbc;
        int nLines = 0;

        // cell spans longitudes a..b and latitudes d..c
        a = 1.0 / gridPerDegree * x - 180;
        b = a + 1.0 / gridPerDegree;
        d = 1.0 / gridPerDegree * y - 90;
        c = d + 1.0 / gridPerDegree;

        int width = maxX - minX + 1;
        int xx = x - minX;
        int yy = y - minY;
        int aa = elevations[yy * width + xx];
        int ba = elevations[yy * width + xx + 1];
        int ab = elevations[(yy + 1) * width + xx];
        int bb = elevations[(yy + 1) * width + xx + 1];

        if (aa == -0x8000 || ab == -0x8000 || ba == -0x8000 || bb == -0x8000) {
            return 0;
        }

        // meters to feet
        if (lines.closed) {
            // lines.closed carries the feet flag set in buildContours, so the corners are
            // converted only in feet mode.
            aa = (int) (aa * 3.28084);
            ab = (int) (ab * 3.28084);
            ba = (int) (ba * 3.28084);
            bb = (int) (bb * 3.28084);
        }

        min = Math.min(Math.min(aa, ab), Math.min(ba, bb));
        max = Math.max(Math.max(aa, ab), Math.max(ba, bb));
        if (min == max) {
            return 0;
        }

        // Starts from min rounded to a multiple of spacing; for positive values that lies below
        // min and is skipped. For example, min 37, max 85 and spacing 20 try 20 (skipped), then
        // 40, 60 and 80.
        for (level = lines.bounds.spacing * (int) (min / lines.bounds.spacing);
                level <= max; level += lines.bounds.spacing) {

            if (level < min) {
                continue;
            }

            // The edges checked are aa-ab on the left at longitude a, aa-ba at the bottom at
            // latitude d, bb-ba on the right at longitude b, and ab-bb at the top at latitude c.
            // addEdge takes two points, each as latitude then longitude.
            hab = crossesLevel(level, aa, ab);
            had = crossesLevel(level, aa, ba);
            hcd = crossesLevel(level, bb, ba);
            hbc = crossesLevel(level, ab, bb);

            // When all four edges cross, the bottom crossing is joined to the right one and the
            // top crossing to the left one.
            if (hab && had && hcd && hbc) {
                fa = interpolate(level, aa, d, ab, c);
                fb = interpolate(level, aa, a, ba, b);
                fc = interpolate(level, ab, a, bb, b);
                fd = interpolate(level, ba, d, bb, c);

                lines.addEdge(level, d, fb, fd, b);
                lines.addEdge(level, c, fc, fa, a);
                nLines += 2;
            } else if (hab && hcd) {
                fa = interpolate(level, aa, d, ab, c);
                fd = interpolate(level, ba, d, bb, c);
                lines.addEdge(level, fa, a, fd, b);
                nLines++;
            } else if (had && hbc) {
                fb = interpolate(level, aa, a, ba, b);
                fc = interpolate(level, ab, a, bb, b);
                lines.addEdge(level, d, fb, c, fc);
                nLines++;
            } else if (had && hcd) {
                fb = interpolate(level, aa, a, ba, b);
                fd = interpolate(level, ba, d, bb, c);
                lines.addEdge(level, d, fb, fd, b);
                nLines++;
            } else if (hcd && hbc) {
                fc = interpolate(level, ab, a, bb, b);
                fd = interpolate(level, ba, d, bb, c);
                lines.addEdge(level, c, fc, fd, b);
                nLines++;
            } else if (hbc && hab) {
                fc = interpolate(level, ab, a, bb, b);
                fa = interpolate(level, aa, d, ab, c);
                lines.addEdge(level, c, fc, fa, a);
                nLines++;
            } else if (hab && had) {
                fb = interpolate(level, aa, a, ba, b);
                fa = interpolate(level, aa, d, ab, c);
                lines.addEdge(level, d, fb, fa, a);
                nLines++;
            }
        }
        return nLines;
    }

    /**
     * The range is half-open, so a level equal to the lower value crosses but one equal to the
     * higher value does not: with values 40 and 60, level 40 crosses and level 60 does not. A flat
     * edge never crosses.
     */
    private static boolean crossesLevel(int level, int a, int b) {
        return (level >= Math.min(a, b)) && (level < Math.max(a, b));
    }

    /**
     * Returns the position between xa and xb where level falls linearly between a and b, for
     * example level 50 between 40 at 0 and 60 at 1 gives 0.5. Callers use it only on crossing
     * edges, so b never equals a.
     */
    private static double interpolate(double level, double a, double xa, double b, double xb) {

        double frac = (level - a) / (b - a);
        return xa + (xb - xa) * frac;

    }

    public TrackSegmentList buildContours(boolean feet, double deltaMeters) throws ServerException {

        ContourInterval[] spacings;
        long ve;

        // One sample step per 7.5 m of deltaMeters, with at least 1; for example, 30 m samples
        // every 4th point.
        int deltaPixels = Math.max(1, (int) (deltaMeters / 7.5));
        ve = sumVariation(deltaPixels);

        if (feet) {
            spacings = feetSpacings;
            ve = (long) (ve * 3.28084);
        } else {
            spacings = metricSpacings;
        }

        TrackSegmentList lines = new TrackSegmentList();

        // closed is reused as the feet flag that traceCell reads.
        lines.closed = feet;

        for (ContourInterval bounds : spacings) {
            // An interval passes when ve / spacing is below 15000, and the finest interval must
            // also be below 4000. For example, a metric ve of 300000 rejects 10 (30000) and 20
            // (15000, not below the limit), then takes 50 (6000).
            if ((ve / bounds.spacing) < 15000 && (!(bounds == spacings[0]) || ve / bounds.spacing < 4000)) {
                lines.bounds = bounds;
                break;
            }
        }

        if (lines.bounds == null) {
            throw new ServerException("Something wrong, too many lines");
        }

        // Cells stop one short of maxX and maxY because each one reads its right and upper
        // neighbours.
        for (int x = minX; x < maxX; x++) {
            for (int y = minY; y < maxY; y++) {
                traceCell(x, y, lines);

                if (lines.size() > 2000) {
                    throw new ServerException("Something wrong, too many lines");
                }
            }
        }
        return lines;
    }

    /**
     * Reads the first archive entry as little-endian data: a short version that must be 1, an int
     * gridPerDegree of 3600 or 1200, int minX, minY, width and height, 26 skipped bytes, then
     * (width+1)*(height+1) shorts stored row by row.
     */
    @SneakyThrows
    public void load(File file) throws ServerException {

        try {
            ZipFile zf = new ZipFile(file);
            List<FileHeader> fileHeaders = zf.getFileHeaders();

            if (fileHeaders == null || fileHeaders.isEmpty()) {
                throw new ServerException(MapError.EMPTY_ARCHIVE);
            }

            FileHeader fh = fileHeaders.get(0);
            ZipInputStream zfis = zf.getInputStream(fh);
            try {

            LittleEndianDataInputStream inf = new LittleEndianDataInputStream(zfis);

            int version = inf.readShort();

            if (version != 1) {
                throw new ServerException("Incorrect version " + version + " " + file);
            }

            gridPerDegree = inf.readInt();
            if ((gridPerDegree != 3600) && (gridPerDegree != 1200)) {
                throw new ServerException("Bad grid size " + gridPerDegree + " " + file);
            }

            minX = inf.readInt();
            minY = inf.readInt();
            int width = inf.readInt();
            int height = inf.readInt();
            // The long arithmetic keeps the checks from overflowing, and the last check makes sure
            // the sample count fits an array; for example, width and height of 1200 give 1201 *
            // 1201 = 1442401 samples.
            if (width < 0 || height < 0 || minX < 0 || minY < 0
                    || (long) minX + width > 360L * gridPerDegree
                    || (long) minY + height > 180L * gridPerDegree
                    || ((long) width + 1) * ((long) height + 1) > Integer.MAX_VALUE) {
                throw new ServerException("Bad grid bounds " + minX + "," + minY + " "
                        + width + "x" + height + " " + file);
            }
            // width and height count cells, so maxX and maxY are inclusive sample indices.
            maxX = minX + width;
            maxY = minY + height;
            inf.skip(26);

            elevations = new short[(maxX - minX + 1) * (maxY - minY + 1)];

            for (int i = 0; i < elevations.length; i++) {
                elevations[i] = (short) inf.readShort();
            }
            } finally {
                // Closing in finally releases the entry stream even when a header check throws.
                zfis.close(true);
            }
        } catch (FileNotFoundException ex) {
            throw new ServerException("Error loading " + file, ex);
        } catch (ZipException ex) {
            throw new ServerException("Error loading " + file + ", archive corrupted", ex);
        } catch (IOException ex) {
            throw new ServerException("Error loading " + file, ex);
        }
    }

    /**
     * A fix's altitude above mean sea level. Fixes give it above the WGS84 ellipsoid, so the geoid
     * height there is taken off.
     */
    public static double seaLevelAltitude(Location location) {
        return location.getAltitude() - Geoid.height(location.getLatitude(), location.getLongitude());
    }

    /**
     * Returns -0x8000 when the point is outside the grid or any of its four surrounding samples is
     * missing. The bounds use >= maxX and >= maxY so the x+1 and y+1 reads stay in the array.
     */
    double elevationAt(double lat, double lon) {

        // lat + 90 and lon + 180 are non-negative for valid coordinates, so the int cast rounds
        // down to the cell index.
        int y = (int) ((lat + 90) * gridPerDegree);
        int x = (int) ((lon + 180) * gridPerDegree);

        if (y >= maxY || x >= maxX || y < minY || x < minX) {
            return -0x8000;
        }

        double ly = lat + 90;
        double lx = lon + 180;

        y -= minY;
        x -= minX;
        // fractional position inside the grid cell
        ly = ly * gridPerDegree - (int) (ly * gridPerDegree);
        lx = lx * gridPerDegree - (int) (lx * gridPerDegree);

        int gridWidth = maxX - minX + 1;
        int idx = y * gridWidth + x;
        int h00 = elevations[idx];
        if (h00 == -0x8000) {
            return -0x8000;
        }

        int h01 = elevations[idx + 1];
        if (h01 == -0x8000) {
            return -0x8000;
        }

        idx = (y + 1) * gridWidth + x;
        int h10 = elevations[idx];

        if (h10 == -0x8000) {
            return -0x8000;
        }

        int h11 = elevations[idx + 1];

        if (h11 == -0x8000) {
            return -0x8000;
        }

        // The first two lines interpolate along longitude on rows y and y+1, and the third
        // interpolates between them by latitude. For example, h00=100, h01=120, h10=140, h11=160,
        // lx=0.25 and ly=0.5 give 105, then 145, then 125.
        double h0 = h00 + (h01 - h00) * lx;
        double hlon = h10 + (h11 - h10) * lx;
        double h = h0 + (hlon - h0) * ly;

        return h;

    }

}
