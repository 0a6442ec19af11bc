// Stand-in for the phone's print spooler with its "Save as PDF" printer (a Robolectric shadow of PrintManager), which Robolectric lacks.
package start;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the phone's print spooler with its "Save as PDF" printer, which Robolectric lacks:
 * PrintManager.print lays the document out on an A4 page at 300 dpi and writes all its pages to
 * target/screens/<document name>, as a user who saves the job would.
 */
@Implements(PrintManager.class)
public class PrintSpooler {
    /** The PDF that the last print job wrote. */
    public static File lastPdf;

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter adapter,
                             PrintAttributes attributes) throws Exception {
        PrintAttributes page = new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("pdf", "PDF", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .setColorMode(PrintAttributes.COLOR_MODE_COLOR).build();
        String[] result = new String[1];
        CountDownLatch laidOut = new CountDownLatch(1);
        adapter.onStart();
        adapter.onLayout(null, page, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                result[0] = info.getName();
                laidOut.countDown();
            }

            @Override
            public void onLayoutFailed(CharSequence error) {
                laidOut.countDown();
            }
        }, new Bundle());
        await(laidOut);
        if (result[0] == null) {
            throw new IllegalStateException("layout failed: " + printJobName);
        }
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, result[0]);
        CountDownLatch written = new CountDownLatch(1);
        PageRange[][] pages = new PageRange[1][];
        // Left open: its close reaches into java.io, which the test JVM keeps shut.
        ParcelFileDescriptor destination = ParcelFileDescriptor.open(file,
                ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE
                        | ParcelFileDescriptor.MODE_TRUNCATE);
            adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, destination, new CancellationSignal(),
                    new PrintDocumentAdapter.WriteResultCallback() {
                        @Override
                        public void onWriteFinished(PageRange[] writtenPages) {
                            pages[0] = writtenPages;
                            written.countDown();
                        }

                        @Override
                        public void onWriteFailed(CharSequence error) {
                            written.countDown();
                        }
                    });
            await(written);
        adapter.onFinish();
        if (pages[0] == null || pages[0].length == 0) {
            throw new IllegalStateException("nothing written: " + printJobName);
        }
        lastPdf = file;
        System.out.println("Printed " + printJobName + " to " + file);
        return null;
    }

    /** The adapter works on background threads and finishes on the main looper. */
    private static void await(CountDownLatch latch) throws InterruptedException {
        for (int i = 0; i < 600 && !latch.await(50, TimeUnit.MILLISECONDS); i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
