package callbacks

import android.view.View
import com.google.android.material.timepicker.MaterialTimePicker
import com.jalvivex.widgets.presentation.activities.MonthByWeekWidgetSettingsActivityBase

/** Case 2: the time picker's OK sets the start (isStart) or end of the shown hours. */
class HourPickerCallback(
    private val isStart: Boolean,
    private val activity: MonthByWeekWidgetSettingsActivityBase,
    private val picker: MaterialTimePicker,
    private val id: Int,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.onHourPicked(isStart, picker.hour, picker.minute)
    }
}
