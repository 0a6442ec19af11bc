/*
 * Wraps one PrintPreview that keeps the view settings and start time given to it between calls.
 * print hands the widget id, titles and file name to that same preview.
 */
package print;

import android.content.Context;

import app.print.PrintPreview;
import settings.DayAndWeekWidgetSettings;
import widget.WidgetSettingsStore;

/** Prints the configured day-and-week widget's range to PDF through the app's print preview. */
public class WidgetPrintHelper {
    /**
     * One preview per helper, shared by every setter and by print.
     */
    private final PrintPreview preview = new PrintPreview();
    private boolean premium;

    public void setSettings(DayAndWeekWidgetSettings settings) {
        preview.setSettings(WidgetSettingsStore.toViewSettings(settings));
    }

    public void setPremium(boolean premium) {
        this.premium = premium;
    }

    public void setStartTime(long startTime) {
        preview.setTimeMillis(startTime);
    }

    public void print(Context context, int appWidgetId, String title, String jobName, String fileName) {
        preview.printDocument(context, appWidgetId, title, jobName, fileName);
    }
}
