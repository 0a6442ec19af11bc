package app.print;

import android.os.CancellationSignal;

class LayoutCancelListener implements CancellationSignal.OnCancelListener {
    final LayoutTask layoutTask;

    LayoutCancelListener(LayoutTask layoutTask) {
        this.layoutTask = layoutTask;
    }

    @Override
    public void onCancel() {
        // Cancels the layout task; onCancelled then reports the cancellation.
        layoutTask.cancel(true);
    }
}
