/*
 * Holds the time, week-view settings and dark-mode flag for a print job. It starts the job through
 * the system PrintManager with a PreviewPrintAdapter, which reads these fields while laying out
 * and writing.
 */
package app.print;

import android.content.Context;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;

import app.calendar.WeekViewSettings;

public class PrintPreview {

    long timeMillis;
    WeekViewSettings settings = null;
    boolean darkMode = false;

    /**
     * name becomes the print job name; documentName and title go to the adapter for the document
     * info and the printed heading.
     */
    public void printDocument(Context context, int which, String title, String name, String documentName) {
        // Get a PrintManager instance
        PrintManager printManager = (PrintManager) context
                .getSystemService(Context.PRINT_SERVICE);

        // Get a print adapter instance
        PrintDocumentAdapter printAdapter = new PreviewPrintAdapter(this, context, documentName, title);

        // Create a print dialog
        printManager.print(name, printAdapter, null);
    }

    public void setDarkMode(boolean darkMode) {
        this.darkMode = darkMode;
    }

    public void setTimeMillis(long timeMillis) {
        this.timeMillis = timeMillis;
    }

    public void setSettings(WeekViewSettings settings) {
        // Keeps the result of clone() rather than the caller's object. It must be set before
        // printing, because the write step reads these settings and changes them in place.
        this.settings = settings.clone();
    }
}
