/*
 * Turns a widget's month view into a one-page PDF for the Android print framework. onLayout
 * converts the requested media size, resolution and minimum margins into a pixel page size and a
 * context at the printer's density, then starts LayoutTask, which reports a one-page document.
 * WriteTask later inflates the preview in that context, themes the header, renders the month grid
 * into a bitmap, scales the page canvas to the PDF content area and writes the file. Both tasks
 * run on the thread-pool executor and share adapter fields: LayoutTask stores attributes and
 * documentInfo, which WriteTask and later onLayout calls read, so a layout must come before a
 * write.
 */
package app.print;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.pdf.PrintedPdfDocument;
import android.text.format.DateUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.calendar.WidgetSettings;
import app.palette.ColorPalette;
import app.theme.AppUtils;
import app.theme.CalendarHelper;
import app.theme.DensityHelper;
import app.theme.EventListReader;
import app.theme.ThemeColors;
import app.widget2.WidgetPrefs;
import calendar.view.MonthView;
import com.jalvivex.calendar.common.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

class PrintAdapter extends PrintDocumentAdapter {

    final String title, documentName;
    final int widgetId;
    final Context context;
    final WidgetPrinter printer;
    /**
     * Context whose configuration carries the printer's dpi, rebuilt in onLayout when the dpi
     * changes; both tasks inflate through it so dimension resources resolve at print resolution.
     */
    Context configuredContext;
    /**
     * Set by LayoutTask.onPreExecute; WriteTask's constructor builds its PDF document from it.
     */
    PrintAttributes attributes;
    /**
     * Stored on the main thread after a layout's worker returns; the failure path returns null, so
     * a failed layout clears it and the next onLayout lays out again even at an unchanged size.
     */
    PrintDocumentInfo documentInfo;
    /**
     * Printable size in printer pixels after minimum margins; both start at 0 until the first
     * onLayout.
     */
    int pageWidth, pageHeight;

    PrintAdapter(
            WidgetPrinter printer, Context context, String documentName, String title,
            int widgetId) {
        this.printer = printer;
        this.context = context;
        this.documentName = documentName;
        this.title = title;
        this.widgetId = widgetId;
    }

    /**
     * Builds the ranges reported to onWriteFinished from the page numbers held as values of pages,
     * growing a range while the next value is at most one above the previous. Traced: values {0}
     * give one range 0–0, values {0,1,2} give 0–2, and an empty array gives an empty result. The
     * outer i++ runs after the inner loop has already advanced i.
     */
    final PageRange[] toPageRanges(SparseIntArray pages) {
        List<PageRange> pageRangeList = new ArrayList<>();

        for (int i = 0, count = pages.size(); i < count; i++) {
            int start = pages.valueAt(i);
            int end = start;
            int previous = start;

            // Check for contiguity
            while (i < count && (end - previous) <= 1) {
                int next = pages.valueAt(i);
                i++;
                previous = end;
                end = next;
            }

            pageRangeList.add(new PageRange(start, end));
        }

        PageRange[] result = new PageRange[pageRangeList.size()];
        pageRangeList.toArray(result);

        return result;
    }

    /**
     * Both ends are inclusive, so page 0 matches a range 0–0 and also PageRange.ALL_PAGES, which
     * spans 0 to Integer.MAX_VALUE; an empty array matches nothing.
     */
    final boolean containsPage(PageRange[] pageRanges, int page) {
        for (PageRange pageRange : pageRanges) {
            if (pageRange.getStart() <= page && pageRange.getEnd() >= page) {
                return true;
            }
        }

        return false;
    }

    /**
     * Measures the view as a child of a parent exactly pageWidth by pageHeight pixels with no
     * padding: MATCH_PARENT becomes exactly the page size, WRAP_CONTENT at most that size, a fixed
     * size stays itself. The view needs layout params, which callers get by inflating with a
     * container as root without attaching.
     */
    final void measureView(View view) {
        view.measure(ViewGroup.getChildMeasureSpec(
                View.MeasureSpec.makeMeasureSpec(pageWidth, View.MeasureSpec.EXACTLY),
                0, view.getLayoutParams().width),
                ViewGroup.getChildMeasureSpec(
                        View.MeasureSpec.makeMeasureSpec(pageHeight, View.MeasureSpec.EXACTLY),
                        0, view.getLayoutParams().height));
    }

    /**
     * Edits and returns the same object: forces theme 0 and the white radius-0 header, and takes
     * shade, tint, indicator and dark-shade colors at index 1 when dark, 0 otherwise. Dark gives
     * white background, icons, border and outline, light gives black; header text is white in
     * both. WriteTask passes the printer's own settings, so the change remains for later writes.
     */
    final WidgetSettings applyTheme(WidgetSettings settings, boolean dark) {
        settings.theme = 0;
        settings.headerResource = R.drawable.widget_header_white_radius0;
        settings.headerColor = ColorPalette.colors[0];
        settings.shadeColor = ThemeColors.getShadeColor(dark ? 1 : 0);
        settings.tintColor = ThemeColors.getTintColor(dark ? 1 : 0);
        settings.indicatorColor = ThemeColors.getIndicatorColor(dark ? 1 : 0);
        settings.darkShadeColor = ThemeColors.getDarkShade(dark ? 1 : 0);

        if (dark) {
            settings.backgroundColor = 0xFFFFFFFF;
            settings.headerTextColor = 0xFFFFFFFF;
            settings.iconColor = 0xFFFFFFFF;
            settings.borderColor = 0xFFFFFFFF;
            settings.outlineColor = 0xFFFFFFFF;
        } else {
            settings.backgroundColor = 0xFF000000;
            settings.headerTextColor = 0xFFFFFFFF;
            settings.iconColor = 0xFF000000;
            settings.borderColor = 0xFF000000;
            settings.outlineColor = 0xFF000000;
        }
        return settings;
    }

    /**
     * Styles the header for settings.theme by picking the drawable, title color, month view left
     * and bottom padding and alphas. WriteTask passes the view found as R.id.headerBg as headerBg
     * and the one found as R.id.bg as bg. Themes outside 0–8 change nothing.
     */
    final void applyHeaderStyle(MonthView monthView, WidgetSettings settings, TextView titleView,
                                ImageView headerBg, ImageView bg, ImageView skinView) {
        // settings.alpha counts transparency, so it is inverted: alpha 0 gives 255 (opaque), alpha
        // 64 gives 191.
        int backgroundAlpha = 0xff - settings.alpha;

        String name;

        switch (settings.theme) {
            case 0: {
                headerBg.setImageResource(WidgetPrefs.whiteHeaderForRadius(settings.headerRadius));
                // month view padding
                monthView.setLeftPadding(0);
                monthView.setBottomPadding(0);
                // Title
                titleView.setTextColor(settings.headerTextColor);
                // background alpha
                headerBg.setImageAlpha(backgroundAlpha);
                monthView.setAlpha(255);
                break;
            }
            case 1: {
                // Per-widget key, e.g. widget 12 reads "appwidget12_header_resource", with
                // colorboard_blue when absent; reading it needs setPreferences to have been called
                // on the printer.
                name = String.format("appwidget%d_header_resource", widgetId);
                bg.setImageResource(EventListReader
                        .getThemeDrawable(printer.preferences.getInt(name, R.drawable
                                .colorboard_blue), 1, settings.useDoubleLineHeader));
                titleView.setTextColor(settings.headerTextColor);
                monthView.setLeftPadding(0);
                monthView.setBottomPadding(DensityHelper.dpToPx(context, 1));
                bg.setImageAlpha(backgroundAlpha);
                monthView.setAlpha(127);
                break;
            }
            case 2: {
                // Same per-widget key as theme 1, falling back to whiteframe_blue.
                name = String.format("appwidget%d_header_resource", widgetId);
                bg.setImageResource(EventListReader.getThemeDrawable(printer.preferences.getInt(name, R.drawable.whiteframe_blue), 2, settings.useDoubleLineHeader));
                titleView.setTextColor(settings.headerTextColor);
                monthView.setLeftPadding(0);
                monthView.setBottomPadding(DensityHelper.dpToPx(context, 1));
                bg.setImageAlpha(backgroundAlpha);
                monthView.setAlpha(127);
                break;
            }
            case 3: {
                // When called from WriteTask, monthView.settings is the same object as settings,
                // so this matches case 8's check of settings.useDoubleLineHeader.
                if (monthView.settings.useDoubleLineHeader) {
                    bg.setImageResource(R.drawable.darkness_double_line);
                } else {
                    bg.setImageResource(R.drawable.darkness);
                }
                monthView.setLeftPadding(DensityHelper.dpToPx(context, 3));
                monthView.setBottomPadding(DensityHelper.dpToPx(context, 4));
                titleView.setTextColor(settings.headerTextColor);
                bg.setImageAlpha(backgroundAlpha);
                monthView.setAlpha(127);
                break;
            }
            case 4: {
                if (monthView.settings.useDoubleLineHeader) {
                    bg.setImageResource(R.drawable.brightness_double_line);
                } else {
                    bg.setImageResource(R.drawable.brightness);
                }
                titleView.setTextColor(settings.headerTextColor);
                monthView.setLeftPadding(DensityHelper.dpToPxPrecise(context, 2.8));
                monthView.setBottomPadding(DensityHelper.dpToPx(context, 4));
                bg.setImageAlpha(backgroundAlpha);
                monthView.setAlpha(127);
                break;
            }
            case 5: {
                if (monthView.settings.useDoubleLineHeader) {
                    bg.setImageResource(R.drawable.modern_double_line);
                } else {
                    bg.setImageResource(R.drawable.modern);
                }
                monthView.setLeftPadding(0);
                monthView.setBottomPadding(DensityHelper.dpToPx(context, 6));
                titleView.setTextColor(settings.headerTextColor);
                bg.setImageAlpha(backgroundAlpha);
                monthView.setAlpha(255);
                break;
            }
            case 6: {
                if (monthView.settings.useDoubleLineHeader) {
                    bg.setImageResource(R.drawable.classic_double_line);
                } else {
                    bg.setImageResource(R.drawable.classic);
                }
                monthView.setLeftPadding(0);
                monthView.setBottomPadding(DensityHelper.dpToPx(context, 7));
                titleView.setTextColor(settings.headerTextColor);
                bg.setImageAlpha(backgroundAlpha);
                monthView.setAlpha(255);
                break;
            }
            // Themes 7 and 8 put the drawable on skinView and fade both it and bg, leaving the
            // month view's alpha untouched.
            case 7: {
                if (monthView.settings.useDoubleLineHeader) {
                    skinView.setImageResource(R.drawable.translucent_double_line);
                } else {
                    skinView.setImageResource(R.drawable.translucent);
                }
                titleView.setTextColor(settings.headerTextColor);
                bg.setImageAlpha(backgroundAlpha);
                skinView.setImageAlpha(backgroundAlpha);
                monthView.setLeftPadding(0);
                monthView.setBottomPadding(DensityHelper.dpToPx(context, 1));
                break;
            }
            case 8: {
                if (settings.useDoubleLineHeader) {
                    skinView.setImageResource(R.drawable.translucent_dark_double_line);
                } else {
                    skinView.setImageResource(R.drawable.translucent_dark);
                }
                titleView.setTextColor(settings.headerTextColor);
                bg.setImageAlpha(backgroundAlpha);
                skinView.setImageAlpha(backgroundAlpha);
                monthView.setLeftPadding(0);
                monthView.setBottomPadding(DensityHelper.dpToPx(context, 1));
                break;
            }
        }
    }

    /**
     * Shows only the views a theme draws into: theme 0 the first view, themes 1–6 the second,
     * themes 7 and 8 the second plus skinView; other values change nothing. WriteTask passes
     * R.id.headerBg as bg and R.id.bg as header, so these match the views applyHeaderStyle fills.
     */
    final void setHeaderVisibility(int style, ImageView bg, ImageView header,
                                   ImageView skinView) {
        switch (style) {
            case 0: {
                bg.setVisibility(View.VISIBLE);
                header.setVisibility(View.GONE);
                skinView.setVisibility(View.GONE);
                break;
            }
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6: {
                header.setVisibility(View.VISIBLE);
                bg.setVisibility(View.GONE);
                skinView.setVisibility(View.GONE);
                break;
            }
            case 7:
            case 8: {
                header.setVisibility(View.VISIBLE);
                skinView.setVisibility(View.VISIBLE);
                bg.setVisibility(View.GONE);
                break;
            }
        }
    }

    /**
     * Last instant of the printed grid: weeks whole weeks after startTime, less one second, so 5
     * weeks from a midnight ends at 23:59:59 of the 35th day. Multiplying by the long
     * DAY_IN_MILLIS makes the product long.
     */
    protected long getWeekEnd(long startTime) {
        return startTime + printer.weeks * 7 * DateUtils.DAY_IN_MILLIS - 1000;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                         CancellationSignal cancellationSignal, LayoutResultCallback callback,
                         Bundle metadata) {
        // Respond to cancellation request
        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }

        // The larger of the two resolutions serves as one density for both axes.
        int densityDpi = Math.max(newAttributes.getResolution().getHorizontalDpi(),
                newAttributes.getResolution().getVerticalDpi());
        // Media width in mils (thousandths of an inch) times dpi, less each margin truncated
        // separately: at 300 dpi, US Letter (8500 mils) with 250-mil margins gives 2550 − 75 − 75
        // = 2400.
        int pageWidth = (int) (((float) densityDpi) * newAttributes.getMediaSize().
                getWidthMils() / 1000f)
                - ((int) ((float) densityDpi * newAttributes.getMinMargins().getLeftMils() / 1000f))
                - ((int) ((float) densityDpi * newAttributes.getMinMargins().getRightMils() / 1000f));
        boolean pageWidthChanged = this.pageWidth != pageWidth;

        if (pageWidthChanged) {
            this.pageWidth = pageWidth;
        }
        // Same for height: 11000 mils at 300 dpi with 250-mil margins gives 3300 − 75 − 75 = 3150.
        int pageHeight = (int) (((float) densityDpi) * newAttributes.getMediaSize().getHeightMils()
                / 1000f)
                - ((int) ((float) densityDpi * newAttributes.getMinMargins().getTopMils() / 1000f))
                - ((int) ((float) densityDpi * newAttributes.getMinMargins().getBottomMils() / 1000f));
        boolean pageHeightChanged = this.pageHeight != pageHeight;

        if (pageHeightChanged) {
            this.pageHeight = pageHeight;
        }
        // Rebuilt only on first use or a dpi change; the new Configuration sets only densityDpi,
        // overriding that field of the base context's configuration.
        if (configuredContext == null
                || configuredContext.getResources().getConfiguration().densityDpi
                != densityDpi) {
            Configuration configuration = new Configuration();
            configuration.densityDpi = densityDpi;
            configuredContext = context.createConfigurationContext(configuration);
        }

        // Stored sizes start at 0, so the first non-zero size always goes through LayoutTask.
        // After that, an unchanged size reuses the last documentInfo, once a layout has finished,
        // and reports no content change.
        if (!(pageWidthChanged || pageHeightChanged) && documentInfo != null) {
            callback.onLayoutFinished(documentInfo, false);
            return;
        }

        new LayoutTask(this, cancellationSignal, newAttributes, callback)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }

    @Override
    public void onWrite(PageRange[] pageRanges, ParcelFileDescriptor destination,
                        CancellationSignal cancellationSignal, WriteResultCallback callback) {
        if (cancellationSignal.isCanceled()) {
            callback.onWriteCancelled();
            return;
        }

        // The WriteTask constructor runs here on the calling thread and reads adapter.attributes,
        // so it depends on an earlier onLayout.
        new WriteTask(this, cancellationSignal, pageRanges, destination, callback)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }

    /**
     * Lays out on a worker thread and reports to the layout callback from there; onPreExecute and
     * onPostExecute, on the main thread, hand attributes and the result to the adapter.
     */
    static class LayoutTask extends AsyncTask<Void, Void, PrintDocumentInfo> {

        final PrintAdapter adapter;
        final CancellationSignal signal;
        final PrintAttributes attributes;
        final PrintDocumentAdapter.LayoutResultCallback callback;

        LayoutTask(PrintAdapter pa, CancellationSignal signal, PrintAttributes newAttributes,
                   PrintDocumentAdapter.LayoutResultCallback callback) {
            this.adapter = pa;
            this.signal = signal;
            this.attributes = newAttributes;
            this.callback = callback;
        }

        @Override
        protected PrintDocumentInfo doInBackground(Void... params) {
            try {
                if (isCancelled()) {
                    return null;
                }
                // The measured size is not kept; any exception from inflating or measuring reaches
                // the catch below and fails the layout. The page count is always 1.
                LinearLayout container = new LinearLayout(adapter.configuredContext);
                container.setOrientation(LinearLayout.VERTICAL);
                LayoutInflater inflater = (LayoutInflater) adapter.configuredContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View viewToMeasure = inflater.inflate(R.layout.widget_print_preview, container, false);
                adapter.measureView(viewToMeasure);

                PrintDocumentInfo info = new PrintDocumentInfo.Builder(
                        adapter.documentName)
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                        .setPageCount(1).build();

                // Every completed layout reports changed content, from the worker thread;
                // documentInfo is stored only afterwards in onPostExecute.
                callback.onLayoutFinished(info, true);
                return info;
            } catch (Exception e) {
                // Failure is reported and the worker ends without a result.
                callback.onLayoutFailed(null);
                return null;
            }
        }

        @Override
        protected void onPostExecute(PrintDocumentInfo info) {
            handleLayoutResult(info);
        }

        @Override
        protected void onCancelled(PrintDocumentInfo info) {
            onLayoutCancelledResult(info);
        }

        @Override
        protected void onPreExecute() {
            signal.setOnCancelListener(new LayoutCancelListener(this));
            // Stored before the worker runs, so a WriteTask built afterwards uses the page size
            // and margins of this latest layout.
            adapter.attributes = attributes;
        }

        protected void onLayoutCancelledResult(PrintDocumentInfo info) {
            callback.onLayoutCancelled();
        }

        protected void handleLayoutResult(PrintDocumentInfo info) {
            adapter.documentInfo = info;

        }
    }

    /**
     * Renders page 0 and writes the PDF on a worker thread, reporting from there; resultReported
     * keeps onCancelled from reporting or closing a second time.
     */
    static class WriteTask extends AsyncTask<Void, Void, Void> {

        final PrintAdapter adapter;
        final CancellationSignal cancellationSignal;
        final PageRange[] pageRanges;
        final ParcelFileDescriptor descriptor;
        final PrintDocumentAdapter.WriteResultCallback callback;

        /**
         * Keys are insertion order, values the page numbers written; toPageRanges turns the values
         * into ranges.
         */
        private final SparseIntArray writtenPages = new SparseIntArray();

        private final PrintedPdfDocument pdfDocument;
        /**
         * volatile because the worker sets it in the finally block and the main thread reads it in
         * handleWriteCancel.
         */
        private volatile boolean resultReported;

        WriteTask(PrintAdapter pa, CancellationSignal cancellationSignal, PageRange[] range,
                  ParcelFileDescriptor destination, PrintDocumentAdapter.WriteResultCallback callback) {
            this.adapter = pa;
            this.cancellationSignal = cancellationSignal;
            this.pageRanges = range;
            this.descriptor = destination;
            this.callback = callback;
            // Its content rect, in points, is what the scale below is computed from.
            this.pdfDocument = new PrintedPdfDocument(adapter.context, adapter.attributes);
        }

        @Override
        protected Void doInBackground(Void... params) {

            LayoutInflater inflater = (LayoutInflater) adapter.configuredContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout container = new LinearLayout(adapter.configuredContext);
            container.setOrientation(LinearLayout.VERTICAL);

            WidgetSettings settings = adapter.printer.settings;

            // After this step settings.theme is 0 whatever it held, so header styling below takes
            // its theme-0 branch; dark is read from a boolean resource in the print-density
            // context.
            if (settings.theme != 0) {
                boolean dark = adapter.configuredContext.getResources().getBoolean(R.bool.dark);
                settings = adapter.applyTheme(settings, dark);
            }

            View layout;
            if (settings.useDoubleLineHeader) {
                layout = inflater.inflate(R.layout.widget_print_doubleline_preview,
                        container, false);
            } else {
                layout = inflater.inflate(R.layout.widget_print_preview, container, false);
            }
            // Ratio of the PDF content area to the pixel page. At 300 dpi on Letter with 250-mil
            // margins the content is 576 × 756 points against 2400 × 3150 pixels, so both ratios
            // are 0.24 = 72/300.
            float scale = Math.min(
                    (float) pdfDocument.getPageContentRect().width() / adapter.pageWidth,
                    (float) pdfDocument.getPageContentRect().height() / adapter.pageHeight);
            if (isCancelled()) {
                return null;
            }
            // Measured and laid out at page size before drawing, so width and height are the pixel
            // size of the whole preview.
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
                int firstDayOfWeek = settings.startDayOfWeek;
                Calendar adjustedNow;
                adjustedNow = Calendar.getInstance(TimeZone.
                        getTimeZone(AppUtils.getTimeZoneId(adapter.context)));
                // Anchored to the stored start time or now, in the app's time zone;
                // getAdjustedTime moves it to the start of its week to give goToTime.
                adjustedNow.setTimeInMillis(adapter.printer.getStartTime(adapter.context,
                        adapter.widgetId));
                long goToTime = adapter.printer.getAdjustedTime(adapter.context,
                        adjustedNow.getTimeInMillis(), firstDayOfWeek, adapter.widgetId);
                int margins = 32;
                if (settings.useDoubleLineHeader) {
                    margins = 48;
                }
                // 32 dp, or 48 dp for the double-line header, is taken off so the month bitmap
                // fills only the area below the header; it converts with the adapter's original
                // context, not the print-density one.
                int headerHeight = DensityHelper.dpToPx(adapter.context, margins);
                height -= headerHeight;
                monthView.setEvents(CalendarHelper.queryInstances(adapter.context,
                        goToTime, adapter.getWeekEnd(goToTime), settings.hideDeclinedEvents));
                monthView.setup(adapter.context, width, height, adjustedNow.getTimeInMillis(),
                        goToTime,
                        adapter.printer.weeks, adapter.widgetId, settings.dateSize,
                        settings.titleSize);

                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                canvas.drawColor(Color.TRANSPARENT);
                monthView.setIgnoreLayoutDirection(settings.useLtr);
                // Same inversion as the header alpha: settings.alpha 0 draws fully opaque.
                monthView.colorAlpha = 0xFF - settings.alpha;
                monthView.draw(adapter.context, canvas);
                ImageView monthViewProxy = (ImageView) layout.findViewById(R.id.image);
                ImageView bg = (ImageView) layout.findViewById(R.id.headerBg);
                ImageView bgGradient = (ImageView) layout.findViewById(R.id.bg);
                ImageView skinView = (ImageView) layout.findViewById(R.id.skin);
                adapter.setHeaderVisibility(settings.theme, bg, bgGradient, skinView);
                adapter.applyHeaderStyle(monthView, settings, title, bg, bgGradient, skinView);
                // Tints the theme-0 header drawable with headerColor, which applyTheme set to the
                // first palette color.
                bg.setColorFilter(settings.headerColor);
                monthViewProxy.setImageBitmap(bitmap);

                // Scaling before drawing makes the pixel-sized layout fit the point-sized content
                // area.
                dummyPage.getCanvas().scale(scale, scale);
                writtenPages.append(writtenPages.size(), 0);
            }

            if (dummyPage != null) {
                layout.draw(dummyPage.getCanvas());
            }

            if (dummyPage != null) {
                pdfDocument.finishPage(dummyPage);
            }

            // A cancel after this check still lets the write finish; resultReported then stops
            // onCancelled from reporting again.
            if (isCancelled()) {
                return null;
            }

            try {
                pdfDocument.writeTo(new FileOutputStream(
                        descriptor.getFileDescriptor()));

                PageRange[] pageRanges = adapter.toPageRanges(writtenPages);
                callback.onWriteFinished(pageRanges);

            } catch (IOException ioe) {
                callback.onWriteFailed(null);
            } finally {
                // Set in finally so a cancel arriving after either result skips its own callback
                // and close.
                resultReported = true;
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
            // Cancellation is reported and the document is closed here, unless the write has.
            if (resultReported) {
                return;
            }
            // Reached only when no result was reported, so the document is still open and is
            // closed here.
            callback.onWriteCancelled();
            pdfDocument.close();
        }

    }
}
