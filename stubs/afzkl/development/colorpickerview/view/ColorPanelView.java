// Stand-in for ColorPanelView of the afzkl ColorPickerView library, which no registry here serves.
package afzkl.development.colorpickerview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** A rectangle filled with one colour inside a grey border. */
public class ColorPanelView extends View {

    private final Paint border = new Paint();
    private final Paint fill = new Paint();
    private int color = Color.BLACK;

    public ColorPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        border.setColor(0xFF6E6E6E);
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        float b = getResources().getDisplayMetrics().density;
        canvas.drawRect(0, 0, w, h, border);
        fill.setColor(color);
        canvas.drawRect(b, b, w - b, h - b, fill);
    }
}
