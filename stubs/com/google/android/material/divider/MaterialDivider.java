// Stand-in for Material Components' MaterialDivider (material 1.5+, newer than the 1.4.0 served here): a grey line.
package com.google.android.material.divider;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MaterialDivider extends View {
    public MaterialDivider(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0x1F000000);
    }
}
