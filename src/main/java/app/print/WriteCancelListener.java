package app.print;

import android.os.CancellationSignal;

/**
 * Cancels the write task and interrupts its worker when printing is cancelled.
 */
class WriteCancelListener implements CancellationSignal.OnCancelListener {
    final WriteTask task;

    WriteCancelListener(WriteTask task) {
        this.task = task;
    }

    @Override
    public void onCancel() {
        task.cancel(true);
    }
}
