/*
 * Declares a View subclass built from the three-argument constructor whose onDraw adds nothing
 * beyond the base View's drawing.
 */
package com.jalvivex.core.presentation.ui.monthbyweek

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View

class DayOfWeekView constructor(
    context: Context,
    attrs: AttributeSet?,
    defStyle: Int,
) : View(context, attrs, defStyle) {

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
    }
}
