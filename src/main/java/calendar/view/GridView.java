package calendar.view;

import android.content.Context;
import android.graphics.Canvas;

/**
 * A calendar grid drawn straight onto a canvas (a widget bitmap or a printed page).
 */
public interface GridView {
    int getWidth();

    int getHeight();

    void draw(Context context, Canvas canvas);
}
