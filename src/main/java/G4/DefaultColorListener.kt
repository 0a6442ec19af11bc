package G4

import afzkl.development.colorpickerview.view.ColorPanelView
import android.content.DialogInterface
import com.jalvivex.widgets.presentation.activities.CalendarListWidgetSettingsActivityBase

/** "Default" in the colour picker: the panel's colour becomes unset, so the theme's is used. */
class DefaultColorListener(
    private val panel: ColorPanelView,
    @Suppress("UNUSED_PARAMETER") id: Int,
    private val activity: CalendarListWidgetSettingsActivityBase,
) : DialogInterface.OnClickListener {
    override fun onClick(d: DialogInterface, which: Int) {
        activity.setPanelColor(panel, Int.MIN_VALUE)
    }
}
