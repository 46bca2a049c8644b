/*
 * Builds polylines out of separate line edges, grouping them by an integer level kept in each
 * TrackCluster's vertexCount. A new edge is attached to a same-level polyline with an end point at
 * one of its points, or starts a new one; the grown polyline is then joined with another whose end
 * meets it. Coordinates within 1e-7 of each other count as equal. editCount rises once for each
 * edge that is not degenerate.
 */
package com.sylatra;

import java.util.ArrayList;

public class TrackSegmentList extends ArrayList<TrackCluster> {
	public ElevationGrid.ContourInterval bounds;
	public boolean closed;
	public int editCount;

	/**
	 * An absolute tolerance, so equality is judged the same way at any coordinate scale.
	 */
	private boolean approxEqual(double a, double b) {
		return Math.abs(a - b) < 1e-07;
	}

	// Joins the given path with another path of the same level that shares an end point.
	private void mergeSegment(TrackCluster p) {
		Point2D a = (Point2D) p.lastPoint();
		Point2D b = (Point2D) p.firstPoint();
		for (TrackCluster test : this) {
			if (test == p || test.vertexCount != p.vertexCount) continue;
			Point2D testA = (Point2D) test.lastPoint();
			if (approxEqual(testA.x, b.x) && approxEqual(testA.y, b.y)) {
				// The shared point is dropped from p so that appending does not repeat it after
				// test's last point.
				p.removeFirst();
				test.appendAll(p);
				remove(p);
				return;
			}
			if (approxEqual(testA.x, a.x) && approxEqual(testA.y, a.y)) {
				// Both end at the shared point, so p is reversed to bring that point to its front
				// before dropping it.
				p.reverse();
				p.removeFirst();
				test.appendAll(p);
				remove(p);
				return;
			}
			Point2D testB = (Point2D) test.firstPoint();
			if (approxEqual(testB.x, b.x) && approxEqual(testB.y, b.y)) {
				p.removeFirst();
				test.reverse();
				test.appendAll(p);
				remove(p);
				return;
			}
			if (approxEqual(testB.x, a.x) && approxEqual(testB.y, a.y)) {
				// Here test continues p, so test is appended onto p and removed. Each branch
				// returns right after removing, so the loop never continues over a modified list.
				test.removeFirst();
				p.appendAll(test);
				remove(test);
				return;
			}
		}
	}

	// Extends a path of the same level that ends at one of the edge's points, or starts a new path.
	public void addEdge(int level, double xa, double ya, double xb, double yb) {
		// A zero-length edge is dropped without counting toward editCount.
		if (approxEqual(xa, xb) && approxEqual(ya, yb)) {
			return;
		}
		editCount++;
		TrackCluster edge = null;
		for (TrackCluster test : this) {
			if (test.vertexCount != level) continue;
			Point2D testA = (Point2D) test.lastPoint();
			if (approxEqual(testA.x, xa) && approxEqual(testA.y, ya)) {
				test.append(new Point2D(xb, yb));
				edge = test;
				break;
			}
			if (approxEqual(testA.x, xb) && approxEqual(testA.y, yb)) {
				test.append(new Point2D(xa, ya));
				edge = test;
				break;
			}
			Point2D testB = (Point2D) test.firstPoint();
			if (approxEqual(testB.x, xa) && approxEqual(testB.y, ya)) {
				test.prepend(new Point2D(xb, yb));
				edge = test;
				break;
			}
			if (approxEqual(testB.x, xb) && approxEqual(testB.y, yb)) {
				test.prepend(new Point2D(xa, ya));
				edge = test;
				break;
			}
		}
		if (edge == null) {
			edge = new TrackCluster();
			edge.vertexCount = level;
			edge.append(new Point2D(xa, ya));
			edge.append(new Point2D(xb, yb));
			add(edge);
		} else {
			mergeSegment(edge);
		}
	}
}
