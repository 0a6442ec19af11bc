package C4

import afzkl.development.colorpickerview.view.ColorPanelView
import android.content.DialogInterface
import colorpicker.ColorPickerDialogFragment
import com.jalvivex.widgets.presentation.activities.CalendarListWidgetSettingsActivityBase

/** A colour picked for a panel: shown in the panel, kept in the edited look, drawn in the preview. */
class ColorSelectionListener(
    private val dialog: ColorPickerDialogFragment,
    private val panel: ColorPanelView,
    private val activity: CalendarListWidgetSettingsActivityBase,
    @Suppress("UNUSED_PARAMETER") id: Int,
) : DialogInterface.OnClickListener {
    override fun onClick(d: DialogInterface, which: Int) {
        activity.setPanelColor(panel, dialog.selectedColor)
    }
}
