/*
 * Builds one Path for a horizontal bar inside left, top, right and bottom, and fills it with the
 * caller's Paint in draw. The public flags startActive and endActive choose which ends get a cap.
 * hasBothEdges is tested first, then isLeftEdge and isRightEdge, and mirrored swaps which flag
 * each of those two reads. When visible is true the caps are triangles that reach inset pixels
 * past the body; when false they are half-circles of radius halfWidth. With neither flag set the
 * path stays empty and nothing is drawn.
 */
package app.widget2;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * Draws a bar whose active ends are pointed (when visible) or rounded.
 */
public class CornerPathDrawer {

    /**
     * Reused by every draw call as the body rectangle; each branch sets all four sides before
     * using it.
     */
    RectF bounds = new RectF();
    /**
     * Extra rectangle added in the rounded cases to square off the round-rect corners that meet a
     * cap.
     */
    RectF insetBounds = new RectF();
    private int left;
    private int top;
    private int right;
    private int bottom;
    private int inset;
    private float halfWidth;
    private int halfWidthInt;
    public boolean startActive;
    public boolean endActive;
    public float cornerRadius;
    public boolean rounded;
    public boolean visible = true;
    private boolean mirrored;

    public CornerPathDrawer(int left, int top, int right, int bottom, int inset,
                            float cornerRadius, boolean rounded, boolean is_visible,
                            boolean is_mirrored) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        // Integer division happens before the float conversion, so an odd height loses its half
        // pixel: top 0 and bottom 25 give 12.0.
        halfWidth = (bottom - top) / 2;
        halfWidthInt = (int) halfWidth;
        this.inset = inset;
        this.cornerRadius = cornerRadius;
        this.rounded = rounded;
        this.visible = is_visible;
        this.mirrored = is_mirrored;
    }

    /**
     * Scratch coordinates for the cap being built; the two-cap branches overwrite them for the
     * second end.
     */
    float tipX;
    float tipY;
    float endX;
    float endY;
    float midX;
    float midY;

    public void draw(Canvas c, Paint pnt) {
        int s = inset;
        // A fresh Path per call, so shapes never pile up across draws, unlike bounds and
        // insetBounds, which are reused.
        Path p = new Path();
        if (visible) {
            // Must come before isLeftEdge and isRightEdge, because with both flags set either of
            // those would also be true and only one cap would be drawn.
            if (hasBothEdges()) {
                // The body is shortened by inset on both sides so the triangles fill the gap: left
                // 0, right 100 and inset 10 give a body from 10 to 90, with points at x 0 and x
                // 100 on the middle row.
                bounds.left = left + s;
                bounds.right = right - s;
                bounds.top = top;
                bounds.bottom = bottom;
                p.addRect(bounds, Path.Direction.CW);

                tipX = left + s;
                tipY = top;
                endX = left + s;
                endY = bottom;
                midX = left;
                midY = top + halfWidthInt;

                p.moveTo(tipX, tipY);
                p.lineTo(midX, midY);
                p.lineTo(endX, endY);
                p.lineTo(tipX, tipX);

                tipX = right - s;
                tipY = top;
                endX = right - s;
                endY = bottom;
                midX = right;
                midY = top + halfWidthInt;

                p.moveTo(tipX, tipY);
                p.lineTo(midX, midY);
                p.lineTo(endX, endY);
                p.lineTo(tipX, tipX);
                p.close();

            } else if (isLeftEdge()) {
                bounds.left = left;
                bounds.right = right - s;
                bounds.top = top;
                bounds.bottom = bottom;
                // addRoundRect rounds all four corners, so the rectangle from bounds.right -
                // 2*inset to bounds.right refills the two corners touching the triangle; with
                // right 100 and inset 10 that is x 70 to 90.
                if (rounded) {
                    p.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW);
                    insetBounds.left = (int) (bounds.right - (s << 1));
                    insetBounds.right = right - s;
                    insetBounds.top = (int) (bounds.top);
                    insetBounds.bottom = (int) (bounds.bottom);
                    p.addRect(insetBounds, Path.Direction.CW);
                } else {
                    p.addRect(bounds, Path.Direction.CW);
                }

                tipX = right - s;
                tipY = top;
                endX = right - s;
                endY = bottom;
                midX = right;
                midY = top + halfWidthInt;

                p.moveTo(tipX, tipY);
                p.lineTo(midX, midY);
                p.lineTo(endX, endY);
                p.lineTo(tipX, tipX);
                p.close();

            } else if (isRightEdge()) {
                bounds.left = left + s;
                bounds.right = right;
                bounds.top = top;
                bounds.bottom = bottom;
                if (rounded) {
                    p.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW);
                    // Mirror of the left-edge case: the square-off rectangle spans left + inset to
                    // left + 3*inset, the corners that touch the triangle on the left.
                    insetBounds.left = left + s;
                    insetBounds.right = (int) (bounds.left + (s << 1));
                    insetBounds.top = (int) (bounds.top);
                    insetBounds.bottom = (int) (bounds.bottom);
                    p.addRect(insetBounds, Path.Direction.CW);
                } else {
                    p.addRect(bounds, Path.Direction.CW);
                }

                tipX = left + s;
                tipY = top;
                endX = left + s;
                endY = bottom;
                midX = left;
                midY = top + halfWidthInt;

                p.moveTo(tipX, tipY);
                p.lineTo(midX, midY);
                p.lineTo(endX, endY);
                p.lineTo(tipX, tipX);
                p.close();
            }

        } else {
            // Without visible, each cap is a half-circle in a square oval 2*halfWidth wide,
            // centred on the body's end, so it reaches exactly to left or right: top 0, bottom 20,
            // left 0 and right 100 give a body from 10 to 90 and caps reaching 0 and 100.
            RectF arc = new RectF();
            if (hasBothEdges()) {
                bounds.left = left + halfWidth;
                bounds.right = right - halfWidth;
                bounds.top = top;
                bounds.bottom = bottom;
                p.addRect(bounds, Path.Direction.CW);

                tipX = left + halfWidth;
                tipY = top;
                arc.set(tipX - halfWidth, tipY, tipX + halfWidth,
                        tipY + (halfWidth * 2));
                // Starting at 90 degrees (the bottom) and sweeping 180 clockwise traces the left
                // half of the circle; 270 with a sweep of 180 traces the right half.
                p.addArc(arc, 90, 180);

                tipX = right - halfWidth;
                tipY = top;
                arc.set(tipX - halfWidth, tipY, tipX + halfWidth,
                        tipY + (halfWidth * 2));
                p.addArc(arc, 270, 180);
                p.close();

            } else if (isLeftEdge()) {
                bounds.left = left;
                bounds.right = right - halfWidth;
                bounds.top = top;
                bounds.bottom = bottom;
                p.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW);
                // Spans from inset left of the body's end to half an inset past it, covering the
                // rounded corners beside the arc: right 100, halfWidth 10 and inset 10 give x 80
                // to 95.
                insetBounds.left = (int) (bounds.right - s);
                insetBounds.right = (int) (bounds.right + (s / 2));
                insetBounds.top = (int) (bounds.top);
                insetBounds.bottom = (int) (bounds.bottom);
                p.addRect(insetBounds, Path.Direction.CW);

                tipX = right - halfWidth;
                tipY = top;
                arc.set(tipX - halfWidth, tipY, tipX + halfWidth,
                        tipY + (halfWidth * 2));
                p.addArc(arc, 270, 180);
                p.close();

            } else if (isRightEdge()) {
                bounds.left = left + halfWidth;
                bounds.right = right;
                bounds.top = top;
                bounds.bottom = bottom;
                p.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW);
                // Spans from half an inset outside the body's left end to two insets inside it:
                // left 0, halfWidth 10 and inset 10 give x 5 to 30.
                insetBounds.left = (int) (bounds.left - (s / 2));
                insetBounds.right = (int) (bounds.left + (s << 1));
                insetBounds.top = (int) (bounds.top);
                insetBounds.bottom = (int) (bounds.bottom);
                p.addRect(insetBounds, Path.Direction.CW);

                tipX = left + halfWidth;
                tipY = top;
                arc.set(tipX - halfWidth, tipY, tipX + halfWidth,
                        tipY + (halfWidth * 2));
                p.addArc(arc, 90, 180);
                p.close();
            }
        }
        c.drawPath(p, pnt);

    }

    /**
     * True only when both ends are active; draw checks this case first.
     */
    public boolean hasBothEdges() {
        return (startActive && endActive);
    }

    /**
     * When this is the chosen case, draw keeps the bar flush with left and caps only the right
     * end.
     */
    public boolean isLeftEdge() {
        if (mirrored) {
            return startActive;
        } else {
            return endActive;
        }
    }

    /**
     * When this is the chosen case, draw keeps the bar flush with right and caps only the left
     * end.
     */
    public boolean isRightEdge() {
        if (mirrored) {
            return endActive;
        } else {
            return startActive;
        }
    }
}
