package drawing

import android.content.Context
import android.graphics.Canvas
import android.view.View
import app.theme.EventListReader
import app.widget2.WidgetEventSource
import calendar.view.MonthView
import storage.MonthByWeekSettingsStore
import viewmodels.WizardSettingsViewModel

/**
 * Draws the wizard's preview: a 2-week month-by-week widget grid of the period and settings the
 * wizard holds, with the calendar's events, by the widgets' own renderer (MonthView).
 */
class DrawingCoordinator(
    private val context: Context,
    private val view: View,
    private val viewModel: WizardSettingsViewModel,
) {
    val width: Int get() = view.width.coerceAtLeast(1)
    val height: Int get() = view.height.coerceAtLeast(1)

    fun draw(canvas: Canvas) {
        val period = viewModel.periodState.value ?: return
        val drawing = viewModel.settings.value
        // A widget's defaults (no widget has id 0), set to two weeks and the wizard's choices.
        val settings = MonthByWeekSettingsStore.load(context, null, 0)
        settings.type = 1
        if (drawing.startDay != Int.MIN_VALUE) settings.startDayOfWeek = drawing.startDay
        settings.saturdayColor = drawing.saturdayColor
        settings.sundayColor = drawing.sundayColor
        val events = try {
            EventListReader.readEvents(context, WidgetEventSource(context, 0).queryInstances(period.start, period.end))
        } catch (e: SecurityException) {
            // Without the calendar permission the grid is drawn without events.
            null
        }
        val renderer = MonthView()
        renderer.settings = settings
        renderer.init(context, width, height, System.currentTimeMillis(), period.start, 2, 0)
        renderer.setEvents(events)
        renderer.drawWithHighlight(context, canvas, -1, -1, false)
    }
}
