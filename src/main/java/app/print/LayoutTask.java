/*
 * Runs one print layout pass on a worker thread. Before the work starts it registers a cancel
 * listener and stores the new print attributes on the adapter. It then inflates the preview layout
 * with the adapter's printer-density context, measures it to the adapter's page size and reports a
 * one-page document to the layout callback. On normal completion the resulting document info is
 * stored on the adapter, so a later layout with the same page size can reuse it. A cancelled task
 * instead reports onLayoutCancelled and stores nothing.
 */
package app.print;

import android.content.Context;
import android.os.AsyncTask;
import android.os.CancellationSignal;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.jalvivex.calendar.common.R;

class LayoutTask extends AsyncTask<Void, Void, PrintDocumentInfo> {

    final PreviewPrintAdapter adapter;
    final CancellationSignal signal;
    final PrintAttributes attributes;
    final PrintDocumentAdapter.LayoutResultCallback callback;

    LayoutTask(PreviewPrintAdapter adapter, CancellationSignal signal, PrintAttributes attributes,
               PrintDocumentAdapter.LayoutResultCallback callback) {
        this.adapter = adapter;
        this.signal = signal;
        this.attributes = attributes;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        // First register for cancellation requests.
        signal.setOnCancelListener(new LayoutCancelListener(this));
        // The write step builds its PDF from these adapter attributes, so they must be set before
        // any write starts.
        adapter.attributes = attributes;
    }

    @Override
    protected PrintDocumentInfo doInBackground(Void... parameters) {
        try {
            if (isCancelled()) {
                return null;
            }

            LinearLayout container = new LinearLayout(adapter.layoutContext);
            container.setOrientation(LinearLayout.VERTICAL);
            LayoutInflater inflater = (LayoutInflater) adapter.layoutContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View content = inflater.inflate(
                    R.layout.widget_print_preview, container, false);
            // Measuring uses the adapter's pageWidth and pageHeight, which onLayout set before
            // starting this task. The view itself is not kept; only whether inflation and
            // measuring complete without an exception decides which callback runs.
            adapter.measureView(content);

            PrintDocumentInfo info = new PrintDocumentInfo.Builder(adapter.documentName)
                            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                            .setPageCount(1)
                            .build();
            // Called from the worker thread; true tells the framework that the layout changed.
            callback.onLayoutFinished(info, true);
            return info;
        } catch (Exception e) {
            // Reports the failure and ends the worker without a result.
            callback.onLayoutFailed(null);
            return null;
        }
    }

    @Override
    protected void onPostExecute(PrintDocumentInfo result) {
        storeDocumentInfo(result);
    }

    @Override
    protected void onCancelled(PrintDocumentInfo result) {
        // Runs on the main thread instead of onPostExecute after cancel(true), so no document info
        // is stored for a cancelled layout.
        notifyLayoutCancelled(result);
    }

    protected void notifyLayoutCancelled(PrintDocumentInfo result) {
        callback.onLayoutCancelled();
    }

    protected void storeDocumentInfo(PrintDocumentInfo result) {
        adapter.documentInfo = result;
    }
}
