/*
 * Keeps, for each pointer id below a fixed capacity, its latest position and the one before it,
 * fed one MotionEvent at a time through update. Callers read single-pointer moves with
 * getPointerDelta, or the vector between two pointers now and before with getCurrentVector and
 * getPreviousVector, to derive pans, pinch scale and rotation. A slot is null when no pointer with
 * that id is down.
 */
package com.video.catface.zoom;

import android.view.MotionEvent;

public class PointerTracker {

    /**
     * Indexed by pointer id, not by pointer index within an event, so a finger keeps its slot
     * while others come and go; an id of capacity or more goes out of bounds.
     */
    private final Vector2D[] currentPoints;
    private final Vector2D[] previousPoints;
    private final int capacity;

    public PointerTracker(int capacity) {
        this.capacity = capacity;
        currentPoints = new Vector2D[capacity];
        previousPoints = new Vector2D[capacity];
    }

    public boolean hasPointer(int index) {
        return currentPoints[index] != null;
    }

    public int countPointers() {
        int cnt = 0;
        for (Vector2D v : currentPoints) {
            if (v != null) cnt++;
        }
        return cnt;
    }

    /**
     * Without a previous point the delta is zero, since current is subtracted from itself; an
     * empty slot also gives a zero vector.
     */
    public Vector2D getPointerDelta(int index) {
        if (hasPointer(index)) {
            Vector2D previous = previousPoints[index] != null ? previousPoints[index] : currentPoints[index];
            return Vector2D.subtract(currentPoints[index], previous);
        }
        return new Vector2D(); // no pointers currently provided at this index
    }

    /**
     * Returns the vector pointing from p0 to p1.
     */
    private static Vector2D deltaBetween(Vector2D p0, Vector2D p1) {
        if (p0 == null || p1 == null) {
            throw new RuntimeException("can't do this on nulls");
        }
        return Vector2D.subtract(p1, p0);
    }

    public Vector2D getCurrentVector(int idx0, int idx1) {
        return deltaBetween(currentPoints[idx0], currentPoints[idx1]);
    }

    /**
     * Falling back to the current vector makes callers see no change: the same length (scale ratio
     * 1) and an angle of 0 between them.
     */
    public Vector2D getPreviousVector(int idx0, int idx1) {
        if (previousPoints[idx0] != null && previousPoints[idx1] != null) {
            return deltaBetween(previousPoints[idx0], previousPoints[idx1]);
        }

        // if we don't have a previous point, we'll use current instead
        return deltaBetween(currentPoints[idx0], currentPoints[idx1]);
    }

    /**
     * Returns the stored object itself, not a copy, so changing it changes the tracker's state; an
     * empty slot yields a new zero vector.
     */
    public Vector2D getCurrentPoint(int idx) {
        return currentPoints[idx] != null ? currentPoints[idx] : new Vector2D();
    }

    public Vector2D getPreviousPoint(int idx) {
        return previousPoints[idx] != null ? previousPoints[idx] : new Vector2D();
    }

    public void update(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            default:
                // n serves as a pointer index for the first pointerCount values but as a pointer
                // id in the clearing branch.
                for (int n = 0; n < capacity; n++) {
                    if (n < event.getPointerCount()) {
                        int pointerId = event.getPointerId(n);

                        Vector2D current = new Vector2D(event.getX(n), event.getY(n));

                        if (currentPoints[pointerId] == null) {
                            currentPoints[pointerId] = current;
                        } else {
                            if (previousPoints[pointerId] != null) {
                                // Values are copied rather than the reference shared, so the later
                                // set on current leaves previous intact.
                                previousPoints[pointerId].set(currentPoints[pointerId]);
                            } else {
                                previousPoints[pointerId] = new Vector2D(current);
                            }

                            Vector2D delta = Vector2D.subtract(currentPoints[pointerId], current);

                            // Jumps of 64 px or more are ignored: from (100, 100) a reading at
                            // (130, 140) is 50 px away and is taken, while (200, 200) is about 141
                            // px away and leaves the point where it was, so that event reports no
                            // motion.
                            if (delta.length() < 64f) {
                                currentPoints[pointerId].set(current);
                            }
                        }
                    } else if (event.findPointerIndex(n) < 0) {
                        // Slot n is cleared once no pointer of the event has id n.
                        currentPoints[n] = previousPoints[n] = null;
                    }
                }

                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_UP:

                // The bits above the low byte hold the index of the lifted pointer, and the slot of
                // its id is cleared. For ACTION_UP and ACTION_CANCEL the index is 0.
                int pointerId = event.getPointerId(event.getAction() >> MotionEvent.ACTION_POINTER_INDEX_SHIFT);
                currentPoints[pointerId] = previousPoints[pointerId] = null;
                break;
        }
    }
}
