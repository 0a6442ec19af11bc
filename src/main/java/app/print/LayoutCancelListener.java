package app.print;

import android.os.CancellationSignal;

/**
 * Cancels the layout task and interrupts its worker when printing is cancelled.
 */
class LayoutCancelListener implements CancellationSignal.OnCancelListener {
    final LayoutTask task;

    LayoutCancelListener(LayoutTask task) {
        this.task = task;
    }

    @Override
    public void onCancel() {
        task.cancel(true);
    }
}
