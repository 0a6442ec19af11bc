package C4

import afzkl.development.colorpickerview.dialog.ColorPickerDialog
import afzkl.development.colorpickerview.view.ColorPanelView
import android.content.DialogInterface
import com.jalvivex.widgets.presentation.activities.MonthByWeekWidgetSettingsActivityBase

/** The colour picker's OK: the picked colour goes to the panel that opened it (case 9). */
class ColorPickerCallback(
    private val builder: Any,
    private val panel: ColorPanelView,
    private val activity: MonthByWeekWidgetSettingsActivityBase,
    private val id: Int,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        MonthByWeekWidgetSettingsActivityBase.onColorSelected(dialog as ColorPickerDialog, panel, activity)
    }
}
