// Stand-in for ColorPickerDialog of the afzkl ColorPickerView library, which no registry here serves.
package afzkl.development.colorpickerview.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.LinearLayout;

import afzkl.development.colorpickerview.view.ColorPanelView;

/**
 * A dialog to pick a colour: the chosen colour on top, then rows of colours to tap. getColor()
 * gives the colour chosen last (at first the one it opened with).
 */
public class ColorPickerDialog extends AlertDialog {

    private static final int[] COLORS = {
            0xFFFFFFFF, 0xFF9E9E9E, 0xFF333333, 0xFF000000, 0xFFF44336, 0xFFE91E63,
            0xFF9C27B0, 0xFF3F51B5, 0xFF2196F3, 0xFF009688, 0xFF4CAF50, 0xFFFFEB3B,
            0xFFFF9800, 0xFF795548};

    private int color;

    public ColorPickerDialog(Context context, int initialColor) {
        super(context);
        color = initialColor;
        int size = (int) (40 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        final ColorPanelView chosen = new ColorPanelView(context, null);
        chosen.setColor(initialColor);
        root.addView(chosen, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, size));
        LinearLayout row = null;
        for (int i = 0; i < COLORS.length; i++) {
            if (i % 7 == 0) {
                row = new LinearLayout(context);
                root.addView(row);
            }
            ColorPanelView swatch = new ColorPanelView(context, null);
            swatch.setColor(COLORS[i]);
            swatch.setOnClickListener(v -> {
                color = ((ColorPanelView) v).getColor();
                chosen.setColor(color);
            });
            row.addView(swatch, new LinearLayout.LayoutParams(size, size));
        }
        setView(root);
    }

    public int getColor() {
        return color;
    }
}
