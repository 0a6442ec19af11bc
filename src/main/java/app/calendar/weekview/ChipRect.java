/*
 * Computes the rectangle an event chip is drawn into. setBaseRect stores a copy of the slot
 * bounds, shrunk on both sides when the inset is enabled. getCellRect rebuilds the cell from that
 * base and trims sides according to hasPrevious, hasNext, isRightEdge and the edge-gap flag. setup
 * must run before setBaseRect, because the inset applied there depends on it. getCellRect and
 * resetCell both return the same internal Rect, so callers must copy it before the next call if
 * they keep it.
 */
package app.calendar.weekview;

import android.graphics.Rect;

public class ChipRect {
    public int margin = 1;
    public boolean hasPrevious;
    public boolean hasNext;
    public boolean isRightEdge;

    private Rect baseRect = new Rect();
    private Rect cellRect = new Rect();
    private boolean hasEdgeGap;
    private float inset;
    private boolean insetEnabled;
    private int gap;

    /**
     * Changes the passed Rect in place and returns that same object.
     */
    public static Rect insetLeft(Rect r, int insetBy) {
        r.left += insetBy;
        return r;
    }

    public Rect getCellRect() {
        // Copying baseRect first keeps margins from piling up across repeated calls.
        resetCell();
        if (isSingle()) {
            // For example, gap 3 on a base spanning 10..110 gives 16..104; a chip on the right
            // edge keeps the full width.
            if (hasEdgeGap && !isRightEdge) {
                // inset both sides by twice the gap
                cellRect.left += gap * 2;
                cellRect.right -= gap * 2;
            }
        } else {
            if (hasPrevious && hasNext) {
                cellRect.left += margin;
                cellRect.right -= margin;
            } else if (hasPrevious) {
                // With a single neighbour, isRightEdge flips which side loses the margin.
                if (isRightEdge) {
                    cellRect.right -= margin;
                } else {
                    cellRect.left += margin;
                }
            } else if (hasNext) {
                if (isRightEdge) {
                    cellRect.left += margin;
                } else {
                    cellRect.right -= margin;
                }
            }
        }
        return cellRect;
    }

    protected boolean isSingle() {
        return !hasNext && !hasPrevious;
    }

    public void setup(float inset, int gap, boolean insetEnabled) {
        this.inset = inset;
        this.gap = gap;
        this.insetEnabled = insetEnabled;
        // Clearing the neighbour flags makes a reused instance start out as a single chip.
        this.hasNext = false;
        this.hasPrevious = false;
        this.isRightEdge = false;
    }


    public void setBaseRect(Rect baseRect) {
        this.baseRect.set(baseRect);
        if (insetEnabled) {
            // The float inset is added and the result truncated by the cast, so left 10 with inset
            // 2.7 becomes 12.
            this.baseRect.left = (int) (this.baseRect.left + inset);
            this.baseRect.right = (int) (this.baseRect.right - inset);
        }
        resetCell();
    }

    public void setBottom(int bottom) {
        baseRect.bottom = bottom;
        cellRect.bottom = bottom;
    }

    public void setEdgeGap(boolean hasEdgeGap) {
        this.hasEdgeGap = hasEdgeGap;
    }

    public Rect resetCell() {
        this.cellRect.set(baseRect);
        return cellRect;
    }
}
