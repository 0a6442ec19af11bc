package model

import app.calendar.WidgetSettings

/**
 * The settings of a month-by-week widget (1 to 4 weeks or a month): the month widgets' settings,
 * kept under the same "appwidget<id>_..." keys, which the widgets draw from.
 */
typealias MonthByWeekSettings = WidgetSettings
