/*
 * Shows a calendar grid as a still image: renderToBitmap paints the attached GridView onto a new
 * ARGB bitmap the size of the grid and sets that bitmap as this ImageView's content.
 * setCoordinator must be called first; until then rendering does nothing.
 */
package com.jalvivex.calendar.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageView;

import calendar.view.GridView;

@SuppressLint("AppCompatCustomView")
public class WidgetDrawView extends ImageView {

    public GridView coordinator = null;

    public WidgetDrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void renderToBitmap() {
        if(coordinator!=null) {
            // The grid must report a positive width and height, since createBitmap rejects zero;
            // each call allocates a new bitmap that replaces the previous image.
            Bitmap bitmap = Bitmap.createBitmap(coordinator.getWidth(), coordinator.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.TRANSPARENT);
            coordinator.draw(getContext(), canvas);
            setImageBitmap(bitmap);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public void setCoordinator(GridView grid) {
        coordinator = grid;
    }

    public WidgetDrawView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
