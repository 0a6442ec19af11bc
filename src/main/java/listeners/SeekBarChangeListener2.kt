/*
 * Maps a slider's progress onto one field of a copied theme, stores the copy in the holder and
 * rebuilds the preview.
 */
package listeners

import android.widget.SeekBar
import com.jalvivex.widgets.presentation.activities.MonthByWeekWidgetSettingsActivityBase

/** The configure screen's sliders: 0 event lines, 1 transparency, 2 blur, 3 event and 4 date text size. */
class SeekBarChangeListener2(
    private val activity: MonthByWeekWidgetSettingsActivityBase,
    private val id: Int,
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Progress set from code reports fromUser false, so restoring saved values on a slider
        // writes nothing back.
        if (!fromUser) return
        val vo = activity.getThemeVo()
        activity.themeHolder.updateSettings(
            when (id) {
                0 -> vo.copy(endHour = progress)
                // Scales the 0 to 100 slider to alpha 0 to 255 with integer division: 50 gives
                // 12750 / 100 = 127.
                1 -> vo.copy(transparency = progress * 255 / 100)
                2 -> vo.copy(blur = progress)
                3 -> vo.copy(titleSize = progress)
                else -> vo.copy(dateSize = progress)
            },
        )
        activity.updateWidgetModel()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}

    override fun onStopTrackingTouch(seekBar: SeekBar) {}
}
