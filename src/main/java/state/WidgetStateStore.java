package state;

import app.widget.WidgetDayTask;

/** What a widget keeps between draws. */
public final class WidgetStateStore {
    private WidgetStateStore() {
    }

    /** Forgets the widget's cached background, so its next draw makes it anew. */
    public static void reset(int appWidgetId) {
        WidgetDayTask.invalidate(appWidgetId);
    }
}
