/*
 * Gives the month-by-week configure screen its own names for fields of the widget settings. Each
 * name is a read-only extension property that reads its field again on every access, so nothing is
 * cached or stored here. Most pass a field through unchanged. A few turn an Int into a Boolean by
 * testing it against Int.MIN_VALUE or zero, one negates a flag, and two are constant. Several
 * names read one and the same field, so those names always report the same value.
 */
package model

/*
 * The names the month-by-week configure screen reads its stored settings under, each the widget's
 * own setting that it stands for.
 */

fun MonthByWeekSettings.copy(): MonthByWeekSettings = clone()

/**
 * Reads the same field as showEventTime below, so any nonzero value both picks this mode and turns
 * event times on.
 */
val MonthByWeekSettings.attendeeDisplay: Int get() = showEventStartHour
val MonthByWeekSettings.backgroundAlpha: Int get() = alpha
val MonthByWeekSettings.boldEvents: Boolean get() = drawNonalldayEventsWithRects
val MonthByWeekSettings.boldHeader: Boolean get() = useDoubleLineHeader
val MonthByWeekSettings.clickAction: Int get() = eventDayTapAction
val MonthByWeekSettings.compactMode: Boolean get() = firstColumnFullWidth
/**
 * Int.MIN_VALUE marks no colour: a stored Int.MIN_VALUE gives false, and any other value, even 0,
 * gives true.
 */
val MonthByWeekSettings.customColors: Boolean get() = colorUnset != Int.MIN_VALUE
val MonthByWeekSettings.dayBackgroundColor: Int get() = primaryMonthBackgroundColor
val MonthByWeekSettings.dayStyle: Int get() = dayOfWeekAlignment
val MonthByWeekSettings.dayTextColor: Int get() = weekdayColor
/**
 * Shares lineColor with gridColor, so both always return one colour.
 */
val MonthByWeekSettings.dividerColor: Int get() = lineColor
val MonthByWeekSettings.dividerStyle: Int get() = headerMode
val MonthByWeekSettings.eventDensity: Int get() = wordwrapOption
val MonthByWeekSettings.eventStyle: Int get() = eventColorHighlightOption
val MonthByWeekSettings.eventTextColor: Int get() = alldayEventColor
/**
 * Constant, like featureEnabled: true whatever the stored settings hold.
 */
val MonthByWeekSettings.featureAvailable: Boolean get() = true
val MonthByWeekSettings.featureEnabled: Boolean get() = true
val MonthByWeekSettings.fillEvents: Boolean get() = drawWithRoundedRects
val MonthByWeekSettings.firstDayOfWeek: Int get() = startDayOfWeek
val MonthByWeekSettings.firstWeekMode: Int get() = weekNumberStandard
val MonthByWeekSettings.font: Int get() = scheme
val MonthByWeekSettings.fontScale: Int get() = dateSize
val MonthByWeekSettings.gridColor: Int get() = lineColor
val MonthByWeekSettings.headerClickAction: Int get() = emptyDayTapAction
val MonthByWeekSettings.headerStyle: Int get() = headerRadius
/**
 * Both hidePastEvents and strikePastEvents read dimPastEvents, so they are on or off together.
 */
val MonthByWeekSettings.hidePastEvents: Boolean get() = dimPastEvents
val MonthByWeekSettings.iconNumber: Int get() = startView
val MonthByWeekSettings.lineSpacing: Int get() = titleSize
val MonthByWeekSettings.maxHeight: Int get() = blur
val MonthByWeekSettings.roundCorners: Boolean get() = drawWithRoundedRects
val MonthByWeekSettings.selectedDayColor: Int get() = todayDayOfWeekColor
val MonthByWeekSettings.showAddButton: Boolean get() = showSaturday
val MonthByWeekSettings.showAllDay: Boolean get() = adjustAlldayTextColor
val MonthByWeekSettings.showBorder: Boolean get() = useArrowEdge
val MonthByWeekSettings.showCalendarColor: Boolean get() = highlightMultiweekEvents
/**
 * Inverted: a stored hideDeclinedEvents of true reads here as false.
 */
val MonthByWeekSettings.showDeclinedEvents: Boolean get() = !hideDeclinedEvents
val MonthByWeekSettings.showEndTime: Boolean get() = showVisibleHoursOnly
/**
 * True for any nonzero value: for example, 2 gives true and 0 gives false.
 */
val MonthByWeekSettings.showEventTime: Boolean get() = showEventStartHour != 0
val MonthByWeekSettings.showGrid: Boolean get() = showVerticalLine
/**
 * Applies the same Int.MIN_VALUE test as customColors, to holidayColor.
 */
val MonthByWeekSettings.showHolidays: Boolean get() = holidayColor != Int.MIN_VALUE
val MonthByWeekSettings.showLocation: Boolean get() = passTimeWithUtc
val MonthByWeekSettings.showLunarDates: Boolean get() = showLunarDate
val MonthByWeekSettings.showMonthName: Boolean get() = fadeSideMonths
val MonthByWeekSettings.showSettingsButton: Boolean get() = showSunday
val MonthByWeekSettings.showTasks: Boolean get() = highlightTodayDayOfWeek
val MonthByWeekSettings.showWeekNumbers: Boolean get() = showWeekNumber
val MonthByWeekSettings.strikePastEvents: Boolean get() = dimPastEvents
/**
 * Shares startView with iconNumber.
 */
val MonthByWeekSettings.timeFormat: Int get() = startView
val MonthByWeekSettings.timeRangeEnabled: Boolean get() = showVisibleHoursOnly
val MonthByWeekSettings.todayBackgroundColor: Int get() = todayHighlightColor
val MonthByWeekSettings.todayColor: Int get() = todayHighlightColor
val MonthByWeekSettings.useLtrHeader: Boolean get() = useLtrArrows
val MonthByWeekSettings.useLtrLayout: Boolean get() = useLtr
val MonthByWeekSettings.weekCount: Int get() = type
