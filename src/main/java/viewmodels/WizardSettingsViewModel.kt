/*
 * Keeps the setup wizard's drawing choices and shown period as state flows and builds
 * month-by-week drawing settings for its preview. toMonthByWeekSettings loads a month config and
 * overlays the chosen week start and weekend colours on it before wrapping it.
 */
package viewmodels

import android.app.Application
import android.appwidget.AppWidgetManager
import androidx.lifecycle.AndroidViewModel
import app.widget2.WidgetPrefs
import com.jalvivex.core.domain.DrawingSettings
import com.jalvivex.core.domain.MonthByWeekDrawingSettings
import com.jalvivex.core.domain.PeriodState
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The setup wizard's choices and the period its preview shows. The preview draws a new
 * month-by-week widget's settings with the choices on them.
 */
class WizardSettingsViewModel(application: Application) : AndroidViewModel(application) {
    val settings = MutableStateFlow<DrawingSettings?>(null)
    val periodState = MutableStateFlow<PeriodState?>(null)

    fun updateSettings(drawingSettings: DrawingSettings) {
        settings.value = drawingSettings
    }

    fun toMonthByWeekSettings(): MonthByWeekDrawingSettings {
        // Loaded anew on each call, under INVALID_APPWIDGET_ID rather than a real widget's id.
        val widgetSettings = WidgetPrefs.loadMonthConfig(
            getApplication(), null, AppWidgetManager.INVALID_APPWIDGET_ID,
        )
        // Until updateSettings runs, settings is null and the loaded values pass through
        // unchanged.
        settings.value?.let {
            widgetSettings.startDayOfWeek = it.startDay
            widgetSettings.saturdayColor = it.saturdayColor
            widgetSettings.sundayColor = it.sundayColor
        }
        return MonthByWeekDrawingSettings(widgetSettings)
    }
}
