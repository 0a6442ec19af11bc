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

/**
 * Measures the preview layout off the main thread and reports a one-page document.
 */
class LayoutTask extends AsyncTask<Void, Void, PrintDocumentInfo> {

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
            // configuredContext is set in onLayout before this task starts. Inflating from it
            // applies the printer's density.
            LinearLayout container = new LinearLayout(adapter.configuredContext);
            container.setOrientation(LinearLayout.VERTICAL);
            LayoutInflater inflater = (LayoutInflater) adapter.configuredContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View viewToMeasure = inflater.inflate(R.layout.widget_print_preview, container, false);
            adapter.measureView(viewToMeasure);

            // The page count is fixed at 1, because WriteTask only ever renders page 0.
            PrintDocumentInfo info = new PrintDocumentInfo.Builder(
                    adapter.documentName)
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .setPageCount(1).build();

            // The callback is invoked here on the worker thread. The returned info reaches
            // onPostExecute, which stores it for reuse when the size is unchanged.
            callback.onLayoutFinished(info, true);
            return info;
        } catch (Exception e) {
            // Failure is reported first, then the exception is rethrown wrapped.
            callback.onLayoutFailed(null);
            throw new RuntimeException(e);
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
        // Runs before doInBackground. WriteTask's constructor later builds its PDF from these
        // attributes.
        adapter.attributes = attributes;
    }

    protected void onLayoutCancelledResult(PrintDocumentInfo info) {
        callback.onLayoutCancelled();
    }

    protected void handleLayoutResult(PrintDocumentInfo info) {
        adapter.documentInfo = info;

    }
}
