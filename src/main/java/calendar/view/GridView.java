package calendar.view;

import android.content.Context;
import android.graphics.Canvas;

/**
 * A calendar grid drawn onto a canvas of a given size (a widget bitmap, a print page or a view).
 */
public interface GridView {
    int getWidth();

    int getHeight();

    void draw(Context context, Canvas canvas);
}
