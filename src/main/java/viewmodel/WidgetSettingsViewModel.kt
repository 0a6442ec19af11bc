package viewmodel

import kotlinx.coroutines.flow.MutableStateFlow
import model.MonthByWeekSettings

/** The stored settings a configure screen starts from; each new value redraws its preview. */
class WidgetSettingsViewModel {
    val settings = MutableStateFlow<MonthByWeekSettings?>(null)
}
