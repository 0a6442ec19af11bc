/*
 * Routes a click on the month-by-week configure screen to an action of the activity, chosen by the
 * id fixed at construction. Saving, time picking and the calendar chooser are direct calls; every
 * other id opens the colour picker on one panel of the binding, and ids with no case of their own,
 * 26 among them, fall to the text colour's panel.
 */
package listeners

import android.view.View
import com.jalvivex.widgets.presentation.activities.MonthByWeekWidgetSettingsActivityBase

/**
 * The configure screen's buttons by number: 0 and 1 save; 2 to 20 and 24 to 26 open the colour
 * picker of the colour they name; 21 and 22 pick the first and last shown hour; 23 the calendars.
 */
class ActivityClickListener(
    private val activity: MonthByWeekWidgetSettingsActivityBase,
    private val id: Int,
) : View.OnClickListener {
    override fun onClick(v: View) {
        // The binding is fetched on each click, and the panel is picked from it before the picker
        // opens.
        val b = activity.requireBinding()
        val s = b.settings
        when (id) {
            0, 1 -> activity.saveSettings()
            21 -> activity.showTimePicker(true)
            22 -> activity.showTimePicker(false)
            23 -> activity.openCalendarChooser()
            else -> activity.showColorPicker(
                when (id) {
                    2 -> s.backgroundColorPanel
                    3 -> s.previewBackgroundColorPanel
                    4 -> s.quaternaryTextColorPanel
                    5 -> s.eventColorPanel
                    6 -> s.restrictedColorPanel
                    7 -> s.secondaryTextColorPanel
                    8 -> s.restrictedAccentColorPanel
                    // Ids 9 and 11 both open the highlight colour's picker.
                    9, 11 -> s.highlightColorPanel
                    10 -> s.primaryAccentColorPanel
                    12 -> s.headerBackgroundColorPanel
                    13 -> s.secondaryAccentColorPanel
                    14 -> s.primaryTextColorPanel
                    15 -> s.tertiaryTextColorPanel
                    16 -> s.tertiaryAccentColorPanel
                    17 -> s.quaternaryAccentColorPanel
                    18 -> s.iconColorPanel
                    19 -> s.mainBackgroundColorPanel
                    20 -> s.accentColorPanel
                    // 24 and 25 take their panels from the colorSettings section rather than from
                    // settings.
                    24 -> b.colorSettings.gridBackgroundColorPanel
                    25 -> b.colorSettings.headerTextColorPanel
                    else -> s.textColorPanel
                },
            )
        }
    }
}
