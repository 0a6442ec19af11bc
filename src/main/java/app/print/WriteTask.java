/*
 * Renders the single preview page into a PDF on a worker thread and writes it to the print
 * framework's destination. It adjusts the shared settings for theme and dark mode, inflates the
 * header layout with the adapter's printer-density context and measures it to the page. It then
 * draws the queried events into a bitmap shown inside that view and scales the view onto the PDF
 * page canvas. A cancel through the signal cancels the task, and resultReported stops onCancelled
 * from reporting or closing the document after the write has already reported.
 */
package app.print;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;
import android.os.AsyncTask;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintDocumentAdapter;
import android.print.pdf.PrintedPdfDocument;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvivex.calendar.common.R;

import app.calendar.event.DateRange;
import app.calendar.WeekViewSettings;
import calendar.view.WeekView2;
import app.theme.AppUtils;
import app.theme.CalendarHelper;
import app.theme.DensityHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

class WriteTask extends AsyncTask {

    final PreviewPrintAdapter adapter;
    final CancellationSignal signal;

    private final PrintedPdfDocument pdfDocument;
    final PageRange[] ranges;
    final ParcelFileDescriptor descriptor;
    final PrintDocumentAdapter.WriteResultCallback callback;
    /**
     * Page indexes that were written, keyed by insertion order; only 0 is ever added.
     */
    private final SparseIntArray pageIndexes = new SparseIntArray();
    /**
     * Set on the worker thread and read in onCancelled on the main thread, hence volatile.
     */
    private volatile boolean resultReported;

    WriteTask(PreviewPrintAdapter adapter, CancellationSignal signal, PageRange[] pageRanges,
              ParcelFileDescriptor destination, PrintDocumentAdapter.WriteResultCallback callback) {
        this.adapter = adapter;
        this.signal = signal;
        this.ranges = pageRanges;
        this.descriptor = destination;
        this.callback = callback;
        // The PDF page geometry comes from the attributes LayoutTask stored, so a layout must have
        // run first.
        pdfDocument = new PrintedPdfDocument(adapter.context, adapter.attributes);
    }

    @Override
    protected void onPreExecute() {
        signal.setOnCancelListener(new WriteCancelListener(this));
    }

    @Override
    protected Void doInBackground(Object[] params) {
        // onWrite passes a null array, which this cast accepts; renderPages ignores its arguments.
        return renderPages((Void[]) params);
    }

    @Override
    protected void onCancelled(Object result) {
        notifyWriteCancelled((Void) result);
    }

    protected void notifyWriteCancelled(Void result) {
        // Once renderPages has reported finish or failure and closed the document, a late cancel
        // must neither report again nor close it a second time.
        if (resultReported) {
            return;
        }
        callback.onWriteCancelled();
        pdfDocument.close();
    }

    protected Void renderPages(Void... params) {
        LayoutInflater inflater = (LayoutInflater) adapter.layoutContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout layout = new LinearLayout(adapter.layoutContext);
        layout.setOrientation(LinearLayout.VERTICAL);

        // s is the preview's own settings object; applyThemeSettings and applyDefaults change it
        // in place, so the changes stay on PrintPreview for later writes.
        WeekViewSettings s = adapter.printPreview.settings;
        if (s.theme != 0) {
            // Dark colors are used only when the printer-density resources report dark and the
            // preview's dark mode is on.
            boolean isDark = adapter.layoutContext.getResources().getBoolean(R.bool.dark);
            s = adapter.applyThemeSettings(s, isDark && adapter.printPreview.darkMode);
        } else {
            if (!adapter.printPreview.darkMode) { // not dark mode
                s = adapter.applyDefaults(s);
            }
        }

        View dateView;
        if (s.useDoubleLineHeader) {
            dateView = inflater.inflate(R.layout.widget_print_doubleline_preview,
                    layout, false);
        } else {
            dateView = inflater.inflate(R.layout.widget_print_preview,
                    layout, false);
        }

        // Scales the page-size pixel layout to the PDF content rectangle, which is in points; the
        // smaller factor keeps the aspect ratio and fits both axes. Example: 2400 by 3150 pixels
        // into a 576 by 756 content rectangle gives 0.24 on both axes.
        float scaleX = (float) pdfDocument.getPageContentRect().width() / adapter.pageWidth;
        float scaleY = (float) pdfDocument.getPageContentRect().height() / adapter.pageHeight;
        float scale = Math.min(scaleX, scaleY);

        int dateHeight = 0;
        int weekViewWidth = 0;
        int weekViewHeight = 0;

        if (isCancelled()) {
            return null;
        }
        // The view must be measured and laid out at page size before it can be drawn.
        adapter.measureView(dateView);
        weekViewWidth = dateView.getMeasuredWidth();
        weekViewHeight = dateView.getMeasuredHeight();
        dateView.layout(0, 0, weekViewWidth, weekViewHeight);
        PdfDocument.Page page = null;

        // Only page 0 exists; if the requested ranges exclude it, no page is started and the
        // document is written with no pages.
        if (adapter.containsPage(ranges, 0)) {
            page = pdfDocument.startPage(0);
            TextView title = (TextView) dateView.findViewById(R.id.title);
            title.setTextColor(s.headerTextColor);
            title.setText(adapter.title);

            String timeZoneId = AppUtils.getTimeZoneId(adapter.context);
            Calendar time = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
            time.setTimeInMillis(adapter.printPreview.timeMillis);

            int dp = 32;
            if (s.useDoubleLineHeader) {
                dp = 48;
            }
            // The event area is the measured height minus the header: 32 dp, or 48 dp with a
            // double-line header.
            dateHeight = DensityHelper.dpToPx(adapter.context, dp);
            weekViewHeight -= dateHeight;

            // events layout
            final DateRange dateRange = adapter.createDateRange(s, time, timeZoneId);

            List eventList = CalendarHelper.queryEvents(
                    adapter.context, dateRange.getStartMillis(), dateRange.getEndMillis(), s.hideDeclinedEvents);

            WeekView2 view2 = new WeekView2();
            view2.setViewSettings(s);
            view2.setTimeZone(timeZoneId);
            view2.setDateRange(dateRange);
            view2.setEvents(eventList);
            view2.width = weekViewWidth;
            view2.height = weekViewHeight;

            // Bitmap and canvas
            Bitmap b = Bitmap.createBitmap(weekViewWidth, weekViewHeight, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            c.drawColor(Color.TRANSPARENT);
            view2.draw(adapter.context, c);

            ImageView image = (ImageView) dateView.findViewById(R.id.image);
            ImageView headerBg = (ImageView) dateView.findViewById(R.id.headerBg);
            ImageView bg = (ImageView) dateView.findViewById(R.id.bg);
            ImageView skin = (ImageView) dateView.findViewById(R.id.skin);

            // s.theme is 0 after either settings step, so this always takes mode 0 and shows the
            // tinted header background.
            adapter.applyHeaderVisibility(s.theme, headerBg, bg, skin);

            headerBg.setColorFilter(s.headerColor);
            image.setImageBitmap(b);

            // Scaling the canvas before the view draws makes the page-size layout fill the PDF
            // content area.
            page.getCanvas().scale(scale, scale);
            pageIndexes.append(pageIndexes.size(), 0);
        }

        if (page != null) {
            dateView.draw(page.getCanvas());
        }

        if (page != null) {
            pdfDocument.finishPage(page);
        }

        // Checked again after drawing, so a cancel during rendering skips the output; onCancelled
        // then reports and closes the document.
        if (isCancelled()) {
            return null;
        }

        try {
            pdfDocument.writeTo(new FileOutputStream(descriptor.getFileDescriptor()));
            PageRange[] writtenPages = adapter.toPageRanges(pageIndexes);
            callback.onWriteFinished(writtenPages);
        } catch (IOException ioe) {
            callback.onWriteFailed(null);
        } finally {
            // Set in finally so a later onCancelled never reports after either callback; the
            // document is closed here whether writing succeeded or failed.
            resultReported = true;
            pdfDocument.close();
        }
        return null;
    }
}
