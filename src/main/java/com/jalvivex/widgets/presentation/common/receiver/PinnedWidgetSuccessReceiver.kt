/*
 * Handles the broadcast delivered after a widget pin request succeeds by reading the placed
 * widget's id from the intent.
 */
package com.jalvivex.widgets.presentation.common.receiver

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives success callback for pinned widget placements.
 */
class PinnedWidgetSuccessReceiver : BroadcastReceiver() {
    final override fun onReceive(context: Context, intent: Intent) {
        // Yields AppWidgetManager.INVALID_APPWIDGET_ID when the intent carries no widget id extra.
        intent.getIntExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID,
        )
    }
}
