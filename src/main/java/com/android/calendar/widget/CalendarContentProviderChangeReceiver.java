package com.android.calendar.widget;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;

import app.theme.AppUtils;

/**
 * A job that wakes when anything under the phone's calendar (CalendarContract.CONTENT_URI)
 * changes and asks the today widget to redraw. A content-triggered job fires once; the provider,
 * on that update, schedules it again.
 */
public class CalendarContentProviderChangeReceiver extends JobService {

    static final int JOB_ID = 201;

    public static void scheduleJob(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        scheduler.schedule(new JobInfo.Builder(JOB_ID,
                new ComponentName(context, CalendarContentProviderChangeReceiver.class))
                .addTriggerContentUri(new JobInfo.TriggerContentUri(CalendarContract.CONTENT_URI,
                        JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS))
                .build());
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        sendBroadcast(new Intent(AppUtils.getWidgetUpdateAction(this))
                .setClass(this, CalendarTodayWidgetProvider.class));
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
