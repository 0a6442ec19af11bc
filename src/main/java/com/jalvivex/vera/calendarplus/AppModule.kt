@file:JvmName("AppModule")

package com.jalvivex.vera.calendarplus

import P4.WidgetRendererFactory
import Q3.TimeZoneProvider
import android.content.Context
import android.content.SharedPreferences
import app.theme.AppUtils
import m4.ThemeApplier
import org.koin.core.context.GlobalContext
import org.koin.core.qualifier.named
import org.koin.dsl.module
import palette.ThemeProvider
import viewmodel.WidgetSettingsViewModel

/**
 * Starts Koin, which the month-by-week and day-and-week widget providers take their helpers
 * from, before any of them gets a broadcast. A new start (a new Application) replaces the last one.
 */
fun startKoin(context: Context) {
    val appModule = module {
        single { ThemeApplier() }
        single { TimeZoneProvider(context) }
        single<SharedPreferences> { AppUtils.getPreferences(context) }
        single { WidgetRendererFactory() }
        single { ThemeProvider() }
        // The widget's settings button opens its configure screen.
        single(named("monthByWeekWidgetConfigureActivity")) {
            "com.jalvivex.vera.calendarplus.activities.MonthByWeekWidgetSettingsActivity"
        }
        factory { WidgetSettingsViewModel() }
        single(named("dayAndWeekWidgetConfigureActivity")) {
            "com.jalvivex.vera.calendarplus.activities.DayAndWeekWidgetSettingsActivityImpl"
        }
        single(named("popupEventListActivity")) {
            "com.jalvivex.vera.calendarplus.activities.PopupEventListActivity"
        }
    }
    GlobalContext.stopKoin()
    GlobalContext.startKoin { modules(appModule) }
}
