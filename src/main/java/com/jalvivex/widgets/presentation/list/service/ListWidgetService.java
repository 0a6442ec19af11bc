/*
 * Gives the list widget host a row factory: each call builds a CalendarWidgetAdapter for the
 * widget id carried in the intent.
 */
package com.jalvivex.widgets.presentation.list.service;

import android.content.Intent;
import android.widget.RemoteViewsService;

import kotlin.jvm.internal.Intrinsics;

import widget.CalendarWidgetAdapter;

public final class ListWidgetService extends RemoteViewsService {
    @Override // android.widget.RemoteViewsService
    public final RemoteViewsService.RemoteViewsFactory onGetViewFactory(Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        // If the intent has no appWidgetId extra, the id is 0.
        return new CalendarWidgetAdapter(this, intent.getIntExtra("appWidgetId", 0));
    }
}
