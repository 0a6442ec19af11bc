/*
 * Draws a circular swatch split into three colors, fitted to the view's bounds: the top half in
 * colors[0], the bottom-right quarter in colors[1] and the bottom-left quarter in colors[2].
 */
package com.jalvivex.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ColorPalette extends View{
    int[] colors;
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Path path = new Path();
    RectF bounds = new RectF();

    public ColorPalette(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorPalette(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Anything but exactly three colors, including null, draws nothing.
        if ((colors == null) || (colors.length != 3)) {
            return;
        }

        paint.setColor(colors[0]);
        path.reset();
        bounds.set(0, 0, this.getWidth(), this.getHeight());
        // Sweeps 180 degrees clockwise from the left edge through the top. Filling closes the arc
        // with a straight chord, which gives the upper half.
        path.addArc(bounds, 180, 180);
        canvas.drawPath(path, paint);

        // Integer division happens before the float conversion, so a width of 45 gives a center of
        // 22, not 22.5.
        float middleX = this.getWidth()/2;
        float middleY = this.getHeight()/2;
        path.reset();
        path.moveTo(middleX, middleY);
        // addArc starts its own contour at the right edge. The lineTo back to the center and close
        // turn the 0 to 90 degree arc into a quarter wedge.
        path.addArc(bounds, 0, 90);
        path.lineTo(middleX, middleY);
        path.close();

        paint.setColor(colors[1]);
        canvas.drawPath(path, paint);
        path.reset();

        path.moveTo(middleX, middleY);
        path.addArc(bounds, 90, 90);
        path.lineTo(middleX, middleY);
        path.close();

        paint.setColor(colors[2]);
        canvas.drawPath(path, paint);
        path.reset();
    }

    public void setColors(int[] colors) {
        // Only stores the array; the new colors appear the next time the view is drawn.
        this.colors = colors;
    }
}
