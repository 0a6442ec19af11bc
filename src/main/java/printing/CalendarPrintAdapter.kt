/*
 * Adapts a PrintCalendarRenderer to the framework's PrintDocumentAdapter. It builds the renderer's
 * own adapter once and forwards each print callback to it unchanged. The system calls onStart,
 * then onLayout and onWrite as needed, then onFinish, and each call lands on the same inner
 * adapter.
 */
package printing

import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter

/** Prints a renderer's widget into the named PDF through the print path's adapter. */
class CalendarPrintAdapter(renderer: PrintCalendarRenderer, fileName: String) : PrintDocumentAdapter() {
    /**
     * Built at construction from the renderer's context, title and widget id plus the given file
     * name.
     */
    private val adapter = renderer.createAdapter(renderer.context, fileName, renderer.title, renderer.appWidgetId)

    override fun onStart() = adapter.onStart()

    override fun onLayout(
        oldAttributes: PrintAttributes?, newAttributes: PrintAttributes, cancellationSignal: CancellationSignal?,
        callback: LayoutResultCallback, extras: Bundle?,
    ) = adapter.onLayout(oldAttributes, newAttributes, cancellationSignal, callback, extras)

    override fun onWrite(
        pages: Array<out PageRange>, destination: ParcelFileDescriptor, cancellationSignal: CancellationSignal?,
        callback: WriteResultCallback,
    ) = adapter.onWrite(pages, destination, cancellationSignal, callback)

    override fun onFinish() = adapter.onFinish()
}
