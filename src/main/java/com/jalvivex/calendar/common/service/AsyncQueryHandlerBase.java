package com.jalvivex.calendar.common.service;

import android.content.AsyncQueryHandler;
import android.content.Context;

/**
 * An AsyncQueryHandler on the context's content resolver: queries run on a worker thread and
 * their results come back on the thread that made the handler.
 */
public abstract class AsyncQueryHandlerBase extends AsyncQueryHandler {

    public AsyncQueryHandlerBase(Context context) {
        super(context.getContentResolver());
    }
}
