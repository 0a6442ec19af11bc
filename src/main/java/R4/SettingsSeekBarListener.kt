/*
 * Each slider copies the current look with one value set to the slider's progress and stores it in
 * the view model. It also writes the number into the slider's label. The look is then read again
 * so the today sizes and list padding are applied to the preview. A blur change also drops the
 * cached backdrop.
 */
package R4

import android.util.TypedValue
import android.widget.SeekBar
import com.jalvivex.widgets.presentation.activities.CalendarListWidgetSettingsActivityBase

/**
 * The sliders: 0 blur, 1 today's day-of-week size, 2 today's date size, 3 date size, 4 title size,
 * 5 time size, 6 place size, 7 left/right padding, 8 row spacing, 9 transparency (in %).
 */
class SettingsSeekBarListener(private val activity: CalendarListWidgetSettingsActivityBase, private val id: Int) :
    SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Without views there is nothing to label or redraw, so the change is not stored either.
        val b = activity.binding ?: return
        val t = activity.currentTheme
        // The label shows the raw progress; only the transparency label adds a percent sign.
        val value = "$progress"
        activity.viewModel.theme.value = when (id) {
            0 -> t.copy(blur = progress).also { b.blurValue.text = value }
            1 -> t.copy(todayDayOfWeekSize = progress).also { b.todayDayOfWeekSizeValue.text = value }
            2 -> t.copy(todayDateSize = progress).also { b.todayDateSizeValue.text = value }
            3 -> t.copy(dateSize = progress).also { b.dateSizeValue.text = value }
            4 -> t.copy(titleSize = progress).also { b.titleSizeValue.text = value }
            5 -> t.copy(timeSize = progress).also { b.timeSizeValue.text = value }
            6 -> t.copy(locationSize = progress).also { b.locationSizeValue.text = value }
            7 -> t.copy(leftRightPadding = progress).also { b.leftRightPaddingValue.text = value }
            8 -> t.copy(topBottomPadding = progress).also { b.topBottomPaddingValue.text = value }
            // The stored alpha is the transparency in 0..255.
            else -> t.copy(alpha = Math.ceil(progress * 255 / 100.0).toInt()).also { b.alphaValue.text = "$value%" }
        }
        // Read after the assignment, so the sizes below come from the look that was just stored.
        val theme = activity.currentTheme
        b.preview.dayOfWeek.setTextSize(TypedValue.COMPLEX_UNIT_SP, theme.todayDayOfWeekSize.toFloat())
        b.preview.date.setTextSize(TypedValue.COMPLEX_UNIT_SP, theme.todayDateSize.toFloat())
        activity.applyListPadding(theme)
        // The cached backdrop was blurred with the old radius, so it is cleared and remade by the
        // redraw.
        if (id == 0) activity.blurredBitmap = null
        activity.refreshViews()
    }

    /**
     * Changes are applied while dragging, so the start and end of a drag need no work.
     */
    override fun onStartTrackingTouch(seekBar: SeekBar) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
    }
}
