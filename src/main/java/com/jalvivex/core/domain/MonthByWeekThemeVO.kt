/*
 * Holds the month-by-week configure screen's values as one immutable record; `from` reads them out
 * of a stored `MonthByWeekSettings` and keeps that object as `base`, and `toModelSettings` writes
 * them back onto `base.clone()`. `toModelSettings` writes back each stored property that `from`
 * reads, with the same pairing. Fields that `from` does not fill keep their defaults, and
 * `toModelSettings` never writes them. Among these are `backgroundImage`, `verticalLineColor` and
 * `weekStartDay`, so they do not reach the stored settings. `withTheme` and `copyOf` only return
 * changed copies, and `base` passes along unchanged through every copy.
 */
package com.jalvivex.core.domain

import app.theme.ThemeColors
import model.MonthByWeekSettings

/**
 * What the month-by-week configure screen shows and edits: the widget's settings as its preview
 * draws them. toModelSettings hands them to the widget's own settings (MonthByWeekSettings), under
 * the names the widget reads; from takes them back.
 */
data class MonthByWeekThemeVO(
    val backgroundColor: Int = 0,
    val textColor: Int = 0,
    val todayColor: Int = 0,
    val eventColor: Int = 0,
    val themeType: Int = 0,
    val backgroundImage: String? = null,
    val checkableBackgroundType: Int = 0,
    val doubleLine: Boolean = false,
    val backgroundType: Int = 0,
    val dontShowGrid: Boolean = false,
    val useImageBackground: Boolean = false,
    val colorMode: Int = 0,
    val transparency: Int = 0,
    val headerOptionsEnabled: Boolean = false,
    val frameColorIndex: Int = 0,
    val headerStyleIndex: Int = 0,
    val highlightStyle: Int = 0,
    val themeIndex: Int = 0,
    val optionalRowEnabled: Boolean = false,
    val showWeekNumber: Boolean = false,
    val headerColor: Int = 0,
    val headerBackgroundColor: Int = 0,
    val dateTextColor: Int = 0,
    val weekendTextColor: Int = 0,
    val eventTextColor: Int = 0,
    val accentColor: Int = 0,
    val foregroundColor: Int = 0,
    val saturdayColor: Int = 0,
    val sundayColor: Int = 0,
    val weekNumberColor: Int = 0,
    val todayTextColor: Int = 0,
    val horizontalLineColor: Int = 0,
    val verticalLineColor: Int = 0,
    val showSaturday: Boolean = false,
    val showSunday: Boolean = false,
    val useLtr: Boolean = false,
    val showLunarDate: Boolean = false,
    val primaryColor: Int = 0,
    val weekStartDay: Int = 0,
    val hideDeclinedEvents: Boolean = false,
    val fadeSideMonths: Boolean = false,
    val highlightMultiweekEvents: Boolean = false,
    val drawWithRoundedRects: Boolean = false,
    val dimPastEvents: Boolean = false,
    val showVisibleHoursOnly: Boolean = false,
    val autoAdvancingAtMidnight: Boolean = false,
    val useArrowEdge: Boolean = false,
    val adjustAlldayTextColor: Boolean = false,
    val highlightTodayDayOfWeek: Boolean = false,
    val firstColumnFullWidth: Boolean = false,
    val useLtrArrows: Boolean = false,
    val calendarFilter: String? = null,
    val eventSource: String? = null,
    val passTimeWithUtc: Boolean = false,
    val timezone: String? = null,
    val drawNonalldayEventsWithRects: Boolean = false,
    val firstDayOfWeek: Int = 0,
    val customTextColor: Int = 0,
    val customBackgroundColor: Int = 0,
    val iconColor: Int = 0,
    val previewBackgroundColor: Int = 0,
    val blur: Int = 0,
    val showVisibleHours: Boolean = false,
    val dateSize: Int = 0,
    val titleSize: Int = 0,
    val eventDayTapAction: Int = 0,
    val emptyDayTapAction: Int = 0,
    val dayOfWeekShown: Boolean = false,
    val startHour: Int = 0,
    val endHour: Int = 0,
    val weekNumberStandard: Int = 0,
    val weekendShown: Boolean = false,
    /** The stored settings these were read from; the fields above are written over a copy. */
    val base: MonthByWeekSettings = MonthByWeekSettings()
) {
    /**
     * These settings in theme [type], with its text colours as the month widgets' themes set them:
     * the header's for the title, day numbers, weekday names and week numbers; Plain takes its
     * colour scheme's, as a new widget has them.
     */
    fun withTheme(type: Int): MonthByWeekThemeVO {
        // Both branches set `foregroundColor` to the icon colour for the requested type in the
        // current `themeIndex`. It is read before `copy`, and `copy` never changes `themeIndex`,
        // so the scheme in effect is always this object's own.
        val text = ThemeColors.getIconColor(type, themeIndex)
        // For type 0, the text, day-of-week and week-number colours come from three different
        // shades of the scheme. For any other type, all four colours equal the icon colour; for
        // example, `withTheme(2)` sets text, date text, week number and foreground all to
        // `getIconColor(2, themeIndex)`. Other colours, such as `headerColor` and
        // `backgroundColor`, keep their values.
        return if (type == 0) copy(themeType = type, foregroundColor = text, textColor = ThemeColors.getIconShade(themeIndex),
            dateTextColor = ThemeColors.getTextShade(themeIndex), weekNumberColor = ThemeColors.getLightShade(themeIndex))
        else copy(themeType = type, foregroundColor = text, textColor = text, dateTextColor = text, weekNumberColor = text)
    }

    // Writes onto the object that `base.clone()` returns, leaving `base` itself out of the
    // assignments. Any stored property not assigned below keeps the value it has in that clone.
    fun toModelSettings(): MonthByWeekSettings = base.clone().also {
        it.theme = themeType
        // `scheme` stores `themeIndex`, the same index that `withTheme` uses to choose its
        // colours.
        it.scheme = themeIndex
        it.primaryMonthBackgroundColor = backgroundColor
        // `from` reads `weekdayColor` back into `textColor`, so a round trip through `from` and
        // this method keeps the value.
        it.weekdayColor = textColor
        it.todayHighlightColor = todayColor
        it.nonalldayEventColor = eventColor
        // All-day events take `eventTextColor`, while `eventColor` goes only to the non-all-day
        // colour on the line above.
        it.alldayEventColor = eventTextColor
        it.headerColor = headerColor
        // `headerTextColor` receives `foregroundColor`, which `withTheme` sets to the theme's icon
        // colour.
        it.headerTextColor = foregroundColor
        it.dayOfWeekBackgroundColor = headerBackgroundColor
        // `dateTextColor` becomes the weekday-name row's text colour; `withTheme` sets it per
        // theme type.
        it.dayOfWeekTextColor = dateTextColor
        it.saturdayColor = saturdayColor
        it.sundayColor = sundayColor
        it.weekNumberColor = weekNumberColor
        it.todayDayOfWeekColor = accentColor
        // Only `horizontalLineColor` reaches `lineColor`. `verticalLineColor`, which `from` fills
        // from the same `lineColor`, is not written, so a change made to it alone is not stored.
        it.lineColor = horizontalLineColor
        it.iconColor = iconColor
        // `transparency` is stored as `alpha` with no range check or scaling.
        it.alpha = transparency
        it.blur = blur
        it.useDoubleLineHeader = doubleLine
        // The flag is stored inverted: `dontShowGrid = true` gives `showVerticalLine = false`.
        // `from` inverts it again, so a round trip keeps the value.
        it.showVerticalLine = !dontShowGrid
        it.todayHighlightType = highlightStyle
        // The stored start day comes from `firstDayOfWeek` only. `from` fills both `weekStartDay`
        // and `firstDayOfWeek` from `startDayOfWeek`, but only a change to `firstDayOfWeek` is
        // written back.
        it.startDayOfWeek = firstDayOfWeek
        it.showWeekNumber = showWeekNumber
        it.showSaturday = showSaturday
        it.showSunday = showSunday
        it.useLtr = useLtr
        it.useLtrArrows = useLtrArrows
        it.showLunarDate = showLunarDate
        it.hideDeclinedEvents = hideDeclinedEvents
        it.fadeSideMonths = fadeSideMonths
        it.dimPastEvents = dimPastEvents
        it.showVisibleHoursOnly = showVisibleHoursOnly
        // `calendarFilter` is copied as it is, including null.
        it.calendarsToDisplay = calendarFilter
        it.dateSize = dateSize
        it.titleSize = titleSize
        it.eventDayTapAction = eventDayTapAction
        it.emptyDayTapAction = emptyDayTapAction
        // `startHour` and `endHour` are written without checking that the start comes before the
        // end.
        it.startHour = startHour
        it.endHour = endHour
        it.weekNumberStandard = weekNumberStandard
    }

    // Both `from` and `copyOf` are marked `@JvmStatic`, so Java code calls them directly on
    // `MonthByWeekThemeVO` rather than through `Companion`.
    companion object {
        /**
         * `from` leaves the fields it does not read at their defaults (0, false, null), except
         * `customTextColor` and `customBackgroundColor`, which start at `Int.MIN_VALUE`. It keeps
         * `s` as `base`, so a later `toModelSettings` writes onto a clone of this same object.
         */
        @JvmStatic
        fun from(s: MonthByWeekSettings) = MonthByWeekThemeVO(
            backgroundColor = s.primaryMonthBackgroundColor, textColor = s.weekdayColor,
            todayColor = s.todayHighlightColor, eventColor = s.nonalldayEventColor,
            eventTextColor = s.alldayEventColor, themeType = s.theme, themeIndex = s.scheme,
            headerColor = s.headerColor, foregroundColor = s.headerTextColor,
            headerBackgroundColor = s.dayOfWeekBackgroundColor, dateTextColor = s.dayOfWeekTextColor,
            saturdayColor = s.saturdayColor, sundayColor = s.sundayColor,
            weekNumberColor = s.weekNumberColor, accentColor = s.todayDayOfWeekColor,
            horizontalLineColor = s.lineColor, verticalLineColor = s.lineColor, iconColor = s.iconColor,
            transparency = s.alpha, blur = s.blur, doubleLine = s.useDoubleLineHeader,
            dontShowGrid = !s.showVerticalLine, highlightStyle = s.todayHighlightType,
            weekStartDay = s.startDayOfWeek, firstDayOfWeek = s.startDayOfWeek,
            showWeekNumber = s.showWeekNumber, showSaturday = s.showSaturday, showSunday = s.showSunday,
            useLtr = s.useLtr, useLtrArrows = s.useLtrArrows, showLunarDate = s.showLunarDate,
            hideDeclinedEvents = s.hideDeclinedEvents, fadeSideMonths = s.fadeSideMonths,
            dimPastEvents = s.dimPastEvents, showVisibleHoursOnly = s.showVisibleHoursOnly,
            calendarFilter = s.calendarsToDisplay, dateSize = s.dateSize, titleSize = s.titleSize,
            eventDayTapAction = s.eventDayTapAction, emptyDayTapAction = s.emptyDayTapAction,
            startHour = s.startHour, endHour = s.endHour, weekNumberStandard = s.weekNumberStandard,
            customTextColor = Int.MIN_VALUE, customBackgroundColor = Int.MIN_VALUE,
            base = s,
        )

        /** A field is taken from the arguments where its bit in the three masks is clear. */
        private fun given(m1: Int, m2: Int, m3: Int, bit: Int): Boolean {
            // Bits 0–31 are read from `m1`, 32–63 from `m2` and 64 and above from `m3`, at
            // position `bit % 32`; for example, bit 40 is bit 8 of `m2` and bit 71 is bit 7 of
            // `m3`. In `copyOf`, p0 to p19 use bits 0 to 19, and from p20 on each pN uses bit N+1.
            // Bit 20 belongs to `headerColor`, which `copyOf` never sets, so p70 (`weekendShown`)
            // uses bit 71.
            val mask = if (bit < 32) m1 else if (bit < 64) m2 else m3
            // This parses as `((mask shr n) and 1) == 0`, because infix calls bind tighter than
            // `==`. Since only the lowest bit is kept, the sign extension of `shr` has no effect.
            // A clear bit takes the argument: `m1 = 0` takes p0 to p19 and p20 to p30, while `m1 =
            // -1` keeps all of those from `vo`.
            return (mask shr (bit % 32)) and 1 == 0
        }

        /**
         * A copy of vo with the fields whose mask bits are clear taken from p0 ... p70 (in field
         * order, the header colour's place left out).
         */
        @JvmStatic
        fun copyOf(
            vo: MonthByWeekThemeVO,
            p0: Int,
            p1: Int,
            p2: Int,
            p3: Int,
            p4: Int,
            p5: String?,
            p6: Int,
            p7: Boolean,
            p8: Int,
            p9: Boolean,
            p10: Boolean,
            p11: Int,
            p12: Int,
            p13: Boolean,
            p14: Int,
            p15: Int,
            p16: Int,
            p17: Int,
            p18: Boolean,
            p19: Boolean,
            p20: Int,
            p21: Int,
            p22: Int,
            p23: Int,
            p24: Int,
            p25: Int,
            p26: Int,
            p27: Int,
            p28: Int,
            p29: Int,
            p30: Int,
            p31: Int,
            p32: Boolean,
            p33: Boolean,
            p34: Boolean,
            p35: Boolean,
            p36: Int,
            p37: Int,
            p38: Boolean,
            p39: Boolean,
            p40: Boolean,
            p41: Boolean,
            p42: Boolean,
            p43: Boolean,
            p44: Boolean,
            p45: Boolean,
            p46: Boolean,
            p47: Boolean,
            p48: Boolean,
            p49: Boolean,
            p50: String?,
            p51: String?,
            p52: Boolean,
            p53: String?,
            p54: Boolean,
            p55: Int,
            p56: Int,
            p57: Int,
            p58: Int,
            p59: Int,
            p60: Int,
            p61: Boolean,
            p62: Int,
            p63: Int,
            p64: Int,
            p65: Int,
            p66: Boolean,
            p67: Int,
            p68: Int,
            p69: Int,
            p70: Boolean,
            m1: Int,
            m2: Int,
            m3: Int,
        ): MonthByWeekThemeVO = vo.copy(
                backgroundColor = if (given(m1, m2, m3, 0)) p0 else vo.backgroundColor,
                textColor = if (given(m1, m2, m3, 1)) p1 else vo.textColor,
                todayColor = if (given(m1, m2, m3, 2)) p2 else vo.todayColor,
                eventColor = if (given(m1, m2, m3, 3)) p3 else vo.eventColor,
                themeType = if (given(m1, m2, m3, 4)) p4 else vo.themeType,
                backgroundImage = if (given(m1, m2, m3, 5)) p5 else vo.backgroundImage,
                checkableBackgroundType = if (given(m1, m2, m3, 6)) p6 else vo.checkableBackgroundType,
                doubleLine = if (given(m1, m2, m3, 7)) p7 else vo.doubleLine,
                backgroundType = if (given(m1, m2, m3, 8)) p8 else vo.backgroundType,
                dontShowGrid = if (given(m1, m2, m3, 9)) p9 else vo.dontShowGrid,
                useImageBackground = if (given(m1, m2, m3, 10)) p10 else vo.useImageBackground,
                colorMode = if (given(m1, m2, m3, 11)) p11 else vo.colorMode,
                transparency = if (given(m1, m2, m3, 12)) p12 else vo.transparency,
                headerOptionsEnabled = if (given(m1, m2, m3, 13)) p13 else vo.headerOptionsEnabled,
                frameColorIndex = if (given(m1, m2, m3, 14)) p14 else vo.frameColorIndex,
                headerStyleIndex = if (given(m1, m2, m3, 15)) p15 else vo.headerStyleIndex,
                highlightStyle = if (given(m1, m2, m3, 16)) p16 else vo.highlightStyle,
                themeIndex = if (given(m1, m2, m3, 17)) p17 else vo.themeIndex,
                optionalRowEnabled = if (given(m1, m2, m3, 18)) p18 else vo.optionalRowEnabled,
                showWeekNumber = if (given(m1, m2, m3, 19)) p19 else vo.showWeekNumber,
                headerBackgroundColor = if (given(m1, m2, m3, 21)) p20 else vo.headerBackgroundColor,
                dateTextColor = if (given(m1, m2, m3, 22)) p21 else vo.dateTextColor,
                weekendTextColor = if (given(m1, m2, m3, 23)) p22 else vo.weekendTextColor,
                eventTextColor = if (given(m1, m2, m3, 24)) p23 else vo.eventTextColor,
                accentColor = if (given(m1, m2, m3, 25)) p24 else vo.accentColor,
                foregroundColor = if (given(m1, m2, m3, 26)) p25 else vo.foregroundColor,
                saturdayColor = if (given(m1, m2, m3, 27)) p26 else vo.saturdayColor,
                sundayColor = if (given(m1, m2, m3, 28)) p27 else vo.sundayColor,
                weekNumberColor = if (given(m1, m2, m3, 29)) p28 else vo.weekNumberColor,
                todayTextColor = if (given(m1, m2, m3, 30)) p29 else vo.todayTextColor,
                horizontalLineColor = if (given(m1, m2, m3, 31)) p30 else vo.horizontalLineColor,
                verticalLineColor = if (given(m1, m2, m3, 32)) p31 else vo.verticalLineColor,
                showSaturday = if (given(m1, m2, m3, 33)) p32 else vo.showSaturday,
                showSunday = if (given(m1, m2, m3, 34)) p33 else vo.showSunday,
                useLtr = if (given(m1, m2, m3, 35)) p34 else vo.useLtr,
                showLunarDate = if (given(m1, m2, m3, 36)) p35 else vo.showLunarDate,
                primaryColor = if (given(m1, m2, m3, 37)) p36 else vo.primaryColor,
                weekStartDay = if (given(m1, m2, m3, 38)) p37 else vo.weekStartDay,
                hideDeclinedEvents = if (given(m1, m2, m3, 39)) p38 else vo.hideDeclinedEvents,
                fadeSideMonths = if (given(m1, m2, m3, 40)) p39 else vo.fadeSideMonths,
                highlightMultiweekEvents = if (given(m1, m2, m3, 41)) p40 else vo.highlightMultiweekEvents,
                drawWithRoundedRects = if (given(m1, m2, m3, 42)) p41 else vo.drawWithRoundedRects,
                dimPastEvents = if (given(m1, m2, m3, 43)) p42 else vo.dimPastEvents,
                showVisibleHoursOnly = if (given(m1, m2, m3, 44)) p43 else vo.showVisibleHoursOnly,
                autoAdvancingAtMidnight = if (given(m1, m2, m3, 45)) p44 else vo.autoAdvancingAtMidnight,
                useArrowEdge = if (given(m1, m2, m3, 46)) p45 else vo.useArrowEdge,
                adjustAlldayTextColor = if (given(m1, m2, m3, 47)) p46 else vo.adjustAlldayTextColor,
                highlightTodayDayOfWeek = if (given(m1, m2, m3, 48)) p47 else vo.highlightTodayDayOfWeek,
                firstColumnFullWidth = if (given(m1, m2, m3, 49)) p48 else vo.firstColumnFullWidth,
                useLtrArrows = if (given(m1, m2, m3, 50)) p49 else vo.useLtrArrows,
                calendarFilter = if (given(m1, m2, m3, 51)) p50 else vo.calendarFilter,
                eventSource = if (given(m1, m2, m3, 52)) p51 else vo.eventSource,
                passTimeWithUtc = if (given(m1, m2, m3, 53)) p52 else vo.passTimeWithUtc,
                timezone = if (given(m1, m2, m3, 54)) p53 else vo.timezone,
                drawNonalldayEventsWithRects = if (given(m1, m2, m3, 55)) p54 else vo.drawNonalldayEventsWithRects,
                firstDayOfWeek = if (given(m1, m2, m3, 56)) p55 else vo.firstDayOfWeek,
                customTextColor = if (given(m1, m2, m3, 57)) p56 else vo.customTextColor,
                customBackgroundColor = if (given(m1, m2, m3, 58)) p57 else vo.customBackgroundColor,
                iconColor = if (given(m1, m2, m3, 59)) p58 else vo.iconColor,
                previewBackgroundColor = if (given(m1, m2, m3, 60)) p59 else vo.previewBackgroundColor,
                blur = if (given(m1, m2, m3, 61)) p60 else vo.blur,
                showVisibleHours = if (given(m1, m2, m3, 62)) p61 else vo.showVisibleHours,
                dateSize = if (given(m1, m2, m3, 63)) p62 else vo.dateSize,
                titleSize = if (given(m1, m2, m3, 64)) p63 else vo.titleSize,
                eventDayTapAction = if (given(m1, m2, m3, 65)) p64 else vo.eventDayTapAction,
                emptyDayTapAction = if (given(m1, m2, m3, 66)) p65 else vo.emptyDayTapAction,
                dayOfWeekShown = if (given(m1, m2, m3, 67)) p66 else vo.dayOfWeekShown,
                startHour = if (given(m1, m2, m3, 68)) p67 else vo.startHour,
                endHour = if (given(m1, m2, m3, 69)) p68 else vo.endHour,
                weekNumberStandard = if (given(m1, m2, m3, 70)) p69 else vo.weekNumberStandard,
                weekendShown = if (given(m1, m2, m3, 71)) p70 else vo.weekendShown,
        )
    }
}
