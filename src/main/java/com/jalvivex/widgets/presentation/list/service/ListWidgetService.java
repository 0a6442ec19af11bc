package com.jalvivex.widgets.presentation.list.service;

import J5.h_2;

import android.content.Intent;
import android.widget.RemoteViewsService;

import listwidget.WidgetViewsFactory;

/**
 * Gives each list widget its own views factory, built for that widget's id.
 */
public final class ListWidgetService extends RemoteViewsService {
    @Override // android.widget.RemoteViewsService
    public final RemoteViewsService.RemoteViewsFactory onGetViewFactory(Intent intent) {
        h_2.e("intent", intent);
        // A missing "appWidgetId" extra yields widget id 0.
        return new WidgetViewsFactory(this, intent.getIntExtra("appWidgetId", 0));
    }
}
