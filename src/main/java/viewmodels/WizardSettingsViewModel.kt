package viewmodels

import androidx.lifecycle.ViewModel
import com.jalvivex.core.domain.DrawingSettings
import com.jalvivex.core.domain.MonthByWeekDrawingSettings
import com.jalvivex.core.domain.PeriodState
import kotlinx.coroutines.flow.MutableStateFlow

/** The settings chosen in the wizard and the days its preview shows. */
class WizardSettingsViewModel : ViewModel() {
    val settings = MutableStateFlow(DrawingSettings())
    val periodState = MutableStateFlow<PeriodState?>(null)

    fun updateSettings(settings: DrawingSettings) {
        this.settings.value = settings
    }

    fun toMonthByWeekSettings(): MonthByWeekDrawingSettings = settings.value.let {
        MonthByWeekDrawingSettings(it.startDay, it.eventFilter, it.calendarFilter)
    }
}
