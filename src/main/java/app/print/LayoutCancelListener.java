/*
 * Cancels the given AsyncTask, interrupting its worker thread, when the print framework's
 * cancellation signal fires.
 */
package app.print;

import android.os.AsyncTask;
import android.os.CancellationSignal;

class LayoutCancelListener implements CancellationSignal.OnCancelListener {
    final AsyncTask<?, ?, ?> task;

    LayoutCancelListener(AsyncTask<?, ?, ?> task) {
        this.task = task;
    }

    @Override
    public void onCancel() {
        task.cancel(true);
    }
}
