package app.print;

import android.os.CancellationSignal;

class WriteCancelListener implements CancellationSignal.OnCancelListener {
    final WriteTask writeTask;

    WriteCancelListener(WriteTask writeTask) {
        this.writeTask = writeTask;
    }

    @Override
    public void onCancel() {
        // Cancels the write task; onCancelled then reports the cancellation.
        writeTask.cancel(true);
    }
}
