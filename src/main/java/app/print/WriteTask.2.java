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

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;

import app.calendar.WidgetSettings;
import app.theme.AppUtils;
import app.theme.CalendarHelper;
import app.theme.DensityHelper;

import calendar.view.MonthView;

/**
 * Renders the widget preview into a PDF. Only page 0 is ever produced.
 */
class WriteTask extends AsyncTask<Void, Void, Void> {

    final PrintAdapter adapter;
    final CancellationSignal cancellationSignal;
    final PageRange[] pageRanges;
    final ParcelFileDescriptor descriptor;
    final PrintDocumentAdapter.WriteResultCallback callback;

    private final SparseIntArray writtenPages = new SparseIntArray();

    private final PrintedPdfDocument pdfDocument;

    WriteTask(PrintAdapter pa, CancellationSignal cancellationSignal, PageRange[] range,
              ParcelFileDescriptor destination, PrintDocumentAdapter.WriteResultCallback callback) {
        this.adapter = pa;
        this.cancellationSignal = cancellationSignal;
        this.pageRanges = range;
        this.descriptor = destination;
        this.callback = callback;
        // Built from adapter.attributes, so a layout pass must have run first.
        this.pdfDocument = new PrintedPdfDocument(adapter.context, adapter.attributes);
    }

    @Override
    protected Void doInBackground(Void... params) {

        LayoutInflater inflater = (LayoutInflater) adapter.configuredContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout container = new LinearLayout(adapter.configuredContext);
        container.setOrientation(LinearLayout.VERTICAL);

        // This is the printer's cloned settings. applyTheme changes it in place, so later writes
        // see the themed values.
        WidgetSettings settings = adapter.printer.settings;

        // Style 0 keeps the user's colours; every other style is replaced by the theme and becomes
        // style 0.
        if (settings.style != 0) {
            boolean dark = adapter.configuredContext.getResources().getBoolean(R.bool.dark);
            settings = adapter.applyTheme(settings, dark);
        }

        View layout;
        if (settings.doubleLine) {
            layout = inflater.inflate(R.layout.widget_print_doubleline_preview,
                    container, false);
        } else {
            layout = inflater.inflate(R.layout.widget_print_preview, container, false);
        }
        // Maps the pixel page size to the PDF content rect. Example: 540 / 2400 = 0.225. Taking
        // the smaller ratio keeps the aspect ratio.
        float scale = Math.min(
                (float) pdfDocument.getPageContentRect().width() / adapter.pageWidth,
                (float) pdfDocument.getPageContentRect().height() / adapter.pageHeight);
        if (isCancelled()) {
            return null;
        }
        adapter.measureView(layout);
        int width = layout.getMeasuredWidth();
        int height = layout.getMeasuredHeight();
        layout.layout(0, 0, width, height);
        PdfDocument.Page dummyPage = null;
        // Only the first page is ever printed
        if (adapter.containsPage(pageRanges, 0)) {
            dummyPage = pdfDocument.startPage(0);
            final TextView title = (TextView) layout.findViewById(R.id.title);
            title.setText(adapter.title);
            MonthView monthView = new MonthView();
            monthView.settings = settings;
            int firstDayOfWeek = settings.startDay;
            Calendar adjustedNow;
            adjustedNow = Calendar.getInstance(TimeZone.
                    getTimeZone(AppUtils.getAccountName(adapter.context)));
            adjustedNow.setTimeInMillis(adapter.printer.getStartTime(adapter.context,
                    adapter.widgetId));
            long goToTime = adapter.printer.getAdjustedTime(adapter.context,
                    adjustedNow.getTimeInMillis(), firstDayOfWeek, adapter.widgetId);
            // Header height in dp is 32 for a single line and 48 for double lines. It is
            // subtracted so the month bitmap covers only the area below the header.
            int margins = 32;
            if (settings.doubleLine) {
                margins = 48;
            }
            int headerHeight = DensityHelper.dpToPx(adapter.context, margins);
            height -= headerHeight;
            monthView.setEvents(CalendarHelper.queryInstances(adapter.context,
                    goToTime, adapter.getWeekEnd(goToTime), settings.hideDeclined));
            monthView.setup(adapter.context, width, height, adjustedNow.getTimeInMillis(),
                    goToTime,
                    adapter.printer.weeks, adapter.widgetId, settings.gridColor,
                    settings.lineColor);

            // width and height must both be above 0, or createBitmap throws.
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.TRANSPARENT);
            monthView.setIgnoreLayoutDirection(settings.ignoreLayoutDirection);
            monthView.colorAlpha = 0xFF - settings.transparency;
            monthView.draw(adapter.context, canvas);
            ImageView monthViewProxy = (ImageView) layout.findViewById(R.id.image);
            ImageView bg = (ImageView) layout.findViewById(R.id.headerBg);
            ImageView bgGradient = (ImageView) layout.findViewById(R.id.bg);
            ImageView skinView = (ImageView) layout.findViewById(R.id.skin);
            // Visibility is set first; applyHeaderStyle then fills in the images and alpha.
            adapter.setHeaderVisibility(settings.style, bg, bgGradient, skinView);
            adapter.applyHeaderStyle(monthView, settings, title, bg, bgGradient, skinView);
            bg.setColorFilter(settings.headerTint);
            monthViewProxy.setImageBitmap(bitmap);

            // The scale must be applied before layout.draw below, so the pixel layout fits inside
            // the PDF page.
            dummyPage.getCanvas().scale(scale, scale);
            // Records page index 0 under the next key, which toPageRanges reads back.
            writtenPages.append(writtenPages.size(), 0);
        }

        if (dummyPage != null) {
            layout.draw(dummyPage.getCanvas());
        }

        if (dummyPage != null) {
            pdfDocument.finishPage(dummyPage);
        }

        try {
            pdfDocument.writeTo(new FileOutputStream(
                    descriptor.getFileDescriptor()));

            PageRange[] pageRanges = adapter.toPageRanges(writtenPages);
            callback.onWriteFinished(pageRanges);

        } catch (IOException ioe) {
            callback.onWriteFailed(null);
        } finally {
            // The document is closed whether the write succeeded or threw.
            pdfDocument.close();
        }

        return null;
    }

    @Override
    protected void onPreExecute() {
        cancellationSignal.setOnCancelListener(new WriteCancelListener(this));
    }

    @Override
    protected void onCancelled(Void result) {
        handleWriteCancel(result);
    }

    protected void handleWriteCancel(Void result) {
        // Cancellation is reported and the document is closed here as well.
        callback.onWriteCancelled();
        pdfDocument.close();
    }

}
