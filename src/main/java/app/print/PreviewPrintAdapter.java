/*
 * Connects a single-page calendar preview to Android's print framework. onLayout turns the
 * printer's media size and minimum margins into a printable area in pixels at the printer's
 * resolution. It keeps a context whose density matches that resolution and starts a LayoutTask
 * only when the area changed or no layout has finished; onWrite hands rendering to a WriteTask.
 * Both tasks read and write this adapter's package-private fields (attributes, layout context,
 * page size, document info), so a layout must run before a write. The other helpers compute the
 * printed date range, adjust settings for theme, measure views to the page and turn written page
 * indexes into ranges.
 */
package app.print;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalvivex.calendar.common.R;

import app.calendar.event.DateRange;
import app.calendar.WeekViewSettings;
import app.calendar2.DateHelper;
import app.theme.ThemeColors;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

class PreviewPrintAdapter extends PrintDocumentAdapter {

    final Context context;
    final PrintPreview printPreview;
    final String title;
    final String documentName;

    /**
     * Context whose densityDpi equals the printer resolution; null until the first onLayout, and
     * rebuilt only when that resolution changes.
     */
    Context layoutContext;

    PrintAttributes attributes;
    /**
     * Printable size in pixels at the printer dpi, with the minimum margins removed; both are zero
     * until the first layout.
     */
    int pageHeight;
    int pageWidth;
    /**
     * Set by LayoutTask after a successful layout; while it is non-null and the page size is
     * unchanged, onLayout reports it again without relayout.
     */
    PrintDocumentInfo documentInfo;

    PreviewPrintAdapter(PrintPreview printPreview, Context context,
                        String documentName, String title) {
        this.printPreview = printPreview;
        this.context = context;
        this.documentName = documentName;
        this.title = title;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes,
                         PrintAttributes newAttributes, CancellationSignal cancellationSignal,
                         LayoutResultCallback callback, Bundle metadata) {

        // Respond to cancellation request.
        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }

        // The larger of the horizontal and vertical resolutions is used for both axes.
        boolean changed = false;
        // Compute the rectangles of the page and the content.
        int dpi = Math.max(
                newAttributes.getResolution().getHorizontalDpi(),
                newAttributes.getResolution().getVerticalDpi());

        // Mils are thousandths of an inch, and each term is truncated on its own. Example: an
        // 8500-mil-wide page at 300 dpi with 250-mil left and right margins gives 75 + 75 = 150
        // margin pixels and 2550 - 150 = 2400 printable pixels.
        int pageWidth = (int) (newAttributes.getMinMargins().getLeftMils()
                * (float) dpi / 1000f);
        pageWidth += (int) (newAttributes.getMinMargins().getRightMils()
                * (float) dpi / 1000f);
        pageWidth = (int) (newAttributes.getMediaSize().getWidthMils()
                * (float) dpi / 1000f) - pageWidth;

        if (this.pageWidth != pageWidth) {
            this.pageWidth = pageWidth;
            changed = true;
        }

        int pageHeight = (int) (newAttributes.getMinMargins().getTopMils()
                * (float) dpi / 1000f);
        pageHeight += (int) (newAttributes.getMinMargins().getBottomMils()
                * (float) dpi / 1000f);
        pageHeight = (int) (newAttributes.getMediaSize().getHeightMils() *
                (float) dpi / 1000f) - pageHeight;

        if (this.pageHeight != pageHeight) {
            this.pageHeight = pageHeight;
            changed = true;
        }

        // A new configuration context is created only when there is none yet or its density
        // differs from the printer dpi, so repeated layouts at one resolution reuse it.
        if (layoutContext == null || layoutContext.getResources().getConfiguration()
                .densityDpi != dpi) {
            Configuration configuration = new Configuration();
            configuration.densityDpi = dpi;
            layoutContext = context.createConfigurationContext(configuration);
        }

        // Start the task that will inflate the views; also when no layout has finished yet.
        if (changed || documentInfo == null) {
            // Runs on the thread pool executor rather than the default serial executor, so the
            // layout is not queued behind other AsyncTasks.
            new LayoutTask(this, cancellationSignal, newAttributes, callback)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        } else {
            // false tells the framework that nothing changed since the last layout.
            callback.onLayoutFinished(documentInfo, false);
        }
    }

    @Override
    public void onWrite(PageRange[] pageRanges,
                        ParcelFileDescriptor destination, CancellationSignal cancellationSignal,
                        WriteResultCallback callback) {
        // Respond to cancellation request.
        if (cancellationSignal.isCanceled()) {
            callback.onWriteCancelled();
            return;
        }

        // WriteTask reads the attributes, layoutContext and page size that onLayout and LayoutTask
        // stored, so it depends on a finished layout.
        new WriteTask(this, cancellationSignal, pageRanges, destination, callback)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[]) null);
    }

    protected long computeWeekStart(long timeMillis, int startWeekDay, String tz) {
        return DateHelper.startOfWeekLocal(timeMillis, startWeekDay, tz);
    }

    /**
     * Adds numDays calendar days in zone tz, then subtracts one second so the range ends just
     * before the next period. Example: a Sunday 00:00 start with 7 days gives the next Sunday
     * 00:00 minus one second, Saturday 23:59:59. A date past the month end rolls into the next
     * month because Calendar is lenient by default.
     */
    protected long computeEndMillis(long startMillis, WeekViewSettings settings, String tz) {
        long endMillis;
        Calendar end = Calendar.getInstance(TimeZone.getTimeZone(tz));
        end.setTimeInMillis(startMillis);
        end.set(Calendar.DATE, end.get(Calendar.DATE) + settings.numDays);
        endMillis = end.getTimeInMillis() - 1000;
        return endMillis;
    }

    /**
     * Checks if a page is in the specified ranges.
     *
     * @param pages  The pages.
     * @param page   The page.
     * @return True if the pages contains the page.
     */
    final boolean containsPage(PageRange[] pages, int page) {
        // Ranges are inclusive at both ends; an empty array matches no page.
        final int pageCount = pages.length;
        for (int i = 0; i < pageCount; i++) {
            if (pages[i].getStart() <= page
                    && pages[i].getEnd() >= page) {
                return true;
            }
        }
        return false;
    }

    /**
     * Converts pages indices to page ranges.
     *
     * @param pages  The pages indices.
     *
     * @return The page ranges.
     */
    final PageRange[] toPageRanges(SparseIntArray pages) {
        // Values are read in key order, and each range starts at the value where a pass of the
        // outer loop begins. Example: with one stored value 0, as WriteTask produces, the inner
        // loop reads it once and the result is the single range 0 to 0. An empty array gives an
        // empty result.
        List<PageRange> pageRanges = new ArrayList<>();
        int start = -1;
        int end = -1;

        final int pageCount = pages.size();
        for (int i = 0; i < pageCount; i++) {
            start = end = pages.valueAt(i);
            int oldEnd = end;
            while (i < pageCount && end - oldEnd <= 1) {
                oldEnd = end;
                end = pages.valueAt(i);
                i++;
            }
            PageRange pageRange = new PageRange(start, end);
            pageRanges.add(pageRange);
        }
        PageRange[] pageArray = new PageRange[pageRanges.size()];
        return pageRanges.toArray(pageArray);
    }

    /**
     * Overwrites the given settings in place with the light theme-0 header and colors and returns
     * the same object, not a copy.
     */
    final WeekViewSettings applyDefaults(WeekViewSettings settings) {
        settings.theme = 0;
        settings.headerResource = R.drawable.widget_header_white_radius0;
        settings.headerColor = settings.tintColor = ThemeColors.getTintColor(0);
        settings.indicatorColor = ThemeColors.getIndicatorColor(0);
        settings.headerTextColor = Color.BLACK;
        settings.minDate = Integer.MIN_VALUE;

        return settings;
    }

    final DateRange createDateRange(WeekViewSettings settings, Calendar time, String tz) {
        long timeMillis;
        long endMillis;
        // A seven-day view starts at the local start of the week that contains time; any other
        // length starts at time itself. In both cases the start is then truncated to midnight in
        // tz.
        if (settings.numDays == 7) {
            int startWeekDay = settings.weekStartDay;
            timeMillis = computeWeekStart(time.getTimeInMillis(),
                    startWeekDay, tz);
            endMillis = computeEndMillis(timeMillis, settings, tz);
        } else {
            // Example: numDays 3 and a Tuesday 15:00 time give Friday 00:00 minus one second,
            // Thursday 23:59:59, as the end.
            timeMillis = time.getTimeInMillis();

            Calendar end = Calendar.getInstance(TimeZone.getTimeZone(tz));
            end.setTimeInMillis(timeMillis);
            end.set(Calendar.DATE, end.get(Calendar.DATE) + settings.numDays);
            end.set(Calendar.HOUR_OF_DAY, 0);
            end.set(Calendar.MINUTE, 0);
            end.set(Calendar.SECOND, 0);
            end.set(Calendar.MILLISECOND, 0);
            endMillis = end.getTimeInMillis() - 1000;
        }

        Calendar start = Calendar.getInstance(TimeZone.getTimeZone(tz));
        start.setTimeInMillis(timeMillis);
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);

        Calendar end = Calendar.getInstance(TimeZone.getTimeZone(tz));
        end.setTimeInMillis(endMillis);
        return new DateRange(start, end);
    }

    final void measureView(View view) {
        int widthSpec = View.MeasureSpec.makeMeasureSpec(pageWidth, View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(pageHeight, View.MeasureSpec.EXACTLY);

        // Child specs come from exact page-sized specs with zero padding, so a MATCH_PARENT view
        // measures exactly pageWidth by pageHeight. The layout params must be non-null, which
        // holds for views inflated with a parent and attachToRoot false.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec,
                0, params.width);
        int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec, 0,
                params.height);
        view.measure(childWidthSpec, childHeightSpec);
    }

    /**
     * Index 1 picks dark colors and 0 light ones from ThemeColors. theme is still reset to 0, so
     * the header later uses visibility mode 0. The settings object is changed in place and
     * returned.
     */
    final WeekViewSettings applyThemeSettings(WeekViewSettings settings, boolean isDark) {
        settings.theme = 0;
        settings.headerResource = R.drawable.widget_header_white_radius0;

        settings.headerColor = settings.tintColor =
                ThemeColors.getTintColor(isDark ? 1 : 0);
        settings.indicatorColor = ThemeColors.getIndicatorColor(
                isDark ? 1 : 0);
        settings.iconTint = settings.bgTint = settings.tintColor;
        settings.onSurfaceColor = ThemeColors.getOnSurfaceColor(0,
                isDark ? 1 : 0);
        settings.surfaceColor = ThemeColors.getBackgroundColor(0,
                isDark ? 1 : 0);
        settings.surfaceVariant = ThemeColors.getSurfaceVariant(0,
                isDark ? 1 : 0);
        settings.headerTextColor = isDark ? Color.WHITE : Color.BLACK;

        // minDate is reset only when the preview is not in dark mode.
        if (!printPreview.darkMode) {
            settings.minDate = Integer.MIN_VALUE;
        }

        return settings;
    }

    final void applyHeaderVisibility(int headerMode, ImageView headerBg, ImageView bg, ImageView skin) {
        // Mode 0 shows only the tinted header background; modes 1 to 6 show the plain background;
        // 7 and 8 also show the skin layer. Any other value leaves visibility as inflated.
        switch (headerMode) {
            case 0:
                headerBg.setVisibility(View.VISIBLE);
                bg.setVisibility(View.GONE);
                skin.setVisibility(View.GONE);
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                bg.setVisibility(View.VISIBLE);
                headerBg.setVisibility(View.GONE);
                skin.setVisibility(View.GONE);
                break;
            case 7:
            case 8:
                bg.setVisibility(View.VISIBLE);
                skin.setVisibility(View.VISIBLE);
                headerBg.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }
}
