/*
 * Creates broadcast PendingIntents whose flags depend on the platform checks in SdkVersion.
 */
package app.theme;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public abstract class PendingIntentHelper {
    public static PendingIntent createBroadcastIntent(Context context, int i, Intent intent) {
        return PendingIntent.getBroadcast(context, i, intent, getPendingIntentFlags());
    }

    /**
     * Checks run in order and the first true one wins, so requiresImmutableFlag takes precedence;
     * the last constant is the fallback.
     */
    public static int getPendingIntentFlags() {
        if (SdkVersion.requiresImmutableFlag()) {
            return 201326592;
        }
        if (SdkVersion.supportsMutableFlag()) {
            return 167772160;
        }
        return 134217728;
    }
}
