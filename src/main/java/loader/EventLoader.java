package loader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import app.theme.AppUtils;
import app.theme.CalendarHelper;

/**
 * Loads the calendar's event instances of a run of days on a background thread and hands them
 * back on the main thread. Only the latest request counts: older ones still queued are dropped.
 */
public class EventLoader {

    /** Julian day of 1970-01-01. */
    private static final int EPOCH_JULIAN_DAY = 2440588;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LinkedBlockingQueue<LoadRequest> queue = new LinkedBlockingQueue<>();
    private LoaderThread thread;
    private long sequence;

    public EventLoader(Context context) {
        this.context = context;
    }

    /**
     * Loads numDays days from the Julian day startDay into events, then runs successCallback on
     * the main thread; a request overtaken by a newer one runs cancelCallback instead (if any).
     */
    public void loadEventsInBackground(int numDays, ArrayList events, int startDay,
                                       Runnable successCallback, Runnable cancelCallback) {
        LoadRequest request = new LoadRequest(++sequence, numDays, events, startDay, successCallback, cancelCallback);
        queue.add(request);
    }

    public void startBackgroundThread() {
        thread = new LoaderThread();
        thread.start();
    }

    public void stopBackgroundThread() {
        if (thread != null) {
            thread.shutdown();
            thread = null;
        }
    }

    private final class LoadRequest {
        final long id;
        final int numDays;
        final ArrayList events;
        final int startDay;
        final Runnable successCallback;
        final Runnable cancelCallback;

        LoadRequest(long id, int numDays, ArrayList events, int startDay, Runnable successCallback, Runnable cancelCallback) {
            this.id = id;
            this.numDays = numDays;
            this.events = events;
            this.startDay = startDay;
            this.successCallback = successCallback;
            this.cancelCallback = cancelCallback;
        }

        void run() {
            ZoneId zone = ZoneId.systemDefault();
            LocalDate first = LocalDate.ofEpochDay(startDay - EPOCH_JULIAN_DAY);
            long start = first.atStartOfDay(zone).toInstant().toEpochMilli();
            long end = first.plusDays(numDays).atStartOfDay(zone).toInstant().toEpochMilli() - 1;
            List found = CalendarHelper.queryInstancesByDay(context, start, end, AppUtils.isHideDeclined(context));
            if (found != null) {
                events.addAll(found);
            }
            handler.post(successCallback);
        }

        void cancel() {
            if (cancelCallback != null) {
                handler.post(cancelCallback);
            }
        }
    }

    private final class LoaderThread extends Thread {
        private volatile boolean done;

        LoaderThread() {
            super("EventLoader");
            setDaemon(true);
        }

        void shutdown() {
            done = true;
            interrupt();
        }

        @Override
        public void run() {
            while (!done) {
                try {
                    LoadRequest request = queue.take();
                    // Only the newest request is loaded; the ones before it are cancelled.
                    LoadRequest newer;
                    while ((newer = queue.poll()) != null) {
                        request.cancel();
                        request = newer;
                    }
                    request.run();
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
}
