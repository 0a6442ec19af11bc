/*
 * Robolectric tests that print through the Android print framework into a PDF and then inspect the
 * file. setUp writes one green calendar with an event today, and greenPixels renders the only page
 * with PDFBox and counts strongly green pixels to show that the event was drawn. PrintSpooler and
 * PdfEngine are installed as Robolectric shadows, and PrintSpooler.lastPdf names the file
 * produced. NATIVE graphics mode makes Robolectric draw real pixels, so the widget and week-view
 * output can be measured. The last test calls PrintAdapter's layout and write callbacks directly.
 */
package app.print;

import android.app.Activity;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import app.theme.AppUtils;
import app.widget2.WidgetPrefs;
import start.PdfEngine;
import start.Phone;
import start.PrintSpooler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A month widget and the day/week view printed to a PDF through the print framework. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi", shadows = {PrintSpooler.class, PdfEngine.class})
public class PrintToPdfTest {

    private Activity activity;

    /** A green calendar (a colour that the calendar views draw nowhere else) with an event today. */
    @Before
    public void setUp() throws Exception {
        // Today's date is formatted into the event, so the event falls on the day the tests run.
        File events = File.createTempFile("events", ".txt");
        try (FileWriter out = new FileWriter(events)) {
            // Locale.US gives ASCII digits in yyyy-MM-dd whatever the default locale is.
            String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().getTime());
            out.write("calendar|Personal|#2E7D32|me@example.com\n");
            out.write("event|Personal|Dentist|" + day + " 09:00|" + day + " 12:00||\n");
        }
        Phone.setUp(events.getPath());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Pixels of the page, as a PDF reader shows it, that are of the event's green. */
    public static int greenPixels(File pdf) throws Exception {
        try (PDDocument document = Loader.loadPDF(pdf)) {
            // Each print in these tests must fit on a single page.
            assertEquals(1, document.getNumberOfPages());
            // 144 dpi renders at twice the PDF's 72 points per inch, so small event marks cover
            // more pixels.
            BufferedImage page = new PDFRenderer(document).renderImageWithDPI(0, 144);
            int green = 0;
            for (int y = 0; y < page.getHeight(); y++) {
                for (int x = 0; x < page.getWidth(); x++) {
                    int rgb = page.getRGB(x, y);
                    // getRGB packs a pixel as 0xAARRGGBB, so shifting by 16, 8 and 0 and masking
                    // with 0xFF gives red, green and blue.
                    int g = rgb >> 8 & 0xFF;
                    // A pixel counts only when green beats both red and blue by more than 40: for
                    // #2E7D32, green 125 beats red 46 by 79 and blue 50 by 75, while grey or white
                    // pixels, whose channels are equal, never count.
                    if (g > (rgb >> 16 & 0xFF) + 40 && g > (rgb & 0xFF) + 40) {
                        green++;
                    }
                }
            }
            return green;
        }
    }

    @Test
    public void printsAMonthWidgetWithItsEvents() throws Exception {
        // The same number, 7, is passed to the config load and to printWidget.
        WidgetPrinter printer = new WidgetPrinter();
        printer.setPreferences(AppUtils.getPreferences(activity));
        printer.setSettings(WidgetPrefs.loadMonthConfig(activity, null, 7));
        // The file name given here is the one PrintSpooler records as lastPdf.
        printer.printWidget(activity, 7, "This month", "CalendarWidgetPrint", "widget_month.pdf");

        assertEquals("widget_month.pdf", PrintSpooler.lastPdf.getName());
        // More than 20 green pixels shows that the event, in its calendar's colour, reached the
        // page.
        assertTrue(greenPixels(PrintSpooler.lastPdf) > 20);
    }

    @Test
    public void printsTheWeekViewWithItsEvents() throws Exception {
        PrintPreview preview = new PrintPreview();
        preview.setSettings(WidgetPrefs.loadConfig(activity, null, 8));
        // The week printed is the one holding the current time, which includes the event written
        // in setUp.
        preview.setTimeMillis(System.currentTimeMillis());
        preview.printDocument(activity, 0, "This week", "CalendarWidgetPrint", "week.pdf");

        assertEquals("week.pdf", PrintSpooler.lastPdf.getName());
        assertTrue(greenPixels(PrintSpooler.lastPdf) > 20);
    }

    /**
     * A second layout of the same page reuses the document without a new pass; a cancelled job
     * lays out nothing; a write that asks for no page writes none.
     */
    @Test
    public void layoutIsReusedAndCancelledOrEmptyJobsWriteNoPage() throws Exception {
        WidgetPrinter printer = new WidgetPrinter();
        printer.setPreferences(AppUtils.getPreferences(activity));
        printer.setSettings(WidgetPrefs.loadMonthConfig(activity, null, 7));
        // Built directly, so the test can call the print callbacks itself and read the adapter's
        // documentInfo and pageWidth fields.
        PrintAdapter adapter = new PrintAdapter(printer, activity, "widget.pdf", "Title", 7);
        // US Letter at 300 dpi, with 250-mil minimum margins on every side.
        PrintAttributes letter = new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.NA_LETTER)
                .setResolution(new PrintAttributes.Resolution("r", "r", 300, 300))
                .setMinMargins(new PrintAttributes.Margins(250, 250, 250, 250)).build();
        List<Object> results = new ArrayList<>();
        // Records each callback in order: the changed flag from a finished layout, or a marker for
        // a cancelled one.
        PrintDocumentAdapter.LayoutResultCallback layout = new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                results.add(changed);
            }

            @Override
            public void onLayoutCancelled() {
                results.add("cancelled");
            }
        };
        // The first layout has no old attributes, so it reports a change; documentInfo is filled
        // later, so the loop waits up to about two seconds, idling the main looper each round.
        adapter.onLayout(null, letter, new CancellationSignal(), layout, new Bundle());
        for (int i = 0; i < 100 && adapter.documentInfo == null; i++) {
            Thread.sleep(20);
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        // 8500 mils at 300 dpi less two 250-mil margins.
        assertEquals(2400, adapter.pageWidth);
        // Same attributes as before, so the adapter reuses its document and reports no change.
        adapter.onLayout(letter, letter, new CancellationSignal(), layout, new Bundle());
        CancellationSignal cancelled = new CancellationSignal();
        cancelled.cancel();
        // A signal cancelled before the call makes onLayout report a cancellation instead of
        // laying out.
        adapter.onLayout(letter, letter, cancelled, layout, new Bundle());
        // The list must hold exactly these three outcomes, in the order of the calls.
        assertEquals(List.of(true, false, "cancelled"), results);

        File file = File.createTempFile("empty", ".pdf");
        // A one-element array lets the anonymous callback store its result, because captured
        // locals must be effectively final.
        PageRange[][] written = new PageRange[1][];
        ParcelFileDescriptor out = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
            // PageRange numbers pages from zero, so pages 1 to 3 leave out page 0, and the write
            // reports an empty set of pages.
            adapter.onWrite(new PageRange[]{new PageRange(1, 3)}, out, new CancellationSignal(),
                    new PrintDocumentAdapter.WriteResultCallback() {
                        @Override
                        public void onWriteFinished(PageRange[] pages) {
                            written[0] = pages;
                        }
                    });
            // Polls for the callback for up to about two seconds; unlike the layout wait, it does
            // not idle the main looper.
            for (int i = 0; i < 100 && written[0] == null; i++) {
                Thread.sleep(20);
            }
        assertEquals(0, written[0].length);
        // An empty array of ranges holds no page, not even page 0.
        assertFalse(adapter.containsPage(new PageRange[0], 0));
    }
}
