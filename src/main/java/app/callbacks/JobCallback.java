/*
 * Callback contract for job completion, intent handling and stop decisions by reason code.
 */
package app.callbacks;

import android.app.job.JobParameters;
import android.content.Intent;

public interface JobCallback {
    void onJobFinished(JobParameters params, boolean needsReschedule);
    void handleIntent(Intent intent);
    boolean shouldStop(int reason);
}
