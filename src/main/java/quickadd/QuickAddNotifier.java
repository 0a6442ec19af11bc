/*
 * Posts and removes one ongoing notification whose tap opens QuickAddActivity, under a
 * low-importance channel on Android O and later.
 */
package quickadd;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.jalvivex.vera.calendarplus.activities.QuickAddActivity;
import com.jalvivex.vera.calendarplus.library.R;

/**
 * The quick-add entry in the notification bar: an ongoing notification that opens QuickAddActivity.
 */
public abstract class QuickAddNotifier {

    /**
     * Given both to the channel and to the builder, so on Android O and later the notification
     * belongs to that channel.
     */
    private static final String CHANNEL_ID = "quick_add";
    /**
     * show and hide both use this id, so repeated show calls update one notification rather than
     * adding new ones.
     */
    private static final int NOTIFICATION_ID = 0x51a0;

    public static void show(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O; creating one whose id already exists makes no second
        // channel, so show can run repeatedly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.quick_add_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // NEW_TASK lets the activity start when the launch does not come from an activity's task.
        Intent intent = new Intent(context, QuickAddActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT keeps a single pending intent for request code 0 and refreshes it;
        // FLAG_IMMUTABLE is required when targeting Android 12 or later.
        PendingIntent pending = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // setOngoing stops the user from swiping it away, so it stays until hide runs;
        // setShowWhen(false) leaves out the posting time.
        manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.baseline_quickadd_24)
                .setContentTitle(context.getString(R.string.quick_add_title))
                .setContentText(context.getString(R.string.quick_add_notification_text))
                .setContentIntent(pending)
                .setOngoing(true)
                .setShowWhen(false)
                .build());
    }

    /**
     * Cancels by the id show posted with; nothing happens if the notification isn't showing.
     */
    public static void hide(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }
}
