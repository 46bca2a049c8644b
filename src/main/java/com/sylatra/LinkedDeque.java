package com.sylatra;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A doubly linked list of points that grows at both ends, for joining contour edges into lines.
 * Two deques are equal only when they are the same object.
 */
public class LinkedDeque implements Iterable<Point2D> {

    private static class Node {
        final Point2D point;
        Node prev;
        Node next;

        Node(Point2D point) {
            this.point = point;
        }
    }

    private Node first;
    private Node last;
    private int size;

    public int size() {
        return size;
    }

    public void clear() {
        first = null;
        last = null;
        size = 0;
    }

    /**
     * Null when empty.
     */
    public Point2D firstPoint() {
        return first == null ? null : first.point;
    }

    /**
     * Null when empty.
     */
    public Point2D lastPoint() {
        return last == null ? null : last.point;
    }

    public void append(Point2D point) {
        Node node = new Node(point);
        node.prev = last;
        if (last == null) {
            first = node;
        } else {
            last.next = node;
        }
        last = node;
        size++;
    }

    public void prepend(Point2D point) {
        Node node = new Node(point);
        node.next = first;
        if (first == null) {
            last = node;
        } else {
            first.prev = node;
        }
        first = node;
        size++;
    }

    /**
     * Throws NoSuchElementException when empty.
     */
    public void removeFirst() {
        if (first == null) {
            throw new NoSuchElementException();
        }
        first = first.next;
        if (first == null) {
            last = null;
        } else {
            first.prev = null;
        }
        size--;
    }

    /**
     * Reverses the order of the points in place.
     */
    public void reverse() {
        Node node = first;
        while (node != null) {
            Node next = node.next;
            node.next = node.prev;
            node.prev = next;
            node = next;
        }
        Node oldFirst = first;
        first = last;
        last = oldFirst;
    }

    /**
     * Appends the points of other in their order. other is left unchanged.
     */
    public void appendAll(LinkedDeque other) {
        for (Point2D point : other) {
            append(point);
        }
    }

    @Override
    public Iterator<Point2D> iterator() {
        return new Iterator<Point2D>() {
            private Node next = first;

            @Override
            public boolean hasNext() {
                return next != null;
            }

            @Override
            public Point2D next() {
                if (next == null) {
                    throw new NoSuchElementException();
                }
                Point2D point = next.point;
                next = next.next;
                return point;
            }
        };
    }
}
