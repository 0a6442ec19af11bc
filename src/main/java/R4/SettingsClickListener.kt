package R4

import android.content.Intent
import android.view.View
import com.jalvivex.widgets.presentation.activities.CalendarListWidgetSettingsActivityBase

/**
 * The buttons: 0 calendars, 1-6 the colour panels (day of week, date, title, time, place, header),
 * 7 save, 8 upgrade, 9 pick a background image.
 */
class SettingsClickListener(private val activity: CalendarListWidgetSettingsActivityBase, private val id: Int) :
    View.OnClickListener {
    override fun onClick(view: View) {
        when (id) {
            0 -> activity.chooseCalendars()
            in 1..6 -> activity.showColorPicker(view as afzkl.development.colorpickerview.view.ColorPanelView)
            7 -> activity.saveSettings()
            8 -> activity.upgrade()
            else -> activity.activityResultLauncher.launch(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"))
        }
    }
}
