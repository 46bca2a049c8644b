/*
 * Immutable pair of double coordinates, readable by subclasses and package classes.
 */
package com.sylatra;

public class Point2D {

    protected final double x;
    protected final double y;

    public Point2D(double x, double y) {
        this.x = x;
        this.y = y;
    }

}
