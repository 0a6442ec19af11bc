/*
 * Shows a DrawingCoordinator's output as the ImageView's image: renderCoordinatorBitmap draws the
 * coordinator into a fresh bitmap and installs it, and does nothing while coordinator is unset.
 */
package com.jalvivex.core.presentation.ui.views

import drawing.DrawingCoordinator

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.util.AttributeSet
import android.widget.ImageView

@SuppressLint("AppCompatCustomView")
class DrawingCanvasView : ImageView {
    var coordinator: DrawingCoordinator? = null

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    fun renderCoordinatorBitmap() {
        coordinator?.let { coordinator ->
            val bitmap =
                Bitmap.createBitmap(coordinator.width, coordinator.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            canvas.drawColor(Color.TRANSPARENT)
            coordinator.draw(canvas)
            setImageBitmap(bitmap)
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
    }
}
