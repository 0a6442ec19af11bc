// Stand-in for the phone's PDF engine behind PdfDocument (a Robolectric shadow), which Robolectric lacks.
package start;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone's PDF engine behind PdfDocument (native code that Robolectric lacks):
 * each page is drawn on a bitmap canvas at twice the page's 72 dpi, with the origin at the
 * content rect as the phone gives it, and writeTo hands the pages to PDFBox as page-size images.
 */
@Implements(PdfDocument.class)
public class PdfEngine {
    private static final int SCALE = 2;
    private final List<Bitmap> pages = new ArrayList<>();
    private PdfDocument.Page current;
    @RealObject
    private PdfDocument document;

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        // Android's startPage also throws once the document is closed and rejects a null PageInfo;
        // this stub checks only for an unfinished page.
        if (current != null) {
            throw new IllegalStateException("current page not finished!");
        }
        Bitmap bitmap = Bitmap.createBitmap(info.getPageWidth() * SCALE,
                info.getPageHeight() * SCALE, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(SCALE, SCALE);
        Rect content = info.getContentRect();
        canvas.clipRect(content);
        canvas.translate(content.left, content.top);
        pages.add(bitmap);
        current = ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, canvas),
                ClassParameter.from(PdfDocument.PageInfo.class, info));
        return current;
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        // Android also records the page's info here, so getPages() lists it; this stub never does,
        // so getPages() does not include pages finished through it.
        if (page != current) {
            throw new IllegalStateException("invalid page");
        }
        ReflectionHelpers.setField(page, "mCanvas", null);
        current = null;
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        // Android throws here while a page is unfinished or after close. This stub writes every
        // started page, finished or not, as a raster image rather than vector content.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (PDDocument document = new PDDocument()) {
            for (Bitmap bitmap : pages) {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                PDPage page = new PDPage(new PDRectangle(width / SCALE, height / SCALE));
                document.addPage(page);
                int[] pixels = new int[width * height];
                bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
                BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                image.setRGB(0, 0, width, height, pixels, 0, width);
                try (PDPageContentStream stream = new PDPageContentStream(document, page)) {
                    stream.drawImage(LosslessFactory.createFromImage(document, image), 0, 0,
                            width / SCALE, height / SCALE);
                }
            }
            document.save(bytes);
        }
        out.write(bytes.toByteArray());
        out.flush();
    }

    @Implementation
    protected void close() {
        pages.clear();
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(document, "mCloseGuard"), "close");
    }
}
